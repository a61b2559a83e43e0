package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc KeyInjection Response Command
 */
public class KeyInjectorResponse implements IResponse {

    /**
     * The device Key
     */
    private String remoteKey;

    /**
     * The Block counter
     */
    private String blockNum;

    /**
     * Sets remote key.
     *
     * @param key The key data
     */
    public void setRemoteKey(String key) {
        remoteKey = key;
    }

    /**
     * Gets remote key.
     *
     * @return the remote key
     */
    public String getRemoteKey() {
        return remoteKey;
    }

    /**
     * Sets block num.
     *
     * @param blkNum the blk num
     */
    public void setBlockNum(String blkNum) {
        // Turns a decimal counter into two bytes, low byte first, written as hex; "258" gives
        // bytes 0x02 0x01. Only the low 16 bits survive, and non-numeric text throws
        // NumberFormatException.
        if (! blkNum.isEmpty()) {
            int blkNumber = Integer.valueOf(blkNum);
            byte[] blkByte = new byte[] {(byte)blkNumber, (byte)(blkNumber >> 8)};
            blkNum = DataTypeConverter.byteArrayToHexString(blkByte);
        } else {
            // Empty input stays empty.
            blkNum = "";
        }
        this.blockNum = blkNum;
    }

    /**
     * Gets block num.
     *
     * @return the block num
     */
    public String getBlockNum() {
        return blockNum;
    }
}
