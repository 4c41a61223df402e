/*
 * Shows a tutorial screen with three image buttons, and each one opens an external video page for
 * its topic through an ACTION_VIEW intent. onCreate sets the layout first and then initView looks
 * up the views and registers this activity as their click listener. onClick routes each image id
 * to one of three methods that pick a URL by the same rule. An explicit language stored in the
 * application singleton picks the URL directly, while the value -1 falls back to the device
 * locale's country code. The uri and i fields are overwritten on every launch and only hold the
 * last one.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class TutorialActivity extends Activity implements View.OnClickListener {
	
	
	private ImageView my_rainbow;
	private ImageView my_teeth;
	private ImageView brushing;
	
	/**
	 * Shared by all three check methods and reassigned just before each startActivity, so they
	 * never carry a value from one click to the next.
	 */
	private Uri uri;
	private Intent i;
	
	private RelativeLayout rl;
	private TextView titleTv;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_main);   
        // Must run after setContentView, because the findViewById calls in initView find nothing
        // before the layout is inflated.
        initView();
    }

    private void initView(){    	
        rl = (RelativeLayout) findViewById(R.id.include_tutorial);
        // Searched inside the included title bar rather than the whole window, so the lookup is
        // limited to that include's views.
        titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
        titleTv.setText(getResources().getString(R.string.tutorial));
    	
        my_rainbow = (ImageView) findViewById(R.id.tutorial_img_myrainbow);
    	my_rainbow.setOnClickListener(this);
    	
    	my_teeth = (ImageView) findViewById(R.id.tutorial_img_myteeth);
    	my_teeth.setOnClickListener(this);
    	
    	brushing = (ImageView) findViewById(R.id.tutorial_img_brushing);
    	brushing.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
		// Only the three tutorial images register this listener, so each of their ids lands in one
		// of the three cases.
		switch (v.getId()) {
		case R.id.tutorial_img_myrainbow:
			checkMyrainbowLanguage();
			break;
		case R.id.tutorial_img_myteeth:
			checkMyteethLanguage();
			break;
		case R.id.tutorial_img_brushing:
			checkBrushingLanguage();
			break;
		default:
			break;
		}
		
    }
    

	/**
	 * Public and taking a single View, the signature the framework requires for a method named in
	 * a layout onClick attribute; it only finishes this screen.
	 */
	public void close_page(View view){
		finish();

	}
	
	
	private void checkMyrainbowLanguage(){
		
		// The country is read from the current resource configuration and is only consulted when
		// the stored language is -1.
		String mCountry = getResources().getConfiguration().locale.getCountry();
		switch (Rainbow2Application.getInstance().getLanguage()) {
		case -1:
			//default language;
			if (mCountry.equals(Locale.FRANCE.getCountry())) {
				uri = Uri.parse("https://www.youtube.com/watch?v=Y4pntljBwb4");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else if(mCountry.equals(Locale.TAIWAN.getCountry()) || mCountry.equals(Locale.CHINA.getCountry())){
				uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcwOTcy.html");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else{
				uri = Uri.parse("https://www.youtube.com/watch?v=yJhO7NQeX_A");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
			break;
		// Both Chinese choices open the same page that the TW/CN branch of the locale fallback
		// uses.
		case Rainbow2Application.SIMPLE_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcwOTcy.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.TRADITIONAL_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcwOTcy.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.ENGLISH:
			uri = Uri.parse("https://www.youtube.com/watch?v=yJhO7NQeX_A");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.FRANCE:
			uri = Uri.parse("https://www.youtube.com/watch?v=Y4pntljBwb4");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		// Any language value outside the cases above opens nothing.
		default:
			break;
		}
		
	}
	
	/**
	 * Same selection rule as checkMyrainbowLanguage, with this topic's own three video addresses.
	 */
	private void checkMyteethLanguage(){
		
		String mCountry = getResources().getConfiguration().locale.getCountry();
		switch (Rainbow2Application.getInstance().getLanguage()) {
		case -1:
			//default language;
			if (mCountry.equals(Locale.FRANCE.getCountry())) {
				uri = Uri.parse("https://www.youtube.com/watch?v=NuYkSnwR0RY");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else if(mCountry.equals(Locale.TAIWAN.getCountry()) || mCountry.equals(Locale.CHINA.getCountry())){
				uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcxMzEy.html");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else{
				uri = Uri.parse("https://www.youtube.com/watch?v=9U-TGVm9yLw");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
			break;
		case Rainbow2Application.SIMPLE_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcxMzEy.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.TRADITIONAL_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjcxMzEy.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.ENGLISH:
			uri = Uri.parse("https://www.youtube.com/watch?v=9U-TGVm9yLw");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.FRANCE:
			uri = Uri.parse("https://www.youtube.com/watch?v=NuYkSnwR0RY");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Same selection rule as the other two check methods, applied to the brushing videos.
	 */
	private void checkBrushingLanguage(){
		
		String mCountry = getResources().getConfiguration().locale.getCountry();
		switch (Rainbow2Application.getInstance().getLanguage()) {
		case -1:
			//default language;
			if (mCountry.equals(Locale.FRANCE.getCountry())) {
				uri = Uri.parse("https://www.youtube.com/watch?v=Nmk8dXHwVec");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else if(mCountry.equals(Locale.TAIWAN.getCountry()) || mCountry.equals(Locale.CHINA.getCountry())){
				uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjY3ODU2.html");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}else{
				uri = Uri.parse("https://www.youtube.com/watch?v=NNzrJDUPNy8");
				i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);
			}
			break;
		case Rainbow2Application.SIMPLE_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjY3ODU2.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.TRADITIONAL_CHINESE:
			uri = Uri.parse("http://v.youku.com/v_show/id_XOTIwMjY3ODU2.html");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.ENGLISH:
			uri = Uri.parse("https://www.youtube.com/watch?v=NNzrJDUPNy8");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		case Rainbow2Application.FRANCE:
			uri = Uri.parse("https://www.youtube.com/watch?v=Nmk8dXHwVec");
			i = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
			break;
		default:
			break;
		}
		
	}
}
