/*
 * LandiResponse splits a raw reply into data bytes and a trailing two-byte status word. 9000 means
 * success, and any other word maps to an ErrorCode.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

import org.junit.Test;

/** The status word that ends every reader reply. */
public class LandiResponseTest {

    @Test
    public void statusWord9000IsSuccessAndTheRestIsData() {
        // The last two bytes, 90 00, are the status word. The two before them are the data.
        LandiResponse response = new LandiResponse(new byte[]{0x01, 0x02, (byte) 0x90, 0x00});

        assertTrue(response.isSuccess());
        assertArrayEquals(new byte[]{0x01, 0x02}, response.getData());
    }

    @Test
    public void otherStatusWordIsTheErrorCode() {
        // The status word C1 0B maps to CardBlocked, and the single byte before it is left as
        // data.
        LandiResponse response = new LandiResponse(new byte[]{0x01, (byte) 0xC1, 0x0B});

        assertFalse(response.isSuccess());
        assertEquals(ErrorCode.CardBlocked, response.getErrorCode());
        assertArrayEquals(new byte[]{0x01}, response.getData());
    }
}
