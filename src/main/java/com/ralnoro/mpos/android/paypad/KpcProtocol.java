/*
 * Defines the codes used to frame packets for the card device: string packet-type codes, enums
 * that map a two-hex-digit ack code to a display name and a numeric key, and nested holders of
 * command and event identifiers. The enums fill their lookup maps once, when the enum class is
 * initialized, and their static getters only read those maps. RequestFactory compares reply
 * categories against OutputType names such as "SuccessResponse", and its timeout failures pass
 * command codes listed in REQUEST_RESPONSE.
 */
package com.ralnoro.mpos.android.paypad;

import java.util.HashMap;
import java.util.Map;

public class KpcProtocol {
	//Top Level Packet
	public static final String USBREQUEST="80";
	public static final String USBRESPONSE="81";
	public static final String BTREQUEST="82";
	public static final String BTRESPONSE="83";
	
	
	
	/**
	 * Ties each reply kind to a two-hex-digit ack code, a key from 0 to 3, and the name that
	 * toString returns.
	 */
	public enum OutputType{
		
		FAILURE_RESPONSE("01",0,"FailureResponse"),
		SUCCESS_RESPONSE("80", 1, "SuccessResponse"),
		REQUEST("00",2, "Request"),
		EVENTS("81",3,"Events");
		
		private String ackCode;
		private String responseName;
		private int key;
		/**
		 * Both maps are keyed by ack code and are filled by the static blocks below.
		 */
		public static Map<String,String> outType = new HashMap<String, String>();
		public static Map<String,Integer> keyType = new HashMap<String, Integer>();
        
        static{
                // Enum constants are built first, then the map fields above, then these blocks in
                // text order, so the maps exist when the loops run; an enum constructor may not
                // use these static maps. Result: outType maps "80" to "SuccessResponse".
                for(OutputType type: OutputType.values()){
                	outType.put(type.ackCode, type.toString());
                }
        }
        
        static{
                for(OutputType type: OutputType.values()){
                	keyType.put(type.ackCode, type.key);
                }
        }
	
		private OutputType(String responseCode,int key, String name){
			this.ackCode = responseCode;
			this.responseName = name;
			this.key = key;
		}
		
		/**
		 * Returns the display name instead of the constant name, so SUCCESS_RESPONSE prints as
		 * "SuccessResponse"; the outType values and the category checks in RequestFactory rely on
		 * this text.
		 */
		public String toString(){
			return this.responseName.toString();
		}

		/**
		 * Takes an ack code: getKey("81") returns 3. For a code with no entry, get returns null
		 * and unboxing it to int throws NullPointerException.
		 */
		public static int getKey(String name){
			return keyType.get(name);
		}
		
		/**
		 * Returns the display name for an ack code, for example "FailureResponse" for "01", or
		 * null for an unknown code.
		 */
		public static String getOutput(String val){
			return outType.get(val);
		}

	}
	
	/**
	 * Compile-time int constants, so they are allowed as statics in this non-static inner class
	 * and are read without an instance.
	 */
	public class hexREQUEST_RESPONSE{
		
		//Card Event
		public static final int MRS_DATA = 0x2001;
		
		//Fingerprint Event
		public static final int FPRCAPTURE_PROPERTIES = 0x1003;
		public static final int FPRCAPTURE_STATUS = 0x1002;
		
		//Pin Event
		public static final int PIN_DATA = 0x3001;	
		
		//Failure Response
		public static final String FAILURERESPONSE = "01";
		
		//Fingerprint
		public static final int FPR_CAPTURE = 0x1001;
		public static final int FPR_CANCEL = 0x1004;
			
	}
	
	/**
	 * Four-hex-digit command codes as strings, grouped by peripheral: codes in one group share
	 * their first two digits, and the cancel commands end in FF, for example MSR_CAPTURE 2101 and
	 * MSR_CANCEL 21FF. RequestFactory's timeout failures pass 2305 and 2308, the codes of
	 * LOAD_PUBLICKEYS and LOAD_AIDLIST.
	 */
	public class REQUEST_RESPONSE{
		
		//Failure Response
		public static final String FAILURERESPONSE = "01";
		
		
		//Local Init
		public static final String INIT = "0000";
		
		//Device Information
		public static final String GET_DEVICEINFO = "0001";
		public static final String FIRMWARE_UPDATE_MODE = "0010";
		public static final String UPDATE_FIRMWARE = "0011";
		public static final String CHECK_FIRMWARE_UPDATE = "0012";
		public static final String DEV_POWER_STATUS = "0004";
		
		//Date Time
		public static final String SET_DATETIME = "0002";
		public static final String GET_DATETIME = "0003";
		public static final String DATE_TIME ="4002";
		public static final String AUTOUPDATE_DATETIME = "0006";
		
		//Bluetooth
		public static final String SET_BLUETOOTH_SETTING = "0030";
		public static final String GET_BLUETOOTH_SETTING = "0031";
		
		//SGTIN
		public static final String SET_SGTIN = "0040";
		
		//Key Injection
		public static final String KEY_INJECTION = "0050";
		public static final String CSR_KEY_INJECTION = "0051";
		public static final String RKI_PROCESSED = "0052";
		public static final String CSR_CERT_INJECTION = "0053";
		
		//Magnetic Stripe Reader
		public static final String MSR_CAPTURE = "2101";
		public static final String MSR_CANCEL = "21FF";
		
		//NFC
		public static final String NFC_READ_DATA = "2201";
		public static final String NFC_WRITE_DATA = "2202";
		public static final String NFC_KEYSTORE = "2203";
		public static final String NFC_DEFAULT_SETTINGS = "2204";
		public static final String NFC_CANCEL = "22FF";
		
		//Smart Card
		public static final String ICC_DL_DATA = "2301";
		public static final String ICC_RC_DATA = "2302";
		public static final String EMV_ISSUERSCRIPTS = "2303";
		public static final String EMV_STOP_TRANSACTION = "2304";
		public static final String LOAD_PUBLICKEYS = "2305";
		public static final String CLEAR_PUBLICKEYS = "2306";
		public static final String FINISHED_PUBLICKEYS = "2307";
		public static final String LOAD_AIDLIST ="2308";
		public static final String CLEAR_AIDLIST ="2309";
		public static final String FINISHED_AIDLIST = "230A";
		public static final String ICC_CANCEL = "23FF";
		
		//Fingerprint
		public static final String FPR_CAPTURE = "2401";
		public static final String FPR_IMAGE_CAPTURE = "2402";
		public static final String FPRCAPTURE_STATUS = "2406";
		public static final String FPRCAPTURE_PROPERTIES = "2407";
		public static final String FPR_CANCEL = "24FF";
		
		//Pin		
		public static final String PIN_CAPTURE = "2501";
		
		//Transaction Response
		public static final String TRANSACTION_RESPONSE = "2E02";
		
		public static final String PERIPHERAL_CAPTURE = "2E01";
		public static final String CANCEL_ALL = "2EFF";
	}
	
	/**
	 * Same lookup pattern as OutputType, here for packet codes 80 to 83: getOutput("82") returns
	 * "BtRequest" and getKey("83") returns 3.
	 */
	public enum RequestResponse{
		
		VIHARI_USB_REQUEST("80", 0, "UsbRequest"),
        VIHARI_USB_RESPONSE("81", 1, "UsbResponse"),
        VIHARI_BT_REQUEST("82", 2, "BtRequest"),
        VIHARI_BT_RESPONSE("83",3,"BtResponse");
		
		private String ackCode;
		private String responseName;
		private int key;
		public static Map<String,String> outType = new HashMap<String, String>();
		public static Map<String,Integer> keyType = new HashMap<String, Integer>();
        
        static{
                for(RequestResponse type: RequestResponse.values()){
                	outType.put(type.ackCode, type.toString());
                }
        }
        
        static{
                for(RequestResponse type: RequestResponse.values()){
                	keyType.put(type.ackCode, type.key);
                }
        }
	
		private RequestResponse(String responseCode,int key, String name){
			this.ackCode = responseCode;
			this.responseName = name;
			this.key = key;
		}
		
		public String toString(){
			return this.responseName.toString();
		}

		/**
		 * Unboxes the map value, so an unknown code throws NullPointerException.
		 */
		public static int getKey(String name){
			return keyType.get(name);
		}
		
		public static String getOutput(String val){
			return outType.get(val);
		}
	}
	
	

	/**
	 * Each label equals the constant's own name, so toString returns the same text as name(), for
	 * example "CARDEVENT".
	 */
	public enum category {
		REQUEST("REQUEST"), RESPONSE("RESPONSE"), ERROR("ERROR"), ACKNOWLEDGEMENT(
				"ACKNOWLEDGEMENT"), CARDEVENT("CARDEVENT"), PINEVENT("PINEVENT"), FPREVENT(
						"FPREVENT");

		private String label;

		private category(String label) {
			this.label = label;
		}

		public String toString() {
			return label.toString();
		}
	}
	
}
