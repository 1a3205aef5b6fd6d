/*
 * Adapts a list of lyric sentences to a ListView, one text row each. It tracks which index is
 * current so that row alone is drawn in CURRENT_SENTENCE_COLOR. Callers set the sentences with
 * setLyric and move the highlight with setCurrentSentenceIndex; refreshing the view afterwards is
 * left to them.
 */
package cn.com.valrera.wifimusic.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.lyrics.LyricSentence;

import java.util.List;

/**
 * One row per lyric sentence; the current sentence is drawn in the highlight colour.
 */
public class LyricAdapter extends BaseAdapter {
	public static final int CURRENT_SENTENCE_COLOR = Color.rgb(255, 140, 0);

	private Context mContext = null;
	private List<LyricSentence> mLyricSentences = null;
	/**
	 * The row to highlight. -1 matches no position, so nothing is highlighted.
	 */
	private int mIndexOfCurSentence = -1;

	public LyricAdapter(Context context) {
		mContext = context;
	}

	public void setLyric(List<LyricSentence> lyric) {
		mLyricSentences = lyric;
		// A new lyric invalidates the old index, which pointed into the previous list.
		mIndexOfCurSentence = -1;
	}

	public void setCurrentSentenceIndex(int index) {
		// Only stored here. Rows pick it up the next time they are bound.
		mIndexOfCurSentence = index;
	}

	@Override
	public int getCount() {
		// Without a lyric the list is empty, so getItem and getView never see a null list.
		return mLyricSentences == null ? 0 : mLyricSentences.size();
	}

	@Override
	public Object getItem(int position) {
		return mLyricSentences.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.lyric_line, null);
			TextView textView = (TextView) convertView.findViewById(R.id.lyric_line_text);
			// The layout's own colour, kept for the other sentences of recycled rows.
			convertView.setTag(textView.getTextColors());
		}
		TextView textView = (TextView) convertView.findViewById(R.id.lyric_line_text);
		textView.setText(mLyricSentences.get(position).getContentText());
		if (position == mIndexOfCurSentence) {
			textView.setTextColor(CURRENT_SENTENCE_COLOR);
		} else {
			// Recycled rows may have been painted with the highlight, so every other row is reset
			// to the colour saved from the layout.
			textView.setTextColor((ColorStateList) convertView.getTag());
		}
		return convertView;
	}
}
