/*
 * Stand-in for Amazon's in-app purchasing service: the receipt of a purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String m_Sku;

	public Receipt(String sku) {
		m_Sku = sku;
	}

	public String getSku() {
		return m_Sku;
	}

	@Override
	public String toString() {
		return "Receipt [sku=" + m_Sku + "]";
	}
}
