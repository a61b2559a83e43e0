/*
 * Turns a response code, an output-category key and a payload string into a PayPadResponse.
 * getResponseObj looks up the code's integer id in ProtocolMapping.kpcToMap, then switches on that
 * id to pick a response class and builds it from the raw payload. Each response class does its own
 * parsing of the payload. The request type and category are then filled in from two more lookup
 * tables, and the wrapper is returned. The method keeps no state between calls, so callers may use
 * it for any code in any order.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.response.Acknowledge;
import com.ralnoro.mpos.android.response.BluetoothSettings;
import com.ralnoro.mpos.android.response.CSRAcknowledge;
import com.ralnoro.mpos.android.response.CancelResponse;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.EMVIssuerScriptResult;
import com.ralnoro.mpos.android.response.FPR_Capture;
import com.ralnoro.mpos.android.response.FPR_ImageCapture;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.ICCDLResponse;
import com.ralnoro.mpos.android.response.ICCRCResponse;
import com.ralnoro.mpos.android.response.InitializeResponse;
import com.ralnoro.mpos.android.response.MsrResponse;
import com.ralnoro.mpos.android.response.NFCDefaultResponse;
import com.ralnoro.mpos.android.response.NFCKeyStoreResponse;
import com.ralnoro.mpos.android.response.NFCWriteResponse;
import com.ralnoro.mpos.android.response.NFC_Read_Response;
import com.ralnoro.mpos.android.response.PinResponse;
import com.ralnoro.mpos.android.response.RKIProcessedResponse;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

/**
 * Class Responsible for building the concrete Response object
 */
public class ResponseFactory {
	/**
	 * Method represents the building of the concrete Response object.
	 * @param respCode KPC request type of the response
	 * @param disabFlowType key of the output category
	 * @param payLoadData response data
	 * @return PayPadResponse holding the respective Response Object.
	 * @throws Exception Exception reason()
	 */
	public static PayPadResponse getResponseObj(String respCode, String disabFlowType, String payLoadData)throws Exception
	{
		// Starts at 0 so that respId still holds a value when the lookup in the try block throws.
		int respId = 0;
		try{
		//Response object mapping from interface
		respId = ProtocolMapping.kpcToMap.get(respCode);
		}
		catch(Exception e)
		{
			// unknown request types fall back to 0
		}

		// The wrapper is always created and returned, even when no response class matches, so
		// callers get a non-null PayPadResponse whose response object may be null.
		PayPadResponse PayPadResp = new PayPadResponse();
		IResponse currentResponse = null;
		// Several ids share one response class. An id with no case builds nothing and leaves
		// currentResponse null.
		switch (respId) {
		// Case labels must be distinct constant values, so a new response id needs its own
		// constant before it can be added here.
		case AppPrototcol.INIT:
			currentResponse = new InitializeResponse(payLoadData);
			break;
		case AppPrototcol.GET_DEVICEINFO:
			currentResponse = new DeviceInfoResponse(payLoadData);
			break;
		// Setting the date and time is only acknowledged; only GET_DATETIME parses a
		// DateTimeResponse.
		case AppPrototcol.SET_DATETIME:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case AppPrototcol.GET_DATETIME:
			currentResponse = new DateTimeResponse(payLoadData);
			break;
		case AppPrototcol.SET_SGTIN:
		case AppPrototcol.SET_BLUETOOTH_SETTING:
		case AppPrototcol.CLEAR_PUBLICKEYS:
		case AppPrototcol.CLEAR_AIDLIST:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case AppPrototcol.UPDATE_FIRMWARE:
		
				currentResponse = new Acknowledge(payLoadData);
				break;
		case AppPrototcol.FIRMWARE_UPDATE_MODE:
			
			currentResponse = new Acknowledge(payLoadData);
		break;
		case AppPrototcol.GET_BLUETOOTH_SETTING:
			currentResponse = new BluetoothSettings(payLoadData);
			break;
		case AppPrototcol.MSR_CAPTURE:
			currentResponse = new MsrResponse(payLoadData);
			break;
		case AppPrototcol.MSR_CANCEL:
		case AppPrototcol.FPR_CANCEL:
		case AppPrototcol.ICC_CANCEL:
		case AppPrototcol.NFC_CANCEL:
		case AppPrototcol.CANCEL_ALL:
			currentResponse = new CancelResponse(payLoadData);
			break;
		case AppPrototcol.PIN_CAPTURE:
			currentResponse = new PinResponse(payLoadData);
			break;
		case AppPrototcol.FPR_CAPTURE:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		// The capture status and capture properties ids are parsed by the same FPR_Capture class
		// as a plain capture.
		case AppPrototcol.FPRCAPTURE_STATUS:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		case AppPrototcol.FPRCAPTURE_PROPERTIES:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		case AppPrototcol.FPR_IMAGE_CAPTURE:
			currentResponse = new FPR_ImageCapture(payLoadData);
			break;
			
		case AppPrototcol.ICC_DL_DATA:
			currentResponse = new ICCDLResponse(payLoadData);
			break;
			
		case AppPrototcol.ICC_RC_DATA:
			currentResponse = new ICCRCResponse(payLoadData);
			break;
			
		// A failure response is built like any other, so callers find the failure in the response
		// object rather than in a thrown exception.
		case AppPrototcol.FAILURE:
			currentResponse = new FailureResponse(payLoadData);
			break;
		case AppPrototcol.CHECK_FIRMWARE_UPDATE:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case AppPrototcol.RKI_PROCESSED:
			currentResponse = new RKIProcessedResponse(payLoadData);
			break;
		// A CSR certificate injection gets its own acknowledgement class, unlike the other set and
		// finish commands, which share Acknowledge.
		case AppPrototcol.CSR_CERT_INJECTION:
			currentResponse = new CSRAcknowledge(payLoadData);
			break;
		case AppPrototcol.FINISHED_PUBLICKEYS:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case AppPrototcol.FINISHED_AIDLIST:
			currentResponse = new Acknowledge(payLoadData);
			break;
			
		case AppPrototcol.NFC_READ_DATA:
			currentResponse = new NFC_Read_Response(payLoadData);
			break;
		case AppPrototcol.NFC_WRITE_DATA:
			currentResponse = new NFCWriteResponse(payLoadData);
			break;
		case AppPrototcol.NFC_KEYSTORE:
			currentResponse = new NFCKeyStoreResponse(payLoadData);
			break;	
		case AppPrototcol.NFC_DEFAULT_SETTINGS:
			currentResponse = new NFCDefaultResponse(payLoadData);
			break;	
		case AppPrototcol.PERIPHERAL_CAPTURE:
			currentResponse = new GenericDataResponse(payLoadData);
			break;
		case AppPrototcol.EMV_ISSUERSCRIPT:
			currentResponse = new EMVIssuerScriptResult(payLoadData);
			break;
		}

		// The request type and category are looked up apart from the switch, so they are filled in
		// even when no response class matched.
		PayPadResp.setRequestType(ProtocolMapping.kpcToRequest.get(respCode));
		PayPadResp.setCategory(KpcProtocol.OutputType.outType.get(disabFlowType));
		PayPadResp.setResponseObj(currentResponse);
		return PayPadResp;
	}
}
