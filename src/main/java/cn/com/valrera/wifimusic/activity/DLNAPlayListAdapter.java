/*
 * Adapter that fills the list in DLNAPlayListActivity with rows drawn from one of three data
 * shapes: albums, artists, or music items, which include SHOUTcast stations. A type code passed to
 * the constructor picks which list is held, and getCount, getView and the text-filling step all
 * branch on that same code. getView inflates or reuses a row, caches its child views in a
 * ViewHoder stored as the view's tag, and then styles the row by app.libraryType (remote or
 * local). Styling reads shared state owned by the app object (playing song, favourites, player
 * state) and by the activity (mPlayingItem, mFolderType). Clickable parts of each row report to
 * the activity, which is the click listener, and carry the row position as their tag.
 */
package cn.com.valrera.wifimusic.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.service.MediaConstant;
import cn.com.valrera.wifimusic.shoutcast.SHOUTcastRadio;
import cn.com.valrera.wifimusic.tools.BitmapByte;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicArtist;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.util.ArrayList;

public class DLNAPlayListAdapter extends BaseAdapter {
		
		private WiFiMusicApp app = null;
		private DLNAPlayListActivity mContext = null;
		
		private ArrayList<DLNAMusicItem> mItemList = null;
		private ArrayList<DLNAMusicAlbum> mAlbumList = null;
		private ArrayList<DLNAMusicArtist> mArtistList = null;
		private ArrayList<SHOUTcastRadio> mShoutcastList = null;

		/**
		 * Mode fixed at construction; it decides which of the three lists is non-null, so every
		 * later branch must test it the same way.
		 */
		private int LocalMusic_Type=0;
		
		/**
		 * Fallback album art for albums without their own art; it is decoded again each time a new
		 * row is inflated.
		 */
		private Bitmap bm=null;

		/**
		 * The casts are unchecked, so the caller must pass a list whose element type matches the
		 * code; any code other than album or artist, LMT_SHOUTCAST included, stores the list as
		 * mItemList.
		 */
		public DLNAPlayListAdapter(WiFiMusicApp app,DLNAPlayListActivity context, Object itemList,int type) {
			this.app = app;
			mContext = context;
			LocalMusic_Type=type;
			
			if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM)
			{
				mAlbumList = (ArrayList<DLNAMusicAlbum>)itemList;
			}
			else if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ARTIST)
			{
				mArtistList =  (ArrayList<DLNAMusicArtist>)itemList;
			}
			else
			{
				mItemList = (ArrayList<DLNAMusicItem>)itemList;
			}
		}

		/**
		 * A null list counts as zero rows, so the ListView simply shows nothing.
		 */
		@Override
		public int getCount() {
			int count=0;
			if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM)
			{
				count= (mAlbumList != null) ? mAlbumList.size() : 0;
			}
			else if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ARTIST)
			{
				count= (mArtistList != null) ? mArtistList.size() : 0;
			}
			else
			{
				count= (mItemList != null) ? mItemList.size() : 0;
			}
			return count;
		}

		/**
		 * Reads only mItemList, so in album or artist mode every position yields null.
		 */
		@Override
		public Object getItem(int position) {
			if (mItemList != null && position < mItemList.size()) 
				return (mItemList != null) ? mItemList.get(position) : null;
			else 
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every visibility, enabled state, background and tag a branch
		 * depends on is set again here rather than only at inflation.
		 */
		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder hoder = null;
			
			// New row: album mode uses its own layout and the rest share one, but both layouts
			// must contain every id looked up below.
			if (convertView == null) {
				
				// album rows use their own layout
				
				if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM)
				{
					convertView = View.inflate(mContext, R.layout.item_dlnaplaylist_album, null);			
				}
				else
				{
					convertView = View.inflate(mContext, R.layout.item_dlnaplaylist, null);			
				}
				
				hoder = new ViewHoder();
				//favorite			
				hoder.itemLayoutFavorite = (RelativeLayout) convertView.findViewById(R.id.playlist_item_layout_left);
				// The touch listener shows the pressed colour, and the click goes to the activity,
				// which uses the tag set later to find the row.
				hoder.itemLayoutFavorite.setOnTouchListener(new DLNAViewTouchListener(mContext,R.color.button_pressed));
				hoder.itemLayoutFavorite.setOnClickListener(mContext);
				
				hoder.itemBtnFavorite = (Button) convertView.findViewById(R.id.playlist_item_button_favorite);			
				hoder.itemBtnFavorite.setOnTouchListener(new DLNAViewTouchListener(mContext,R.color.button_pressed));
				hoder.itemBtnFavorite.setOnClickListener(mContext);				
				hoder.itemIvMusic = (ImageView) convertView.findViewById(R.id.playlist_item_imageview_music);			
				hoder.itemIvState = (ImageView) convertView.findViewById(R.id.playlist_item_imageview_state);
				hoder.itemTvTitle = (TextView) convertView.findViewById(R.id.playlist_item_textview_title);
				hoder.itemTvArtist = (TextView) convertView.findViewById(R.id.playlist_item_textview_artist);
				//drop down
				hoder.itemBtnLayoutDown= (RelativeLayout) convertView.findViewById(R.id.playlist_item_layout_right);			
				hoder.itemBtnLayoutDown.setOnTouchListener(new DLNAViewTouchListener(mContext,R.color.button_pressed));
				hoder.itemBtnLayoutDown.setOnClickListener(mContext);
				
				hoder.itemBtnDropDown = (Button) convertView.findViewById(R.id.playlist_item_button_drop_down);
				hoder.itemBtnDropDown.setOnTouchListener(new DLNAViewTouchListener(mContext,R.color.button_pressed));
				hoder.itemBtnDropDown.setOnClickListener(mContext);				
				
				hoder.itemIvDetails = (ImageView) convertView.findViewById(R.id.playlist_item_imageview_details);
								
				bm=BitmapByte.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.album_colorful));
				// Storing the holder in the tag lets reused rows skip the findViewById lookups on
				// the other branch.
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			
			// Stays null in album and artist modes; only item mode reads a music item here.
			DLNAMusicItem musicItem = null;
			if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM||LocalMusic_Type==DLNAConstant.MediaType.LMT_ARTIST)
			{}
			else
			{
				musicItem=mItemList.get(position);
			}
			
			// Remote library rows hide the favourite, drop-down and state views and disable both
			// touch areas; this branch needs item mode, since musicItem is null for album and
			// artist lists.
			if(app.libraryType == DLNAConstant.LibraryType.LT_REMOTE)
			{
				hoder.itemIvState.setVisibility(View.GONE);
				hoder.itemIvMusic.setVisibility(View.VISIBLE);			
				hoder.itemBtnFavorite.setVisibility(View.GONE);
				hoder.itemIvDetails.setVisibility(musicItem.isFolder?View.VISIBLE:View.GONE);			
				hoder.itemBtnDropDown.setVisibility(View.GONE);	
				hoder.itemLayoutFavorite.setEnabled(false);
				hoder.itemBtnLayoutDown.setEnabled(false);
				if (!musicItem.isFolder) {
					hoder.itemTvArtist.setVisibility(View.VISIBLE);		
				}
				else {
					hoder.itemTvArtist.setVisibility(View.GONE);
				}	
				if (mContext.mPlayingItem == position)
				{
					Log.i("1","mContext.mPlayingItemTitle="+mContext.mPlayingItemTitle);
					Log.i("1","musicItem.title.="+musicItem.title);
				}
			
				// A row counts as playing only when its index equals the activity's playing index,
				// it is not a folder, and its title equals the playing title, so a list that has
				// been reordered does not mark the wrong row.
				if (mContext.mPlayingItem == position && (!musicItem.isFolder && mContext.mPlayingItemTitle.equals(musicItem.title))) {//row is playing music item
				
					// Playing means either a remote renderer in TS_PLAYING while the local player
					// is off, or the local service reporting playing while it is on.
					Boolean Isplaying = ((!(app.IsLocalPlayer) && (app.getCurrentPlayerState()==DLNAPlayerDevice.TransState.TS_PLAYING))||
							(app.IsLocalPlayer && (app.mService.GetPlayStatus()==MediaConstant.playstatus.playing)));
					if(Isplaying)
					hoder.itemIvMusic.setBackgroundResource(R.drawable.playlist_play);
					else
					hoder.itemIvMusic.setBackgroundResource(R.drawable.playlist_pause);
				}
				else {
					// Non-playing icon: a folder gets the folder icon; otherwise PLT_RADIO or
					// PLT_SHOUTCAST gets the radio icon and anything else the music icon.
					hoder.itemIvMusic.setBackgroundResource(musicItem.isFolder? 
							R.drawable.playlist_folder: ((mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO||mContext.mFolderType==DLNAConstant.PlayListType.PLT_SHOUTCAST)?
									R.drawable.playlist_radio: R.drawable.playlist_music));
				}			
				
			
				
			}
			
			else if(app.libraryType == DLNAConstant.LibraryType.LT_LOCAL)
			{
				// Local album and artist rows show only the music image with no buttons or details
				// arrow.
				if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM||LocalMusic_Type==DLNAConstant.MediaType.LMT_ARTIST)
				{
					hoder.itemIvState.setVisibility(View.GONE);
					hoder.itemIvMusic.setVisibility(View.VISIBLE);
					if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM)
					{
						// Album art falls back to the shared bm bitmap when the album has none.
						if(mAlbumList.get(position).album_art!=null)
						hoder.itemIvMusic.setImageBitmap(mAlbumList.get(position).album_art);
						else
						hoder.itemIvMusic.setImageBitmap(bm);
							
					}
					else
					{
						hoder.itemIvMusic.setBackgroundResource(R.drawable.icon_artist_plus);
					}
					hoder.itemIvState.setVisibility(View.GONE);
					hoder.itemBtnFavorite.setVisibility(View.GONE);
					hoder.itemIvDetails.setVisibility(View.GONE);	
					hoder.itemBtnDropDown.setVisibility(View.GONE);	
					hoder.itemBtnLayoutDown.setEnabled(false);
					hoder.itemLayoutFavorite.setEnabled(false);
				}
				else
				{ 
					// Local item rows: the favourite button replaces the music image unless the
					// row turns out to be a folder below.
					hoder.itemIvMusic.setVisibility(View.GONE);
					hoder.itemBtnFavorite.setVisibility(View.VISIBLE);
					
					// Radio-type folders disable the drop-down button and its layout.
					if(mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO||mContext.mFolderType==DLNAConstant.PlayListType.PLT_SHOUTCAST||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_FAVORITE
							||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_CUSTOM)
					{
						hoder.itemBtnDropDown.setEnabled(false);
						hoder.itemBtnLayoutDown.setEnabled(false);
					}
		
		
					// For radio, SHOUTcast and custom-radio files, the favourite state is worked
					// out again by searching the first favourites folder for an entry with equal
					// title and uri. The result is also written back into musicItem.isFavorite.
					// For example, a station whose title matches but whose uri differs is not a
					// favourite.
					if((mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO||mContext.mFolderType==DLNAConstant.PlayListType.PLT_SHOUTCAST||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_CUSTOM)
							&&!musicItem.isFolder)//check if this song is in the favorites folder
					{
						Boolean found=false;
						musicItem.isFavorite=false;
						DLNAMusicItem item;
						
						// Assumes radioMyfavoriteFolderArray holds at least one folder; get(0)
						// throws on an empty list.
						for(int i=0;i<app.radioMyfavoriteFolderArray.get(0).musicItemArray.size();i++)								
						{
							item=app.radioMyfavoriteFolderArray.get(0).musicItemArray.get(i);
							if(musicItem.title.equals(item.title)&&musicItem.uri.equals(item.uri))
							{found=true;musicItem.isFavorite=true;
							Log.i("1","found"+",title1="+musicItem.title+"title2="+item.title);
							break;}
						}
						
						if(found)
						hoder.itemBtnFavorite.setBackgroundResource(R.drawable.playlist_favorite_checked);
						else
						hoder.itemBtnFavorite.setBackgroundResource(R.drawable.playlist_favorite);								
					}
					else
					{
						
						// Other folder types trust the isFavorite flag already stored on the item.
						hoder.itemBtnFavorite.setBackgroundResource(musicItem.isFavorite
								?R.drawable.playlist_favorite_checked:R.drawable.playlist_favorite);
					}
					
					// Position tags let the activity's onClick tell which row's button or layout
					// was pressed.
					hoder.itemBtnFavorite.setTag(position);
					// Folders swap the favourite button for a folder icon and details arrow and
					// disable the favourite touch area.
					if (!musicItem.isFolder) {
						hoder.itemIvMusic.setVisibility(View.GONE);
						hoder.itemBtnFavorite.setVisibility(View.VISIBLE);
						hoder.itemIvDetails.setVisibility(View.GONE);
						hoder.itemLayoutFavorite.setEnabled(true);		
					}
					else {
						hoder.itemBtnFavorite.setVisibility(View.GONE);
						hoder.itemIvMusic.setVisibility(View.VISIBLE);
						hoder.itemIvMusic.setBackgroundResource(R.drawable.playlist_folder);
						hoder.itemIvDetails.setVisibility(View.VISIBLE);
						hoder.itemLayoutFavorite.setEnabled(false);		
			
					}	
		
					
					hoder.itemBtnFavorite.setTag(position);
					hoder.itemLayoutFavorite.setTag(position);
					
					// Radio-type lists have no drop-down menu; other lists show it.
					if(mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO||mContext.mFolderType==DLNAConstant.PlayListType.PLT_SHOUTCAST||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_FAVORITE||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_CUSTOM)
					hoder.itemBtnDropDown.setVisibility(View.GONE);
					else
					hoder.itemBtnDropDown.setVisibility(View.VISIBLE);
					
					hoder.itemBtnDropDown.setTag(position);
					hoder.itemBtnLayoutDown.setTag(position);
					// Bounds check keeps a stale playingSong index from throwing when the playing
					// array has shrunk.
					if(app.playingSongsArray!=null&&app.playingSong>=0&&app.playingSong<app.playingSongsArray.size())
					{
							DLNAMusicItem item;
							item=app.playingSongsArray.get(app.playingSong);
							// The playing mark needs both the app's playing title and the playing
							// item's uri to match this row, so two tracks sharing a title are told
							// apart.
							if (app.PlayingSongTitle.equals(musicItem.title)&&item.uri.equals(musicItem.uri)) 
							{//row is playing music item
							hoder.itemIvState.setVisibility(View.VISIBLE);	
							Boolean Isplaying = ((!(app.IsLocalPlayer) && (app.getCurrentPlayerState()==DLNAPlayerDevice.TransState.TS_PLAYING))||
									(app.IsLocalPlayer && (app.mService.GetPlayStatus()==MediaConstant.playstatus.playing)));
								if(Isplaying)
								hoder.itemIvState.setBackgroundResource(R.drawable.playlist_play);
							
								else
								{Log.i("1","kkkkkkkk2222222,pause");
								hoder.itemIvState.setBackgroundResource(R.drawable.playlist_pause);}
							}
							else {
								hoder.itemIvState.setVisibility(View.GONE);
							}							
						
					}
					else {
						hoder.itemIvState.setVisibility(View.GONE);
					}
				}	
				
								
			}
			
			// init item content	
			if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ALBUM)
			{
				// Text depends on the mode, not on the library type.
				hoder.itemTvTitle.setText(mAlbumList.get(position).album);
				// Subtitle is the first track's artist plus the track count; an album with 12
				// tracks gives the artist, then " (12 ", the Song_num string and ")". MusicItem
				// must not be empty, or get(0) throws.
				hoder.itemTvArtist.setText(mAlbumList.get(position).MusicItem.get(0).artist+" ("+
						mAlbumList.get(position).MusicItem.size()+" "+DLNAStrings.getString(R.string.Song_num)+")");
			}
			else if(LocalMusic_Type==DLNAConstant.MediaType.LMT_ARTIST)
			{
				hoder.itemTvTitle.setText(mArtistList.get(position).artist);
				hoder.itemTvArtist.setText(String.valueOf(mArtistList.get(position).MusicItem.size())+" "+DLNAStrings.getString(R.string.Song_num));
			}
			else if(LocalMusic_Type==DLNAConstant.MediaType.LMT_SHOUTCAST)
			{
				// The item list for this mode must hold SHOUTcastRadio objects, or this cast
				// throws ClassCastException.
				SHOUTcastRadio shoutCastRadio=(SHOUTcastRadio)musicItem;
					hoder.itemTvTitle.setText((position+1)+". "+shoutCastRadio.shoutRadio_name);
					// Shown again for a station on a recycled row that showed a folder.
					hoder.itemTvArtist.setVisibility(View.VISIBLE);
					if (musicItem.isFolder) {
						hoder.itemTvArtist.setVisibility(View.GONE);
					}
					else if(shoutCastRadio.shoutRadio_ct != null &&shoutCastRadio.shoutRadio_ct.length()>1 ){
						hoder.itemTvArtist.setText(shoutCastRadio.shoutRadio_ct);
					}
					else{
						hoder.itemTvArtist.setText("Unknown Artist");
					}				
			}
			else
			{
				// Rows are numbered from one: position 0 shows "1. " and then the title.
				hoder.itemTvTitle.setText((position+1)+". "+musicItem.title);
				// Radio lists hide the artist line, since stations have no artist to show.
				if(mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO ||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_FAVORITE||mContext.mFolderType==DLNAConstant.PlayListType.PLT_RADIO_CUSTOM){
					hoder.itemTvArtist.setVisibility(View.GONE);
				}else{
					hoder.itemTvArtist.setText(musicItem.artist);
				}				
			}

			return convertView;
		}
		
		/**
		 * Caches a row's child views so reused rows are filled without repeated view lookups.
		 */
		static class ViewHoder {
			RelativeLayout itemLayoutFavorite;
			Button itemBtnFavorite;
			ImageView itemIvMusic;
			ImageView itemIvState;
			TextView  itemTvTitle;
			TextView  itemTvArtist;
			RelativeLayout itemBtnLayoutDown;
			Button itemBtnDropDown;		
			ImageView itemIvDetails;
		}

	}
