/*
 * Callbacks through which Wrapper reports card reads, confirmations, fallback, PIN entry, dongle
 * IDs, discovery lists, connection status and coded errors to its owner.
 */
package wrapper;

import java.util.ArrayList;

public interface WrapperListener {

	void onCompleteReadCard(Wrapper cardData);
	void onCompleteConfirm(Wrapper cardData);
	void onFallback();
	void onReturnPin(Wrapper cardData);
	void onReturnDongleID(String dongleID);
	void onCompleteDiscovery(ArrayList<String> dongleList);
	void onDongleConnected(boolean dongleStatus);
	
	//error message and error code
	void onError(String error, String errorCode);
}
