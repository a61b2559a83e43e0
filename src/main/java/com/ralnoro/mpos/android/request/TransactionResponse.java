/*
 * A plain bean of three text fields, each stored and returned as given, with no checks or
 * conversion.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * The host's transaction result sent to the device (2E02); RequestFactory joins the three fields
 * with "|".
 */
public class TransactionResponse implements IRequest {

	/**
	 * The fields are package-private and start as null, so any field whose setter was never called
	 * stays null.
	 */
	String authenticationCode;
	String responseCode;
	String responseMessage;

	public String getAuthenticationCode() {
		return authenticationCode;
	}

	public void setAuthenticationCode(String authenticationCode) {
		this.authenticationCode = authenticationCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
