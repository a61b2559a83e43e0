/*
 * Logging wrapper that writes info, warning, error and debug messages under the tag POS_SDK, each
 * gated by one static flag.
 */
package zenberel;

import android.util.Log;

public class TRACE {
	// Logging is only done while this is true
	private static Boolean isTesting = true;
	private static String appName = "POS_SDK";

	public static void i(String value){
		if(isTesting){
			Log.i(appName, value);
		}
	}
	
	public static void w(String warning){
		if(isTesting){
			Log.w(appName, warning);
		}
	}
	
	/**
	 * Logs only the exception's toString, not its stack trace.
	 */
	public static void e(Exception e){
		if(isTesting){
			Log.e(appName, e.toString());
		}
	}
	
	public static void d(String msg){
		if(isTesting){
			Log.d(appName, msg);
		}
	}
	
	/**
	 * Logs an integer's decimal text at debug level.
	 */
	public static void a(int Value){
		if(isTesting){
			Log.d(appName, Integer.toString(Value));
		}
	}
	
}
