/*
 * Holds a start block, an end block and a key store as strings. They are stored exactly as given,
 * with no parsing and no check on the order of the blocks.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCDefaultRequest implements IRequest {

	String startBlock;
	String endBlock;
	String keyStore;
	
	public String getStartBlock() {
		return startBlock;
	}
	public void setStartBlock(String startBlock) {
		this.startBlock = startBlock;
	}
	public String getEndBlock() {
		return endBlock;
	}
	public void setEndBlock(String endBlock) {
		this.endBlock = endBlock;
	}
	public String getKeyStore() {
		return keyStore;
	}
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}
}
