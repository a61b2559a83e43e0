/*
 * Splits a PIN capture reply into a PIN block and a KSN by fixed position.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class PinResponse implements IResponse {

    private String pinBlock, pinKsn;

    public PinResponse(String pinData) {

        // The last 20 characters are the KSN and the rest the block: a 36-character input gives a
        // 16-character block, and input under 20 characters throws
        // StringIndexOutOfBoundsException.
        int ksnlen = pinData.length() - 20;
        pinBlock = pinData.substring(0, ksnlen);
        pinKsn = pinData.substring(ksnlen);
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }
}
