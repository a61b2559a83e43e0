package impl;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import model.SDKService;

import org.json.JSONObject;

import pojo.Environment;

import service.IMPOS;

import utils.Utils;

import validation.Validation;

import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperListener;
import wrapper.WrapperServices;

public class PlugNPlay {
	
	private static WrapperServices wServices = null;
	private static WrapperListener wListener = null;
	private Wrapper myWrapper = null;
	private static Context appContext = null;
	private Dongle dongleName = null;
	private static PlugNPlay plugNPlay; 
	
	private PlugNPlay() {
		
	}
	
	/**
	 * Initializes the SDK, sets up the wrapper services and registers the response callback.
	 */
	public static PlugNPlay getInstance(IMPOS listener,Context context){
		// Every call replaces the shared context and wrapper services, even when the instance
		// already exists. The listener is re-registered too, so the last caller's listener gets
		// all responses.
		appContext = context;
		wServices = new WrapperServices();
		wListener = wServices;
		if(null == plugNPlay){
			plugNPlay = new PlugNPlay();
		}
		setResponseCallBack(listener);
		return plugNPlay;
	}
	
	/**
	 * Register SDK callback services.
	 */
	private static void setResponseCallBack(IMPOS listener){
		MPOSResponse response = MPOSResponse.getInstance();
		response.registerCallBack(listener);
	}
	
	/**
	 * Creates a wrapper without a selected dongle, starts dongle discovery
	 * and stores the discovered dongle.
	 */
	public void  dongleDiscover(){
		// The wrapper must exist before discovery runs, and the dongle is read from it only
		// afterwards.
		initializeDongle(appContext, Dongle.NONE, wListener); 
    	DongleDiscovery.startDongleDiscovery(appContext, myWrapper);
    	dongleName = myWrapper.getDongleName();
	}
	/**
	 * Initializes dongle by instantiating Wrapper and service listener.
	 * @param context app context
	 * @param dongle Type of dongle to be selected.
	 * @param listener SDK service listener.
	 */
	private void initializeDongle(Context context,Dongle dongle, WrapperListener listener) {
		myWrapper= new Wrapper(context, dongle, listener);

	}
	
	/** 
	 * SDK services.
	 * @param data String this is string encoded value contains actual request from application.
	 * @param mid Merchant identification number.
	 * @param tid Terminal id .
	 * @param transType Transaction type.
	 * @param amount Amount to be the charged.
	 * @param environment SDK environment.
	 * @param otherURL Testing URL for test/developer purpose.
	 */
	public void doTransaction(String data, String mid, String tid, int transType, double amount, Environment environment,String otherURL) {

		JSONObject jsonObj = null;
		SDKService sdkService = null;
		// The request goes ahead only when validateRequest returns false; true ends in error 8002.
		if(!Validation.validateRequest(data, mid, tid)){
			sdkService =  SDKService.getInstance();
			switch(transType){
				case 1001: 
					// A zero or negative sale amount is refused with error 8002, and no card is
					// read.
					if(amount <= 0){
						jsonObj = Utils.invalidRequest("8002","Input is missing required parameters");
						MPOSResponse mPOSResponse =  MPOSResponse.getInstance();
						mPOSResponse.processResponse(jsonObj.toString());
						break;
					}
					System.out.println("MyWrapper"+myWrapper);
					System.out.println("dongleName"+dongleName);
					System.out.println("discoveryComplete"+DongleDiscovery.discoveryComplete);
					// Unlike getDongleId, a dongle of NONE does not trigger discovery here.
					if(myWrapper == null || dongleName == null){
						dongleDiscover();
					}
					
					// These are stored on the shared SDKService because its later pin prompt and
					// chip write use the wrapper kept there.
					sdkService.setData(data);
					sdkService.setMid(mid);
					sdkService.setTid(tid);
					sdkService.setTransType(transType);
					sdkService.setEnvType(environment);
					sdkService.setViaUrl(otherURL);
					sdkService.setMyWrapper(myWrapper);
					
					readCard(amount);
					
					break;
				// Other types send the request at once, with no card read and no wrapper set.
				default :
					sdkService.setData(data);
					sdkService.setMid(mid);
					sdkService.setTid(tid);
					sdkService.setTransType(transType);
					sdkService.setEnvType(environment);
					sdkService.setViaUrl(otherURL);
					sdkService.execute();
					break;
			}
		}
		else{
			jsonObj = Utils.invalidRequest("8002","Input is missing required parameters");
			MPOSResponse mPOSResponse =  MPOSResponse.getInstance();
			mPOSResponse.processResponse(jsonObj.toString());
		}
	}
	/**
	 * Asks the wrapper to read the card for the given amount.
	 * @param amount Amount to be charged.
	 */
	private void readCard(double amount){
		// The amount travels as Double text: 100 becomes "100.0", and 10000000 becomes "1.0E7".
		myWrapper.readCard(String.valueOf(amount));
	}
	
	/**
	 * Standalone round trip that encrypts a sample request with AES/ECB/PKCS5Padding,
	 * Base64-encodes it, then reverses both steps.
	 */
	public static void main (String ar[]){
		String data = "method=getMerchantInfo&UUID=c0585caf-563e-425f-9df5-9cd6e2de3e3c&mid=100001000014079&tid=10014643&subId=S9BA300A4542";
		String key = "1234567890abcdef"; // 128 bit key
		try{
		    // Create key and cipher
		    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
		    // encrypt the text
		    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		    byte[] encryptedText = cipher.doFinal(data.getBytes());
		    
		    String encryptedData = Base64.encodeToString(encryptedText, Base64.DEFAULT);
		    System.out.println("encryptedData "+encryptedData);
		    // decrypt the text
		    cipher.init(Cipher.DECRYPT_MODE, aesKey);
		    byte[] decodedText = Base64.decode(encryptedData, Base64.DEFAULT);
		    
		    String decryptedText = new String(cipher.doFinal(decodedText));
		    System.out.println("decryptedText "+decryptedText);
		}
		catch(NoSuchAlgorithmException e){
		    e.printStackTrace();
		}
		catch(NoSuchPaddingException e){
		    e.printStackTrace();
		}
		catch(InvalidKeyException e){
		    e.printStackTrace();
		}
		catch(IllegalBlockSizeException e){
		    e.printStackTrace();
		}
		catch(BadPaddingException e){
		    e.printStackTrace();
		}
	}
	
	public void getDongleId() {
		
		if(myWrapper == null || dongleName == null || Dongle.NONE == dongleName){
			dongleDiscover();	
		}
		
		// This is a static flag, so it applies to every Wrapper, and it is set before the ID is
		// requested.
		Wrapper.dongleFlag = true;
		
		myWrapper.getDongleID();
		
	}
}
