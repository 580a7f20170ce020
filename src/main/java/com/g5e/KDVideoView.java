/*
 * Wraps one MediaPlayer at a time in a SurfaceView: setVideoDataSource replaces the player, and
 * the surface callbacks attach the display whenever both the surface and a player exist. Playback
 * is asynchronous, so start() before preparation only records an intent that onPrepared carries
 * out. release() is the one place that drops the player, and it clears both flags with it, so any
 * later start, pause or position query acts as if nothing is loaded.
 */
package com.g5e;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A surface that plays through a MediaPlayer whose source a DataSourceProvider sets; a source
 * that can't be set is reported to the error listener.
 */
public class KDVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
	public interface DataSourceProvider {
		void setDataSource(MediaPlayer player) throws IOException, IllegalStateException, IllegalArgumentException, SecurityException;
	}

	/**
	 * Null until a source is set and again after release(); m_IsPrepared is only true while it is
	 * non-null.
	 */
	protected MediaPlayer m_Player;
	protected SurfaceHolder m_Holder;
	/**
	 * m_StartWhenPrepared holds a start() that came before onPrepared; pause() and release()
	 * cancel it.
	 */
	protected boolean m_IsPrepared, m_StartWhenPrepared;
	private MediaPlayer.OnCompletionListener m_OnCompletionListener;
	private MediaPlayer.OnErrorListener m_OnErrorListener;

	public KDVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		m_OnCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		m_OnErrorListener = listener;
	}

	public void setVideoDataSource(DataSourceProvider provider) {
		release();
		m_Player = new MediaPlayer();
		m_Player.setOnPreparedListener(this);
		// Listeners are read only here, so setOnCompletionListener or setOnErrorListener must be
		// called before setVideoDataSource to reach the current player.
		m_Player.setOnCompletionListener(m_OnCompletionListener);
		m_Player.setOnErrorListener(m_OnErrorListener);
		// With no surface yet, surfaceCreated attaches it later.
		if (m_Holder != null)
			m_Player.setDisplay(m_Holder);
		try {
			provider.setDataSource(m_Player);
			m_Player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// release() nulls m_Player, so the failed player is kept to be handed to the error
			// listener, already released.
			MediaPlayer player = m_Player;
			release();
			if (m_OnErrorListener != null)
				m_OnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void start() {
		if (m_IsPrepared)
			m_Player.start();
		else
			m_StartWhenPrepared = true;
	}

	public void pause() {
		m_StartWhenPrepared = false;
		if (isPlaying())
			m_Player.pause();
	}

	public void stopPlayback() {
		if (m_Player != null)
			m_Player.stop();
		release();
	}

	public boolean isPlaying() {
		// Asking an unprepared player would throw, so false is returned without asking.
		return m_IsPrepared && m_Player.isPlaying();
	}

	public int getCurrentPosition() {
		return m_IsPrepared ? m_Player.getCurrentPosition() : 0;
	}

	private void release() {
		if (m_Player != null)
			m_Player.release();
		m_Player = null;
		m_IsPrepared = m_StartWhenPrepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		m_IsPrepared = true;
		if (m_StartWhenPrepared)
			start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_Holder = holder;
		if (m_Player != null)
			m_Player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_Holder = null;
		if (m_Player != null)
			m_Player.setDisplay(null);
	}
}
