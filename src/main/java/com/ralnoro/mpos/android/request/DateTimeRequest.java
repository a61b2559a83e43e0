package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * This Class is used to represent the Datetime request.
 */
public class DateTimeRequest implements IRequest {

	/**
	 * Kept as given. No date format is parsed or checked here.
	 */
	String dtime;

	/**
	 * This method is used to get the date time.
	 * 
	 * @return Date time.
	 */
	public String getDtime() {
		return dtime;
	}

	/**
	 * This method is used to set the date time.
	 * 
	 * @param dtime
	 *            Date time.
	 */

	public void setDtime(String dtime) {
		this.dtime = dtime;
	}

}
