package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.nio.charset.StandardCharsets;

/**
 * Magnetic track 2: [;]PAN=YYMM service code, discretionary data[?LRC].
 */
class Track2Data {

    private final String pan;
    private final String expiryDate;

    private Track2Data(String pan, String expiryDate) {
        this.pan = pan;
        this.expiryDate = expiryDate;
    }

    /**
     * @param trackHex the track's ASCII characters in hex
     * @return null for a null or malformed track: no separator, no PAN or no full expiry date
     */
    static Track2Data parse(String trackHex) {
        if (trackHex == null)
            return null;
        try {
            String track = new String(HexUtils.convertHexToByteArray(trackHex), StandardCharsets.US_ASCII);
            if (track.startsWith(";"))
                track = track.substring(1);
            int end = track.indexOf('?');
            if (end >= 0)
                track = track.substring(0, end);
            int separator = track.indexOf('=');
            if (separator < 1 || track.length() < separator + 5)
                return null;
            return new Track2Data(track.substring(0, separator), track.substring(separator + 1, separator + 5));
        } catch (RuntimeException e) {
            return null;
        }
    }

    String getPan() {
        return pan;
    }

    String getLast4PanDigits() {
        return pan.length() > 4 ? pan.substring(pan.length() - 4) : pan;
    }

    /**
     * Track 2 holds no name.
     */
    String getCardHolderName() {
        return null;
    }

    /**
     * YYMM, as on the track.
     */
    String getExpiryDate() {
        return expiryDate;
    }
}
