package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class NFCKeyStoreResponse implements IResponse {

    /**
     * NFC Store response
     */
    String nfcResponse;

    /**
     * Instantiates a new NFC Response.
     *
     * @param kpcResponse Kpc response
     */
    public NFCKeyStoreResponse(String kpcResponse) {
        System.out.println("response data: " + kpcResponse);
        // An empty reply is recorded as "0". Any other reply is kept as received, without hex
        // decoding, and a null reply throws.
        if(kpcResponse.equalsIgnoreCase(""))
            nfcResponse = "0";
        else
            nfcResponse = kpcResponse;
        System.out.println("nfc response data: " + kpcResponse);
    }

    /**
     * Gets response.
     *
     * @return response
     */
    public String getNfcResponse() {
        return nfcResponse;
    }

}
