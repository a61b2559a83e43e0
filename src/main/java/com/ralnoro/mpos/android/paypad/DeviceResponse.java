/*
 * Parses frames arriving from the reader and routes them. parseResponse checks the CRC32 of a
 * frame's hex form. Frames starting 82 or 80 are requests from the device and go to
 * dispatchRequest; frames starting 83 or 81 carry a category byte and go to createSuccessResponse
 * or createFailureResponse. Replies of types 2305 and 2308 reach the IKeyListener, everything else
 * the IPaypadListener. The singleton keeps the last frame's fields for its failure paths, so
 * frames must be parsed one at a time.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.contract.IKeyListener;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.utils.Crc32;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class DeviceResponse {

	static DeviceResponse instance;
	String length;
	String kpcRequestType;
	String category;
	String checksum;
	String responseData;
	IPaypadListener responseListener;
	IKeyListener keyListener;
	PayPadResponse response;
	private PaypadRequest request;
	

	/** singleton class instantiation **/

	public static DeviceResponse getInstance() {
		if (instance == null) {
			instance = new DeviceResponse();
		}
		return instance;
	}

	public void registerCallbackResponse(IPaypadListener register) {

		this.responseListener = register;

	}

	public void parseResponse(ByteArrayBuffer byteBuffer) {

		try {

			/** A checksum mismatch is reported as error code 99 **/

			kpcRequestType = null;

			String dataReceived = DataTypeConverter
					.byteArrayToHexString(byteBuffer.toByteArray());
			

			// A frame too short to cut into fields throws into the catch and is reported as code
			// 97; because kpcRequestType was cleared above, that failure can carry a null type.
			String startByte = dataReceived.substring(0, 2);

			if (startByte.equals("82") || startByte.equals("80")) 
			{

				// Chars 2-6 hold the length, 6-10 the kpc type, 10 to length-8 the data, and the
				// last 8 the checksum; the length field is never compared with the data size.
				length = dataReceived.substring(2, 6);
				kpcRequestType = dataReceived.substring(6, 10);
				responseData = dataReceived.substring(10,dataReceived.length() - 8);
				checksum = dataReceived.substring(dataReceived.length() - 8);	
				String hexCompareString = startByte+length+kpcRequestType+responseData;
				Crc32 crcObj = new Crc32();
				String hexString = crcObj.getcrc32Checksum(hexCompareString);
			    
				if (!checksum.equalsIgnoreCase(hexString)) 
				{
					category = "01";
					responseData = DataTypeConverter.stringToHexString(String.valueOf(99));
					createFailureResponse(kpcRequestType, category, responseData);
				} 
				else 
				{
				dispatchRequest(kpcRequestType,responseData);
				}			
				
			} 
			else if (startByte.equals("83") || startByte.equals("81")) 
			{
				
				length = dataReceived.substring(2, 6);
				kpcRequestType = dataReceived.substring(6, 10);
				// This layout adds a category byte at chars 10-12. For example, 83 0003 2305 00
				// plus 8 checksum chars gives type 2305, category 00 and empty data, which goes to
				// the key listener.
				category = dataReceived.substring(10, 12);
				responseData = dataReceived.substring(12,dataReceived.length() - 8);
				checksum = dataReceived.substring(dataReceived.length() - 8);				
				String hexCompareString = startByte+length+kpcRequestType+category+responseData;
				Crc32 crcObj = new Crc32();
				String hexString = crcObj.getcrc32Checksum(hexCompareString);
			    
				if (!checksum.equalsIgnoreCase(hexString)) 
				{
					category = "01";
					responseData = DataTypeConverter.stringToHexString(String.valueOf(99));
				} 

			// Category 01 means failure, whether the device sent it or a bad checksum forced it;
			// any other category counts as success. Start bytes other than 80-83 report nothing.
			if (category.equals("01")) 
			{

				createFailureResponse(kpcRequestType, category,responseData);
			}
			else 
			{
				createSuccessResponse(kpcRequestType,category, responseData);

			}
		}

	} catch (Exception e) {
			e.printStackTrace();
			category = "01";
			responseData = DataTypeConverter.stringToHexString(String.valueOf(97));
			createFailureResponse(kpcRequestType, category, responseData);
		
	}

}
	
	public void parseTimeElapsedData(ByteArrayBuffer byteBuffer) {

		String dataReceived = DataTypeConverter
				.byteArrayToHexString(byteBuffer.toByteArray());
		// Only the type is read; whatever else the frame holds, it is reported as failure code 99.
		kpcRequestType = dataReceived.substring(6, 10);
		category = "01";
		responseData = DataTypeConverter.stringToHexString(String.valueOf(99));
		createFailureResponse(kpcRequestType, category, responseData);
	}

	private void dispatchRequest(String kpcRequestType,String data) 
	{
	
		 request = new PaypadRequest();

		// The device asking for the time is answered directly with the current local time as a
		// hex-encoded yyyyMMddHHmmss string; the listener is not told.
		if (kpcRequestType.equalsIgnoreCase("0006")) 
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String str_datetime = sdf.format(new Date());
			DateTimeResponse response = new DateTimeResponse(
					DataTypeConverter.stringToHexString(str_datetime));
			sendResponse(AppPrototcol.AUTOUPDATE_DATETIME, response);
		}
		else
		{			
				try 
				{
					request = DeviceRequestFactory.getRequestObj(kpcRequestType, data);
					// A type missing from kpcToMap makes this unboxing throw, which lands in the
					// catch; DEV_POWER_STATUS requests are built but not forwarded.
					if (ProtocolMapping.kpcToMap.get(kpcRequestType).intValue() != AppPrototcol.DEV_POWER_STATUS) 
					{
						responseListener.processRequest(request);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					// Reports category 01 with the payload of the last parsed frame as failure data.
					category = "01";
					createFailureResponse(this.kpcRequestType, category, responseData);					
				}
			
		}

}

	private void sendResponse(int requestId, IResponse response) {
		RequestFactory.sendResponseParams(requestId, response);
	}
		

	public void createFailureResponse(String requestType, String status, String failureMsg) {
		
		
		
		response =  new PayPadResponse();
		
		try {
			
			response =  FailureResponseFactory.getResponseObj(requestType, status,failureMsg);
			this.responseListener.processResponse(response);
		} catch (Exception e) {
			
			e.printStackTrace();
		}		
		
		// This sits outside the try, so a null keyListener throws to the caller;
		// registerKeyListener must run before these types can fail.
		if ("2305".equalsIgnoreCase(requestType)||"2308".equalsIgnoreCase(requestType)) {
			this.keyListener.KeyListnere(response);
		}
	}
	
	public void createSuccessResponse(String kpcRequestType, String category,
			String data) {
		
		// These two types reach only the key listener, and a failure while building them is
		// printed but not re-reported.
		if (kpcRequestType.equalsIgnoreCase("2305")||kpcRequestType.equalsIgnoreCase("2308")) 
		{
			response =  new PayPadResponse();
		
		
		try 
		{
			response  = ResponseFactory.getResponseObj(kpcRequestType,category,data);
			keyListener.KeyListnere(response);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}			
		}
		else
		{
		response =  new PayPadResponse();
		try {
			response  = ResponseFactory.getResponseObj(kpcRequestType,category,data);

			responseListener.processResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the response is reported with category 01 and the frame's
			// payload.
			category = "01";
			createFailureResponse(this.kpcRequestType, category, responseData);
		}
		
		}
			
	}
	
	
	public void registerKeyListener(IKeyListener keyListener) {
		this.keyListener = keyListener;
	}
	
}
