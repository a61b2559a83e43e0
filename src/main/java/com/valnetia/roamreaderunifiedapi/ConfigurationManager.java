/*
 * Declares the configuration operations a reader offers: loading a session key, managing AID and
 * public-key lists, setting the amount, online and response DOLs, user-interface options,
 * capability, version and KSN queries, and device selection. Most methods take a
 * DeviceResponseHandler and return nothing, so their results come back through that handler.
 * setCommandTimeout, the three setExpected*DOL methods, getAvailableDevices, activateDevice and
 * the keypad and display getters take no handler and return their result, if any, directly.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

public interface ConfigurationManager {

    /**
     * Every part of the key, including its value, encryption and KCV, is passed as a string.
     */
    void loadSessionKey(int slotId, String keyIndex, String keyType,
                        String keyValue, String keyEncrption, String kcv,
                        DeviceResponseHandler handler);

	public void submitAIDList(Set<ApplicationIdentifier> aidList,
			DeviceResponseHandler handler);

	public void clearAIDSList(DeviceResponseHandler handler);

	public void submitPublicKey(PublicKey publicKey,
			DeviceResponseHandler handler);

	public void readVersion(DeviceResponseHandler handler);

	public void revokePublicKey(PublicKey publicKey,
			DeviceResponseHandler handler);

	public void resetDevice(DeviceResponseHandler handler);

	public void setCommandTimeout(int timeSeconds);

	public void clearPublicKeys(DeviceResponseHandler handler);

	public void setAmountDOL(List<Parameter> amountDOL,
			DeviceResponseHandler handler);

	/**
	 * Matches setAmountDOL but takes no handler, and the same pattern holds for the online and
	 * response pairs.
	 */
	public void setExpectedAmountDOL(
			List<Parameter> amountDOL);

	public void setOnlineDOL(List<Parameter> onlineDOL,
			DeviceResponseHandler handler);

	public void setExpectedOnlineDOL(List<Parameter> onlineDOL);

	public void setResponseDOL(List<Parameter> responseDOL,
			DeviceResponseHandler handler);

	public void setExpectedResponseDOL(List<Parameter> responseDOL);

	public List<Device> getAvailableDevices();

	/**
	 * Takes a Device of the kind getAvailableDevices lists and reports the outcome as a boolean.
	 */
	public boolean activateDevice(Device uniqueDeviceIdentifier);

	public void generateBeep(DeviceResponseHandler handler);

	/**
	 * Three overloads follow: one with only a handler, a short form with timeout, language, amount
	 * position and currency digits, and a full form that adds beeper, supported languages and
	 * currency display and code formats.
	 */
	public void setUserInterfaceOptions(DeviceResponseHandler handler);

    public void setUserInterfaceOptions(int timeoutSeconds, LanguageCode languageCode, byte amountPosition, byte currencyDigits, DeviceResponseHandler handler);

    public void setUserInterfaceOptions(int timeoutSeconds,
                                        LanguageCode languageCode, Boolean enableBeeper,
                                        List<LanguageCode> supportedLanguages, byte decimalPostionForAmount,
                                        byte currencyDigits, byte currencyDisplayFormat,
                                        byte currencyCodeFormat, DeviceResponseHandler handler);

	public void getDeviceCapabilities(DeviceResponseHandler handler);

	public void retrieveKSN(DeviceResponseHandler handler);

    public KeyPadControl getKeypadControl();

    public DisplayControl getDisplayControl();

    /**
     * The command is given as a string and its result arrives through the handler.
     */
    public void sendRawcommand(String command, DeviceResponseHandler handler);
}
