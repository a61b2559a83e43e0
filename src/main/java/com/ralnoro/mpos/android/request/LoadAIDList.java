package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.util.ArrayList;

/**
 * This class is used to represent the AID List.
 */

public class LoadAIDList implements IRequest {

	/**
	 * Starts as an empty list, so getList returns a non-null list unless setList is given null.
	 */
	ArrayList<AIDParameters> list = new ArrayList<AIDParameters>();

	/**
	 * This method is used to get the AID Parameters list.
	 * 
	 * @return List of AID parameters.
	 */

	public ArrayList<AIDParameters> getList() {
		return list;
	}

	/**
	 * This method is used to set the AID Parameters list.
	 * 
	 * @param list
	 *            AID Parameter List.
	 */
	public void setList(ArrayList<AIDParameters> list) {
		// Keeps the caller's list itself, so later changes to that list show here.
		this.list = list;
	}

}
