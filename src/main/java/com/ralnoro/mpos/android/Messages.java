/*
 * Holds fixed, human-readable status and prompt texts as public compile-time String constants. The
 * shown code reads none of them, so callers reference them directly and get them inlined at
 * compile time, which means a changed text takes effect only after those callers are recompiled.
 */
package com.ralnoro.mpos.android;

/**
 * Messages class storing all Company defined Dongle constants, which would be
 * sent across to the Requester Application
 * 
 */
public class Messages {
	/**
	 * Texts for a dongle or a Bluetooth pairing that cannot be used at all, before any card step
	 * starts.
	 */
	public static final String NOT_SUPPORTED = "Dongle Not Supported";
	public static final String ERROR = "Error";
	public static final String SCAN_BT_POS_ERROR = "No Paired Bluetooth Device";

	/**
	 * The card-wait prompt, then the outcomes a transaction can end in: terminated, declined,
	 * cancelled, or one of the specific failure reasons.
	 */
	public static final String WAITING_FOR_CARD = "Please Insert/Swipe Card Now";
	public static final String CARD_NO_RESPONSE = "Check Card, No Response";
	public static final String TXN_TERMINATED = "Terminated";
	public static final String TXN_DECLINED = "Declined";
	public static final String TXN_CANCEL = "Cancelled";
	public static final String TXN_CAPK_FAIL = "Fail (CAPK fail)";
	public static final String TXN_NOT_ICC = "Fail (Not ICC card)";
	public static final String TXN_APP_FAIL = "Fail (App fail)";
	public static final String TXN_DEVICE_ERROR = "Device Error";

	/**
	 * Card and device state texts; REPLIED_FAILED and REPLIED_SUCCESS are the failed and
	 * successful results of one card read.
	 */
	public static final String INVALID_CARD = "Card Not Support";
	public static final String MISSING_MAND_DATA = "Missing Mandatory Data";
	public static final String CARD_BLOCKED = "Card Blocked Or No EMV Apps";
	public static final String INVALID_ICC_DATA = "Invalid ICC data";
	public static final String REPLIED_FAILED = "Card Not Read";
	public static final String DEVICE_UNDETECTED = "No Device Detected";
	public static final String DEVICE_CONNECTED = "Device Connected";

	public static final String DEVICE_DISCONNECT = "Device Disconnected";
	public static final String DEVICE_CONNECT_AGAIN = "If VIHARI Device Is Switched Off, Please turn On The VIHARI Device And Try Again";
	public static final String NO_COMMAND = "Command Not Available";
	public static final String NO_RESPONSE = "No Response From Device";
	public static final String DEVICE_RESET = "Device Reset";
	public static final String UNKNOWN_ERROR = "Unknown Error";
	public static final String REPLIED_SUCCESS="Card Read Successfully";

	/**
	 * Texts for a busy device and for input rejected by range, by format, for all-zero values or
	 * for unsupported cashback.
	 */
	public static final String DEVICE_BUSY = "Device Busy";
	public static final String OUT_OF_RANGE = "Input Out Of Range";
	public static final String INVALID_FORMAT = "Input Invalid Format";
	public static final String ZERO_VALUES = "Input Are Zero Values";
	public static final String INPUT_INVALID = "Input Invalid";
	public static final String NO_CASHBACK = "Cashback Not Supported";

	public static final String CRC_ERROR = "CRC Error";

	/**
	 * Reader prompts and results for inserting, swiping, removing and timing out a card, plus the
	 * card's validity dates.
	 */
	public static final String NO_CARD_DETECTED = "No Card Detected. Please Insert Or Swipe Card Again";
	public static final String ICC_CARD_INSERTED = "ICC Card Inserted";
	public static final String NOTICC_INSERTED = "Card Inserted (Not ICC)";
	public static final String BAD_SWIPE = "Bad Swipe. Please Swipe Again";
	public static final String COMM_ERROR = "Communication Error";
	public static final String COMM_UNKNOWN = "Communication Mode Unknown";
	public static final String REMOVE_CARD = "Please Remove The Card";
	public static final String READER_TIMEOUT = "Timeout";
	public static final String CARD_READ_ERROR = "Card Read Failed";
	public static final String CARD_REMOVED = "Card Removed/Error";
	public static final String CARD_EXPIRED = "Card Expired";
	public static final String FUTURE_CARD = "Card Not Yet Valid";
	public static final String INIT_DEVICE = "Initializing device. Please wait";
	public static final String PIN_PROMPT = "Waiting For PIN";

	public static final String INVALID_REQUEST = "Invalid Request";
	
	/**
	 * Texts for device discovery, one shown while it runs and one when it ends.
	 */
	public static final String DISCOVERING_DEVICES = "Discovering Devices Please Wait";
	public static final String DISCOVERY_COMPLETE = "Discovery Complete";
	
	public static final String SELECT_DONGLE = "Please Select A Dongle";
	
	public static final String SELECT_APPLICATION = "Please Select An Application";
	
	/**
	 * Asks for the chip to be dipped again after reading it fails.
	 */
	public static final String FALLBACK = "Unable To Read Chip, Please Dip Again";
	
	public static final String CONNECTING = "Please Wait, Connecting To Device";
	public static final String TXN_NOT_ACCEPTED = "Not Accepted. Please Remove The Card";
	
	/**
	 * Results of loading public keys into the reader, one for success and one for rejected keys.
	 */
	public static final String PUBLIC_KEYS_LOADING_SUCCESS = "Public Keys Were Loaded Successfully";
	public static final String PUBLIC_KEYS_LOADING_FAILURE = "Error in Submitted Public Keys";
	
	/**
	 * Shown when the connection fails and the device has to be paired again from the phone's
	 * Bluetooth settings.
	 */
	public static final String CONNECTION_ERROR = "Please Pair/Re-pair The POGO Device From Bluetooth Settings Of The Mobile";
	
};
