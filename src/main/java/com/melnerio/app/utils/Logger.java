/*
 * Sends app log messages to Crashlytics. The short overloads default to INFO priority and the tag
 * "Melnerio", and the Throwable overload also writes to logcat and forwards the exception.
 */
package com.melnerio.app.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {
	public static void log(int priority, String source, String msg) {
		Crashlytics.log(priority, source, msg);
	}
	
	public static void log(String source, String msg) {
		Logger.log(Log.INFO, source, msg);
	}
	
	public static void log(String msg) {
		Logger.log(Log.INFO, "Melnerio", msg);
	}
	
	/**
	 * Always writes to logcat at error level, whatever the priority. Only INFO, WARN, ERROR and
	 * ASSERT (priorities above DEBUG) reach Crashlytics, as one prefixed line: for example WARN,
	 * "Net", "slow" becomes "[W] Net: slow".
	 */
	public static void log(int priority, String source, String msg, Throwable ex) {
		Log.e(source, msg, ex);
		
		if (priority > Log.DEBUG) {
			String finalMsg = buildMessage(priority, source, msg);
			
			Crashlytics.log(finalMsg);
			
			if (ex != null) {
				Crashlytics.logException(ex);
			}
		}
	}
	
	private static final String buildMessage(int priority, String source, String msg) {
		StringBuilder sb = new StringBuilder();
		// A priority outside the six Log levels gets no tag, so the line starts with the source or
		// the message.
		switch (priority) {
		case Log.ASSERT:
			sb.append("[A] ");
			break;
		case Log.ERROR:
			sb.append("[E] ");
			break;
		case Log.WARN:
			sb.append("[W] ");
			break;
		case Log.INFO:
			sb.append("[I] ");
			break;
		case Log.DEBUG:
			sb.append("[D] ");
			break;
		case Log.VERBOSE:
			sb.append("[V] ");
			break;
		}
		
		if (source != null) {
			sb.append(source).append(": ");
		}
		
		if (msg != null) {
			sb.append(msg);
		}
		
		return sb.toString();
	}
}
