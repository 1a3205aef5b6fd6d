/*
 * Shows a no-lyrics page with a fully transparent background; a tap anywhere on it asks the
 * current player activity to show its volume layout.
 */
package cn.com.valrera.wifimusic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;

public class NoLrcActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lrcview1);
        
        initControls();
    }
    
    private void initControls() {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.lrcview_nolrc);
    	// mutate() gives this view its own drawable state, so setting alpha to 0 does not change
    	// other views that share the same background resource.
    	layout.getBackground().mutate().setAlpha(0);
    	layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("WiFiMusic", "Click to showVolumeLayout !");
				((DLNAPlayerActivity)DLNAConstant.app.currentActivity).showVolumeLayout();
			}
		});
    }
}
