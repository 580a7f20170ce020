/*
 * Stand-in for the Google Play in-app billing library: what BillingController tells its
 * observers.
 */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {
	protected Activity activity;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onSubscriptionChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public abstract void onTransactionsRestoreFailed();
}
