/*
 * Frames commands for the reader and writes them over Bluetooth or USB serial, chosen by
 * Utilities.usb_bt. Each frame is a hex string made of a start byte, a two-byte big-endian payload
 * length, the protocol code, the data and a CRC32 checksum. createBtProtocolPacket re-registers
 * the listener stored by setConfigListner before every write, so setConfigListner has to run first
 * for device replies to reach anyone.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.AsyncTask;

import com.ralnoro.android.usbserial.util.SerialInputOutputManager;
import com.ralnoro.mpos.android.BluetoothService;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.utils.Crc32;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.Utilities;

public class BtProtocolPacket {

	private String packetHex;
	private int responseTimeout = 4000;
	private String dateTimeMarker = "80";

	static BtProtocolPacket instance;
	SerialInputOutputManager serialManager;
	private boolean pending = false;
	public boolean usbConnected = false;
	private static IPaypadListener listener;
	
	public static BtProtocolPacket getInstance() {
		if (instance == null) {
			instance = new BtProtocolPacket();
		}
		return instance;
	}
	
	 /**
	  * Stores one listener in three places: BluetoothService, DeviceResponse and the static field
	  * that is reused on every send.
	  */
	 public void setConfigListner(IPaypadListener Listener)
	 {
		 BluetoothService.iPaypadListener = Listener;
		 DeviceResponse.getInstance().registerCallbackResponse(Listener); 
		 this.listener = Listener;
	 }

	// Writes the hex packet to the Bluetooth socket or the USB serial port

	public void createBtProtocolPacket(String str_kpc_data) {


		try {
			DeviceResponse.getInstance().registerCallbackResponse(listener); 
			if (Utilities.usb_bt) 
			BluetoothService.writeBluetoothSocket(
						DataTypeConverter.hexStringToByteArray(str_kpc_data));
			else
			{
				// For every packet, a new serial manager on Utilities.dPort is created and started
				// on the AsyncTask pool, then given the bytes to write.
				serialManager= new SerialInputOutputManager(Utilities.dPort);
				AsyncTask.execute(serialManager);
				serialManager.writeAsync(DataTypeConverter.hexStringToByteArray(str_kpc_data));
			}
				
		} catch (Exception e) {
			// Write failures are only printed; the caller gets no signal.
			e.printStackTrace();
		}

	}

	
	 

	/** Sending Responses to the host **/
		
	public  void sendResponseParams(String appProtocol, String data) {

		// The length counts payload bytes at two hex chars each; for code 0006 the one-byte
		// date-time marker is counted too. For example, data "3230" gives 2 + 2 + 1 = 5, written
		// as "0005".
		int command_length = 0;

		if (data.length() == 0) 
		{
			command_length = (appProtocol.length()) / 2;
		}
		else if (appProtocol.equalsIgnoreCase("0006")) 
		{
			command_length = (data.length() / 2) + (appProtocol.length() / 2)+ (dateTimeMarker.length() / 2);
		}
		else 
		{
			command_length = (data.length() / 2) + (appProtocol.length() / 2);
		}
		
		
		// Only the low 16 bits are kept, big-endian, so a payload of 65536 bytes or more wraps.
		byte[] cmdLen = new byte[] {(byte) (command_length >> 8),(byte) (command_length)};
		

		  // Responses start with 83 on Bluetooth and 81 on USB; requests use 82 and 80, and
		  // DeviceResponse tells these apart.
		  if (Utilities.usb_bt)
			  packetHex = "83";
		  else
		  packetHex = "81";
			
			packetHex = packetHex + DataTypeConverter.byteArrayToHexString(cmdLen);
			packetHex = packetHex + appProtocol;
			
			// custom hardcoded change for date time
			if (appProtocol.equalsIgnoreCase("0006")) {
				packetHex = packetHex + dateTimeMarker;
			}
			
			packetHex = packetHex + data;
			
			Crc32 crcObj = new Crc32();
			// The checksum covers every hex char built so far, start byte included, and
			// DeviceResponse checks it over the same span.
			String crcData = crcObj.getcrc32Checksum(packetHex);
			

			packetHex = packetHex + crcData;
			
			
			createBtProtocolPacket(packetHex);


	}
	
	public void sendRequestParams(String appProtocol, String data) {

	

		int command_length = 0;

		if (data.length() == 0) 
			command_length = (appProtocol.length()) / 2;
		else 
			command_length = (data.length() / 2) + (appProtocol.length() / 2);
		byte[] cmdLen = new byte[] {(byte) (command_length >> 8),(byte) (command_length)};
		 if (Utilities.usb_bt)
			packetHex = "82";
			  else
			packetHex = "80";
			packetHex = packetHex + DataTypeConverter.byteArrayToHexString(cmdLen);
			packetHex = packetHex + appProtocol;
			packetHex = packetHex + data;
			Crc32 crcObj = new Crc32();
			String crcData = crcObj.getcrc32Checksum(packetHex);
			packetHex = packetHex + crcData;
			
			createBtProtocolPacket(packetHex);

	}

	
	


}
