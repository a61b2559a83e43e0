/*
 * Adapts an audio-jack magnetic stripe reader to the unified configuration, device and transaction
 * interfaces, and relies on fields and tasks inherited from its superclass. Callers get one lazily
 * created instance from getInstance and must call initialize before use. initialize stores the
 * application context, obtains the audio-jack communication manager, raises the volume and
 * registers a receiver for headset plug and audio-becoming-noisy broadcasts. release closes the
 * device, undoes that registration and posts a false status to the current handler. Each method
 * here that takes a DeviceResponseHandler does no device I/O and answers synchronously with an
 * error marked NOT_SUPPORTED_BY_READER.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rp150x.comm.api.AudioJackManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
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
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RP100xDeviceManager extends LandiReader implements ConfigurationManager, DeviceManager, TransactionManager {

    /**
     * Holds the single instance handed out by getInstance; it is static and release never clears
     * it, so the same object serves every initialize and release cycle.
     */
    private static DeviceManager instance = null;

    /**
     * Private, so instances come only from getInstance; the communication library version is
     * logged once, when the instance is created.
     */
    private RP100xDeviceManager() {
        LogUtils.write("RP100xDeviceManager", "RP100x API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; later calls
     * do not reset any state left by an earlier initialize or release.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP100xDeviceManager();
        }
        return instance;
    }

    /**
     * Always returns null, so callers must check for null before using a display control from this
     * reader.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    /**
     * Always returns null, like getDisplayControl, so a keypad control must be null-checked too.
     */
    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    /**
     * Expects a non-null context, because getApplicationContext is called on it, and always
     * returns true; a second call moves the receiver registration to the new context instead of
     * adding another one.
     */
    @Override
    public boolean initialize(final Context context, final DeviceStatusHandler statusHandler) {
        // The flag is checked because Android throws IllegalArgumentException when a receiver that
        // is not registered is unregistered.
        if((null != this.context) && isRegisteredForHeadsetPlugStateUpdates){
            this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }
        // Keeps the application context, which lives as long as the process, so the registration
        // and later unregistration are not tied to one activity's lifetime.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = statusHandler;

        LogUtils.write("RP100xDeviceManager", "initialize");
        mCommManager = AudioJackManager.getInstance_2(this.context);

        raiseVolume();

        // The reader is used through the headset jack, so plug changes and audio-becoming-noisy
        // broadcasts are the events the receiver is set up to hear.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);
        isRegisteredForHeadsetPlugStateUpdates = true;
        // These flags are set only after registerReceiver returns, so if an earlier step throws
        // they keep their previous values.
        isInitialized = true;


        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP100x;
    }

    @Override
    public boolean release() {
        LogUtils.write("RP100xDeviceManager", "release");
        try {
            // Passes null, so no handler receives the result of the close task.
            startCloseDeviceTask(null);
            if(isRegisteredForHeadsetPlugStateUpdates) {
                this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }
            // Cleared even when nothing was registered, so a second release skips unregistering.
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
        }
        catch (Exception e){
            LogUtils.write("RP100xDeviceManager", e.getMessage());
        }
        return true;
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler statusHandler) {
        this.currentDeviceStatusHandler = statusHandler;
    }

    /**
     * Does not scan: it builds one fixed audio-jack device, reports it, then signals completion,
     * both on the caller's thread before returning; the context argument is ignored.
     */
    @Override
    public void searchDevices(Context context, SearchListener searchListener) {

        Device device = new Device(getType(), CommunicationType.AudioJack, "rp100x",
                "Audio Jack");
        searchListener.onDeviceDiscovered(device);
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        // An EnumMap keyed by Parameter keeps entries in enum declaration order; the same
        // three-entry error map is built by each unsupported method below, differing only in the
        // command it echoes.
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.GenerateBeep);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        // The handler runs before this method returns, so callers must not assume the response
        // arrives later on another thread.
        responseHandler.onResponse(responseData);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ReadCapabilities);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    protected String getReadMagStripeCommand() {
        // A fixed hex command string handed to the superclass through this override; no argument
        // or field affects it.
        return "FF0302000300000000";
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ClearAIDsList);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ClearPublicKeys);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ResetDevice);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.RevokePulicKey);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setAmountDOL(List<Parameter> tagList, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ConfigureAmountDOLData);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setCommandTimeout(int timeoutInMilliseconds) {
        // Stored in the inherited timeout field with no range check, so zero or negative values
        // pass through unchanged.
        this.mTimeout = timeoutInMilliseconds;
    }

    /**
     * Does nothing with the tag list and gives no response, unlike setAmountDOL, which at least
     * reports an error.
     */
    @Override
    public void setExpectedAmountDOL(List<Parameter> tagList) {
        return;
    }

    /**
     * Does nothing with the tag list and gives no response, unlike setOnlineDOL, which at least
     * reports an error.
     */
    @Override
    public void setExpectedOnlineDOL(List<Parameter> tagList) {
        return;
    }

    /**
     * Does nothing with the tag list and gives no response, unlike setResponseDOL, which at least
     * reports an error.
     */
    @Override
    public void setExpectedResponseDOL(List<Parameter> tagList) {
        return;
    }

    @Override
    public void setOnlineDOL(List<Parameter> tagList, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ConfigureOnlineDOLData);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setResponseDOL(List<Parameter> tagList, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ConfigureResponseDOLData);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.SubmitAIDsList);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.SubmitPublicKey);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,
                               String checkValue, String id, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        responseData.put(Parameter.Command, Command.LoadSessionKey);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void sendCommand(Map<Parameter, Object> commandData, DeviceResponseHandler responseHandler) {

        Map<Parameter, Object> responseData = new EnumMap<>(Parameter.class);

        // Echoes the caller's command; when commandData has no Command entry, null is stored,
        // which EnumMap allows as a value.
        responseData.put(Parameter.Command, commandData.get(Parameter.Command));
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);

    }
}
