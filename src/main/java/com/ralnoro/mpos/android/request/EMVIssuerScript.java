/*
 * Carries five string values for an issuer script request, each with a plain getter and setter. No
 * setter converts or validates, so a getter returns exactly what its setter was given.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class EMVIssuerScript implements IRequest {

	/**
	 * All five fields start null and stay null until their setter is called; the setters may be
	 * called in any order.
	 */
	private String issuerScript71;
	private String issuerScript72;
	private String issuerAuthenticationData;
	private String authorizationResponseCode;
	private String authorizationCode;
	public String getIssuerScript71() {
		return issuerScript71;
	}
	public void setIssuerScript71(String issuerScript71) {
		this.issuerScript71 = issuerScript71;
	}

	public String getIssuerScript72() {
		return issuerScript72;
	}
	public void setIssuerScript72(String issuerScript72) {
		this.issuerScript72 = issuerScript72;
	}
	public String getIssuerAuthenticationData() {
		return issuerAuthenticationData;
	}
	public void setIssuerAuthenticationData(String issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}
	public String getAuthorizationResponseCode() {
		return authorizationResponseCode;
	}
	public void setAuthorizationResponseCode(String authorizationResponseCode) {
		this.authorizationResponseCode = authorizationResponseCode;
	}
	public String getAuthorizationCode() {
		return authorizationCode;
	}
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
	
}
