/*
 * Browses a remote classical music catalogue as a stack of instances of this one activity, one
 * instance per level: composers, then nested categories, then the performances of a category, then
 * the tracks of a performance. Each instance rebuilds its position from intent extras (a page
 * type, a depth PageCount and one row index per level) and walks the shared
 * app.CAInstance.composerList tree to find its composer, category or performance. It then picks a
 * list adapter for the page type and fetches any missing children with an AsyncTask that writes
 * the result back into that shared tree. Tapping a row starts a deeper instance, or on the track
 * page hands the track list to the player. On the root page with no access token it logs in with
 * saved credentials or asks for them in a dialog.
 */
package cn.com.privaza.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.customView.sliderbar;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.ExitApplication;
import cn.com.valrera.wifimusic.object.DLNACommonActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.upnp.DLNAUpnpService;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.privaza.entity.CategoryCA;
import cn.com.privaza.entity.ComposerCA;
import cn.com.privaza.entity.PerformanceCA;
import cn.com.privaza.entity.TrackCA;
import cn.com.privaza.global.ConstantCA;
import cn.com.privaza.global.PrivaZa_Global;
import cn.com.privaza.http.HttpOperationCA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Handles the back and player buttons, list row taps, and letter touches from the sliderbar index
 * strip.
 */
public class PrivaZaActivity extends DLNACommonActivity  implements
View.OnClickListener,AdapterView.OnItemClickListener, sliderbar.OnTouchingLetterChangedListener {

	/**
	 * Maps a lower-case initial letter to the list position of the first composer under that
	 * letter; SetAlphaIndexer fills it and onTouchingLetterChanged reads it.
	 */
	private HashMap<String, Integer> alphaIndexer;//快速确定索引存放处
	
	/**
	 * onCreate may change PT_CategoriesC to PT_CategoriesW once it sees that the current category
	 * has type "w".
	 */
	public int CurrentPageType = ConstantCA.ActivityCurrentPageType.PT_COMPOSER;//页面类型
	/**
	 * Depth of this page: 0 is the root composer list, 1 is one composer's categories, and 2 or
	 * more is a nested category.
	 */
	public int PageCount;//当前第几页
	/**
	 * Entry m is the row chosen at depth m, so the path from the root is
	 * PageIndexArray[0..PageCount-1]; the array holds at most 50 levels.
	 */
	public int[] PageIndexArray = new int[50];//层级数组，记录当前是哪一页
	/**
	 * Used only to post the waiting dialog shortly after a fetch starts.
	 */
	Handler hander = new Handler();
	public ComposerCA CurrentComposer;
	public CategoryCA CurrentCategory;
	public PerformanceCA CurrentPerformance;
	/**
	 * Position of this page's performance in CurrentCategory's performance list; read from the
	 * intent only on track pages.
	 */
	public int CurrentPerformanceIndex;
	public int CurrentObjectIndex;
	public ListView ac_listview;
	/**
	 * List of the current performance's tracks that onItemClick and selectMusicItem index by row;
	 * filled only on track pages.
	 */
	public ArrayList<DLNAMusicItem> mCurSongsArray = null;
	BaseAdapter ac_adapter;
	
	
	public sliderbar sliderview = null;
	/**
	 * Result of bindService; onDestroy unbinds only when this is true.
	 */
	public Boolean IsBindService = false;// 是否绑定了mServiceConnection
	public Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			int what = msg.what;			
		}
	};
	
	/**
	 * Hosts the floating letter overlay that initOverlay adds and onDestroy removes.
	 */
	WindowManager windowManager; //顶部显示的字母索引
	private TextView overlay;//字母索引显现时菜单上的字母
	/**
	 * A Runnable posted on handler that hides the overlay, not a separate thread.
	 */
	private OverlayThread overlayThread; //字母索引显现字母的线程

	/**
	 * The intent extras are written by onItemClick of the parent page; a root instance gets none,
	 * so PageCount defaults to 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取层级信息
		Intent i = getIntent();		
		// Read as a byte because onItemClick stores the page type as a byte constant; an int read
		// of a byte extra would return the default, so both sides must keep the same type.
		CurrentPageType = i.getByteExtra("CurrentPageType", ConstantCA.ActivityCurrentPageType.PT_COMPOSER);
		PageCount = i.getIntExtra("PageCount", 0);
		// Reads the keys PageIndex0 to PageIndex{PageCount-1}; for example PageCount 2 with extras
		// 4 and 2 gives PageIndexArray [4, 2, 0, ...].
		for(int m=0;m<PageCount; m++)
		{
			String index = "PageIndex" + m;
			PageIndexArray[m] = i.getIntExtra(index, 0);
		}	
		  
		// The last index in the path is the row this page was opened from; with the path [4, 2] it
		// is 2.
		if(PageCount>0){
			CurrentObjectIndex = PageIndexArray[PageCount-1];
		}
				
		//通过当前页面类型和层级信息找到当前对象		
		for(int j= 0; j<PageCount; j++)
		{
			if(j==0){
				CurrentComposer = app.CAInstance.composerList.get(PageIndexArray[0]);
			}else if(j==1){
				CurrentCategory = CurrentComposer.GetCategoryList().get(PageIndexArray[j]);
			}else {
				CurrentCategory = CurrentCategory.GetCategoryList().get(PageIndexArray[j]);
			}
		}
		
		// A composer page needs nothing more, a category page may become a "w" page, and any other
		// type is a track page that also looks up its performance; a missing
		// CurrentPerformanceIndex extra defaults to -1.
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_COMPOSER){
		}else if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesC){
			if(CurrentCategory != null){				
				if(CurrentCategory.GetType().equals("w")){
					CurrentPageType = ConstantCA.ActivityCurrentPageType.PT_CategoriesW;
				}
			}						
		}else{
			Log.i("1", "123,ConstantCA.ActivityCurrentPageType.PT_CategoriesW...");					
			CurrentPerformanceIndex = i.getIntExtra("CurrentPerformanceIndex", -1);
			CurrentPerformance = CurrentCategory.GetPerformanceListList().get(CurrentPerformanceIndex);
			Log.i("1", "123,="+CurrentPerformance.GetAlbumLabel());
		}
		
		// The layout must be set before initControls looks up its views.
		setContentView(R.layout.activity_classical_archives);
		mViewToShowPopup = findViewById(R.id.ac_layout);
		//初始化,填充listview
		initControls();
		
		// Bound through the application context, so onDestroy unbinds through the same context.
		IsBindService = getApplicationContext().bindService(new Intent(this, DLNAUpnpService.class), mServiceConnection, Context.BIND_AUTO_CREATE);	
		
		
		//没有登录，去登陆
		if (PageCount == 0 && app.CAInstance.GetAccessToken() == null) {
			app.CAInstance.GetLoginData(this);			
			// Saved credentials come back as a map with the keys "user" and "password"; when there
			// are none the login dialog is posted 50 ms later instead.
			Map<String, String> map = PrivaZa_Global.GetInstance().GetLoginData(this);
			if (map != null) {
				PrivaZa_Global.GetInstance().SetEmail(map.get("user"));
				PrivaZa_Global.GetInstance().SetPassword(map.get("password"));
				Login_AsyncTask al = new Login_AsyncTask();
				al.execute(PrivaZa_Global.GetInstance().GetEmail(),PrivaZa_Global.GetInstance().GetPassword());
			} else {
				handler.postDelayed(new Runnable() {
					public void run() {
						showLoginDialog(false);
					}
				}, 50);			
			}
		}
	}
	
	public void setNavTitle(String title){
		TextView textview = (TextView)findViewById(R.id.ac_nav_textview);
		textview.setText(title);
	}
	
	/**
	 * Chooses the adapter by page type: performance rows for a "w" category, PrivaZaAdapter (told
	 * the depth) for the composer page and "c" categories, and track rows for everything else.
	 */
	void initControls() {
		setBackgroundImage(app.curBackImageID);
		ac_listview = (ListView) findViewById(R.id.ac_listview);
		
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesW){
			ac_adapter = new PrivaZa_Performance_Adapter(this);
		}else if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesC ||CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_COMPOSER )
		{
			ac_adapter = new PrivaZaAdapter(this);
			((PrivaZaAdapter)ac_adapter).SetPageCount(PageCount);
		}else {
			ac_adapter = new PrivaZa_Track_Adapter(this);
		}		
		ac_listview.setAdapter(ac_adapter);
		ac_listview.setOnItemClickListener(this);
		
		Button backBtn = (Button) findViewById(R.id.ac_nav_button_back);
		backBtn.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));
		backBtn.setOnClickListener(this);
		
		Button playerBtn = (Button) findViewById(R.id.ac_nav_button_player);
		playerBtn.setOnTouchListener(new DLNAViewTouchListener(this, R.color.button_pressed));;
		playerBtn.setOnClickListener(this);
		
		//字母索引处理	
		sliderview = (sliderbar)findViewById(R.id.ac_searchbar);
		// The letter strip is shown only on the root page and only once composers are loaded;
		// otherwise it stays invisible until GetCreator_AsyncTask fills the list.
		sliderview.setOnTouchingLetterChangedListener(this);
		overlayThread = new OverlayThread();
		initOverlay();
		alphaIndexer = new HashMap(); 
		if(PageCount ==0 && app.CAInstance.composerList.size()>0){
			// music内容已经存在
			sliderview.setVisibility(View.VISIBLE);
			SetAlphaIndexer(app.CAInstance.composerList);
		}else{
			sliderview.setVisibility(View.INVISIBLE);
		}
		
		//请求数据
		if(PageCount == 0){
			// On the root page composers are downloaded only when the shared list is empty, so
			// returning to the root reuses the loaded list.
			if(app.CAInstance.composerList.size() == 0){
				// 还没有
				hander.postDelayed(new Runnable() {
					public void run() {
						showWaitingDialog(20,false);
					}
				}, 50);
				GetCreator_AsyncTask get = new GetCreator_AsyncTask();
				get.execute("");
			}
		}else {
			// Below the root the source list is the composer's categories at depth 1 and the
			// current category's subcategories deeper down.
			List<CategoryCA> CategoryList;
			if(PageCount ==1){
				CategoryList = CurrentComposer.GetCategoryList();
			}else {
				CategoryList = CurrentCategory.GetCategoryList();
			}
			
			// Downloads subcategories when a depth-1 composer or a deeper "c" category has none
			// yet, performances when a "w" category has none yet, and tracks when a track page's
			// performance has none; anything already cached in the shared tree is shown without a
			// request.
			if((PageCount ==1 && CategoryList.size() ==0) || (PageCount >1 && CurrentCategory.GetType().equals("c") && CategoryList.size() ==0)){
				//从服务器上下载数据然后显示
					hander.postDelayed(new Runnable() {
						public void run() {
							showWaitingDialog(20, false);
						}
					}, 50);
					GetCategoriesC_AsyncTask getccc = new GetCategoriesC_AsyncTask();
					getccc.execute("");				
			}else if(PageCount >1 && CurrentCategory.GetType().equals("w") && CurrentCategory.GetPerformanceListList().size()==0){//w，没有下载过cw
					Log.i("1", "CurrentCategory =w");
					hander.postDelayed(new Runnable() {
						public void run() {
							showWaitingDialog(20, false);
						}
					}, 50);
					GetCategoriesW_AsyncTask getww = new GetCategoriesW_AsyncTask();
					getww.execute("");
			}else if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_Track){
				if(CurrentPerformance.GetTrackList().size() ==0){
					Log.i("1", "PT_Track");
					hander.postDelayed(new Runnable() {
						public void run() {
							showWaitingDialog(20, false);
						}
					}, 50);
					GetTrack_AsyncTask Track = new GetTrack_AsyncTask();
					Track.execute("");				
				}else {
					// Cached tracks are copied into a new list holding the same items, matching
					// what GetTrack_AsyncTask does after a download.
					mCurSongsArray = new ArrayList<DLNAMusicItem>(CurrentPerformance.GetTrackList());
				}
				
			}		
		}
		
		//动态设置nav栏title
		if(PageCount == 0){
			// The title follows the depth: a fixed name at the root, the composer's name at depth
			// 1 and the category's name deeper down.
			setNavTitle("Classical Archives");
		}else if(PageCount == 1){
			setNavTitle(CurrentComposer.GetName());
		}else{
			setNavTitle(CurrentCategory.GetName());
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_nav_button_back:
			finish();
			break;
		case R.id.ac_nav_button_player:
			showPlayerList();
			break;
		}
	}
	//设置主页背景
	public void setBackgroundImage(int imgID) {
		parentLayout.setBackgroundResource(imgID);
	}

	/**
	 * Keys are stored in lower case, so the touched letter is lower-cased before the lookup; a
	 * letter with no composers does nothing. Removing the pending hide before posting a new one
	 * keeps the overlay visible until one second after the last touch.
	 */
	public void onTouchingLetterChanged(String s) {//s是字母
		if(alphaIndexer.get(s.toLowerCase()) != null){
			int position = alphaIndexer.get(s.toLowerCase());
			ac_listview.setSelection(position);
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(overlayThread);
			//延迟一秒后执行，让overlay为不可见
			handler.postDelayed(overlayThread, 1000);
		}
	}

	/**
	 * 设置组件
	 */
	private void initOverlay() {
		// The overlay is added straight to the window manager as not focusable and not touchable,
		// so it floats above the layout without taking any input.
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private class OverlayThread implements Runnable {

		
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * The three type checks are separate ifs, but CurrentPageType does not change between them, so
	 * at most one runs. Composer and "c" pages start a new instance one level deeper, copying the
	 * current path and appending the tapped row; for example depth 1 with the path [4] and row 2
	 * gives PageCount 2 with PageIndex0=4 and PageIndex1=2. A composer tap always asks for
	 * PT_CategoriesC and the new instance switches to "w" itself. A "w" page keeps the same path
	 * and passes the tapped performance as CurrentPerformanceIndex, and a track page plays the
	 * tapped row.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		//position是点击的那一项
		Intent i;
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_COMPOSER){
		    i = new Intent(this, PrivaZaActivity.class);
			i.putExtra("CurrentPageType", ConstantCA.ActivityCurrentPageType.PT_CategoriesC);
			i.putExtra("PageCount", PageCount+1);		   
			for(int j=0; j<PageCount+1; j++)
			{ 
				String index = "PageIndex" + j;
				if(j == PageCount){
					i.putExtra(index, position);
				}else {
					i.putExtra(index, PageIndexArray[j]); 
				}								
			}
			startActivity(i);
		}	
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesC){
			i = new Intent(this, PrivaZaActivity.class);
			i.putExtra("CurrentPageType", ConstantCA.ActivityCurrentPageType.PT_CategoriesC);
			//页面层级数加1
			i.putExtra("PageCount", PageCount+1);
			for(int j=0; j<PageCount+1; j++)
			{ 
				String index = "PageIndex" + j;
				if(j == PageCount){
					i.putExtra(index, position);
				}else {
					i.putExtra(index, PageIndexArray[j]);
				}								
			}
			startActivity(i);					
		}
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesW){		
			Intent ii = new Intent(this, PrivaZaActivity.class);
			//页面层级数不变
			ii.putExtra("CurrentPageType", ConstantCA.ActivityCurrentPageType.PT_Track);
			ii.putExtra("CurrentPerformanceIndex", position);	
			ii.putExtra("PageCount", PageCount);
			for(int j=0; j<PageCount; j++)
			{ 
				String index = "PageIndex" + j;
				ii.putExtra(index, PageIndexArray[j]);								
			}
			startActivity(ii);
		}
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_Track){
			selectMusicItem(mCurSongsArray.get(position), position);
		}
	}

	/**
	 * Refuses with a toast when there is no player device and local playback is off, or when no
	 * device is selected. If the tapped track matches the currently playing song it toggles play
	 * and pause. Otherwise this page's list becomes the playing list, tagged as classical archives
	 * and titled with the album label, and readyPlayingSong starts the row.
	 */
	private void selectMusicItem(DLNAMusicItem tmpMusic,int row){
		if(app.playerDeviceArray.size() <= 0 && !app.IsLocalPlayer ){
			Toast.makeText(this,DLNAStrings.getString(R.string.select_player) , Toast.LENGTH_SHORT).show();
		}else if(app.getCurrentDeviceIndex(false) < 0){
			Toast.makeText(this,DLNAStrings.getString(R.string.select_player) , Toast.LENGTH_SHORT).show();
		}else{
			//设置当前播放文件
			Boolean isSamePlayingList = false;
			if(app.playingSongsArray != null){
				if(app.playingSong >= 0 && app.playingSong < app.playingSongsArray.size()){
					DLNAMusicItem curItem = app.playingSongsArray.get(app.playingSong);
					if(curItem != null){
						// Both the title and the uri must match before the tap counts as the same
						// song; a match on the title alone starts the track again from this list.
						if(tmpMusic.title.equals(curItem.title))
							if(tmpMusic.uri.equals(curItem.uri)){
								isSamePlayingList = true;
								
								playPauseSong();
							}						
					}
						
				}
			}
		
			if(!isSamePlayingList){
				app.playingSongsArray = mCurSongsArray;
				app.playingFolderType = DLNAConstant.PlayListType.PLT_CLASSICAL_ARCHIVES;
				app.playingListTitle = CurrentPerformance.GetAlbumLabel();
				// For the local player the playing title and index are set before readyPlayingSong
				// runs.
				if(app.IsLocalPlayer){
					app.PlayingSongTitle = mCurSongsArray.get(row).title;
					app.playingSong = row;
				}
				readyPlayingSong(row);
			}
		}
	
	}

	
	//重写父类方法
	public void WaitingDialog_finish() {

	}
	
	
	/**
	 * Invalidating the adapter redraws rows whose data changed while another page was in front.
	 * The player bar gets the current song when playingSong is a valid index, otherwise the
	 * deleted item.
	 */
	protected void onResume() {
		super.onResume();	
		//更新页面UI
		ac_adapter.notifyDataSetInvalidated();	
		//更新底部播放栏
        if(app.playingSong>=0&&app.playingSongsArray.size()>app.playingSong){
			// The range check keeps a stale playingSong from indexing past the end of the playing
			// list.
			setPlayerBarControls(app.playingSongsArray.get(app.playingSong));	
		}else{
			setPlayerBarControls(app.deletedPlayingItem);	
		}

	}
	
	/**
	 * The only menu item has id 0, which onOptionsItemSelected maps to the login dialog.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, ("Classical Archives Account")).setIcon(R.drawable.privaza_icon);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		//菜单弹出登录对话框
		if (item.getItemId() == 0) {
			showLoginDialog(true);
		}
		return false;
	}
	
	/**
	 * Removing the overlay is wrapped in a catch that only prints the stack trace, so teardown
	 * goes on after a failure.
	 */
	@Override
	protected void onDestroy() {
        try{
    		if(overlay !=null){
    			windowManager.removeViewImmediate(overlay);
    		}
        }catch (Exception ex) {
			ex.printStackTrace();
		}		
		
		super.onDestroy();	
		//回收performance的图片
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesW){
			// A "w" page recycles every performance bitmap of its category and clears the
			// reference, so the images are gone for any later page that reads the same category.
			for(int i=0; i<CurrentCategory.GetPerformanceListList().size(); i++){
				if(CurrentCategory.GetPerformanceListList().get(i).GetImage() != null){
					if(!CurrentCategory.GetPerformanceListList().get(i).GetImage().isRecycled()){
						Log.i("1","recycle_cw,position="+i);
						CurrentCategory.GetPerformanceListList().get(i).GetImage().recycle();
						CurrentCategory.GetPerformanceListList().get(i).SetImage(null);
					}
				}
				
			}
		}
		// The composer page does the same for the composer bitmaps in the shared list.
		if(CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_COMPOSER){
			for(int i=0; i<app.CAInstance.composerList.size(); i++){
				if(app.CAInstance.composerList.get(i).GetImageBitmap() != null){
					if(!app.CAInstance.composerList.get(i).GetImageBitmap().isRecycled()){
						Log.i("1","recycle_cr,position="+i);
						app.CAInstance.composerList.get(i).GetImageBitmap().recycle();
						app.CAInstance.composerList.get(i).SetImageBitmap(null);
					}
				}
				
			}			
		}	
	    // Unbinding happens only when the bind reported success, and any exception is printed
	    // rather than thrown.
	    try {
	    	if (IsBindService) {
				getApplicationContext().unbindService(mServiceConnection);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	//匹配字母
	public void SetAlphaIndexer(List<ComposerCA> mComposerList){
		int position;
		String getAlbumArtist;
		String currentStr;
		String previewStr;
		
		alphaIndexer.clear();
		if(mComposerList != null && mComposerList.size()>0){
			for (int i = 0; i < mComposerList.size(); i++) {
				
				Log.i("1", String.format("mCurSongsArray.get(%d).title=%s", i,mComposerList.get(i).GetName()));
				//判断是不是汉字
				currentStr = mComposerList.get(i).GetName().substring(0,1);
				position = i;			
					if(currentStr.matches("[\\u4e00-\\u9fa5]+")){
						currentStr = DLNAConstant.getAlphabet(mComposerList.get(i).GetName());
						if(position >= 1){
							previewStr = mComposerList.get(i-1).GetName().substring(0,1);
							if(previewStr.matches("[\\u4e00-\\u9fa5]+")){
								getAlbumArtist = DLNAConstant.getAlphabet(mComposerList.get(i-1).GetName());
								if(!getAlbumArtist.toLowerCase().equals(currentStr.toLowerCase())){
									alphaIndexer.put(currentStr.toLowerCase(), position);
								}
							}else{
								if(!previewStr.toLowerCase().equals(currentStr.toLowerCase())){
									alphaIndexer.put(currentStr.toLowerCase(), position);
								}						
							}						
						}else{
							alphaIndexer.put(currentStr.toLowerCase(), position);
						}
							
					}else{
						if(position >= 1){
							previewStr = mComposerList.get(i-1).GetName().substring(0,1);
							if(previewStr.matches("[\\u4e00-\\u9fa5]+")){
								getAlbumArtist = DLNAConstant.getAlphabet(mComposerList.get(i-1).GetName());
								if(!getAlbumArtist.toLowerCase().equals(currentStr.toLowerCase())){
									alphaIndexer.put(currentStr.toLowerCase(), position);
								}
							}else{
								if(!previewStr.toLowerCase().equals(currentStr.toLowerCase())){
									alphaIndexer.put(currentStr.toLowerCase(), position);
								}						
							}						
						}else{
							alphaIndexer.put(currentStr.toLowerCase(), position);
						}
					}
									
			}		
		}
		
		Set<String> sections = alphaIndexer.keySet();
		for (String string : sections) {
			Log.i("1", "alphaindex:"+string+"="+alphaIndexer.get(string));
		}

	}
	
	/**
	 * Fetches subcategories for the composer at depth 1 or for the current category deeper down;
	 * the depth is also passed to the request.
	 */
	class GetCategoriesC_AsyncTask extends AsyncTask<String, Void, ArrayList<CategoryCA>> {
		/**
		 * Captures the instance that started the task so onPostExecute can check that it is still
		 * the current activity.
		 */
		PrivaZaActivity currentactivity = PrivaZaActivity.this;
		@Override
		protected ArrayList<CategoryCA> doInBackground(String... params) {
			String id;		
			if(PageCount ==1){
				id = CurrentComposer.GetId();
			}else {
				id = CurrentCategory.GetId();
			}
			 ArrayList<CategoryCA> categoryList = (ArrayList<CategoryCA>) HttpOperationCA.GetCategoryC(id,PageCount);
			return categoryList;
		}

		@Override
		protected void onPostExecute(ArrayList<CategoryCA> result) {
			// Results are applied only when this instance is still app.currentActivity. A null or
			// empty result leaves the cached list as it is and only hides the dialog; a non-empty
			// one replaces the children in the shared tree.
			if(app.currentActivity.equals(currentactivity)){
				hideWaitingDialog();
				if(result !=null && result.size()>0){
					if(PageCount ==1){
						CurrentComposer.GetCategoryList().clear();
						CurrentComposer.GetCategoryList().addAll(result);
					}else {
						CurrentCategory.GetCategoryList().clear();
						CurrentCategory.GetCategoryList().addAll(result);
					}	
					ac_adapter.notifyDataSetInvalidated();		
				}				
			}			
		}
	
	}
	
	/**
	 * Fetches the performances of a "w" category, using the composer's id at depth 1 and the
	 * category's id otherwise.
	 */
	class GetCategoriesW_AsyncTask extends AsyncTask<String, Void, ArrayList<PerformanceCA>> {
		PrivaZaActivity currentactivity = PrivaZaActivity.this;
		@Override
		protected ArrayList<PerformanceCA> doInBackground(String... params) {
			String id;
			if(PageCount ==1){
				id = CurrentComposer.GetId();
			}else {
				id = CurrentCategory.GetId();
			}
			ArrayList<PerformanceCA> performanceList = (ArrayList<PerformanceCA>) HttpOperationCA.GetCategoryW(id);	
			return performanceList;
		}

		/**
		 * As for categories, the shared performance list is replaced only on a non-empty result
		 * while this instance is current.
		 */
		@Override
		protected void onPostExecute(ArrayList<PerformanceCA> result) {
			if(app.currentActivity.equals(currentactivity)){
				hideWaitingDialog();	
				if(result !=null && result.size()>0){
					CurrentCategory.GetPerformanceListList().clear();
					CurrentCategory.GetPerformanceListList().addAll(result);
					ac_adapter.notifyDataSetInvalidated();
				}					
			}				
		}
	}
	
	/**
	 * Downloads the full composer list for the root page.
	 */
	class GetCreator_AsyncTask extends AsyncTask<String, Void, ArrayList<ComposerCA>> {
		PrivaZaActivity currentactivity = PrivaZaActivity.this;
		@Override
		protected ArrayList<ComposerCA> doInBackground(String... params) {

			ArrayList<ComposerCA> composerList = (ArrayList<ComposerCA>) HttpOperationCA.GetCreators();
			return composerList;
		}

		@Override
		protected void onPostExecute(ArrayList<ComposerCA> result) {
			if(app.currentActivity.equals(currentactivity)){
				hideWaitingDialog();
				if(result !=null && result.size()>0){
					// Replaces the shared composer list, then shows the letter strip and rebuilds
					// its index from the new list.
					app.CAInstance.composerList.clear();
					app.CAInstance.composerList.addAll(result);
					ac_adapter.notifyDataSetInvalidated();
					//设置字母索引显示，匹配字母
					sliderview.setVisibility(View.VISIBLE);
					SetAlphaIndexer(app.CAInstance.composerList);
				}					
			}	
		}
	
	}
	
	/**
	 * Downloads the tracks of CurrentPerformance and prepares each one as a DLNA item.
	 */
	class GetTrack_AsyncTask extends AsyncTask<String, Void, ArrayList<TrackCA>> {
		PrivaZaActivity currentactivity = PrivaZaActivity.this;
		@Override
		protected ArrayList<TrackCA> doInBackground(String... params) {

			// CurrentPerformance is set only on track pages, and this task starts only from them.
			String id = CurrentPerformance.GetId(); 
			ArrayList<TrackCA> TrackList = (ArrayList<TrackCA>) HttpOperationCA.GetTrack(id);		
			return TrackList;
		}

		@Override
		protected void onPostExecute(ArrayList<TrackCA> result) {
			if(app.currentActivity.equals(currentactivity)){
				hideWaitingDialog();
				if(result !=null && result.size()>0){
					CurrentPerformance.GetTrackList().clear();
					CurrentPerformance.GetTrackList().addAll(result);
					
					for (int i = 0; i < CurrentPerformance.GetTrackList().size(); i++){
						DLNAMusicItem newItem = CurrentPerformance.GetTrackList().get(i);
						//设置提供给dlna的protocolInfo和didl
						String protocolInfo = "http-get:*:audio/x-mpegurl:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";						
						// The duration is in seconds and becomes hh:mm:ss; for example 3725 gives
						// 3725/3600=1, 3725%3600/60=2 and 3725%60=5, so 01:02:05.
						String strDuration = String.format(Locale.ENGLISH, "%02d:%02d:%02d",newItem.duration / 3600,  newItem.duration % 3600 / 60,  newItem.duration % 60);
						// Builds the DIDL-Lite metadata handed to renderers, with the title, uri
						// and artist HTML-escaped, an artist of "<unknown>" shown as "Unknown
						// Artist", and album and genre fixed to "Unknown".
						newItem.didl = 		new StringBuilder()
								.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">")
								.append("<item id=\"0\" parentID=\"1\" restricted=\"1\">")
								.append("<dc:title>").append(TextUtils.htmlEncode(newItem.title)).append("</dc:title>")
								
								.append("<res protocolInfo=\"").append(protocolInfo).append("\"").append( " duration=\"" + strDuration+ "\"").append(">")
								.append(TextUtils.htmlEncode(newItem.uri))
								.append("</res>")
								.append("<upnp:artist>").append(newItem.artist.equals("<unknown>") ? "Unknown Artist":TextUtils.htmlEncode(newItem.artist)).append("</upnp:artist>")
								.append("<upnp:album>").append("Unknown").append("</upnp:album>")
								.append("<upnp:genre>").append("Unknown").append("</upnp:genre>")
								.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>")
								.append("</item>")
								.append("</DIDL-Lite>")
								.toString();
					}
					// The tracks are copied into mCurSongsArray only after their didl is set, so a
					// tapped row always carries metadata.
					mCurSongsArray = new ArrayList<DLNAMusicItem>(CurrentPerformance.GetTrackList());
					ac_adapter.notifyDataSetInvalidated();
				}					
			}				
		}

	}
	
	/**
	 * Logs in with an email and password and reports success as a Boolean.
	 */
	class Login_AsyncTask extends AsyncTask<String, Void, Boolean> {
		PrivaZaActivity currentactivity = PrivaZaActivity.this;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling in onPreExecute stops the request when a token is already held, and
			// onPostExecute does not run then; the dialog's OK button clears the token first so a
			// new login goes through.
			if(app.CAInstance.GetAccessToken() != null){
				cancel(true);
			}else{
				handler.postDelayed(new Runnable() {
					public void run() {
						showWaitingDialog(20, false);
					}
				}, 50);
			}		
		}

		@Override
		protected Boolean doInBackground(String... params) {	
			Boolean IsGetAccessToken = HttpOperationCA.GetAccessToken(params[0], params[1]);					
	        return IsGetAccessToken;
		}

		/**
		 * Results count only while this instance is current. Success saves the login data, and
		 * failure shows a toast and reopens the login dialog.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if(app.currentActivity.equals(currentactivity)){
				hideWaitingDialog();
				if(result){
					Toast.makeText(PrivaZaActivity.this,"Login succeed!", Toast.LENGTH_SHORT).show();
					app.CAInstance.SetLoginData(PrivaZaActivity.this);
					//都清空，回到库主页面
					boolean IsChange =false;
					// Clears every composer's cached categories. If any were cleared it returns to
					// the library activity, so the categories are downloaded again on the next
					// visit.
					for(int i=0; i< app.CAInstance.composerList.size(); i++){
						if(app.CAInstance.composerList.get(i).GetCategoryList().size() != 0){
							app.CAInstance.composerList.get(i).GetCategoryList().clear();
							IsChange =true;
						}
					}
					if(IsChange){
						ExitApplication.getInstance().exitToActivity(app.libraryActivity);
					}
				}else{
					Toast.makeText(PrivaZaActivity.this,"Login failed,please try Again!", Toast.LENGTH_LONG).show();
	                showLoginDialog(false);
				}
			}	
		}

	}
	
	/**
	 * The dialog is at least the screen width minus 80 pixels wide and cannot be dismissed with
	 * back, so only OK or Cancel closes it; the email field is prefilled from the global store.
	 */
	private void showLoginDialog(Boolean IsChangeAccount){
		View view = View.inflate(this, R.layout.classical_archives_login_dialog, null);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenWidth = metric.widthPixels;
        view.setMinimumWidth(screenWidth - 80);
		final Dialog dialog = new Dialog(this, R.style.lrc_dialog);
		final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        final Button cancleBtn = (Button) view.findViewById(R.id.cancel_btn);
        final EditText user = (EditText) view.findViewById(R.id.username);
        final EditText Password = (EditText) view.findViewById(R.id.password);
        user.setText(PrivaZa_Global.GetInstance().GetEmail());
        
        okBtn.setText(DLNAStrings.getString(R.string.ok));
        cancleBtn.setText(DLNAStrings.getString(R.string.cancel));
        View.OnClickListener l = new View.OnClickListener() {

        	 
			public void onClick(View v) {
				if(v == okBtn){
					String m_user = user.getText().toString();
					String m_password = Password.getText().toString(); 
					
					
					// Both fields must be non-empty. The new credentials are stored and the old
					// token is cleared before the login task runs.
					if(m_user.length()>0 && m_password.length()>0){
						PrivaZa_Global.GetInstance().SetEmail(m_user);
						PrivaZa_Global.GetInstance().SetPassword(m_password);
						PrivaZa_Global.GetInstance().SetAccessToken(null);
						dialog.dismiss();
						Login_AsyncTask al = new Login_AsyncTask();
						al.execute(PrivaZa_Global.GetInstance().GetEmail(),PrivaZa_Global.GetInstance().GetPassword());
					}else{
						Toast.makeText(PrivaZaActivity.this,"Email and Password can't be empty!" , Toast.LENGTH_SHORT).show();
					}
					
				}else if(v == cancleBtn){
					dialog.dismiss();
					// Cancelling while no token is held shows a notice that only sample tracks can
					// be played.
					if(app.CAInstance.GetAccessToken()== null){
						Toast.makeText(PrivaZaActivity.this,"unsubscribed users can only listen to sample tracks(30-60 seconds)" , Toast.LENGTH_LONG).show();	
					}
				}
			}
		};
        
        okBtn.setOnClickListener(l);
        cancleBtn.setOnClickListener(l);
        
        dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		
	}
	
	/**
	 * Stores the bound service in the inherited mUpnpService field and sets it back to null when
	 * the service disconnects.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mUpnpService = (AndroidUpnpService) service;
			Log.i("WiFiMusic", "onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			mUpnpService = null;
			Log.i("WiFiMusic", "onServiceDisconnected");
		}
	};
}
