/*
 * Wraps one Facebook session for KissEngineActivity, created with the app id from the activity's
 * "facebookappid" meta-data. login() and logout() set activity.isFacebookLogged to 1 and 0; a
 * cancelled login leaves it unchanged. The activity must forward onActivityResult so authorization
 * can finish, and onResume so the token gets extended.
 */
package com.gardeza.engine;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONObject;

/**
 * Facebook sign-in and posting for the engine's modules; keeps activity.isFacebookLogged current.
 */
public class KissEngineFacebook {

	KissEngineActivity activity;
	Facebook facebook;

	public KissEngineFacebook(KissEngineActivity activity) {
		this.activity = activity;
		facebook = new Facebook(activity.readMeta("facebookappid"));
	}

	public boolean isLogged() {
		return facebook.isSessionValid();
	}

	public void login() {
		// Asks for "publish_stream" so the feed posts below are allowed.
		facebook.authorize(activity, new String[] { "publish_stream" }, new BaseDialogListener() {
			public void onComplete(Bundle values) {
				Kiss.Log("Facebook login done");
				activity.isFacebookLogged = 1;
			}

			public void onCancel() {
				Kiss.Log("Facebook login cancelled");
			}
		});
	}

	public void logout() {
		facebook.logout(activity);
		activity.isFacebookLogged = 0;
	}

	public void post(final String ID, String link, String picture, String name, String description, String message, String actionLink) {
		Bundle params = new Bundle();
		params.putString("ref", ID);
		params.putString("link", link);
		params.putString("picture", picture);
		params.putString("name", name);
		params.putString("description", description);
		params.putString("message", message);
		// JSONObject.quote escapes quotes in the name and link, so a name such as A"B becomes
		// "A\"B" and the array stays valid JSON.
		params.putString("actions", "[{\"name\":" + JSONObject.quote(name) + ",\"link\":" + JSONObject.quote(actionLink) + "}]");
		facebook.dialog(activity, "feed", params, new BaseDialogListener() {
			public void onComplete(Bundle values) {
				Kiss.Log("Facebook post %s done", ID);
			}

			public void onCancel() {
				Kiss.Log("Facebook post %s cancelled", ID);
			}
		});
	}

	/**
	 * Without this forwarding the authorize listener in login() never completes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onResume() {
		facebook.extendAccessTokenIfNeeded(activity, null);
	}
}
