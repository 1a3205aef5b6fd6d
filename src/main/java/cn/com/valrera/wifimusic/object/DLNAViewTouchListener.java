/*
 * Gives touch feedback: on press it paints a fixed colour behind the touched view, and on release
 * or cancel it resets that background to transparent. A RelativeLayout or LinearLayout is painted
 * itself; any other view paints its parent instead. Returning false leaves the touch unconsumed,
 * so normal click handling still runs.
 */
package cn.com.valrera.wifimusic.object;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DLNAViewTouchListener implements View.OnTouchListener {
	
	int mDownColor = 0;
	
	public DLNAViewTouchListener(Context context, int downColorID) {
		// The colour is resolved once from its resource id when the listener is built.
		this.mDownColor= context.getResources().getColor(downColorID);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("1", "MotionEvent.ACTION_DOWN....");
			// The parent is cast to View, so a non-layout view must sit inside a View parent.
			View view = v instanceof RelativeLayout || v instanceof LinearLayout ? v : (View)v.getParent();
			view.setBackgroundColor(mDownColor);
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			Log.i("1", "MotionEvent.ACTION_UP....");
			View view = v instanceof RelativeLayout || v instanceof LinearLayout ? v : (View)v.getParent();
			view.setBackgroundColor(Color.TRANSPARENT);
		} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			Log.i("1", "MotionEvent.ACTION_CANCEL....");
			View view = v instanceof RelativeLayout || v instanceof LinearLayout ? v : (View)v.getParent();
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return false;
	}
}
