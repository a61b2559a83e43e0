package com.ralnoro.mpos.android.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text conversions for frames. Hex output is upper case, since command codes and tags
 * are looked up as upper-case strings. Text maps one character to one byte (ISO-8859-1).
 */
public class DataTypeConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(byteToHexString(b));
        }
        return builder.toString();
    }

    public static String byteToHexString(byte b) {
        return "" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
    }

    public static byte hexStringToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hexStringToByte(hex.substring(2 * i, 2 * i + 2));
        }
        return bytes;
    }

    public static String hexStringToString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    public static String stringToHexString(String text) {
        return byteArrayToHexString(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
