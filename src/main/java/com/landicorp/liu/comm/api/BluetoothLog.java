package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Log output of the Bluetooth link, passed on to android.util.Log.
 */
public class BluetoothLog
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		Log.e(tag, msg, tr);
	}
}
