/*
 * Puts several card-reader backends behind one object. The Dongle given to the constructor becomes
 * an sdk code. Each request, such as initialize, getDongleID, readCard, confirmTransaction or
 * pinPrompt, is switched on that code to a QPOS, RI or JP instance that is created on first use.
 * Backends store results through this object's setters and callbacks, which pass them on to the
 * WrapperListener. With no dongle chosen (code 0), the request is parked in paymentFlag or
 * dongleFlag while DongleDiscovery finds devices, and identifyDongle replays it once one is
 * picked. The amount, app mode and app-selected dongle ID are static, so every instance shares
 * them.
 */
package wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralnoro.JP;

import zenberel.QPOS;

import galritro.RI;

import wrapperutils.CalculateAmount;

public class Wrapper extends Activity {

	private static final Logger LOG = Logger.getLogger(Wrapper.class.getName());
	private Context mContext;
	private Dongle dongleName;
	private CommonInterface qpos;
	private CommonInterface ri;
	private CommonInterface jp;
	private wrapperutils.Logger mLog;
	/**
	 * Set by sdkSelect; every dispatching switch reads it, and identifyDongle changes it after a
	 * dongle is picked.
	 */
	private int sdk; // 0-NONE, 1-QPOS, 2-RI, 3-JP
	/**
	 * Position last tapped in the dongle selection dialog, used to fetch the chosen name from
	 * dongleList.
	 */
	private int index = 0;
	/**
	 * confirmTransaction and emvApplication reset this to false before delegating; WrapperServices
	 * turns it into response code 0000 when true and 0001 when false.
	 */
	private boolean status = false;
	private boolean signatureCard;
	private boolean dongleActivation;
	public static boolean paymentFlag; //this flag will be true if dongle need to pick on payment request
	public static boolean dongleFlag; //this flag will be true if dongle need to pick on dongle activation request 
	private boolean instaShow;
	private String name;
	public String dongleID;
	private String pan;
	private String expdate;
	private String track2;
	private String tlv;
	private String transactionCertificate;
	private String completeTransactionTlvMap;
	private String trackksn;
	private String pin;
	private String pinksn;
	private String serviceCode;
	private String posEntryMode;
	private boolean isRefund=false; 
	/**
	 * Static, so the amount last given to readCard is what identifyDongle replays after selection;
	 * for QPOS and RI, readCard overwrites it with the computed final amount.
	 */
	private static String amount;
	private WrapperListener wrapperListener;
	private Dialog dialog;
	private Device selectedDevice;
	private BluetoothDevice bluetoothDevice;
	private ArrayList<String> dongleList;
	/**
	 * Static app-mode switch set by setApp. In app mode, discoveryComplete hands the name list to
	 * the listener, and dongleSelect can use appSelectedDongleId instead of a dialog.
	 */
	private static boolean app;
	/**
	 * Name supplied by the app to skip the selection dialog when more than one dongle is found; it
	 * is matched against discovered names in identifyDongle.
	 */
	private static String appSelectedDongleId;
	private static boolean emptyMapFlag;
	

	public static boolean isEmptyMapFlag() {
		return emptyMapFlag;
	}

	public static void setEmptyMapFlag(boolean emptyMapFlag) {
		Wrapper.emptyMapFlag = emptyMapFlag;
	}

	/**
	 * sdkSelect runs at once, so with Dongle.JP a JP instance is created and started during
	 * construction; dongleName must not be null, because sdkSelect calls equals on it.
	 */
	public Wrapper(Context activity, Dongle dongleName,WrapperListener wrapperListener) {
		mContext = activity;
		this.dongleName = dongleName;
		this.wrapperListener = wrapperListener;
		sdkSelect();
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isSignatureCard () {
		return signatureCard;
	}

	public void setSignatureCard(boolean signatureCard) {
		this.signatureCard = signatureCard;
	}

	

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getExpdate() {
		return expdate;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTlv() {
		return tlv;
	}

	public void setTlv(String tlv) {
		this.tlv = tlv;
	}

	public String getTransactionCertificate() {
		return transactionCertificate;
	}

	public void setTransactionCertificate(String transactionCertificate) {
		this.transactionCertificate = transactionCertificate;
	}
	
	public String getCompleteTransactionTlvMap() {
		return completeTransactionTlvMap;
	}

	public void setCompleteTransactionTlvMap(String completeTransactionTlvMap) {
		this.completeTransactionTlvMap = completeTransactionTlvMap;
	}
	

	public String getTrackksn() {
		return trackksn;
	}

	public void setTrackksn(String trackksn) {
		this.trackksn = trackksn;
	}

	
	
	public static String getAmount() {
		return amount;
	}

	public static void setAmount(String amount) {
		Wrapper.amount = amount;
	}
	

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPinksn() {
		return pinksn;
	}

	public void setPinksn(String pinksn) {
		this.pinksn = pinksn;
	}

	public int getSdk() {
		return sdk;
	}

	public void setSdk(int sdk) {
		this.sdk = sdk;
	}
	
	

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public boolean isDongleActivation() {
		return dongleActivation;
	}

	public void setDongleActivation(boolean dongleActivation) {
		this.dongleActivation = dongleActivation;
	}
	public String getPosEntryMode() {
		return posEntryMode;
	}

	public void setPosEntryMode(String posEntryMode) {
		this.posEntryMode = posEntryMode;
	}
	
	public Device getSelectedDevice() {
		return selectedDevice;
	}

	public void setSelectedDevice(Device device) {
		this.selectedDevice = device;
	}

	public Dongle getDongleName() {
		return dongleName;
	}

	public void setDongleName(Dongle dongleName) {
		this.dongleName = dongleName;
	}

	public boolean isRefund() {
		return isRefund;
	}

	public void setRefund(boolean isRefund) {
		this.isRefund = isRefund;
	}


	/**
	 * Only QPOS and RI have an initialization step; NONE and JP fall through to the unsupported
	 * alert.
	 */
	public void initialize() {
		switch (sdk) {
			case 1:
				if (qpos == null) {
					qpos = new QPOS(mContext, this);
				}
				qpos.initializeDongle();
				break;
			case 2:
				if (ri == null) { 
					ri = new RI(mContext, this);
				}
				ri.initializeDongle();
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * Clears the previous ID and marks the parked request as a dongle-ID request rather than a
	 * payment, so with sdk 0 identifyDongle calls back here after selection.
	 */
	public void getDongleID() {
		dongleID = null;
		dongleFlag = true;
		paymentFlag = false;
		System.out.println("Value of SDK"+sdk);
		switch (sdk) {
			case 0:
				displayDiscoveredDongles();	
				break;
			case 1:
				if (qpos == null) { 
					qpos = new QPOS(mContext, this);
				}
				qpos.getDongleID();
				break;
			case 2:

				if (ri == null) {
					ri = new RI(mContext, this);
				}
				// RI is skipped while RI.isBusy() is true. The same guard appears in readCard
				// and identifyDongle.
				if(!RI.isBusy()){
				ri.getDongleID();
				}
			    break;
			case 3:
				if (jp == null) {
					jp = new JP(mContext, this);
				}
				jp.getDongleID();
				break;			
			default: 
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * Every card field from the previous read is cleared first, so a listener never sees old PAN,
	 * track or PIN data mixed with the new read.
	 */
	public synchronized void readCard(String amount) {
		setTlv(null);
		setTrack2(null);
		setPan(null);
		setName(null);
		setPin(null);
		setPinksn(null);
		setTrackksn(null);
		setServiceCode(null);
		setExpdate(null);
		setPosEntryMode(null);
		signatureCard = false;
		dongleActivation = false;
		setAmount(amount);
		paymentFlag = true;
		dongleFlag = false;
		setRefund(false);
		// For an amount such as "10.00,refund", the local amount becomes "10.00" and isRefund is
		// set, while the static amount keeps the full string.
		String[] amountList = Wrapper.amount.split(",");
		if(amountList.length>1){
			
			if("refund".equals(amountList[1])){
				amount=amountList[0];
				setRefund(true);
			}	
		}
		try {
			switch (sdk) {
				// With no dongle chosen, the read is parked in paymentFlag and discovery or
				// selection runs first; identifyDongle later calls readCard again with the stored
				// static amount.
				case 0:
					displayDiscoveredDongles();				
					break;
				case 1:
					if (qpos == null) {
						qpos = new QPOS(mContext, this);
					}
					// The raw string "true" skips the final-amount calculation and is passed on to
					// the backend unchanged.
					if (!"true".equals(Wrapper.amount)) {
						setAmount(CalculateAmount.finalAmount(amount));
					}
					// An "invTip" marker in the computed amount means the tip is over its limit;
					// the text after "@" is shown as the allowed percentage and no read starts.
					if(getAmount().contains("invTip")){
						toaster("Tip amount cannot be more than "+getAmount().split("@")[1]+"% of the amount");
						
					}else{
						// A "-" anywhere in the computed amount, as in a negative value, stops the
						// read with an input error.
						if(!getAmount().contains("-")){
							qpos.readCard(getAmount());
						}
						else{
							toaster("Input Invalid");	
						}
					}
					break;
				case 2:
					if (ri == null) {
						ri = new RI(mContext, this);
					}
					if (!"true".equals(Wrapper.amount)) {
						setAmount(CalculateAmount.finalAmount(amount));
					}
					if(getAmount().contains("invTip")){
						toaster("Tip amount cannot be more than "+getAmount().split("@")[1]+"% of the amount");
					}else{
						if(!getAmount().contains("-")){
							// While RI reports busy, the read request is dropped without a
							// message.
							if(!RI.isBusy()){
							ri.readCard(getAmount());
							}
						}else{
							toaster("Input Invalid");	
						}
					}
					break;
				case 3:
					if (jp == null) {
						jp = new JP(mContext, this);
					}
					if (jp != null){
						// JP gets the final amount without the "true", "invTip" or "-" checks made
						// for the other backends.
						String amountT = CalculateAmount.finalAmount(amount);
						jp.readCard(amountT);						
					}else{
						toaster("Input Invalid");
					}
					break;
				default:
					alerter("Dongle Not Supported");
					break;
			}
		}catch (NumberFormatException e) {
			LOG.log(Level.SEVERE, "Error while calculating the amount", e);
			toaster("Invalid Amount");
		}catch (ArithmeticException e) {
			LOG.log(Level.SEVERE, "Error while calculating the amount", e);
			toaster("Invalid Amount");
		} catch (NullPointerException e) {
			LOG.log(Level.SEVERE, "Error while calculating the amount", e);
			toaster("Invalid Amount");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error while calculating the amount", e);
			toaster("Invalid Amount");
		}
	}

	/**
	 * Sends the host's authorization result to the backend. status is reset first, so a true left
	 * from an earlier transaction counts only if it is set again. If no backend exists yet,
	 * meaning no read was started, the user gets an error toast.
	 */
	public void confirmTransaction(String responseCode, String authCode, String issuerData) {
		switch (sdk) {
			case 1:
				if (qpos == null) {
					toaster("Invalid Request");
				} else {
					status = false;
					qpos.confirmTransaction(responseCode, authCode, issuerData);
				}
				break;
			case 2:
				if (ri == null) {
					toaster("Invalid Request");
				} else {
					status = false;
					ri.confirmTransaction(responseCode, authCode, issuerData);
				}
				break;
			case 3:
				if (jp == null) {
					toaster("Invalid Request");
				} else {
					status = false;
					jp.confirmTransaction(responseCode, authCode, issuerData);
				}
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * index is the zero-based position tapped in the list shown by selectApplication.
	 */
	public void emvApplication(int index) {
		switch (sdk) {
			case 1:
				status = false;
				qpos.emvApplication(index);
				break;
			case 2:
				status = false;
				ri.emvApplication(index);
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * PIN and its KSN are cleared so that returnPin reports only values set for this prompt.
	 */
	public void pinPrompt (String txnId) {
		pin = null;
	 	pinksn = null; 
		switch (sdk) {
			case 1:
				if (qpos == null) {
					toaster("Invalid Request");
				} else {
					qpos.pinPrompt(txnId);
				}
				break;
			case 2:
				if (ri == null) {
					toaster("Invalid Request");
				} else {
					ri.pinPrompt(txnId);
				}
				break;
			case 3:
				if (jp == null) {
					toaster("Invalid Request");
				} else {
					jp.pinPrompt(txnId);
				}
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * Only QPOS and RI can be paused; JP and NONE reach the alert, and a backend not yet created
	 * is skipped.
	 */
	public void pause() {
		switch (sdk) {
			case 1:
				if (qpos != null) {
					qpos.pause();
				}
				break;
			case 2:
				if (ri != null) {
					ri.pause();
				}
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * Mirrors pause: only an existing QPOS or RI is resumed, and any other code shows the alert.
	 */
	public void resume() {
		switch (sdk) {
			case 1:
				if (qpos != null) {
					qpos.resume();
				}
				break;
			case 2:
				if (ri != null) {
					ri.resume();
				}
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}

	/**
	 * Discovery is stopped before the backend. JP is released here as well.
	 */
	public void destroy() {
		DongleDiscovery.destroy();
		switch (sdk) {
			case 1:
				if (qpos != null) {
					qpos.destroy();
				}
				break;
			case 2:
				if (ri != null) {
					ri.destroy();
				}
				break;
			case 3:
				if (jp != null) {
					jp.destroy();
				}
				break;
		}
	}

	/**
	 * Maps dongleName to the sdk code; a Dongle value not listed leaves sdk unchanged. JP is
	 * created and started here each time this runs, replacing any earlier JP instance, while QPOS
	 * and RI are created only when first used.
	 */
	private void sdkSelect() {
		if (dongleName.equals(Dongle.QPOS)) {
			sdk = 1;
		}else if (dongleName.equals(Dongle.RI)){
			sdk = 2;
		}else if (dongleName.equals(Dongle.NONE)){
			sdk = 0;
		}else if (dongleName.equals(Dongle.JP)){
			sdk = 3;
			System.out.println("context test"+mContext);
			jp = new JP(mContext, this);
			jp.startDevice();
		}
	}

	public void toaster(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show(); 
	}

	//long toast
	public void largeToaster(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows a dialog titled "Error" with no buttons, used for an sdk code a request does not
	 * support.
	 */
	public void alerter(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
 		alert.setTitle("Error");
 		alert.setMessage(message);
 		alert.show();
	}

	/**
	 * A backend calls this after storing the card data in this object; the given Wrapper is passed
	 * straight to the listener.
	 */
	public void completeCardRead(Wrapper wrapper) {
		setRefund(false);
		Thread t=Thread.currentThread();
		System.out.println("Current thread name ===>"+t.getName());
		wrapperListener.onCompleteReadCard(wrapper);
	}
	
	public void completeConfirm(Wrapper wrapper) {
		wrapperListener.onCompleteConfirm(wrapper);
	}
	

	public void fallback() {
		
		wrapperListener.onFallback();
	}
	
	

	/**
	 * Lists the card's applications in a dialog; a tap sends its zero-based position to
	 * emvApplication and closes the dialog.
	 */
	public void selectApplication(ArrayList<String> appList) {
		dialog = new Dialog(mContext);
		ListView btListView = new ListView(mContext);
		ArrayAdapter<String> array = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_1, appList);
		btListView.setAdapter(array);
		dialog.setTitle("Please Select An Application");
		dialog.setContentView(btListView);
		dialog.show();
		btListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				emvApplication(position);
				dialog.dismiss();
			}
		});
	}

	public void returnPin(Wrapper wrapper) {
		wrapperListener.onReturnPin(wrapper);
	}
	
	/**
	 * Only RI has a stop call; nothing happens for other backends or before an RI instance exists.
	 */
	public void stopTransaction(){
		if (ri != null) {
			ri.stopTransaction();
		}
	}
	
	public void returnDongleID(String dongleID) {
		System.out.println("Dongle ka number ======>"+dongleID);
		 wrapperListener.onReturnDongleID(dongleID);
		
	}
	
	/**
	 * Outside app mode, discovery is marked complete and selection runs here. In app mode, the
	 * merged name list goes to the listener instead, with a toast first if it is empty, and no
	 * dongle is selected.
	 */
	protected void discoveryComplete() {
		System.out.println("discovery complete call hua ==============");
		if(!app){
			DongleDiscovery.discoveryComplete = true;
			dongleSelect();
		}
		
		if(app){
			System.out.println("native app selected");
			dongleList = populateList();
			if(dongleList.size()==0){
				toaster("No device detected. Please turn ON the device or check Audio Jack/Bluetooth connection and retry.");
			}
			System.out.println("dongle list");
		   wrapperListener.onCompleteDiscovery(dongleList);	
		  
			
		}
		
		
		//display dicovered dogle or call error
	}

	
	/**
	 * No names after a finished discovery gives error 5100, and the completion flag is cleared so
	 * the next request discovers again. No names before completion starts discovery with 3
	 * retries. One name is used directly. In app mode a preset ID is used. Otherwise the user
	 * picks from a dialog.
	 */
	public void dongleSelect() {
		dongleList = populateList();
		if (dongleList.isEmpty()) {
			if (DongleDiscovery.discoveryComplete) {
				
				//create error code
				String toast="No device detected. Please turn ON the device or check Audio Jack/Bluetooth connection and retry.(5100)";
				toaster(toast);
				instaShow = true;
				DongleDiscovery.discoveryComplete = false;
				getError(toast, "5100");
		
			} else { 
				instaShow = true;
				DongleDiscovery.setRetryCount(3);
				DongleDiscovery.startDongleDiscovery(mContext, this);

			}

		} else if (1 == dongleList.size()) {
			identifyDongle(dongleList.toArray()[0].toString());
		} else if(app && appSelectedDongleId!=null){
			
			identifyDongle(appSelectedDongleId);
		}	
		else {
			
			dialog = new Dialog(mContext);
			ListView btListView = new ListView(mContext);
			ArrayAdapter<String> array = new ArrayAdapter<String>(mContext,
					android.R.layout.simple_list_item_1, dongleList);
			btListView.setAdapter(array);
			dialog.setTitle("Please Select A Dongle");
			dialog.setContentView(btListView);
			dialog.show();
			btListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					index = position;
					dialog.dismiss();
					identifyDongle(dongleList.toArray()[index].toString());
				}

			});

		}
	}
	
/**
 * Gathers names from DongleDiscovery's Device map and Bluetooth map, skipping null keys. The
 * HashSet pass at the end keeps one copy of a name found in both maps, but the list no longer
 * keeps discovery order.
 */
private ArrayList<String> populateList(){
	ArrayList<String> availableDongleList = new ArrayList<String>();
	Map.Entry<Device, Dongle> pairs;

	Iterator itr = DongleDiscovery.dongleMap.entrySet().iterator();
	   while(itr.hasNext()){
		   pairs=(Map.Entry<Device, Dongle>)itr.next();
		   Device device = pairs.getKey();
			if(device!=null){
				if(!availableDongleList.contains(device)){
					availableDongleList.add(device.getName()); 
				}

			}
		   
	   }
	   Map.Entry<BluetoothDevice, Dongle> pairs2;
	   Iterator itr2 = DongleDiscovery.bluetoothDeviceMap.entrySet().iterator();
	   while(itr2.hasNext()){
		   pairs2=(Map.Entry<BluetoothDevice, Dongle>)itr2.next();
		   BluetoothDevice bluetoothDevice = pairs2.getKey();
			if(bluetoothDevice!=null){
				if(!availableDongleList.contains(bluetoothDevice.getName())){
					availableDongleList.add(bluetoothDevice.getName());

				}

			}
		   
	   }
	   Set<String> uniq =  new HashSet<String>();
	   uniq.addAll(availableDongleList);
	   availableDongleList.clear();
	   availableDongleList.addAll(uniq);
	return availableDongleList;
}

/**
 * Finds the chosen name, takes dongleName from the matching map entry, rebuilds sdk through
 * sdkSelect and replays the parked request. Names starting with "KT" are searched only in the
 * Bluetooth map, and only a dongle-ID request is replayed for them. Other names are searched in
 * the Device map, where a parked payment wins over a dongle-ID request. With no match, dongleName
 * stays as it was.
 */
private void identifyDongle(String dongle) {
	System.out.println("identifyDongle =====>"+dongle);
	Map.Entry<Device, Dongle> pairs;
	Iterator itr = DongleDiscovery.dongleMap.entrySet().iterator();
	Map.Entry<BluetoothDevice, Dongle> pairs2;
	   Iterator itr2 = DongleDiscovery.bluetoothDeviceMap.entrySet().iterator();
	   if(dongle.startsWith("KT")){
	   while(itr2.hasNext()){
		   pairs2=(Map.Entry<BluetoothDevice, Dongle>)itr2.next();
		   BluetoothDevice bluetoothDevice = pairs2.getKey();
			if(bluetoothDevice!=null){
				if (bluetoothDevice.getName().equals(dongle)) {
					   setBluetoothDevice(bluetoothDevice);
					   dongleName = pairs2.getValue(); 
					   break;
				   }

			}
		   
	   }
	   sdkSelect(); 
	   if (dongleFlag) {
			dongleFlag = false;
			getDongleID();
		}
	   }	  
	else
	{
	   while(itr.hasNext()){
		   pairs=(Map.Entry<Device, Dongle>)itr.next();
		   Device device = pairs.getKey();
			if(device!=null){
				if (device.getName().equals(dongle)) {
					   setSelectedDevice(device);
					   dongleName = pairs.getValue(); 
					   break;
				   }

			}
		   
	   }
	   sdkSelect();
	 
	// readCard gets the static amount, so a stored "10.00,refund" is split again and the refund
	// flag is set again.
	if (paymentFlag) {
		paymentFlag = false;
		if(!RI.isBusy()){
		readCard(amount);
		}
	} else if (dongleFlag) {
		dongleFlag = false;
		getDongleID();
	}

	}
}


/**
 * Selection runs only after discovery has completed. Discovery with 3 retries starts only when it
 * has not completed and the Device map is empty. If discovery is still running and devices are
 * already known, the user is only asked to wait.
 */
private void displayDiscoveredDongles(){
	if (DongleDiscovery.discoveryComplete) {
		dongleSelect();
	} else if (DongleDiscovery.discoveryComplete && DongleDiscovery.dongleMap.isEmpty()) {
		toaster("Discovering Devices Please Wait");
		instaShow = true;
		DongleDiscovery.setRetryCount(3);
		DongleDiscovery.startDongleDiscovery(mContext, this);

	} else if (!DongleDiscovery.discoveryComplete && DongleDiscovery.dongleMap.isEmpty()) {
		toaster("Discovering Devices Please Wait");
		instaShow = true;
		DongleDiscovery.setRetryCount(3);
		DongleDiscovery.startDongleDiscovery(mContext, this);

	} else {
		toaster("Discovering Devices Please Wait");
	}

}

public void returnDongleStatus(boolean dongleStatus) {
	wrapperListener.onDongleConnected(dongleStatus);
}

/**
 * Always goes to RI, whatever the sdk code, and creates the RI instance if none exists yet.
 */
public void dongleWakeUp() {
		
		if (ri == null) {
			ri = new RI(mContext, this);
		}
		ri.dongleWakeUp();

}

//error code
public void getError(String error,String errorCode) {
	
	// Passes the message and code to the listener unchanged; dongleSelect calls this with code
	// 5100.
	wrapperListener.onError(error,errorCode);
}

public void setApp() {
	// app is static, so this turns on app mode for every instance, and nothing here sets it back
	// to false.
	this.app = true;
	System.out.println("app status =====>"+String.valueOf(this.app));
}

public boolean getApp() {
	return this.app;
}

public static String getAppSelectedDongleId() {
	return appSelectedDongleId;
}

public static void setAppSelectedDongleId(String appSelectedDongleId) {
	Wrapper.appSelectedDongleId = appSelectedDongleId;
}




}
