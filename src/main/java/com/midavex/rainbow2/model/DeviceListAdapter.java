/*
 * Binds a list of device rows, each a map holding a bitmap, a device id and a user name under
 * caller-supplied keys, to recycled list items with alternating backgrounds and edit and delete
 * icons. getView inflates a row only when no recycled view is offered, caches its child views in a
 * ViewElement tag, and on every call rebinds colour, icon visibility, position tags and data. The
 * adapter is itself the click listener for both icons: onClick reads the position stored in the
 * tapped icon's tag and forwards it to the update or delete callback the caller registered.
 */
package com.midavex.rainbow2.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavex.rainbow2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener{
	private boolean btnInvisible = false;
	private ArrayList<HashMap<String,Object>> list;
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] listString;
	private LayoutInflater mInflator;
	private int layoutID;
	private ViewElement vElement;

	/**
	 * mString must hold the three map keys in this order: image, device id, user name. It is
	 * copied, so later changes to the caller's array don't affect binding, but the list is kept by
	 * reference and edits to it need notifyDataSetChanged.
	 */
	public DeviceListAdapter(Context context, ArrayList<HashMap<String,Object>> appList,String[] mString){
		list=appList;
		mContext=context;
		mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listString=new String[mString.length];
		System.arraycopy(mString, 0, listString, 0, mString.length);
	}
	/**
	 * Passing true hides both icons on every row from the next getView on, so rows already on
	 * screen change only after a refresh.
	 */
	public void setBtnViewInvisible(boolean visible){
		this.btnInvisible = visible;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView!=null)
		{
			// A recycled row already carries the holder that the inflate branch stored in its tag.
			vElement=(ViewElement)convertView.getTag();
		}
		else
		{
			convertView=mInflater.inflate(R.layout.model_list_adddevice, null);
			vElement=new ViewElement();
			vElement.mImage=(ImageView)convertView.findViewById(R.id.model_list_imageView);
			vElement.tv1=(TextView)convertView.findViewById(R.id.model_list_list_text1);
			vElement.tv2=(TextView)convertView.findViewById(R.id.model_list_list_text2);
			vElement.bgColor=(LinearLayout)convertView.findViewById(R.id.model_list_bg_color);
			vElement.btnEdit=(ImageView)convertView.findViewById(R.id.model_list_image_edit);
			vElement.btnDelete=(ImageView)convertView.findViewById(R.id.model_list_image_delete);

			// Listeners are attached once per inflated row; the position they report comes from
			// the icon tags refreshed on each bind.
			vElement.btnEdit.setOnClickListener(this);
			vElement.btnDelete.setOnClickListener(this);
			convertView.setTag(vElement);
		}
		// Recycled rows must be rebound to the current position
		if(position%2==0) vElement.bgColor.setBackgroundResource(R.color.app_page_navy_blue);
		else vElement.bgColor.setBackgroundResource(R.color.app_page_light2_blue);
		if(btnInvisible)
		{
			// The icons are hidden but keep their layout space.
			vElement.btnEdit.setVisibility(View.INVISIBLE);
			vElement.btnDelete.setVisibility(View.INVISIBLE);
		}
		else
		{
			vElement.btnEdit.setVisibility(View.VISIBLE);
			vElement.btnDelete.setVisibility(View.VISIBLE);
		}
		// The position is boxed to an Integer that onClick unboxes, so the delete icon on row 3
		// reports 3 even after that view is recycled from another row.
		vElement.btnEdit.setTag(position);
		vElement.btnDelete.setTag(position);

		HashMap<String, Object> row_object = list.get(position);
		// A null row leaves whatever image and text the recycled view showed before.
		if(row_object!=null)
		{
			// A map value of another type throws ClassCastException here, while a missing key
			// yields null, which shows no image or empty text.
			Bitmap image=(Bitmap)row_object.get(listString[0]);
			String deviceId=(String) row_object.get(listString[1]);
			String userName=(String)row_object.get(listString[2]);
			vElement.mImage.setImageBitmap(image);
			vElement.tv1.setText(deviceId);
			vElement.tv2.setText(userName);
		}
		return convertView;
	}

	/**
	 * Holder kept in each row's tag so findViewById runs only when a row is inflated.
	 */
	public class ViewElement{
		ImageView mImage;
		TextView tv1;
		TextView tv2;
		LinearLayout bgColor;
		ImageView btnEdit;
		ImageView btnDelete;
	}
	
	/**
	 * Receives the list position of the row whose icon was tapped.
	 */
	public interface DeviceClickListener{
		public void onClick(int position);
	}
	public DeviceClickListener deviceUpdateListener;
	public DeviceClickListener deviceDeleteListener;
	
	public void setDeviceUpdateListener(DeviceClickListener listener){
		this.deviceUpdateListener = listener;
	}
	public void setDeviceDeleteListener(DeviceClickListener listener){
		this.deviceDeleteListener = listener;
	}
	@Override
	public void onClick(View v) {
		// Only the two icons register this listener, and both are ImageViews; any other view is
		// ignored.
		if(!(v instanceof ImageView)) return;
		int position = (Integer)v.getTag();
		switch(v.getId()){
		case R.id.model_list_image_edit:
			if(deviceUpdateListener != null) deviceUpdateListener.onClick(position);
			break;
		case R.id.model_list_image_delete:
			if(deviceDeleteListener != null) deviceDeleteListener.onClick(position);
			break;
		}
	}
}
