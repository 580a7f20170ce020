/*
 * Stand-in for the expansion-file downloader library: what a client asks of the download service.
 */
package com.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void setDownloadFlags(int flags);

	void requestContinueDownload();

	void requestPauseDownload();

	/** Gives the service the messenger that it reports to. */
	void onClientUpdated(Messenger clientMessenger);
}
