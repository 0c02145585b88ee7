// Stand-in for the old Facebook Android SDK's DialogError: a dialog that could not be completed
// (here: the request to the stand-in server failed).
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
