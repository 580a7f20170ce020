/*
 * Stand-in for the Google Play in-app billing library: the answers to a billing request.
 */
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
	}
}
