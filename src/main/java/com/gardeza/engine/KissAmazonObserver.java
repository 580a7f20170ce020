/*
 * Receives Amazon purchasing SDK callbacks for one AmazonBilling and turns them into engine
 * results through that billing's buyResult. It must be registered with PurchasingManager by
 * onStart before any response is delivered. Purchase responses map the request status to
 * "purchased", "error" or "restored". Purchase-update responses, answering restore, report at most
 * one restored SKU.
 */
package com.gardeza.engine;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Iterator;

class KissAmazonObserver extends BasePurchasingObserver {

	AmazonBilling billing;

	public KissAmazonObserver(AmazonBilling billing) {
		super(billing.activity);

		this.billing = billing;
	}

	private void buyResult(String pid, String result) {
		billing.buyResult(pid, result);
	}

	public void onStart() {
		PurchasingManager.registerObserver(this);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Kiss.Log("onPurchaseUpdatesResponse");
		// Only the first receipt is forwarded; any further receipts in the same response are not
		// reported.
		Iterator<Receipt> it = response.getReceipts().iterator();
		if (it.hasNext()) {
			Receipt r = it.next();
			Kiss.Log("SKU: %s", r.getSku());
			buyResult(r.getSku(), "restored");
		} else {
			// An empty receipt list is reported as "error" under a fixed marker pid.
			buyResult("<nothing restored>", "error");
		}
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Kiss.Log("onSdkAvailable(boolean isSandboxMode = %d)", isSandboxMode ? 1 : 0);
	}


	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		itemDataResponse.getItemDataRequestStatus();
		Kiss.Log("onItemDataResponse");
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

		PurchaseResponse.PurchaseRequestStatus prs = purchaseResponse.getPurchaseRequestStatus();

		// Stays empty when getReceipt() returns null, because the NullPointerException from the
		// chained calls below is caught, so the result is then sent with an empty pid.
		String pid = "";

		try {
			Kiss.Log("Response: #1 %s", purchaseResponse.toString());
			Kiss.Log("Response: #2 %s", purchaseResponse.getReceipt().toString());
			pid = purchaseResponse.getReceipt().getSku();
		} catch (NullPointerException e) {
			Kiss.Log("<null>");
		}

		Kiss.Log("onPurchaseResponse (%s)", pid);

		// prs is a single value, so at most one of these branches matches; ALREADY_ENTITLED is
		// reported as "restored" rather than as an error.
		if (prs == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			Kiss.Log("RESPONSE SUCCESSFUL ");
			buyResult(pid, "purchased");
		}

		if (prs == PurchaseResponse.PurchaseRequestStatus.FAILED) {
			Kiss.Log("RESPONSE FAILED ");
			buyResult(pid, "error");
		}

		if (prs == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
			Kiss.Log("RESPONSE INVALID_SKU ");
			buyResult(pid, "error");
		}

		if (prs == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
			Kiss.Log("RESPONSE ALREADY_ENTITLED ");
			buyResult(pid, "restored");
		}

	}

}
