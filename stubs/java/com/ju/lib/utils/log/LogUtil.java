// Stand-in for the maker's logging library, which no registry serves: writes to android.util.Log.
package com.ju.lib.utils.log;

import android.util.Log;

public class LogUtil {
	public static void d(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
