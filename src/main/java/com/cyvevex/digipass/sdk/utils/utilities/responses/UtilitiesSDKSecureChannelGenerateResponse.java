/*
 * Immutable result of generating a secure-channel message. The public constructors fill either the
 * message or the cause, never both, and the unused one stays null. All of them go through the
 * private constructor. getCause is a plain getter, since the class is not a Throwable.
 */
package com.cyvevex.digipass.sdk.utils.utilities.responses;

public class UtilitiesSDKSecureChannelGenerateResponse {

	private final int returnCode;
	private final String secureChannelMessage;
	private final Throwable cause;

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode) {
		this(returnCode, null, null);
	}

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String secureChannelMessage) {
		this(returnCode, secureChannelMessage, null);
	}

	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, Throwable cause) {
		this(returnCode, null, cause);
	}

	private UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String secureChannelMessage, Throwable cause) {
		this.returnCode = returnCode;
		this.secureChannelMessage = secureChannelMessage;
		this.cause = cause;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getSecureChannelMessage() {
		return secureChannelMessage;
	}

	public Throwable getCause() {
		return cause;
	}
}
