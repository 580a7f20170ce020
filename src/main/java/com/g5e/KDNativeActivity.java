package com.g5e;

import android.annotation.SuppressLint;

/**
 * Runs the native main loop by posting itself to m_Handler; each run does one yield step of the
 * native context.
 */
@SuppressLint("Registered")
public class KDNativeActivity extends KDActivity implements Runnable {
	protected KDNativeContext m_NativeContext;
	protected boolean m_IsActive = false;

	protected void resumeNative() {
		m_NativeContext.kdResumeNative();
		if (kdMainWindow() != null) {
			kdMainWindow().onFocusChanged(true);
		}
		// The loop may already be running (focus came back while resumed), so it is posted once.
		m_Handler.removeCallbacks(this);
		m_Handler.post(this);
	}

	protected void pauseNative() {
		if (kdMainWindow() != null) {
			kdMainWindow().onFocusChanged(false);
		}
		m_NativeContext.kdPauseNative();
		// Lets the native side handle the events still pending before the loop stops posting
		// itself.
		for (int events = m_NativeContext.kdEventsPendingNative(); events > 0; --events) {
			m_NativeContext.yield();
		}
		m_Handler.removeCallbacks(this);
	}

	KDNativeWindow kdMainWindow() {
		// The native window is expected to be the view with id MAIN_VIEW_ID; it is null until that
		// view exists.
		return (KDNativeWindow)findViewById(KDNativeContext.MAIN_VIEW_ID);
	}

	@Override
	public void run() {
		boolean firstRun = m_NativeContext == null;

		if (firstRun) {
			try {
				// The library is loaded and the context created on the first run only; if either
				// fails, the activity finishes.
				System.loadLibrary("main");
				m_NativeContext = new KDNativeContext(this);
				m_NativeContext.start();
			} catch (Throwable t) {
				m_NativeContext = null;
				t.printStackTrace();
				finish();
				return;
			}
		}

		// If yield returns false the native side has ended, so the activity finishes.
		if (m_NativeContext.yield()) {
			if (firstRun) {
				// Right after the first start, the native side is put into whichever state matches
				// the current activity and focus state.
				if (m_IsActive && hasWindowFocus())
					resumeNative();
				else
					pauseNative();
			} else
				m_Handler.post(this);
		} else
			finish();
	}

	@Override
	protected void onDestroy() {
		if (m_NativeContext != null) {
			if (kdMainWindow() != null) {
				kdMainWindow().onDestroy();
			}
			// Lets the native side run until it stops before the context is stopped.
			while (m_NativeContext.yield())
				;
			m_NativeContext.stop();
		}
		super.onDestroy();
		System.runFinalizersOnExit(true);
		// The process is terminated so no native state is left over for the next launch.
		System.exit(0);
	}

	@Override
	protected void onResume() {
		m_IsActive = true;
		if (m_NativeContext != null && hasWindowFocus()) {
			resumeNative();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		m_IsActive = false;
		if (m_NativeContext != null)
			pauseNative();
		super.onPause();
		// When finishing, teardown runs asynchronously instead of waiting for the system
		// onDestroy.
		if (isFinishing()) {
			KDUtils.asyncExec(new Runnable() {
				@Override
				public void run() {
					onDestroy();
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		// The first run, which loads the native library, is delayed by one second after start;
		// once the context exists, resuming restarts the loop instead.
		m_Handler.removeCallbacks(this);
		if (m_NativeContext == null)
			m_Handler.postDelayed(this, 1000);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		if (focus && m_IsActive && m_NativeContext != null)
			resumeNative();
		super.onWindowFocusChanged(focus);
	}

	@Override
	public void onLowMemory() {
		if (m_NativeContext != null)
			m_NativeContext.kdLowMemNative();
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		if (m_NativeContext != null)
			m_NativeContext.kdLowMemNative();
		super.onTrimMemory(level);
	}
}
