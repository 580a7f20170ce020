package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

/**
 * Helpers shared by the activities and the native bridge.
 */
public class KDUtils {
	public static final boolean DEVELOPER_MODE = false;

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// A fresh object on each call, so callers may change it freely.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}

	/** Takes ownership of a file descriptor that native code opened. */
	public static ParcelFileDescriptor adoptParcelFd(int fd) {
		// From here on the returned object owns the descriptor. Closing it closes the fd, so
		// native code must not close the fd as well.
		return ParcelFileDescriptor.adoptFd(fd);
	}

	public static Intent intentForURL(String url) {
		// A null url makes Uri.parse throw.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** The application's meta-data value as text, null when it is missing. */
	public static String getMetaDataString(Activity activity, String name) {
		try {
			// metaData is null when the manifest declares none. toString turns number and boolean
			// values into text.
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Runs at once when called on the UI thread, else posts to it. */
	public static void runOnUiThread(Runnable runnable) {
		// Running inline means exceptions reach the caller, and the runnable runs ahead of tasks
		// already posted.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			asyncExec(runnable);
	}

	/** Always runs later on the UI thread. */
	public static void asyncExec(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static boolean isTabletDisplay(Context context) {
		// Size classes rise from small to xlarge, so large and xlarge screens both count as
		// tablets.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static class Base64 {
		public static String encodeToString(byte[] input, int flags) {
			return android.util.Base64.encodeToString(input, flags);
		}
	}
}
