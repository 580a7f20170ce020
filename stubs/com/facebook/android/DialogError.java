/*
 * Stand-in for the Facebook SDK: an error in a Facebook dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
