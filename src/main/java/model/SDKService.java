/*
 * Builds form-style requests for an mPOS server, sends them through the shared MPOSConnection, and
 * turns the replies into what reaches the app through MPOSResponse. A caller fills the shared
 * instance with its setters and calls execute; the reply comes back to responseFromMPOS, and
 * transType picks how it is handled. For type 1001 the reply is stored in transResponse and, by
 * its response code, leads to a PIN prompt, a chip write or a charge slip request, the latter two
 * switching transType to -1001. A -1001 reply is then merged with fields taken from the stored
 * sale reply before it is forwarded.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import impl.MPOSResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pojo.Environment;

import utils.MPOSConnection;
import utils.Utils;

import wrapper.Wrapper;

/**
 * This class keeps the call which send to API server.
 *
 */
public class SDKService{
	
	/**
	 * Shared by execute and mPOSConfirmPaymentRequest; flush empties it before each request is
	 * built.
	 */
	private StringBuffer buffer = null;
	private String data = null;
	private String mid = null;
	private String tid = null;
	private Environment environment = null;
	private String viaURL = null;
	/**
	 * Source of the card fields in makeRequest; when null, only method, data, mid and tid are
	 * sent.
	 */
	private Wrapper cardData = null;
	/**
	 * 1001 routes the next reply to saleResponse; saleResponse sets it to -1001 so the following
	 * reply takes the merge path in responseFromMPOS.
	 */
	private int transType;
	/**
	 * Holds the last reply given to saleResponse; mPOSConfirmPaymentRequest and the -1001 branch
	 * read their fields from it.
	 */
	public static String transResponse = null;
	private static MPOSConnection connection=null;
	/**
	 * Receives pinPrompt and confirmTransaction calls, so it must be set before a sale reply
	 * arrives.
	 */
	private Wrapper myWrapper = null;
	/**
	 * Sent as the fallback parameter whenever card data is present.
	 */
	public static String fallback="false";
	static SDKService service;
	
	/**
	 * Constructor for initializing the String Buffer
	 */		
	public SDKService() {
		buffer = new StringBuffer();
	}
	
	/**
	 * A Gson value's text without its JSON quotes; the text of a JSON null, "null", is kept whole.
	 */
	private static String unquote(String value) {
		return (value != null && !"null".equals(value)) ? value.substring(1, value.length() - 1) : value;
	}

	/**
	 * Lazily creates one shared instance; the public constructor can still make others, but
	 * registerCallBack always hands the connection this shared one.
	 */
	public static SDKService getInstance(){
		if(null == service){
			service = new SDKService();
		}
		return service;
	}
	
	/**
	 * This method is used to initialize the http connection
	 */
	private static void initializeConnection(){
		// Runs before every send, so the callback is registered again each time.
		connection = MPOSConnection.getInstance();
		registerCallBack();
	}
	
	/**
	 * This method is used to set the connection call back
	 */
	private static void registerCallBack(){
		connection.registerCallBack(service);
	}
		
	public void execute(){
		
		
		// makeRequest returns a new buffer that replaces the shared one.
		flush();
		buffer = makeRequest();
		initializeConnection();
		String url = getURL();
		// Every environment except ANYOTHER yields a fixed non-empty URL, so only an ANYOTHER
		// environment with a null or empty viaURL reports error 8002 without a network call.
		if(url != null && url.length() > 0){
			connection.execute(buffer.toString(), url);
		}
		else{
			JSONObject jsonObj = Utils.invalidRequest("8002","Input is missing required parameters");
			MPOSResponse mPOSResponse =  MPOSResponse.getInstance();
			mPOSResponse.processResponse(jsonObj.toString());
		}
	}
	
	public String getURL(){
		String url = "";
		// Switching on a null environment throws NullPointerException, so setEnvType must be
		// called before execute or the charge slip request.
		switch(environment){
			case DEVELOPMENT: 
				url = "https://dev.mpos.example/webaxn/plugin?plugin=ipru&";
				break;
			case TESTING: 
				url = "https://test.mpos.example/webaxn/plugin?plugin=ipru&";
				break;
			case PRE_PROD: 
				url = "https://preprod.mpos.example/webaxn/plugin?plugin=ipru&";
				break;	
			case PROD: 
				url = "https://prod.mpos.example/webaxn/plugin?plugin=ipru&";
				break;		
			case ANYOTHER: 
				url = viaURL;
				break;
			// Taken by any Environment constant not listed above.
			default : 
				url = "https://test.mpos.example/webaxn/plugin?plugin=ipru&";
				break;
		}
		return url;
	}
	/**
	 * Builds the request parameters sent to the server, including card data when present.
	 * @return StringBuffer 
	 */		
	private StringBuffer makeRequest(){
		// String.concat throws on a null argument, so data, mid, tid and, with card data, dongleID
		// and the POS entry mode must be non-null.
		StringBuffer bf = new StringBuffer();
		bf.append("method".concat("=").concat("requestFromMPOSSDK"));
		bf.append("&".concat("data").concat("=").concat(data));
		bf.append("&".concat("mid").concat("=").concat(mid));
		bf.append("&".concat("tid").concat("=").concat(tid));
		// Track2 wins over TLV; if both are null no cardData parameter is written, though the
		// other card fields still are.
		if(cardData != null){
			if(cardData.getTrack2() != null){
				bf.append("&".concat("cardData").concat("=").concat(cardData.getTrack2()));
			}
			else if(cardData.getTlv() != null){	
				bf.append("&".concat("cardData").concat("=").concat(cardData.getTlv()));
			}
			bf.append("&".concat("dongleSerialNo").concat("=").concat(cardData.dongleID));
			bf.append("&".concat("customField5").concat("=").concat(cardData.getTrackksn() == null ? "" : cardData.getTrackksn()));
			bf.append("&".concat("customField6").concat("=").concat(cardData.getPinksn() == null ? "" : cardData.getPinksn()));
			bf.append("&".concat("customField7").concat("=").concat(cardData.getPin() == null ? "" : cardData.getPin()));
			bf.append("&".concat("cardType").concat("=").concat(cardData.getPosEntryMode()));
			bf.append("&".concat("cardDataType").concat("=").concat(cardData.getDongleName().name()));
			bf.append("&".concat("fallback").concat("=").concat(fallback));
		}
		// Type 1002 uses the card data once: it is dropped after this request so the next one goes
		// without it.
		if(transType == 1002){
			cardData = null;
		}
		return bf;
	}
	
	/**
	 * Sends the charge slip request built from the stored transaction response.
	 */		
	public void mPOSConfirmPaymentRequest(String responseCode){
		// Clears whatever the previous request left in the shared buffer.
		flush();
		JSONObject jsonResult = null;
		try {
			// Uses the first entry of the stored sale response's result array. getString throws
			// JSONException for an absent key, so any other missing field ends in the catch,
			// nothing is sent and the sale response goes to the app as it came; imei, serialNo and
			// pinBlock are sent empty when absent.
			JSONObject jsonObj = new JSONObject(transResponse);
			JSONArray result = jsonObj.getJSONArray("result");
			jsonResult = result.getJSONObject(0);
			
			// signId, tipAmount, rating and pan are sent as fixed values; the rest come from the
			// stored sale reply or the given response code.
			buffer.append("method".concat("=").concat("createChargeslip"));
			buffer.append("&".concat("transactionId").concat("=").concat(jsonResult.getString("txnId")));
			buffer.append("&".concat("responseCode").concat("=").concat(responseCode));
			buffer.append("&".concat("AuthCode").concat("=").concat(jsonResult.getString("AuthCode")));
			buffer.append("&".concat("mid").concat("=").concat(jsonResult.getString("MID")));
			buffer.append("&".concat("tid").concat("=").concat(jsonResult.getString("TID")));
			buffer.append("&".concat("imei").concat("=").concat(jsonResult.optString("imei")));
			buffer.append("&".concat("serialNo").concat("=").concat(jsonResult.optString("serialNo")));
			buffer.append("&".concat("signId").concat("=").concat("?"));
			buffer.append("&".concat("tipAmount").concat("=").concat("0"));
			buffer.append("&".concat("rating").concat("=").concat("-1"));
			buffer.append("&".concat("pan").concat("=").concat(""));
			buffer.append("&".concat("pinBlock").concat("=").concat(jsonResult.optString("pinBlock")));
		
			initializeConnection();
			String url = getURL();
			if(url != null && url.length() > 0){
				connection.execute(buffer.toString(), url);
			}
			else{
				JSONObject json = Utils.invalidRequest("8002","Input is missing required parameters");
				MPOSResponse mPOSResponse =  MPOSResponse.getInstance();
				mPOSResponse.processResponse(json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MPOSResponse mposResponse =  MPOSResponse.getInstance();
			mposResponse.processResponse(transResponse);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to check and parse the response from the SDK
	 */
	public void responseFromMPOS(String response){ 
		try {
			// A type other than 1001 or -1001 sends the reply to the app unchanged.
			if(transType == 1001){
				saleResponse(response);
			}
			else if(transType == -1001){
				// Defaults stay empty when the reply has no version or is not V2, so the V2 fields
				// are never added.
				Gson gson = null;
				String newToken = "";
				String printData = "";
				String originatedTransactionId = "";
				String dealerId = "";
				String dealerSubId = "";
				String invoiceNumber = "";
				String version = "";
		
				gson = new Gson();
				// Reads the stored sale reply, not the reply just received; the current reply is
				// parsed further down.
				JsonElement element = gson.fromJson (transResponse, JsonElement.class);
				JsonObject jObj = element.getAsJsonObject();
				// Gson toString keeps the JSON quotes, so the substring strips them; a value AB12
				// comes back as "AB12" and is cut back to AB12. A missing key makes get return
				// null and toString throw, and the outer catch passes the reply on as it came.
				newToken = jObj.get("newToken").toString();
				newToken = unquote(newToken);
				
				JsonObject respObj = jObj.get("result").getAsJsonArray().get(0).getAsJsonObject();
				// version is optional; when absent it stays empty and the V2 fields are skipped.
				if(respObj.has("version")) {
					version = respObj.get("version").toString();
					version = (version != null) ? version.substring(1, version.length()-1) : "";
				}
				
				printData = respObj.get("printData").toString();
				printData = unquote(printData);
		
				// In a V2 reply all four extra fields must exist; a missing one makes get return
				// null, toString throws and the catch forwards the reply unchanged.
				if("V2".equalsIgnoreCase(version)) {
					originatedTransactionId = respObj.get("originatedTransactionId").toString();
					originatedTransactionId = unquote(originatedTransactionId);
					
					dealerId = respObj.get("dealerId").toString();
					dealerId = unquote(dealerId);
					
					dealerSubId = respObj.get("dealerSubId").toString();
					dealerSubId = unquote(dealerSubId);
					
					invoiceNumber = respObj.get("invoiceNumber").toString();
					invoiceNumber  = unquote(invoiceNumber);
				}
				
				// Now the charge slip reply just received, whose first result entry gets the saved
				// fields.
				element = gson.fromJson (response, JsonElement.class);
				jObj = element.getAsJsonObject();
				respObj = jObj.getAsJsonArray("result").get(0).getAsJsonObject();
				
				// The token from the sale reply is added at the top level whatever the charge slip
				// response code.
				jObj.addProperty("newToken", newToken);
				String createSlipResCode = respObj.get("responseCode").toString();

				// The quoted Gson text such as "0000" is cut to 0000 before comparing; any other
				// code leaves printData and the V2 fields out.
				if("0000".equalsIgnoreCase(createSlipResCode.substring(1, createSlipResCode.length()-1))) {
					
					// A value kept as the text null by unquote is treated as absent and not added.
					if(printData != null && !"null".equalsIgnoreCase(printData)) {
						respObj.addProperty("printData", printData);
					}
						
					if("V2".equalsIgnoreCase(version)) {
						if(originatedTransactionId != null && !"null".equalsIgnoreCase(originatedTransactionId)) {
							respObj.addProperty("originatedTransactionId", originatedTransactionId);
						}
						
						if(dealerId != null && !"null".equalsIgnoreCase(dealerId)) {
							respObj.addProperty("dealerId", dealerId);
						}
						
						if(dealerSubId != null && !"null".equalsIgnoreCase(dealerSubId)) {
							respObj.addProperty("dealerSubId", dealerSubId);
						}
						
						if(invoiceNumber != null && !"null".equalsIgnoreCase(invoiceNumber)) {
							respObj.addProperty("invoiceNumber", invoiceNumber);
						}						
					}
				}
				System.out.println("meri SDK ka response"+jObj.toString());
				
				MPOSResponse mposResponse =  MPOSResponse.getInstance();
				response = jObj.toString();
				mposResponse.processResponse(response);
			}
			else{
				MPOSResponse mposResponse =  MPOSResponse.getInstance();
				mposResponse.processResponse(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MPOSResponse mposResponse =  MPOSResponse.getInstance();
			mposResponse.processResponse(response);
		}
	}
	
	/**
	 * Splits the first result entry's printData on carets and reads fixed positions, going by the
	 * keys it fills: 3 address line, 4 "city, state", 5 pincode, 7 date and time, 16 Aid, 18
	 * certificate, 22 merchant name. A printData with fewer than 23 parts throws
	 * ArrayIndexOutOfBoundsException. The string printData is replaced by an array holding one
	 * built object.
	 */
	private JsonObject  convert2json(JsonObject jObj,String mid,String tid,String amount,String cardNumber,String transactionType,String paymentMethod,String cardScheme,
			String cardType,String authCode,String txnId,String appLabel,String cardHolderName,String signatureRequired,String originatedTransactionId) {
		JsonObject respObj = jObj.get("result").getAsJsonArray().get(0).getAsJsonObject();
		String printData = respObj.get("printData").getAsString();
		
		JsonObject printDataObj = new JsonObject();
		JsonObject addressObj = new JsonObject();
		JsonArray  arrayObj = new JsonArray();
		// The caret is escaped because split takes a regex and a bare ^ only anchors the start
		// without splitting.
		String[] printDataList = printData.split("\\^");
		
		addressObj.addProperty("addressLine",printDataList[3].trim());
		// Segment 4 is split on its comma, so "CityA, StateB" gives city CityA and state StateB; a
		// segment without a comma throws.
		addressObj.addProperty("city", printDataList[4].split(",")[0].toString().trim());
		addressObj.addProperty("state",printDataList[4].split(",")[1].toString().trim());
		addressObj.addProperty("pincode",printDataList[5].trim());

		printDataObj.addProperty("Mid", mid);
		printDataObj.addProperty("Tid",tid);
		printDataObj.addProperty("merchantName", printDataList[22].trim());
		printDataObj.add("merchantAddress",addressObj);
		printDataObj.addProperty("amount", amount);
		// Segment 7 holds two label:value pairs split by five spaces; Date takes the text after
		// the colon in the first, Time the same in the second.
		printDataObj.addProperty("Date", printDataList[7].split("     ")[0].toString().split(":")[1].toString().trim());
		printDataObj.addProperty("Time", printDataList[7].split("     ")[1].toString().split(":")[1].toString().trim());
		printDataObj.addProperty("cardNumber", cardNumber);
		printDataObj.addProperty("transactionType", transactionType);
		printDataObj.addProperty("paymentMethod", paymentMethod);
		printDataObj.addProperty("cardScheme", cardScheme);
		printDataObj.addProperty("cardType", cardType);
		printDataObj.addProperty("authCode", authCode);
		printDataObj.addProperty("transactionId", txnId);
		printDataObj.addProperty("originatedTransactionId", originatedTransactionId);
		printDataObj.addProperty("Aid", printDataList[16].split(":")[1].toString().trim());
		printDataObj.addProperty("applicationLabel", appLabel);
		printDataObj.addProperty("transactionCertificate", printDataList[18].split(":")[1].toString().trim());
		printDataObj.addProperty("cardHolderName", cardHolderName);
		printDataObj.addProperty("signatureRequired", signatureRequired);
		
		arrayObj.add(printDataObj);
		respObj.add("printData", arrayObj);
		
		System.out.println(jObj.toString());
		return jObj;
		
	}

	/**
	 * Handles the response of a sale transaction.
	 */
	private void saleResponse(String response) {
		String responseCode = null;
		String issuerData = null;
		JSONObject jsonResult = null;
		try {
			// Stored first so mPOSConfirmPaymentRequest and the later merge can read it, even if
			// the lines below throw.
			transResponse = response;
			JSONObject jsonObj = new JSONObject(response);
			JSONArray result = jsonObj.getJSONArray("result");
			jsonResult = result.getJSONObject(0);
			
			responseCode = jsonResult.getString("responseCode");
			// issuerData equal to the text null is treated as absent by the check below.
			issuerData =  jsonResult.has("issuerData") ? jsonResult.getString("issuerData") : null;
			// 0001 or 0002 asks for a PIN with the txnId minus its first two characters, so TX9876
			// becomes 9876; transType stays 1001, so the next reply comes back here.
			if("0001".equals(responseCode) || "0002".equals(responseCode)){
				String txnId = jsonResult.getString("txnId");
				pinPrompt(txnId.substring(2, txnId.length()));
			}
			else if((issuerData != null  && !"null".equals(issuerData)) && issuerData.length() > 0){ 
				transType = -1001;
				String authCode = jsonResult.getString("AuthCode");
				writeToChip(responseCode, authCode , issuerData);
			}
			else if("0000".equals(responseCode)){
				transType = -1001;
				mPOSConfirmPaymentRequest(responseCode);
			}
			else {
				MPOSResponse mposResponse =  MPOSResponse.getInstance();
				mposResponse.processResponse(response);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			MPOSResponse mposResponse =  MPOSResponse.getInstance();
			mposResponse.processResponse(response);
		}
	}
	
	/**
	 * This method invokes the wrapper to start the pin prompt.
	 * @param txnId For passing into wrapper.
	 */
	public void pinPrompt(String txnId) {
		// A null wrapper throws NullPointerException here, which responseFromMPOS catches and
		// answers by forwarding the raw reply.
		myWrapper.pinPrompt(txnId);
	}

	/**
	 * Asks the wrapper to write the issuer response to the chip.
	 * @param responseCode  For passing into wrapper.
	 * @param authCode 
	 * @param issuerData 
	 */
	public void writeToChip( String responseCode, String authCode, String issuerData) {
		myWrapper.confirmTransaction(responseCode, authCode , issuerData);	
	}
	
	/**
	 * Flush the previous data.
	 *
	 */		
	private void flush(){
		buffer.delete(0, buffer.length());
	}
	public String getData() {
		return data;
	}


	public void setData(String data) {
		this.data = data;
	}


	public String getMid() {
		return mid;
	}


	public void setMid(String mid) {
		this.mid = mid;
	}


	public String getTid() {
		return tid;
	}


	public void setTid(String tid) {
		this.tid = tid;
	}


	public Wrapper getCardData() {
		return cardData;
	}


	/**
	 * Must be set before execute for card fields to be sent; makeRequest clears it after a type
	 * 1002 request.
	 */
	public void setCardData(Wrapper cardData) {
		this.cardData = cardData;
	}


	public int getTransType() {
		return transType;
	}


	public void setTransType(int transType) {
		this.transType = transType;
	}


	public Environment getEnvType() {
		return environment;
	}


	public void setEnvType(Environment environment) {
		this.environment = environment;
	}


	public String getViaUrl() {
		return viaURL;
	}


	public void setViaUrl(String viaURL) {
		this.viaURL = viaURL;
	}
	
	public Wrapper getMyWrapper() {
		return myWrapper;
	}
	
	/**
	 * The same wrapper that PlugNPlay uses for card reading, so PIN prompts and chip writes go to
	 * that dongle.
	 */
	public void setMyWrapper(Wrapper myWrapper) {
		this.myWrapper = myWrapper;
	}
	
	public static void main (String[] args){
	}
}
