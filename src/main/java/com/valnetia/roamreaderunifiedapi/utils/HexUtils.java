package com.valnetia.roamreaderunifiedapi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hex conversions for the reader commands and replies.
 */
public class HexUtils {

    /**
     * "FF0A" gives [0xFF, 0x0A]; the hex string must have an even length.
     */
    public static byte[] convertHexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static List<Byte> hexToByteList(String hex) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : convertHexToByteArray(hex)) {
            list.add(b);
        }
        return list;
    }

    /**
     * Lower-case hex, e.g. [0xC0, 0x03] gives "c003".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Big-endian, unsigned bytes: [0x01, 0x2C] gives 300.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
