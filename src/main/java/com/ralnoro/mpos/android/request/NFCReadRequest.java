/*
 * Holds a timeout string and an amount for an NFC read, with the amount reformatted on set.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.text.DecimalFormat;

public class NFCReadRequest implements IRequest{
	String timeOut;
	
	String amount;

	public String getTimeOut() {
		return timeOut;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		
		// Same rule as the generic request: the text is parsed as a double and stored with exactly
		// two decimals, so "12" becomes "12.00".
		double Amount=Double.parseDouble(amount);
		DecimalFormat df = new DecimalFormat("0.00");
		df.setMinimumFractionDigits(2);
	    this.amount = df.format(Amount);
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}
	
}
