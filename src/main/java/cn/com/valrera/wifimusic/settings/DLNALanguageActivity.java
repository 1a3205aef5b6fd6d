/*
 * Lets the user pick the app language from a single-choice list. Language codes run from 1 to
 * LANGUAGE_COUNT, while list positions start at 0, so every crossing between them adds or
 * subtracts 1. The language is applied as soon as it is tapped. On leaving, result code 7 with a
 * language_changed extra is set only if the language differs from the one at creation, which tells
 * the parent screen to refresh.
 */
package cn.com.valrera.wifimusic.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;

import java.util.ArrayList;

public class DLNALanguageActivity extends DLNABaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ArrayList<String> mListData = null;
	private DLNALanguageAdapter mLanguageAdapter = null;
	/**
	 * Snapshot taken in onCreate; backToParent compares against it to decide whether to report a
	 * change.
	 */
	private byte mLastLanguage = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_settings_language);
		mLastLanguage = app.language;
		
		initControls();
	}
	
	private void initControls()
	{
		setNavTitle();
		
		Button backButton = (Button)findViewById(R.id.settings_language_nav_button_back);
		backButton.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		backButton.setOnClickListener(this);
		
		mListData = new ArrayList<String>();
		// Position n in this list holds language code n+1, e.g. code 1 sits at position 0.
		for(byte lang=1; lang<=DLNAConstant.Language.LANGUAGE_COUNT; lang++)
			mListData.add(DLNAConstant.getLanguageName(lang));
		
		ListView listView = (ListView)findViewById(R.id.settings_language_listview);
		// Code 1 maps to row 0 so the current language starts checked.
		mLanguageAdapter = new DLNALanguageAdapter(this, mListData, app.language-1);
		listView.setAdapter(mLanguageAdapter);
		listView.setOnItemClickListener(this);
	}
	
	public void setNavTitle(){
		TextView titleTextView = (TextView)findViewById(R.id.settings_language_nav_textview);
		titleTextView.setText(DLNAStrings.getString(R.string.language));
	}
	
	private void backToParent(){
		if(mLastLanguage != app.language){
			Intent intent = getIntent();
			intent.putExtra("language_changed", true);
			// The original launch intent is reused as the result data, with the flag added.
			setResult(7, intent);
		}
		
		this.finish();
	}
	
	
	//------------- click event begin -------------//
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.settings_language_nav_button_back)
			backToParent();
	}
	//------------- click event end -------------//
	
	
	//------------- AdapterView.OnItemClickListener begin -------------//
	@Override
	public void onItemClick(AdapterView<?> paren, View view, int position, long id) {
		// Tapping the language already in use does nothing. Otherwise the title is refreshed so it
		// shows in the new language, and the check mark moves.
		if(position != app.language-1){
			app.updateLanguage((byte)(position+1));
			setNavTitle();
			mLanguageAdapter.setSelItem(position);
			mLanguageAdapter.notifyDataSetChanged();
		}
	}
	//------------- AdapterView.OnItemClickListener end -------------//
	
	
	//------------- key event begin -------------//
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key goes through backToParent, so the result is set
		// before the activity closes.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
			backToParent();
			return super.onKeyDown(keyCode, event);
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	//------------- key event end -------------//
}
