package com.ralnoro.android.usbserial.driver;

import java.io.IOException;

/**
 * A USB serial port as SerialInputOutputManager uses it: each call moves bytes and returns how
 * many moved; timeout is in milliseconds.
 */
public interface UsbSerialPort {

	public int read(byte[] dest, int timeoutMillis);

	public int write(byte[] src, int timeoutMillis) throws IOException;
}
