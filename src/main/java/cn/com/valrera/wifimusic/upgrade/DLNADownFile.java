/*
 * Downloads an update package over HTTP into the app's private files on a background thread and
 * shows progress in the splash screen's dialog. When the download ends it either opens the system
 * package installer on the saved file or reports failure and moves on to the library screen. The
 * static context must be set to the splash activity before downFile is called, because every step
 * uses its dialog and uses it to open files and start activities.
 */
package cn.com.valrera.wifimusic.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNASplashActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.object.DLNAStrings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLNADownFile {
    /**
     * openFileOutput writes this name and getFileStreamPath in setup resolves it again, so both
     * always refer to the same file.
     */
    public static String FILE_NAME = "WiFiMusic.apk";
    public static DLNASplashActivity context = null;

    public static void downFile(final String url)
    {
    	if(context.mProgressDialog != null)
    		context.mProgressDialog.show();
        // The dialog is shown on the caller's thread; the HTTP request and the file writes run on
        // the new thread.
        new Thread()
        {
            @Override
            public void run()    
            {
                Log.i("WiFiMusic", "start downFile !");
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
 
                try
                {
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();    
                    long length = entity.getContentLength();        //获取文件大小
                    InputStream is = entity.getContent();    
                    FileOutputStream fileouts = null;
                    if(is != null)
                    {
                        // kept in the app's own files, which no other app can replace; the installer may read it
                        fileouts = context.openFileOutput(FILE_NAME, Context.MODE_WORLD_READABLE);
 
                        byte[] buf = new byte[1028];
                        int len = -1;
                        int count = 0;
                        while((len = is.read(buf)) != -1)
                        {
                            fileouts.write(buf, 0, len);
                            count += len;
                            // Progress is the share of the reported content length written so far;
                            // for example, 512000 of 1024000 bytes gives 50.
                            int precent = (int)((count/(double)length)*100);			//计算进度
                            if(context.mProgressDialog != null)
                                context.mProgressDialog.setProgress(precent);			//更新进度
                            Log.i("WiFiMusic", "download : " + precent);
                        }
                    }
                    fileouts.flush();
                    if(fileouts != null)
                        fileouts.close();
                    // Reached only after the whole stream has been copied; any IOException from
                    // the network or from the write goes to failDownFile instead.
                    finishDownFile();
                }
                catch(ClientProtocolException e)
                {
                    e.printStackTrace();
                    failDownFile();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    failDownFile();
                }
            }
        }.start();
    }
	private static void finishDownFile()
	{
		if(context.mProgressDialog != null)
			context.mProgressDialog.cancel();
		DLNADownFile.setup();
		
	}
	private static void failDownFile()
	{
		if(context.mProgressDialog != null)
			context.mProgressDialog.cancel();
		DLNAConstant.app.showToast(DLNAStrings.getString(R.string.upgrade_failed));
		context.startLibraryActivity(1000);			// on to the library, as "Next time" does
	}
    private static void setup()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getFileStreamPath points at the same private file that openFileOutput wrote, and the
        // package-archive MIME type makes the system offer its installer for it.
        intent.setDataAndType(Uri.fromFile(context.getFileStreamPath(FILE_NAME)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

}
