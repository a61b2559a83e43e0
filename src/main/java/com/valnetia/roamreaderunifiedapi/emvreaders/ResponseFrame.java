package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * A reply as the connection handler logs it.
 */
class ResponseFrame extends LandiResponse {

    ResponseFrame(byte[] frame) {
        super(frame);
    }

    boolean isError() {
        return !isSuccess();
    }

    String getResponseText() {
        return HexFormatter.toHex(getData());
    }
}
