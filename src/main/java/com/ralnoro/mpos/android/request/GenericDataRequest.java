/*
 * Holds a timeout string and an amount that is normalised to two decimal places when set.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.text.DecimalFormat;

/**
 * This Class represents a generic data request with a timeout and an amount.
 */
public class GenericDataRequest implements IRequest {
	
	String timeOut;
	
	String amount;

	public String getTimeOut() {
		return timeOut;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		
		// Non-numeric input throws NumberFormatException. For example, "5" becomes "5.00" and
		// "3.456" becomes "3.46". The decimal separator follows the default locale.
		double Amount=Double.parseDouble(amount);
		DecimalFormat df = new DecimalFormat("0.00");
		df.setMinimumFractionDigits(2);
	    this.amount = df.format(Amount);
	    System.out.println("Amount in double: GenericDataRequest"+this.amount);
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}
	
}
