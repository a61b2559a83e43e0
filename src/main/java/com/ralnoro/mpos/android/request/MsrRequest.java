package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.text.DecimalFormat;

/**
 * This Class is used to represent the MSR request.
 */
public class MsrRequest implements IRequest {

	/**
	 * Defaults to 0 until set. No range is enforced here.
	 */
	private int timeOut;

	private String amount;

	/**
	 * This method is used to get the timeout for the MSR request.
	 * @return Timeout.
	 */
	public int getTimeOut() {
		return timeOut;
	}
	
	/**
	 * This method is used to set the timeout for the MSR request.
	 * 
	 * @param timeOut Timeout.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

  /**
   * This method is used to get the Amount formatted
   * with two decimals for the corresponding transaction.
   * @return Amount as text.
   */
	public String getAmount() {
		return amount;
	}

	/**
	 * This method is used to set the Amount
	 * @param amount Amount, stored with two decimals.
	 */
	public void setAmount(double amount) {
		// Takes a double but stores text with two decimals: 12.5 becomes "12.50". Separator
		// symbols follow the default locale.
		DecimalFormat df = new DecimalFormat("0.00");
		df.setMinimumFractionDigits(2);
		this.amount = df.format(amount);
		System.out.println("Amount in double msr request: "+this.amount);
	}

}
