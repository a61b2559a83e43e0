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
		// Starts at 0 so that a failed lookup, such as a code with no mapping, selects case 0 and
		// builds an InitializeResponse.
		int respId = 0;
		try{
		//Response object mapping from interface
		respId = ProtocolMapping.kpcToMap.get(respCode);
		}
		catch(Exception e)
		{
			// unknown request types fall back to 0
		}

		PayPadResponse PayPadResp = new PayPadResponse();
		IResponse currentResponse = null;
		// Several ids share one response class. An id with no case builds nothing and leaves
		// currentResponse null.
		switch (respId) {
		case 0:
			currentResponse = new InitializeResponse(payLoadData);
			break;
		case 1:
			currentResponse = new DeviceInfoResponse(payLoadData);
			break;
		case 2:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case 3:
			currentResponse = new DateTimeResponse(payLoadData);
			break;
		case 4:
		case 8:
		case 62:
		case 65:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case 5:
		
				currentResponse = new Acknowledge(payLoadData);
				break;
		case 6:
			
			currentResponse = new Acknowledge(payLoadData);
		break;
		case 9:
			currentResponse = new BluetoothSettings(payLoadData);
			break;
		case 20:
			currentResponse = new MsrResponse(payLoadData);
			break;
		case 21:
		case 43:
		case 48:
		case 83:
		case 86:
			currentResponse = new CancelResponse(payLoadData);
			break;
		case 30:
			currentResponse = new PinResponse(payLoadData);
			break;
		case 40:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		case 41:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		case 42:
			currentResponse = new FPR_Capture(payLoadData);
			break;
		case 44:
			currentResponse = new FPR_ImageCapture(payLoadData);
			break;
			
		case 45:
			currentResponse = new ICCDLResponse(payLoadData);
			break;
			
		case 46:
			currentResponse = new ICCRCResponse(payLoadData);
			break;
			
		case 51:
			currentResponse = new FailureResponse(payLoadData);
			break;
		case 55:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case 58:
			currentResponse = new RKIProcessedResponse(payLoadData);
			break;
		case 59:
			currentResponse = new CSRAcknowledge(payLoadData);
			break;
		case 63:
			currentResponse = new Acknowledge(payLoadData);
			break;
		case 66:
			currentResponse = new Acknowledge(payLoadData);
			break;
			
		case 80:
			currentResponse = new NFC_Read_Response(payLoadData);
			break;
		case 81:
			currentResponse = new NFCWriteResponse(payLoadData);
			break;
		case 82:
			currentResponse = new NFCKeyStoreResponse(payLoadData);
			break;	
		case 84:
			currentResponse = new NFCDefaultResponse(payLoadData);
			break;	
		case 85:
			currentResponse = new GenericDataResponse(payLoadData);
			break;
		case 92:
			currentResponse = new EMVIssuerScriptResult(payLoadData);
			break;
		}

		// Request type and category come from their own lookups on respCode and disabFlowType.
		// They do not depend on the respId chosen above.
		PayPadResp.setRequestType(ProtocolMapping.kpcToRequest.get(respCode));
		PayPadResp.setCategory(KpcProtocol.OutputType.outType.get(disabFlowType));
		PayPadResp.setResponseObj(currentResponse);
		return PayPadResp;
	}
}
