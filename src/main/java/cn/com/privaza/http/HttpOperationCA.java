/*
 * Fetches catalogue data and artwork for the music library over HTTP GET, using only static
 * methods. Each list method builds a query URL, runs it through HttpManager.execute, and reads the
 * whole body only on status 200 with a content type mentioning json. It hands the text to a
 * HttpJsonCA method and returns null on any other outcome. GetAccessToken stores its token in the
 * PrivaZa_Global singleton, and GetTrack reads it back into its URL, so a successful
 * GetAccessToken must come first. The image methods cache one file per entity id, set the bitmap
 * on the entity, clear its loading flag, and post a refresh of the matching visible list row.
 */
package cn.com.privaza.http;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.http.HttpManager;
import cn.com.valrera.wifimusic.tools.BitmapUtil;
import cn.com.privaza.entity.CategoryCA;
import cn.com.privaza.entity.ComposerCA;
import cn.com.privaza.entity.PerformanceCA;
import cn.com.privaza.entity.TrackCA;
import cn.com.privaza.global.PrivaZa_Global;
import cn.com.privaza.ui.PrivaZaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpOperationCA {
	//对查询参数做URL编码，null保持原样
	private static String encodeParam(String value) throws IOException
	{
		if(value==null)
			return null;
		return URLEncoder.encode(value,"UTF-8");
	}
	/**
	 * Returns true only when a token was parsed and stored. A failed request, a non-200 status, a
	 * non-json type or an IOException all return false and leave any earlier stored token in
	 * place.
	 */
	public static boolean GetAccessToken(final String email,final String pass)
	{
		boolean IsOk=false;
		HttpResponse httpResponse = null;
		 try{
			 byte[] array=new byte[8092];
			 ByteArrayOutputStream bos=new ByteArrayOutputStream();
			 // Only email and password are encoded; the device value is written literally, with
			 // '+' already standing for a space.
			 String url="https://secure.privaza.com/ajax/cma-api-2.json?action=register_device"+"&eml="+encodeParam(email)+"&pwd="+encodeParam(pass)+"&dev=Android+5.1";
			 HttpGet request = new HttpGet(url); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200
	    		   && httpResponse.getEntity().getContentType().toString().contains("json"))
	    	 {
	    		 InputStream is=httpResponse.getEntity().getContent();
	    		 int len=-1;
	    		 // Loops until read returns -1, because one read may deliver only part of the
	    		 // body; each chunk of len bytes is appended in order.
	    		 while((len=is.read(array))!=-1)
	    		 {
	    			 bos.write(array,0,len);
	    		 }
	    		 // new String(byte[]) decodes with the platform default charset.
	    		 String AccessToken=HttpJsonCA.AccessTokenJS(new String(bos.toByteArray()));
        		 if(AccessToken!=null)
        		 {
        			 Log.i("1","AccessToken received");
        			 PrivaZa_Global.GetInstance().SetAccessToken(AccessToken);
        		    IsOk=true;
        		 }
	    	 }
		 }
		 catch (IOException e) {
			e.printStackTrace();
		}
		return IsOk;
	}
	/**
	 * Returns null rather than an empty list when the request or parsing path is not reached, so
	 * callers must check for null.
	 */
	public static List<ComposerCA> GetCreators()
	{
		HttpResponse httpResponse = null;
		List<ComposerCA> ComposerList=null;
		 try{
			 byte[] array=new byte[8092];
			 ByteArrayOutputStream bos=new ByteArrayOutputStream();
			 String url="https://secure.privaza.com/ajax/cma-api-2.json?action=creators";
			 HttpGet request = new HttpGet(url); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200
	    		   && httpResponse.getEntity().getContentType().toString().contains("json"))
	    	 {
	    		 InputStream is=httpResponse.getEntity().getContent();
	    		 int len=-1;
	    		 while((len=is.read(array))!=-1)
	    		 {
	    			 bos.write(array,0,len);
	    		 }
	    		 ComposerList=HttpJsonCA.ComposerJS(new String(bos.toByteArray()));
	    	 }
		 }
		 catch (IOException e) {
			e.printStackTrace();
		}
		return ComposerList;
	}
	/**
	 * PageCount only selects the query key. A value of 1 treats Classid as a composer id, and any
	 * other value as a category id: ("12",1) gives composer_id=12, while ("12",2) gives
	 * category_id=12. Classid is appended unencoded.
	 */
	public static List<CategoryCA> GetCategoryC(String Classid,int PageCount)
	{
		HttpResponse httpResponse = null;
		List<CategoryCA> categoryList=null;
		 try{
			 byte[] array=new byte[8092];
			 ByteArrayOutputStream bos=new ByteArrayOutputStream();
			 String url;
			 if(PageCount==1)
				 url="https://secure.privaza.com/ajax/cma-api-2.json?mode=library&action=work&composer_id="+Classid;
			 else
				 url="https://secure.privaza.com/ajax/cma-api-2.json?mode=library&action=work&category_id="+Classid;
			 HttpGet request = new HttpGet(url); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200
	    		   && httpResponse.getEntity().getContentType().toString().contains("json"))
	    	 {
	    		 InputStream is=httpResponse.getEntity().getContent();
	    		 int len=-1;
	    		 while((len=is.read(array))!=-1)
	    		 {
	    			 bos.write(array,0,len);
	    		 }
	    		 categoryList=HttpJsonCA.CategoryCJS(new String(bos.toByteArray()));
	    	 }
		 }
		 catch (IOException e) {
			e.printStackTrace();
		}
		return categoryList;
	}
	/**
	 * Lists the performances of one work; like the other list calls it yields null on any failed
	 * step.
	 */
	public static List<PerformanceCA> GetCategoryW(String WorkId)
	{
		HttpResponse httpResponse = null;
		List<PerformanceCA> Perflist=null;
		 try{
			 byte[] array=new byte[8092];
			 ByteArrayOutputStream bos=new ByteArrayOutputStream();
			 String url="https://secure.privaza.com/ajax/cma-api-2.json?mode=library&action=perf&work_id="+WorkId;
			 HttpGet request = new HttpGet(url); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200
	    		   && httpResponse.getEntity().getContentType().toString().contains("json"))
	    	 {
	    		 InputStream is=httpResponse.getEntity().getContent();
	    		 int len=-1;
	    		 while((len=is.read(array))!=-1)
	    		 {
	    			 bos.write(array,0,len);
	    		 }
	    		 Perflist=HttpJsonCA.CategoryWJS(new String(bos.toByteArray()));
	    	 }
		 }
		 catch (IOException e) {
			e.printStackTrace();
		}
		return Perflist;
	}
	public static List<TrackCA> GetTrack(String PerId)
	{
		HttpResponse httpResponse = null;
		List<TrackCA> tracklist=null;
		 try{
			 byte[] array=new byte[8092];
			 ByteArrayOutputStream bos=new ByteArrayOutputStream();
			 // The token comes from the global at call time. Java string concatenation turns a
			 // null value into the text "null", which is what would be sent if no token was ever
			 // stored.
			 String url="https://secure.privaza.com/ajax/cma-api-2.json?action=get_stream&performance_id="+PerId+"&sp=7&access_token="+PrivaZa_Global.GetInstance().GetAccessToken();
			 HttpGet request = new HttpGet(url); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200
	    		   && httpResponse.getEntity().getContentType().toString().contains("json"))
	    	 {
	    		 InputStream is=httpResponse.getEntity().getContent();
	    		 int len=-1;
	    		 while((len=is.read(array))!=-1)
	    		 {
	    			 bos.write(array,0,len);
	    		 }
	    		 tracklist=HttpJsonCA.TrackJS(new String(bos.toByteArray()));
	    	 }
		 }
		 catch (IOException e) {
			e.printStackTrace();
		}
		return tracklist;
	}
	  /**
	   * Caches each composer image as a file named by the composer id under the external cache
	   * dir's PrivaZa folder, and downloads only when that file is absent. Returns true
	   * only when a bitmap was stored and the archives screen is in front.
	   */
	  public static Boolean GetCreatorsImage(int Index,Context mContext)
	  {
	        // Only the upper bound is checked. An index past the end returns false without
	        // touching any composer's loading flag.
	        final int composerIndex = Index;
	        if(composerIndex>=DLNAConstant.app.CAInstance.composerList.size()){
	        	return false;
	        }
	        ComposerCA composer = DLNAConstant.app.CAInstance.composerList.get(composerIndex);
	        // The composer id doubles as the cache file name, so composers sharing an id share one
	        // cached image.
	        String filename = composer.GetId();
	        String url = composer.GetImageUri();
	        // mContext must be a PrivaZaActivity or this cast throws.
	        PrivaZaActivity activity =(PrivaZaActivity) mContext;
	        final File baseDir = new File(activity.getExternalCacheDir()+ "/PrivaZa");
	        if (!baseDir.exists() && !baseDir.isDirectory()) {
	        	baseDir.mkdir();
	        }
	        final File file = new File(activity.getExternalCacheDir()+ "/PrivaZa",
	                            		filename);

	        // A cached file skips the network entirely. The bitmap is read from disk and the
	        // loading flag is cleared before the activity check, so the flag resets even when no
	        // refresh follows.
	        if (file.exists()) {
	           Log.i("1", "file_exists");
	            DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetImageBitmap(BitmapUtil
								.ReadBitmapfromfile(activity.getExternalCacheDir()+ "/PrivaZa/" +filename));

	            DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetIsGettingBitmap(false);

	            // The refresh targets whatever activity is current now, which may differ from
	            // mContext. Any other screen gets no UI update, but the bitmap stays on the
	            // composer.
	            if(!(DLNAConstant.app.currentActivity instanceof PrivaZaActivity)){
	                return false;
	            }

	            //刷新界面
	            refreshComposerUI((PrivaZaActivity)DLNAConstant.app.currentActivity,composerIndex);

	            return true;
	        }
	           
	        try {
		           // The composer's image URI is treated as a path relative to the API host.
		           Log.i("1", "GetCreatorsImage:url="+"https://secure.privaza.com/"+url);
			 String url1="https://secure.privaza.com/"+url;
			 
			 HttpResponse httpResponse = null;
			 HttpGet request = new HttpGet(url1); 
	    	 httpResponse = HttpManager.execute(request);
	    	 // A null response or non-200 status falls through to the final flag reset and returns
	    	 // false.
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200)
	    	 {
	    		 // DownloadFileByResponse reports no failure, so the following read runs whether
	    		 // or not the file was written.
	    		 DownloadFileByResponse(httpResponse,file);
	    		    //读取下载的图片
		            DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetImageBitmap(BitmapUtil
		        	         .ReadBitmapfromfile(activity.getExternalCacheDir() + "/PrivaZa/" +
		                                            filename));

		            DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetIsGettingBitmap(false);

		            if(!(DLNAConstant.app.currentActivity instanceof PrivaZaActivity)){
		                return false;
		            }
		            refreshComposerUI((PrivaZaActivity)DLNAConstant.app.currentActivity,composerIndex);
		            return true;
	    	 }
	           
	        } catch (IOException e) {
	            DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetIsGettingBitmap(false);
	            e.printStackTrace();
	        } 
              // Reached after a non-200 response or a caught IOException, so every path that
              // returns false from here leaves the flag cleared.
              DLNAConstant.app.CAInstance.composerList.get(composerIndex).SetIsGettingBitmap(false);
	    return false;
	  }
	  private static void refreshComposerUI(final PrivaZaActivity activity, final int composerIndex) {
		        // View changes are posted to the UI thread because this method runs on the
		        // caller's thread. The bitmap is looked up when the Runnable runs, not when it is
		        // posted.
		        activity.runOnUiThread(new Runnable() {
		            public void run() {
		                //取需要刷新的ImageView
		                ListView listView = activity.ac_listview;
		                if ((composerIndex >= listView.getFirstVisiblePosition())
		                        && (composerIndex <= listView.getLastVisiblePosition())) {
		                    // ListView children cover only visible rows, so the adapter position
		                    // is shifted by the first visible one. With first visible 5 and
		                    // composerIndex 7, getChildAt(2) is used; rows outside the visible
		                    // range are skipped.
		                    View view1 = listView.getChildAt((composerIndex)
		                            - listView.getFirstVisiblePosition());
		                    if(view1!=null){
		                        ImageView image = (ImageView) view1.findViewById(R.id.creatorImage);
		                        if(image!=null){
		                            image.setImageBitmap(DLNAConstant.app.CAInstance
		                                    .composerList.get(composerIndex).GetImageBitmap());
		                        }
		                    }
		                }
		            }
		        });
	    }
	  /**
	   * Does nothing and returns false unless mContext equals the current activity; in that case
	   * no performance's flag is touched. Index must be valid for the current category's
	   * performance list, or get throws IndexOutOfBoundsException.
	   */
	  public static Boolean GetPerformanceImage(int Index,Context mContext)
	  {
	        final int performanceIndex = Index;

	        if(!(mContext.equals(DLNAConstant.app.currentActivity))){
	            return false;
	        }
	        PerformanceCA Performance = ((PrivaZaActivity) mContext).CurrentCategory.GetPerformanceListList().get(performanceIndex);
	        String filename = Performance.GetId();
	        String url = Performance.GetImageUri();
	        PrivaZaActivity activity =(PrivaZaActivity) mContext;
	        final File baseDir = new File(activity.getExternalCacheDir()+ "/PrivaZa");
	        if (!baseDir.exists() && !baseDir.isDirectory()) {
	        	baseDir.mkdir();
	        }
	        final File file = new File(activity.getExternalCacheDir()+ "/PrivaZa",
	                            		filename);

	        if (file.exists()) {
	           Log.i("1", "file_exists");
	           Performance.SetImage(BitmapUtil
								.ReadBitmapfromfile(activity.getExternalCacheDir()+ "/PrivaZa/" +filename));

	           Performance.SetIsGettingBitmap(false);

	            // Checked again after the disk read, since the current activity can change while
	            // this runs.
	            if(!(mContext.equals(DLNAConstant.app.currentActivity))){
	                return false;
	            }

	            //刷新界面
	            refreshPerformanceUI((PrivaZaActivity)DLNAConstant.app.currentActivity,performanceIndex,mContext);

	            return true;
	        }
	           
	        try {
		           Log.i("1", "GetCreatorsImage:url="+"https://secure.privaza.com/"+url);
			 String url1="https://secure.privaza.com/"+url;
			 
			 HttpResponse httpResponse = null;
			 HttpGet request = new HttpGet(url1); 
	    	 httpResponse = HttpManager.execute(request);
	    	 if(null != httpResponse && httpResponse.getStatusLine().getStatusCode()==200)
	    	 {
	    		 DownloadFileByResponse(httpResponse,file);
	    		    //读取下载的图片
		            Performance.SetImage(BitmapUtil
	        	         .ReadBitmapfromfile(activity.getExternalCacheDir() + "/PrivaZa/" +
	                                            filename));

	            Performance.SetIsGettingBitmap(false);

		            // Same recheck after the download, which is the slowest step.
		            if(!(mContext.equals(DLNAConstant.app.currentActivity))){
		                return false;
		            }
		            refreshPerformanceUI((PrivaZaActivity)DLNAConstant.app.currentActivity,performanceIndex,mContext);
		            return true;
	    	 }
	           
	        } catch (IOException e) {
	            Performance.SetIsGettingBitmap(false);
	            e.printStackTrace();
	        } 
              Performance.SetIsGettingBitmap(false);
	    return false;
	  }
	  /**
	   * The bitmap is read from mContext's current category when the Runnable runs. The checks
	   * before each call ensure mContext equals the activity whose list view is updated.
	   */
	  private static void refreshPerformanceUI(final PrivaZaActivity activity, final int performanceIndex, final Context mContext) {
		        activity.runOnUiThread(new Runnable() {
		            public void run() {
		                //取需要刷新的ImageView
		                ListView listView = activity.ac_listview;
		                if ((performanceIndex >= listView.getFirstVisiblePosition())
		                        && (performanceIndex <= listView.getLastVisiblePosition())) {
		                    View view1 = listView.getChildAt((performanceIndex)
		                            - listView.getFirstVisiblePosition());
		                    if(view1!=null){
		                        ImageView image = (ImageView) view1.findViewById(R.id.performance_image);
		                        if(image!=null){
		                            image.setImageBitmap(((PrivaZaActivity)mContext).CurrentCategory.GetPerformanceListList()
		                                    .get(performanceIndex).GetImage());
		                        }
		                    }
		                }
		            }
		        });
	    }
	  	/**
	  	 * Writes the whole entity body to file, replacing any existing content. All exceptions are
	  	 * caught and logged, so callers see no failure; a failed download leaves no file.
	  	 */
	  	static void DownloadFileByResponse(HttpResponse response,File file){
	       FileOutputStream fos = null;
	       try {
	           HttpEntity his_entity = response.getEntity();
	           // HttpEntity reports -1 when the length is unknown, which makes the logged progress
	           // value negative; the data itself is still written.
	           long fileLength = his_entity.getContentLength();
	           InputStream in = his_entity.getContent();
	           if (in != null) {
	               // FileOutputStream truncates an existing file, so a re-download replaces the
	               // old bytes rather than appending.
	               fos = new FileOutputStream(file);
	               byte[] b = new byte[1028];
	               int len;
	               int downloaded = 0;
	               while ((len = in.read(b)) != -1){
	            	   fos.write(b, 0, len);
	            	   downloaded += len;
	                   // Progress is a whole percentage of bytes so far: 512 of 2048 bytes logs
	                   // 25.
	                   int progress = (int) ((downloaded / (double) fileLength) * 100);
	                   Log.i("WiFiMusic", "download : " + progress);
	            	   }
	           }
	           fos.flush();
	           if (fos != null) {
	               fos.close();
	           }

	       } catch (Exception e) {
	           e.printStackTrace();
	           // A truncated file would be taken for the cached image and never fetched again.
	           try {
	               if (fos != null) {
	                   fos.close();
	               }
	           } catch (IOException e1) {
	               e1.printStackTrace();
	           }
	           // Deleted only after the stream is closed, so no open handle remains on the removed
	           // file.
	           file.delete();
	       }
		}
}
