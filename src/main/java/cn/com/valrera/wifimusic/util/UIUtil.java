/*
 * Static helpers shared by the UI. They give access to the application's context, main-thread id
 * and Handler, run code on the UI thread, show toasts and a progress dialog, send handler
 * messages, and append text to files in external storage. Most of them delegate to WiFiMusicApp.
 * showImageToast and getView share one static field that holds the last toast view.
 */
package cn.com.valrera.wifimusic.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.object.DLNAStrings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Ui工具类
 *
 */
public class UIUtil {
    public static Context getContext() {
        return WiFiMusicApp.getContext();
    }
    
    private static View view;
    public static int getMainThreadId() {
        return WiFiMusicApp.getMainThreadId();
    }
    public static Handler getHandler() {
        return WiFiMusicApp.getHandle();
    }
    
    
    /**
     * Compares thread ids rather than Looper objects; true only on the thread whose id the
     * application recorded as main.
     */
    public static boolean isRunMainThread() {
        return WiFiMusicApp.getMainThreadId() == Process.myTid();
    }
    /**
     * Runs inline when already on the main thread, so the runnable finishes before this returns.
     * Otherwise it is queued on the shared Handler and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
    	if (isRunMainThread()) {
    		runnable.run();
    	} else {
           getHandler().post(runnable);
        }
    	
    }
    
    
    public static String getStringById(int id) {
        return getContext().getResources().getString(id);
    }

    public static void showToast(String txtString) {
        Toast.makeText(UIUtil.getContext(), txtString, Toast.LENGTH_SHORT).show();
        
    }

	public static void showImageToast(Context mContext) {
		
		final Toast toast = new Toast(mContext);
		// Shows at the top centre, pushed 500 pixels down.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 500);
		toast.setDuration(Toast.LENGTH_SHORT); // 2 s
		// Keeps the inflated view in the static field so getView can return the latest one; the
		// field is null until the first call.
		view = View.inflate(UIUtil.getContext(), R.layout.dialog_progress, null);
		view.setBackgroundColor(Color.WHITE);
		toast.setView(view);
		toast.show();
	}
	
	public static View getView() {
		return view != null ? view : null;
	}
	
	//唤醒进度弹框
	public static ProgressDialog getProgressDialog(Context mContext) {
		final ProgressDialog   mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(DLNAStrings.getString(R.string.waiting));			
		return mProgressDialog;
	}
	
	/**
	 * Sends a pooled Message with only arg1 set to code; what and obj stay at their defaults.
	 */
	public static void handleSendMsg(int code,Handler handler) {
		final Message mMessage = Message.obtain();
		mMessage.arg1 = code;
		handler.sendMessage(mMessage);	
	}
	
	/**
	 * Creates the file under the external storage root if it is missing, then appends the content
	 * followed by a newline. Errors are only printed.
	 */
	public static void writeToFile(String fileName,String conent){
		
		File file = new File(Environment.getExternalStorageDirectory(),fileName);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		
			 try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)))) {
				out.write(conent+"\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Appends path to the fixed file RadioTest without adding a newline, so successive calls run
	 * together.
	 */
	public static void writeOutFile(String path){
		
		 File file = new File(Environment.getExternalStorageDirectory(),"RadioTest");
		 if(!file.exists()){
			 try {
		    	 
					 file.createNewFile();
		    	
				} catch (IOException e) {
				
					e.printStackTrace();
				}
		    }
			try (FileWriter mFileWriter = new FileWriter(file,true)) {
				mFileWriter.write(path);	 
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		
		
	}
	
	
}
