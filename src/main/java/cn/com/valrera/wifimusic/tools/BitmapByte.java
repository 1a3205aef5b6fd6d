/*
 * Renders any drawable into a new ARGB_8888 bitmap of the drawable's intrinsic size, by drawing it
 * onto a canvas that wraps the bitmap.
 */
package cn.com.valrera.wifimusic.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapByte {

	// A drawable with no size of its own (a plain colour) gives a one-pixel bitmap.
	public static Bitmap DrawableToBitmap(Drawable drawable) {
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into an empty rectangle.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
