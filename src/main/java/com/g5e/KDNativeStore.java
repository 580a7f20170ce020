package com.g5e;

/**
 * The store object that the native engine asks for by provider name.
 */
public class KDNativeStore {
	protected final KDNativeContext m_NativeContext;
	protected final int m_NativeHandle;
	protected final String m_Provider;

	protected KDNativeStore(KDNativeContext context, int nativeHandle, String provider) {
		m_NativeContext = context;
		m_NativeHandle = nativeHandle;
		m_Provider = provider;
	}

	/**
	 * Every provider name gets this same class. The name is only stored, never checked.
	 */
	public static KDNativeStore create(KDNativeContext context, int nativeHandle, String provider) {
		return new KDNativeStore(context, nativeHandle, provider);
	}
}
