/*
 * Adapts an audio-jack magnetic stripe reader, driven through SwiperController, to the library's
 * DeviceManager, ConfigurationManager and TransactionManager interfaces as one lazily built shared
 * instance. initialize builds the controller, its listener and the call-state receiver, then
 * probes for the reader; release tears them down again. Swipe and KSN requests start a controller
 * operation and store the caller's handler and pendingCommand. The inner SwiperEventListener later
 * turns the controller's callbacks into Parameter maps for those handlers. Configuration, key and
 * user-interface calls answer at once with NOT_SUPPORTED_BY_READER, and the version is read on an
 * AsyncTask.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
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
 * Implements all three manager interfaces on one object, so getConfigurationManager and
 * getTransactionnManager both hand back this same instance; display and keypad controls are not
 * offered and come back as null.
 */
public class G2XDeviceManager implements ConfigurationManager, DeviceManager, TransactionManager {
    /**
     * Taken from the runtime class, so log lines from this object and its inner classes share one
     * tag.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Created by the first getInstance call and kept afterwards; release does not clear it, so a
     * later initialize reuses this object and rebuilds only the controller.
     */
    private static DeviceManager instance = null;
    /**
     * Set by the first initialize and never replaced; initSwiper and the receiver helpers
     * dereference it, so they must only run after initialize has stored it.
     */
    private Context context;
    private SwiperController swiperController;
    private CallStateReceiver callStateReceiver;
    /**
     * The listener passed to SwiperController.createInstance; each initSwiper call makes a new
     * one.
     */
    private SwiperController.SwiperStateChangedListener swiperListener;
    /**
     * Records the asynchronous request in flight, RetrieveKSN or WaitForMagneticCardSwipe. onError
     * and onGetKsnCompleted read it to choose the handler and error code;
     * stopWaitingForMagneticCardSwipe resets it to null.
     */
    private Command pendingCommand = null;
    /**
     * Handlers of the in-flight swipe and KSN requests; when both are set, the interrupt, timeout
     * and decode-error callbacks give the event to the KSN handler.
     */
    private DeviceResponseHandler swipeResponseHandler;
    private DeviceResponseHandler ksnResponseHandler;
    /**
     * Receives connect and disconnect notices from the presence probe, plug events and release;
     * registerDeviceStatusHandler and initialize both overwrite it.
     */
    private DeviceStatusHandler statusHandler;

    /**
     * Callers get the DeviceManager view; the configuration and transaction views come from the
     * getters on that same object.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new G2XDeviceManager();
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance; the library's API version is therefore
     * logged once per process.
     */
    private G2XDeviceManager() {
        LogUtils.write("G4XDeviceManager", "G4x API version::" + SwiperController.getSwiperAPIVersion());
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        // Keeps only the first context, converted to the application context so the shared
        // instance does not hold a shorter-lived component such as an Activity.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // Builds the controller once; after release sets it to null, the next initialize builds a
        // fresh one through initSwiper.
        if (swiperController == null) {
            initSwiper();
        }
        if (null != swiperController) {
            LogUtils.write(tag, "initReader: Swiper state = " + swiperController.getSwiperState());
            // The presence probe is started only while the controller is idle; its answer comes
            // back later through onSwiperHere, which reads statusHandler at that moment, and the
            // handler is stored just below.
            if (swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                swiperController.isSwiperHere();
            }
        }
        this.statusHandler = handler;
        // Returns true whether or not a controller was built or a reader found.
        return true;
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler handler) {
        statusHandler = handler;
    }

    @Override
    public boolean release() {
        // Stops any running swipe or KSN read before deleting the controller; the call-state
        // receiver is unregistered only when a controller existed.
        if (null != swiperController) {
            if (swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiperController.stopSwiper();
            }
            swiperController.deleteSwiper();
            swiperController = null;
            unregisterCallStateReceiver();
        }
        // onDisconnected is sent even when no controller had been set up.
        if (statusHandler != null) {
            statusHandler.onDisconnected();
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // False before initialize and after release; otherwise the library's device-presence
        // answer.
        if (null != swiperController) {
            return swiperController.isDevicePresent();
        }
        return false;
    }

    @Override
    public DeviceStatus getStatus() {
        // Returns null instead of a state when no reader is present; otherwise maps the controller
        // state through DeviceStatus.getReaderState.
        if (isReady()) {
            return DeviceStatus.getReaderState(swiperController.getSwiperState());
        }
        return null;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public TransactionManager getTransactionnManager() {
        return this;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G2x;
    }

    @Override
    public void resetDevice(DeviceResponseHandler handler) {
        // Answers at once on the caller's thread with three entries: the command, Error and
        // NOT_SUPPORTED_BY_READER. The unsupported operations below repeat this pattern and ignore
        // their other arguments; a null handler throws NullPointerException.
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ResetDevice);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void readVersion(DeviceResponseHandler handler) {
        // A new task is made per call because an AsyncTask instance can execute only once; the
        // handler is called from onPostExecute on the main thread.
        new ReadVersionTask(handler).execute();
    }

    @Override
    public void generateBeep(DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.GenerateBeep);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Reports one fixed audio-jack device without scanning and ends discovery at once, on the
        // caller's thread.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    /**
     * Nothing to cancel, since searchDevices has already finished by the time it returns.
     */
    @Override
    public void cancelSearch() {
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ReadCapabilities);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ClearPublicKeys);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.SubmitAIDsList);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void submitPublicKey(PublicKey pk, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.SubmitPublicKey);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void revokePublicKey(PublicKey pk, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.RevokePulicKey);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void setAmountDOL(List<Parameter> amountDol, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureAmountDOLData);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void setOnlineDOL(List<Parameter> onlineDol, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureOnlineDOLData);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void setResponseDOL(List<Parameter> responseDol, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureResponseDOLData);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ClearAIDsList);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void sendCommand(Map<Parameter, Object> commandParams, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        // Echoes the caller's Command so the handler can match the reply; if that key is absent
        // the entry holds null, which EnumMap accepts.
        map.put(Parameter.Command, commandParams.get(Parameter.Command));
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void sendRawcommand(String tlvCommand, DeviceResponseHandler handler) {
    }

    public void setExpectedAmountDOL(List<Parameter> list) {
    }

    public void setExpectedOnlineDOL(List<Parameter> list) {
    }

    public void setExpectedResponseDOL(List<Parameter> list) {
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler handler) {
        LogUtils.write(tag, "retrieveKSN");
        // Does nothing, and calls no handler, unless the controller exists and is idle. The answer
        // comes through onGetKsnCompleted, or through onError, which uses pendingCommand to route
        // it.
        if (swiperController != null && swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            // The handler and pendingCommand are set before getSwiperKsn so a callback fired
            // during that call already finds them.
            this.ksnResponseHandler = handler;
            pendingCommand = Command.RetrieveKSN;
            swiperController.getSwiperKsn();
        }
    }

    public void setCommandTimeout(int timeout) {
        // Applied only while idle; during a running read the new timeout is dropped without
        // notice.
        if (swiperController != null && swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            swiperController.setSwipeTimeout(timeout);
        }
    }

    @Override
    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String checkValue, String id, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.LoadSessionKey);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler handler) {
        LogUtils.write(tag, "waitForMagneticCardSwipe::swiperController::" + swiperController);
        if (swiperController != null)
            LogUtils.write(tag, "waitForMagneticCardSwipe::swiperController.getSwiperState()::" + swiperController.getSwiperState());
        // As with retrieveKSN, a call while the controller is busy or missing is dropped and its
        // handler is never called.
        if (null != swiperController && swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            pendingCommand = Command.WaitForMagneticCardSwipe;
            // Clearing the KSN handler lets interrupt, timeout and decode-error events reach the
            // swipe handler, since those callbacks check the KSN handler first.
            ksnResponseHandler = null;
            swiperController.startSwiper();
            this.swipeResponseHandler = handler;
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(tag, "stopWaitingForMagneticCardSwipe::swiperController::" + swiperController);
        if (swiperController != null)
            LogUtils.write(tag, "stopWaitingForMagneticCardSwipe::swiperController.getSwiperState()::" + swiperController.getSwiperState());
        // stopSwiper runs only when a read is active, but the swipe handler and pendingCommand are
        // cleared in every case, so later swipe callbacks find no handler.
        if (null != swiperController && swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
            swiperController.stopSwiper();
        }
        this.swipeResponseHandler = null;
        pendingCommand = null;
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes,
                                        byte pinPadOptions, byte backlightControl, byte currencyFormattingOption,
                                        byte currencyGroupingOption, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void setUserInterfaceOptions(int displayTimeoutSeconds, LanguageCode languageCode, byte contactlessOptions, byte displayMode, DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler handler) {
        Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(map);
    }

    @Override
    public boolean activateDevice(Device readerInfo) {
        return true;
    }

    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<>();
    }

    /**
     * The listener is built before createInstance because it is passed in, and configureSwiper
     * returns early unless getInstance has filled swiperController first.
     */
    private void initSwiper() {
        registerCallStateReceiver();
        swiperListener = new SwiperEventListener();
        SwiperController.createInstance(context.getApplicationContext(), swiperListener);
        swiperController = SwiperController.getInstance();
        configureSwiper();
    }

    private void configureSwiper() {
        if (null == swiperController)
            return;
        // Applied each time a controller is built, so a release and initialize cycle reapplies
        // them; the swipe timeout set here may later be changed by setCommandTimeout while idle.
        swiperController.setDetectDeviceChange(true);
        swiperController.setFskRequired(true);
        swiperController.setSwipeTimeout(-1.0);
        swiperController.setChargeUpTime(0.4);
        swiperController.setKsnChargeUpTime(0.4);
    }

    private void registerCallStateReceiver() {
        // The start intent is limited by setPackage to this app. startService runs on every call,
        // but the receiver is registered only once, until unregisterCallStateReceiver clears it.
        Intent startServiceIntent = new Intent("com.bbpos.swiper.CALL_STATE").setPackage(context.getPackageName());
        this.context.getApplicationContext().startService(startServiceIntent);
        if (null == callStateReceiver) {
            callStateReceiver = new CallStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bbpos.swiper.INCOMING_CALL");
            this.context.getApplicationContext().registerReceiver(callStateReceiver, filter);
        }
    }

    private void unregisterCallStateReceiver() {
        // Any exception from stopping the service or unregistering is logged instead of thrown, so
        // release still reaches its onDisconnected call.
        try {
            if (context != null) {
                Intent startServiceIntent = new Intent("com.bbpos.swiper.CALL_STATE").setPackage(context.getPackageName());
                this.context.getApplicationContext().stopService(startServiceIntent);
                if (null != callStateReceiver) {
                    this.context.getApplicationContext().unregisterReceiver(callStateReceiver);
                    callStateReceiver = null;
                }
            }
        } catch (Exception e) {
            LogUtils.write(tag, e.getMessage());
        }
    }

    /**
     * On the incoming-call broadcast it stops any active read; an IllegalStateException from the
     * controller is logged and the broadcast is otherwise ignored.
     */
    private class CallStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.bbpos.swiper.INCOMING_CALL")) {
                LogUtils.write(tag, "Incoming call detected!");
                try {
                    if (swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                        swiperController.stopSwiper();
                    }
                } catch (IllegalStateException e) {
                    LogUtils.write(tag, "Invalid state");
                }
            }
        }
    }

    /**
     * Receives the controller's callbacks and reads the handler fields and pendingCommand written
     * by the request methods, turning each event into a Parameter map for one handler.
     */
    private class SwiperEventListener implements SwiperController.SwiperStateChangedListener {
        @Override
        public void onCardSwipeDetected() {
            LogUtils.write(tag, "onCardSwipeDetected");
            // Progress notices go only to the swipe handler; without one they are just logged.
            if (swipeResponseHandler != null) {
                swipeResponseHandler.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
            }
        }

        @Override
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            LogUtils.write(tag, "onDecodeCompleted");
            // Only the field names are logged; the values hold cardholder data.
            LogUtils.write(tag, "decodeData keys::" + decodeData.keySet());
            // Decoded data goes only to the swipe handler; when none is set, only the key names
            // are logged and the data is dropped.
            if (null != swipeResponseHandler) {
                Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
                map.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                // PackedEncryptedTrack is added on every decode from whatever the three raw fields
                // hold, while the fields below are copied only when present, so handlers must
                // allow for absent keys.
                map.put(Parameter.PackedEncryptedTrack, SwiperController.packEncTrackData(decodeData.get("formatID"), decodeData.get("encTrack"), decodeData.get("partialTrack")));
                if (decodeData.get("encTrack") != null) {
                    map.put(Parameter.EncryptedTrack, decodeData.get("encTrack"));
                }
                if (decodeData.get("formatID") != null) {
                    map.put(Parameter.FormatID, decodeData.get("formatID"));
                }
                if (decodeData.get("partialTrack") != null) {
                    map.put(Parameter.PartialTrackData, decodeData.get("partialTrack"));
                }
                if (decodeData.get("ksn") != null) {
                    map.put(Parameter.KSN, decodeData.get("ksn"));
                }
                if (decodeData.get("maskedPAN") != null) {
                    // The PAN entry carries the masked value from the decode data.
                    map.put(Parameter.PAN, decodeData.get("maskedPAN"));
                }
                if (decodeData.get("cardholderName") != null) {
                    map.put(Parameter.CardHolderName, decodeData.get("cardholderName"));
                }
                if (decodeData.get("expiryDate") != null) {
                    map.put(Parameter.CardExpDate, decodeData.get("expiryDate"));
                }
                // Success is set only once all present fields are copied.
                map.put(Parameter.ResponseCode, ResponseCode.Success);
                swipeResponseHandler.onResponse(map);
            }
        }

        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            // Each known DecodeResult maps to a log message and a G4X error code, with any other
            // result becoming the unknown code; for example DECODE_CRC_ERROR logs "CRC error" and
            // replies with G4X_DECODE_CRC_ERROR.
            if (null != swipeResponseHandler) {
                String error = "";
                ErrorCode errorCode = null;
                if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    error = "Swipe fail";
                    errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
                    error = "Tap fail";
                    errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
                    error = "CRC error";
                    errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
                    error = "Communication error";
                    errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    error = "Card not supported";
                    errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                } else {
                    error = "Unknown decode error";
                    errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                }
                LogUtils.write(tag, error);
                LogUtils.write(tag, "Swiper state = " + swiperController.getSwiperState());
                Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, errorCode);
                // Even inside this swipe-handler branch the KSN handler, when set, takes the error
                // first, the same order onInterrupted and onTimeout use.
                if (ksnResponseHandler != null) {
                    map.put(Parameter.Command, Command.RetrieveKSN);
                    ksnResponseHandler.onResponse(map);
                } else if (swipeResponseHandler != null) {
                    map.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                    swipeResponseHandler.onResponse(map);
                }
            }
        }

        @Override
        public void onError(String error) {
            // Unlike the other events, routes by pendingCommand instead of by which handler is
            // set; with no pending command, or a null handler, the map is built but sent nowhere.
            LogUtils.write(tag, "onError::" + error);
            Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.Command, pendingCommand);
            map.put(Parameter.ErrorDetails, error);
            // Example: during a KSN read the reply carries RetrieveKSN, ERROR_READING_KSN and the
            // library's text under ErrorDetails; during a swipe it carries ReaderGeneralError.
            if (pendingCommand == Command.RetrieveKSN) {
                map.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                if (ksnResponseHandler != null) {
                    ksnResponseHandler.onResponse(map);
                }
            } else if (pendingCommand == Command.WaitForMagneticCardSwipe) {
                map.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
                if (swipeResponseHandler != null) {
                    swipeResponseHandler.onResponse(map);
                }
            }
        }

        @Override
        public void onGetKsnCompleted(String ksn) {
            LogUtils.write(tag, "onGetKsnCompleted::" + ksn);
            // Ignored unless a KSN read is pending; pendingCommand is not reset here, so it keeps
            // RetrieveKSN until another request replaces it.
            if (pendingCommand == Command.RetrieveKSN) {
                Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
                map.put(Parameter.Command, Command.RetrieveKSN);
                // TextUtils.isEmpty treats null and "" alike, so either becomes an
                // ERROR_READING_KSN reply instead of Success.
                if (!TextUtils.isEmpty(ksn)) {
                    map.put(Parameter.KSN, ksn);
                    map.put(Parameter.ResponseCode, ResponseCode.Success);
                } else {
                    map.put(Parameter.ResponseCode, ResponseCode.Error);
                    map.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                }
                if (null != ksnResponseHandler) {
                    ksnResponseHandler.onResponse(map);
                }
                // Cleared even when no handler was set, so later interrupt and timeout events go
                // to the swipe handler.
                ksnResponseHandler = null;
            }
        }

        /**
         * The KSN handler wins over the swipe handler. It is cleared in onGetKsnCompleted and when a
         * swipe starts, so until then it keeps receiving these events. With neither handler set, the event is only
         * logged.
         */
        @Override
        public void onInterrupted() {
            LogUtils.write(tag, "onInterrupted");
            Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.ReaderInterrupted);
            if (ksnResponseHandler != null) {
                map.put(Parameter.Command, Command.RetrieveKSN);
                ksnResponseHandler.onResponse(map);
            } else if (swipeResponseHandler != null) {
                map.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                swipeResponseHandler.onResponse(map);
            }
        }

        @Override
        public void onNoDeviceDetected() {
            // Only logged; statusHandler is not told.
            LogUtils.write(tag, "onNoDeviceDetected");
        }

        @Override
        public void onTimeout() {
            // Routes like onInterrupted, choosing the KSN handler before the swipe handler, but
            // reports ReaderTimeout.
            LogUtils.write(tag, "onTimeout");
            Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            if (ksnResponseHandler != null) {
                map.put(Parameter.Command, Command.RetrieveKSN);
                ksnResponseHandler.onResponse(map);
            } else if (swipeResponseHandler != null) {
                map.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                swipeResponseHandler.onResponse(map);
            }
        }

        @Override
        public void onWaitingForCardSwipe() {
            LogUtils.write(tag, "onWaitingForCardSwipe");
            if (swipeResponseHandler != null) {
                // Sent each time the controller starts waiting, before any swipe is detected.
                swipeResponseHandler.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
            }
        }

        @Override
        public void onWaitingForDevice() {
            // Only logged; no handler is notified.
            LogUtils.write(tag, "onWaitingForDevice");
        }

        @Override
        public void onDevicePlugged() {
            LogUtils.write(tag, "onDevicePlugged");
            // An IllegalStateException thrown from onConnected is caught and reported back to the
            // same handler through onError.
            try {
                if (statusHandler != null) {
                    statusHandler.onConnected();
                }
            } catch (IllegalStateException e) {
                LogUtils.write(tag, "Invalid state");
                if (statusHandler != null) {
                    statusHandler.onError("Swiper is in invalid state.");
                }
            }
        }

        @Override
        public void onDeviceUnplugged() {
            LogUtils.write(tag, "onDeviceUnplugged");
            // Without a handler the unplug is only logged.
            if (statusHandler != null) {
                statusHandler.onDisconnected();
            } else {
                LogUtils.write(tag, "Swiper is in Invalid state.");
            }
        }

        /**
         * statusHandler.onConnected() is called only when hereOrNot is true. A false value is only
         * logged.
         */
        public void onSwiperHere(boolean hereOrNot) {
            LogUtils.write(tag, "onSwiperHere::" + hereOrNot);
            if (!hereOrNot) {
                LogUtils.write(tag, "Swiper is in Invalid state.");
            } else if (statusHandler != null) {
                statusHandler.onConnected();
            }
        }
    }

    /**
     * Reads the firmware version in doInBackground and reports from onPostExecute, reading the
     * outer swiperController field.
     */
    private class ReadVersionTask extends AsyncTask<Void, Void, String> {
        DeviceResponseHandler handler;

        ReadVersionTask(DeviceResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null unless the controller exists and is idle; a filled value looks like
            // "Firmware Version : " plus the firmware string, then " API Version: " plus the
            // library's version.
            String version = null;
            if (swiperController != null
                    && swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                version = "Firmware Version : " + swiperController.getSwiperFirmwareVersion() + " API Version: " + SwiperController.getSwiperAPIVersion();
            }
            return version;
        }

        @Override
        protected void onPostExecute(String version) {
            Map<Parameter, Object> map = new EnumMap<Parameter, Object>(Parameter.class);
            map.put(Parameter.Command, Command.ReadVersion);
            // TextUtils.isEmpty treats the null from a busy or missing controller as empty, giving
            // ERROR_READING_VERSION.
            if (TextUtils.isEmpty(version)) {
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_VERSION);
            } else {
                map.put(Parameter.ResponseCode, ResponseCode.Success);
                map.put(Parameter.ReaderVersion, version);
            }
            handler.onResponse(map);
        }
    }
}
