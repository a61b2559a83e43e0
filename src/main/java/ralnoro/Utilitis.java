package ralnoro;

/**
 * Keys of the paypad's EMV tag map (GenericDataResponse.getKeyTagValue): the tags in upper-case hex,
 * with DFxx tags stored as 00xx.
 */
public class Utilitis {

	/** JP clears it once the EMV parameters have been loaded after a connect. */
	public static boolean isMapping;

	public static final String ApplicationCryptogram = "9F26";
	public static final String ApplicationTransactionCounter = "9F36";
	public static final String CryptogramInformationData = "9F27";
	public static final String UnpredictableNumber = "9F37";
	public static final String IssuerApplicationData = "9F10";
	public static final String TerminalVerificationResults = "95";
	public static final String TransactionDate = "9A";
	public static final String TransactionType = "9C";
	public static final String AmountAuthorizedNumeric = "9F02";
	public static final String AmountOtherNumeric = "9F03";
	public static final String TransactionCurrencyCode = "5F2A";
	public static final String TerminalCountryCode = "9F1A";
	public static final String ApplicationInterchangeProfile = "82";
	public static final String CardholderVerificationMethodResult = "9F34";
	public static final String TerminalCapabilities = "9F33";
	public static final String TerminalType = "9F35";
	public static final String TerminalApplicationVersionNumber = "9F09";
	public static final String ApplicationIdentifier = "4F";
	public static final String DedicatedFileName = "84";
	public static final String PANSequenceNumber = "5F34";
	public static final String ApplicationLabel = "50";
	public static final String CardHolderName = "5F20";
	public static final String KSN = "00C0";
	public static final String OnlinePINSMID = "00C1";
	public static final String EncryptedTrack = "00C2";
	public static final String OnlinePINBlock = "00C7";

	/** Turns hex text into the characters it encodes, one character per byte: "4142" gives "AB". */
	public static String hexToASCII(String hex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}
}
