package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class PinRequest implements IRequest {

	/**
	 * Stored as given. Nothing here checks that it holds four digits or that the PIN format is one
	 * the device accepts.
	 */
	private String last4DigitPan;
	private String pinFormat;

	/**
	 * This method is used to get the last four digits of the pan number.
	 * @return Last four digits of the pan number.
	 */

	public String getLast4DegitPan() {
		return last4DigitPan;
	}

	/**
	 * This method is used to set the last four digits of the pan number.
	 * @param last4DegitPan Last four digits of the pan number.
	 */

	public void setLast4DegitPan(String last4DegitPan) {
		this.last4DigitPan = last4DegitPan;
	}

	/**
	 * This method is used to get the PIN format.
	 * @return PIN format.
	 */
	public String getPinFormart() {
		return pinFormat;
	}

	/**
	 * This method is used to set the PIN format.
	 * @param pinFormart PIN format.
	 */

	public void setPinFormart(String pinFormart) {
		this.pinFormat = pinFormart;
	}

}
