package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;

import java.util.HashMap;

/**
 * Kpc Generic Data Response Command
 */
public class GenericDataResponse implements IResponse {

    /**
     * The Data type of the response
     */
    public String type;

    /**
     * MSR data related tags
     */
    public String msrTrackData;
    public String msrKsn;
    public String msrPan;

    /**
     * NFC data related tags
     */
    public String nfcData;
    public String nfcKsn;
    public String nfcPan;

    /**
     * EMV data hex string and it's corresponding map
     */
    public String emvData;
    /**
     * Keys are tag hex with a leading DF replaced by 00, and values are hex. A repeated tag keeps
     * the last value. The getter returns this map itself.
     */
    HashMap<String, String> keyTagValue = new HashMap<String, String>();

    /**
     * FPR data related tags
     */
    public String mobileAadharNum;
    public String fprData;
    private String fprKsn;

    /**
     * Serial number tags
     */
    public String serialNumber;

    /**
     * Layout: two hex characters of data type, then the payload, then 62 hex characters of device
     * serial information.
     */
    public GenericDataResponse(String kpcResponse) {
        try {
            String dataType = kpcResponse.substring(0,2);
            String dataValue = kpcResponse.substring(2,kpcResponse.length()-62);
            // The 62 trailing hex characters decode to 31 characters, the only length that is
            // turned into a serial number.
            String serialInfo = DataTypeConverter.hexStringToString(kpcResponse.substring(kpcResponse.length()-62));
            LogUtils.write("GenericDataResponse",serialInfo);
            if (serialInfo.length() == 31) {
                // The serial is "KT", the 4 characters before the last "(", and the last 9
                // characters. Other lengths leave serialNumber null.
                int index = serialInfo.lastIndexOf("(");
                serialNumber = "KT" + serialInfo.substring(index - 4, index) + serialInfo.substring(serialInfo.length() - 9);
            }

            LogUtils.write("GenericDataResponse",serialNumber);

            if (dataType.equalsIgnoreCase("01")) {
                type = "msr";
                // Card payloads end with 40 hex characters: a 20-character KSN followed by 20
                // characters that decode to a 10-character PAN.
                msrTrackData = dataValue.substring(0, dataValue.length() - 40);
                msrKsn = dataValue.substring(dataValue.length() - 40, dataValue.length() - 20);
                maskMsrPan(DataTypeConverter.hexStringToString(dataValue.substring(msrTrackData.length() + 20)));
            } else if (dataType.equalsIgnoreCase("02")) {
                type = "nfc";
                nfcData = dataValue.substring(0, dataValue.length() - 40);
                nfcKsn = dataValue.substring(dataValue.length() - 40, dataValue.length() - 20);
                maskNfcPan(DataTypeConverter.hexStringToString(dataValue.substring(nfcData.length() + 20)));
            } else if (dataType.equalsIgnoreCase("04")) {
                type = "icc";
                // The whole payload is TLV data. Parsing consumes emvData, so it ends empty and
                // only the map keeps the values.
                emvData = dataValue;
                parseTlvs();
            } else if (dataType.equalsIgnoreCase("03")) {
                type = "fpr";
                // The first 4 hex characters encode the decimal length of the number in
                // characters; a length of 10 spans the next 20 hex characters.
                int mobileNumLen = Integer
                        .parseInt(DataTypeConverter.hexStringToString(dataValue.substring(0, 4)));
                mobileAadharNum = DataTypeConverter.hexStringToString(dataValue.substring(4,
                        4 + (2 * mobileNumLen)));
                fprKsn = dataValue.substring(dataValue.length() - 18);
                fprData = dataValue.substring(4 + (2 * mobileNumLen), dataValue.length() - 18);
            } else if (dataType.equalsIgnoreCase("05")) {
                // Fallback replies use the same layout as magnetic-stripe ones.
                type = "fallback";
                msrTrackData = dataValue.substring(0, dataValue.length() - 40);
                msrKsn = dataValue.substring(dataValue.length() - 40, dataValue.length() - 20);
                maskMsrPan(DataTypeConverter.hexStringToString(dataValue.substring(msrTrackData.length() + 20)));

            }
        }catch(Exception exception){
            // A malformed reply is only logged. Fields not yet reached stay null, and type may
            // already be set.
            Log.i("Generic Data Response: ","Exception");
        }
    }

    /**
     * Separate out Tag and value from TLV kpc response.
     *
     */
    private void parseTlvs() {
        // Each pass removes one TLV from the front of emvData. The loop stops once it is empty,
        // and a failed pass empties it.
        do {
            parseTlv(getEmvData());
        } while (getEmvData().length() > 0);
    }

    /**
     * Gets FPR ksn.
     *
     * @return the fpr ksn
     */
    public String getFprksn() {
        return fprKsn;
    }

    /**
     * Sets FPR ksn.
     *
     * @param fprksn the fpr ksn
     */
    public void setFprksn(String fprksn) {
        this.fprKsn = fprksn;
    }

    /**
     * Reads one TLV from the front of responseData and stores the remainder back into emvData.
     */
    private void parseTlv(String responseData) {
        try {
            String tagType;
            String tagLen;
            String tagValue;
            int tagLenBytes;
            if (responseData.length() > 0) {
                byte b = DataTypeConverter.hexStringToByte(responseData.substring(0, 2));
                // Low five bits all set mean a two-byte tag, so the length starts after 4 hex
                // characters instead of 2.
                if ((b & 31) == 31) {
                    tagType = responseData.substring(0, 4);
                    int valueLength = (int) Long.parseLong(responseData.substring(4, 6), 16);
                    // A first length byte above 127 gives, in its low seven bits, the count of
                    // length bytes that follow it.
                    if (valueLength > 127) {
                        int lenBytes = valueLength & 0x7F;
                        tagLen = responseData.substring(6, 6 + 2 * lenBytes);
                        tagLenBytes = 6 + 2 * lenBytes;
                    } else {
                        tagLen = responseData.substring(4, 6);
                        tagLenBytes = 6;
                    }
                } else {
                    tagType = responseData.substring(0, 2);
                    int valueLength = (int) Long.parseLong(responseData.substring(2, 4), 16);
                    if (valueLength > 127) {
                        int lenBytes = valueLength & 0x7F;
                        tagLen = responseData.substring(4, 4 + 2 * lenBytes);
                        tagLenBytes = 4 + 2 * lenBytes;
                    } else {
                        tagLen = responseData.substring(2, 4);
                        tagLenBytes = 4;
                    }
                }
                if(tagType.substring(0,2).equalsIgnoreCase("df")){
                    tagType = "00" + tagType.substring(2);
                }
                // The length counts bytes; doubling gives hex characters, so "0A" takes 20
                // characters of value.
                int tagValueLength = (int) (2 * Long.parseLong(tagLen, 16));
                tagValue = responseData.substring(tagLenBytes, tagLenBytes + tagValueLength);
                responseData = responseData.substring(tagLenBytes + tagValueLength);
                setEmvData(responseData);
                keyTagValue.put(tagType, tagValue);
            }
        }catch(Exception ex){
            LogUtils.write("Tag", "Error processing the TLV");
            // drop the unparsable remainder so parseTlvs() terminates
            setEmvData("");
        }
    }

    /**
     * Gets KPC Device Serial Num.
     *
     * @return serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets KPC Device Serial Num
     *
     * @param serialNumber
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Gets mobile aadhar number data.
     *
     * @return mobile aadhar number data
     */
    public String getMobileAadharNum() {
        return mobileAadharNum;
    }

    /**
     * Sets mobile aadhar number data.
     *
     * @param mobileAadharNum mobile aadhar number data
     */
    public void setMobileAadharNum(String mobileAadharNum) {
        this.mobileAadharNum = mobileAadharNum;
    }

    /**
     * Gets Finger Print data.
     *
     * @return FingerPrint data
     */
    public String getFprData() {
        return fprData;
    }

    /**
     * Sets Finger Print data.
     *
     * @param fprData the fpr data
     */
    public void setFprData(String fprData) {
        this.fprData = fprData;
    }

    /**
     * Gets type of data.
     *
     * @return type of data
     */
    public String getType() {
        return type;
    }

    /**
     * Sets type of data.
     *
     * @param type the type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets Track data.
     *
     * @return the track data
     */
    public String getMsrTrackData() {
        return msrTrackData;
    }

    /**
     * Sets Track data.
     *
     * @param msrTrackData the track data
     */
    public void setMsrTrackData(String msrTrackData) {
        this.msrTrackData = msrTrackData;
    }

    /**
     * Gets ksn.
     *
     * @return the ksn
     */
    public String getMsrKsn() {
        return msrKsn;
    }

    /**
     * Sets ksn.
     *
     * @param ksn the ksn
     */
    public void setMsrKsn(String ksn) {
        this.msrKsn = ksn;
    }

    /**
     * Gets MSR Pan.
     *
     * @return the pan
     */
    public String getMsrPan() {
        return msrPan;
    }

    /**
     * Masks the Pan returned value.
     *
     * @param pan Pan data
     */
    private void maskMsrPan(String pan) {
        // Keeps the first 6 characters, inserts 9 asterisks and keeps the rest: "1234567890"
        // becomes "123456*********7890". Shorter input throws, which lands in the constructor's
        // catch.
        this.msrPan = pan.substring(0,6) + "*********" + pan.substring(6);
    }

    /**
     * Gets NFC data.
     *
     * @return the nfc data
     */
    public String getNfcData() {
        return nfcData;
    }

    /**
     * Sets NFC data.
     *
     * @param ksn the nfc data
     */
    public void setNfcData(String ksn) {
        this.nfcData = ksn;
    }

    /**
     * Gets Emv data.
     *
     * @return the emv data
     */
    private String getEmvData() {
        return emvData;
    }

    /**
     * Sets emv data.
     *
     * @param emvData the emv data
     */
    private void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    /**
     * Gets Tag-Value map
     *
     * @return the key value
     */
    public HashMap<String, String> getKeyTagValue() {
        return keyTagValue;
    }

    /**
     * Gets NFC Ksn data.
     *
     * @return the ksn
     */
    public String getNfcKsn() {
        return nfcKsn;
    }

    /**
     * Sets NFC Ksn data.
     *
     * @param ksn
     */
    public void setNfcKsn(String ksn) {
        this.nfcKsn = ksn;
    }

    /**
     * Gets NFC Pan.
     *
     * @return the pan
     */
    public String getNfcPan() {
        return nfcPan;
    }

    /**
     * Masks the NFC Pan returned value.
     *
     * @param pan Pan data
     */
    private void maskNfcPan(String pan) {
        this.nfcPan = pan.substring(0,6) + "*********" + pan.substring(6);
    }
}
