/*
 * Stand-in for the expansion-file downloader library: starts the download service and turns its
 * messages into IDownloaderClient calls on the UI thread.
 */
package com.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	static final int MSG_STATE_CHANGED = 10;
	static final int MSG_PROGRESS = 11;
	static final String EXTRA_PENDING_INTENT = "EPI";
	static final String EXTRA_TOTAL = "total";
	static final String EXTRA_PROGRESS = "progress";

	/**
	 * Starts the service when this package's expansion files still have to be fetched, which the
	 * caller has found out; the pending intent is what the service's notification opens.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Always starts the service and answers DOWNLOAD_REQUIRED. The library's version first
		// checks the recorded download state and the files, and can answer NO_DOWNLOAD_REQUIRED
		// without starting anything.
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
					else if (msg.what == MSG_PROGRESS)
						client.onDownloadProgress(new DownloadProgressInfo(msg.getData().getLong(EXTRA_TOTAL), msg.getData().getLong(EXTRA_PROGRESS)));
				}
			});
			private final ServiceConnection m_Connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean m_Bound;

			@Override
			public void connect(Context context) {
				m_Bound = context.bindService(new Intent(context, serviceClass), m_Connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context context) {
				if (m_Bound)
					context.unbindService(m_Connection);
				m_Bound = false;
			}

			@Override
			public Messenger getMessenger() {
				return m_Messenger;
			}
		};
	}
}
