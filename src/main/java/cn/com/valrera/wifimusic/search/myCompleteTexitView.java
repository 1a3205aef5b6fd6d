/*
 * Adds no behaviour of its own. Its only constructor takes attributes, so it can be inflated from
 * a layout but not created from code with a Context alone.
 */
package cn.com.valrera.wifimusic.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView for the search input; DLNASearchActivity declares a field of it.
 */
public class myCompleteTexitView extends AutoCompleteTextView {
	public myCompleteTexitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
