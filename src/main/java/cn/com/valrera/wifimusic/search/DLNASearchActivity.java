/*
 * Lets the user narrow a list by typed text and pick one entry from the results. The caller first
 * passes a folder type and the matching item list through init. Each edit re-runs the
 * ContactsHelper search and refreshes the result adapter. Tapping a result finds the tapped text
 * in the stored list, writes its position to the public static Search_num and closes the screen.
 * All state passed in or out of the activity is static.
 */
package cn.com.valrera.wifimusic.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNABaseActivity;
import cn.com.valrera.wifimusic.object.DLNAStrings;
import cn.com.valrera.wifimusic.object.DLNAViewTouchListener;
import cn.com.valrera.wifimusic.util.DLNAMusicAlbum;
import cn.com.valrera.wifimusic.util.DLNAMusicArtist;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

import java.util.ArrayList;

public class DLNASearchActivity extends DLNABaseActivity{
    /**
     * Shared by init and the item-click handler: an ArrayList of DLNAMusicAlbum, DLNAMusicArtist
     * or DLNAMusicItem, as mFolderType says; it must be set before a result is tapped.
     */
    static  Object mItemList = null;
    static  ArrayList<String> TitleList = new ArrayList<String>();
    /**
     * 1-based position of the last tapped match in mItemList, because the counter is raised before
     * the compare: a match on the first entry gives 1. If nothing matches, the previous value
     * stays.
     */
    static public int Search_num = 0 ;
    static int mFolderType = 0;
    /**
     * 从ItemList调用进入
     * 
     * @param FolderType
     *            当前列表的类型
     * @param ItemList
     *            播放列表
     */
    public static void init(int FolderType, Object ItemList) {
        // Must run before the activity starts: onCreate reads mFolderType to choose the hint, and
        // the click handler casts mItemList according to it.
        mFolderType = FolderType;
        mItemList = ItemList;

    }
    
    private myCompleteTexitView autoCompleteTextView = null;
    private DlnaSearchAdapter_old<String> arrayAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchlayout);
        setBackgroundImage(app.curBackImageID);
        
        // Runs the search with a null query, as the watcher does for an empty box, so
        // mSearchContacts holds the empty-query result before the adapter wraps it.
        ContactsHelper.getInstance().parseQwertyInputSearchContacts(null);
        Log.i("1","ContactsHelper.mSearchContacts.size="+ContactsHelper.mSearchContacts.size());
        final DlnaSearchAdapter adapter = new DlnaSearchAdapter(ContactsHelper.mSearchContacts, this);
        ListView searchresult = (ListView) findViewById(R.id.searchresult);
        searchresult.setAdapter(adapter);
        final EditText input = (EditText) findViewById(R.id.input);
        // folder types 0, 12 and 13 are radio lists
        if (mFolderType == DLNAConstant.PlayListType.PLT_RADIO
                || mFolderType == DLNAConstant.PlayListType.PLT_SHOUTCAST
                || mFolderType == DLNAConstant.PlayListType.PLT_RADIO_FAVORITE) {
            input.setHint(DLNAStrings.getString(R.string.search_text_radio));
        } else {
            input.setHint(DLNAStrings.getString(R.string.search_text_music));
        }
      
        input.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
                // Trimming makes a box of only spaces count as empty, so it searches with null.
                String query = s.toString().trim();

                if (TextUtils.isEmpty(query)) {
                    ContactsHelper.getInstance().parseQwertyInputSearchContacts(
                            null);
                } else {
                    ContactsHelper.getInstance().parseQwertyInputSearchContacts(
                            query);
                }
                // An empty result reaches the adapter as null rather than as the empty list.
                if(ContactsHelper.mSearchContacts.size() == 0){
                    adapter.refresh(null);
                }else{
                    adapter.refresh(ContactsHelper.mSearchContacts);
                }
                 } 
        });
        

        ImageButton clear = (ImageButton) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which resets the results to the
                // empty-query state.
                input.setText("");
            }
        });
        
        /*
         * 返回列表
         */
        Button left_title_button = (Button) findViewById(R.id.search_button_back);
        left_title_button
                .setOnTouchListener(new DLNAViewTouchListener(this,
                        R.color.button_pressed));
        left_title_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Return_to_playlist();
            }
        });
        searchresult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Counts entries up to and including the match; e.g. a match on the third entry
                // sets Search_num to 3.
                int i = 0;
                TextView textview = (TextView)view.findViewById(R.id.area);
                // 7: album list, 9: artist list
                if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ALBUM) {
                    for (DLNAMusicAlbum album : (ArrayList<DLNAMusicAlbum>) mItemList) {
                        i++;
                        if (album.album.equals(textview.getText())) {
                            Search_num = i;
                            break;
                        }
                    }
                } else if (mFolderType == DLNAConstant.PlayListType.PLT_LOCAL_ARTIST) {
                    for (DLNAMusicArtist artist : (ArrayList<DLNAMusicArtist>) mItemList) {
                        i++;
                        if (artist.artist.equals(textview.getText())) {
                            Search_num = i;
                            break;
                        }
                    }
                } else {
                    // Every other folder type, the radio lists included, is matched by item title.
                    for (DLNAMusicItem item : (ArrayList<DLNAMusicItem>) mItemList) {
                        i++;
                        if (item.title.equals(textview.getText())) {
                            Search_num = i;
                            break;
                        }
                    }
                }
                System.out.println("ItemSelected,the title=" + textview.getText() + ",num=" + Search_num);
                // Runs while the input is still attached to a window, so closeKeyboard's token
                // check passes.
                closeKeyboard(DLNASearchActivity.this,input);
                Return_to_playlist();
            }
        });
    }

    
    
    
    // 自定义的背景
    public void setBackgroundImage(int imageId) {
        View v = findViewById(R.id.playlist_search_layout);
        v.setBackgroundResource(imageId);
    }
    private void Return_to_playlist() {
        finish();
    }
    
    public static void closeKeyboard(Activity activity,View view) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view that is not attached to a window has no token; then nothing is hidden.
        if (imm.isActive() && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
}
