package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Standard error codes corresponding to protocol specifications
 */
public enum ErrorCode {
    /*Reader-specific error codes*/
    /**
     * Unexpected audio jack wave data received
     */
    FailedToDecodeAudioWaveform(0x03),
    /**
     * Device memory low for running mode
     */
    NotEnoughMemory(0x04),
    /**
     * Device timed out
     */
    ReaderTimeout(0x05),
    /**
     * Invalid data received when expecting byte format
     */
    ByteFormatError(0x06),
    /**
     * Invalid data received when expecting frame format
     */
    FrameFormatError(0x07),
    /**
     * Unknown error encountered
     */
    UnknownError(0x08),
    /**
     * Problem writing data to audio track
     */
    AudioTrackWriteDataError(0x09),
    /**
     * Stream error in receiving data
     */
    AudioRecordReadDataError(0x10),
    /**
     * Exchange state error
     */
    ExchageStateError(0x11),
    /**
     * Extra bytes found that don't correspond to a command
     */
    InvalidCommandResponse(0x12),

    /*Protocol specific error codes*/
    /**
     * Request not supported
     */
    NOT_SUPPORTED_BY_READER(0x9901),
    /**
     * Missing parameter for required protocol request
     */
    MISSING_MANDATORY_PARAMETERS(0x9902),
    /**
     * KSN retrieval failed
     */
    ERROR_READING_KSN(0x9903),
    /**
     * Firmware version parse failed
     */
    ERROR_READING_VERSION(0x9904),

    /*G4X error codes*/
    /**
     * G4x failed to get KSN
     */
    G4X_FAILED_TO_GET_KSN(0x9910),
    /**
     * Decode swipe failed
     */
    G4X_DECODE_SWIPE_FAIL(0x9911),
    /**
     * Tap decode failed
     */
    G4X_DECODE_TAP_FAIL(0x9912),
    /**
     * Special value returned when a CRCresult is not available
     */
    G4X_DECODE_CRC_ERROR(0x9913),
    /**
     * Special value returned when a Communication error has occurred
     */
    G4X_DECODE_COMM_ERROR(0x9914),
    /**
     * Magnetic card type is not supported
     */
    G4X_DECODE_CARD_NOT_SUPPORTED(0x9915),
    /**
     * Unknown error
     */
    G4x_DECODE_UNKNOWN_ERROR(0x9916),


    /**
     * Reader interrupted
     */
    ReaderInterrupted(0x9917),
    /**
     * Reader general error
     */
    ReaderGeneralError(0x9918),
    /**
     * Card reader is not connected
     */
    CardReaderNotConnected(0x9919),

    /*Error codes pertaining to the device protocol*/
    /**
     * Invalid transmitted data length
     */
    InvalidTransmittedDataLength(0x8E02),
    /**
     * The instruction is not supported by this reader
     */
    InstructionNotSupportedByThisReader(0x8E04),
    /**
     * Invalid parameters
     */
    InvalidParameters(0x8E05),
    /**
     * Command not valid at this point
     */
    CommandNotValidAtThisPoint(0x8E09),
    /**
     * Timeout expired
     */
    TimeoutExpired(0x8E0A),
    /**
     * The command was cancelled upon receipt of a Cancel Wait Command
     */
    CommandCancelledUponReceiptOfACancelWaitCommand(0x8E0B),
    /**
     * Card reader general error
     */
    CardReaderGeneralError(0x8E81),
    /**
     * Background Magnetic card reading is in the wrong state for the command that was issued
     */
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(0x8E0C),
    /**
     * No background magnetic card data is available (e-2-e)
     */
    NoBackgroundMagneticCardDataAvailable(0x8E0D),

    /*Error codes pertaining to the EMV protocol*/
    /*Contact EMV specific error codes*/
    /**
     * Mandatory EMV TLV data missing
     */
    MandatoryEMVTLVDataMissing(0xC100),
    /**
     * Storage is full
     */
    StorageFull(0xC101),
    /**
     * Card Non-EMV or card error
     */
    NonEMVCardOrCardError(0xC102),
    /**
     * No mutually supported AIDs
     */
    NoMutuallySupportedAIDs(0xC103),
    /**
     * AID not in list of mutually supported AIDs
     */
    AIDNotInListOfMutuallySupportedAIDs(0xC104),
    /**
     * DOL not configured
     */
    DOLNotConfigured(0xC105),
    /**
     * RSA key not found
     */
    RSAKeyNotFound(0xC106),
    /**
     * No RSA keys available
     */
    NoRSAKeysAvailable(0xC107),
    /**
     * Duplicate RSA key
     */
    DuplicateRSAKey(0xC108),
    /**
     * Duplicate AID
     */
    DuplicateAID(0xC109),
    /**
     * Application blocked
     */
    ApplicationBlocked(0xC10A),
    /**
     * Card blocked
     */
    CardBlocked(0xC10B),

    /*Contactless EMV specific error codes*/
    /**
     * Reverted contactless Transaction has failed. But may be attempted over a contact interface.
     */
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(0xC184),
    /**
     * ICC has been inserted but insertion was disabled
     */
    ICCHasBeenInsertedButInsertionWasDisabled(0xC185),
    /**
     * Contactless not permitted
     */
    ContactlessNotPermitted(0xC186),
    /**
     * Contactless application error
     */
    ContactlessApplicationError(0xC187),
    /**
     * External device should update the display and retry (Use a different card)
     */
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(0xC188),
    /**
     * Errors exist in the risk parameter records submitted using tag DF6B.
     */
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(0xC189),
    /**
     * Reverted contactless Transaction has failed and may be attempted using ICC contact but PIN Pad ICC processing is not enabled..
     */
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(0xC18A),

    /*E2E Specific Error Codes*/
    /**
     * E2E error: Card expired
     */
    CardExpired(0x8E90),
    /**
     * E2E error: Card not yet valid
     */
    CardNotYetValid(0x8E91),
    /**
     * E2E error: Invalid track data
     */
    InvalidTrackData(0x8E92),
    /**
     * E2E error: Command not valid at this point
     */
    CommandNotValidAtThisPointE2E(0x8E93),


    /*Fleet Card error codes*/
    /**
     * Fleet card pin verification failed
     */
    FleetCardPINVerificationFailed(0x8F01),
    /**
     * Fleet card encryption key not available
     */
    FleetCardEncryptionKeyNotAvailable(0x8F02),

    /*TDES DUKPT Encryption Specific Error Codes*/
    /**
     * TDES DUKPT key not found
     */
    TDESDUKPTKeyNotFound(0x8F03),
    /**
     * TDES DUKPT PIN Encryption OR MAC Calculation failed
     */
    TDESDUKPTPINEncryptionORMACCalculationFailed(0x8F04),
    /**
     * TDES DUKPT Key Injection Failed
     */
    TDESDUKPTKeyInjectionFailed(0x8F05),
    /**
     * TDES DUKPT PIN Change failed to complete successfully
     */
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(0x8F06),
    /**
     * Secure area already exists
     */
    SecureAreaAlreadyExists(0x8F07),
    /**
     * Master or session key not found
     */
    MasterOrSessionKeyNotFound(0x8F0A),
    /**
     * Master or Session PIN encryption failed
     */
    MasterOrSessionPINEncryptionFailed(0x8F0B),
    /**
     * Master or Session KCV doesn't match
     */
    MasterOrSessionKCVDoesnotMatch(0x8F0C),
    /**
     * SHA1 Checksum doesn't match
     */
    SHA1ChecksumDoesnotMatch(0x8F0D),
    /**
     * SHA1 Calculation Failed
     */
    SHA1CalculationFailed(0x8F0E),
    /**
     * PAN Decryption Failed.
     */
    PANDecryptionFailed(0x8F10),

    /*Track read Error Codes*/
    /**
     * Track read error
     */
    TRACK_READ_ERROR(0x9920),
    /**
     * Pin pad failure
     */
    PIN_PAD_FAILURE(0x8E00),
    /**
     * Pin entry aborted
     */
    PIN_ENTRY_ABORTED(0xFFFF),

    /*Error codes unique to server side processing*/
    /**
     * No SSA handle
     */
    NO_SSAHANDLE(0xC181),
    /**
     * Timeout SSA handle
     */
    TIMEOUT_SSAHANDLE(0xC180),
    /**
     * PIN verification failed
     */
    PIN_VERIFICATION_FAILED(0x63CF),
    /**
     * PIN try limit exceeded
     */
    PIN_TRY_LIMIT_EXCEEDED1(0x6983),
    /**
     * PIN try limit exceeded
     */
    PIN_TRY_LIMIT_EXCEEDED2(0x6984),
    /**
     * PIN entry cancelled
     */
    PIN_ENTRY_CANCELLED(0x8E0B),


    /**
     * This semicolon closes the constant list, so new constants go above it. Each new constant
     * needs a value that no other constant uses; otherwise both getEnum methods resolve to
     * whichever constant is declared first.
     */
    ;


    /**
     * Stored as a long, although every constant supplies an int. All values listed lie between
     * 0x03 and 0xFFFF, so widening keeps them non-negative and unchanged.
     */
    private long errorCodeValue;

    /**
     * Values written in hex in the constant list arrive here as ints and widen to long on
     * assignment.
     */
    ErrorCode(int value) {
        this.errorCodeValue = value;
    }

    /**
     * Gets error code value
     * @return long value of error code
     */
    public long getErrorCodeValue() {
        return errorCodeValue;
    }

    /**
     * Gets enum corresponding to the long error value
     * @param errorVal Long error code
     * @return ErrorCode enum
     */
    public static ErrorCode getEnum(long errorVal) {
        // The scan follows declaration order and returns the first constant whose value matches.
        // 0x8E0B is shared by CommandCancelledUponReceiptOfACancelWaitCommand and
        // PIN_ENTRY_CANCELLED, so this lookup always yields the former and never the latter. Each
        // call walks a fresh copy of values().
        for (ErrorCode type : ErrorCode.values()) {
            if (type.getErrorCodeValue() == errorVal) {
                return type;
            }
        }
        // No constant carries this value. Callers get null rather than an exception, so they must
        // check before dereferencing.
        return null;
    }

    /**
     * Gets enum corresponding to the string error value (represents hex value)
     * @param errorVal Hex string error code
     * @return ErrorCode enum
     */
    public static ErrorCode getEnum(String errorVal) {
        // Only a null string skips parsing and returns null.
        if (errorVal != null) {
            // The string is read as base 16 without a "0x" prefix; case does not matter. For
            // example, "8E0B" parses to 36363 and matches the first constant with that value. An
            // empty or non-hex string throws NumberFormatException instead of returning null.
            long val = Long.parseLong(errorVal, 16);
            for (ErrorCode type : ErrorCode.values()) {
                if (type.getErrorCodeValue() == val) {
                    return type;
                }
            }
        }
        // Reached when the input is null or when the parsed value matches no constant.
        return null;
    }

    /**
     * Gets hex string of error code value
     * @return Hex string representing error code value
     */
    public String getValue() {
        String value;
        // Values above one byte are padded to four uppercase hex digits, so 0x9901 gives "9901".
        // Reader codes from 0x03 to 0x12 are padded to two digits, so 0x05 gives "05". The output
        // parses back through getEnum(String) to the first constant with the same value.
        if (this.errorCodeValue > 255) {
            value = String.format("%04X", this.errorCodeValue);
            value = String.format(value);
        } else {
            value = String.format("%02X", this.errorCodeValue);
            value = String.format(value);
        }
        return value;
    }
}
