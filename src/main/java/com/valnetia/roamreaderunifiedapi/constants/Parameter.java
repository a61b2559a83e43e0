package com.valnetia.roamreaderunifiedapi.constants;

import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.ALPHANUMERIC;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.BINARY;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.COMPRESSED_NUMERIC;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.NUMERIC;

/**
 * Keys of the maps passed to and returned by the readers. EMV data elements carry their EMV tag,
 * length bounds in bytes and format; the reader's own elements carry DFxx tags. Keys without a tag
 * only name parts of a result.
 * <p>
 * In a DOL reply a proprietary element, or a variable-length BINARY one, comes with a two-byte
 * length before its value; every other element takes exactly getMaxLegth() bytes (text padded
 * with spaces, cn padded with F).
 */
public enum Parameter {

    /* result keys */
    Command,
    ResponseCode,
    ErrorCode,
    ErrorDetails,
    ResponseType,
    CardType,
    ListOfApplicationIdentifiers,
    RawResponse,
    ReaderVersion,
    KSN,
    Track1Data,
    Track2Data,
    Track3Data,
    VirtualTrackData,
    FormatID,
    PackedEncryptedTrack,
    EncryptedTrack,
    PartialTrackData,
    Last4PANDigits,
    CardExpDate,
    EncryptedIsoPinBlock,
    MACData,

    /* EMV data elements */
    PAN("5A", 1, 10, COMPRESSED_NUMERIC, true),
    CardHolderName("5F20", 2, 26, ALPHANUMERIC_SPECIALCHARACTERS, true),
    ApplicationExpirationDate("5F24", 3, 3, NUMERIC, false),
    ApplicationEffectiveDate("5F25", 3, 3, NUMERIC, false),
    PANSequenceNumber("5F34", 1, 1, NUMERIC, false),
    ApplicationIdentifier("4F", 5, 16, BINARY, true),
    ApplicationLabel("50", 1, 16, ALPHANUMERIC_SPECIALCHARACTERS, true),
    ApplicationPreferredName("9F12", 1, 16, ALPHANUMERIC_SPECIALCHARACTERS, true),
    ApplicationInterchangeProfile("82", 2, 2, BINARY, false),
    DedicatedFileName("84", 5, 16, BINARY, true),
    Track2EquivalentData("57", 1, 19, BINARY, true),
    CardRiskManagementDataObjectList1("8C", 1, 252, BINARY, true),
    AmountAuthorizedNumeric("9F02", 6, 6, NUMERIC, false),
    AmountAuthorizedBinary("81", 4, 4, BINARY, false),
    AmountOtherNumeric("9F03", 6, 6, NUMERIC, false),
    AmountOtherBinary("9F04", 4, 4, BINARY, false),
    TerminalVerificationResults("95", 5, 5, BINARY, false),
    ApplicationCryptogram("9F26", 8, 8, BINARY, false),
    CryptogramInformationData("9F27", 1, 1, BINARY, false),
    UnpredictableNumber("9F37", 4, 4, BINARY, false),
    CardholderVerificationMethodResult("9F34", 3, 3, BINARY, false),
    CardholderVerificationMethodList("8E", 10, 252, BINARY, true),
    IssuerApplicationData("9F10", 1, 32, BINARY, true),
    ApplicationTransactionCounter("9F36", 2, 2, BINARY, false),
    TransactionStatusInformation("9B", 2, 2, BINARY, false),
    TransactionCertificateHashValue("98", 20, 20, BINARY, false),
    TransactionCurrencyCode("5F2A", 2, 2, NUMERIC, false),
    TransactionCurrencyExponent("5F36", 1, 1, NUMERIC, false),
    TransactionDate("9A", 3, 3, NUMERIC, false),
    TransactionTime("9F21", 3, 3, NUMERIC, false),
    TransactionType("9C", 1, 1, NUMERIC, false),
    TransactionSequenceCounter("9F41", 2, 4, NUMERIC, true),
    TerminalCountryCode("9F1A", 2, 2, NUMERIC, false),
    TerminalType("9F35", 1, 1, NUMERIC, false),
    TerminalCapabilities("9F33", 3, 3, BINARY, false),
    AdditionalTerminalCapabilities("9F40", 5, 5, BINARY, false),
    InterfaceDeviceSerialNumber("9F1E", 8, 8, ALPHANUMERIC, false),
    TerminalApplicationVersionNumber("9F09", 2, 2, BINARY, false),
    POSEntryMode("9F39", 1, 1, NUMERIC, false),
    MerchantCategoryCode("9F15", 2, 2, NUMERIC, false),
    TerminalIdentification("9F1C", 8, 8, ALPHANUMERIC, false),
    TerminalFloorLimit("9F1B", 4, 4, BINARY, false),
    AuthorizationResponseCode("8A", 2, 2, ALPHANUMERIC, false),
    AuthorizationCode("89", 6, 6, ALPHANUMERIC, false),
    IssuerAuthenticationData("91", 8, 16, BINARY, true),
    IssuerScript1("71", 1, 128, BINARY, true),
    IssuerScript2("72", 1, 128, BINARY, true),

    /* the reader's own data elements */
    CVMOUTresult("DF01", 3, 3, BINARY, false),
    TerminalDecisionafterGenerateAC("DF02", 1, 1, BINARY, false),
    OnlinePINSMID("DF03", 10, 10, BINARY, false),
    OnlinePINBlock("DF04", 8, 8, BINARY, false),
    OnlinePINBlockFormat("DF05", 1, 1, BINARY, false),
    OnlinePINBlockKeyLocator("DF06", 4, 4, BINARY, false),
    DefaultValueForDDOL("DF07", 0, 252, BINARY, true),
    DefaultValueForTDOL("DF08", 0, 252, BINARY, true),
    ThresholdValue("DF09", 4, 4, BINARY, false),
    TargetPercentage("DF0A", 1, 1, BINARY, false),
    Maximumtargetpercentage("DF0B", 1, 1, BINARY, false),
    TerminalActionCodeDefault("DF0C", 5, 5, BINARY, false),
    TerminalActionCodeDenial("DF0D", 5, 5, BINARY, false),
    TerminalActionCodeOnline("DF0E", 5, 5, BINARY, false),
    AuthorizationResponseCodeList("DF0F", 2, 40, ALPHANUMERIC, true),
    TerminalConfiguration("DF10", 1, 1, BINARY, false),
    ResultofOnlineProcess("DF11", 1, 1, BINARY, false),
    ExtraProgressMessageFlag("DF12", 1, 1, BINARY, false);

    private final String tag;
    private final int minLength;
    private final int maxLength;
    private final ValueFormat format;
    private final boolean variableLength;

    Parameter() {
        this(null, 0, 0, null, false);
    }

    Parameter(String tag, int minLength, int maxLength, ValueFormat format, boolean variableLength) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.format = format;
        this.variableLength = variableLength;
    }

    /**
     * The tag in upper-case hex, e.g. 9F02; null for a key without a tag.
     */
    public String getTagString() {
        return tag;
    }

    public int getMaxLegth() {
        return maxLength;
    }

    public int getMinLegth() {
        return minLength;
    }

    /**
     * The reader's own elements are the DFxx tags.
     */
    public boolean isProprietary() {
        return tag != null && tag.startsWith("DF");
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public ValueFormat getTagValueFormat() {
        return format;
    }

    /**
     * The element whose tag has this value, e.g. 0x9F1E gives InterfaceDeviceSerialNumber; null
     * when none has.
     */
    public static Parameter getEnum(long tagValue) {
        for (Parameter parameter : values()) {
            if (parameter.tag != null && Long.parseLong(parameter.tag, 16) == tagValue) {
                return parameter;
            }
        }
        return null;
    }
}
