package com.ralnoro.mpos.android;

import android.content.Context;

import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.BtProtocolPacket;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.paypad.RequestFactory;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

/**
 * The paypad library's entry point. The caller starts BluetoothService itself; requests go out
 * over its socket and replies come back to the listener given to initialize.
 */
public class RalnoRo {

	static RalnoRo instance;

	/**
	 * A single shared instance. The context is not kept: callers may pass an Activity that is
	 * never attached.
	 */
	public static RalnoRo getInstance(Context context) {
		if (instance == null) {
			instance = new RalnoRo();
		}
		return instance;
	}

	/**
	 * Joins the listener to the send and receive paths, and RequestFactory to the replies of the
	 * AID and public key uploads, which it answers with the next entry.
	 */
	public void initialize(IPaypadListener listener) {
		BtProtocolPacket.getInstance().setConfigListner(listener);
		DeviceResponse.getInstance().registerKeyListener(RequestFactory.getInstance());
	}

	public boolean isPayPadConnected() {
		return BluetoothService.btState;
	}

	public void procesRequest(RequestType requestType, IRequest request) {
		int requestId = ProtocolMapping.RequestToMap.get(requestType);
		if (requestType == RequestType.LOAD_AIDLIST || requestType == RequestType.LOAD_PUBLICKEYS) {
			RequestFactory.getInstance().sendKeyRequest(requestId, request);
		} else {
			RequestFactory.sendRequestParams(requestId, request);
		}
	}
}
