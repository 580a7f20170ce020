package com.g5e;

import android.app.Activity;

/**
 * A local notification object that the native engine asks for.
 */
public class KDNativeNotification {
	protected final Activity m_Activity;
	protected final int m_NativeHandle;

	public KDNativeNotification(Activity activity, int nativeHandle) {
		m_Activity = activity;
		m_NativeHandle = nativeHandle;
	}

	/** Nothing schedules a notification, so none is pending. */
	public static Object[] queryScheduledNotifications(Activity activity) {
		// A new empty array on each call, never null, so callers can read its length directly.
		return new Object[0];
	}
}
