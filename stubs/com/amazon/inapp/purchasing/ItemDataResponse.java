/*
 * Stand-in for Amazon's in-app purchasing service: the answer to an item data request.
 */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final ItemDataRequestStatus m_Status;

	public ItemDataResponse(ItemDataRequestStatus status) {
		m_Status = status;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return m_Status;
	}
}
