package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * Upper-case hex of reply data, e.g. a PAN padded with F.
 */
class HexFormatter {

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
