/*
 * A vertical index bar that draws 27 labels ("#" then A to Z) in equal slices of its height. While
 * the finger is down it highlights the label under it and tells a listener when that label
 * changes. Touch state lives in mChoose, which onTouchEvent sets and onDraw reads to pick the
 * highlighted label and the background.
 */
package cn.com.valrera.wifimusic.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index bar beside a list: it draws "#" and the letters top to bottom, each in an equal
 * share of the height, and reports the letter under the finger while it is touched.
 */
public class sliderbar extends View {

	/**
	 * The order here is both the drawing order and the index that onTouchEvent computes, so both
	 * change together if labels are added.
	 */
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener = null;
	private int mChoose = -1;	// index of the letter under the finger, -1 when not touched
	private Paint mPaint = new Paint();

	public sliderbar(Context context) {
		super(context);
	}

	public sliderbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public sliderbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose >= 0) {
			// While touched, the whole bar gets a background fill so the user can see it is
			// active.
			canvas.drawColor(0x40000000);
		}
		int width = getWidth();
		// Each label gets an equal slice. For example, a 540 px tall bar gives 540 / 27 = 20 px
		// per label.
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The text fits both the slice height and the bar width. With 20 px slices and a 30 px
		// wide bar the size is min(16, 18) = 16.
		mPaint.setTextSize(Math.min(cell * 0.8f, width * 0.6f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.YELLOW : Color.WHITE);
			mPaint.setFakeBoldText(i == mChoose);
			// The baseline sits halfway between the slice centre and its bottom by the text size.
			// With a 20 px slice and 16 px text, label 1 ("A") is drawn at y = 20 + 18 = 38.
			canvas.drawText(LETTERS[i], width / 2f, cell * i + (cell + mPaint.getTextSize()) / 2f, mPaint);
		}
	}

	/**
	 * Down and move report the letter under the finger, once each time it changes; up and cancel
	 * clear the highlight.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			invalidate();
			return true;
		}
		// The finger's y maps to a slice. For example, y = 275 on a 540 px bar gives 275 / 540 *
		// 27 = 13.75, which becomes 13, "M".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// The finger can move above or below the view, which gives indexes below 0 or past 26.
		// These are clamped to the first and last label.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		// Moving within the same slice fires nothing. The listener sees each label once per entry
		// into it.
		if (index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
