/*
 * Sends purchase and restore requests to the Amazon purchasing SDK; answers arrive through the
 * KissAmazonObserver built here, which is registered once onStart runs.
 */
package com.gardeza.engine;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

public class AmazonBilling extends AndroidBilling {

	KissAmazonObserver observer;

	public AmazonBilling(KissEngineActivity activity) {
		super(activity);

		observer = new KissAmazonObserver(this);
	}

	public void buy(String pid) {
		Kiss.Log("Amazon buy: %s", pid);
		PurchasingManager.initiatePurchaseRequest(pid);
	}

	public void onStart() {
		observer.onStart();
	}

	public void restore() {
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	/**
	 * Always reports the store as usable, where the base class reports 0.
	 */
	public int available() {
		return 1;
	}

}
