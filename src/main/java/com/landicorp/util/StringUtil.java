package com.landicorp.util;

import java.util.List;

/**
 * Conversions between byte lists, arrays, hex text and PCM samples.
 */
public class StringUtil {

    public static byte[] ByteList2byteArray(List<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /**
     * @param withSpace true puts a space between bytes, e.g. "02 44"; false gives "0244"
     */
    public static String byte2HexStr(byte[] data, boolean withSpace) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (withSpace && i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 16-bit PCM samples to bytes, low byte first as in a .pcm/.wav file.
     */
    public static byte[] shortArrayToByteArray(short[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) data[i];
            out[2 * i + 1] = (byte) (data[i] >> 8);
        }
        return out;
    }

    /**
     * True for digits with an optional decimal part, e.g. "12" or "12.50"; false for null, an
     * empty string, a sign, spaces or any other character.
     */
    public static boolean isNumber(String str) {
        return str != null && str.matches("[0-9]+(\\.[0-9]+)?");
    }
}
