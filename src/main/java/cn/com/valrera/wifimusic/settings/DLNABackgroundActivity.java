/*
 * Lets the user pick the app background from six built-in drawables shown in a grid. It passes the
 * current choice (app.curBackImageID) to DLNABackgroundAdapter so that image is marked. A tap on a
 * different image applies it through the app and moves the mark.
 */
package cn.com.valrera.wifimusic.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;

import java.util.ArrayList;

public class DLNABackgroundActivity extends DLNABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ArrayList<Integer> mImageIdList;
	private DLNABackgroundAdapter mBackgroundAdapter;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_background);
		
		initControls();
	}
	
	private void initControls()
	{
		// The order of these ids sets the grid order, and the grid position indexes this list in
		// onItemClick.
		mImageIdList = new ArrayList<Integer>();
		mImageIdList.add(R.drawable.activity_background1);
		mImageIdList.add(R.drawable.activity_background2);
		mImageIdList.add(R.drawable.activity_background3);
		mImageIdList.add(R.drawable.activity_background4);
		mImageIdList.add(R.drawable.activity_background5);
		mImageIdList.add(R.drawable.activity_background6);
		
		GridView gridview = (GridView)findViewById(R.id.settings_background_gridview);
		// The adapter keeps its own copy of the checked id. onItemClick has to update it alongside
		// the app.
		mBackgroundAdapter = new DLNABackgroundAdapter(this, mImageIdList, app.curBackImageID);
		gridview.setAdapter(mBackgroundAdapter);
		// A fully transparent selector hides the grid's default press and selection highlight, so
		// only the adapter's check image shows the choice.
		gridview.setSelector(new ColorDrawable(0));
		gridview.setOnItemClickListener(this);
		
		TextView titleTextView = (TextView)findViewById(R.id.settings_background_nav_textview);
		titleTextView.setText(DLNAStrings.getString(R.string.background));
		
		Button backButton = (Button)findViewById(R.id.settings_background_nav_button_back);
		backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		backButton.setOnClickListener(this);
	}
	
	
	//------------- AdapterView.OnItemClickListener begin -------------//
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The Integer is unboxed, so ids are compared by value. Tapping the image that is already
		// current does nothing.
		if(mImageIdList.get(position) != app.curBackImageID){
			app.updateBackgroundImage(mImageIdList.get(position));
			mBackgroundAdapter.setCheckedImageId(mImageIdList.get(position));
			// Redraws the grid so the check mark moves from the old image to the new one.
			mBackgroundAdapter.notifyDataSetChanged();
		}
	}
	//------------- AdapterView.OnItemClickListener end -------------//
	
	
	//------------- click event begin -------------//
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.settings_background_nav_button_back)
			this.finish();
	}
	//------------- click event end -------------//
	
}
