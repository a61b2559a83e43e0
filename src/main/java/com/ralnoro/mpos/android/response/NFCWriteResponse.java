package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc NFCWrite Response Command
 */
public class NFCWriteResponse implements IResponse {

    /**
     * NFC uID
     */
    String uID;

    /**
     * NFC Card Type
     */
    String cardType;

    /**
     * Instantiates a new NFC Response.
     *
     * @param kpcResponse Kpc response
     */
    public NFCWriteResponse(String kpcResponse) {
        Log.i("Before Conversion Response", "Write response  :" + kpcResponse + " Length is "
                + kpcResponse.length());
        kpcResponse = DataTypeConverter.hexStringToString(kpcResponse);
        Log.i("NFC Write Response", "NFC read response  :" + kpcResponse + " Length is " + kpcResponse.length());
        // The decoded reply must hold at least two "|"-separated fields, UID then card type; fewer
        // throws ArrayIndexOutOfBoundsException.
        String[] responseData = kpcResponse.split("\\|");
        // Both fields are hex-encoded again, so the getters return hex even though the separator
        // is found in the decoded text.
        uID = DataTypeConverter.stringToHexString(responseData[0]);
        cardType = DataTypeConverter.stringToHexString(responseData[1]);

        System.out.println("hexstring :" + uID + ", ct :" + cardType);
    }

    /**
     * Gets uID.
     *
     * @return uID
     */
    public String getuID() {
        return uID;
    }

    /**
     * Sets uID.
     *
     * @param uID uID
     */
    public void setuID(String uID) {
        this.uID = uID;
    }

    /**
     * Gets cardType.
     *
     * @return cardType
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * Sets card type.
     *
     * @param cardType Card type
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
