package com.bbpos.swiper;

/**
 * Stand-in for the swiper maker's CryptoUtil (com.bbpos.swiper SDK, not available), for
 * SwiperSettings, which nothing uses. Its settings file is hidden data: this stand-in decrypts
 * nothing.
 */
final class CryptoUtil {

    private CryptoUtil() {
    }

    static byte[] decrypt(byte[] key, byte[] data) {
        throw new UnsupportedOperationException("the swiper settings are hidden data and are not decrypted here");
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
