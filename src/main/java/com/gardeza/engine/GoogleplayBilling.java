/*
 * Adapts the robotmedia billing library to the engine's store interface. The constructor gives the
 * library a salt and a public key, registers an observer and starts a billing-support check. buy
 * and restore then send requests whose outcomes reach that observer. The observer maps each
 * purchase state or response code to one of "purchased", "cancelled" or "error" and forwards it
 * through buyResult to the native engine.
 */
package com.gardeza.engine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONObject;

public class GoogleplayBilling extends AndroidBilling {

	AbstractBillingObserver billingObserver;

	public GoogleplayBilling(KissEngineActivity activity) {
		super(activity);

		BillingController.setDebug(true);

		BillingController.setConfiguration(new BillingController.IConfiguration() {

			@Override
			public byte[] getObfuscationSalt() {
				return new byte[] {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
				};
			}

			@Override
			public String getPublicKey() {
				// Returned unchanged when the manifest meta-data gives no key or cannot be read.
				String DEFAULT_PUBLIC_KEY = "YOUR_PUBLIC_KEY";
				
				String KEY = DEFAULT_PUBLIC_KEY;

				// a key given in the application meta-data overrides the default one
				try {
					ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;
					if (bundle != null) {
						// The meta-data entry named <package>.STORE_CONFIG holds a JSON string
						// such as {"RSA_KEY":"..."}, and its RSA_KEY field replaces the default.
						Object value = bundle.get(activity.getPackageName() + ".STORE_CONFIG");
						if (value != null) {
							JSONObject json = new JSONObject(value.toString());
							String RSA_KEY = json.getString("RSA_KEY");
							if (RSA_KEY != null) {
								KEY = RSA_KEY;
							}
						}
					}
				} catch (Throwable t) {
				}

				// Any failure above, such as a missing package, malformed JSON or an absent
				// RSA_KEY field (getString throws for that), leaves the default key in place.
				return KEY;
			}

		});

		billingObserver = new AbstractBillingObserver(activity) {

			@Override
			public void onBillingChecked(boolean supported) {
				Kiss.Log("onBillingChecked: %d", supported ? 1 : 0);
			}

			@Override
			public void onSubscriptionChecked(boolean supported) {
				Kiss.Log("onSubscriptionChecked: %d", supported ? 1 : 0);
			}

			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				Kiss.Log("onPurchaseStateChanged(%s, %s)", itemId, state.toString());
				// Only PURCHASED and CANCELLED get their own result; every other state is reported
				// as "error".
				switch (state) {
					case PURCHASED:
						buyResult(itemId, "purchased");
						break;
					case CANCELLED:
						buyResult(itemId, "cancelled");
						break;
					default:
						buyResult(itemId, "error");
						break;
				}
			}

			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				Kiss.Log("onRequestPurchaseResponse(%s, %s)", itemId, response.toString());
				switch (response) {
					// RESULT_OK sends nothing here, because success is reported only once the
					// purchase state changes to PURCHASED.
					case RESULT_OK:
						break;
					case RESULT_USER_CANCELED:
						buyResult(itemId, "cancelled");
						break;
					default:
						buyResult(itemId, "error");
						break;
				}
			}

			@Override
			public void onTransactionsRestoreFailed() {
				// A restore failure carries no item id, so a fixed marker string is sent as the
				// pid.
				buyResult("<restore error>", "error");
			}

		};

		BillingController.registerObserver(billingObserver);

		// Starts the support check at construction; its answer is only logged, by
		// onBillingChecked.
		BillingController.checkBillingSupported(activity);
	}

	public void buy(String pid) {
		Kiss.Log("Google Play buy: %s", pid);
		BillingController.requestPurchase(activity, pid);
	}

	public void onStart() {
	}

	public void restore() {
		Kiss.Log("Google Play restore");
		BillingController.restoreTransactions(activity);
	}

	public int available() {
		// Asks the library again on every call, and any status other than SUPPORTED yields 0.
		BillingController.BillingStatus res = BillingController.checkBillingSupported(activity);
		return res == BillingController.BillingStatus.SUPPORTED ? 1 : 0;
	}

}
