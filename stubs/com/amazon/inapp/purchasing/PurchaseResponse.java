/*
 * Stand-in for Amazon's in-app purchasing service: the answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String m_RequestId;
	private final Receipt m_Receipt;
	private final PurchaseRequestStatus m_Status;

	public PurchaseResponse(String requestId, Receipt receipt, PurchaseRequestStatus status) {
		m_RequestId = requestId;
		m_Receipt = receipt;
		m_Status = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return m_Status;
	}

	public Receipt getReceipt() {
		return m_Receipt;
	}

	@Override
	public String toString() {
		return "PurchaseResponse [requestId=" + m_RequestId + ", status=" + m_Status + ", receipt=" + m_Receipt + "]";
	}
}
