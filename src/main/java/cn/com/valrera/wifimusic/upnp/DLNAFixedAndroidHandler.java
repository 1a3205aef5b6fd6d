/*
 * Bridges java.util.logging to the Android log. Each loggable record is formatted, gets any
 * exception's stack trace appended, and is written with a priority mapped from its level and a tag
 * taken from its logger name.
 */
package cn.com.valrera.wifimusic.upnp;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * java.util.logging handler that writes each record to android.util.Log. The tag is the last part
 * of the logger name, cut to the 23 characters that Log accepts.
 */
public class DLNAFixedAndroidHandler extends Handler {
	private static final int MAX_TAG_LENGTH = 23;
	private Formatter formatter = new SimpleFormatter();

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String message = formatter.formatMessage(record);
		if (record.getThrown() != null) {
			message = message + "\n" + Log.getStackTraceString(record.getThrown());
		}
		Log.println(getPriority(record.getLevel()), getTag(record.getLoggerName()), message);
	}

	/**
	 * Example: "x.y.ReceivingRetrieval" gives "ReceivingRetrieval". A name with no dot is kept
	 * whole, since lastIndexOf gives -1 and substring then starts at 0.
	 */
	private static String getTag(String loggerName) {
		if (loggerName == null) {
			return "WiFiMusic";
		}
		String tag = loggerName.substring(loggerName.lastIndexOf('.') + 1);
		return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}

	private static int getPriority(Level level) {
		// SEVERE maps to ERROR, WARNING to WARN and INFO to INFO. CONFIG, FINE and lower all map
		// to DEBUG, so VERBOSE is never used.
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return Log.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return Log.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return Log.INFO;
		} else {
			return Log.DEBUG;
		}
	}

	/**
	 * Nothing is buffered, so flush and close have nothing to do.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
