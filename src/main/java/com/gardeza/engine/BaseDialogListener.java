/*
 * Default Facebook dialog callbacks: both error kinds are written to the engine log and
 * stack-traced, and cancel is ignored, so subclasses supply only the remaining callbacks.
 */
package com.gardeza.engine;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
		Kiss.Log("Facebook error: %s", e.getMessage());
		e.printStackTrace();
	}

	public void onError(DialogError e) {
		Kiss.Log("Facebook D error: %s", e.getMessage());
		e.printStackTrace();
	}

	public void onCancel() {
	}
}
