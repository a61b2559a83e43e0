/*
 * Singleton manager for an audio-jack card reader that also serves as its transaction manager.
 * initialize must run first: it stores the application context and status handler, gets the audio
 * jack communication manager and listens for headset plug and audio-becoming-noisy broadcasts.
 * release undoes that registration, closes the device and reports a false status. Command methods
 * wrap the caller's handler and send a timed command through the shared communication manager to
 * the activated device.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * This class implements the Device Manager interface for the RP350x 
 * family of secured card readers.
 */
public final class RP350XDeviceManager extends LandiReader implements DeviceManager, TransactionManager {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DeviceManager instance = null;

	private RP350XDeviceManager() {	
		LogUtils.write("RP350XDeviceManager", "RP350x API version::"+CommunicationManagerBase.getLibVersion());
	}

	/**
	 * Gets current instance of RP350X device manager.
	 * @return device manager interface
	 */
	public static DeviceManager getInstance() {
		if (instance == null)
			instance = new RP350XDeviceManager();
		return instance;
	}

	@Override
	public boolean initialize(Context ctx, DeviceStatusHandler statusHandler) {	
		LogUtils.write("RP350XDeviceManager", "initialize");
		// A repeat initialize first unregisters the receiver from the earlier call, using the old
		// context it was registered with, before context is replaced.
		if (null != context && isRegisteredForHeadsetPlugStateUpdates) {
			context.unregisterReceiver(mHeadsetPlugStateReceiver);
		}
		// The application context is kept so that the receiver and the communication manager are
		// not tied to a shorter-lived context passed in by the caller.
		context = ctx.getApplicationContext();		
		currentDeviceStatusHandler = statusHandler;
		raiseVolume();
		mCommManager = AudioJackManager.getInstance(context);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Both broadcasts go to mHeadsetPlugStateReceiver, so it hears when the jack is plugged in
		// or when audio output is about to change.
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		context.registerReceiver(mHeadsetPlugStateReceiver,	intentFilter);
		isRegisteredForHeadsetPlugStateUpdates = true;
		isInitialized = true;
		return true;
	}

	@Override
	public boolean release() {
		LogUtils.write("RP350XDeviceManager", "release");
		try {
			// The device is closed before unregistering; an exception in any step skips the steps
			// after it, but the method still returns true.
			startCloseDeviceTask(null);
			if (isRegisteredForHeadsetPlugStateUpdates) {
				context.unregisterReceiver(mHeadsetPlugStateReceiver);
			}
			isRegisteredForHeadsetPlugStateUpdates = false;
			isInitialized = false;
			postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
		} catch (Exception e) {
			LogUtils.write("RP350XDeviceManager", e.getMessage());
		}
		return true;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.RP350x;
	}

	@Override
	public KeyPadControl getKeypadControl() {
		// This reader offers no keypad or display control, so callers get null.
		return null;
	}

	@Override
	public DisplayControl getDisplayControl() {
		return null;
	}

	
	@Override
	public void searchDevices(Context ctx, SearchListener searchListener) {
		// No scan takes place: the single audio-jack device is reported at once, and discovery
		// completes on the caller's thread.
		Device device=new Device(getType(),CommunicationType.AudioJack,"RP350x","Audio Jack");
		searchListener.onDeviceDiscovered(device);
		searchListener.onDiscoveryComplete();
	}

	@Override
	public void generateBeep(DeviceResponseHandler handler) {
		LandiCommandHandler landiHandler = new LandiCommandHandler(handler);
		LandiCommand beep = new LandiCommand(Command.GenerateBeep,getGenerateBeepCommand(),mTimeout);
		beep.send(mCommManager, getActivatedDeviceIdentifier(), landiHandler);
	}

	@Override
	public void getDeviceCapabilities(DeviceResponseHandler handler) {
		LandiCommandHandler landiHandler = new LandiCommandHandler(handler);
		final LandiCommand capabilities = new LandiCommand(Command.ReadCapabilities,getReadCapabilitiesCommand(),mTimeout);
		capabilities.send(mCommManager, getActivatedDeviceIdentifier(), landiHandler);
	}

}
