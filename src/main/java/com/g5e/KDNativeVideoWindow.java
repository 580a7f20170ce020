/*
 * Plays video for a native object identified by a handle. setURL chooses the source: strings
 * containing "://" are loaded as URIs, and anything else is opened as an asset through the owning
 * context. Completion, playback errors and stop() all report to native code through
 * kdHandlePlaybackFinished. A bold centred caption sits at the bottom of the screen; realize()
 * adds both views to the activity, and destroy() removes them and zeroes the handle.
 */
package com.g5e;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

public class KDNativeVideoWindow extends KDVideoView implements KDVideoView.DataSourceProvider, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	protected KDNativeContext m_NativeContext;
	protected int m_NativeHandle;
	protected String m_URL;
	protected TextView m_TextView;
	/**
	 * Set when window focus is lost, so that playback resumes on regaining focus only if it was
	 * running before.
	 */
	protected boolean m_WasPlayingWhenFocusLost;

	public KDNativeVideoWindow(KDNativeContext _context, int _nativeHandle) {
		super(_context.m_Activity);
		m_NativeContext = _context;
		m_NativeHandle = _nativeHandle;
		setZOrderMediaOverlay(true);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		// Empty until setURL is called.
		m_URL = new String();
		m_TextView = new TextView(getContext());
		m_TextView.setGravity(Gravity.CENTER);
		m_TextView.setTextColor(Color.WHITE);
		m_TextView.setTypeface(null, Typeface.BOLD);
		// Sets the text size in scaled pixels: 32 on tablet displays, 18 otherwise.
		m_TextView.setTextSize((KDUtils.isTabletDisplay(getContext()))?32f:18f);
		m_TextView.setShadowLayer(2f, 0f, 0f, Color.BLACK);
	}

	public void realize() {
		Activity window = (Activity) getContext();
		window.addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Added after the video view, so the caption is layered above it.
		window.addContentView(m_TextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));					
		requestFocus();
	}

	public void destroy() {
		((ViewGroup)getParent()).removeView(m_TextView);
		((ViewGroup)getParent()).removeView(this);
		// Later key, touch or completion callbacks pass 0 to native code instead of the old
		// handle.
		m_NativeHandle = 0;
	}

	public String getURL() {
		return m_URL;
	}

	public void setURL(String _url) {
		m_URL = _url;
		// Registers this object, so its setDataSource below supplies the player's source.
		setVideoDataSource(this);
	}

	public String getText() {
		return m_TextView.getText().toString();
	}

	public void setText(String _text) {
		m_TextView.setText(_text);
	}

	public int getPlaybackTime() {
		return getCurrentPosition();
	}

	public void play() {
		start();
	}

	public void stop() {
		stopPlayback();
		// The finish is reported through onCompletion(null) on KDUtils.asyncExec, not inside this
		// call.
		KDUtils.asyncExec(new Runnable() {
			public void run() {
				onCompletion(null);
			}
		});
	}

	public void setDataSource(MediaPlayer _player) throws IOException, IllegalStateException, IllegalArgumentException, SecurityException {
		if (m_URL.indexOf("://") >= 0)
			_player.setDataSource(getContext(), Uri.parse(m_URL));
		else {
			AssetFileDescriptor fd = m_NativeContext.openAssetFd(m_URL);
			try {
				_player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// Safe to close once the player has been given the descriptor, offset and length,
				// and closed too when the player refuses them.
				fd.close();
			}
		}
	}

	public void onCompletion(MediaPlayer _player) {
		kdHandlePlaybackFinished(m_NativeHandle);
	}

	public boolean onError(MediaPlayer _player, int _what, int _extra) {
		// Errors are reported to native code as a normal finish; returning true marks the error
		// handled, so MediaPlayer does not also call onCompletion.
		onCompletion(_player);
		return true;
	}

	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		return (KDNativeWindow.processKeyDown(_keyCode, _event, m_NativeHandle));
	}

	@Override
	public boolean onTouchEvent(MotionEvent _event) {
		return KDNativeWindow.processTouchEvent(_event, m_NativeHandle, null);
	}


    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) {
            // Pauses only if playback was running, and keeps that fact for when focus returns.
            m_WasPlayingWhenFocusLost = isPlaying();
            if (m_WasPlayingWhenFocusLost)
                pause();
        } else if (m_WasPlayingWhenFocusLost) {
            start();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    static native void kdHandlePlaybackFinished(int pNativeObject);
}
