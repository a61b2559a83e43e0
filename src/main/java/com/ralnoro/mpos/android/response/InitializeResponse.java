package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc Initialize Response Command
 */
public class InitializeResponse implements IResponse{

    /**
     * The Kpc Information
     */
    String initializeData;

    /**
     * The Device Id
     */
    String posId;

    /**
     * The Device Name
     */
    String deviceName;

    /**
     * Instantiates a new Kpc Response.
     *
     * @param kpcResponse Kpc response
     */
    public InitializeResponse(String kpcResponse) {
        // The whole decoded reply, trimmed of surrounding whitespace, becomes the device id. No
        // field splitting happens here.
        initializeData = DataTypeConverter.hexStringToString(kpcResponse).trim();
        setPosId(initializeData);
    }

    /**
     * Gets Device Id
     *
     * @return Device Id
     */
    public String getPosId() {
        return posId;
    }

    /**
     * Sets Device Id
     *
     * @param posId  Device Id
     */
    public void setPosId(String posId) {
        this.posId = posId;
    }

    /**
     * Gets Device name
     *
     * @return Device Name
     */
    public String getDeviceName() {
        // deviceName is never set by the constructor, so this returns null until setDeviceName is
        // called.
        return deviceName;
    }

    /**
     * Sets Device name
     *
     * @param deviceName device Name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
