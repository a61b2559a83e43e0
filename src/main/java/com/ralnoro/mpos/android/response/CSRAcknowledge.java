package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc CSRAcknowledgement Response Command
 */
public class CSRAcknowledge implements IResponse {

    /**
     * The Ack
     */
    private String acknowledge;

    /**
     * Instantiates a new CSR Ack.
     *
     * @param ack the ack
     */
    public CSRAcknowledge(String ack) {
        // Decoded from hex on construction, so the stored value, and anything passed to the
        // setter, is plain text rather than hex.
        acknowledge = DataTypeConverter.hexStringToString(ack);
    }

    /**
     * Gets ack.
     *
     * @return the ack
     */
    public String getAcknowledge() {
        return acknowledge;
    }

    /**
     * Sets ack.
     *
     * @param ack the ack
     */
    public void setAcknowledge(String ack) {
        this.acknowledge = ack;
    }
}
