package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/** This class contains the information regarding updating the
 * CSR certificate data block by block.
 */
public class CSRCertUpdation implements IRequest {
	private String blockNo;
	private String csrData;

	/** This method is used to get the block number.
	 * @return Block number to upload.
	 */
	public String getBlockNo() {
		return blockNo;
	}

	/** This method is used to set the block number,
	 * stored as two little-endian bytes in hex.
	 * @param blockNumber Block number
	 */
	public void setBlockNo(String blockNumber) {
		// Throws NumberFormatException for null or non-numeric text. Only the low 16 bits survive,
		// low byte first: 258 (0x0102) becomes "0201", and 65536 wraps to "0000".
		int blockNo = Integer.valueOf(blockNumber);
		blockNumber = DataTypeConverter.byteArrayToHexString(new byte[] {
				(byte) (blockNo), (byte) (blockNo >> 8) });
		this.blockNo = blockNumber;
	}

	/**
	 * This method is used to get the CSR Data to be sent
	 * @return CSR data.
	 */
	public String getCsrData() {
		return csrData;
	}

	/**
	 * This method is used to set the CSR Data to be sent.
	 * @param csrData CSR data.
	 */
	public void setCsrData(String csrData) {
		this.csrData = csrData;
	}

}
