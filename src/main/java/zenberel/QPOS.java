/*
 * Card-reader adapter as an Activity that implements CommonInterface and is built from a context
 * and a Wrapper. Every operation body is empty and returnStatus returns null, so no call changes
 * state or reaches a device.
 */
package zenberel;

import android.app.Activity;
import android.content.Context;

import wrapper.CommonInterface;
import wrapper.Wrapper;

public class QPOS extends Activity implements CommonInterface {

	/**
	 * Both arguments are ignored; no fields keep them.
	 */
	public QPOS(Context mainActivityContext, Wrapper wrapper) {

	}

	@Override
	public void initializeDongle() {
		
	}

	@Override
	public void getDongleID() {
		
	}

	@Override
	public void readCard(String amount) {
		
	}

	@Override
	public void confirmTransaction(String responseCode, String authCode, String issuerData) {
		
	}

	@Override
	public void fallback(String error) {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void emvApplication(int index) {
		
	}

	@Override
	public void pinPrompt(String txnId) {
		
	}

	@Override
	public void dongleWakeUp() {
		
	}

	@Override
	public void startDevice() {
		
	}

	@Override
	public void stopTransaction() {
		
	}

	@Override
	public void injectKeys(String aidKey, String publicKey) {
		
	}

	@Override
	public String returnStatus(String msg) {
		return null;
	}

}
