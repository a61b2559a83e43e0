/*
 * Computes a CRC-32 with java.util.zip.CRC32 and returns it as the hex of four bytes, most
 * significant first. getcrc32Checksum reads its trimmed input as hex digits, while check32Checksum
 * checksums the characters of the text itself by hex-encoding them first.
 */
package com.ralnoro.mpos.android.utils;

import java.util.zip.CRC32;

public class Crc32 {

    public String getcrc32Checksum(String aesPayload)
    {
        String crc32Value="";
        long checksum = 0;
        byte[] bt = DataTypeConverter.hexStringToByteArray(aesPayload.trim());

        CRC32 cr = new CRC32();
        cr.reset();
        cr.update(bt, 0, bt.length);
        checksum = cr.getValue();

        // The unsigned 32-bit value is cut high byte first, so 0x12345678 becomes bytes 12 34 56
        // 78.
        byte[] bytearr_res = { (byte) (checksum>>>24), (byte) (checksum >>>16) , (byte) (checksum >>>8), (byte) checksum };
        crc32Value=DataTypeConverter.byteArrayToHexString(bytearr_res);
       return crc32Value;
    }
    public String check32Checksum(String aesPayload)
    {
        String crc32Value="";
        long checksum = 0;
        System.out.println(DataTypeConverter.hexStringToByteArray(DataTypeConverter.stringToHexString(aesPayload.trim())));
        // Encoding to hex and back turns the text into its character bytes, so "AB" is checksummed
        // as two characters rather than as one byte.
        byte[] bt = DataTypeConverter.hexStringToByteArray(DataTypeConverter.stringToHexString(aesPayload.trim()));

        CRC32 cr = new CRC32();
        cr.reset();
        cr.update(bt, 0, bt.length);
        checksum = cr.getValue();

        byte[] bytearr_res = { (byte) (checksum>>>24), (byte) (checksum >>>16) , (byte) (checksum >>>8), (byte) checksum };
        crc32Value=DataTypeConverter.byteArrayToHexString(bytearr_res);
        System.out.println("crc32Value :"+crc32Value);
        return crc32Value;
    }
}
