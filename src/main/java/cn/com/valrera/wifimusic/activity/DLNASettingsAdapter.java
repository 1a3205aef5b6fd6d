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
     * Nine sections, although the nine items built by DLNASettingsActivity fill only the first
     * five, because section 1 holds five rows.
     */
    @Override
    public int numberOfSections() {
        return 9;
    }
    
    @Override
    public int numberOfRowsInSection(int section) {
        // Section 1, the player and its settings, has 5 rows, and every other section has 1.
        return (section==1) ? 5 : 1;
    }
}
