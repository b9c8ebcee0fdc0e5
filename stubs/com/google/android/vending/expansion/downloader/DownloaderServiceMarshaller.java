// Stand-in for the Play expansion-file downloader (stubs/): carries a client's requests to the service as messages.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class DownloaderServiceMarshaller {
	private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	private static final int MSG_REQUEST_CLIENT_UPDATE = 4;

	private DownloaderServiceMarshaller() { }

	/** The client's side: each request becomes a message to the service's messenger. */
	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Object obj) {
				try {
					service.send(Message.obtain(null, what, arg, 0, obj));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override public void requestPauseDownload() { send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null); }
			@Override public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null); }
			@Override public void setDownloadFlags(int flags) { send(MSG_SET_DOWNLOAD_FLAGS, flags, null); }
			@Override public void onClientUpdated(Messenger client) { send(MSG_REQUEST_CLIENT_UPDATE, 0, client); }
		};
	}

	/** The service's side: a messenger that hands each message to the service on the main thread. */
	public static IStub CreateStub(final IDownloaderService target) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUEST_PAUSE_DOWNLOAD: target.requestPauseDownload(); break;
				case MSG_REQUEST_CONTINUE_DOWNLOAD: target.requestContinueDownload(); break;
				case MSG_SET_DOWNLOAD_FLAGS: target.setDownloadFlags(msg.arg1); break;
				case MSG_REQUEST_CLIENT_UPDATE: target.onClientUpdated((Messenger) msg.obj); break;
				}
			}
		});
		return new IStub() {
			@Override public Messenger getMessenger() { return messenger; }
			@Override public void connect(Context c) { }
			@Override public void disconnect(Context c) { }
		};
	}
}
