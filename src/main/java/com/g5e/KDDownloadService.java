package com.g5e;

import com.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that downloads this game's expansion files.
 */
public class KDDownloadService extends DownloaderService {
}
