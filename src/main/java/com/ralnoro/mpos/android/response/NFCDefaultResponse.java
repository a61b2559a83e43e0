package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc NFCDefault Response Command
 */
public class NFCDefaultResponse implements IResponse {

    /**
     * NFC Response
     */
    String response;

    /**
     * Instantiates a new NFC Response.
     *
     * @param kpcResponse Kpc response
     */
    public NFCDefaultResponse(String kpcResponse) {
        System.out.println("Response for NFC default" + kpcResponse);
        // Stored as plain text decoded from hex. The raw hex is printed to standard output first.
        response = DataTypeConverter.hexStringToString(kpcResponse);
    }

    /**
     * Gets response.
     *
     * @return response
     */
    public String getResponse() {
        return response;
    }

    /**
     * Sets response.
     *
     * @param response response
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
