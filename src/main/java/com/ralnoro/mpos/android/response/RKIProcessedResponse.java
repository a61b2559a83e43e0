/*
 * Holds an RKI reply as text decoded from the hex string it arrives in, readable and replaceable
 * through its getter and setter.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class RKIProcessedResponse implements IResponse {

    private String rkiResponse;

    public RKIProcessedResponse(String rData) {

        rkiResponse = DataTypeConverter.hexStringToString(rData);

    }

    public String getRKI_Response() {
        return rkiResponse;
    }

    public void setRKI_Response(String rkiResponse) {
        this.rkiResponse = rkiResponse;
    }
}
