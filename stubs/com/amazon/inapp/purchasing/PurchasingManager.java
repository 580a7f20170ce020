/*
 * Stand-in for Amazon's in-app purchasing service, a billing service that is not rebuilt here:
 * it answers unpaid. A registered observer hears onSdkAvailable (sandbox mode), a purchase is
 * answered FAILED with no receipt, and purchase updates carry no receipts; answers arrive on the
 * UI thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class PurchasingManager {
	private static BasePurchasingObserver s_Observer;
	private static int s_RequestCount;

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void registerObserver(final BasePurchasingObserver observer) {
		s_Observer = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	private static String nextRequestId() {
		return "request-" + (++s_RequestCount);
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = s_Observer;
		if (observer != null) {
			post(new Runnable() {
				public void run() {
					observer.onPurchaseResponse(new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED));
				}
			});
		}
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = nextRequestId();
		final BasePurchasingObserver observer = s_Observer;
		if (observer != null) {
			post(new Runnable() {
				public void run() {
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(Collections.<Receipt>emptySet()));
				}
			});
		}
		return requestId;
	}
}
