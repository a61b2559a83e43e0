/*
 * Holds the dongle and transaction text as public static final String constants, all declared in
 * one comma-separated statement, so every name shares the same modifiers. The names ending in _MSG
 * give shorter forms of some longer messages: CARD_REMOVED asks the user to start the transaction
 * again, while CARD_REMOVED_MSG is only "Card Removed/Error". Several names carry identical text,
 * such as READER_TIMEOUT and READER_TIMEOUT_MSG, which are both "Timeout", so the string value
 * alone cannot tell them apart. These are compile-time constants, so Java inlines them into the
 * classes that use them, and a change to the text only shows up once those classes are recompiled.
 */
package wrapper;

/**
 * List of message strings
 */
public class Messages {

	/**
	 * Error strings
	 */
	public static final String NOT_SUPPORTED = "Dongle Not Supported", ERROR = "Error",
			// Message on scan BT device
			SCAN_BT_POS_ERROR = "No Paired Bluetooth Device",
			// Message while Wating for Card
			WAITING_FOR_CARD = "Please Insert/Swipe Card Now",
			CARD_NO_RESPONSE = "Check Card, No Response", TXN_TERMINATED = "Terminated",
			TXN_DECLINED = "Declined", TXN_CANCEL = "Transaction cancelled",
			CARD_TXN_CANCEL = "Transaction has been cancelled by the Customer. Please initiate it again.",
			TXN_CAPK_FAIL = "Fail (CAPK fail)", TXN_NOT_ICC = "Fail (Not ICC card)",
			TXN_APP_FAIL = "Fail (App fail)", TXN_DEVICE_ERROR = "Device Error",
			INVALID_CARD = "Card Not Support", MISSING_MAND_DATA = "Missing Mandatory Data",
			CARD_BLOCKED = "Card Blocked Or No EMV Apps", INVALID_ICC_DATA = "Invalid ICC data",
			REPLIED_FAILED = "Card Not Read",
			DEVICE_UNDETECTED = "No device detected. Please turn ON the device or check Audio Jack/Bluetooth connection and retry.",
			DEVICE_CONNECTED = "Device Connected",
			DEVICE_DISCONNECT = "Device Disconnected.Please Ensure that Device Is ON & Click On Tap To Activate To Connect",
			DEVICE_CONNECT_AGAIN = "If ACME PAY Device Is Switched Off, Please turn On The ACME PAY Device And Try Again",
			NO_COMMAND = "Command Not Available", NO_RESPONSE = "No Response From Device",
			DEVICE_RESET = "Device Reset",
			UNKNOWN_ERROR = "Unable to process your request. Please try again later. If issue persists, contact AcmePay Merchant Care.",
			REPLIED_SUCCESS = "Card Read Successfully", DEVICE_BUSY = "Device Busy",
			OUT_OF_RANGE = "Input Out Of Range", INVALID_FORMAT = "Input Invalid Format",
			ZERO_VALUES = "Input Are Zero Values", INPUT_INVALID = "Input Invalid",
			NO_CASHBACK = "Cashback Not Supported", CRC_ERROR = "CRC Error",
			NO_CARD_DETECTED = "No Card Detected. Please Insert Or Swipe Card Again",
			ICC_CARD_INSERTED = "ICC Card Inserted", NOTICC_INSERTED = "Card Inserted (Not ICC)",
			BAD_SWIPE = "Bad Swipe. Please Swipe Again", COMM_ERROR = "Communication Error",
			COMM_UNKNOWN = "Communication Mode Unknown", REMOVE_CARD = "Please Remove The Card",
			READER_TIMEOUT = "Timeout", CARD_READ_ERROR = "Card Read Failed",
			CARD_REMOVED = "Card removed before transaction could complete. Please initiate the transaction again.",
			CARD_EXPIRED = "Card Expired", FUTURE_CARD = "Card Not Yet Valid",
			INIT_DEVICE = "Initializing device. Please wait", PIN_PROMPT = "Waiting For PIN",
			INVALID_REQUEST = "Invalid Request",
			DISCOVERING_DEVICES = "Discovering Devices Please Wait",
			DISCOVERY_COMPLETE = "Discovery Complete", SELECT_DONGLE = "Please Select A Dongle",
			SELECT_APPLICATION = "Please Select An Application",
			FALLBACK = "Unable To Read Chip, Please Dip Again", CONNECTING = "Please Wait, Connecting To Device",
			TXN_NOT_ACCEPTED = "Not Accepted. Please Remove The Card",
			PUBLIC_KEYS_LOADING_SUCCESS = "Public Keys Were Loaded Successfully",
			PUBLIC_KEYS_LOADING_FAILURE = "Error in Submitted Public Keys",
			CONNECTION_ERROR = "Please Pair/Re-pair The ACME PAY Device From Bluetooth Settings Of The Mobile",
			MULTIPLE_REQUESTS = "Please Avoid Multiple Requests. Please wait while the Current Transaction is Cancelled.",
			INVALID_DEVICE_CONNECT_REQUEST = "Invalid Request. Please Try Again.",
			MULTIPLE_INVALID_REQUESTS = "Request Cancelled Due To Multiple Requests.Please Try Now",
			CANCEL_INVALID_REQUEST = "Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now",
			UNABLE_TO_PROCESS_REQUEST = "Unable To Process The Request. Please Ensure That Device Is On And Try Again.",
			CONTACT_CUSTOMER_CARE = "Unable To Process The Request. Please contact Customer Care for more details.",
			INVALID_CARD_NUMBER = "Unable to fetch Card Number. Please Contact Customer Care",
			// EMV application
			APPLICATION_BLOCKED = "Application Blocked", INVALID_AMOUNT = "Invalid Amount",
			INVALID_PARAMETERS = "Invalid Parameters", BLANK_CARD = "Blank Card",
			TRANSMISSION_FAILURE = "Transmission Failure",

			// Short error messages
			READER_TIMEOUT_MSG = "Timeout", CARD_EXPIRED_MSG = "Card Expired",
			FUTURE_CARD_MSG = "Card Not Yet Valid", TXN_CANCEL_MSG = "Transaction Cancelled. Please Try Again.",
			CARD_READ_ERROR_MSG = "Card Read Failed", CARD_REMOVED_MSG = "Card Removed/Error",
			UNKNOWN_ERROR_MSG = "Unknown Error", APPLICATION_BLOCKED_MSG = "Application Blocked",
			TXN_NOT_ACCEPTED_MSG = "Not Accepted. Please Remove The Card",
			CARD_TXN_CANCEL_MSG = "Transaction Cancelled";

	/**
	 * The only constructor is private, so other classes can neither create instances nor extend
	 * this one, and the class is used only through its static constants.
	 */
	private Messages() {
	}
}
