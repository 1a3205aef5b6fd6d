/*
 * Shows the About screen: a translated title and a version line built from a string resource plus
 * DLNAConstant.getAppVersion. The back button closes the activity.
 */
package cn.com.valrera.wifimusic.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;

public class DLNAAboutActivity extends DLNABaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_about);
		
		initControls();
	}
	
	private void initControls()
	{
		Button backButton = (Button)findViewById(R.id.settings_about_nav_button_back);
		// The touch listener gives the back button its pressed color; the click listener does the
		// actual closing.
		backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		backButton.setOnClickListener(this);
		
		TextView titleTextView = (TextView)findViewById(R.id.settings_about_nav_textview);
		titleTextView.setText(DLNAStrings.getString(R.string.about));
		
		TextView versionTextView = (TextView)findViewById(R.id.settings_about_version);
		// The version resource and the version value are joined with nothing in between, so any
		// separator has to be inside the resource text.
		versionTextView.setText(DLNAStrings.getString(R.string.version)
				+ DLNAConstant.getAppVersion(this));
	}
	

	
	//------------- click event begin -------------//
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.settings_about_nav_button_back)
			this.finish();
	}
	//------------- click event end -------------//
	
}
