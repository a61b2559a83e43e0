/*
 * Collects string constants in one holder class: most values are field names or operation names,
 * and the rest are punctuation and fixed literals, an error message with its code, and base server
 * addresses for several environments. Every field is a public static final String with a literal
 * value, so Java inlines these values into each class that reads them, and a changed value reaches
 * those classes only when they are recompiled.
 */
package constants;

public class Constants {

	/**
	 * The two values a SALE_TYPE entry can hold in this class, telling a card sale from a scanned
	 * one.
	 */
	public static final String SALE_TYPE_CARD = "card";
	public static final String SALE_TYPE_SCAN = "scan";

	public static final String MAP_MY_DEVICE = "mapMyDevice";
	public static final String SALE_TYPE = "saleType";
	public static final String DONGLE_NAME = "dongleName";
	public static final String CARD_PAYMENT = "PinCardpayment";
	public static final String QR_SCAN_PAYMENT = "qrScanPayment";
	
	/**
	 * METHOD_NAME names the key and EQUAL_TO the separator of a key and value pair.
	 */
	public static final String METHOD_NAME = "method";
	public static final String EQUAL_TO = "=";
	public static final String DONGLE_SERIAL_NUM = "dongleSerialNo";

	/**
	 * Field names for a transaction request, from account and device identity to card data,
	 * contact details, amount, location and eleven numbered custom fields.
	 */
	public static final String ACCOUNT_ID = "accountId";
	public static final String IMEI = "imei";
	public static final String CARD_DATA = "cardData";
	public static final String MOBILE_NO = "mobileNo";
	public static final String EMAIL_ID = "emailId";
	public static final String SIGNATURE_PATH = "signaturePath";
	public static final String AMOUNT = "amount";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String CUSTOM_FIELD_1 = "customField1";
	public static final String CUSTOM_FIELD_2 = "customField2";
	public static final String CUSTOM_FIELD_3 = "customField3";
	public static final String CUSTOM_FIELD_4 = "customField4";
	public static final String CUSTOM_FIELD_5 = "customField5";
	public static final String CUSTOM_FIELD_6 = "customField6";
	public static final String CUSTOM_FIELD_7 = "customField7";
	public static final String CUSTOM_FIELD_8 = "customField8";
	public static final String CUSTOM_FIELD_9 = "customField9";
	public static final String CUSTOM_FIELD_10 = "customField10";
	public static final String CUSTOM_FIELD_11 = "customField11";
	public static final String CARD_TYPE = "cardType";
	public static final String CARD_DATA_TYPE = "cardDataType";
	public static final String FALLBACK = "fallback";
	public static final String TRANS_TYPE = "transactionType";
	public static final String TOTAL_AMOUNT = "totalAmount";
	public static final String UUID="UUID";
	public static final String MID="mid";
	public static final String TID="tid";
	public static final String SERIAL_NUM="serialNo";
	public static final String USER_NAME="dibUsername";
	/**
	 * Punctuation is kept as String rather than char, so it joins other strings with plain
	 * concatenation.
	 */
	public static final String AMPERSAND="&";
	public static final String SEPARATOR="|";
    public static final String EXCEPTION="Exception";
    public static final String IO_EXCEPTION="IOException";
    public static final String CONNECT="connect";
    public static final String POSTDATA="postData";
    public static final String CONST_0001="0001";
    public static final String CONST_0002="0002";
    public static final String EMPTY="";
    public static final String SALE="sale";
    public static final String CONNECTION_TIME_OUT="CONNECTION_TIME_OUT";
    public static final String READ_TIME_OUT="READ_TIME_OUT";
    public static final String MPOS_URL="MPOS_URL";
    /**
     * FALSE holds the word false as text, not a boolean, so it must be compared with equals rather
     * than used in a condition.
     */
    public static final String FALSE="false";
	public static final String CREATE_CHARGESLIP = "createChargeslip";
	public static final String AUTH_CODE="AuthCode";
	public static final String SIGN_ID = "signId";
	public static final String TRANS_ID="transactionId";
	public static final String RESP_CODE="responseCode";
	public static final String CONST_0000="0000";
	public static final String QUES_MARK="?";
	public static final String SCAN_DATA = "scanData";
	/**
	 * This is the four-letter word null as text, not a null reference, so a null field and this
	 * value are different things.
	 */
	public static final String NULL = "null";
	public static final String REFUND_TXN = "refundTxn";
	public static final String PRIMARY_KEY="primaryKey";
	public static final String RREF_NO="rrefNo";
	public static final String CREATED_ON="createdOn";
	/**
	 * A message and code kept side by side for reporting an input that lacks required parameters.
	 */
	public static final String ERROR_MSG_MISSING_REQUIRED_PARAMETER="Input is missing required parameters";
	public static final String ERROR_CODE_MISSING_REQUIRED_PARAMETER="8002";
	public static final String DONGLE_DISCOVER = "dongleDiscover";
	public static final String CONFIRM_PAYMENT = "confirmPayment";
	public static final String MESSAGE="message";
	/**
	 * Holds the same value as RESP_CODE, so both constants name one and the same key.
	 */
	public static final String MESSAGE_CODE = "responseCode";
	public static final String ADD_MPOS_DEVICE = "addMposDevice";
	public static final String DONGLE_MANUFACTURER = "dongleManufacturer";
	public static final String STATUS = "status";
	public static final String STR_FROMDATE = "fromDate";
	public static final String FETCH_MID_TID = "fetchMIDTID";
	public static final String FETCH_MERCHANT_PROFILE = "fetchMerchantProfile";
	public static final String OPER_NAME_GET_MER_PROFILE = "getMerchantProfile";
	public static final String MOBILE_ID = "mobileId";
	public static final String TIP_AMOUNT="tipAmount";
	public static final String RATING="rating";
	public static final String PAN="pan";
	public static final String ISSUE_REFUND="issueRefund";
	public static final String REQUEST_TYPE="requestType";
	public static final String REQUEST_MPOS="requestFromMPOSSDK";
	public static final String DATA="data";

	/**
	 * Each base address ends with an ampersand, so further key and value pairs can be appended
	 * directly; one address per environment, and nothing in this class chooses among them.
	 */
	public static final String MPOS_CIV_SERVER_URL = "https://civmweb.mpos.example/webaxn/plugin?plugin=ipru&";
	public static final String MPOS_ST_SERVER_URL = "https://stmpos.mpos.example/webaxn/plugin?plugin=ipru&";
	public static final String MPOS_PRE_PROD_SERVER_URL = "https://testmweb.mpos.example/webaxn/plugin?plugin=ipru&";
	public static final String MPOS_PROD_SERVER_URL = "https://pp2mpos.mpos.example/webaxn/plugin?plugin=ipru&";

	public static final String PIN_BLOCK="pinBlock";
	public static final String VERSION_V2="V2";

}
