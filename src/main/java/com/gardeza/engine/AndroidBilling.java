/*
 * Base store with no-op purchase and lifecycle hooks, used when no store is configured; subclasses
 * override these hooks and report outcomes through buyResult.
 */
package com.gardeza.engine;

public class AndroidBilling {

	public KissEngineActivity activity;

	public AndroidBilling(KissEngineActivity activity) {
		this.activity = activity;
	}

	/**
	 * Hands the result to the native engine on the game thread, not on the thread that delivered
	 * it.
	 */
	public void buyResult(String pid, String result) {
		final String sendPID = pid;
		final String sendResult = result;
		activity.runOnGameThread(new Runnable() {
			public final void run() {
				KissEngineRenderer.nativeIAPFinished(sendPID, sendResult);
			}});
	}

	public void buy(String pid) {
	}

	public void restore() {
	}

	public int available() {
		return 0;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

}
