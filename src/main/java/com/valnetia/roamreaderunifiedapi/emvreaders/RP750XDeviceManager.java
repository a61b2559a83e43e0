/*
 * Drives the RP750x reader through the Landi communication library as a lazily created singleton.
 * initialize binds a CommunicationManagerBase for the inherited commChannel and builds the display
 * and keypad controls around that manager. It then either opens the Bluetooth device or registers
 * for headset plug broadcasts; release closes the device and undoes that registration. Each
 * configuration, display or keypad request is encoded as a hex string, wrapped in a LandiCommand
 * with the inherited mTimeout and sent, and results go through a LandiCommandHandler wrapping the
 * caller's DeviceResponseHandler. Invalid or unsupported requests are answered on the UI thread
 * with an error map, and nothing is sent. Device search forwards library discovery events to the
 * current SearchListener.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class RP750XDeviceManager extends LandiReader implements CommunicationManagerBase.DeviceSearchListener {

    private static DeviceManager instance = null;
    private DisplayControlImpl displayControl = null;
    private KeyPadControlImpl keypadControl = null;
    private SearchListener searchListener;

    /**
     * Creates the instance on the first call; later calls return the same object, so its state is
     * shared by every caller.
     */
    public static DeviceManager getInstance() {

        if (instance == null) {
            instance = new RP750XDeviceManager();
        }
        return instance;

    }

    private RP750XDeviceManager() {
        LogUtils.write("RP750XDeviceManager","RP750x API version::"+CommunicationManagerBase.getLibVersion());
    }

    @Override
    public boolean initialize(Context applicationContext, DeviceStatusHandler deviceStatusHandler) {

        //Unregister the receiver for earlier context..
        if (null != context && isRegisteredForHeadsetPlugStateUpdates)
        {
            context.unregisterReceiver(mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }

        // The application context is stored in place of the one passed in, and it is this stored
        // context that later unregisters the receiver, so registering and unregistering use the
        // same context.
        context = applicationContext.getApplicationContext();
        this.currentDeviceStatusHandler = deviceStatusHandler;

        LogUtils.write("RP750XDeviceManager", "initialize::communicationChannel::" + commChannel.toString());
        // The manager is fetched for whatever channel commChannel holds at this moment. Both
        // controls capture it, so a later initialize replaces them with new controls bound to the
        // new manager.
        mCommManager = CommunicationManagerBase.getInstance(commChannel,context);
        displayControl = new DisplayControlImpl(mCommManager);
        keypadControl = new KeyPadControlImpl(mCommManager);
        IntentFilter audioOutFilter = new IntentFilter();

        // Bluetooth opens the device at once. The audio jack path opens nothing here and instead
        // registers mHeadsetPlugStateReceiver for plug and becoming-noisy broadcasts.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            startOpenDeviceTask();
        } else {
            // Audio jack
            // listen to audio jack plug state update
            audioOutFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            audioOutFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(mHeadsetPlugStateReceiver,audioOutFilter);
            isRegisteredForHeadsetPlugStateUpdates = true;
        }
        // initialize returns true on every path.
        isInitialized = true;
        return true;
    }

    @Override
    public boolean release() {
        LogUtils.write("RP750XDeviceManager", "release::" + commChannel.toString());
        try {
            startCloseDeviceTask(null);
            // The receiver is unregistered only when the registration flag is set, whatever the
            // channel, and the flag is cleared afterwards, so a second release does not unregister
            // again.
            if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK || isRegisteredForHeadsetPlugStateUpdates) {
                if (isRegisteredForHeadsetPlugStateUpdates)
                    context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }

            isRegisteredForHeadsetPlugStateUpdates = false;
            // Reports a disconnected status (false) to the stored status handler before the
            // manager is marked uninitialized. Any exception in these steps is logged, and release
            // still returns true.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
            isInitialized = false;
        } catch (Exception e) {
            LogUtils.write("RP750XDeviceManager",e);
        }
        return true;

    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    public void searchDevices(Context applicationContext, SearchListener searchListener) {

        this.searchListener = searchListener;
        // Results arrive through discoverOneDevice and discoverComplete on this object; the
        // listener is saved first so those callbacks can reach it.
        CommunicationManagerBase.searchDevices(this,
                true,true,5000L,applicationContext);
    }

    @Override
    public void cancelSearch() {
        // Only drops the listener. The library search is not stopped here, and later discovery
        // events are ignored by the null checks.
        searchListener = null;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Lists bonded Bluetooth devices from the adapter without any search, labelling each as
        // RP750x over Bluetooth whatever the device actually is.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        List<Device> availableDevices = new ArrayList<Device>();
        for (BluetoothDevice device : pairedDevices) {
            availableDevices.add(new Device(DeviceType.RP750x, 
                    CommunicationType.Bluetooth, device.getName(), device.getAddress()));
        }
        return availableDevices;
    }

    @Override
    public boolean isReady() {
        // Ready only when the inherited deviceStatus equals OPEN_DEVICE_SUCCESS; every other
        // status gives false.
        boolean status = LandiDeviceStatus.OPEN_DEVICE_SUCCESS == deviceStatus;
        if (status) {
            return true;
        }

        return false;
    }

    @Override
    public void discoverComplete() {
        if (searchListener != null)
            searchListener.onDiscoveryComplete();
    }

    @Override
    public void discoverOneDevice(DeviceInfo info) {

        Device searchedDevice = null;

        // Audio jack devices map to CommunicationType.AudioJack, and every other channel is
        // reported as Bluetooth.
        if (info.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            searchedDevice = new Device(DeviceType.RP750x,CommunicationType.AudioJack,info.getName(),info.getIdentifier());
        } else {
            searchedDevice = new Device(DeviceType.RP750x,CommunicationType.Bluetooth,info.getName(),info.getIdentifier());
        }
        
        LogUtils.write("RP750XDeviceManager", "discoverOneDevice::" + searchedDevice.toString());
        if (searchListener != null)
            searchListener.onDeviceDiscovered(searchedDevice);
    }

    @Override
    public DisplayControl getDisplayControl() {
        return displayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return keypadControl;
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout,
    										LanguageCode merchantLanguageCode,
    										byte pinPadOptions,
    										byte backlightControl,
    										DeviceResponseHandler handler) {
    	
    	// Validate the input params first
    	if(cardInsertionTimeout > 65535 || 
    			null == merchantLanguageCode ||
    			!(backlightControl == 0 || backlightControl == 1))
    	{
    		// Reached for a timeout above 65535 (the most that fits in four hex digits), a null
    		// merchant language, or a backlight value other than 0 or 1. The error map goes to the
    		// handler, and nothing is sent.
    		EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
    			    Parameter.class);
    		data.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
    		data.put(Parameter.ResponseCode, ResponseCode.Error);
    		data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
    		postResponseOnUiThread(handler, data);
    		return;
    	}

    	// Prepare the command as per landi specs.
		StringBuilder command = new StringBuilder();
		// The two appends form the header FF810600; the final digit is 0 here and 1 in the longer
		// overload below.
		command.append("FF81060");
		command.append("0");
		String commandValue;
		// Value layout: timeout as four hex digits, merchant language hex, then pinPadOptions and
		// backlightControl as two digits each. A negative byte still prints as two digits (-1
		// gives FF), and a timeout of 30 gives 001E.
		commandValue = String.format("%04X%s%02X%02X", cardInsertionTimeout,
				merchantLanguageCode.getISO689CodeInHex(), pinPadOptions, backlightControl);
		// Prepends the value length in bytes as four hex digits and appends a 00 terminator. If
		// the language code is four hex digits, the value is 12 characters, so the length field is
		// 0006.
		command.append(String.format("%04X%s00", commandValue.length() / 2, commandValue));        
        LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
        new LandiCommand(Command.ConfigureUserInterfaceOptions, command.toString(), mTimeout).send(mCommManager,
                getActivatedDeviceIdentifier(),commandHandler);
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout,
    										LanguageCode merchantLanguageCode,
    										Boolean cardHolderLanguageSupport,
    										List<LanguageCode> supportedLanguageCodes,
    										byte pinPadOptions,
    										byte backlightControl,
    										byte currencyFormattingOption,
    										byte currencyGroupingOption,
    										DeviceResponseHandler handler) {
    	// Validate the input params
    	if(cardInsertionTimeout > 65535 || 
    			null == merchantLanguageCode ||
    			!(supportedLanguageCodes == null || supportedLanguageCodes.size() == 0) ||
    			!(currencyGroupingOption == 0 || currencyGroupingOption == 1) ||
    			!(currencyFormattingOption >= 0 && currencyFormattingOption <= 4) ||
    			!(backlightControl == 0 || backlightControl == 1))
    	{
    		// Besides the checks of the short form, this path is taken when currencyGroupingOption
    		// is not 0 or 1 or currencyFormattingOption is outside 0 to 4.
    		EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
    			    Parameter.class);
    		data.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
    		data.put(Parameter.ResponseCode, ResponseCode.Error);
    		data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
    		postResponseOnUiThread(handler, data);

    		return;
    	}

    	// Prepare the command as per landi specs.
		StringBuilder command = new StringBuilder();
		command.append("FF81060");
		command.append("1");
		String commandValue;

		StringBuilder languageCodes = new StringBuilder();
		if (supportedLanguageCodes != null) {
			for(LanguageCode languageCode : supportedLanguageCodes)
			{
				languageCodes.append(languageCode.getISO689CodeInHex());
			}
		}

		// Value layout after the FF810601 header: timeout, merchant language, the count of
		// supported languages as one byte, their concatenated codes, 01 or 00 for cardholder
		// language support, then the pinPad, formatting, grouping and backlight bytes.
		commandValue = String.format("%04X%s%02X%s%s%02X%02X%02X%02X",
				cardInsertionTimeout,
				merchantLanguageCode.getISO689CodeInHex(),
				supportedLanguageCodes == null ? 0 : supportedLanguageCodes.size(),
				languageCodes.toString(),
				cardHolderLanguageSupport ? "01" : "00",
				pinPadOptions, currencyFormattingOption,
				currencyGroupingOption, backlightControl);
		// Same framing as the short form: a four-digit byte length before the value and a 00
		// terminator after it.
		command.append(String.format("%04X%s00", commandValue.length() / 2, commandValue));        
        LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
        new LandiCommand(Command.ConfigureUserInterfaceOptions, command.toString(), mTimeout).send(mCommManager,
                getActivatedDeviceIdentifier(),commandHandler);
    }


    /**
     * Display commands are sent through the manager captured at initialize. The screensaver and
     * backlight-control calls answer NOT_SUPPORTED_BY_READER at once without contacting the
     * reader.
     */
    private class DisplayControlImpl implements DisplayControl {

        private CommunicationManagerBase communicationManager;


        public DisplayControlImpl(CommunicationManagerBase manager) {
            communicationManager = manager;
        }

        @Override
        public void enableBackLight(boolean isBackLightEnable,
                                    DeviceResponseHandler handler) {
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            String command;
            // Fixed commands: FF04000300 when enabling and FF04000200 when disabling. clearDisplay
            // below sends FF04000000.
            if (isBackLightEnable) {
                command = "FF04000300";
            } else {
                command = "FF04000200";
            }
            new LandiCommand(Command.DisplayControl, command, mTimeout).send(communicationManager,
                    getActivatedDeviceIdentifier(),commandHandler);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler handler) {
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            new LandiCommand(Command.DisplayControl, "FF04000000", mTimeout).send(communicationManager,
                    getActivatedDeviceIdentifier(),commandHandler);
        }

        @Override
        public void startScreensaver(DeviceResponseHandler handler) {
            EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
                    Parameter.class);
            data.put(Parameter.Command, Command.DisplayControl);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, data);
        }

        @Override
        public void stopScreensaver(DeviceResponseHandler handler) {
            EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
                    Parameter.class);
            data.put(Parameter.Command, Command.DisplayControl);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, data);
        }

        @Override
        public void setDisplayMode(String displayMode,
                                   DeviceResponseHandler handler) {
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            // displayMode is inserted verbatim between FF040012 and 0100, so it must already be
            // hex; it is neither checked nor padded.
            String command = String.format("FF040012%s0100", displayMode);
            new LandiCommand(Command.DisplayControl, command, mTimeout).send(communicationManager,
                    getActivatedDeviceIdentifier(),commandHandler);
        }

        @Override
        public void setBackLightControl(boolean enableOnStartup,
                                        byte backlightBrightness,
                                        DeviceResponseHandler handler) {
            EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
                    Parameter.class);
            data.put(Parameter.Command, Command.DisplayControl);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(handler, data);
        }

        @Override
        public void writeText(int row, int column,
                              DisplayTextCharset charset, String textData,
                              DeviceResponseHandler handler) {

            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);

            StringBuilder commandData = new StringBuilder();
            commandData.append("FF0500");

            // Only EMVL1 (00) and EMVL2 (01) add a charset byte. Any other charset adds none,
            // which moves every following field forward.
            if (charset == DisplayTextCharset.EMVL1) {
                commandData.append("00");
            } else if (charset == DisplayTextCharset.EMVL2) {
                commandData.append("01");
            }

            // length: row and column bytes plus text bytes
            commandData.append(String.format("%02X", (2 + textData.length() / 2)));

            // row and column
            commandData.append(String.format("%02X%02X",row, column));
            // textData must be hex, since its byte count is taken as half its length. With EMVL1,
            // row 1, column 2 and text A1B2C3, the parts FF050000, 05, 0102, A1B2C3 and 00 are
            // joined.
            commandData.append(textData);

            // terminating byte
            commandData.append("00");

            new LandiCommand(Command.DisplayText, commandData.toString(), mTimeout).send(
                    communicationManager, getActivatedDeviceIdentifier(), commandHandler);
        }

    }

    /**
     * Keypad commands are built as hex and sent through the manager captured at initialize; both
     * PIN prompts call setPinType before sending.
     */
    private class KeyPadControlImpl extends KeyPadControl {

        private CommunicationManagerBase communicationManager;

        public KeyPadControlImpl(CommunicationManagerBase manager) {
            communicationManager = manager;
        }

        @Override
        public void setClickFrequency(int duration, int frequency,
                DeviceResponseHandler handler) {
            StringBuilder clickSoundData = new StringBuilder();
            // No length field here: header FF080000, then duration and frequency as four hex
            // digits each, then 00. Duration 100 and frequency 2000 give FF080000006407D000.
            clickSoundData.append("FF080000");
            clickSoundData
                    .append(String.format("%04X%04X00", duration, frequency));
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            new LandiCommand(Command.KeyPadControl, clickSoundData.toString(), mTimeout)
                    .send(communicationManager, getActivatedDeviceIdentifier(),commandHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(
                LanguageCode language, String pinBlockFormat, String keyLocation,
                String cardLast4Digits, String macDataToSign,
                boolean clearOnlyLastEnteredNumber, int delayBetweenNumberEntry,
                DeviceResponseHandler handler) {

            // Validate parameters
        	if(delayBetweenNumberEntry > 65535 ||
                    null == language ||
                    TextUtils.isEmpty(pinBlockFormat) ||
                    TextUtils.isEmpty(keyLocation) ||
                    TextUtils.isEmpty(cardLast4Digits))
        	{
        		// Reached for a delay above 65535, a null language, or an empty pin block format,
        		// key location or card digits. The error goes to the handler, and no PIN type is
        		// set.
        		EnumMap<Parameter, Object> data = new EnumMap<Parameter, Object>(
        			    Parameter.class);
        		data.put(Parameter.Command, Command.KeyPadControl);
        		data.put(Parameter.ResponseCode, ResponseCode.Error);
        		data.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
        		postResponseOnUiThread(handler, data);
        		return;
        	}

            // Form & send command.
            StringBuilder clickSoundData = new StringBuilder();
            // Value layout: language hex, pinBlockFormat, keyLocation, eighteen zero bytes, card
            // digits, the clear flag as 01 or 00, and the delay as four hex digits. Then comes the
            // MAC length byte and MAC data, or 0000 when no MAC is given. String arguments are
            // inserted verbatim, so they must already be hex.
            clickSoundData.append("FF080008");
            String commandValue;
            if(!TextUtils.isEmpty(macDataToSign)) {
                commandValue = String
                        .format("%s%s%s000000000000000000000000000000000000%s%02X%04X%02X%s",
                                language.getISO689CodeInHex(),pinBlockFormat,keyLocation,cardLast4Digits,clearOnlyLastEnteredNumber ? 1 : 0,
                                delayBetweenNumberEntry,macDataToSign.length()/2,macDataToSign);
                
            }else {
                commandValue = String
                        .format("%s%s%s000000000000000000000000000000000000%s%02X%04X0000",
                                language.getISO689CodeInHex(),pinBlockFormat,keyLocation,cardLast4Digits,clearOnlyLastEnteredNumber ? 1 : 0,
                                delayBetweenNumberEntry);
            }
            
            // Unlike the configuration command, the length here is a single byte (two hex digits),
            // followed by the value and a 00 terminator.
            clickSoundData.append(String.format("%02X%s00",commandValue.length()/2,commandValue));
            
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            // The PIN type is set before the command goes out, so it is in place before any
            // response callback can arrive.
            setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN);
            new LandiCommand(Command.KeyPadControl, clickSoundData.toString(), mTimeout)
                    .send(communicationManager, getActivatedDeviceIdentifier(),commandHandler);
        }
        
        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String pinBlockFormat,
                String keyLocation, String cardLast4Digits,
                boolean clearOnlyLastEnteredNumber, int delayBetweenNumberEntry,
                DeviceResponseHandler handler) {
            
            // Form & send command.
            StringBuilder clickSoundData = new StringBuilder();
            // Same layout as the TDES prompt but without the MAC field and under header FF080009,
            // framed with a one-byte length and a 00 terminator.
            clickSoundData.append("FF080009");
            String commandValue;
            commandValue = String
                    .format("%s%s%s000000000000000000000000000000000000%s%02X%04X",
                            language.getISO689CodeInHex(),pinBlockFormat,keyLocation,cardLast4Digits,clearOnlyLastEnteredNumber ? 1 : 0,
                            delayBetweenNumberEntry);
            
            clickSoundData.append(String.format("%02X%s00",commandValue.length()/2,commandValue));
            
            LandiCommandHandler commandHandler = new LandiCommandHandler(handler);
            setPinType(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN);
            new LandiCommand(Command.KeyPadControl, clickSoundData.toString(), mTimeout)
                    .send(communicationManager, getActivatedDeviceIdentifier(),commandHandler);
        }

    }

}
