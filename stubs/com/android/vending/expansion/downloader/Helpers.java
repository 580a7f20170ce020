/*
 * Stand-in for the expansion-file downloader library: where expansion files go, and the text of
 * each download state.
 */
package com.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
	/** The app's OBB folder. */
	public static String getSaveFilePath(Context context) {
		return context.getObbDir().getPath();
	}

	/** True when the file is in the OBB folder with exactly that size. */
	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(getSaveFilePath(context), fileName);
		if (file.exists()) {
			if (file.length() == fileSize)
				return true;
			if (deleteFileOnMismatch)
				file.delete();
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case IDownloaderClient.STATE_IDLE:
				return R.string.state_idle;
			case IDownloaderClient.STATE_FETCHING_URL:
				return R.string.state_fetching_url;
			case IDownloaderClient.STATE_CONNECTING:
				return R.string.state_connecting;
			case IDownloaderClient.STATE_DOWNLOADING:
				return R.string.state_downloading;
			case IDownloaderClient.STATE_COMPLETED:
				return R.string.state_completed;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				return R.string.state_paused_by_request;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				return R.string.state_paused_need_cellular_permission;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				return R.string.state_paused_wifi_disabled;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				return R.string.state_paused_roaming;
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
				return R.string.state_paused_network_setup_failure;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				return R.string.state_paused_sdcard_unavailable;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return R.string.state_failed_fetching_url;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				return R.string.state_failed_sdcard_full;
			default:
				return R.string.state_unknown;
		}
	}
}
