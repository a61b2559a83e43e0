/*
 * Splits an issuer script result reply into a script part and a TSI part, and keeps both as hex
 * strings.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

//  response handler for issuer script result

public class EMVIssuerScriptResult implements IResponse {

    private String issuerScriptResponse;
    private String tsiResponse;

    public String getTsiResponse() {
        return tsiResponse;
    }

    public void setTsiResponse(String tsiResponse) {
        this.tsiResponse = tsiResponse;
    }

    public EMVIssuerScriptResult(String kpcIsrResponse) {
        // Replies of three characters or fewer are kept raw as the script result with an empty
        // TSI. Longer replies must contain a '|' separator, or reading the second field throws
        // ArrayIndexOutOfBoundsException.
        if(kpcIsrResponse.length()>3){
            String[] isrResponseData = DataTypeConverter.hexStringToString(kpcIsrResponse).split("\\|", -1);
            issuerScriptResponse = DataTypeConverter.stringToHexString(isrResponseData[0]);
            tsiResponse = DataTypeConverter.stringToHexString(isrResponseData[1]);

        }else {
            issuerScriptResponse = kpcIsrResponse;
            tsiResponse = "";
        }
    }

    public String getIssuerScriptResponse() {
        return issuerScriptResponse;
    }

    public void setIssuerScriptResponse(String issuerScriptResponse) {
        this.issuerScriptResponse = issuerScriptResponse;
    }
}
