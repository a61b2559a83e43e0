/*
 * Track2Data.parse takes the hex of a track's ASCII and splits it at the '=' separator. The PAN
 * comes before the separator and the expiry from the four digits after it.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Magnetic track 2 as the swipe reply carries it: the track's ASCII in hex. */
public class Track2DataTest {

    private static String hex(String track) {
        StringBuilder hex = new StringBuilder();
        for (byte b : track.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void panAndExpiryAreReadAroundTheSeparator() {
        // From ";4761739001010010=2512…", the PAN is "4761739001010010", its last four digits are
        // "0010", and the four digits after '=' give the expiry "2512".
        Track2Data track = Track2Data.parse(hex(";4761739001010010=25122011143804400000?"));

        assertEquals("4761739001010010", track.getPan());
        assertEquals("0010", track.getLast4PanDigits());
        assertEquals("2512", track.getExpiryDate());
        // Track 2 carries no cardholder name, so the name is null.
        assertNull(track.getCardHolderName());
    }

    @Test
    public void trackWithoutSeparatorIsNotParsed() {
        // Without '=' there is nothing to split, so parse returns null instead of a track.
        assertNull(Track2Data.parse(hex(";4761739001010010?")));
    }
}
