package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * Kpc Acknowledge Response Command
 */
public class Acknowledge implements IResponse {

    /**
     * Kpc Acknowledge
      */
    private String acknowledge;

    /**
     * Instantiates a new Acknowledge.
     *
     * @param responseData hex encoded response data
     */
    public Acknowledge(String responseData) {
        // The device sends the acknowledgement as hex-encoded text. It is decoded here, so the
        // getter returns plain text and the setter expects plain text too.
        acknowledge = DataTypeConverter.hexStringToString(responseData);
    }

    /**
     * Gets KPC Acknowledgement.
     *
     * @return the acknowledge
     */
    public String getAcknowledge() {
        return acknowledge;
    }

    /**
     * Sets KPC Acknowledgement.
     *
     * @param acknowledge the acknowledge
     */
    public void setAcknowledge(String acknowledge) {
        this.acknowledge = acknowledge;
    }
}
