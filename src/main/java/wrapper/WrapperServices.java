/*
 * Default WrapperListener that bridges Wrapper to the SDK layer. Card and PIN results go to the
 * SDKService singleton and are run, the confirm status becomes a response code, dongle IDs and
 * errors go to MPOSResponse, and discovery lists are only printed.
 */
package wrapper;

import com.google.gson.JsonObject;

import impl.MPOSResponse;

import java.util.ArrayList;
import java.util.Iterator;

import model.SDKService;

public class WrapperServices implements WrapperListener {

	@Override
	public void onCompleteConfirm(Wrapper cardData) {
		System.out.println(cardData.getStatus());
		System.out.println(cardData.getSdk());
		// confirmTransaction clears status before delegating, so a confirm that never sets it
		// reports 0001.
		boolean status=cardData.getStatus();
		String respCode="";
		if(status){
			respCode= "0000";
		}else{
			respCode= "0001";
		}
		SDKService service=SDKService.getInstance();
		service.mPOSConfirmPaymentRequest(respCode);
		
	}

	@Override
	public void onCompleteReadCard(Wrapper cardData) {
		SDKService service=SDKService.getInstance();
		service.setCardData(cardData);
		service.execute();		
	}

	@Override
	public void onFallback() {
		// Static string flag on SDKService, set to "true" and not cleared here.
		SDKService.fallback="true";
		
	}
	

	@Override
	public void onReturnDongleID(String dongleID) {
		MPOSResponse.getInstance().onReturnDongleId(dongleID);
	}

	@Override
	public void onReturnPin(Wrapper cardData) {
		SDKService service=SDKService.getInstance();
		service.setCardData(cardData);
		service.execute();	
		
		
	}

	
	//error codes
	@Override
	public void onError(String error, String errorCode) {
		// StatusCode is always "0". The code is appended to the message, so dongleSelect's
		// "...retry.(5100)" with code "5100" becomes "...retry.(5100) (5100)". Gson serializes at
		// toString, so properties set on result after it is attached still appear.
		JsonObject service = new JsonObject();
		JsonObject jservice = new JsonObject();
		service.addProperty("StatusCode", "0");
		service.addProperty("StatusMessage", "success message 0");
		service.add("result", jservice);
		error=error+" ("+errorCode+")"; 
		jservice.addProperty("message", error);	
		jservice.addProperty("responseCode",errorCode); 
		MPOSResponse.getInstance().onReturnError(service.toString());
	}

	@Override
	public void onCompleteDiscovery(ArrayList<String> dongleList) {
		Iterator<String> itr = dongleList.iterator();
		System.out.println(dongleList.size());

		while(itr.hasNext()){
			System.out.println("onCompleteDiscovery dongleName ======."+itr.next());
		}
	}

	@Override
	public void onDongleConnected(boolean dongleStatus) {
		
	}

}
