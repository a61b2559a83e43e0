package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.nio.charset.StandardCharsets;

/**
 * Magnetic track 1 (format B): [%]BPAN^NAME^YYMM service code, discretionary data[?LRC].
 */
class Track1Data {

    private final String pan;
    private final String cardHolderName;
    private final String expiryDate;

    private Track1Data(String pan, String cardHolderName, String expiryDate) {
        this.pan = pan;
        this.cardHolderName = cardHolderName;
        this.expiryDate = expiryDate;
    }

    /**
     * @param trackHex the track's ASCII characters in hex
     * @return null for a null track, one not in format B, or one without PAN, name and expiry date
     */
    static Track1Data parse(String trackHex) {
        if (trackHex == null)
            return null;
        try {
            String track = new String(HexUtils.convertHexToByteArray(trackHex), StandardCharsets.US_ASCII);
            if (track.startsWith("%"))
                track = track.substring(1);
            int end = track.indexOf('?');
            if (end >= 0)
                track = track.substring(0, end);
            String[] fields = track.split("\\^", -1);
            if (fields.length < 3 || !fields[0].startsWith("B") || fields[0].length() < 2 || fields[2].length() < 4)
                return null;
            return new Track1Data(fields[0].substring(1), fields[1].trim(), fields[2].substring(0, 4));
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

    String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * YYMM, as on the track.
     */
    String getExpiryDate() {
        return expiryDate;
    }
}
