/*
 * Adapts an audio-jack magstripe reader, driven through the SwiperController library, to the
 * unified device, configuration and transaction interfaces. initialize builds the controller once,
 * registers the event listener and call receiver, and probes for the reader. release tears all of
 * this down. KSN retrieval and swipe waiting start an asynchronous controller operation and park
 * the caller's handler in a field. The inner SwiperEventListener later answers through that
 * handler, using pendingCommand to decide which request an error belongs to. Most EMV, key and UI
 * configuration calls answer at once with a NOT_SUPPORTED_BY_READER error map.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;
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
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One object plays all three manager roles and is reached only through getInstance. Every caller
 * therefore shares the controller, the handlers and pendingCommand below.
 */
public class G4XDeviceManager implements
        ConfigurationManager, DeviceManager, TransactionManager {
    /**
     * Simple class name, used as the tag on every log entry written by this class and its inner
     * classes.
     */
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Null until initSwiper runs and again after release. Nearly every method checks it before
     * touching the reader.
     */
    private SwiperController swiperController;
    /**
     * Receives connect, disconnect and error notifications. It is set by initialize or
     * registerDeviceStatusHandler and may be null, so each use checks it first.
     */
    private DeviceStatusHandler statusHandler;
    private Context appContext;
    /**
     * Passed to SwiperController.createInstance. Its callbacks produce every asynchronous reply
     * sent by this manager.
     */
    private SwiperStateChangedListener swiperListener;
    /**
     * Non-null only while the receiver is registered. This guards against registering it twice or
     * unregistering it when absent.
     */
    private IncomingCallReceiver callStateReceiver;
    /**
     * Handler waiting for a KSN reply. It is cleared after KSN completion, timeout, interrupt and
     * onError replies.
     */
    private DeviceResponseHandler ksnHandler;
    /**
     * Handler for an ongoing swipe wait. Only stopWaitingForMagneticCardSwipe clears it, so one
     * handler can receive progress messages and several responses.
     */
    private DeviceResponseHandler cardSwipeHandler;
    /**
     * Last command started on the reader. onError and onGetKsnCompleted read it to route their
     * outcome, and stopWaitingForMagneticCardSwipe resets it to null.
     */
    private Command pendingCommand = null;

    private static DeviceManager instance = null;

    /**
     * The first call constructs the manager; later calls return that same object. Reader state set
     * by one caller is therefore seen by all.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G4XDeviceManager();
        }
        return instance;
    }

    /**
     * Only logs the library API version. No device work happens until initialize.
     */
    private G4XDeviceManager() {
        LogUtils.write(G4XDeviceManager.class.getSimpleName(),
                "G4x API version::" + SwiperController.getSwiperAPIVersion());
    }

    /**
     * Can be called repeatedly: the context is captured only once and the controller is built only
     * when absent. If the controller is idle, isSwiperHere asks the reader to identify itself. The
     * answer arrives later in onSwiperHere, which calls onConnected or onDisconnected on the
     * handler stored at the end of this method. Always returns true, even when the probe is
     * skipped because the reader is busy.
     */
    @Override
    public boolean initialize(Context context,
            DeviceStatusHandler deviceStatusHandler) {
        if (this.appContext == null) {
            // Keeps the application context rather than the one passed in, since the shared
            // instance holds it for its whole life.
            this.appContext = context.getApplicationContext();
        }
        if (swiperController == null) {
            initSwiper();
        }
        if (swiperController != null) {
            LogUtils.write(logTag, "initReader: Swiper state = "
                    + swiperController.getSwiperState());
            // A busy controller is left running and no presence probe is sent.
            if (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE) {
                swiperController.isSwiperHere();
            }
        }
        statusHandler = deviceStatusHandler;
        return true;
    }

    /**
     * Stops any running operation before deleting the controller, then drops the call receiver.
     * The disconnect notice is sent even when no controller existed. Because swiperController
     * becomes null, a later initialize rebuilds everything through initSwiper.
     */
    @Override
    public boolean release() {
        if (swiperController != null) {
            if (swiperController.getSwiperState() != SwiperControllerState.STATE_IDLE) {
                swiperController.stopSwiper();
            }
            swiperController.deleteSwiper();
            // Clearing the field makes isReady return false and lets initialize create a fresh
            // controller.
            swiperController = null;
            unregisterCallStateReceiver();
        }
        if (statusHandler != null) {
            statusHandler.onDisconnected();
        }
        return true;
    }

    /**
     * True only when a controller exists and its isDevicePresent reports the reader.
     */
    @Override
    public boolean isReady() {
        if (swiperController != null) {
            if (swiperController.isDevicePresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the controller state through DeviceStatus.getReaderState. Returns null whenever isReady
     * is false, so callers must check for null.
     */
    @Override
    public DeviceStatus getStatus() {
        if (isReady()) {
            return DeviceStatus.getReaderState(swiperController
                    .getSwiperState());
        }
        return null;
    }

    /**
     * Because this object also serves as the configuration manager, both role getters return this
     * and share all state.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionnManager() {
        return this;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G4x;
    }

    /**
     * Replies at once, on the caller's thread, with Command, ResponseCode.Error and
     * NOT_SUPPORTED_BY_READER. The other unsupported operations below use the same three-entry
     * pattern. responseHandler must be non-null, since onResponse is called directly.
     */
    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ResetDevice);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * The firmware query runs in AsyncTask's background thread. The reply reaches the handler from
     * onPostExecute, on the main thread.
     */
    @Override
    public void readVersion(DeviceResponseHandler responseHandler) {
        new VersionReaderTask(responseHandler).execute();
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.GenerateBeep);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ReadCapabilities);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * Like the AID, public-key and DOL calls that follow, this ignores its arguments and reports
     * the reader as unsupported.
     */
    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ClearPublicKeys);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> tlvApplicationIdentifier,
            DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.SubmitAIDsList);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void submitPublicKey(PublicKey tlvPublicKey,
            DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.SubmitPublicKey);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void revokePublicKey(PublicKey tlvRevocationPublicKeyData,
            DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        // The reply carries Command.RevokePulicKey, spelled as the constant is declared.
        response.put(Parameter.Command, Command.RevokePulicKey);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void setAmountDOL(List<Parameter> tlvDOL, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureAmountDOLData);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void setOnlineDOL(List<Parameter> tlvDOL, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureOnlineDOLData);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void setResponseDOL(List<Parameter> tlvDOL, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureResponseDOLData);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ClearAIDsList);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * Acts only when a controller exists and is idle. Otherwise it returns without ever calling
     * the handler. The result arrives in onGetKsnCompleted, or as an error through onTimeout,
     * onInterrupted or onError.
     */
    @Override
    public void retrieveKSN(DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "retrieveKSN");
        if ((swiperController != null)
                && (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE)) {
            // Handler and pendingCommand are stored before getSwiperKsn, so the listener can find
            // them when it answers.
            ksnHandler = responseHandler;
            pendingCommand = Command.RetrieveKSN;
            swiperController.getSwiperKsn();
        }
    }

    /**
     * The value is forwarded as the swipe timeout only while the controller is idle. Otherwise it
     * is silently ignored, and the setting from configureSwiper stays in force.
     */
    @Override
    public void setCommandTimeout(int timeoutInSeconds) {
        if ((swiperController != null)
                && (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE)) {
            swiperController.setSwipeTimeout(timeoutInSeconds);
        }
    }

    /**
     * No state changes; the reader needs no activation step, so this reports success.
     */
    @Override
    public boolean activateDevice(Device readerInfo) {
        // not required in case of Swiper
        return true;
    }

    /**
     * Returns a new empty list on each call. The reader is offered only through searchDevices.
     */
    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<Device>();
    }

    /**
     * Starts a swipe only from the idle state; if the reader is busy or absent, the call does
     * nothing. Progress messages, decoded data and errors then reach the stored handler through
     * SwiperEventListener. The handler stays set until stopWaitingForMagneticCardSwipe.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandlers) {
        LogUtils.write(logTag, "waitForMagneticCardSwipe::swiperController::"
                + swiperController);
        if (swiperController != null) {
            LogUtils.write(logTag,
                    "waitForMagneticCardSwipe::swiperController.getSwiperState()::"
                            + swiperController.getSwiperState());
        }
        if ((swiperController != null)
                && (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE)) {
            pendingCommand = Command.WaitForMagneticCardSwipe;
            swiperController.startSwiper();
            this.cardSwipeHandler = responseHandlers;
        }
    }

    /**
     * Stops the reader only when it is not idle. The swipe handler and pendingCommand are cleared
     * even when no controller exists. After this, swipe events find no handler and onError finds
     * no command, so neither forwards a response.
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(logTag,
                "stopWaitingForMagneticCardSwipe::swiperController::"
                        + swiperController);
        if (swiperController != null) {
            LogUtils.write(logTag,
                    "stopWaitingForMagneticCardSwipe::swiperController.getSwiperState()::"
                            + swiperController.getSwiperState());
        }
        if ((swiperController != null)
                && swiperController.getSwiperState() != SwiperControllerState.STATE_IDLE) {
            swiperController.stopSwiper();
        }
        cardSwipeHandler = null;
        pendingCommand = null;
    }

    /**
     * Echoes the caller's command in the error reply. EnumMap accepts null values, so a container
     * without Parameter.Command yields a null Command entry.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> container, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, container.get(Parameter.Command));
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * Order matters: the receiver is registered and the listener created before createInstance.
     * getInstance only returns the controller after createInstance has built it, and
     * configureSwiper then applies settings to that controller.
     */
    private void initSwiper() {
        registerCallStateReceiver();
        swiperListener = new SwiperEventListener();
        SwiperController.createInstance(appContext.getApplicationContext(),
                swiperListener);
        swiperController = SwiperController.getInstance();
        configureSwiper();
    }

    /**
     * Applies fixed device-change detection, FSK and timing settings to each newly built
     * controller. setCommandTimeout can later replace the swipe timeout while the reader is idle.
     */
    private void configureSwiper() {
        if (swiperController == null) {
            return;
        }
        swiperController.setDetectDeviceChange(true);
        swiperController.setFskRequired(true);
        swiperController.setSwipeTimeout(-1.0);
        swiperController.setChargeUpTime(0.4);
        swiperController.setKsnChargeUpTime(0.4);
    }

    /**
     * Starts a service by the CALL_STATE action in this app's own package on every call. The
     * broadcast receiver is created and registered only once, because of the null check.
     */
    private void registerCallStateReceiver() {
        appContext.getApplicationContext().startService(new Intent(
                "com.bbpos.swiper.CALL_STATE").setPackage(appContext.getPackageName()));
        if (callStateReceiver == null) {
            callStateReceiver = new IncomingCallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bbpos.swiper.INCOMING_CALL");
            appContext.getApplicationContext().registerReceiver(callStateReceiver,
                    filter);
        }
    }

    /**
     * Mirrors registerCallStateReceiver. Any exception, such as unregisterReceiver rejecting a
     * receiver that is not registered, is caught and only its message is logged, so release still
     * goes on to notify the handler.
     */
    private void unregisterCallStateReceiver() {
        try {
            if (appContext != null) {
                appContext.getApplicationContext().stopService(new Intent(
                        "com.bbpos.swiper.CALL_STATE").setPackage(appContext.getPackageName()));
                if (callStateReceiver != null) {
                    appContext.getApplicationContext().unregisterReceiver(callStateReceiver);
                    // Clearing the field lets a later registerCallStateReceiver create and
                    // register a fresh receiver.
                    callStateReceiver = null;
                }
            }
        } catch (Exception ex) {
            LogUtils.write(logTag, ex.getMessage());
        }
    }

    /**
     * On the INCOMING_CALL broadcast, a busy reader is stopped. The controller's
     * IllegalStateException is caught and logged, so the broadcast does not crash the app.
     */
    private class IncomingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.bbpos.swiper.INCOMING_CALL")) {
                LogUtils.write(logTag, "Incoming call detected!");
                try {
                    // if the swiper reader is busy, stop it
                    if (swiperController.getSwiperState() != SwiperControllerState.STATE_IDLE) {
                        swiperController.stopSwiper();
                    }
                } catch (IllegalStateException ex) {
                    LogUtils.write(logTag, "Invalid state");
                }
            }
        }
    }

    /**
     * doInBackground delegates to queryVersion on a worker thread. onPostExecute hands the result
     * to deliverVersion on the main thread, so the handler is always called from the main thread.
     */
    private class VersionReaderTask extends AsyncTask<Void, Void, String> {
        /**
         * Each task keeps its own handler, so overlapping version requests each get their own
         * reply.
         */
        DeviceResponseHandler handler;

        VersionReaderTask(DeviceResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * Builds a string only while the reader is idle. For firmware F and API A the result is
         * "Firmware Version : F API Version: A". A busy or absent reader yields null.
         */
        protected String queryVersion(Void... params) {
            if ((swiperController != null)
                    && (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE)) {
                String version = "Firmware Version : "
                        + swiperController.getSwiperFirmwareVersion()
                        + " API Version: " + SwiperController.getSwiperAPIVersion();
                return version;
            }
            return null;
        }

        protected void deliverVersion(String response) {
            EnumMap<Parameter, Object> serviceResponse = new EnumMap<Parameter, Object>(
                    Parameter.class);
            serviceResponse.put(Parameter.Command, Command.ReadVersion);
            // TextUtils.isEmpty treats null and "" alike. A successful query always has a
            // non-empty prefix, so only the null from a busy or absent reader reaches this branch
            // and becomes ERROR_READING_VERSION.
            if (TextUtils.isEmpty(response)) {
                serviceResponse.put(Parameter.ResponseCode,
                        ResponseCode.Error);
                serviceResponse.put(Parameter.ErrorCode,
                        ErrorCode.ERROR_READING_VERSION);
            } else {
                serviceResponse.put(Parameter.ResponseCode,
                        ResponseCode.Success);
                serviceResponse.put(Parameter.ReaderVersion, response);
            }
            this.handler.onResponse(serviceResponse);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverVersion(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            return queryVersion(params);
        }
    }

    /**
     * Receives every controller callback and turns it into handler calls. Presence events go to
     * statusHandler, KSN results to ksnHandler, and swipe progress and card data to
     * cardSwipeHandler.
     */
    private class SwiperEventListener implements SwiperStateChangedListener {

        /**
         * onWaitingForDevice() is called when Swiper is waiting for a device.
         */
        @Override
        public void onWaitingForDevice() {
            LogUtils.write(logTag, "onWaitingForDevice");
        }

        /**
         * onDevicePlugged() is called when the Swiper device is plugged in.
         */
        @Override
        public void onDevicePlugged() {
            LogUtils.write(logTag, "onDevicePlugged");
            // isSwiperHere can throw IllegalStateException. When it does, the failure is passed to
            // statusHandler.onError, not left to escape the callback.
            try {
                // if the swiper is in standby state
                if ((swiperController != null)
                        && (swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE)) {
                    // check if the Swiper is present
                    swiperController.isSwiperHere();
                }
            } catch (IllegalStateException ex) {
                LogUtils.write(logTag, "Invalid state");
                if (statusHandler != null) {
                    statusHandler.onError("Swiper is in invalid state.");
                }
            }
        }

        /**
         * onDeviceUnplugged() is called when the Swiper device is unplugged.
         */
        @Override
        public void onDeviceUnplugged() {
            LogUtils.write(logTag, "onDeviceUnplugged");
            // Only notifies the status handler. Pending handlers and pendingCommand are left as
            // they are.
            if (statusHandler != null) {
                statusHandler.onDisconnected();
            } else {
                LogUtils.write(logTag, "Swiper is in Invalid state.");
            }
        }

        /**
         * onSwiperHere(boolean isSwiperHere) reports the result of
         * swiperController.isSwiperHere().
         */
        @Override
        public void onSwiperHere(boolean isSwiperHere) {
            LogUtils.write(logTag, "onSwiperHere::" + isSwiperHere);
            // With no status handler the result is only logged. A negative result sends
            // onDisconnected first, then onError.
            if (statusHandler != null) {
                if (isSwiperHere) {
                    statusHandler.onConnected();
                } else {
                    LogUtils.write(logTag, "Swiper is in Invalid state.");
                    statusHandler.onDisconnected();
                    statusHandler.onError("Connected Device is not G4x");
                }
            }
        }

        /**
         * onTimeout() is called when the Swiper times out.
         */
        public void onTimeout() {
            // A KSN request takes priority: if ksnHandler is set, it alone gets the ReaderTimeout
            // error and is cleared. Otherwise a waiting swipe handler gets the error and stays
            // set.
            LogUtils.write(logTag, "onTimeout");
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                    Parameter.class);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            if (ksnHandler != null) {
                response.put(Parameter.Command, Command.RetrieveKSN);
                ksnHandler.onResponse(response);
                ksnHandler = null;
            } else if (cardSwipeHandler != null) {
                response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                cardSwipeHandler.onResponse(response);
            }
        }

        /**
         * onDecodeCompleted(HashMap<String, String> decodeData) is called when
         * Swiper successfully decodes a card.
         */
        @Override
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            LogUtils.write(logTag, "onDecodeCompleted");
            // Only the key names are logged, never the card values.
            LogUtils.write(logTag, "decodeData keys::" + decodeData.keySet());
            // A decode with no swipe waiting is logged and dropped.
            if (null != cardSwipeHandler) {
                EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                        Parameter.class);
                response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                // The packed track is built from formatID, encTrack and partialTrack, which are
                // passed even when a key is absent.
                response.put(
                        Parameter.PackedEncryptedTrack,
                        SwiperController.packEncTrackData(
                                decodeData.get("formatID"),
                                decodeData.get("encTrack"),
                                decodeData.get("partialTrack")));
                // Each optional field is added only when its key is present, so a missing field is
                // absent from the map rather than mapped to null. maskedPAN is stored under
                // Parameter.PAN.
                if (decodeData.get("encTrack") != null) {
                    response.put(Parameter.EncryptedTrack, decodeData.get("encTrack"));
                }
                if (decodeData.get("formatID") != null) {
                    response.put(Parameter.FormatID, decodeData.get("formatID"));
                }
                if (decodeData.get("partialTrack") != null) {
                    response.put(Parameter.PartialTrackData, decodeData.get("partialTrack"));
                }
                if (decodeData.get("ksn") != null) {
                    response.put(Parameter.KSN, decodeData.get("ksn"));
                }
                if (decodeData.get("maskedPAN") != null) {
                    response.put(Parameter.PAN, decodeData.get("maskedPAN"));
                }
                if (decodeData.get("cardholderName") != null) {
                    response.put(Parameter.CardHolderName, decodeData.get("cardholderName"));
                }
				if (decodeData.get("expiryDate") != null) {
					response.put(Parameter.CardExpDate, decodeData.get("expiryDate"));
				}
                // Success is set after all data fields. The handler is not cleared here.
                response.put(Parameter.ResponseCode, ResponseCode.Success);
                cardSwipeHandler.onResponse(response);
            }
        }

        /**
         * onInterrupted() is called when Swiper transaction is interrupted.
         */
        @Override
        public void onInterrupted() {
            LogUtils.write(logTag, "onInterrupted");
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                    Parameter.class);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.ReaderInterrupted);
            // Same routing as onTimeout: a set KSN handler is answered and cleared first.
            // Otherwise the swipe handler receives ReaderInterrupted.
            if (ksnHandler != null) {
                response.put(Parameter.Command, Command.RetrieveKSN);
                ksnHandler.onResponse(response);
                ksnHandler = null;
            } else if (cardSwipeHandler != null) {
                response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                cardSwipeHandler.onResponse(response);
            }
        }

        /**
         * onDecodeError(DecodeResult decodeResult) is called when Swiper fails
         * decoding a card.
         */
        @Override
        public void onDecodeError(DecodeResult decodeError) {
            // Runs only when a swipe handler is set. Each known DecodeResult maps to its own error
            // code, and any other value becomes G4x_DECODE_UNKNOWN_ERROR. Inside, a set KSN
            // handler is still answered first, with Command.RetrieveKSN, and is not cleared here.
            if (null != cardSwipeHandler) {
                ErrorCode errorCode;
                String errMsg;
                if (decodeError == DecodeResult.DECODE_SWIPE_FAIL) {
                    errMsg = "Swipe fail";
                    errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                } else if (decodeError == DecodeResult.DECODE_TAP_FAIL) {
                    errMsg = "Tap fail";
                    errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                } else if (decodeError == DecodeResult.DECODE_CRC_ERROR) {
                    errMsg = "CRC error";
                    errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                } else if (decodeError == DecodeResult.DECODE_COMM_ERROR) {
                    errMsg = "Communication error";
                    errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                } else if (decodeError == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    errMsg = "Card not supported";
                    errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                } else {
                    errMsg = "Unknown decode error";
                    errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                }
                LogUtils.write(logTag, errMsg);
                LogUtils.write(logTag, "Swiper state = "
                        + swiperController.getSwiperState());
                EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                        Parameter.class);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, errorCode);
                if (ksnHandler != null) {
                    response.put(Parameter.Command, Command.RetrieveKSN);
                    ksnHandler.onResponse(response);
                } else if (cardSwipeHandler != null) {
                    response.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                    cardSwipeHandler.onResponse(response);
                }
            }
        }

        /**
         * onWaitingForCardSwipe() is called when Swiper is waiting for a card
         * swipe.
         */
        @Override
        public void onWaitingForCardSwipe() {
            LogUtils.write(logTag, "onWaitingForCardSwipe");
            if (cardSwipeHandler != null) {
                cardSwipeHandler.onProgress(ProgressMessage.WaitingforCardSwipe,
                        "Waiting for card swipe...");
            }
        }

        /**
         * onError(String errorState) is called when Swiper encounters an error.
         */
        @Override
        public void onError(String errorState) {
            // Routed by pendingCommand, with the controller's error text under ErrorDetails. For
            // RetrieveKSN the code is ERROR_READING_KSN and the KSN handler is cleared. For a
            // swipe wait the code is ReaderGeneralError. With a null or other command, the map is
            // built but sent nowhere.
            LogUtils.write(logTag, "onError::" + errorState);
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                    Parameter.class);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.Command, pendingCommand);
            response.put(Parameter.ErrorDetails, errorState);
            if (pendingCommand == Command.RetrieveKSN) {
                response.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                if (ksnHandler != null) {
                    ksnHandler.onResponse(response);
                }
                ksnHandler = null;
            } else if (pendingCommand == Command.WaitForMagneticCardSwipe) {
                response.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
                if (cardSwipeHandler != null) {
                    cardSwipeHandler.onResponse(response);
                }
            }
        }

        /**
         * onNoDeviceDetected() is called when Swiper does not detect a device.
         */
        @Override
        public void onNoDeviceDetected() {
            LogUtils.write(logTag, "onNoDeviceDetected");
        }

        /**
         * onGetKsnCompleted(String ksn) is called when Swiper has read the KSN.
         */
        @Override
        public void onGetKsnCompleted(String ksn) {
            LogUtils.write(logTag, "onGetKsnCompleted::" + ksn);
            // The KSN is used only while RetrieveKSN is pending. A null or empty KSN becomes an
            // ERROR_READING_KSN reply. pendingCommand is left unchanged.
            if (pendingCommand == Command.RetrieveKSN) {
                EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                        Parameter.class);
                response.put(Parameter.Command, Command.RetrieveKSN);
                if (!TextUtils.isEmpty(ksn)) {
                    response.put(Parameter.KSN, ksn);
                    response.put(Parameter.ResponseCode, ResponseCode.Success);
                } else {
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode,
                            ErrorCode.ERROR_READING_KSN);
                }
                if (ksnHandler != null) {
                    ksnHandler.onResponse(response);
                }
                ksnHandler = null;
            }
        }

        /**
         * onCardSwipeDetected() is called when Swiper detects a card swipe is
         * being performed.
         */
        @Override
        public void onCardSwipeDetected() {
            LogUtils.write(logTag, "onCardSwipeDetected");
            // Progress messages go only to a swipe handler, and the wait stays active.
            if (cardSwipeHandler != null) {
                cardSwipeHandler.onProgress(ProgressMessage.SwipeDetected,
                        "Swipe detected...");
            }
        }
    }

    /**
     * Overload without options, answered with the same unsupported error as the two option-taking
     * overloads below.
     */
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * Callers receive null here and must check before use.
     */
    @Override
    public DisplayControl getDisplayControl() {
        // Not required for G4x
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Not required for G4x
        return null;
    }

    /**
     * Replaces any earlier handler. A later initialize overwrites it with the handler passed
     * there.
     */
    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler statusHandler) {
        this.statusHandler = statusHandler;

    }

    /**
     * No scan takes place. A single fixed audio-jack Device is reported and discovery is completed
     * within this call; the context is unused.
     */
    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    /**
     * Returns without calling responseHandler, so callers get no reply.
     */
    @Override
    public void sendRawcommand(String command,
            DeviceResponseHandler responseHandler) {
        // Not supported in G4x
    }

    /**
     * All key arguments are ignored; the reply is always the unsupported error.
     */
    @Override
    public void loadSessionKey(int keyLength,
            String sessionKeyLocator, String masterKeyLocator,
            String encryptedKey, String checkValue, String id,
            DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.LoadSessionKey);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
    }

    /**
     * The list is discarded; nothing is stored.
     */
    @Override
    public void setExpectedAmountDOL(List<Parameter> expectedAmountDOL) {
        // Not required in G4x
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> expectedOnlineDOL) {
        // Not required in G4x

    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> expectedResponseDOL) {
        // Not required in G4x
    }

    /**
     * searchDevices finishes before returning, so there is never a running search to cancel.
     */
    @Override
    public void cancelSearch() {
        // Not required in G4x
    }

	/**
	 * All UI arguments are ignored; the reply is the same unsupported error as the other
	 * overloads.
	 */
	@Override
	public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
			byte pinPadOptions, byte backlightControl,  DeviceResponseHandler responseHandler) {
		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
	}

	/**
	 * The extended language and currency options are ignored as well; the reply is the same
	 * unsupported error.
	 */
	@Override
	public void setUserInterfaceOptions(int cardInsertionTimeout,
			LanguageCode merchantLanguageCode,
			Boolean cardHolderLanguageSupport,
			List<LanguageCode> supportedLanguageCodes,
			byte pinPadOptions, byte backlightControl,
			byte currencyFormattingOption, byte currencyGroupingOption,
			DeviceResponseHandler responseHandler) {
		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(
                Parameter.class);
        response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(response);
	}

}
