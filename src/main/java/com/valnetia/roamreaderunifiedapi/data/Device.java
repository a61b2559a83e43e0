package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader found by a search or chosen for activateDevice. Two devices are equal when type, link
 * and identifier match, so a reader found twice is one map key.
 */
public class Device {

    private DeviceType deviceType;
    private CommunicationType connectionType;
    private String name;
    private String identifier;

    /**
     * @param identifier the Bluetooth address, or a fixed label for an audio-jack reader
     */
    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Device))
            return false;
        Device other = (Device) obj;
        return deviceType == other.deviceType && connectionType == other.connectionType
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * String.valueOf(deviceType).hashCode() + String.valueOf(connectionType).hashCode())
                + (identifier == null ? 0 : identifier.hashCode());
    }

    @Override
    public String toString() {
        return deviceType + "," + connectionType + "," + name + "," + identifier;
    }
}
