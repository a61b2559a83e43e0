/*
 * Parses an NFC read reply into UID, card type and card data, each held as hex text. The hex reply
 * is decoded to text, split on '|', and fields 0, 1 and 2 are re-encoded to hex; nfcData stays
 * null unless set.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class NFC_Read_Response implements IResponse {


    String nfcData,uID,cardData,cardType;


    public NFC_Read_Response(String rData) {
        rData = DataTypeConverter.hexStringToString(rData);
        // String.split drops trailing empty fields, so a decoded "a|b|" yields two parts and
        // reading index 2 throws ArrayIndexOutOfBoundsException.
        String[] splitDevrsp_bytes = rData.split("\\|");

        uID = DataTypeConverter.stringToHexString(splitDevrsp_bytes[0]);
        cardType = DataTypeConverter.stringToHexString(splitDevrsp_bytes[1]);
        cardData = DataTypeConverter.stringToHexString(splitDevrsp_bytes[2]);
        System.out.println("hexstring :"+uID+", ct :"+cardType+", cd :"+cardData);

    }

    public String getNfcData() {
        return nfcData;
    }

    public void setNfcData(String nfcData) {
        this.nfcData = nfcData;
    }

    public String getuID() {
        return uID;
    }

    public void setuID(String uID) {
        this.uID = uID;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }
}
