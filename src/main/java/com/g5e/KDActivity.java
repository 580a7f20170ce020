package com.g5e;

/**
 * Base of KDNativeActivity.
 */
public class KDActivity extends KDBaseActivity {
	/** Implemented by views that know when they have something to show. */
	public interface ReadyToShowHint {
		/**
		 * True once the view has content worth showing.
		 */
		boolean isReadyToShow();
	}
}
