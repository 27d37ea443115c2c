package com.quanotra.SmartEco.Util;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging facade over android.util.Log. Every message goes to the registered handlers; the default
 * handler writes it to the Android log and can be removed (release builds route the output
 * elsewhere).
 */
public final class Logger {

	/**
	 * Receives every message logged through this class.
	 */
	public interface LoggerHandler {
		void log(int priority, String tag, String msg, Throwable tr);
	}

	private static final LoggerHandler DEFAULT_HANDLER = new LoggerHandler() {
		@Override
		public void log(int priority, String tag, String msg, Throwable tr) {
			Log.println(priority, tag, tr != null ? (msg + "\n" + Log.getStackTraceString(tr)) : msg);
		}
	};

	private static final CopyOnWriteArrayList<LoggerHandler> sHandlers = new CopyOnWriteArrayList<LoggerHandler>();

	static {
		sHandlers.add(DEFAULT_HANDLER);
	}

	private Logger() {
	}

	public static void addHandler(LoggerHandler handler) {
		sHandlers.addIfAbsent(handler);
	}

	public static void removeDefaultHandler() {
		sHandlers.remove(DEFAULT_HANDLER);
	}

	private static void log(int priority, String tag, String msg, Throwable tr) {
		for (LoggerHandler handler : sHandlers) {
			handler.log(priority, tag, msg, tr);
		}
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		log(Log.WARN, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Log.ERROR, tag, msg, tr);
	}
}
