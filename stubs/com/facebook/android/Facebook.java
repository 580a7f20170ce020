/*
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: nobody signs in.
 * Every call is logged (tag "Facebook"); authorize and dialog tell their listener that nothing
 * was done (onCancel), the session is never valid, and logout and the token calls do nothing.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class Facebook {
	private static final String TAG = "Facebook";
	private final String m_AppId;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
	}

	public Facebook(String appId) {
		m_AppId = appId;
		Log.i(TAG, "Facebook(" + appId + ")");
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Log.i(TAG, "authorize(" + m_AppId + ", " + Arrays.toString(permissions) + ")");
		// Called at once, before authorize returns; the SDK instead answers later, when its
		// sign-in dialog ends.
		listener.onCancel();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i(TAG, "dialog(" + m_AppId + ", " + action + ", " + parameters + ")");
		listener.onCancel();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "authorizeCallback(" + requestCode + ", " + resultCode + ")");
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	public String logout(Context context) {
		Log.i(TAG, "logout()");
		return "true";
	}

	public boolean isSessionValid() {
		return false;
	}
}
