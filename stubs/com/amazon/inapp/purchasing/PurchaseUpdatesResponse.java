/*
 * Stand-in for Amazon's in-app purchasing service: the purchases made before, as receipts.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	private final Set<Receipt> m_Receipts;

	public PurchaseUpdatesResponse(Set<Receipt> receipts) {
		m_Receipts = receipts;
	}

	public Set<Receipt> getReceipts() {
		return m_Receipts;
	}
}
