package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.util.ArrayList;

/**
 * This class is used to represent the CA public key list.
 */
public class LoadPublicKeys implements IRequest {

	/**
	 * Starts as an empty list, so getList returns a non-null list unless setList is given null.
	 */
	ArrayList<CAPublicKey> list = new ArrayList<CAPublicKey>();

	/**
	 * This method is used to get the CAPublicKeys as a list.
	 * 
	 * @return List of CA Public Keys
	 */
	public ArrayList<CAPublicKey> getList() {
		return list;
	}

	/**
	 * This method is used to set the CA Public Keys
	 * 
	 * @param list
	 *            CA public Key List
	 */
	public void setList(ArrayList<CAPublicKey> list) {
		// Keeps the caller's list itself, so later changes to that list show here.
		this.list = list;
	}
}
