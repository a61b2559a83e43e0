/*
 * Defines the int command ids that ProtocolMapping.kpcToMap resolves kpc type strings to;
 * DeviceRequestFactory switches on them and DeviceResponse compares against them. As compile-time
 * constants they are inlined into those switches and comparisons, so a change needs those users
 * recompiled. Ids used as case labels in one switch must stay distinct, or that switch will not
 * compile.
 */
package com.ralnoro.mpos.android.paypad;

public class AppPrototcol {
	
	//Other methods
			public static final int INIT                  = 0x00;
			public static final int GET_DEVICEINFO        = 0x01;
			public static final int SET_DATETIME          = 0x02;
			public static final int GET_DATETIME          = 0x03;
			public static final int SET_SGTIN          	  = 0x04;
			public static final int UPDATE_FIRMWARE       = 0x05;
			public static final int FIRMWARE_UPDATE_MODE  = 0x06;
			public static final int DATE_TIME             = 0x07;
			public static final int SET_BLUETOOTH_SETTING = 0x08;
			public static final int GET_BLUETOOTH_SETTING = 0x09;
			/**
			 * DeviceResponse passes this id when it answers a device's 0006 time request with the
			 * current time.
			 */
			public static final int AUTOUPDATE_DATETIME   = 0x0A;
			
			//MSR
			public static final int MSR_CAPTURE           = 0x14;
			public static final int MSR_CANCEL         	  = 0x15;
			
			//PIN FUNCTIONS
			public static final int PIN_CAPTURE           = 0x1E;
			
			//FPR methods     
			public static final int FPR_CAPTURE           = 0x28;
			public static final int FPRCAPTURE_STATUS     = 0x29;
			public static final int FPRCAPTURE_PROPERTIES = 0x2A;
			public static final int FPR_CANCEL            = 0x2B;
			public static final int FPR_IMAGE_CAPTURE     = 0x2C;
	
			//nfc methods
			public static final int NFC_READ_DATA  		  = 0x50;
			public static final int NFC_WRITE_DATA        = 0x51;
			public static final int NFC_KEYSTORE          = 0x52;
			public static final int NFC_CANCEL            = 0x53;
			public static final int NFC_DEFAULT_SETTINGS  = 0x54;
	
			//ICC methods
			public static final int ICC_DL_DATA           = 0x2D;
			/**
			 * Values are not grouped by feature: the ICC ids 0x2D-0x30 sit between the FPR range
			 * and FAILURECODE at 0x32.
			 */
			public static final int ICC_RC_DATA           = 0x2E;
			public static final int ICC_CANCEL            = 0x30;
			
			//remaining methods
			public static final int PERIPHERAL_CAPTURE    = 0x55;
			public static final int CANCEL_ALL            = 0x56;
			public static final int TRANSACTION_RESPONSE  = 0x57;
			public static final int EMV_ISSUERSCRIPT      = 0x5C;
			public static final int EMV_STOP_TRANSACTION  = 0x5D;
			public static final int EMV_FALLBACK          = 0x5E;
			
			//FAILURE METHODS
			public static final int FAILURECODE    		  = 0x32;
			public static final int FAILURE        		  = 0x33;
			
			/**
			 * DeviceRequestFactory has cases for every id from 0x37 to 0x42 except
			 * CSR_CERT_INJECTION. Of these, only CHECK_FIRMWARE_UPDATE, KEY_INJECTION,
			 * CSR_KEY_INJECTION and DEV_POWER_STATUS build a request object.
			 */
			public static final int CHECK_FIRMWARE_UPDATE = 0x37;
			public static final int KEY_INJECTION         = 0x38;
			public static final int CSR_KEY_INJECTION     = 0x39;		
			public static final int RKI_PROCESSED     	  = 0x3A;
			public static final int CSR_CERT_INJECTION    = 0x3B;
			public static final int DEV_POWER_STATUS      = 0x3C;
			
			public static final int LOAD_PUBLICKEYS    		  = 0x3D;
			public static final int CLEAR_PUBLICKEYS    	  = 0x3E;
			public static final int FINISHED_PUBLICKEYS       = 0x3F;
			public static final int LOAD_AIDLIST    		  = 0x40;
			public static final int CLEAR_AIDLIST    		  = 0x41;
			public static final int FINISHED_AIDLIST          = 0x42;

			

}
