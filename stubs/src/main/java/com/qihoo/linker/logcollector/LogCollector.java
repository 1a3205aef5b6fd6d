// Stand-in for the com.qihoo LogCollector crash collector (not served by any registry): keeps crash logs in the app's files folder; it uploads nothing.
package com.qihoo.linker.logcollector;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class LogCollector {

	/**
	 * Saves each uncaught exception's stack trace to crash-<time>.log in the app's files folder,
	 * then hands the crash on to the handler that was there before. The upload address and its
	 * parameters go unused: nothing asks for an upload.
	 */
	public static void init(Context context, String uploadUrl, Object params) {
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				long now = System.currentTimeMillis();
				try {
					PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + now + ".log")));
					out.println(new Date(now) + " thread " + thread.getName());
					ex.printStackTrace(out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
