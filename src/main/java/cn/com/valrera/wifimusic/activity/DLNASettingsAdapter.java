package cn.com.valrera.wifimusic.activity;

import android.content.Context;

import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNARoundListViewAdapter;

import java.util.List;
import java.util.Map;

public class DLNASettingsAdapter extends DLNARoundListViewAdapter {
    
    public DLNASettingsAdapter(List<Map<String, Object>> listItems, Context context, List<String> listHeader, WiFiMusicApp app) {
        super(listItems, context, listHeader, app);
    }

    /**
     * Nine rows, matching the nine items built by DLNASettingsActivity.
     */
    @Override
    public int numberOfSections() {
        return 9;
    }
    
    @Override
    public int numberOfSectionsInRow(int row) {
        // Row 1, the player row, reports 5, and every other row reports 1.
        return (row==1) ? 5 : 1;
    }
}
