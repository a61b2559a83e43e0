/*
 * Keeps fingerprint capture data as the text that DataTypeConverter.hexStringToString returns for
 * the constructor's hex argument; the setter overwrites it with no conversion.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class FPR_Capture implements IResponse{
    String fprCaptureData;
    public FPR_Capture(String mResponseData) {
        fprCaptureData = DataTypeConverter.hexStringToString(mResponseData);
    }
    public String getFprCaptureData() {
        return fprCaptureData;
    }

    public void setFprCaptureData(String fprCaptureData) {
        this.fprCaptureData = fprCaptureData;
    }

}
