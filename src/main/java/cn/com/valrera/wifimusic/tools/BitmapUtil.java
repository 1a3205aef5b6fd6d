/*
 * Thin wrappers over BitmapFactory and Bitmap: read a bitmap from a file, write one as
 * full-quality JPEG, and read a single pixel.
 */
package cn.com.valrera.wifimusic.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	// Null when the file is missing or is no image.
	public static Bitmap ReadBitmapfromfile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	// Writes the bitmap to the file as JPEG (the media server serves it as image/jpeg).
	public static boolean saveBitmap2file(Bitmap bmp, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// Quality 100 is the highest JPEG setting. The result is false when compress reports
			// failure, and also when opening or closing the file throws an IOException.
			boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// The colour of the pixel at (x, y).
	public static int GetBitmap_pixel_ColorValue(Bitmap bmp, int x, int y) {
		// x and y must lie inside the bitmap, or getPixel throws.
		return bmp.getPixel(x, y);
	}
}
