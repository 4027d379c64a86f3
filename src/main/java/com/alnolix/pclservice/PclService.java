package com.alnolix.pclservice;

import android.app.Service;
import android.util.Log;

/**
 * Base of the terminal link service, with the logger its threads use.
 */
public abstract class PclService extends Service {

	/**
	 * Logs to android.util.Log. The format is applied only when arguments are given, so a message
	 * that carries a stack trace with '%' in it is logged as it is.
	 */
	public static class PclLog {

		private static String text(String format, Object... args) {
			return (args == null || args.length == 0) ? format : String.format(format, args);
		}

		public static void d(String tag, String format, Object... args) {
			Log.d(tag, text(format, args));
		}

		public static void i(String tag, String format, Object... args) {
			Log.i(tag, text(format, args));
		}

		public static void w(String tag, String format, Object... args) {
			Log.w(tag, text(format, args));
		}

		public static void e(String tag, String format, Object... args) {
			Log.e(tag, text(format, args));
		}
	}
}
