package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Commands that can be executed by the device
 */
public enum Command {
    /**
     * Retrieve KSN from device
     */
    RetrieveKSN,
    /**
     * Reset device immediately after responding to request
     */
    ResetDevice,
    /**
     * Retrieve firmware version from device
     */
    ReadVersion,
    /**
     * Request device capabilities
     */
    ReadCapabilities,
    /**
     * Wait for swipe with a timeout to scan magstripe
     */
    WaitForMagneticCardSwipe,
    /**
     * Cancels a WaitForMagneticCardSwipe command
     */
    StopWaitingForMagneticCardSwipe,
    /**
     * Toggle the speaker and produce a beep
     */
    GenerateBeep,
    /**
     * Cancels a Start or Wait command
     */
    CancelWait,
    /**
     * Retrieve encrypted magstripe and ICC data after successful card read
     */
    EncryptedDataStatus,
    /**
     * Submit list of AID tables
     */
    SubmitAIDsList,
    /**
     * Clear AID tables
     */
    ClearAIDsList,
    /**
     * Submit list of RSA public keys
     */
    SubmitPublicKey,
    /**
     * Revoke public certificates
     */
    RevokePulicKey,
    /**
     * Clear public certificates
     */
    ClearPublicKeys,
    /**
     * Set configuration options of card reader UI
     */
    ConfigureUserInterfaceOptions,
    /**
     * Set configuration options of EMV amount parameters
     */
    ConfigureAmountDOLData,
    /**
     * Set configuration options of EMV confirmation data
     */
    ConfigureOnlineDOLData,
    /**
     * Set configuration options of final EMV response data to card read
     */
    ConfigureResponseDOLData,
    /**
     * First step of EMV flow
     */
    EMVStartTransaction,
    /**
     * Second step in EMV flow
     */
    EMVFinalApplicationSelection,
    /**
     * Third step in EMV flow
     */
    EMVTransactionData,
    /**
     * Fourth step in EMV flow
     */
    EMVCompleteTransaction,
    /**
     * Stop EMV flow
     */
    EMVTransactionStop,
    /**
     * Send a raw bytearray to the reader
     */
    RawCommand,
    /**
     * Control turning on and off the device LCD display
     */
    DisplayControl,
    /**
     * Display a message on the device
     */
    DisplayText,
    /**
     * Initialize device's keypad
     */
    KeyPadControl,
    /**
     * Begin a device read keypad request when available
     */
    ReadKeypad,
    /**
     * Load a session key onto the device
     */
    LoadSessionKey,
}
