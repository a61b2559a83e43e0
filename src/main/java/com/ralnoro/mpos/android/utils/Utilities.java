/*
 * Holds process-wide constants and mutable static fields shared across the library, including the
 * version string that LogUtils.write puts in front of each message.
 */
package com.ralnoro.mpos.android.utils;

import com.ralnoro.android.usbserial.driver.UsbSerialPort;

public class Utilities {

    public static final int BT_PAIR_REQUEST = 1;
    public static final int SITE_PHOTO_REQUEST = 2;
    public static final int GROUP_PHOTO_REQUEST = 3;
    public static final int INSTALL_KEYCHAIN_CODE = 4;
    public static final int INSTALL_CSRKEY_CODE=5;
    public static final String BT_MAC_KEY = "MAC";
    public static final String BT_ADPTER = "BT_ADPTER";
    public static final String BT_DEVICE = "BT_DEVICE";
    /**
     * Read only through getLibVersion; changing it changes the prefix of every line LogUtils.write
     * logs.
     */
    private static String libVersion = "1.0.00.024";
    public static UsbSerialPort dPort;
    public static boolean usb_bt=true;
    public static boolean mPermission=false;
    public static boolean UsborBtConnected=false;
    public static boolean infiniteLoop=false;

    public static String getLibVersion() {
        return libVersion;
    }
}
