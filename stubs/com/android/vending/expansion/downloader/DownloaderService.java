/*
 * Stand-in for the expansion-file downloader library's download service. Downloading needs the
 * licence server's leave, and the licence server's stand-in here always refuses: the service
 * reports STATE_FAILED_UNLICENSED and fetches nothing.
 */
package com.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Unlike the library's service, which checks the licence and then downloads the expansion files,
 * this one never contacts a server and never reaches downloading or completed; it only stores
 * flags and sends state changes to the client messenger.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";
	private int m_State = IDownloaderClient.STATE_IDLE;
	private int m_Flags;
	private Messenger m_Client;

	private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_SET_FLAGS:
					m_Flags = msg.arg1;
					Log.i(TAG, "setDownloadFlags(" + m_Flags + ")");
					break;
				case DownloaderServiceMarshaller.MSG_CONTINUE:
					Log.i(TAG, "requestContinueDownload()");
					startDownload();
					break;
				case DownloaderServiceMarshaller.MSG_PAUSE:
					Log.i(TAG, "requestPauseDownload()");
					setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
					m_Client = msg.replyTo;
					setState(m_State);
					break;
			}
		}
	});

	/** The licence server's stand-in: it refuses every request. */
	private boolean isLicensed() {
		return false;
	}

	private void startDownload() {
		setState(IDownloaderClient.STATE_CONNECTING);
		if (!isLicensed())
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int state) {
		m_State = state;
		if (m_Client != null) {
			try {
				m_Client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startDownload();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_Messenger.getBinder();
	}
}
