package impl;

import service.IMPOS;

/**
 * Receives the response from the SDK and passes it to the application.
 *
 */
public class MPOSResponse {
	
	/**
	 * Created lazily by getInstance and shared, so one listener serves the whole SDK.
	 */
	static MPOSResponse mposResponse;
	private IMPOS listener;
	
	public static MPOSResponse getInstance(){
		if(null == mposResponse){
			mposResponse = new MPOSResponse();
		}
		return mposResponse;
	}
	public void registerCallBack(IMPOS  listener){
		this.listener = listener;
	}
	
	public void processResponse(String response) {
		listener.onResponse(response);
	}

	public void onReturnDongleId(String dongleSerialNo) {
		listener.onReturnDongleId(dongleSerialNo);
	}

	/**
	 * Forwards an error message to the registered listener.
	 * @param error Error message.
	 */
	public void onReturnError(String error) {
		// Errors reach the listener through onResponse, the same callback used for normal
		// responses.
		listener.onResponse(error);
	}

}
