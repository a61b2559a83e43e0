/*
 * Holds a cancel reply from the device, stored as the result of
 * DataTypeConverter.hexStringToString on the hex payload given to the constructor.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CancelResponse implements IResponse {

    String data;

    public CancelResponse(String kpcResponse) {
        data = DataTypeConverter.hexStringToString(kpcResponse);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
