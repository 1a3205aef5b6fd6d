/*
 * Fetches an album's small or large image, caches it as a file and shows it on whatever screen
 * asked for it. GetImage serialises the work on the album's image object and hands it to
 * GetImageAlone. That method reads the cached file when there is one; otherwise it downloads
 * through HttpManager into the file and reads it back. Before and after the request it checks that
 * the calling activity is still current and that the list row is still visible. The album's
 * IsGetting flag for the requested size is raised at the start and cleared on the return paths
 * that follow. refreshAlbumImageUI then posts the new bitmap to the UI thread of
 * VeltabexMainActivity or DLNAPlayerActivity.
 */
package cn.com.veltabex;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.http.HttpManager;
import cn.com.valrera.wifimusic.tools.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads Veltabex album images, caching each one as a file under the external cache directory in a
 * Veltabex folder.
 */
public class HttpOperationQB {

	/**
	 * 
	 * @param mContext
	 *            当前的窗口context
	 * @param album
	 *            当前所要用的专辑（album）
	 * @param index
	 *            当前页面中记录的index，页面拖拽后这个index也许不是album对应的index了。
	 * @param imageSize
	 *            是否为小图 0为小 1为大
	 * @return 是否已刷新当前页面
	 */
	static public Boolean GetImage(Context mContext, VeltabexAlbum album, int index, int imageSize) {
		// One download of an album's images at a time: a second one into the same file could leave it unreadable.
		synchronized (album.image) {
			// The lock is the album's image object, so small and large fetches for one album also
			// wait for each other, while different albums proceed in parallel.
			return GetImageAlone(mContext, album, index, imageSize);
		}
	}

	@SuppressWarnings("resource")
	static private Boolean GetImageAlone(Context mContext, VeltabexAlbum album, int index, int imageSize) {

		// An outdated caller returns false here without touching the IsGetting flags.
		if (!DLNAConstant.app.currentActivity.equals(mContext)) {
			Log.i("1", "Veltabex,image error,mcontext=..." + mContext + ",,,," + DLNAConstant.app.currentActivity);
		} else {

			SetBitmapIsGetting(album, imageSize, true);
			String id = album.id; // 获得Q的id用来缓存和命名文件
			String url; // 下载url地址
			// Only 0 means small; every other value, 2 for example, takes the large URL.
			if (imageSize == 0) {
				url = album.image.smallUrl;
			} else {
				url = album.image.largeUrl;
			}

			// 在SDCard上创建缓存目录文件夹，方便之后读取
			File dir = new File(mContext.getExternalCacheDir() + "/Veltabex");
			// mkdir creates only the last folder, so this relies on the external cache directory
			// already existing.
			if (!dir.exists() && !dir.isDirectory()) {
				dir.mkdir();
			}
			// 创建将要下载保存再的文件
			File file;
			// Both sizes sit side by side: an album id "42" gives the files "42s" and "42l".
			if (imageSize == 0) {
				file = new File(mContext.getExternalCacheDir() + "/Veltabex", id + "s");
			} else {
				file = new File(mContext.getExternalCacheDir() + "/Veltabex", id + "l");
			}

			// 判断是否已经下载再SD卡上有改文件，如有就不需要再下载，没有就下载
			if (file.exists()) {
				// 已下载到缓存目录，设置专辑图片
				Log.i("1", "file_exists");
				if (imageSize == 0) {
					album.image.smallbmp = BitmapUtil.ReadBitmapfromfile(mContext.getExternalCacheDir() + "/Veltabex/" + id
							+ "s");
				} else {
					album.image.largebmp = BitmapUtil.ReadBitmapfromfile(mContext.getExternalCacheDir() + "/Veltabex/" + id
							+ "l");
				}
				SetBitmapIsGetting(album, imageSize, false);

				// 在主线程上显示图片
				if (!DLNAConstant.app.currentActivity.equals(mContext)) {
					return false;
				}
				refreshAlbumImageUI(mContext, album, index, imageSize);
				return true;
			} else {
				try {
					// 列表中该项不在屏幕上显示时，不下载图片
					if (mContext instanceof VeltabexMainActivity
							&& (((VeltabexMainActivity) mContext).VeltabexWindow == 2 || ((VeltabexMainActivity) mContext).VeltabexWindow == 4)) {
						ListView list = ((VeltabexMainActivity) mContext).qb_listview;
						// Rows scrolled off screen are not downloaded: with positions 10 to 15
						// visible, an index of 20 returns false.
						if (index < list.getFirstVisiblePosition() || index > list.getLastVisiblePosition()) {
							SetBitmapIsGetting(album, imageSize, false);
							return false;
						}
					}

					// 创建将被下载的URL地址
					HttpGet get = new HttpGet(url);
					HttpResponse response = HttpManager.execute(get);
					// A null response or any status other than 200 ends the fetch with false.
					if (response == null || response.getStatusLine().getStatusCode() != 200) {
						SetBitmapIsGetting(album, imageSize, false);
						// 说明请求被拒绝
						return false;
					}
					// Checked again because the request can take long enough for the user to leave
					// the screen or scroll.
					if (!DLNAConstant.app.currentActivity.equals(mContext)) {
						SetBitmapIsGetting(album, imageSize, false);
						return false;
					}
					if (mContext instanceof VeltabexMainActivity
							&& (((VeltabexMainActivity) mContext).VeltabexWindow == 2 || ((VeltabexMainActivity) mContext).VeltabexWindow == 4)) {
						ListView list = ((VeltabexMainActivity) mContext).qb_listview;
						if (index < list.getFirstVisiblePosition() || index > list.getLastVisiblePosition()) {
							SetBitmapIsGetting(album, imageSize, false);
							return false;
						}
					}

					// Write errors are swallowed there, so the read below runs even when no file
					// was written.
					DownloadFileByResponse(response, file);

					if (imageSize == 0) {
						album.image.smallbmp = BitmapUtil.ReadBitmapfromfile(mContext.getExternalCacheDir()
								+ "/Veltabex/" + id + "s");
					} else {
						album.image.largebmp = BitmapUtil.ReadBitmapfromfile(mContext.getExternalCacheDir()
								+ "/Veltabex/" + id + "l");
					}

					SetBitmapIsGetting(album, imageSize, false);

					// 在为当前图片设置前判断是否进入了另一个页面。
					if (!DLNAConstant.app.currentActivity.equals(mContext)) {
						return false;
					}
					refreshAlbumImageUI(mContext, album, index, imageSize);
					return true;
				} catch (IOException e) {
					SetBitmapIsGetting(album, imageSize, false);
					e.printStackTrace();
				}
				SetBitmapIsGetting(album, imageSize, false);
				return false;
			}
		}
		return false;
	}

	/**
	 * Follows the same rule as GetImageAlone: 0 picks the small flag and any other value the large
	 * one.
	 */
	static void SetBitmapIsGetting(VeltabexAlbum album, int imageSize, Boolean isGetting) {
		if (imageSize == 0) {
			album.image.IsGettingSmallBitmap = isGetting;
		} else {
			album.image.IsGettingLargeBitmap = isGetting;
		}
	}

	// mContext=当前Window的Activity album=当前Window的Album
	private static void refreshAlbumImageUI(final Context mContext, final VeltabexAlbum album, final int index,
			final int imageSize) {
		// Contexts of any other type get no refresh.
		if (mContext instanceof VeltabexMainActivity) {
			((VeltabexMainActivity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// In windows 2 and 4, index is a list position, and children are numbered from
					// the first visible row: with first visible 10, index 12 is getChildAt(2).
					if (((VeltabexMainActivity) mContext).VeltabexWindow == 2 || ((VeltabexMainActivity) mContext).VeltabexWindow == 4) {
						ListView list = ((VeltabexMainActivity) mContext).qb_listview;
						if (index < list.getFirstVisiblePosition() || index > list.getLastVisiblePosition()) {
							return;
						}
						View view = list.getChildAt(index - list.getFirstVisiblePosition());
						if (view != null) {
							ImageView image = (ImageView) view.findViewById(R.id.qb_image);
							if (image != null) {
								if (imageSize == 0) {
									image.setImageBitmap(album.image.smallbmp);
								} else {
									image.setImageBitmap(album.image.largebmp);
								}

							}

						}

					} else if (((VeltabexMainActivity) mContext).VeltabexWindow == 3) {
						ImageView image = (ImageView) ((VeltabexMainActivity) mContext)
								.findViewById(R.id.qb_track_image);
						if (image != null) {
							// This window always takes the small bitmap, whatever imageSize was
							// requested.
							image.setImageBitmap(album.image.smallbmp);
						}
						// The track page background takes the colour of the small bitmap's
						// top-right pixel (x = width - 1, y = 0), unless the list's screen has freed it meanwhile.
						LinearLayout linearLayout = (LinearLayout) ((VeltabexMainActivity) mContext)
								.findViewById(R.id.qb_track_layout);
						if (linearLayout != null && album.image.smallbmp != null) {
							linearLayout.setBackgroundColor(BitmapUtil.GetBitmap_pixel_ColorValue(album.image.smallbmp,
									album.image.smallbmp.getWidth() - 1, 0));
						}
					}

				}

			});
		} else if (mContext instanceof DLNAPlayerActivity) {
			((DLNAPlayerActivity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Here index is compared with the playing song, so the player redraws only for
					// the track it is showing.
					if (DLNAConstant.app.playingSong == index) {
						ImageView image = (ImageView) ((DLNAPlayerActivity) mContext)
								.findViewById(R.id.player_wrapper_imageview_album);
						if (image != null) {
							if (imageSize == 0) {
								image.setImageBitmap(album.image.smallbmp);
							} else {
								image.setImageBitmap(album.image.largebmp);
							}

						}
					}

				}

			});
		}

	}

	// 输入数据流把文件写到相应的文件夹下
	static void DownloadFileByResponse(HttpResponse httpResponse, File file) {

		// Copies the body in chunks. Any exception is printed and not rethrown, so the caller
		// cannot tell whether the write succeeded; a failed one leaves no file.
		InputStream is = null;
		FileOutputStream fileOutputStream = null;
		try {
			HttpEntity entity = httpResponse.getEntity();
			// HttpEntity reports a negative length when the size is unknown, which only makes the
			// logged percentage negative.
			long total = entity.getContentLength();
			is = entity.getContent();

			if (is != null) {
				fileOutputStream = new FileOutputStream(file);

				// Up to 1028 bytes are copied per read.
				byte[] buffer = new byte[1024 + 4];
				int ch = 0;
				int count = 0;
				while ((ch = is.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, ch);
					count += ch;

					// Progress is for the log only: with 514 of 2056 bytes read it logs 25.
					int precent = (int) ((double) count / (double) total * 100);
					Log.i("WiFiMusic", "download : " + precent);

				}

			}
			// Closed here on success; the finally block closes again for the exception path, and a
			// second close has no effect.
			if (fileOutputStream != null) {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A truncated file would be taken for the cached image and never fetched again.
			file.delete();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
