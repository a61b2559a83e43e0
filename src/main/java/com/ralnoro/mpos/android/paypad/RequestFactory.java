/*
 * Turns request and reply objects into payload strings for the card device and hands them to
 * BtProtocolPacket, together with the device code that ProtocolMapping.MapToKpc gives for an
 * integer request id. Every builder writes into the one static requestParams buffer and every send
 * reads it, so each build must be followed by its send before the next build. When
 * DevPowerManagement.devStatus is "1", a power command is sent first and the real request goes out
 * later from a CountDownTimer. CA public keys and AID entries are uploaded one per device reply:
 * sendKeyRequest starts the sequence, KeyListnere sends the next entry on each success, and a
 * finish command closes it.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.CountDownTimer;

import com.ralnoro.mpos.android.FprParams;
import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IKeyListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.CAPublicKey;
import com.ralnoro.mpos.android.request.CSRCertUpdation;
import com.ralnoro.mpos.android.request.CSRKeyRequest;
import com.ralnoro.mpos.android.request.CheckFirmwareRequest;
import com.ralnoro.mpos.android.request.DateTimeRequest;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.EMVIssuerScript;
import com.ralnoro.mpos.android.request.FprImageRequest;
import com.ralnoro.mpos.android.request.FprRequest;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.request.ICCDLRequest;
import com.ralnoro.mpos.android.request.ICCRCRequest;
import com.ralnoro.mpos.android.request.KeyInjectorRequest;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.LoadPublicKeys;
import com.ralnoro.mpos.android.request.MsrRequest;
import com.ralnoro.mpos.android.request.NFCDefaultRequest;
import com.ralnoro.mpos.android.request.NFCKeyStoreRequest;
import com.ralnoro.mpos.android.request.NFCReadRequest;
import com.ralnoro.mpos.android.request.NFCWriteRequest;
import com.ralnoro.mpos.android.request.PinRequest;
import com.ralnoro.mpos.android.request.SGTIN_Request;
import com.ralnoro.mpos.android.request.SetBluetoothSettings;
import com.ralnoro.mpos.android.request.StopTransaction;
import com.ralnoro.mpos.android.request.TransactionResponse;
import com.ralnoro.mpos.android.request.UpdateFirmware;
import com.ralnoro.mpos.android.response.CSRKeyResponse;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.response.KeyInjectorResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.ProtocolMapping;
import com.ralnoro.mpos.android.utils.Utilities;

public class RequestFactory implements IKeyListener{
	static RequestFactory instance;
	static BtProtocolPacket btPacket;
	/**
	 * Shared payload buffer: each builder overwrites it, and each send reads it at the moment of
	 * sending, including sends delayed by a timer.
	 */
	static String requestParams="";
	DeviceResponse deviceResponse;
	static{
		// Fetched once when the class loads, so every method here sends through this one btPacket
		// reference.
		btPacket = BtProtocolPacket.getInstance();
	}
	public RequestFactory(){
		deviceResponse = DeviceResponse.getInstance();
	}
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static RequestFactory getInstance(){
		if(instance==null)
			instance = new RequestFactory();
		return instance;
	}
	/**
	 * The switch only builds requestParams; the block after it decides whether the send is
	 * immediate or delayed behind a power command. Each call constructs an Android CountDownTimer,
	 * which posts through a Handler, so this must run on a thread with a Looper.
	 */
	public static void sendRequestParams(int requestType,IRequest reqObj){ 
	    switch(requestType){
	    // Commands with no payload send an empty string.
	    case AppPrototcol.INIT:  
	    case AppPrototcol.GET_DEVICEINFO:
	    case AppPrototcol.GET_DATETIME: 	
	    case AppPrototcol.FIRMWARE_UPDATE_MODE:
	    case AppPrototcol.GET_BLUETOOTH_SETTING: 
	   	case AppPrototcol.MSR_CANCEL: 							
	  	case AppPrototcol.FPR_CANCEL: 
	  	case AppPrototcol.ICC_CANCEL:	
	  	case AppPrototcol.CLEAR_PUBLICKEYS:
	  	case AppPrototcol.CLEAR_AIDLIST:
	  	case AppPrototcol.NFC_CANCEL: 
		case AppPrototcol.CANCEL_ALL: requestParams ="";
		       break;  
		// Text fields go through DataTypeConverter.stringToHexString before sending.
		case AppPrototcol.SET_DATETIME: 
			   String dtime = ((DateTimeRequest)reqObj).getDtime();
			   requestParams = DataTypeConverter.stringToHexString(dtime);
		       break; 
		case AppPrototcol.SET_SGTIN: 
			   String sgTin = ((SGTIN_Request)reqObj).getsgTin();
			   requestParams = DataTypeConverter.stringToHexString(sgTin);
		       break;
		case AppPrototcol.UPDATE_FIRMWARE: 
			   UpdateFirmware fwData = (UpdateFirmware)reqObj;
			   // Block number and firmware data are joined as given, with no conversion.
			   requestParams = fwData.getBlockNumber() + fwData.getFirmwareData();	   
			   break;
        case AppPrototcol.SET_BLUETOOTH_SETTING:
        	   SetBluetoothSettings bs = (SetBluetoothSettings)reqObj;
			   requestParams = DataTypeConverter.stringToHexString(bs.getBluetoothName());
		       break;
		
		case AppPrototcol.MSR_CAPTURE:
			   MsrRequest msrReq = (MsrRequest)reqObj;
			   // The two fields are joined with "|" before conversion, so a timeout of 30 and an
			   // amount of 100 become the text "30|100"; the other "|"-joined cases below follow
			   // the same pattern.
			   String msrData = (msrReq.getTimeOut()+"|"+msrReq.getAmount());
			   requestParams = DataTypeConverter.stringToHexString(msrData);
	       	   break;
		    
		case AppPrototcol.PIN_CAPTURE:
			   PinRequest pinReq = (PinRequest)reqObj;
			   String pinData = (pinReq.getPinFormart()+"|"+pinReq.getLast4DegitPan());
			   requestParams = DataTypeConverter.stringToHexString(pinData);
		   	   break;
		        	   
		case AppPrototcol.FPR_CAPTURE:
			   FprRequest fprReq = (FprRequest)reqObj;
			   String fprReqData = (fprReq.getNoOfAttempts()+"|"+fprReq.getTimeOut());
			   requestParams = DataTypeConverter.stringToHexString(fprReqData);
			   break;
		
		case AppPrototcol.FPRCAPTURE_STATUS:
			   // The one-argument overload builds this same fixed "00" payload.
			   String fpr_status ="00";
			   requestParams = DataTypeConverter.stringToHexString(fpr_status);
		       break;		
		
	    case AppPrototcol.FPRCAPTURE_PROPERTIES:
	    	   FprParams fpr= (FprParams) reqObj;
			   // The cast keeps only the low 8 bits: 300 (0x12C) is sent as the byte 0x2C.
			   int response = fpr.getFprParams();
			   requestParams = DataTypeConverter.byteToHexString((byte) response);			
			   break;
			   
		case AppPrototcol.FPR_IMAGE_CAPTURE:
			   FprImageRequest fprImageReq = (FprImageRequest)reqObj; 
				String fprParams = (fprImageReq.getNoOfAttempts()+"|"+fprImageReq.getTimeOut());
			   requestParams = DataTypeConverter.stringToHexString(fprParams);
		       break;
		
		case AppPrototcol.ICC_DL_DATA:
			   ICCDLRequest iccdlReq = (ICCDLRequest)reqObj;
			   requestParams = DataTypeConverter.stringToHexString(iccdlReq.getTimeOut());
	       	   break;
	       	   	       	   	       	    
		case AppPrototcol.ICC_RC_DATA:
			   ICCRCRequest icc = (ICCRCRequest)reqObj;
			   requestParams = DataTypeConverter.stringToHexString(icc.getTimeOut());
		       break;
		       
		case AppPrototcol.EMV_STOP_TRANSACTION:
			   StopTransaction stopTransaction = (StopTransaction)reqObj;
			   requestParams = DataTypeConverter.stringToHexString(stopTransaction.getStopTransaction());
		       break;   
		     	         
		case AppPrototcol.EMV_ISSUERSCRIPT: 	       	   		       	    	 
			   // The helper writes requestParams itself, starting from an empty buffer and
			   // appending to it.
			   buildIssuerScriptParams(reqObj);
		       break;
				
		case AppPrototcol.KEY_INJECTION:
			   KeyInjectorRequest rki = (KeyInjectorRequest)reqObj;
			   // Key and certificate data are passed through unconverted, like the firmware case.
			   requestParams = rki.getFirmwareData();
			   break;			   
			   
		case AppPrototcol.CSR_KEY_INJECTION:
			   CSRKeyRequest cki = (CSRKeyRequest)reqObj;
			   requestParams = cki.getFirmwareData();
			   break;
	
			   
	    case AppPrototcol.CSR_CERT_INJECTION:
		   CSRCertUpdation certData = (CSRCertUpdation)reqObj;
		   requestParams = certData.getBlockNo()+certData.getCsrData();
		   break;  
		   
        case AppPrototcol.DEV_POWER_STATUS:
        	DevPowerManagement devPower = (DevPowerManagement)reqObj;
			   requestParams = DataTypeConverter.stringToHexString(devPower.getDeviceStatus());
		   break; 
		   
        case AppPrototcol.NFC_READ_DATA:
        	NFCReadRequest readReq = (NFCReadRequest)reqObj;
			   String nfcData = (readReq.getTimeOut()+"|"+readReq.getAmount());
			   requestParams = DataTypeConverter.stringToHexString(nfcData);
	       	   break;
	       	   
        case AppPrototcol.NFC_WRITE_DATA:
        	NFCWriteRequest writeReq = (NFCWriteRequest)reqObj;
			   String writeNfcData = (writeReq.getTimeOut()+"|"+writeReq.getNfcData());
			   requestParams = DataTypeConverter.stringToHexString(writeNfcData);
	       	   break;
	       	   
	    case AppPrototcol.NFC_KEYSTORE:
	    	NFCKeyStoreRequest keyStoreReq = (NFCKeyStoreRequest)reqObj;
			   String keyStore = (keyStoreReq.getkeyIndex()+"|"+keyStoreReq.getmNfcData());
			   requestParams = DataTypeConverter.stringToHexString(keyStore);
	       	   break;
	       	   
	    case AppPrototcol.NFC_DEFAULT_SETTINGS:
	    	NFCDefaultRequest nfcDefaultReq = (NFCDefaultRequest)reqObj;
			   String keyDefault = (nfcDefaultReq.getStartBlock()+"|"+
					   				nfcDefaultReq.getEndBlock()+"|"+
					   				nfcDefaultReq.getKeyStore());
			   requestParams = DataTypeConverter.stringToHexString(keyDefault);
	       break;
	       
	    case AppPrototcol.PERIPHERAL_CAPTURE:
	    	GenericDataRequest genericReq = (GenericDataRequest)reqObj;
			   String genericData = (genericReq.getTimeOut()+"|"+genericReq.getAmount());
			   requestParams = DataTypeConverter.stringToHexString(genericData);
	       	   break;
	       	   
	    case AppPrototcol.TRANSACTION_RESPONSE:
	    	TransactionResponse transResponse = (TransactionResponse)reqObj;
			   String transactionResponse = (transResponse.getAuthenticationCode()+"|"+transResponse.getResponseCode()+"|"+transResponse.getResponseMessage());
			   requestParams = DataTypeConverter.stringToHexString(transactionResponse);
	       	   break;
	       	   
	    case AppPrototcol.CHECK_FIRMWARE_UPDATE:
	    	CheckFirmwareRequest devVersions = (CheckFirmwareRequest)reqObj;
	    	break;
		
		}	
	    // If devStatus is "1", the power command with "1" is sent first
	    // and the request follows after 500 ms
	   CountDownTimer t = new CountDownTimer(500, 500) {
	   
		   @Override
		   public void onTick(long millisUntilFinished) {
		    		
		   }
		   
		   @Override
		   public void onFinish() {
			   // requestType is captured from the outer call, so the delayed send uses the
			   // original command code.
			   btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
			   requestParams = "";
			   cancel();
		   }
		};
	   
	   
	   	// The power command goes out at once and the real request follows after the timer.
	   	// devStatus is reset so this happens only once.
	   	if(DevPowerManagement.devStatus.equalsIgnoreCase("1")){
	   		DevPowerManagement.devStatus = "0";
	   		t.start();
	   		btPacket.sendRequestParams(
	   				ProtocolMapping.MapToKpc.get(AppPrototcol.DEV_POWER_STATUS),
	   				DataTypeConverter.stringToHexString("1"));
	   	}else{
	   		// The immediate path does not clear requestParams, so the sent payload stays in the
	   		// buffer until the next builder overwrites it.
	   		btPacket.sendRequestParams(
	   				ProtocolMapping.MapToKpc.get(requestType), requestParams);
	   	}
	   	
				
	}
	/**
	 * Builds the issuer reply as concatenated tag, length and value parts in the order 89, 71, 72,
	 * 8A, 91, leaving out any field whose string begins with "null". For an authorization code of
	 * 6 characters, encodeLength gives the single byte 6, placed before the converted text.
	 */
	private static void buildIssuerScriptParams(IRequest reqObj) {
		
		EMVIssuerScript issuerScript = (EMVIssuerScript)reqObj;
		requestParams = "";
		if(!issuerScript.getAuthorizationCode().startsWith("null"))
		requestParams = requestParams+"89"+DataTypeConverter.byteArrayToHexString(encodeLength(issuerScript.getAuthorizationCode().length()))+DataTypeConverter.stringToHexString(issuerScript.getAuthorizationCode());
		// Scripts 71 and 72 are appended as given, with no tag or length added here.
		if(!issuerScript.getIssuerScript71().startsWith("null"))
		requestParams = requestParams+issuerScript.getIssuerScript71();
		if(!issuerScript.getIssuerScript72().startsWith("null"))
		requestParams = requestParams+issuerScript.getIssuerScript72();
		if(!issuerScript.getAuthorizationResponseCode().startsWith("null"))
		requestParams = requestParams+"8A"+DataTypeConverter.byteArrayToHexString(encodeLength(issuerScript.getAuthorizationResponseCode().length()))+DataTypeConverter.stringToHexString(issuerScript.getAuthorizationResponseCode());
		// This data is appended unconverted, and its length counts two characters per byte: 16
		// characters give length 8.
		if(!issuerScript.getIssuerAuthenticationData().startsWith("null"))
		requestParams = requestParams+"91"+DataTypeConverter.byteArrayToHexString(encodeLength(issuerScript.getIssuerAuthenticationData().length()/2))+issuerScript.getIssuerAuthenticationData();
		
	}
	/**
	 * Returns one byte for lengths up to 128 and two big-endian bytes above that: 128 gives 0x80,
	 * and 300 gives 0x01 0x2C.
	 */
	static byte[] encodeLength(int length) {
		byte[] encoded = null;
		if (length > 128) {
			encoded = new byte[2];
			encoded[0] = (byte) (length >> 8);
			encoded[1] = (byte) length;
		} else {
			encoded = new byte[1];
			encoded[0] = (byte) length;
		}
		return encoded;
	}
   
	/**
	 * Only FPRCAPTURE_STATUS sets a payload. Every other id sends whatever requestParams holds at that moment.
	 */
	public static void sendRequestParams(int requestType) {
		switch(requestType){
		
		case AppPrototcol.FPRCAPTURE_STATUS:
		   String param ="00";
		   requestParams = DataTypeConverter.stringToHexString(param);
		   break;
			
		}
		
		   // Unlike the two-argument overload, this send never waits behind a power command.
		   btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
	}
/**
 * Replies sent from the phone to the device. KEY_INJECTION and CSR_KEY_INJECTION prefix the block
 * number to the remote key.
 */
public static void sendResponseParams(int requestType,IResponse responseObj) {
		
		
		// Writes requestParams the same way the request builders do; ids without a case leave the
		// buffer unchanged.
		switch(requestType){
		
		case AppPrototcol.AUTOUPDATE_DATETIME: 
			   DateTimeResponse response = (DateTimeResponse)responseObj;
			   String dateTime = response.getDatetimeResponse();
			   requestParams = DataTypeConverter.stringToHexString(dateTime);
			   break;
			   
		case AppPrototcol.KEY_INJECTION:
			   KeyInjectorResponse s = (KeyInjectorResponse) responseObj;
			   requestParams = s.getBlockNum()+s.getRemoteKey();
			   break;	
			   
		case AppPrototcol.CSR_KEY_INJECTION:
			   CSRKeyResponse csr = (CSRKeyResponse) responseObj;
			   requestParams = csr.getBlockNum()+csr.getRemoteKey();
			   break;
			
		}	
		
	   // Replies go through btPacket.sendResponseParams rather than sendRequestParams, and skip
	   // the power-command check.
	   btPacket.sendResponseParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
	  }

/**
 * Set to false whenever a key or AID entry is sent or any other success arrives; nothing in this
 * class sets it back to true.
 */
static boolean keyFlowIdle = true;
static boolean keyFlowActive = false;
LoadPublicKeys publicKeysRequest;
/**
 * Static, so one reply timeout and one delayed send are shared across uploads; each send step
 * replaces them with new timers.
 */
static CountDownTimer timeoutTimer,sendTimer;
/**
 * Number of public keys still to send; it also indexes the list, which is sent from the last entry
 * to the first.
 */
int publicKeyIndex;
LoadAIDList aidListRequest;
private int aidListIndex;
/**
 * Starts an upload: stores the request, sets the counter to the list size and sends the first
 * entry. For an empty list the counter is 0, so the finish command goes out at once. Other request
 * ids are ignored.
 */
public void sendKeyRequest(int requestType,IRequest reqObj) {
	
	switch(requestType){
		case AppPrototcol.LOAD_PUBLICKEYS:
			publicKeysRequest = (LoadPublicKeys)reqObj;
			publicKeyIndex = publicKeysRequest.getList().size();
			sendPublicKey(requestType);
			break;
		case AppPrototcol.LOAD_AIDLIST:
			aidListRequest = (LoadAIDList)reqObj;
			aidListIndex = aidListRequest.getList().size();
			sendAidEntry(requestType);
			break;
	}
}
// Sends the next pending CA public key; once none are left, sends the finish command
void sendPublicKey(final int requestType){
	// The reply timeout is created only when Utilities.usb_bt is true, and each of its starts checks
	// the same flag.
	if(Utilities.usb_bt){
	// Fires after 1.5 s with no reply and raises a failure carrying the LOAD_PUBLICKEYS code 2305
	// and the failure ack code 01, so a stalled upload still ends with a failure response.
	timeoutTimer = new CountDownTimer(1500,1500) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			DeviceResponse.getInstance().createFailureResponse("2305", "01", "3031");
		}
	};
	}
	if(publicKeyIndex>0){
		// With 3 keys, successive calls send entries 2, 1 and 0, and the fourth call sends the
		// finish command.
		CAPublicKey key = publicKeysRequest.getList().get(publicKeyIndex-1);
		// The fields are appended unconverted; only the "|" separators go through
		// stringToHexString.
		requestParams = key.getRID()+DataTypeConverter.stringToHexString("|")+
							key.getIndex()+DataTypeConverter.stringToHexString("|")+
							key.getExponent()+DataTypeConverter.stringToHexString("|")+
							key.getModulus();
		// After the power command, the key goes out 1 s later, and over Bluetooth the reply timeout
		// starts only then.
		sendTimer = new CountDownTimer(1000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
				if(Utilities.usb_bt)
				timeoutTimer.start();
				requestParams="";
				cancel();
			}
		};
		if(DevPowerManagement.devStatus.equalsIgnoreCase("1")){
	   		DevPowerManagement.devStatus = "0";
	   		sendTimer.start();
	   		btPacket.sendRequestParams(
	   				ProtocolMapping.MapToKpc.get(AppPrototcol.DEV_POWER_STATUS),
	   				DataTypeConverter.stringToHexString("1"));
	   	}else{
	   		btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
	   		if(Utilities.usb_bt)
	   		timeoutTimer.start();
	   	}
		// Counted down as soon as the send is issued or scheduled, because the payload already
		// sits in requestParams.
		publicKeyIndex--;
		keyFlowIdle = false;
	}
	else if(publicKeyIndex==0){
		// With nothing left, FINISHED_PUBLICKEYS closes the key upload.
		btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(AppPrototcol.FINISHED_PUBLICKEYS), "");
	}
}

// Sends the next pending AID entry; once none are left, sends the finish command
void sendAidEntry(final int requestType){
	// Follows the same steps as sendPublicKey, for AID entries: six fields joined with the
	// converted "|", sent from the last list entry to the first, with timeouts reporting 2308, the
	// LOAD_AIDLIST code.
	if(Utilities.usb_bt){
	timeoutTimer = new CountDownTimer(1500,1500) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			DeviceResponse.getInstance().createFailureResponse("2308", "01", "3031");
		}
	};
	}
	if(aidListIndex>0){
		AIDParameters aidparam = aidListRequest.getList().get(aidListIndex-1);
		requestParams = aidparam.getRID()+DataTypeConverter.stringToHexString("|")+
							aidparam.getPIX()+DataTypeConverter.stringToHexString("|")+
							aidparam.getTerminalAppVersion()+DataTypeConverter.stringToHexString("|")+
							aidparam.getLowestICCAppVersion()+DataTypeConverter.stringToHexString("|")+
							aidparam.getPriorityIndex()+DataTypeConverter.stringToHexString("|")+
							aidparam.getAppSelectionFlag();
		// The same 1 s delay after a power command that keys use.
		sendTimer = new CountDownTimer(1000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
				if(Utilities.usb_bt)
				timeoutTimer.start();
				requestParams="";
				cancel();
			}
		};
		if(DevPowerManagement.devStatus.equalsIgnoreCase("1")){
	   		DevPowerManagement.devStatus = "0";
	   		sendTimer.start();
	   		btPacket.sendRequestParams(
	   				ProtocolMapping.MapToKpc.get(AppPrototcol.DEV_POWER_STATUS),
	   				DataTypeConverter.stringToHexString("1"));
	   	}else{
	   		btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(requestType), requestParams);
	   		if(Utilities.usb_bt)
	   		timeoutTimer.start();
	   	}
		aidListIndex--;
		keyFlowIdle = false;
	}
	else if(aidListIndex==0){
		// With nothing left, FINISHED_AIDLIST closes the AID upload.
		btPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(AppPrototcol.FINISHED_AIDLIST), "");
	}
}

/**
 * Drives the uploads: a success for LOAD_PUBLICKEYS or LOAD_AIDLIST cancels the pending timeout
 * and sends the next entry, after ProtocolMapping.RequestToMap turns the RequestType back into the
 * integer id. Categories are matched without case against "SuccessResponse" and "FailureResponse".
 */
@Override
public void KeyListnere(PayPadResponse payPadResponse) {
	if(payPadResponse.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.SUCCESS_RESPONSE.toString())){
		if(payPadResponse.getRequestType()==RequestType.LOAD_PUBLICKEYS){
			if(timeoutTimer!=null){
			timeoutTimer.cancel();
			// Cleared after cancel; the next send step creates a fresh timer when Utilities.usb_bt
			// is true.
			timeoutTimer = null;
			}
			sendPublicKey(ProtocolMapping.RequestToMap.get(payPadResponse.getRequestType()));
		}
		else if(payPadResponse.getRequestType()==RequestType.LOAD_AIDLIST){
			if(timeoutTimer!=null){
			timeoutTimer.cancel();
			timeoutTimer = null;
			}
			sendAidEntry(ProtocolMapping.RequestToMap.get(payPadResponse.getRequestType()));
		}
		else{
			// A success for any other request type only marks the key flow as not idle.
			keyFlowIdle = false;
		}
	}
	else if(payPadResponse.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.FAILURE_RESPONSE.toString())){
		// A failure cancels the timeout and sends no further entry, so the counter keeps its
		// position.
		if(timeoutTimer!=null){
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
}
}
