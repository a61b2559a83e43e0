/*
 * Enumerates supported reader families, each paired with a fixed display label.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Supported device types
 */
public enum DeviceType {
    G4x("G4x/G5x"),
    G2x("G2x/G3x"),
    RP100x("RP1xx"),
    RP350x("RP3xx"),
    RP750x("RP7xx");

    /**
     * Set only by the constructor; e.g. RP350x holds "RP3xx".
     */
    private String displayName;

    DeviceType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
