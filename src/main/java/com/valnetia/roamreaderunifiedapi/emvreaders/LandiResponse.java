package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

/**
 * A reader reply: the data, then a two-byte status word. 9000 is success; any other word is the
 * value of an ErrorCode. A reply shorter than the status word throws.
 */
class LandiResponse {

    private final byte[] data;
    private final int statusWord;

    LandiResponse(byte[] response) {
        if (response == null || response.length < 2)
            throw new IllegalArgumentException("reply without a status word");
        data = new byte[response.length - 2];
        System.arraycopy(response, 0, data, 0, data.length);
        statusWord = ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
    }

    boolean isSuccess() {
        return statusWord == 0x9000;
    }

    byte[] getData() {
        return data;
    }

    /**
     * Null for a status word that no ErrorCode carries.
     */
    ErrorCode getErrorCode() {
        return ErrorCode.getEnum(statusWord);
    }

    String getErrorMessage() {
        return String.format("%04X %s", statusWord, getErrorCode());
    }
}
