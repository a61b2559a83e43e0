package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/** This class contains the information regarding sending the firmware
 * to a specific block of the firmware version.
 */
public class UpdateFirmware implements IRequest {
	/**
	 * Public, so assigning the field directly skips the two-byte hex encoding done in
	 * setBlockNumber.
	 */
	public String blockNumber;
	public String firmwareData;

	/** This method is used to get the block number of
	 * the firmware.
	 * @return Block number to upload.
	 */
	public String getBlockNumber() {
		return blockNumber;
	}

	/** This method is used to set the block number,
	 * stored as two little-endian bytes in hex.
	 * @param blockNumber Block number
	 */
	public void setBlockNumber(String blockNumber) {
		// Throws NumberFormatException for null or non-numeric text. Low byte goes first: 1
		// becomes "0100", 258 becomes "0201", and values above 65535 wrap.
		int blockno = Integer.valueOf(blockNumber);
		blockNumber = DataTypeConverter.byteArrayToHexString(new byte[] {
				(byte) (blockno), (byte) (blockno >> 8) });
		this.blockNumber = blockNumber;
	}

	/**
	 * This method is used to get the Firmware Data to be sent
	 * @return Firmware data in Hex String format.
	 */
	public String getFirmwareData() {
		return firmwareData;
	}

	/**
	 * This method is used to set the Firmware Data to be sent.
	 * @param firmwareData Firmware data in hexString format.
	 */
	public void setFirmwareData(String firmwareData) {
		this.firmwareData = firmwareData;
	}

}
