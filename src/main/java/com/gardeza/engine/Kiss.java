/*
 * Log formats its arguments and passes the text to the native engine; Log2 does the same
 * formatting but writes to Android logcat.
 */
package com.gardeza.engine;

import android.util.Log;

public class Kiss {

	public static void Log(String format, Object... objects) {
		String sendString = String.format(format, objects);
		KissEngineRenderer.nativeLog(sendString);
	}

	public static void Log2(String format, Object... objects) {
		Log.d("KissEngine2", String.format(format, objects));
	}
}
