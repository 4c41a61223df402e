/*
 * Adapter that shows a list of clinic rows, each stored as a HashMap, and reads a row's name,
 * address and phone using the keys at indexes 0, 1 and 2 of the supplied key array. Rows alternate
 * blue and yellow backgrounds by position. Each delete icon carries its row position as its tag,
 * so onClick can report that position to the registered ClinicClickListener. Built row views are
 * cached by position in tempList.
 */
package com.midavex.rainbow2.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavex.rainbow2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ClinicListAdapter extends BaseAdapter implements View.OnClickListener{

	//util
	private Context mContext;
	private LayoutInflater mInflator;
	private LayoutInflater mInflater;
	/**
	 * Holds the element set bound most recently by getView; it is overwritten on every call.
	 */
	private ViewElement vElement;
	private ArrayList<HashMap<String, Object>> list;
	private String[] listString;
    public ClinicClickListener clinicDeleteListener;
	
	//for optimize
	private HashMap<Integer, View> tempList = new HashMap<Integer, View>();
	
	//for display
	private int layoutID;
	private int count;
	
	//This is the interface of the listener of the clinic list's delete icon 
	public interface ClinicClickListener{  
		public void onClick(int position);  
    }

	/**
	 * The key array is copied, so later changes to the caller's array have no effect, but appList
	 * is kept by reference and getCount tracks its current size.
	 */
	public ClinicListAdapter (Context context, ArrayList<HashMap<String,Object>> appList,String[] mString) {
		//row data and the keys used to read each row
		list = appList;
		mContext=context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		listString = new String[mString.length];
		System.arraycopy(mString,0,listString,0,mString.length);
		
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cv;//store current view
		
		// A row is reused only when a view is already cached for this exact position and the list
		// offers a recycled view. The cached view is returned as it is, and convertView itself is
		// ignored.
		if((tempList.get(position)!=null)&&(convertView!=null)){// reuse the view cached for this position
			cv=tempList.get(position);
			vElement=(ViewElement)cv.getTag();
			Log.e("convertView not null",position+"");
		}else{//use new view to replace current view
			Log.e("convertView null",position+"");
            cv = mInflater.inflate(R.layout.model_list_dentist, null);     
			vElement= new ViewElement();
            vElement.tvName=(TextView)cv.findViewById(R.id.model_list_dentist_name);  
            vElement.tvAddress=(TextView)cv.findViewById(R.id.model_list_dentist_address);
            vElement.tvTel=(TextView)cv.findViewById(R.id.model_list_dentist_tel); 
            vElement.bgColor = (RelativeLayout)cv.findViewById(R.id.model_list_bg_color);
            // Example: positions 0 and 2 get blue and position 1 gets yellow, fixed when the row
            // is first built.
            if (position%2 == 0) {
            	vElement.bgColor.setBackgroundResource(R.color.mydental_list_blue);
			}else{
				vElement.bgColor.setBackgroundResource(R.color.mydental_list_yellow);
			}
            
            vElement.btnDelete = (ImageView)cv.findViewById(R.id.model_list_dentist_img_delete);  
            // The position is boxed as an Integer here, which is what onClick unboxes from the
            // tag.
            vElement.btnDelete.setTag(position);  
            vElement.btnDelete.setOnClickListener(this);  
            
            //retrieve data from the row
            HashMap<String, Object> row_object=list.get(position);
            if (row_object!=null){
            	// The key array needs at least three entries, and these values must be Strings or
            	// the cast throws.
            	String clinicName = (String) row_object.get(listString[0]);  
            	String clinicAddress = (String) row_object.get(listString[1]);  
            	String tel = (String) row_object.get(listString[2]);  

                vElement.tvName.setText(clinicName);  
                vElement.tvAddress.setText(clinicAddress);  
                vElement.tvTel.setText(tel); 

            }
            //store current view
            tempList.put(position, cv);
            cv.setTag(vElement);   
		}
		return cv;
	}
      
    public void setClinicDeleteListener(ClinicClickListener listener) {  
        this.clinicDeleteListener = listener;  
    } 
    
	/**
	   *  put all variables in view to a class
	 */
	public class ViewElement{
		ImageView btnDelete;
		TextView tvName,tvAddress,tvTel;
		RelativeLayout bgColor;
	}
	
	//delete icon click response
	@Override
	public void onClick(View v) {
		if(v instanceof ImageView){
			// The only ImageView registered with this listener is the delete icon, and its tag is
			// always the Integer position set in getView. With no listener registered the click is
			// ignored.
			int position=(Integer)v.getTag(); 
			switch (v.getId()) {
			case R.id.model_list_dentist_img_delete:
				if (clinicDeleteListener != null) {
					clinicDeleteListener.onClick(position);
				}
				break;

			default:
				break;
			}
		}
	}

}
