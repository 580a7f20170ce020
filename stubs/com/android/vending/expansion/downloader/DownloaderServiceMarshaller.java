/*
 * Stand-in for the expansion-file downloader library: sends a client's requests to the download
 * service as messages.
 */
package com.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Unlike the library, which also offers CreateStub for the service side, only the client proxy
 * exists here; DownloaderService decodes these codes itself.
 */
public class DownloaderServiceMarshaller {
	static final int MSG_SET_FLAGS = 1;
	static final int MSG_CONTINUE = 2;
	static final int MSG_PAUSE = 3;
	static final int MSG_CLIENT_UPDATED = 4;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg1, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg1, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_FLAGS, flags, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_PAUSE, 0, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}
