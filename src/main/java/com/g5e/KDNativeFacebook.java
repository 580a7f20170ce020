package com.g5e;

import android.app.Activity;

/**
 * The Facebook object that the native engine asks for with its application id.
 */
public class KDNativeFacebook {
	protected final Activity m_Activity;
	protected final int m_NativeHandle;
	protected final String m_AppId;

	/**
	 * Keeps the activity, handle and id as given; none of them is checked.
	 */
	public KDNativeFacebook(Activity activity, int nativeHandle, String appId) {
		m_Activity = activity;
		m_NativeHandle = nativeHandle;
		m_AppId = appId;
	}
}
