/*
 * Checked exception carrying an integer code, which is kept for getReturnErrorCode and also
 * written into the message text.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

public class UtilitiesSDKException extends Exception {

	private final int returnErrorCode;

	public UtilitiesSDKException(int returnErrorCode) {
		super("Utilities SDK error " + returnErrorCode);
		this.returnErrorCode = returnErrorCode;
	}

	public int getReturnErrorCode() {
		return returnErrorCode;
	}
}
