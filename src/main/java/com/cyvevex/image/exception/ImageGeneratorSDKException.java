package com.cyvevex.image.exception;

/**
 * This class represents a generic exception raised by the SDK.
 */
public class ImageGeneratorSDKException extends Exception {

	private int errorCode;
	/**
	 * getCause is overridden to read this field, so a cause given through initCause is not what
	 * getCause returns.
	 */
	private Throwable cause;

	/**
	 * Constructor of the class.
	 * 
	 * @param errorCode
	 *            Error code relative to the exception (See the list of errors)
	 * @param cause
	 *            Origin of the exception.
	 */
	public ImageGeneratorSDKException(int errorCode, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
	}

	/**
	 * Constructor of the class.
	 * 
	 * @param errorCode
	 *            Error code relative to the exception (See the list of errors)
	 */
	public ImageGeneratorSDKException(int errorCode) {
		// With no cause, getCause returns null.
		this(errorCode, null);
	}

	/**
	 * Return the error code.
	 * 
	 * @return int
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the error code.
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Gets the cause of this exception. Can be null.
	 * 
	 * @return the cause of this exception.
	 */
	@Override
	public synchronized Throwable getCause() {
		return cause;
	}

	/**
	 * Sets the cause for this exception.
	 * 
	 * @param cause
	 */
	public synchronized void setCause(Throwable cause) {
		this.cause = cause;
	}

	/**
	 * Method which return the string description of the error code.
	 * 
	 * @return string
	 */
	public String getErrorMessage() {
		// Only the numeric code is included; for example, code -5006 gives "Error: -5006".
		return "Error: " + errorCode;
	}
}
