/*
 * Lets a user enter or edit a profile for a device (name, country, birth date, gender, mail and
 * head photo), sends it to a server and keeps a copy in a local ORMLite table keyed by device_id.
 * onCreate gets the DAO, then initView wires the widgets and may start a server lookup, then
 * editInfo may fill the form from the local row. The title-bar image validates the form, asks for
 * confirmation and runs connectHttpClient, whose onPostExecute hands the reply to findUserData,
 * UpDate or EditData; a successful reply leads to saveData, which writes the row and finishes. A
 * head photo goes from the pick dialog through mHandler, a gallery or camera activity,
 * onActivityResult, startPhotoZoom and a crop activity, then into setPicToView. The birth date is
 * shared across these paths in age_AD.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.OrmDataBaseHelper;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.CustomDialog;
import com.midavex.rainbow2.model.DateUtils;
import com.midavex.rainbow2.model.ImageHelper;
import com.midavex.rainbow2.model.PicturesCacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息编辑界面
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Base name passed to PicturesCacheUtil.getFile for the file the camera writes into;
	 * setPicToView deletes it once the crop result has arrived.
	 */
	public static final String CACHE_PIC_NAME="head_cache";
	/**
	 * Serves both as the mHandler message code sent from onClick and as the request code for the
	 * gallery activity, so onActivityResult can match on it.
	 */
	private final int PICK_FROM_PHOTO = 1;
	private final int PICK_FROM_CAMERA = 2;
	ImageView ivPersonHead;

	private TextView tvPersonAge;
	private TextView tvDeviceName;
	private TextView tvMail;

	
	private final int REQUEST_HEAD_PHOTO = 1;
	private final int REQUEST_HEAD_CAMERA = 2;
	/**
	 * Request code of the crop activity started in startPhotoZoom; its result carries the cropped
	 * Bitmap under the "data" extra.
	 */
	private final int REQUEST_HEAD_FINAL = 3;
	private ImageView titleImg;
	private TextView titleTv;
	CustomDialog pickDialog;
	/**
	 * True only when the intent carries EDIT_DEVICE_ID. It chooses the update request over the
	 * register request, and it picks the wording of the leave-page dialog.
	 */
	private boolean editMode=false;
	int edit_id;
	ImageView ivPersonHeadBorder;
	/**
	 * Encoded bytes of the last rounded head image. onWindowFocusChanged rebuilds the displayed
	 * image from them each time the window regains focus.
	 */
	byte[] personHeadImage;
	private int age;
	OrmDataBaseHelper dbHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_edit);
		try {
			// The DAO must be ready before editInfo runs, because editInfo queries it. If getDao
			// throws, dao stays null.
			dao=Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initView();
		editInfo();
	}

	private void initView() {
		
		tvPersonAge = (TextView) findViewById(R.id.userinfo_tv_age);
		tvMail = (TextView) findViewById(R.id.userinfo_tv_mail);
		ivPersonHeadBorder=(ImageView)findViewById(R.id.userinfo_head_photo);
		ivPersonHeadBorder.setOnClickListener(this);
		ivPersonHead=(ImageView)findViewById(R.id.userinfo_take_photo);
		nameImg=(ImageView)findViewById(R.id.userinfo_img_name);
		nameImg.setOnClickListener(this);
		locationImg=(ImageView)findViewById(R.id.userinfo_img_location);
		locationImg.setOnClickListener(this);
		ageImg=(ImageView)findViewById(R.id.userinfo_img_age);
		ageImg.setOnClickListener(this);
		genderImg=(ImageView)findViewById(R.id.userinfo_img_gender);
		genderImg.setOnClickListener(this);
	
		tvDeviceName=(TextView)findViewById(R.id.userinfo_tv_deviceid);
	
		mailImg=(ImageView)findViewById(R.id.userinfo_img_mail);
		mailImg.setOnClickListener(this);

		// When SEARCH_DEVICE_NAME is present, the form is filled from the server. Otherwise only
		// the device name from DEVICE_NAME is shown.
		Intent intent = getIntent();
		if (intent != null) {
			editMode=false;
			String searchName = intent.getStringExtra("SEARCH_DEVICE_NAME");
			if (searchName != null) {
				tvDeviceName.setText(searchName);
				// The three arguments become params[0] (action), params[1] (URL) and params[2]
				// (device name) in doInBackground. The reply is applied later, on the UI thread,
				// by findUserData.
				new connectHttpClient().execute("LoadData", Rainbow2Application.FIND_USERDATA_BY_DEVICE_ID,
						searchName);
				
			}else{
				String deviceName = intent.getStringExtra("DEVICE_NAME");
				tvDeviceName.setText(deviceName);
			}

		}
		
		titleTv = (TextView) findViewById(R.id.titlebar_textview_title);
		titleImg = (ImageView) findViewById(R.id.titlebar_image_right);
		
		titleTv.setText("INFO");
		titleImg.setVisibility(View.VISIBLE);
		titleImg.setOnClickListener(imgClick);
	}
	/**
	 * Runs after initView. When EDIT_DEVICE_ID is present it switches on editMode, which initView
	 * had just set to false. It also replaces the device name text and loads the stored values
	 * from the local row with that device_id.
	 */
	private void editInfo(){
		String editDeviceId=getIntent().getStringExtra("EDIT_DEVICE_ID");
		if(editDeviceId!=null){
			editMode=true;
			tvDeviceName.setText(editDeviceId);
			try{
				UserData user=dao.queryForFirst(dao.queryBuilder().where().eq("device_id", editDeviceId).prepare());
				edit_id=user.getId();
                setTvString(R.id.userinfo_tv_name, user.getName());
				setTvString(R.id.userinfo_tv_location, user.getLocation());
				// The table stores the birth date, not the age. The age shown is derived from the
				// birth date by ad_to_age.
				age_AD=user.getAge();
				setTvString(R.id.userinfo_tv_age, ad_to_age(age_AD));
				setTvString(R.id.userinfo_tv_gender, user.getGender());
				setTvString(R.id.userinfo_tv_mail, user.getMail());
				if(user.getHead()!=null){
					ivPersonHead.setImageBitmap(ImageHelper.bytes2bitmap(user.getHead()));
				}
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		
		
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	
	
	@Override
	protected void onStop() {
		 // Only these two dialogs are held in fields. Every other dialog is local to the method
		 // that builds it.
		 if(pickDialog!=null)
        	 pickDialog.dismiss();
	     if(pickDateDialog!=null)
	    	 pickDateDialog.dismiss();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a fresh UserData from the current text of the views and from age_AD, then looks for
	 * an existing row with the same device_id. If there is none, the new row is created with both
	 * timestamps set to now. If one exists, its id and both timestamps are copied over, so an
	 * update keeps the old change_time. On success the activity finishes. Any exception shows the
	 * fail toast and leaves the page open.
	 */
	private void saveData(){
		try{
			UserData user=new UserData();
			user.setName(getTvString(R.id.userinfo_tv_name));
			user.setLocation(getTvString(R.id.userinfo_tv_location));
			user.setAge(age_AD);
			user.setGender(getTvString(R.id.userinfo_tv_gender));
			user.setDevice_id(getTvString(R.id.userinfo_tv_deviceid));
			user.setMail(getTvString(R.id.userinfo_tv_mail));
			if(ivPersonHead.getDrawable()!=null){
				// The cast holds because this class only ever fills the head view through
				// setImageBitmap.
				Bitmap image=((BitmapDrawable)ivPersonHead.getDrawable()).getBitmap();
				user.setHead(ImageHelper.bitmap2bytes(image));
				
				Log.e("photo","not save");
			}
			
			UserData queryId=dao.queryForFirst(dao.queryBuilder().where().eq("device_id", getTvString(R.id.userinfo_tv_deviceid)).prepare());
			if(queryId==null){
				// Both timestamps are stored as the decimal string of epoch milliseconds.
				long timeStamp = System.currentTimeMillis();
				user.setActivate_time(String.valueOf(timeStamp));
				user.setChange_time(String.valueOf(timeStamp));
				dao.create(user);
			}else{
				user.setId(queryId.getId());
				user.setActivate_time(queryId.getActivate_time());
				user.setChange_time(queryId.getChange_time());
				dao.update(user);
			}
			this.finish();

		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, R.string.fail, Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Walks the camera indices in order and returns the first one whose facing is front. Returns
	 * -1 when no camera reports front facing, including when there are no cameras at all.
	 */
	private int findFrontCameraIndex() {
		Camera.CameraInfo cameraInfo=new Camera.CameraInfo();
		int n=Camera.getNumberOfCameras();
	     for(int i = 0; i < n; i++) { 
	         Camera.getCameraInfo(i, cameraInfo);
	         if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	             return i;
	         }
	     }
	     return -1; // No front-facing camera found  	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      
		// resultCode is not checked. Each branch decides instead by whether data, the cache file
		// or the returned Bitmap is present, so a cancelled pick simply falls through.
		switch(requestCode){
		  /*=======从相册获取=======*/
		case PICK_FROM_PHOTO:
			if (data != null) {
				try {
					startPhotoZoom(data.getData());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			break;
		
		/*=====拍照获取======*/
		case PICK_FROM_CAMERA:
			// The camera was told to write to the cache file through EXTRA_OUTPUT. The image is
			// therefore read from that file rather than from data, which may be null here.
			Uri imageUri=Uri.fromFile(PicturesCacheUtil.getFile(this, CACHE_PIC_NAME));
			String mPicPath=imageUri.getPath();
			File mPicFile=new File(mPicPath);
			if(mPicFile.exists()){
				try {
					startPhotoZoom(imageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		/*======显示图片========*/
		case REQUEST_HEAD_FINAL:
			if (data != null) {
				Bundle extras=data.getExtras();
				if(extras!=null){
					// The crop intent was started with return-data set to true, so the cropped
					// image comes back in the extras instead of a file.
					Bitmap  photo=extras.getParcelable("data");
					if(photo!=null){
						setPicToView(photo);
					}
				}
				
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Cuts a square from the source and masks it to a circle. A portrait or square bitmap keeps
	 * its top width-by-width square. A landscape one drops half the surplus width on each side.
	 * Example: for 301x200, clip = 101/2 = 50 by integer division, so src is (50,0,251,200). Those
	 * 201 source columns are scaled into a 200x200 output with a corner radius of 100.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {  
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
        float roundPx;  
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;  
        if (width <= height) {  
            roundPx = width / 2;  
            left = 0;  
            top = 0;  
            right = width;  
            bottom = width;  
            height = width;  
            dst_left = 0;  
            dst_top = 0;  
            dst_right = width;  
            dst_bottom = width;  
        } else {  
            roundPx = height / 2;  
            float clip = (width - height) / 2;  
            left = clip;  
            right = width - clip;  
            top = 0;  
            bottom = height;  
            width = height;  
            dst_left = 0;  
            dst_top = 0;  
            dst_right = height;  
            dst_bottom = height;  
        }  
  
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(output);  
        // Under SRC_IN only the mask's coverage matters, because the bitmap's own colours replace
        // this colour wherever the mask was drawn.
        final int color = 0xff424242;  
        final Paint paint = new Paint();  
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);  
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right,  
                (int) dst_bottom);  
        final RectF rectF = new RectF(dst);  
        paint.setAntiAlias(true);  
        // Starts from fully transparent pixels so the corners outside the circle stay transparent
        // in the result.
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        // A round rect whose corner radius is half its side is a full circle, and this circle is
        // the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, src, dst, paint);  
        return output;  
	}

	

    /**
     * A new dialog is built on each call and stored in pickDialog, so that mHandler and onStop can
     * dismiss it. Both of its buttons route back to onClick.
     */
    private void showPickDialog(){
  	  pickDialog=new CustomDialog(this, R.layout.pick_head_dialog, R.style.custom_dialog_no_dim);
  	  TextView btnPickCamera=(TextView)pickDialog.findViewById(R.id.btn_pick_from_camera);
  	  btnPickCamera.setOnClickListener(this);
  	  TextView btnPickPhoto=(TextView)pickDialog.findViewById(R.id.btn_pick_from_photo);
  	  btnPickPhoto.setOnClickListener(this);
  	  pickDialog.show();
  	  
  	  
    }
    @Override
	public void onClick(View v) {
		// The two pick buttons post a message instead of launching directly. mHandler then
		// dismisses pickDialog and starts the matching activity.
		switch(v.getId()){
		case R.id.btn_pick_from_camera:
			mHandler.sendEmptyMessage(PICK_FROM_CAMERA);
			break;
		case R.id.btn_pick_from_photo:
			mHandler.sendEmptyMessage(PICK_FROM_PHOTO);
			break;
		case R.id.userinfo_head_photo:
			showPickDialog();
			
			break;
		case R.id.userinfo_img_name:
			setEditDialog(R.id.userinfo_tv_name);
			break;
		case R.id.userinfo_img_location:
			setLocation(R.id.userinfo_tv_location);
			break;
		case R.id.userinfo_img_age:
			showDatePicker();
			break;
		case R.id.userinfo_img_gender:
			showGenderDialog(R.id.userinfo_tv_gender);
			break;
		case R.id.userinfo_img_mail:
			setEditDialog(R.id.userinfo_tv_mail);
			break;
		}
	}

    /**
     * Built in a field initializer, so it binds to the looper of the thread that creates the
     * activity, which is the main thread.
     */
    Handler mHandler=new Handler(new Handler.Callback(){

		@Override
		public  boolean  handleMessage(Message msg) {
			switch(msg.what){
			case PICK_FROM_PHOTO:
				pickDialog.dismiss();
				Intent photoIntent=new Intent(Intent.ACTION_PICK, null);
				photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(PicturesCacheUtil.getFile(UserInfoActivity.this,CACHE_PIC_NAME)));
				// The result returns to onActivityResult under PICK_FROM_PHOTO, and the chosen
				// image URI is taken from data.getData().
				startActivityForResult(photoIntent, PICK_FROM_PHOTO);
				
				break;
			case PICK_FROM_CAMERA:
				pickDialog.dismiss();
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// These extras are passed to whichever camera app handles the intent. Only
				// EXTRA_OUTPUT is relied on afterwards, because onActivityResult checks for the
				// cache file.
				cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT); 
				cameraIntent.putExtra("camerasensortype", 2);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(PicturesCacheUtil.getFile(UserInfoActivity.this,CACHE_PIC_NAME)));
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
				break;
			}
			
			// Returning false lets the Handler's own handleMessage run as well after this
			// callback.
			return false;
		}
    	
    });
    CustomDialog pickDateDialog;
  //弹出性别选择框
	private void showGenderDialog(int id){
		final CustomDialog genderDialog=new CustomDialog(this, R.layout.select_gender_dialog, R.style.custom_dialog_no_dim);
		final TextView tv=(TextView)findViewById(id);
	   
		final TextView male=(TextView)genderDialog.findViewById(R.id.dialog_grender_male);
		final TextView female=(TextView)genderDialog.findViewById(R.id.dialog_grender_female);
		male.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv.setText(male.getText().toString());
				genderDialog.dismiss();
			}
		});
		female.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv.setText(female.getText().toString());
				genderDialog.dismiss();
			}
		});
		if(!genderDialog.isShowing()){
			genderDialog.show();
		}
	
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// initHeadImage rounds and encodes the image again on each call, so this runs each time
		// focus returns while a head image exists.
		if(hasFocus&&personHeadImage!=null){
		  initHeadImage(ImageHelper.bytes2bitmap(personHeadImage));
		}
		super.onWindowFocusChanged(hasFocus);
	}
	ImageView nameImg;
	ImageView locationImg;
	ImageView ageImg;
	ImageView genderImg;
	ImageView mailImg;
	private Dao<UserData, Integer> dao;
	/**
	 * Accepts only an 8-character "yyyymmdd" string and uses only its first four characters. For
	 * "YYYYMMDD" it returns DateUtils.getYear() minus YYYY. Month and day are cut out but not
	 * used. Null or any other length gives "0", and a non-numeric year makes parseInt throw.
	 */
	private String ad_to_age(String ad){
		
		int age=0;
		String[] ymd=new String[3];
		if(ad!=null&&ad.length()==8){
			ymd[0]=ad.substring(0, 4);
			ymd[1]=ad.substring(4, 6);
			ymd[2]=ad.substring(6, 8);
			int year=Integer.parseInt(ymd[0]);
			age=DateUtils.getYear()-year;
			
		}
		return String.valueOf(age);
		
		
	}
	/**
	 * Does not finish directly. It goes through the pagefinish confirmation, so leaving always
	 * asks first.
	 */
	public void close_page(View view){
		pagefinish();
	}

	private void setPicToView(Bitmap photo){
		if(photo!=null){
			initHeadImage(photo);	
		}
		// The cache file is deleted even when photo is null.
		PicturesCacheUtil.deleteFile(this, CACHE_PIC_NAME);
	}
	/**
	 * The rounded result is both displayed and encoded into personHeadImage, which
	 * onWindowFocusChanged later redraws from.
	 */
	private void initHeadImage(Bitmap bitmap){
		Bitmap roundedCornerBitmap = ImageHelper.getRoundedCornerBitmap(bitmap, bitmap.getWidth());
		ivPersonHead.setImageBitmap(roundedCornerBitmap);
		personHeadImage=ImageHelper.bitmap2bytes(roundedCornerBitmap);
		ivPersonHead.setVisibility(View.VISIBLE);
	}
	/**
	 * The crop size comes from the border view's current width and height, which are zero before
	 * it is laid out. When ImageHelper reports a non-zero rotation, the file at uri.getPath() is
	 * decoded at a quarter of each side, rotated, and written back over the original. The crop
	 * activity therefore opens an upright image. With inSampleSize 4, a 4000x3000 image decodes to
	 * 1000x750.
	 */
	public  void startPhotoZoom(Uri uri) throws  IOException{
		int width=ivPersonHeadBorder.getWidth();
		int height=ivPersonHeadBorder.getHeight();
		int degree=ImageHelper.readPictureDegree(uri.getPath());
		if(degree!=0){
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			FileInputStream boundsStream=new FileInputStream(uri.getPath());
			BitmapFactory.decodeStream(boundsStream, null, options);
			boundsStream.close();
			options.inSampleSize= 4;
			options.outWidth=width;
			options.outHeight=height;
			options.inJustDecodeBounds=false;
			options.inPreferredConfig=Bitmap.Config.ARGB_8888;
			FileInputStream bitmapStream=new FileInputStream(uri.getPath());
			Bitmap bitmap=BitmapFactory.decodeStream(bitmapStream, null, options);
			bitmapStream.close();
		
			bitmap=ImageHelper.rotateBitmap(degree, bitmap);
			
			byte[] newBytes=ImageHelper.bitmap2bytes(bitmap);
			File file=new File(uri.getPath());
			// The old file is removed before the re-encoded bytes are written to the same path.
			file.delete();
			FileOutputStream fos=new FileOutputStream(uri.getPath());
			try{
				fos.write(newBytes);
				fos.flush();
			}finally{
				fos.close();
			}
			bitmap.recycle();
		}
		// The crop is fixed at a 1:1 aspect and the output is sized to the head frame. With
		// return-data set, the result comes back as a Bitmap to REQUEST_HEAD_FINAL.
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop","true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_HEAD_FINAL);
		
	}
    /**
     * Birth date as a "yyyymmdd" string. It is set by the date picker, editInfo or findUserData,
     * and read by saveData and the upload requests. It stays null until one of those sets it.
     */
    private String age_AD;
	/**
	 * The dialog is built once and reused, so the picker keeps its last date. age_AD changes only
	 * through onDateChanged, so confirming without moving the picker leaves it as it was. Dates
	 * after the current moment cannot be chosen.
	 */
	void showDatePicker(){
		if(pickDateDialog==null){
			pickDateDialog=new CustomDialog(this, R.layout.select_ymd_dialog,R.style.custom_dialog_no_dim);
			final DatePicker datePicker=(DatePicker)pickDateDialog.findViewById(R.id.dp_date);
			datePicker.setMaxDate(System.currentTimeMillis());
			int year=DateUtils.getYear();
			int month=DateUtils.getMonth();
			int day=DateUtils.getDay();
			datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
				
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based, hence the +1. For year Y, month index 2 and day
					// 5, the value is Y*10000+305, giving "Y0305".
					age_AD=String.valueOf(year*10000+(monthOfYear+1)*100+dayOfMonth);
					// The age counts whole calendar years only; the month and day are ignored.
					age=DateUtils.getYear()-year;
					tvPersonAge.setText(String.valueOf(age));

				}
			  
			});
			pickDateDialog.findViewById(R.id.btn_save_date).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					datePicker.clearFocus();
					pickDateDialog.dismiss();
				}
			});
		}
		if(!pickDateDialog.isShowing()){
			pickDateDialog.show();
		}
	  
		
	}
	/**
	 * The view id must exist in this activity's layout, otherwise findViewById returns null and
	 * the cast view throws here.
	 */
	private String getTvString(int id){
		TextView tv=(TextView)findViewById(id);
		return tv.getText().toString();
	}
	private void setTvString(int id,String mString){
		TextView tv=(TextView)findViewById(id);
		tv.setText(mString);
	}
	//设置文本框内容
	private void setEditDialog(int id){
		final CustomDialog editDialog=new CustomDialog(this, R.layout.edit_text_dialog,R.style.custom_dialog_no_dim);
		final EditText edtv=(EditText)editDialog.findViewById(R.id.dialog_edit_input);
		final TextView tv=(TextView)findViewById(id);
		TextView mTv=(TextView)(editDialog.findViewById(R.id.dialog_tv_enter));
		mTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv.setText(edtv.getText().toString());
				editDialog.dismiss();
			}
		});
		if(!editDialog.isShowing()){
			editDialog.show();
		}
	}
	//选择地区
	private void setLocation(int id){
	   final CustomDialog editDialog=new CustomDialog(this, R.layout.edit_country_list, R.style.custom_dialog_no_dim);
       final TextView tv=(TextView)findViewById(id);
	   final ListView lv=(ListView)editDialog.findViewById(R.id.country_list);
		final ArrayList<String> list=new ArrayList<String>();
		final Locale[] locales=Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<String>();
		for(Locale locale : locales) {
			String country = locale.getDisplayCountry(Locale.ENGLISH);
			 if(country.trim().length()>0 && !countries.contains(country)){
				 countries.add(country);
		         } 
		}
		Collections.sort(countries);
		for(String country:countries){
			list.add(country);
		}
		if(!editDialog.isShowing()){
			editDialog.show();
		}
		ArrayAdapter<String>  listAdapter=new ArrayAdapter<String>(UserInfoActivity.this,android.R.layout.simple_list_item_1,list);
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				tv.setText(list.get(position));
				editDialog.dismiss();
			}
		});
	}
    /**
     * Checks all five fields and gathers one message per line for each that fails, so every
     * problem shows in a single toast. A non-blank mail must also match Patterns.EMAIL_ADDRESS.
     * Only a fully valid form reaches a confirmation dialog, chosen by editMode.
     */
    private View.OnClickListener imgClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean check_from=true;
			// Rebuilt on every click so that messages from an earlier attempt do not carry over.
			error_message=new StringBuffer();
			if("".equals(getTvString(R.id.userinfo_tv_name).trim())){
				check_from=false;
				error_message.append(getResources().getString(R.string.pls_input_name).toString()+"\n");
			}
			if("".equals(getTvString(R.id.userinfo_tv_location).trim())){
				check_from=false;
				error_message.append(getResources().getString(R.string.pls_select_location).toString()+"\n");
			}
			if("".equals(getTvString(R.id.userinfo_tv_age).trim())){
				check_from=false;
				error_message.append(getResources().getString(R.string.pls_select_age).toString()+"\n");
			}
			if("".equals(getTvString(R.id.userinfo_tv_gender).trim())){
				check_from=false;
				error_message.append(getResources().getString(R.string.pls_select_gender).toString()+"\n");
			}
			if("".equals(getTvString(R.id.userinfo_tv_mail).trim())){
				check_from=false;
				error_message.append(getResources().getString(R.string.pls_input_mail).toString()+"\n");
			}else{
				if (Patterns.EMAIL_ADDRESS.matcher(getTvString(R.id.userinfo_tv_mail)).matches() == false) {  
					check_from=false;
					error_message.append(getResources().getString(R.string.invalid_email_address).toString()+"\n");  
				  }				
			}
			
			if(check_from){
				if(!editMode){
					alertSave();

				}else{
					alertEdit();
				}
			}else{
				Toast.makeText(UserInfoActivity.this, error_message.toString(),Toast.LENGTH_LONG).show();
			}
			
		}
	};
	private StringBuffer error_message;
	/**
	 * Confirming starts the register request. Its reply is handled by UpDate, which saves locally
	 * and finishes.
	 */
	void alertSave(){
		final CustomDialog alertSaveDialog=new CustomDialog(this, R.layout.ask_dialog, R.style.custom_dialog_no_dim);
		((TextView)alertSaveDialog.findViewById(R.id.ask_alert_title)).setText(getResources().getString(R.string.confirm_to_activate).toString());
		alertSaveDialog.findViewById(R.id.ask_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new connectHttpClient().execute("UpData",Rainbow2Application.USERDATA_REGISTER);
			}
		});
		alertSaveDialog.findViewById(R.id.ask_no).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertSaveDialog.dismiss();
			}
		});
		if(!alertSaveDialog.isShowing()){
			alertSaveDialog.show();
		}
		
	}
	/**
	 * Same dialog as alertSave, but confirming sends the update request. Its reply is handled by
	 * EditData.
	 */
	void alertEdit(){
		final CustomDialog alertSaveDialog=new CustomDialog(this, R.layout.ask_dialog, R.style.custom_dialog_no_dim);
		((TextView)alertSaveDialog.findViewById(R.id.ask_alert_title)).setText(getResources().getString(R.string.confirm_to_update).toString());
		alertSaveDialog.findViewById(R.id.ask_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new connectHttpClient().execute("EditData",Rainbow2Application.UPDATE_USERDATA);
			}
		});
		alertSaveDialog.findViewById(R.id.ask_no).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertSaveDialog.dismiss();
			}
		});
		if(!alertSaveDialog.isShowing()){
			alertSaveDialog.show();
		}
		
	}
	/**
	 * Confirming finishes the activity without sending or saving anything. The title says
	 * cancel-save or cancel-activate depending on editMode.
	 */
	void pagefinish(){
		final CustomDialog alertSaveDialog=new CustomDialog(this, R.layout.ask_dialog, R.style.custom_dialog_no_dim);
		if(editMode){
			((TextView)alertSaveDialog.findViewById(R.id.ask_alert_title)).setText(getResources().getString(R.string.cancel_to_save).toString());
		}else{
			((TextView)alertSaveDialog.findViewById(R.id.ask_alert_title)).setText(getResources().getString(R.string.cancel_to_activate).toString());
		}
		
		alertSaveDialog.findViewById(R.id.ask_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserInfoActivity.this.finish();
			}
		});
		alertSaveDialog.findViewById(R.id.ask_no).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertSaveDialog.dismiss();
			}
		});
		if(!alertSaveDialog.isShowing()){
			alertSaveDialog.show();
		}
	}
	
	
	/**
	 * One instance per request, since an AsyncTask runs only once. params[0] selects the action
	 * and params[1] is the URL posted to. For LoadData, params[2] is the device name.
	 */
	private class connectHttpClient extends AsyncTask<String,Integer, HttpResponse>{
		
		private String action;
	
        private String deviceId;
        
	    private List<NameValuePair> paramsValue=new ArrayList<NameValuePair>();
	    private Dialog dialog=new Dialog(UserInfoActivity.this,R.style.custom_dialog_no_dim);
		@Override
		protected HttpResponse doInBackground(String...params) {
			// Triggers onProgressUpdate on the UI thread, which shows a non-cancellable waiting
			// dialog. onPostExecute dismisses it.
			publishProgress(1);
			//请求体
			HttpPost httpPost=null;
			action=params[0];
			if(action.equals("LoadData")){
				 httpPost=new HttpPost(params[1]);
				 deviceId=params[2];
			     paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
			     paramsValue.add(new BasicNameValuePair("devicename",params[2]));
			     paramsValue.add(new BasicNameValuePair("agetype", "2"));
			}else if(action.equals("UpData")){
				 
				 httpPost=new HttpPost(params[1]);
				 paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
				 paramsValue.add(new BasicNameValuePair("devicename", getTvString(R.id.userinfo_tv_deviceid)));
				 paramsValue.add(new BasicNameValuePair("name", getTvString(R.id.userinfo_tv_name)));
				 paramsValue.add(new BasicNameValuePair("birthday", age_AD));
				 // Defaults to "1" and becomes "2" only when the gender text equals the female
				 // label. Empty or other text is sent as "1".
				 String sexNum="1";
				 if(getTvString(R.id.userinfo_tv_gender).equals(getResources().getString(R.string.userinfo_dialog_male).toString())){
					 sexNum="1";
				 }else if(getTvString(R.id.userinfo_tv_gender).equals(getResources().getString(R.string.userinfo_dialog_female).toString())){
					 sexNum="2";
				 }
				 paramsValue.add(new BasicNameValuePair("sex", sexNum));
				 paramsValue.add(new BasicNameValuePair("country", getTvString(R.id.userinfo_tv_location)));
				 paramsValue.add(new BasicNameValuePair("email", getTvString(R.id.userinfo_tv_mail)));
			}else if(action.equals("EditData")){
				httpPost=new HttpPost(params[1]);
				
				 paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
				 paramsValue.add(new BasicNameValuePair("devicename", getTvString(R.id.userinfo_tv_deviceid)));
				 paramsValue.add(new BasicNameValuePair("name", getTvString(R.id.userinfo_tv_name)));
				 paramsValue.add(new BasicNameValuePair("birthday", age_AD));
				 String sexNum="1";
				 if(getTvString(R.id.userinfo_tv_gender).equals(getResources().getString(R.string.userinfo_dialog_male).toString())){
					 sexNum="1";
				 }else if(getTvString(R.id.userinfo_tv_gender).equals(getResources().getString(R.string.userinfo_dialog_female).toString())){
					 sexNum="2";
				 }
				 paramsValue.add(new BasicNameValuePair("sex", sexNum));
				 paramsValue.add(new BasicNameValuePair("country", getTvString(R.id.userinfo_tv_location)));
				 paramsValue.add(new BasicNameValuePair("email", getTvString(R.id.userinfo_tv_mail)));
				 
			}
			
		    try {
				// Sends the collected pairs as a UTF-8 url-encoded form body.
				httpPost.setEntity(new UrlEncodedFormEntity(paramsValue,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        //发送请求
		    try {
		    	HttpResponse httpResponse=httpClient.execute(httpPost);
		    	// Buffers the whole body while still on the background thread, so the handlers in
		    	// onPostExecute can read it on the UI thread without network I/O.
		    	httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
		    	Log.d("Http Post Response:", httpResponse.toString());  
		    	return httpResponse;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		    // A null result tells onPostExecute that the request failed, and it then shows a
		    // network message instead of parsing a reply.
		    return null;
			
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
	        dialog.setCancelable(false);
	        dialog.setContentView(R.layout.waiting_loading_progress);
	        dialog.show();
			
		}
		@Override
		protected void onPostExecute(HttpResponse result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			if(result!=null){
			    if(action.equals("LoadData")){
			    	findUserData(result);
			    }else if(action.equals("UpData")){
			    	UpDate(result);
			    }else if(action.equals("EditData")){
			    	EditData(result);
			    }
			}else{
				netIsConnected();
			}
			super.onPostExecute(result);
		}
		
		private void netIsConnected(){
			ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo=cm.getActiveNetworkInfo();
			if(networkInfo!=null&&networkInfo.isConnected()){
				Toast.makeText(UserInfoActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(UserInfoActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			}
		}
		
		
	}
	/**
	 * One client is shared by every connectHttpClient this activity starts.
	 */
	private HttpClient httpClient=new DefaultHttpClient();
	/**
	 * Reads "results" from the JSON reply. A value of 0 shows a failure toast. A value of 1 fills
	 * the form, treating "age" as a "yyyymmdd" birth date and mapping sex "1" to the male label
	 * and anything else to the female label. Any other value changes nothing.
	 */
	private void findUserData(HttpResponse result){
		try{
			String responseText=EntityUtils.toString(result.getEntity());
			JSONObject jsonObj=new JSONObject(responseText);
			String responseResult=jsonObj.getString("results");
			switch(Integer.valueOf(responseResult)){
			
			case 0:
				Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
				break;
			case 1:
				setTvString(R.id.userinfo_tv_name, jsonObj.getString("name"));
				setTvString(R.id.userinfo_tv_location, jsonObj.getString("country"));
				age_AD=jsonObj.getString("age");
				Log.e("ageAD", age_AD);
				setTvString(R.id.userinfo_tv_age, ad_to_age(age_AD));
				if(jsonObj.getString("sex").equals("1")){
					setTvString(R.id.userinfo_tv_gender, getResources().getString(R.string.userinfo_dialog_male).toString());
				}else{
					setTvString(R.id.userinfo_tv_gender, getResources().getString(R.string.userinfo_dialog_female).toString());
				}
				setTvString(R.id.userinfo_tv_mail, jsonObj.getString("email"));
				break;
		
			}
		}catch(ParseException e){
			e.printStackTrace();
			Log.i("Parse Exception", ""+e);
		}catch(IOException e){
			e.printStackTrace();
			Log.i("IO Exception 2", ""+e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    /**
     * For "results" of 0, 1 or 2 it stores the form locally through saveData, which also finishes
     * the page. Any other value leaves the page unchanged.
     */
    private void UpDate(HttpResponse result){
    	try{
			String responseText=EntityUtils.toString(result.getEntity());
			JSONObject jsonObj=new JSONObject(responseText);
			String responseResult=jsonObj.getString("results");
			switch(Integer.valueOf(responseResult)){
			case 0:
			    saveData();
				break;
			case 1:
				saveData();
				break;
			case 2:
				saveData();
				break;
			}
		}catch(ParseException e){
			e.printStackTrace();
			Log.i("Parse Exception", ""+e);
		}catch(IOException e){
			e.printStackTrace();
			Log.i("IO Exception 2", ""+e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Only "results" equal to 1 saves locally and finishes. Values 0, 2 and 3 each show their own
     * toast, and any other value does nothing.
     */
    private void EditData(HttpResponse result){
    	try{
			String responseText=EntityUtils.toString(result.getEntity());
			JSONObject jsonObj=new JSONObject(responseText);
			String responseResult=jsonObj.getString("results");
			switch(Integer.valueOf(responseResult)){
			case 0:
			    Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
				break;
			case 1:
			   saveData();
				break;
			case 2:
				Toast.makeText(this, "no data", Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(this, "device not activate", Toast.LENGTH_LONG).show();
				break;
			}
		}catch(ParseException e){
			e.printStackTrace();
			Log.i("Parse Exception", ""+e);
		}catch(IOException e){
			e.printStackTrace();
			Log.i("IO Exception 2", ""+e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
