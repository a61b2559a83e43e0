/*
 * Wraps a date-time reply: the constructor passes the hex payload through
 * DataTypeConverter.hexStringToString once, and the getter and setter then read or replace that
 * stored text.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class DateTimeResponse implements IResponse{
    String datetimeResponse;

    public DateTimeResponse(String kpcResponse) {
        datetimeResponse = DataTypeConverter.hexStringToString(kpcResponse);
    }

    public String getDatetimeResponse() {
        return datetimeResponse;
    }

    public void setDatetimeResponse(String datetimeResponse) {
        this.datetimeResponse = datetimeResponse;
    }
}
