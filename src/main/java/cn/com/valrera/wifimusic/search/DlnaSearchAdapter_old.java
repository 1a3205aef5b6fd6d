/*
 * ArrayAdapter that shows each object's toString in the area TextView of a search_list_item row.
 */
package cn.com.valrera.wifimusic.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.com.valrera.wifimusic.R;

import java.util.List;

/**
 * The earlier search adapter, a plain list of names in search_list_item rows, superseded by
 * DlnaSearchAdapter; DLNASearchActivity still declares a field of it.
 */
public class DlnaSearchAdapter_old<T> extends ArrayAdapter<T> {
	public DlnaSearchAdapter_old(Context context, List<T> objects) {
		super(context, R.layout.search_list_item, R.id.area, objects);
	}
}
