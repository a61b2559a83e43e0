package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;

/**
 * Kpc DeviceInfo Response Command
 */
public class DeviceInfoResponse implements IResponse {

    /**
     * Device Name
     */
    private String deviceName;

    /**
     * Unique Serial Number
     */
    private String serialNum;

    /**
     * Firmware version
     */
    private String firmwareVersion;

    /**
     * Board Version
     */
    private String bspVersion;

    /**
     * SGTIN
     */
    private String sgtin;

    /**
     * Instantiates a new DeviceInfo Response.
     *
     * @param kpcResponse Kpc response
     */
    public DeviceInfoResponse(String kpcResponse) {
        // The decoded reply is pipe-separated in the order name, SGTIN, firmware version, board
        // version. The SGTIN field is kept raw and also reduced to a serial number.
        String[] responseData = DataTypeConverter.hexStringToString(kpcResponse).split("\\|", -1);
        if (responseData.length >= 4) {
            deviceName = responseData[0];
            firmwareVersion = responseData[2];
            bspVersion = responseData[3];
            sgtin = responseData[1];
            setSerialNum(responseData[1]);
        }
    }

    /**
     * Gets DeviceInfo device name.
     *
     * @return Device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets Serial Number.
     *
     * @return Device unique Serial Number
     */
    public String getSerialNum() {
        return serialNum;
    }

    /**
     * Sets Serial Number.
     *
     * @param sgtin  Serial Number
     */
    public void setSerialNum(String sgtin) {
        try {
            String identifier;
            // A 38-character SGTIN gives a 15-character serial: a 3-character prefix chosen by
            // characters 4-17, then the 3 characters at 22-24, then the 9 from 29 onward.
            if (sgtin.length() == 38) {
                String mnemonicId = sgtin.substring(4, 18);
                String versionId = sgtin.substring(22, 25);
                String partitionId = sgtin.substring(29);
                if (mnemonicId.equalsIgnoreCase("08908003800028")) {
                    identifier = "K02";
                } else if (mnemonicId.equalsIgnoreCase("08908003800011")) {
                    identifier = "K01";
                } else if (mnemonicId.equalsIgnoreCase("08908003800035")) {
                    identifier = "K03";
                } else {
                    // Unrecognised values fall back to the K02 prefix.
                    identifier = "K02";
                }
                this.serialNum = identifier + versionId + partitionId;
            } else if (sgtin.length() == 31) {
                int keyIndex = sgtin.lastIndexOf("(");
                this.serialNum = "KT" + sgtin.substring(keyIndex - 4, keyIndex) + sgtin.substring(sgtin.length() - 9);
            }
        } catch (Exception e) {
            LogUtils.write("DeviceInfo", "failed to get Device info");
        }
    }

    /**
     * Gets firmware version.
     *
     * @return firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Gets bsp version.
     *
     * @return bsp version
     */
    public String getBspVersion() {
        return bspVersion;
    }

    /**
     * Gets SGTIN.
     *
     * @return SGTIN
     */
    public String getSgtin() {
        return sgtin;
    }
}
