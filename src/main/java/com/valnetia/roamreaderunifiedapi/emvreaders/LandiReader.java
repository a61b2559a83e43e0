/*
 * Drives a Landi card reader. Each operation builds a hex command frame, wraps it in a
 * LandiCommand with the shared timeout and sends it through mCommManager to the activated device.
 * A LandiCommandHandler then parses the reply into an EnumMap keyed by Parameter and hands it to
 * the caller's DeviceResponseHandler on the main thread. EMV steps and magnetic swipes take two
 * round trips: the parsed first reply rides along with an encrypted-data-status command until that
 * reply arrives. AsyncTasks open and close the channel and report to the registered
 * DeviceStatusHandler, and the stored DOL lists define how EMV replies are decoded.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the configuration, device and transaction manager roles in one object, so
 * getConfigurationManager and getTransactionnManager both return this same instance.
 */
public abstract class LandiReader implements ConfigurationManager, DeviceManager, TransactionManager {

    protected Context context;

    /**
     * Timeout handed to every LandiCommand built here. setCommandTimeout changes it only for
     * commands created afterwards, because each command receives the value when it is constructed.
     */
    protected int mTimeout = 10;

    /**
     * Transport shared by every command. closeDevice and closeAudio both reset it to null, and
     * openCommDevice returns -1 without trying to open anything while it is null.
     */
    protected CommunicationManagerBase mCommManager = null;

    protected DeviceStatusHandler currentDeviceStatusHandler;

    protected Device activatedDevice = null;

    /**
     * Starts as OPEN_DEVICE_FAILED, so isReady is false until OpenDeviceTask records a success.
     * CloseDeviceTask sets it back to OPEN_DEVICE_FAILED.
     */
    protected OpenDeviceStatus deviceStatus = OpenDeviceStatus.OPEN_DEVICE_FAILED;

    /**
     * Defaults to the audio-jack channel. activateDevice overwrites it from the device's
     * connection type, and CloseDeviceTask reads it to decide whether to release audio resources
     * and initialize again.
     */
    protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;

    protected HeadsetPlugReceiver mHeadsetPlugStateReceiver;

    protected boolean isRegisteredForHeadsetPlugStateUpdates = false;

    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    public TransactionManager getTransactionnManager() {
        return this;
    }

    private LandiReaderConnectionHandler connectionHandler;

    private OpenDeviceTask openDeviceTask = null;

    private CloseDeviceTask closeDeviceTask = null;

    /**
     * Only creates the connection callback and the headset-plug receiver. It neither registers the
     * receiver nor opens any channel.
     */
    public LandiReader() {
        connectionHandler = new LandiReaderConnectionHandler();
        mHeadsetPlugStateReceiver = new HeadsetPlugReceiver();
    }

    @Override
    public DeviceStatus getStatus() {
        // Reports STATE_IDLE whatever the connection state is. Use isReady to learn whether the
        // open succeeded.
        return DeviceStatus.STATE_IDLE;
    }

    @Override
    public void cancelSearch() {

    }

    @Override
    public void retrieveKSN(DeviceResponseHandler listener) {
        // onSuccess returns the reader's reply whole, as a hex KSN, with no parsing or length
        // check.
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.RetrieveKSN, getRetrieveKsnCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String checkValue, String id, DeviceResponseHandler listener) {
        // Rejects the call before any I/O. Both locators and the encrypted key must be non-empty,
        // keyLength must be 0 or 1, and keyLength 1 also needs a check value. For example,
        // keyLength 2, or keyLength 1 with an empty checkValue, posts Error with InvalidParameters
        // to the listener. This check also guarantees that buildLoadSessionKeyCommand only sees
        // variants 0 and 1.
        if (TextUtils.isEmpty(sessionKeyLocator) || (keyLength < 0 || keyLength > 1) || TextUtils.isEmpty(masterKeyLocator) || TextUtils.isEmpty(encryptedKey) || (keyLength == 1 && (TextUtils.isEmpty(checkValue)))) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.LoadSessionKey);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(listener, map);
        } else {
            LandiCommandHandler callback = new LandiCommandHandler(listener);
            LandiCommand command = new LandiCommand(Command.LoadSessionKey, buildLoadSessionKeyCommand(keyLength, sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue, id), mTimeout);
            command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
        }
    }

    private String getClearAidsCommand() {
        return "FF810100000000";
    }

    private String getClearPublicKeysCommand() {
        return "FF810400000000";
    }

    /**
     * Builds the DOL configuration frame: the fixed prefix, one byte naming the DOL (amount 00,
     * online 01, response 02), a two-byte length in hex, the tag list and a trailing 00. Each
     * entry is the parameter's tag string followed by its maximum length as one byte, capped at FF
     * because only one byte is written: a maximum of 6 gives 06 and a maximum of 300 gives FF. Any
     * other Command returns null.
     */
    private String buildConfigureDOLCommand(Command dolCommand, List<Parameter> emvParameters) {

        StringBuilder cmdBuilder = new StringBuilder();
        StringBuilder tagsBuilder = new StringBuilder();
        cmdBuilder.append("FF8107");
        for (Parameter emvParameter : emvParameters) {
            tagsBuilder.append(emvParameter.getTagString());
            if (emvParameter.getMaxLegth() > 255) {
                tagsBuilder.append("FF");
            } else {
                tagsBuilder.append(String.format("%02X", emvParameter.getMaxLegth()));
            }
        }
        switch (dolCommand) {
            case ConfigureAmountDOLData:
                cmdBuilder.append("00");
                break;
            case ConfigureResponseDOLData:
                cmdBuilder.append("02");
                break;
            case ConfigureOnlineDOLData:
                cmdBuilder.append("01");
                break;
            default:
                return null;
        }
        // The length counts bytes, so hex characters are halved: a tag list of 14 characters gives
        // 0007.
        cmdBuilder.append(String.format("%04X", (tagsBuilder.length() / 2)));
        cmdBuilder.append(tagsBuilder);
        cmdBuilder.append("00");
        LogUtils.write("LandiReader", "getConfigureDOLListCommand::" + cmdBuilder.toString());
        return cmdBuilder.toString();
    }

    private String getEncryptedDataStatusCommand() {
        return "FF84000000";
    }

    /**
     * Expects Parameter.ApplicationIdentifier as a hex string. Its byte count becomes the two-byte
     * length, so a 14-character value gives 0007, followed by the value and 00.
     */
    private String buildApplicationIdentifierCommand(Map<Parameter, Object> paramValues) {

        String applicationIdentifier = (String) paramValues.get(Parameter.ApplicationIdentifier);
        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append("FF811200");
        cmdBuilder.append(String.format("%04X", applicationIdentifier.length() / 2));
        cmdBuilder.append(applicationIdentifier);
        cmdBuilder.append("00");
        return cmdBuilder.toString();
    }

    protected String getGenerateBeepCommand() {
        return "FF0A000000";
    }

    protected String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    protected String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }

    private String getReadVersionCommand() {
        return "FF00010000";
    }

    private String getCancelWaitCommand() {
        return "FF0B000000";
    }

    private String getResetDeviceCommand() {
        return "FF00000000";
    }

    private String getRetrieveKsnCommand() {
        return "FF8500050008000000010000000000";
    }

    /**
     * Frames the AID set as a one-byte count written as two hex digits, followed by each AID's
     * getFormattedString in the set's iteration order. The two-byte length covers the count byte
     * too: with two AIDs whose formatted strings are 20 and 24 characters, the body is 2+20+24 =
     * 46 characters, so the length is 0017.
     */
    private String buildSubmitAIDsCommand(Set<ApplicationIdentifier> aidList) {

        StringBuilder cmdBuilder = new StringBuilder();
        StringBuilder tlvBuilder = new StringBuilder();
        cmdBuilder.append("FF810000");
        int numOfAids = aidList.size();
        tlvBuilder.append(String.format("%02X", numOfAids));
        for (ApplicationIdentifier applicationIdentifier : aidList) {
            tlvBuilder.append(applicationIdentifier.getFormattedString());
        }
        cmdBuilder.append(String.format("%04X", tlvBuilder.length() / 2));
        cmdBuilder.append(tlvBuilder);

        cmdBuilder.append("00");
        return cmdBuilder.toString();
    }

    /**
     * Shared by submitPublicKey and revokePublicKey, which therefore send identical bytes and
     * differ only in the Command the reply is reported under. The key's formatted string is
     * wrapped with a two-byte byte count and a trailing 00.
     */
    private String buildPublicKeyCommand(PublicKey publicKey) {

        StringBuilder cmdBuilder = new StringBuilder();
        String tlvBuilder = publicKey.getFormattedString();
        cmdBuilder.append("FF810200");
        cmdBuilder.append(String.format("%04X", tlvBuilder.length() / 2));
        cmdBuilder.append(tlvBuilder);
        cmdBuilder.append("00");
        return cmdBuilder.toString();
    }

    /**
     * Turns the parameters that CommandParameters lists for the command into tag-length-value
     * entries. It skips the Command entry and any parameter with no value in the map. Values are
     * treated as hex strings, so a value's length is its character count halved. Up to 255 bytes
     * the length is written as two hex digits, above that as four, so a 12-character value gets 06
     * after its tag. Entry order follows the set returned by getMappings.
     */
    private String buildTransactionCommand(Map<Parameter, Object> paramValues) {

        StringBuilder cmdBuilder = new StringBuilder();
        StringBuilder tlvBuilder = new StringBuilder();
        Command command = (Command) paramValues.get(Parameter.Command);
        Set<ParameterMapping> mandatoryCommandParams = CommandParameters.getMappings(command);
        for (ParameterMapping parameterMapping : mandatoryCommandParams) {
            Parameter parameter = parameterMapping.getParameter();
            Object value = paramValues.get(parameter);
            if (parameter != null && parameter != Parameter.Command && value != null) {
                tlvBuilder.append(parameter.getTagString());
                int length = value.toString().length() / 2;
                if (length > 255) {
                    tlvBuilder.append(String.format("%04X", length));
                } else {
                    tlvBuilder.append(String.format("%02X", length));
                }
                tlvBuilder.append(value);
            }
        }
        // The command chooses the frame prefix only after the body is built. Commands other than
        // the three EMV steps return null, and sendCommand routes only those three here.
        switch (command) {
            case EMVStartTransaction:
                cmdBuilder.append("FF811000");
                break;
            case EMVTransactionData:
                cmdBuilder.append("FF811300");
                break;
            case EMVCompleteTransaction:
                cmdBuilder.append("FF811500");
                break;
            default:
                return null;
        }
        cmdBuilder.append(String.format("%04X", (tlvBuilder.length() / 2)));
        cmdBuilder.append(tlvBuilder);
        cmdBuilder.append("00");
        LogUtils.write("LandiReader", "getTransactionCommand::" + command.toString() + "::" + cmdBuilder.toString());
        return cmdBuilder.toString();
    }

    /**
     * Builds the stop frame like buildTransactionCommand, but with its own prefix and a 127-byte
     * threshold for switching to a four-digit length, so a 128-byte value already uses four
     * digits. When no mapped parameter has a value, the body is empty and the frame carries length
     * 0000 before the trailing 00.
     */
    private String buildTransactionStopCommand(Map<Parameter, Object> paramValues) {

        StringBuilder cmdBuilder = new StringBuilder();
        StringBuilder tlvBuilder = new StringBuilder();
        Command command = (Command) paramValues.get(Parameter.Command);
        cmdBuilder.append("FF811600");
        Set<ParameterMapping> mandatoryCommandParams = CommandParameters.getMappings(command);
        for (ParameterMapping parameterMapping : mandatoryCommandParams) {
            Parameter parameter = parameterMapping.getParameter();
            Object value = paramValues.get(parameter);
            if (parameter != null && parameter != Parameter.Command && value != null) {
                tlvBuilder.append(parameter.getTagString());
                int length = value.toString().length() / 2;
                if (length > 127) {
                    tlvBuilder.append(String.format("%04X", length));
                } else {
                    tlvBuilder.append(String.format("%02X", length));
                }
                tlvBuilder.append(value);
            }
        }
        cmdBuilder.append(String.format("%04X", (tlvBuilder.length() / 2)));
        if (tlvBuilder.length() > 0) {
            cmdBuilder.append(tlvBuilder);
        }
        cmdBuilder.append("00");
        LogUtils.write("LandiReader", "getTransactionStopCommand::" + cmdBuilder.toString());
        return cmdBuilder.toString();
    }

    /**
     * Frame layout: prefix, the key variant as one byte, a two-byte body length, the body, and 00.
     * The body joins key index, four zero bytes, MAC key index, four zero bytes, key blob, the MAC
     * value (variant 1 only) and the KSN, which becomes 00000000 when empty. With variant 0,
     * indexes 01 and 02, a 32-character blob and the default KSN, the body is 60 characters, so
     * the length field is 001E.
     */
    private String buildLoadSessionKeyCommand(int keyVariant, String keyIndex, String macKeyIndex, String keyBlob, String macValue, String ksn) {

        StringBuilder cmdBuilder = new StringBuilder("FF8701");
        String cmdTlv = null;
        if(TextUtils.isEmpty(ksn))
            ksn = "00000000";
        if (keyVariant == 0)
            cmdTlv = String.format("%s00000000%s00000000%s%s", keyIndex, macKeyIndex, keyBlob, ksn);
        else if (keyVariant == 1)
            cmdTlv = String.format("%s00000000%s00000000%s%s%s", keyIndex, macKeyIndex, keyBlob, macValue, ksn);
        // Precondition: keyVariant is 0 or 1, as loadSessionKey enforces, since only those two
        // values set cmdTlv.
        cmdBuilder.append(String.format("%02X%04X%s00", keyVariant,(cmdTlv.length() / 2), cmdTlv));
        return cmdBuilder.toString();
    }

    // block layout: track number, two status bytes, two length bytes, track data
    private int parseTrackBlock(byte[] response, int offset, EnumMap<Parameter, Object> result) {

        // Returns the index where the next block starts. A track is stored only when both status
        // bytes are zero, its length is positive and its data fits in the array; the bytes go in
        // as hex under Track1Data, Track2Data, Track3Data or VirtualTrackData for numbers 1 to 4.
        // When a track is skipped, the index still moves past the five header bytes. An unknown
        // track number or any exception returns response.length, which ends the caller's loop.
        int i = offset;
        try {
            byte trackNumber = response[i++];

            boolean status = (response[i] == 0) && (response[i + 1] == 0);
            i += 2;

            // The length is big-endian, so bytes 00 25 give 37.
            int trackBlockLength = 256 * response[i++];
            trackBlockLength += response[i++];
            if (status) {

                if (trackBlockLength > 0) {

                    if (i + trackBlockLength <= response.length) {
                        byte[] track = new byte[trackBlockLength];
                        for (int j = 0; j < trackBlockLength; j++) {
                            track[j] = response[i + j];
                        }
                        switch (trackNumber) {
                            case 1:
                                result.put(Parameter.Track1Data, HexFormatter.toHex(track));
                                break;
                            case 2:
                                result.put(Parameter.Track2Data, HexFormatter.toHex(track));
                                break;
                            case 3:
                                result.put(Parameter.Track3Data, HexFormatter.toHex(track));
                                break;
                            case 4:
                                result.put(Parameter.VirtualTrackData, HexFormatter.toHex(track));
                                break;
                            default:
                                // Failed Parsing the track data
                                i = response.length;
                                break;
                        }
                        i += trackBlockLength;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.write("Exception", e.getMessage());
            i = response.length;
        }
        return i;
    }

    /**
     * Walks the block list from index 1, because byte 0 is the response-type byte that
     * parseCommandResponse switched on, until parseTrackBlock returns an index at or past the end.
     * FormatID is set to A0 here, but populateCardFields then writes 99, so the caller receives
     * 99. An exception yields a map with ResponseCode Error plus whatever tracks were already
     * parsed.
     */
    private EnumMap<Parameter, Object> parseMagneticCardData(byte[] magneticCardData) {

        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        int currIndex = 1;
        try {
            int magStripeDataLength = magneticCardData.length;
            while (currIndex < magStripeDataLength)
                currIndex = parseTrackBlock(magneticCardData, currIndex, result);
            result.put(Parameter.CardType, CardType.MagneticStripe);
            result.put(Parameter.FormatID, "A0");
            populateCardFields(result);
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
            result.put(Parameter.ResponseCode, ResponseCode.Error);
            return result;
        }
        return result;
    }

    /**
     * Reads up to four tracks in fixed order: 1, 2, 3, then virtual. Each track is introduced by a
     * status byte that must be zero and a two-byte big-endian length. Parsing stops at the first
     * non-zero status or at the end of the array, keeping the tracks already read. If the very
     * first status is non-zero, TRACK_READ_ERROR is recorded, yet card type, format and the
     * placeholder packed track are still added. Reads past the end throw and leave ResponseCode
     * Error.
     */
    private EnumMap<Parameter, Object> parseMagStripeTracks(byte[] resposeData) {

        EnumMap<Parameter, Object> responseMap = new EnumMap<Parameter, Object>(Parameter.class);
        int currIndex = 0;
        try {
            int resposeDataLength = resposeData.length;
            if (resposeData[currIndex] == 0) {
                currIndex++;
                int track1length = 256 * resposeData[currIndex++];
                track1length += resposeData[currIndex++];
                byte[] trackData = new byte[track1length];
                // track 1 bytes are offset by 0x20, tracks 2 and 3 by 0x30
                for (int i = 0; i < track1length; i++) {
                    trackData[i] = (byte) (32 + resposeData[currIndex + i]);
                }
                responseMap.put(Parameter.Track1Data, HexFormatter.toHex(trackData));

                currIndex = currIndex + track1length;
                if (currIndex < resposeDataLength) {

                    if (resposeData[currIndex] == 0) {
                        currIndex++;
                        int track2length = 256 * resposeData[currIndex++];
                        track2length += resposeData[currIndex++];
                        trackData = new byte[track2length];
                        for (int i = 0; i < track2length; i++) {
                            trackData[i] = (byte) (48 + resposeData[currIndex + i]);
                        }
                        responseMap.put(Parameter.Track2Data, HexFormatter.toHex(trackData));

                        currIndex = currIndex + track2length;
                        if (currIndex < resposeDataLength) {

                            if (resposeData[currIndex] == 0) {
                                currIndex++;
                                int track3length = 256 * resposeData[currIndex++];
                                track3length += resposeData[currIndex++];
                                trackData = new byte[track3length];
                                for (int i = 0; i < track3length; i++) {
                                    trackData[i] = (byte) (48 + resposeData[currIndex + i]);
                                }
                                responseMap.put(Parameter.Track3Data, HexFormatter.toHex(trackData));

                                currIndex = currIndex + track3length;
                                if (currIndex < resposeDataLength) {

                                    if (resposeData[currIndex] == 0) {
                                        currIndex++;
                                        int virtualTracklength = 256 * resposeData[currIndex++];
                                        virtualTracklength += resposeData[currIndex++];
                                        // Virtual track bytes are copied as they are, with no
                                        // offset added.
                                        trackData = new byte[virtualTracklength];
                                        for (int i = 0; i < virtualTracklength; i++) {
                                            trackData[i] = resposeData[currIndex + i];
                                        }
                                        responseMap.put(Parameter.VirtualTrackData, HexFormatter.toHex(trackData));

                                        currIndex = currIndex + virtualTracklength;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
                responseMap.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            responseMap.put(Parameter.FormatID, "A0");
            responseMap.put(Parameter.CardType, CardType.MagneticStripe);
            // Placeholder packed value. packEncryptedTrack replaces it only after the follow-up
            // status command returns an encrypted track.
            responseMap.put(Parameter.PackedEncryptedTrack, "$A0$");
            populateCardFields(responseMap);
            return responseMap;
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
            return responseMap;
        }
    }

    /**
     * Decodes a DOL reply by walking fieldTags in order from index 1, past the response-type byte.
     * Proprietary tags and variable-length binary tags carry a two-byte big-endian length; every
     * other tag is read at its maximum length with no prefix. A length outside the tag's min–max
     * range is only logged. Text formats decode as UTF-8 and the rest as hex. Because fields are
     * located by position, the list must match the reader's configured DOL or every later field is
     * misread.
     */
    private EnumMap<Parameter, Object> parseResponseFields(List<Parameter> fieldTags, byte[] fieldBuffer) {

        EnumMap<Parameter, Object> responseMap = new EnumMap<Parameter, Object>(Parameter.class);
        int currIndex = 1;
        try {
            for (Parameter tag : fieldTags) {
                LogUtils.write("LandiReader", "parsing param " + tag.toString());
                int tagLength = 0;
                if (tag.isProprietary() || (tag.isVariableLength() && tag.getTagValueFormat() == ValueFormat.BINARY)) {
                    // Example: bytes 00 05 give length 5, so 5 value bytes are copied and the
                    // index moves 7 in all.
                    tagLength = (fieldBuffer[currIndex++] << 8);
                    tagLength = tagLength | (fieldBuffer[currIndex++] & 0xff);
                    if (tagLength != 0 && (tagLength < tag.getMinLegth() || tagLength > tag.getMaxLegth())) {
                        LogUtils.write("LandiReader", tag.toString() + " " + tag.getTagString() + " length is inconsistent");
                    } else {
                        LogUtils.write("LandiReader", "param variableLength:: " + tagLength);
                    }
                } else {
                    tagLength = tag.getMaxLegth();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + tagLength);
                }

                String value;
                // A zero length leaves currIndex unchanged and stores no entry for the tag.
                if (tagLength > 0) {
                    byte[] valueByteArray = new byte[tagLength];
                    System.arraycopy(fieldBuffer, currIndex, valueByteArray, 0, tagLength);

                    if (tag.getTagValueFormat() == ValueFormat.ALPHABETIC || tag.getTagValueFormat() == ValueFormat.ALPHANUMERIC || tag.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        value = new String(valueByteArray, "UTF-8");
                    } else {
                        value = HexFormatter.toHex(valueByteArray);
                    }
                    LogUtils.write("LandiReader", "tag-" + tag.toString() + "::length-" + tagLength);

                    responseMap.put(tag, value);
                    currIndex = currIndex + tagLength;
                }
            }
            LogUtils.write("LandiReader", "input length" + fieldBuffer.length + " currIndex " + currIndex);
        } catch (Exception e) {
            // An overrun or a null tag list lands here. Fields parsed so far stay in the map and
            // ResponseCode Error is added, so the DOL lists must be set before a transaction reply
            // is parsed.
            LogUtils.write("LandiReader", e);
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseMap;
    }

    /**
     * Layout after the type byte: a count byte, then for each AID a length byte, the AID bytes
     * (kept as hex), a label length byte, the UTF-8 label and one priority byte shown as two hex
     * digits. A truncated reply stops at the exception and returns the AIDs completed before it.
     */
    private List<ApplicationIdentifier> parseApplicationIdentifiers(byte[] rspInfo) {

        List<ApplicationIdentifier> listOfAIDs = new ArrayList<ApplicationIdentifier>();
        int currIndex = 1;
        try {
            // extract number of AIDs
            byte numberOfAIDs = rspInfo[currIndex++];
            String aid, label, priority;
            //top level loop for each aid
            for (int i = 0; i < numberOfAIDs; i++) {

                int aidLength = rspInfo[currIndex++];
                byte[] aidByteArray = new byte[aidLength];
                System.arraycopy(rspInfo, currIndex, aidByteArray, 0, aidLength);
                aid = HexFormatter.toHex(aidByteArray);
                currIndex = currIndex + aidLength;

                int labelLength = rspInfo[currIndex++];
                byte[] labelByteArray = new byte[labelLength];
                System.arraycopy(rspInfo, currIndex, labelByteArray, 0, labelLength);
                label = new String(labelByteArray, "UTF-8");
                currIndex = currIndex + labelLength;

                priority = String.format("%02X", (0xff & rspInfo[currIndex++]));
                listOfAIDs.add(new ApplicationIdentifier(aid, priority, label));
            }
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
        }
        return listOfAIDs;
    }

    /**
     * Only a reply whose first byte is 0x02 is parsed; any other reply gives an empty map. After
     * that byte, one byte is skipped and 41 bytes are read as text, of which the first 20
     * characters become the KSN. Three more bytes are then skipped before the track length.
     */
    private EnumMap<Parameter, Object> parseEncryptedTrackData(byte[] responseBytes) {

        EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
        try {
            int currIndex = 0;
            int length = 0;
            byte[] ksn = new byte[41];

            if (responseBytes[currIndex++] == (byte) 0x02) {
                currIndex++;
                System.arraycopy(responseBytes, currIndex, ksn, 0, 41);
                responseMap.put(Parameter.KSN, new String(ksn, "UTF-8").substring(0, 20));
                currIndex = currIndex + ksn.length;

                currIndex = currIndex + 3;
                int tempLength = responseBytes[currIndex++];
                // BER-style length: below 0x80 the byte is the length itself, so 0x1A means 26
                // bytes. With the high bit set, the low seven bits give how many following bytes
                // hold the length, and HexUtils.byteArrayToInt reads those bytes.
                if ((tempLength & 0x80) > 0) {
                    int size = (tempLength & 0x7F);
                    byte[] toByte = new byte[size];
                    System.arraycopy(responseBytes, currIndex, toByte, 0, size);
                    length = HexUtils.byteArrayToInt(toByte);
                    currIndex += size;
                } else {
                    length = tempLength;
                }

                byte[] trackData = new byte[length];
                System.arraycopy(responseBytes, currIndex, trackData, 0, length);
                responseMap.put(Parameter.EncryptedTrack, HexFormatter.toHex(trackData));
            }
        } catch (Exception e) {
            // Errors are logged and the partial map is returned without a ResponseCode, so the
            // merged result keeps the ResponseCode it already had.
            LogUtils.write("LandiReader", e);
        }
        return responseMap;
    }

    /**
     * Expects a hex string: 16 characters of pin block, then 20 characters of KSN. Characters from
     * index 36 on become MACData. Under 36 characters, that is 18 bytes, InvalidCommandResponse is
     * reported.
     */
    private EnumMap<Parameter, Object> parseEncryptedPinBlock(String encryptedPin) {

        EnumMap<Parameter, Object> retPin = new EnumMap<>(Parameter.class);

        int length = encryptedPin.length();
        if (length < 36) {
            retPin.put(Parameter.ResponseCode, ResponseCode.Error);
            retPin.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            retPin.put(Parameter.EncryptedIsoPinBlock, encryptedPin.substring(0, 16));
            retPin.put(Parameter.KSN, encryptedPin.substring(16, 36));
            if (length > 36) {
                retPin.put(Parameter.MACData, encryptedPin.substring(36));
            }
        }

        return retPin;
    }

    /**
     * Accepts any hex string of at least 16 characters, that is 8 bytes, and stores the whole
     * string, longer input included, as the pin block.
     */
    private EnumMap<Parameter, Object> parsePinBlock(String pin) {
        EnumMap<Parameter, Object> retPin = new EnumMap<>(Parameter.class);

        if (pin.length() < 16) {
            retPin.put(Parameter.ResponseCode, ResponseCode.Error);
            retPin.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            retPin.put(Parameter.EncryptedIsoPinBlock, pin);
        }

        return retPin;
    }

    /**
     * Byte 0 of the reply selects how the rest is read, and each value's meaning depends on the
     * command sent: 1 means a candidate AID list after EMVStartTransaction but online DOL data
     * after EMVTransactionData. A value with no branch leaves ResponseType UNKNOWN and CardType
     * ContactEMV. An empty or null reply throws on byte 0 and yields ResponseCode Error. Any other
     * command returns an empty map.
     */
    private EnumMap<Parameter, Object> parseCommandResponse(Command transactionCommand, List<Parameter> amountDol, List<Parameter> responseDol, List<Parameter> onlineDol, byte[] responseData) {

        EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            switch (transactionCommand) {
                case EMVStartTransaction:
                    if (responseData[0] == 0) {//contact amount dol data
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(amountDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 1) {//candidate list (list of aids)
                        responseType = ResponseType.LIST_OF_AIDS;
                        List<ApplicationIdentifier> listOfAIDs = parseApplicationIdentifiers(responseData);
                        responseMap.put(Parameter.ListOfApplicationIdentifiers, listOfAIDs);
                    } else if (responseData[0] == 2) {//mag stripe response
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        EnumMap<Parameter, Object> map = parseMagneticCardData(responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 3) {//contactless response dol data
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        cardType = CardType.ContactlessEMV;
                        EnumMap<Parameter, Object> map = parseResponseFields(responseDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 4) {//contactless online dol data
                        responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                        cardType = CardType.ContactlessEMV;
                        EnumMap<Parameter, Object> map = parseResponseFields(onlineDol, responseData);
                        responseMap.putAll(map);
                    }
                    responseMap.put(Parameter.ResponseType, responseType);
                    responseMap.put(Parameter.CardType, cardType);
                    break;
                case EMVTransactionData:
                    if (responseData[0] == 0) //contact response dol data
                    {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(responseDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 1) //contact online dol data
                    {
                        responseType = ResponseType.CONTACT_ONLINE_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(onlineDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 2)
                    {
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(responseDol, responseData);
                        responseMap.putAll(map);
                    }
                    responseMap.put(Parameter.ResponseType, responseType);
                    responseMap.put(Parameter.CardType, cardType);
                    break;
                case EMVCompleteTransaction:
                    if (responseData[0] == 0) {//contact response dol data
                        responseType = ResponseType.CONTACT_RESPONSE_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(responseDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 1) {//contactless response dol data
                        // For the completion step, CardType changes to ContactlessEMV only on
                        // value 1; both branches decode with the response DOL.
                        cardType = CardType.ContactlessEMV;
                        responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(responseDol, responseData);
                        responseMap.putAll(map);
                    }
                    responseMap.put(Parameter.ResponseType, responseType);
                    responseMap.put(Parameter.CardType, cardType);
                    break;
                case EMVFinalApplicationSelection:
                    if (responseData[0] == 0) {//contact amount dol data
                        responseType = ResponseType.CONTACT_AMOUNT_DOL;
                        EnumMap<Parameter, Object> map = parseResponseFields(amountDol, responseData);
                        responseMap.putAll(map);
                    } else if (responseData[0] == 1) //candidate list (list of aids)
                    {
                        responseType = ResponseType.LIST_OF_AIDS;
                        List<ApplicationIdentifier> listOfAIDs = parseApplicationIdentifiers(responseData);
                        responseMap.put(Parameter.ListOfApplicationIdentifiers, listOfAIDs);
                    } else if (responseData[0] == 2) //mag stripe response
                    {
                        responseType = ResponseType.MAGNETIC_CARD_DATA;
                        cardType = CardType.MagneticStripe;
                        responseMap.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                        EnumMap<Parameter, Object> map = parseMagneticCardData(responseData);
                        responseMap.putAll(map);
                    }
                    responseMap.put(Parameter.ResponseType, responseType);
                    responseMap.put(Parameter.CardType, cardType);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseMap;
    }

    /**
     * Hex of the whole reply is kept as TerminalCapabilities, and every byte from the offset
     * onward becomes the serial number text. The offset is 13, or 15 on RP750x, so a 20-byte reply
     * from another model gives a 7-byte serial. A reply no longer than the offset logs corrupt
     * data and carries neither a serial nor a Command entry.
     */
    private EnumMap<Parameter, Object> parseReaderCapabilities(byte[] readerCapailitiesRsp) {

        EnumMap<Parameter, Object> responseMap = new EnumMap<>(Parameter.class);
        try {
            int dataOffset = 13;
            if (getType() == DeviceType.RP750x) {
                dataOffset += 2;
            }

            int revisionLength = readerCapailitiesRsp.length - dataOffset;
            responseMap.put(Parameter.TerminalCapabilities, HexFormatter.toHex(readerCapailitiesRsp));

            if (revisionLength > 0) {
                byte[] serialDataArray = new byte[revisionLength];
                System.arraycopy(readerCapailitiesRsp, dataOffset, serialDataArray, 0, revisionLength);
                responseMap.put(Parameter.Command, Command.ReadCapabilities);
                LogUtils.write("parseReaderCapabilities", "ASCII:" + new String(serialDataArray, "UTF-8") + " HEX:" + HexFormatter.toHex(serialDataArray));
                responseMap.put(Parameter.InterfaceDeviceSerialNumber, new String(serialDataArray, "UTF-8"));
            } else {
                LogUtils.write("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
        }
        return responseMap;
    }

    /**
     * When Track1Data.parse yields a result, track 1 overwrites PAN, last four digits, holder name
     * and expiry. Track 2 is used only when track 1 is absent, and fills just the keys not already
     * present. FormatID is set to 99 in every case, replacing whatever the caller put there
     * before.
     */
    private void populateCardFields(EnumMap<Parameter, Object> result) {
        Track1Data track1Data = Track1Data.parse(result.get(Parameter.Track1Data) != null ? result.get(Parameter.Track1Data).toString() : null);
        Track2Data track2Data = Track2Data.parse(result.get(Parameter.Track2Data) != null ? result.get(Parameter.Track2Data).toString() : null);

        if (track1Data != null) {
            result.put(Parameter.Last4PANDigits, track1Data.getLast4PanDigits());
            result.put(Parameter.PAN, track1Data.getPan());
            result.put(Parameter.CardHolderName, track1Data.getCardHolderName());
            result.put(Parameter.CardExpDate, track1Data.getExpiryDate());
        } else if (track2Data != null) {
            if (!result.containsKey(Parameter.Last4PANDigits)) {
                result.put(Parameter.Last4PANDigits, track2Data.getLast4PanDigits());
            }
            if (!result.containsKey(Parameter.PAN)) {
                result.put(Parameter.PAN, track2Data.getPan());
            }
            if (!result.containsKey(Parameter.CardHolderName)) {
                result.put(Parameter.CardHolderName, track2Data.getCardHolderName());
            }
            if (!result.containsKey(Parameter.CardExpDate)) {
                result.put(Parameter.CardExpDate, track2Data.getExpiryDate());
            }
        }

        result.put(Parameter.FormatID, "99");
    }

    /**
     * Requires EncryptedTrack as a hex string. It is turned back into bytes, Base64-encoded and
     * wrapped as $format$data, so a FormatID of 99 gives a value beginning $99$.
     */
    private void packEncryptedTrack(EnumMap<Parameter, Object> result) {
        byte[] track = HexUtils.convertHexToByteArray(result.get(Parameter.EncryptedTrack).toString());
        String encryptedData = String.format("$%s$%s", result.get(Parameter.FormatID), Base64.encodeToString(track, 0));
        result.put(Parameter.PackedEncryptedTrack, encryptedData);
    }

    /**
     * Reports NOT_SUPPORTED_BY_READER at once through listener.onResponse on the calling thread,
     * without the main-thread hop that postResponseOnUiThread makes.
     */
    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, byte pinPadOptions, byte backlightControl, DeviceResponseHandler listener) {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        listener.onResponse(map);
    }

    /**
     * Gives the same unsupported reply as the shorter overload; none of the arguments are read.
     */
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption, byte currencyGroupingOption, DeviceResponseHandler listener) {
        EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
        map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        listener.onResponse(map);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        // Sends one fixed configuration frame, so this overload offers no adjustable option
        // values.
        LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, "FF81060000063A980000000100", mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }
    /**
     * @return true if device is ready, else false.
     */
    public boolean isReady() {
        if ((this.deviceStatus == OpenDeviceStatus.OPEN_DEVICE_SUCCESS)) {
            return true;
        }
        return false;
    }

    /**
     * Only records the device and picks the channel: AudioJack maps to the audio-jack channel, and
     * every other connection type maps to Bluetooth. Nothing is opened here and the result is
     * always true. Later commands and openCommDevice use the device's identifier as the address.
     */
    @Override
    public boolean activateDevice(Device device) {
        LogUtils.write("LandiReader", "activateReader");
        activatedDevice = device;
        commChannel = activatedDevice.getConnectionType() == CommunicationType.AudioJack ? CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK : CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
        return true;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Always a new empty list; no discovery happens here.
        return new ArrayList<Device>();
    }

    @Override
    public void generateBeep(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.ClearAIDsList, getClearAidsCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }
    @Override
    public void clearPublicKeys(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.ClearPublicKeys, getClearPublicKeysCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void resetDevice(DeviceResponseHandler handler) {
        LandiCommandHandler callback = new LandiCommandHandler(handler);
        LandiCommand command = new LandiCommand(Command.ResetDevice, getResetDeviceCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    protected String getActivatedDeviceIdentifier() {
        // Null before activateDevice runs, in which case commands are sent with a null identifier.
        return activatedDevice != null ? activatedDevice.getIdentifier() : null;
    }

    protected CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return this.commChannel;
    }

    /**
     * Closes through the manager and drops the reference, so later commands and openCommDevice
     * find no manager until one is set again.
     */
    protected void closeDevice() {
        LogUtils.write("LandiReader", "closeDevice");
        if (null != mCommManager) {
            mCommManager.closeDevice();
            mCommManager = null;
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write("LandiReader", "stopReader");
        // No listener is given, so the null checks in the posting helpers drop the success,
        // timeout and error replies for the cancel.
        LandiCommandHandler callback = new LandiCommandHandler(null);
        LandiCommand command = new LandiCommand(Command.CancelWait, getCancelWaitCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler listener) {
        LogUtils.write("LandiReader", "startMagStripeTransaction");
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void revokePublicKey(PublicKey key, DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildPublicKeyCommand(key);
        LandiCommand landiCommand = new LandiCommand(Command.RevokePulicKey, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void setAmountDOL(List<Parameter> amountDol, DeviceResponseHandler listener) {
        // The list is stored before sending, so replies are decoded with it even if the configure
        // command fails. setExpectedAmountDOL stores a list without sending anything.
        amountDOLList = amountDol;
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildConfigureDOLCommand(Command.ConfigureAmountDOLData, amountDol);
        LandiCommand landiCommand = new LandiCommand(Command.ConfigureAmountDOLData, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);

    }

    /**
     * Field layouts for decoding EMV replies, read by every LandiCommandHandler through the outer
     * instance. Each stays null until one of its set methods runs.
     */
    private List<Parameter> amountDOLList;
    private List<Parameter> onlineDOLList;
    private List<Parameter> responseDOLList;

    @Override
    public void setCommandTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Override
    public void setOnlineDOL(List<Parameter> onlineDol, DeviceResponseHandler listener) {
        onlineDOLList = onlineDol;
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildConfigureDOLCommand(Command.ConfigureOnlineDOLData, onlineDol);
        LandiCommand landiCommand = new LandiCommand(Command.ConfigureOnlineDOLData, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);

    }

    @Override
    public void setResponseDOL(List<Parameter> responseDol, DeviceResponseHandler listener) {
        responseDOLList = responseDol;
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildConfigureDOLCommand(Command.ConfigureResponseDOLData, responseDol);
        LandiCommand landiCommand = new LandiCommand(Command.ConfigureResponseDOLData, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildSubmitAIDsCommand(aids);
        LandiCommand landiCommand = new LandiCommand(Command.SubmitAIDsList, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void submitPublicKey(PublicKey key, DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        String command = buildPublicKeyCommand(key);
        LandiCommand landiCommand = new LandiCommand(Command.SubmitPublicKey, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    public void registerDeviceStatusHandler(DeviceStatusHandler handler) {
        currentDeviceStatusHandler = handler;
    }

    /**
     * Updates only the layout used to decode replies; nothing is sent to the reader.
     */
    public void setExpectedAmountDOL(List<Parameter> amountDol) {
        amountDOLList = amountDol;
    }

    public void setExpectedOnlineDOL(List<Parameter> onlineDol) {
        onlineDOLList = onlineDol;
    }

    public void setExpectedResponseDOL(List<Parameter> responseDol) {
        responseDOLList = responseDol;
    }

    /**
     * The string goes to the reader as given, with no framing added, and the reply comes back
     * under RawResponse.
     */
    public void sendRawcommand(String command, DeviceResponseHandler listener) {
        LandiCommand landiCommand = new LandiCommand(Command.RawCommand, command, mTimeout);
        landiCommand.send(mCommManager, getActivatedDeviceIdentifier(), new LandiCommandHandler(listener));
    }

    @Override
    public void readVersion(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.ReadVersion, getReadVersionCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(listener);
        LandiCommand command = new LandiCommand(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    /**
     * Second leg of the two-step flows. The handler remembers the command that triggered it and
     * the map built so far, and merges them into the status reply when it arrives.
     */
    private void sendEncryptedDataStatus(Command receviedCommand, EnumMap<Parameter, Object> extraData, DeviceResponseHandler listener) {
        LandiCommandHandler callback = new LandiCommandHandler(receviedCommand, extraData, listener);
        LandiCommand command = new LandiCommand(Command.EncryptedDataStatus, getEncryptedDataStatusCommand(), mTimeout);
        command.send(mCommManager, getActivatedDeviceIdentifier(), callback);
    }

    /**
     * Checks mandatory parameters first; if one is missing, it posts MISSING_MANDATORY_PARAMETERS
     * naming that parameter and sends nothing. Otherwise the three EMV steps share one builder and
     * the stop and final-selection steps each have their own. Any other command falls to the
     * default branch, where nothing is sent and the listener is never called.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> paramValues, DeviceResponseHandler listener) {
        LogUtils.write("LandiReader", "sendCommand");
        Parameter missingParameter = CommandParameters.findMissingParameter(paramValues);
        Command command = (Command) paramValues.get(Parameter.Command);
        EnumMap<Parameter, Object> errorResult = new EnumMap<>(Parameter.class);
        if (missingParameter != null) {
            errorResult.put(Parameter.Command, command);
            errorResult.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResult.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
            errorResult.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missingParameter.toString());
            postResponseOnUiThread(listener, errorResult);
            return;
        }
        LandiCommandHandler callback;
        LandiCommand cmd;
        switch (command) {
            case EMVStartTransaction:
            case EMVTransactionData:
            case EMVCompleteTransaction:
                cmd = new LandiCommand(command, buildTransactionCommand(paramValues), mTimeout);
                callback = new LandiCommandHandler(listener);
                cmd.send(mCommManager, getActivatedDeviceIdentifier(), callback);
                break;
            case EMVTransactionStop:
                cmd = new LandiCommand(command, buildTransactionStopCommand(paramValues), mTimeout);
                callback = new LandiCommandHandler(listener);
                cmd.send(mCommManager, getActivatedDeviceIdentifier(), callback);
                break;
            case EMVFinalApplicationSelection:
                cmd = new LandiCommand(command, buildApplicationIdentifierCommand(paramValues), mTimeout);
                callback = new LandiCommandHandler(listener);
                cmd.send(mCommManager, getActivatedDeviceIdentifier(), callback);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the OpenDeviceTask worker thread. It returns -1 when there is no manager, otherwise
     * the manager's open code, which OpenDeviceTask maps through OpenDeviceStatus.fromCode.
     */
    private int openCommDevice() {
        int ret = -1;
        if (null != mCommManager) {
            String address = activatedDevice != null ? activatedDevice.getIdentifier() : null;
            ret = mCommManager.openDevice(address, connectionHandler);
        }
        return ret;
    }

    /**
     * Releases audio resources only when the manager is an AudioJackManager. A failed cast or
     * release is logged, and the reference is cleared either way.
     */
    protected void closeAudio() {
        if (mCommManager == null)
            return;
        try {
            ((AudioJackManager) mCommManager).closeAudioResource();
        } catch (Exception e) {
            LogUtils.write("LandiReader", e);
        }
        mCommManager = null;
    }

    /**
     * An AsyncTask runs at most once, so a missing or finished task is replaced by a new one. A
     * task still running is left alone and the request is only logged, which keeps two opens from
     * overlapping.
     */
    protected void startOpenDeviceTask() {

        if (openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            openDeviceTask = new OpenDeviceTask();
        }
        if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write("LandiReader", "OpenDeviceTask started");
            openDeviceTask.execute();
        } else {
            LogUtils.write("LandiReader", "OpenDeviceTask is already running");
        }
    }

    /**
     * Follows the same one-run rule as startOpenDeviceTask. While a close is running, a new
     * request is dropped together with its error message.
     */
    protected void startCloseDeviceTask(String errorMessage) {
        if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            closeDeviceTask = new CloseDeviceTask(errorMessage);
        }
        if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write("LandiReader", "CloseDeviceTask started");
            closeDeviceTask.execute();
        } else {
            LogUtils.write("LandiReader", "CloseDeviceTask is already running");
        }
    }

    private class OpenDeviceTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            return openCommDevice();
        }

        /**
         * Runs on the main thread. The listed failure codes set an error message and fall through
         * to the default branch, so any status other than success reports disconnected, with error
         * text only for the listed codes.
         */
        protected void onPostExecute(Integer status) {

            boolean result = false;
            String errorMessage = null;
            deviceStatus = OpenDeviceStatus.fromCode(status);
            LogUtils.write("LandiReader", "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());
            switch (deviceStatus) {
                case OPEN_DEVICE_SUCCESS:
                    result = true;
                    break;
                case OPEN_DEVICE_AUDIO_TRACK_FAILED:
                case OPEN_DEVICE_FAILED:
                case OPEN_DEVICE_FAILED_2:
                case OPEN_DEVICE_FAILED_3:
                case OPEN_DEVICE_AUDIO_RECORDFAILED:
                case OPEN_DEVICE_SHAKE_FAILED:
                    errorMessage = "Landi OpenDevice Error::" + deviceStatus.toString();
                default:
                    result = false;
                    break;

            }
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, result, errorMessage);
        }
    }

    private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = null;

        private CloseDeviceTask(String message) {
            errorMessage = message;
        }

        /**
         * Leaves deviceStatus at OPEN_DEVICE_FAILED, so isReady is false before the status handler
         * is told.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            closeDevice();
            if (getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                closeAudio();
            }
            deviceStatus = OpenDeviceStatus.OPEN_DEVICE_FAILED;
            LogUtils.write("LandiReader", "CloseDeviceTask::doInBackground::deviceStatus::" + deviceStatus);
            return true;
        }

        /**
         * The error text reaches the status handler only while the headset is plugged in;
         * otherwise a plain disconnect is reported. An error on the audio-jack channel then calls
         * initialize again with the saved context and handler.
         */
        protected void onPostExecute(Boolean status) {

            LogUtils.write("LandiReader", "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + isHeadsetPluggedIn);
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, isHeadsetPluggedIn ? errorMessage : null);
            if (null != errorMessage && getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                initialize(context, currentDeviceStatusHandler);
            }
        }
    }

    /**
     * Channel-level callback passed to openDevice. An error starts closing the channel; the other
     * events are only logged.
     */
    private class LandiReaderConnectionHandler implements CommunicationCallBack {

        @Override
        public void onError(int errorCode, String message) {
            LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(errorCode) + "::message::" + message);
            startCloseDeviceTask(message);

        }

        @Override
        public void onProgress(byte[] data) {
            String datastr = HexFormatter.toHex(data);
            LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onProgress::" + datastr);
        }

        @Override
        public void onReceive(byte[] data) {
            LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onReceive::");
            try {
                // The frame is parsed only so its text or error can be logged; nothing is
                // forwarded.
                ResponseFrame receivedResponse = new ResponseFrame(data);
                if (receivedResponse.isError()) {
                    LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onReceive::" + receivedResponse.getErrorMessage());
                } else {
                    LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onReceive::" + receivedResponse.getResponseText());
                }
            } catch (Exception e) {
                LogUtils.write("LandiReader", e);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write("LandiReader", "LandiReaderConnectionHandler::onTimeout::");
        }
    }

    /**
     * Per-command callback that turns reader events into listener calls. The three-argument form
     * is used only for the encrypted-data-status leg, where command holds the command that
     * triggered it and extraData the map already built. The one-argument form leaves both null.
     */
    class LandiCommandHandler implements CommandCallback {
        private DeviceResponseHandler responseHandler;
        private Command command;
        private EnumMap<Parameter, Object> extraData = null;

        LandiCommandHandler(DeviceResponseHandler responseHandler) {
            this(null, null, responseHandler);
        }

        private LandiCommandHandler(Command command, EnumMap<Parameter, Object> data, DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            this.command = command;
            this.extraData = data;
        }

        /**
         * The prompt depends on the command sent: insert the card after a transaction starts,
         * remove it after a stop, and a generic waiting message otherwise.
         */
        @Override
        public void onCaseSent(Command command, String toastMessage) {

            LogUtils.write("LandiReader", "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + toastMessage);
            if (null != responseHandler) {
                switch (command) {
                    case EMVStartTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep. ");
                        break;
                    case EMVTransactionStop:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep. ");
                        break;
                    default:
                        postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        break;
                }
            }
        }

        /**
         * A timeout becomes an Error with ReaderTimeout under the command passed in. The map
         * carried by a status-leg handler is not included.
         */
        @Override
        public void onCaseTimeout(Command command, String message) {
            LogUtils.write("LandiReader", "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
            EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
            result.put(Parameter.Command, command);
            result.put(Parameter.ResponseCode, ResponseCode.Error);
            result.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            postResponseOnUiThread(responseHandler, result);
        }

        @Override
        public void onToast(Command command, ProgressMessage progressMessage, String message) {

            LogUtils.write("LandiReader", "LandiCommandHandler::onToast::Command::" + command.toString() + "::message::" + message);
            postProgressOnUiThread(responseHandler, progressMessage, message);

        }

        /**
         * Every reply starts with the command and Success, then extraData is laid over them, so a
         * status-leg reply inherits the first leg's Command and any Error it recorded. EMV steps
         * and swipes are not delivered here: their parsed map goes on with an
         * encrypted-data-status command and reaches the listener only after that reply.
         */
        @Override
        public void onSuccess(Command command, byte[] result) {
            if (LogUtils.isEnabled()) {
                if (null != result && 0 < result.length) {
                    LogUtils.write("LandiReader", "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::length::" + result.length);
                } else {
                    LogUtils.write("LandiReader", "LandiCommandHandler::onSuccess::Command::" + command.toString());
                }
            }
            EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Success);
            if (null != extraData) {
                responseData.putAll(extraData);
                LogUtils.write("LandiReader", responseData.keySet());
            }
            switch (command) {
                case EMVStartTransaction:
                case EMVTransactionData:
                case EMVCompleteTransaction:
                case EMVFinalApplicationSelection:
                    // The DOL lists are read when the reply arrives, so a list changed after
                    // sending still governs the decode.
                    EnumMap<Parameter, Object> emvData = parseCommandResponse(command, amountDOLList, responseDOLList, onlineDOLList, result);
                    responseData.putAll(emvData);
                    sendEncryptedDataStatus(command, responseData, responseHandler);
                    break;
                case EMVTransactionStop:
                case DisplayControl:
                case DisplayText:
                case GenerateBeep:
                case ClearAIDsList:
                case ClearPublicKeys:
                case SubmitAIDsList:
                case SubmitPublicKey:
                case ConfigureUserInterfaceOptions:
                case ConfigureAmountDOLData:
                case ConfigureResponseDOLData:
                case ConfigureOnlineDOLData:
                case ResetDevice:
                case LoadSessionKey:
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case RawCommand:
                    responseData.put(Parameter.RawResponse, result);
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case ReadVersion:
                    try {
                        responseData.put(Parameter.ReaderVersion, new String(result, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.write("LandiReader", e);
                    }
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case ReadCapabilities:
                    EnumMap<Parameter, Object> capabilities = parseReaderCapabilities(result);
                    responseData.putAll(capabilities);
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case RetrieveKSN:
                    responseData.put(Parameter.KSN, HexFormatter.toHex(result));
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case KeyPadControl:
                    // The pin type from getKeypadControl picks the parser. With neither type, or
                    // no keypad control, only Command and ResponseCode are delivered.
                    if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN)
                        responseData.putAll(parseEncryptedPinBlock(HexFormatter.toHex(result)));
                    if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN)
                        responseData.putAll(parsePinBlock(HexFormatter.toHex(result)));
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case WaitForMagneticCardSwipe:
                    responseData.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    EnumMap<Parameter, Object> magneticCardData = parseMagStripeTracks(result);
                    responseData.putAll(magneticCardData);
                    // The progress message is queued before the status command is sent, so the
                    // listener hears of the swipe before the full result.
                    postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                    sendEncryptedDataStatus(command, responseData, responseHandler);
                    break;
                case EncryptedDataStatus:
                    // Reports the result under the command that started the flow, not
                    // EncryptedDataStatus. The track is packed only for swipes, and only when an
                    // encrypted track was parsed; EMV results pass through unpacked.
                    responseData.put(Parameter.Command, this.command);
                    EnumMap<Parameter, Object> encryptedTrackData = parseEncryptedTrackData(result);
                    responseData.putAll(encryptedTrackData);
                    if(this.command == Command.WaitForMagneticCardSwipe && responseData.get(Parameter.EncryptedTrack) != null)
                        packEncryptedTrack(responseData);
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                default:
                    break;
            }

        }

        /**
         * Builds an Error result with the given code. A lost channel (Bluetooth disconnect, no
         * device detected, or CardReaderNotConnected) posts that result and closes the channel,
         * skipping the per-command handling.
         */
        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] response) {
            if (LogUtils.isEnabled()) {
                if (null != response && 0 < response.length) {
                    LogUtils.write("LandiReader", "LandiCommandHandler::onError::Command::" + command.toString() + "::message::" + message + "::response length::" + response.length);
                } else {
                    LogUtils.write("LandiReader", "LandiCommandHandler::onError::Command::" + command.toString() + "::message::" + message);
                }
            }
            EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, errorCode);
            responseData.put(Parameter.Command, command);

            if (message.startsWith("Bluetooth channel disconnected") || message.startsWith("No device detected") || (ErrorCode.CardReaderNotConnected == errorCode)) {
                postResponseOnUiThread(responseHandler, responseData);
                startCloseDeviceTask(message);
                return;
            }

            switch (command) {
                case EMVStartTransaction:
                case EMVTransactionData:
                case EMVCompleteTransaction:
                case EMVFinalApplicationSelection:
                    try {
                        // An error reply may still carry EMV data, so it is parsed and the status
                        // command is sent as on success. The Error code stays in the carried map
                        // and survives the later merge in onSuccess.
                        EnumMap<Parameter, Object> emvData = parseCommandResponse(command, amountDOLList, responseDOLList, onlineDOLList, response);
                        responseData.putAll(emvData);
                    } catch (Exception e) {
                        LogUtils.write("LandiReader", e);
                    }
                    sendEncryptedDataStatus(command, responseData, responseHandler);
                    break;
                case EMVTransactionStop:
                case KeyPadControl:
                case DisplayControl:
                case DisplayText:
                case GenerateBeep:
                case ClearAIDsList:
                case ClearPublicKeys:
                case SubmitAIDsList:
                case SubmitPublicKey:
                case ConfigureUserInterfaceOptions:
                case ConfigureAmountDOLData:
                case ConfigureResponseDOLData:
                case ConfigureOnlineDOLData:
                case ResetDevice:
                case LoadSessionKey:
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case RawCommand:
                    // Here the raw reply is stored as a hex string, whereas onSuccess stores the
                    // byte array itself.
                    responseData.put(Parameter.RawResponse, HexFormatter.toHex(response));
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                case WaitForMagneticCardSwipe:
                    responseData.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    EnumMap<Parameter, Object> magneticCardData = parseMagStripeTracks(response);
                    responseData.putAll(magneticCardData);
                    sendEncryptedDataStatus(command, responseData, responseHandler);
                    break;
                case EncryptedDataStatus:
                    // ResponseCode, ErrorCode and Command are written after the merge because
                    // extraData holds the first leg's values, possibly Success, which would
                    // otherwise win.
                    if (null != extraData) {
                        responseData.putAll(extraData);
                    }
                    responseData.put(Parameter.ResponseCode, ResponseCode.Error);
                    responseData.put(Parameter.ErrorCode, errorCode);
                    responseData.put(Parameter.Command, this.command);
                    postResponseOnUiThread(responseHandler, responseData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Delivers at once when already on the main thread, otherwise posts to it. An error message
     * always produces onDisconnected followed by onError, whatever connected says. Without one,
     * connected picks onConnected or onDisconnected. A null handler drops the status.
     */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler statusHandler, final boolean connected, final String errorMessage) {
        if (null != statusHandler) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                if (errorMessage == null) {
                    if (connected) {
                        statusHandler.onConnected();
                    } else {
                        statusHandler.onDisconnected();
                    }
                } else {
                    statusHandler.onDisconnected();
                    statusHandler.onError(errorMessage);
                }
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (errorMessage == null) {
                            if (connected) {
                                statusHandler.onConnected();
                            } else {
                                statusHandler.onDisconnected();
                            }
                        } else {
                            statusHandler.onDisconnected();
                            statusHandler.onError(errorMessage);
                        }
                    }
                });

            }
        }
    }

    /**
     * Follows the same main-thread rule, and a null handler drops the response.
     */
    protected void postResponseOnUiThread(final DeviceResponseHandler responseHandler, final EnumMap<Parameter, Object> responseData) {
        if (null != responseHandler) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                responseHandler.onResponse(responseData);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (null != responseHandler) {
                            responseHandler.onResponse(responseData);
                        }
                    }
                });

            }
        }
    }

    /**
     * Progress counterpart of postResponseOnUiThread, with the same thread and null rules.
     */
    private void postProgressOnUiThread(final DeviceResponseHandler responseHandler, final ProgressMessage progress, final String message) {
        if (null != responseHandler) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                responseHandler.onProgress(progress, message);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (null != responseHandler) {
                            responseHandler.onProgress(progress, message);
                        }
                    }
                });

            }
        }
    }

    /**
     * Written by HeadsetPlugReceiver and read when CloseDeviceTask decides whether to report its
     * error text. It stays false until a plug event with state 1 arrives.
     */
    private boolean isHeadsetPluggedIn = false;

    /**
     * Reacts only to ACTION_HEADSET_PLUG. State 0 marks the headset unplugged; state 1 marks it
     * plugged and, once isInitialized is true, starts opening the device. A missing state reads as
     * -1 and is ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        LogUtils.write("LandiReader", "Headset is unplugged");
                        isHeadsetPluggedIn = false;
                        break;
                    case 1:
                        LogUtils.write("LandiReader", "Headset is plugged");
                        isHeadsetPluggedIn = true;
                        if (isInitialized) {
                            startOpenDeviceTask();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected boolean isInitialized = false;

    /**
     * Raises the music stream one step per call until it reaches the maximum: at volume 10 of 15
     * it calls adjustStreamVolume five times. It needs context to be set and does nothing when the
     * stream is already at the maximum.
     */
    protected void raiseVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int numberOfAdjustments = maximum - currentVolume;

        for (int i = 0; i < numberOfAdjustments; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        }
    }
}
