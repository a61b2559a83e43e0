/*
 * Callback contract that receives a device identifier and a raw response string.
 */
package service;

public interface IMPOS {

	public void onReturnDongleId(String dongleId);

	public void onResponse(String responseString);
}
