/*
 * Runs payment reads and key loading on a card reader through the unified API's DeviceManager,
 * sending one command at a time and choosing the next one from each reply. initializeDongle
 * connects. onConnected then reads capabilities, and that reply either loads the default public
 * keys and AIDs or resumes a waiting readCard. readCard sends configuration and start commands
 * until the card data reaches the Wrapper, and confirmTransaction later sends completion and stop.
 * Pending steps sit in three Stack fields that executeCommand peeks and onResponse pops. The
 * riControl string drives a separate display, beep and PIN-prompt chain.
 */
package galritro;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import wrapper.CommonInterface;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;

/**
 * Drives an RP750x reader through the unified API. Each response triggers the next step, taken
 * from one of three command stacks. The static busy flag holds off new requests while one is
 * in flight.
 */
public class RI implements CommonInterface {

	// APPLICATION Control VARIABLES
	private static final Logger LOG = Logger.getLogger(RI.class.getName());

	private static wrapperutils.Logger mLog;

	/**
	 * Obtained once per instance. Every command goes through its configuration manager or
	 * transaction manager, and initializeDongle and destroy call release on it.
	 */
	private DeviceManager deviceManager = RoamReaderUnifiedAPI
			.getDeviceManager(DeviceType.RP750x);

	/**
	 * Inner-class handlers, so status and response callbacks read and change this instance's
	 * fields directly. The same response handler is passed to every command, so all replies arrive
	 * in one onResponse.
	 */
	private DeviceStatusHandler deviceStatusHandler = new RP750xDeviceStatusHandler();
	private DeviceResponseHandler deviceResponseHandler = new RP750xDeviceResponseHandler();

	// CONFIGURATION VARIABLES
	private boolean isInitialized = false;
	/**
	 * Set by onConnected and cleared only in onDisconnected after destroy. It gates dongleWakeUp
	 * and decides which disconnection message onDisconnected shows.
	 */
	private boolean onDeviceConnected= false;
	// PAYMENT VARIABLES
	private boolean isPayment;
	/**
	 * When false, initStartTransactionCommandStack adds the four configuration commands ahead of
	 * the start command. It turns true on each EMVTransactionStop reply and false again in
	 * initializeDongle and onDisconnected, so a reconnect resends the configuration once.
	 */
	private boolean configured = false;

	/**
	 * Rebuilt by readCard before each transaction and sent by the Configure*DOLData commands,
	 * which run only while configured is false.
	 */
	List<Parameter> amountDOLList;
	List<Parameter> onlineDOLList;
	List<Parameter> responseDOLList;
	/**
	 * Filled by loadEmvParams with the defaults or by injectKeys with caller values.
	 * SubmitAIDsList sends the whole set in one command, while SubmitPublicKey sends publicKeyList
	 * one entry per command.
	 */
	Set<ApplicationIdentifier> aidsSet;
	List<PublicKey> publicKeyList;

	private Context wrapperContext;
	private Wrapper wrapper = null;
	private String amount;
	/**
	 * responseCode, authcode, issuerData and the two scripts are written by confirmTransaction and
	 * read once by getCompleteTransactionInputMap, which sets each one it uses back to the string
	 * "null". There, that string, null and blank all mean absent.
	 */
	private String responseCode;
	private String authcode = "null";
	private String issuerData = "null";
	private String issuerScript1 = null;
	private String issuerScript2 = null;
	/**
	 * Each stack holds the commands still to run for one flow. executeCommand is given the top by
	 * peek, and onResponse pops it when its reply arrives, so while a flow runs its top is the
	 * command whose reply is awaited.
	 */
	private Stack<Command> startTransactionCommandStack = new Stack<Command>();
	private Stack<Command> completeTransactionCommandStack = new Stack<Command>();
	private Stack<Command> loadEMVParamsStack = new Stack<Command>();
	/**
	 * Index of the next key in publicKeyList. executeCommand post-increments it per
	 * SubmitPublicKey, the SubmitPublicKey reply compares it with the list size, and every stack
	 * initializer resets it to 0.
	 */
	int currPublicKeyIndex = 0;
	
	// EMV TERMINAL CONFIGURATION VARIABLES
	 private String teFloorLimit = "0";
	 /**
	  * Terminal values sent by getTransactionDataInputMap. These are only starting values:
	  * initializeEMVParams overwrites all of them for the card being read before
	  * EMVTransactionData is sent.
	  */
	 private String teCapabilities = "E0F8C8";
	 private String defaultTDOL = "9F1A0295059A039C01";
	 private String defaultDDOL = "9F3704";
	 private String tacDenial =   "0010000000";
	 private String tacOnline =   "DC4004F800";
	 private String tacDefault =  "DC4000A800";

	/**
	 * Labels of the applications offered in a LIST_OF_AIDS reply, in reply order. The index given
	 * to emvApplication picks from this list and from returnedListOfAids together.
	 */
	ArrayList<String> aidLabels = new ArrayList<String>();
	/**
	 * Serial from the ReadCapabilities reply, trimmed and upper-cased. It keeps the value from the
	 * last reply that carried one.
	 */
	public String dongleSN = null;
	/**
	 * Last four PAN digits from a swipe, or the last four PAN characters when the reader gives
	 * none. pinPrompt needs it, and KeyPadControl clears it after sending the PIN prompt. Sending
	 * EMVStartTransaction clears it too.
	 */
	private String last4;
	/**
	 * Position chosen through emvApplication in returnedListOfAids and aidLabels. It is reset to 0
	 * whenever EMVStartTransaction is sent.
	 */
	private int appIndex = 0;


	/**
	 * State of the display chain. pinPrompt sets "Clear Screen", and each reply moves it on:
	 * "Enable Back Light", "Generate Beep Sound", "AMOUNT ", "PRESS ENTER TO", then empty once
	 * KeyPadControl is sent. MSR_DATA_READ instead makes the DisplayText reply finish the card
	 * read. Any other value stops the chain at the next reply.
	 */
	private String riControl = "";
	/**
	 * Static, so one flag is shared by every instance. readCard and getDongleID start nothing new
	 * while it is set.
	 */
	private static boolean busy = false;
	/**
	 * Counts readCard calls made while busy. Calls one to five only count, and the sixth (count 5)
	 * cancels with EMVTransactionStop and clears busy. The value 100 is a marker set by a
	 * ReadCapabilities reply without a serial; a busy readCard that sees it cancels at once.
	 */
	private int multipleTouchCount = 0;
	/**
	 * Set to 1 by onConnected, and readCard starts a transaction only at 1. onDisconnected adds
	 * one after each disconnection of a connected device and picks its message from the value: 0
	 * asks to check the device, 1 or 2 asks to reconnect, and 3 or more points to customer care.
	 */
	private int initalizeCount = 0;
	/**
	 * getDongleID loads the EMV parameters only while this is 0, and then sets it to 1. Sending
	 * any SubmitPublicKey puts it back to 0, so the next getDongleID after a load starts another
	 * load.
	 */
	private int dongleIdCount = 0;
	/**
	 * Tag string of the last card read, kept only for AIDs containing A000000025, A000000524 or
	 * A000000152. A completion error reports it with ",responseCode|E2" appended and a decline
	 * with ",responseCode|E1"; it is then cleared.
	 */
	private String completeTlvData = null;
	/**
	 * "00" normally and "20" when the Wrapper reports a refund. It is chosen at the start of each
	 * readCard and sent in the start map.
	 */
	private String transactionType = "00";
	/**
	 * Set by destroy before release, so the disconnection that follows skips the user messages and
	 * clears onDeviceConnected.
	 */
	private boolean isReleaseRequest = false;
	/**
	 * AIDs offered in the last LIST_OF_AIDS reply. EMVFinalApplicationSelection is sent only while
	 * this is set, and the EMVTransactionData reply clears it.
	 */
	private List<ApplicationIdentifier> returnedListOfAids = null;

	/**
	 * Only stores the context and the Wrapper; no device work happens until initializeDongle.
	 */
	public RI(Context mainActivityContext, Wrapper wrapper) {
		this.wrapperContext = mainActivityContext;
		this.wrapper = wrapper;
	}

	/**
	 * initializeDongle() is used to initialize the dongle with the device
	 * selected in the wrapper.
	 */
	@Override
	public void initializeDongle() {
		// Cleared so that the next transaction after any re-initialization resends the
		// configuration commands.
		configured = false;
		// An open session is released first, so initialize starts a fresh connection instead of
		// running on top of the old one.
		if (isInitialized) {
			deviceManager.release();
			isInitialized = false;
		}
		if (wrapper.getSelectedDevice()!= null) {
			wrapper.toaster("Please Wait, Connecting To Device");
			// The device is activated before initialize. isInitialized takes initialize's return
			// value, and onConnected sets it true again once the link is up.
			deviceManager.getConfigurationManager().activateDevice(wrapper.getSelectedDevice());
			isInitialized = deviceManager.initialize(wrapperContext,
					deviceStatusHandler);
		}else if(initalizeCount == 1){
			initalizeCount=0;
		}
	}

	@Override
	public void getDongleID() {
		// Nothing happens while busy. If not initialized, activation is flagged so the
		// ReadCapabilities reply returns the ID and loads keys; busy is cleared at once when no
		// device is selected, since no reply will follow. If initialized, the cached serial is
		// returned, and the first call after a load cycle starts loadEmvParams, which keeps busy
		// set until the keys are in.
		if (!busy) {
			setBusy(true);
			if (!isInitialized) {
				wrapper.setDongleActivation(true);
				isPayment = false;
				wrapper.toaster("Please Wait, Connecting To Device");
				initializeDongle();
				if (wrapper.getSelectedDevice() == null) {
					setBusy(false);
				}
			} else {
				wrapper.dongleID = dongleSN;
				wrapper.returnDongleID(dongleSN);
				if (dongleIdCount == 0) {
					dongleIdCount = dongleIdCount + 1;
					loadEmvParams();
				} else {
					setBusy(false);
				}
			}
		}
	}

	/**
	 * readCard() starts reading the card for the given amount. If the dongle
	 * is not initialized yet, it is initialized first and the read is resumed
	 * once the device capabilities are known.
	 */
	@Override
	public synchronized void readCard(String amount) {
		// The type is set before any busy check, so even a call that starts nothing changes the
		// type the next start map sends.
		transactionType = "00";
		if (wrapper.isRefund()) {
			transactionType = "20";
		}
		// The default branch of the response handler advances the transaction stack and the load
		// stack alike. Clearing the load stack here keeps transaction responses from driving a
		// leftover key load; a load still running holds the busy flag and is kept.
		if (!busy) {
			loadEMVParamsStack.clear();
		}
		this.amount = amount;
		// Not yet connected: isPayment makes the ReadCapabilities reply call readCard again with
		// the stored amount. Activation is switched off so that reply does not load keys instead.
		if (!isInitialized) {
			wrapper.setDongleActivation(false);
			isPayment = true;
			initializeDongle();
		} else {
			// The string "true" as amount only marks activation as done and reports a completed
			// card read; no command goes to the reader.
			if (amount != null && "true".equals(amount)) {
				wrapper.setDongleActivation(true);
				wrapper.completeCardRead(wrapper);
			} else {
				if (amount != null) {
					if (!busy) {
						// Runs only after onConnected has set the count to 1. Otherwise the call
						// sends nothing and busy stays clear.
						if(initalizeCount == 1){
							setBusy(true);
							/**
							 * Intializing the list of tags required for output (onlinedol)
							 * and input (amountdol), and the response DOL list
							 */
							initializeOnlineDOLList();
							initializeAmountDOLList();
						    initializeResponseDOLList();
							// The configuration commands are included only while configured is
							// false. For example, the first transaction after connecting gets
							// eight stack entries, and later ones get four.
							initStartTransactionCommandStack(configured);
							if (deviceManager != null) {
								// peek, not pop: the entry stays on the stack until its reply pops
								// it in onResponse.
								executeCommand(startTransactionCommandStack.peek(),
										deviceResponseHandler);
							}
						}
					} else {
						// Repeated calls while busy: five calls take the count from 0 to 5. The
						// sixth takes the else branch, resets the count, clears busy and stops the
						// transaction.
						if (multipleTouchCount < 5){
							multipleTouchCount = multipleTouchCount + 1;
						}else{
							// 100 is the marker left by a ReadCapabilities reply without a serial.
							// Both branches cancel the same way and differ only in the message
							// shown.
							if(multipleTouchCount == 100){
								multipleTouchCount = 0;
								setBusy(false);
								wrapper.largeToaster("Request Cancelled Due To Multiple Requests.Please Try Now");
								executeCommand(Command.EMVTransactionStop,
										deviceResponseHandler);
							}else{
								multipleTouchCount = 0;
								setBusy(false);
								wrapper.largeToaster("Please Avoid Multiple Requests. Please wait while the Current Transaction is Cancelled.");
								executeCommand(Command.EMVTransactionStop,
										deviceResponseHandler);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * ConfirmTransaction() is used to complete the remaining EMV functions
	 * i.e. complete the completionTransaction command set with the
	 * responseCode, authCode and issuer data received from the host.
	 * 
	 * @param issuerData
	 *            issuer data, response code and issuer scripts separated by "NN"
	 */
	@Override
	public void confirmTransaction(String responseCode, String authCode,
			String issuerData) {

		/**
		 * printing the value of an issuerData passed is to a System output
		 * stream for debugging
		 */
		System.out.println("issuer data initially is: " + issuerData);

		// The host fields arrive in one string split on "NN": issuer data first, then the response
		// code, then up to two scripts. For example, "ABCDNN00" splits into two parts.
		// String.split drops trailing empty parts, so "NN" alone gives zero parts and "00" gives
		// one.
		if (issuerData != null && !issuerData.equals("null")) {
			/**
			 * switch statement specifies which parts of the host response
			 * are present
			 */
			switch (issuerData.split("NN").length) {
			/*
			 * Case 0 is for NO RESPONSE
			 */

			case 0:
				// Zero, one or more than four parts leave responseCode, issuerData, authcode and
				// the scripts as they were. The completion command is still sent below.
				LOG.info("The response from Bank/Base 24/SFA contains no issuerData/Response Code");
				break;
			/*
			 * Case 1 is for ONLY RESPONSE CODE
			 */
			case 1:
				LOG.info("The response from Bank/Base 24/SFA contains only issuerData/Response Code but not both");
				break;
			/*
			 * Case 2 is for RESPONSE with ONLY RESPONSE CODE and ISSUER DATA
			 * SPLIT VALUES WITHOUT ISSUER SCRIPTS
			 */
			case 2:
				// Part 1 is the response code. A part 0 of "null", in any case, is replaced by
				// "00" as issuer data.
				this.responseCode = issuerData.split("NN")[1];
				if ("null".equalsIgnoreCase(issuerData.split("NN")[0])
						|| issuerData.split("NN")[0] == null) {
					this.issuerData = "00";
				} else {
					this.issuerData = issuerData.split("NN")[0];
				}
				authcode = authCode;
				break;
			/*
			 * Case 3 is for RESPONSE with RESPONSE CODE, ISSUER DATA and ONLY
			 * SINGLE ISSUER SCRIPT(71/72)
			 */
			case 3:
				// With one script, its first two characters decide the slot: "71" goes to
				// issuerScript1 and "72" to issuerScript2. Any other prefix drops the script.
				this.responseCode = issuerData.split("NN")[1];
				this.issuerData = issuerData.split("NN")[0];
				/* Condition for checking whether the issuer script is 71 or 72 */
				if (issuerData.split("NN")[2].substring(0, 2).equals("71")) {

					issuerScript1 = issuerData.split("NN")[2];
				} else if (issuerData.split("NN")[2].substring(0, 2)
						.equals("72")) {
					issuerScript2 = issuerData.split("NN")[2];
				}
				authcode = authCode;
				break;
			/*
			 * Case 4 is for RESPONSE with RESPONSE CODE, ISSUER DATA and
			 * BOTH ISSUER SCRIPTS(71/72)
			 */
			case 4:

				this.responseCode = issuerData.split("NN")[1];
				this.issuerData = issuerData.split("NN")[0];

				// With two scripts, they are taken in order without checking their prefixes.
				issuerScript1 = issuerData.split("NN")[2];
				issuerScript2 = issuerData.split("NN")[3];
				authcode = authCode;
				break;

			default:
				LOG.info("The response from Bank/Base 24/SFA doesn't match the required criteria");
				break;
			}
		} else {
			// A null or "null" input sets both fields to the string "null", so
			// getCompleteTransactionInputMap falls back to its fixed defaults.
			this.issuerData = "null";
			this.responseCode = "null";
			authcode = authCode;
		}

		// Runs in every case, even when the split matched nothing. The completion command goes
		// out, and its reply sends the stop left beneath it.
		initCompleteTransactionCommandStack();
		executeCommand(completeTransactionCommandStack.peek(),
				deviceResponseHandler);
	}

	/**
	 * formatAmount() converts the amount into the 12 digit form expected by
	 * the reader and stores the display amount in the Wrapper.
	 * 
	 * @throws ArithmeticException
	 *             if the amount is zero or cannot be formatted
	 */
	private String formatAmount(String amount) throws ArithmeticException {

		// Two input forms are accepted. With a dot, the amount is in major units: "12.5" is stored
		// for display and becomes 1250. Without a dot, the last two digits are minor units: "1250"
		// is shown as "12.50" and stays 1250. Both end as "000000001250". "05" is shown as "0.05",
		// and a single digit is not stored for display. Zero throws, and any parse failure is
		// rethrown as ArithmeticException.
		try {
			String finalvalue = "";
			int amtValue;
			Double amountVal = Double.valueOf(amount);

			if (0.0 == amountVal) {
				throw new ArithmeticException("Amount is zero");
			}

			else if (amount.contains(".")) {
				Wrapper.setAmount(amount);
				// BigDecimal.valueOf works from the double's shortest decimal text, so "0.29"
				// gives 29 rather than the 28 a plain double product can give. intValue then drops
				// any third decimal, so "12.345" gives 1234.
				amtValue = BigDecimal.valueOf(amountVal).movePointRight(2).intValue();

			} else {
				if (amount.length() == 2) {
					Wrapper.setAmount("0.".concat(amount));
				} else if (amount.length() > 2) {
					Wrapper.setAmount(amount.substring(0, amount.length() - 2)
							.concat(".")
							.concat(amount.substring(amount.length() - 2)));
				}
				amtValue = Integer.parseInt(amount);
			}

			String newvalue = Integer.toString(amtValue);
			int temp = newvalue.length();
			if (12 - temp < 0)
				return finalvalue;
			// Left-pads with zeros to 12 digits; for example, 1250 gets eight zeros.
			for (int i = 0; i < 12 - temp; i++) {
				finalvalue = finalvalue.concat("0");
			}
			finalvalue = finalvalue.concat(newvalue);
			return finalvalue;
		} catch (ArithmeticException e) {

			LOG.log(Level.SEVERE, "Error while formatting the amount", e);

			throw e;
		} catch (Exception e) {

			LOG.log(Level.SEVERE, "Error while formatting the amount", e);

			throw new ArithmeticException("Error while formatting the amount");
		}
	}

	/**
	 * formatHexAmount() returns the formatted amount as an 8 digit upper case
	 * hex string.
	 * 
	 * @throws NumberFormatException
	 *             if the formatted amount is not a valid number
	 */
	private String formatHexAmount(String amount) throws NumberFormatException {
		// Reuses the 12-digit form, so the same zero and parse checks apply, and their
		// ArithmeticException passes through uncaught here. Example: "000000001250" parses to
		// 1250, which is hex "4e2", padded and upper-cased to "000004E2".
		String finalValue = null;
		try {
			String value = formatAmount(amount);
			int newValue = Integer.parseInt(value);
			finalValue = Integer.toHexString(newValue);
			int temp = finalValue.length();
			for (int i = 0; i < 8 - temp; i++)
				finalValue = "0".concat(finalValue);
			finalValue = finalValue.toUpperCase(Locale.getDefault());
		} catch (NumberFormatException e) {

			LOG.log(Level.SEVERE,
					"Error while formatting the amount in formatHexAmount Hex method",
					e);

			throw e;
		}
		return finalValue;
	}

	/**
	 * Display form for the reader screen: "1250" becomes "12.50", and a dotted amount is kept as
	 * it is. Without a dot, the amount needs at least two characters or substring throws.
	 */
	private String decimalAmount(String amount) {
		String finalValue = amount;
		if (!amount.contains(".")) {
			finalValue = amount.substring(0, amount.length() - 2) + "."
					+ amount.substring(amount.length() - 2, amount.length());
		}
		return finalValue;
	}

	@Override
	public void fallback(String error) {
		LOG.info("Reached fallback method which is not even used.");
	}

	@Override
	public void emvApplication(int index) {
		// The index selects the AID sent in the final selection and, in that command's reply, the
		// label passed to initializeEMVParams. Nothing is sent when no AID list is pending.
		appIndex = index;
		executeCommand(Command.EMVFinalApplicationSelection,
				deviceResponseHandler);
	}

	@Override
	public void pinPrompt(String txnId) {
		// Starts the display chain with "Clear Screen"; its replies walk through back light, beep,
		// amount text and the PIN prompt. A missing last4, meaning no swipe has been read, stops
		// here with a message.
		if (last4 != null) {
			riControl = "Clear Screen";
			executeCommand(Command.DisplayControl, deviceResponseHandler);
		} else {
			wrapper.toaster("Input Invalid");
		}
	}

	@Override
	public void pause() {
		// Resets the device with the shared response handler, so its reply enters onResponse like
		// any other.
		deviceManager.getConfigurationManager().resetDevice(deviceResponseHandler);
	}

	@Override
	public void resume() {
		LOG.info("Reaching the resume code which is used for QPOS and not for RI");
	}

	@Override
	public void destroy() {
		// The flag is set first so the disconnection caused by release is handled as a requested
		// one.
		isReleaseRequest = true;
		deviceManager.release();
	}

	/**
	 * Builds the list of tags configured as the amount DOL of the reader.
	 */
	private void initializeAmountDOLList() {
		// Rebuilt on every readCard, and the list order is the order passed to setAmountDOL. Some
		// entries are looked up through getEnum instead of named constants.
		amountDOLList = new ArrayList<Parameter>();
		amountDOLList.add(Parameter.PAN);
		amountDOLList.add(Parameter.CardHolderName);
		amountDOLList.add(Parameter.CVMOUTresult);          
		amountDOLList.add(Parameter.ApplicationExpirationDate);
		amountDOLList.add(Parameter.PANSequenceNumber);
		amountDOLList.add(Parameter.ApplicationExpirationDate);
		amountDOLList.add(Parameter.ApplicationEffectiveDate);
		amountDOLList.add(Parameter.ApplicationIdentifier);
		amountDOLList.add(Parameter.AmountAuthorizedNumeric);
		amountDOLList.add(Parameter.ApplicationLabel);
		amountDOLList.add(Parameter.TerminalVerificationResults);
		amountDOLList.add(Parameter.ApplicationCryptogram);
		amountDOLList.add(Parameter.CryptogramInformationData);
		amountDOLList.add(Parameter.UnpredictableNumber);
		amountDOLList.add(Parameter.CardholderVerificationMethodResult);
		amountDOLList.add(Parameter.IssuerApplicationData);
		amountDOLList.add(Parameter.ApplicationTransactionCounter);
		amountDOLList.add(Parameter.TransactionStatusInformation);
		amountDOLList.add(Parameter.getEnum(40734L));
		amountDOLList.add(Parameter.TransactionCurrencyCode);
		amountDOLList.add(Parameter.TransactionDate);
		amountDOLList.add(Parameter.ApplicationPreferredName);
		amountDOLList.add(Parameter.TransactionCertificateHashValue);
		amountDOLList.add(Parameter.Track2EquivalentData);
	}

	/**
	 * Builds the list of tags configured as the online DOL of the reader.
	 */
	private void initializeOnlineDOLList() {
		// Same pattern as the amount list, passed to setOnlineDOL, and sent only while configured
		// is false.
		onlineDOLList= new ArrayList<Parameter>();
		onlineDOLList.add(Parameter.PAN);
		onlineDOLList.add(Parameter.ApplicationExpirationDate);
		onlineDOLList.add(Parameter.ApplicationEffectiveDate);
		onlineDOLList.add(Parameter.ApplicationIdentifier);
		onlineDOLList.add(Parameter.IssuerApplicationData);
		onlineDOLList.add(Parameter.AmountAuthorizedNumeric);
		onlineDOLList.add(Parameter.PANSequenceNumber);
		onlineDOLList.add(Parameter.ApplicationLabel);
		onlineDOLList.add(Parameter.getEnum(140L));
		onlineDOLList.add(Parameter.getEnum(40720L));
		onlineDOLList.add(Parameter.ApplicationCryptogram);
		onlineDOLList.add(Parameter.CryptogramInformationData);
		onlineDOLList.add(Parameter.TransactionCurrencyCode);   
		onlineDOLList.add(Parameter.TransactionDate);
		onlineDOLList.add(Parameter.TransactionStatusInformation);
		onlineDOLList.add(Parameter.TransactionType);
		onlineDOLList.add(Parameter.getEnum(130L));
		onlineDOLList.add(Parameter.TransactionCurrencyExponent);
		onlineDOLList.add(Parameter.Track2EquivalentData);
		onlineDOLList.add(Parameter.getEnum(132L));
		onlineDOLList.add(Parameter.TerminalVerificationResults);
		onlineDOLList.add(Parameter.TerminalCountryCode);
		onlineDOLList.add(Parameter.ApplicationTransactionCounter);
		onlineDOLList.add(Parameter.UnpredictableNumber);
		onlineDOLList.add(Parameter.TerminalType);
		onlineDOLList.add(Parameter.CardHolderName);
		onlineDOLList.add(Parameter.TerminalCapabilities);
		onlineDOLList.add(Parameter.AmountOtherNumeric);
		onlineDOLList.add(Parameter.InterfaceDeviceSerialNumber);
		onlineDOLList.add(Parameter.OnlinePINSMID);
		onlineDOLList.add(Parameter.OnlinePINBlock);
		onlineDOLList.add(Parameter.CardholderVerificationMethodList);
		onlineDOLList.add(Parameter.CardholderVerificationMethodResult);
		onlineDOLList.add(Parameter.TerminalApplicationVersionNumber);
		onlineDOLList.add(Parameter.ApplicationPreferredName);
		onlineDOLList.add(Parameter.TerminalDecisionafterGenerateAC);
		onlineDOLList.add(Parameter.TransactionCertificateHashValue);
		
	}

	/**
	 * Builds the list of tags configured as the response DOL of the reader.
	 */
	public void initializeResponseDOLList() { 
		// Sent by ConfigureResponseDOLData and rebuilt by readCard before each start stack is
		// built.
		responseDOLList= new ArrayList<Parameter>();
		responseDOLList.add(Parameter.PAN);
		responseDOLList.add(Parameter.ApplicationExpirationDate);
		responseDOLList.add(Parameter.ApplicationEffectiveDate);
		responseDOLList.add(Parameter.ApplicationIdentifier);
		responseDOLList.add(Parameter.AmountAuthorizedNumeric);
		responseDOLList.add(Parameter.AuthorizationResponseCodeList);
		responseDOLList.add(Parameter.AuthorizationResponseCode);
		responseDOLList.add(Parameter.PANSequenceNumber);
		responseDOLList.add(Parameter.ApplicationLabel);
		responseDOLList.add(Parameter.TerminalVerificationResults);
		responseDOLList.add(Parameter.TransactionStatusInformation);
		responseDOLList.add(Parameter.Track2EquivalentData);
		responseDOLList.add(Parameter.ApplicationCryptogram);
		responseDOLList.add(Parameter.CryptogramInformationData);
		responseDOLList.add(Parameter.IssuerApplicationData);
		responseDOLList.add(Parameter.UnpredictableNumber);
		responseDOLList.add(Parameter.ApplicationTransactionCounter);
		responseDOLList.add(Parameter.TransactionDate);
		responseDOLList.add(Parameter.TransactionType);
		responseDOLList.add(Parameter.TransactionCurrencyCode);
		responseDOLList.add(Parameter.TerminalCountryCode);
		responseDOLList.add(Parameter.TerminalCapabilities);
		responseDOLList.add(Parameter.CardholderVerificationMethodResult);
		responseDOLList.add(Parameter.TerminalType);
		responseDOLList.add(Parameter.TransactionSequenceCounter);
		responseDOLList.add(Parameter.CardHolderName);
		responseDOLList.add(Parameter.AmountOtherNumeric);
		responseDOLList.add(Parameter.getEnum(79L));
		responseDOLList.add(Parameter.getEnum(130L));
		responseDOLList.add(Parameter.getEnum(132L));
		responseDOLList.add(Parameter.CVMOUTresult);
		responseDOLList.add(Parameter.ResultofOnlineProcess);
		responseDOLList.add(Parameter.TerminalDecisionafterGenerateAC);
	}	

	/**
	 * Builds the default set of application identifiers submitted to the reader.
	 */
	public void initializeAIDsList(){
		// A HashSet, so entries equal by equals collapse and the order given to submitAIDList is
		// not tied to insertion order. Each entry passes six strings in constructor order, the
		// same grouping injectKeysList reads from its comma list.
		aidsSet = new HashSet<ApplicationIdentifier>();
		aidsSet.add(new ApplicationIdentifier("A000000004", "1010", "0002", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000004", "3060", "0002", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000003", "1010", "008C", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000003", "2010", "008C", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000003", "3010", "008C", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000025", "01", "0001", "3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000524", "1010", "0064","3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000152", "3010", "0001","3031", "00","01"));
		aidsSet.add(new ApplicationIdentifier("A000000065", "1010", "0200","3031", "00","01"));
		
	}

	/**
	 * Builds the default list of CA public keys submitted to the reader, in
	 * the order in which they are submitted.
	 */
	public void initializePublicKeysList(){
		// Order matters: SubmitPublicKey sends publicKeyList.get(currPublicKeyIndex++), one key
		// per round trip, so these 31 entries take 31 commands. Each brace block scopes its own
		// locals, so the names can repeat. The first argument groups the keys under the same
		// prefixes used in the AID set.
		publicKeyList = new ArrayList<PublicKey>();

		{	/*VISA PUBLIC KEYS*/
			String applicationIndex = "07";
			String publicKey = "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000003", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "08";
			String publicKey = "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000003", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "09";
			String publicKey = "9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000003", applicationIndex, publicKey,exponent));
		}

		/*MASTERCARD PUBLIC KEYS*/

		{  String applicationIndex = "04";
		String publicKey = "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5";
		String exponent = "03";
		publicKeyList.add(new PublicKey("A000000004", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "05";
			String publicKey = "B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000004", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "06";
			String publicKey = "CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000004", applicationIndex, publicKey,exponent));
		}
		/*AMEX PUBLIC KEYS*/

		{  String applicationIndex = "0E";
		String publicKey = "AA94A8C6DAD24F9BA56A27C09B01020819568B81A026BE9FD0A3416CA9A71166ED5084ED91CED47DD457DB7E6CBCD53E560BC5DF48ABC380993B6D549F5196CFA77DFB20A0296188E969A2772E8C4141665F8BB2516BA2C7B5FC91F8DA04E8D512EB0F6411516FB86FC021CE7E969DA94D33937909A53A57F907C40C22009DA7532CB3BE509AE173B39AD6A01BA5BB85";
		String exponent = "03";
		publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "0F";
			String publicKey = "C8D5AC27A5E1FB89978C7C6479AF993AB3800EB243996FBB2AE26B67B23AC482C4B746005A51AFA7D2D83E894F591A2357B30F85B85627FF15DA12290F70F05766552BA11AD34B7109FA49DE29DCB0109670875A17EA95549E92347B948AA1F045756DE56B707E3863E59A6CBE99C1272EF65FB66CBB4CFF070F36029DD76218B21242645B51CA752AF37E70BE1A84FF31079DC0048E928883EC4FADD497A719385C2BBBEBC5A66AA5E5655D18034EC5";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "10";
			String publicKey = "CF98DFEDB3D3727965EE7797723355E0751C81D2D3DF4D18EBAB9FB9D49F38C8C4A826B99DC9DEA3F01043D4BF22AC3550E2962A59639B1332156422F788B9C16D40135EFD1BA94147750575E636B6EBC618734C91C1D1BF3EDC2A46A43901668E0FFC136774080E888044F6A1E65DC9AAA8928DACBEB0DB55EA3514686C6A732CEF55EE27CF877F110652694A0E3484C855D882AE191674E25C296205BBB599455176FDD7BBC549F27BA5FE35336F7E29E68D783973199436633C67EE5A680F05160ED12D1665EC83D1997F10FD05BBDBF9433E8F797AEE3E9F02A34228ACE927ABE62B8B9281AD08D3DF5C7379685045D7BA5FCDE58637";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}

		{	String applicationIndex = "03";
		// More keys under the A000000025 prefix, bringing that group to seven entries.
		String publicKey = "B0C2C6E2A6386933CD17C239496BF48C57E389164F2A96BFF133439AE8A77B20498BD4DC6959AB0C2D05D0723AF3668901937B674E5A2FA92DDD5E78EA9D75D79620173CC269B35F463B3D4AAFF2794F92E6C7A3FB95325D8AB95960C3066BE548087BCB6CE12688144A8B4A66228AE4659C634C99E36011584C095082A3A3E3";
		String exponent = "03";
		publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "02";
			String publicKey = "AF4B8D230FDFCB1538E975795A1DB40C396A5359FAA31AE095CB522A5C82E7FFFB252860EC2833EC3D4A665F133DD934EE1148D81E2B7E03F92995DDF7EB7C90A75AB98E69C92EC91A533B21E1C4918B43AFED5780DE13A32BBD37EBC384FA3DD1A453E327C56024DACAEA74AA052C4D";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "04";
			String publicKey = "D0F543F03F2517133EF2BA4A1104486758630DCFE3A883C77B4E4844E39A9BD6360D23E6644E1E071F196DDF2E4A68B4A3D93D14268D7240F6A14F0D714C17827D279D192E88931AF7300727AE9DA80A3F0E366AEBA61778171737989E1EE309";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "65";
			String publicKey = "E53EB41F839DDFB474F272CD0CBE373D5468EB3F50F39C95BDF4D39FA82B98DABC9476B6EA350C0DCE1CD92075D8C44D1E57283190F96B3537D9E632C461815EBD2BAF36891DF6BFB1D30FA0B752C43DCA0257D35DFF4CCFC98F84198D5152EC61D7B5F74BD09383BD0E2AA42298FFB02F0D79ADB70D72243EE537F75536A8A8DF962582E9E6812F3A0BE02A4365400D";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000025", applicationIndex, publicKey,exponent));
		}

		{    /* A000000524 PUBLIC KEYS*/

			String applicationIndex = "01";
			String publicKey = "ED2CBDC0E377CFE24640B819AAA606EF9B177F50A4C55917A53266CFB90DCA7C39D0C429207BFC29786945F912D59AA67508C62FA5B19E187D9FAEFB718084E14E7ADDBCC69211D4418CDE26FD10FCE8BFFFC46877768FED780615E74AA162EC823CF548FFEE5B263A9FE56FF42DE215A7112F9A1878DF81178AD1D69F0D47F5";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}
		{
			String applicationIndex = "02";
			String publicKey = "B628CAB46EC37E24B0EFE78FD651BADC2545958B4D088FE8DA8CF7F04CF1916EF894386376608814C2F6F1662D964D0F7CA34C29E2FFEBF4AB4AB8E35BACCCF6D653EBB06AA1FCA3A877A6644B54894B9E1FAFBA7206F40BB4AF2EE7F9964F8259CE8A82DB00460B5820FA4CDF0D213E3710F5CA40838D57FC956B134760A0B1";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}{
			String applicationIndex = "03";
			String publicKey = "E703A908FFAE3730F82E550869A294C1FF1DA25F2B53D2C8BB18F770DAD505135D03D5EC8EE3926550051C3D4857F6FEDB882C2889E0B25F389F78741F2931A92D45D3A47E62810D3253653AB0AB3570C35DFD08D3167B6DB42ED28F765186F4287CDAF9D9BAD20BCE2C4ECFECDD218E50F1FCC718878882F3934A6FEB502CFCAD615A2B2E279A0868DDA9489DFA9CD9";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}{ 
			String applicationIndex = "04";
			String publicKey = "AC0019624FC0A72270C6885CC0B3C9140C351FCFE6F8145881A27750393453D3265F69E7658132D8D253EDF8991E2BA32B782D39ADE1FF1FC8F211F5DF51A0007C761AD9882587BD6A36AECD3ABBF944307AC97A2D905FAB489C3E1CCD76DE9EB93ECFAB2BB84F34E770119E356DC6372D8685DA8EB92FCAC7B53C0167100E4CDFB9830D1C45E787E44C9F6A42EC131A6A4CD66BBE4F93CA91FDF157C7B22FC7221A6348F0EDA6151302A80EF77D6CA5";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}{
			String applicationIndex = "05";
			String publicKey = "C04E80180369898AAEF6EE7741EDED25239D765301614B5B41A008CA3009358D626D828BC5F1B1E04A2DC1367101266905D262003BE747FD231C9B0011F2F2B21BA8E4C0F4CA5E93ED9DBB2E92ABC450576A4EB59AD00DCA59C8BF3230E4B19D43452871C6215D837663310DF43CAEA1B9B08C1F500AF1B550F62E18D70EEE9E9475321BCD1799AB193E0BC849DACE892A0E6A1F42FE0786DB30345AE1A0E7E4C4B71640E03BFD2832C491A7D83F3B4EF4D388CDDBB748C2FD1D9D4A9BF52FC856CBA088D4B274846002C23CDA722C5CFF3B1F8218A1843B0426474BDC92F2F5E31FBF321CC17480AD069DF55381F2E601D5CBA7B871253F";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}
		{
			String applicationIndex = "6B";
			String publicKey = "C9DFDB625ADA4B5E86049F85A0237627B59524F52BD499B4C5482C1EE012D61A1446E9383CC0B7EE2922D323A5ECDA12941EA8177CFA512DA6B5B7663A89B793B10D314CBB776EB96D0B1734EDE7E1591713915E9991B7B4E8A017A6901279AEBDD6136C9FE7E0C6CBF94C77FA606B629D00B1F890473905EB4DAD1AD93B29C2C1829A82F880B08986B9387611EE409D0103";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000524", applicationIndex, publicKey,exponent));	
		}

		/*JCB PUBLIC KEYS*/

		{  String applicationIndex = "10";
		String publicKey = "99B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285";
		String exponent = "03";
		publicKeyList.add(new PublicKey("A000000065", applicationIndex, publicKey,exponent));
		}{   
			String applicationIndex = "12";  
			String publicKey = "ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000065", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "14";
			String publicKey = "AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000065", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "09";
			String publicKey = "B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BD";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000065", applicationIndex, publicKey,exponent));
		}

		{	/* A000000152 PUBLIC KEYS*/

			String applicationIndex = "01";
			String publicKey = "8D1727AB9DC852453193EA0810B110F2A3FD304BE258338AC2650FA2A040FA10301EA53DF18FD9F40F55C44FE0EE7C7223BC649B8F9328925707776CB86F3AC37D1B22300D0083B49350E09ABB4B62A96363B01E4180E158EADDD6878E85A6C9D56509BF68F0400AFFBC441DDCCDAF9163C4AACEB2C3E1EC13699D23CDA9D3AD";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{

			String applicationIndex = "03";
			String publicKey = "BF321241BDBF3585FFF2ACB89772EBD18F2C872159EAA4BC179FB03A1B850A1A758FA2C6849F48D4C4FF47E02A575FC13E8EB77AC37135030C5600369B5567D3A7AAF02015115E987E6BE566B4B4CC03A4E2B16CD9051667C2CD0EEF4D76D27A6F745E8BBEB45498ED8C30E2616DB4DBDA4BAF8D71990CDC22A8A387ACB21DD88E2CC27962B31FBD786BBB55F9E0B041";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "04";
			String publicKey = "8EEEC0D6D3857FD558285E49B623B109E6774E06E9476FE1B2FB273685B5A235E955810ADDB5CDCC2CB6E1A97A07089D7FDE0A548BDC622145CA2DE3C73D6B14F284B3DC1FA056FC0FB2818BCD7C852F0C97963169F01483CE1A63F0BF899D412AB67C5BBDC8B4F6FB9ABB57E95125363DBD8F5EBAA9B74ADB93202050341833DEE8E38D28BD175C83A6EA720C262682BEABEA8E955FE67BD9C2EFF7CB9A9F45DD5BDA4A1EEFB148BC44FFF68D9329FD";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "05";
			String publicKey = "E1200E9F4428EB71A526D6BB44C957F18F27B20BACE978061CCEF23532DBEBFAF654A149701C14E6A2A7C2ECAC4C92135BE3E9258331DDB0967C3D1D375B996F25B77811CCCC06A153B4CE6990A51A0258EA8437EDBEB701CB1F335993E3F48458BC1194BAD29BF683D5F3ECB984E31B7B9D2F6D947B39DEDE0279EE45B47F2F3D4EEEF93F9261F8F5A571AFBFB569C150370A78F6683D687CB677777B2E7ABEFCFC8F5F93501736997E8310EE0FD87AFAC5DA772BA277F88B44459FCA563555017CD0D66771437F8B6608AA1A665F88D846403E4C41AFEEDB9729C2B2511CFE228B50C1B152B2A60BBF61D8913E086210023A3AA499E423";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "5A";
			String publicKey = "EDD8252468A705614B4D07DE3211B30031AEDB6D33A4315F2CFF7C97DB918993C2DC02E79E2FF8A2683D5BBD0F614BC9AB360A448283EF8B9CF6731D71D6BE939B7C5D0B0452D660CF24C21C47CAC8E26948C8EED8E3D00C016828D642816E658DC2CFC61E7E7D7740633BEFE34107C1FB55DEA7FAAEA2B25E85BED948893D07";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{ 
			String applicationIndex = "5B";
			String publicKey = "D3F45D065D4D900F68B2129AFA38F549AB9AE4619E5545814E468F382049A0B9776620DA60D62537F0705A2C926DBEAD4CA7CB43F0F0DD809584E9F7EFBDA3778747BC9E25C5606526FAB5E491646D4DD28278691C25956C8FED5E452F2442E25EDC6B0C1AA4B2E9EC4AD9B25A1B836295B823EDDC5EB6E1E0A3F41B28DB8C3B7E3E9B5979CD7E079EF024095A1D19DD";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "5C";
			String publicKey = "833F275FCF5CA4CB6F1BF880E54DCFEB721A316692CAFEB28B698CAECAFA2B2D2AD8517B1EFB59DDEFC39F9C3B33DDEE40E7A63C03E90A4DD261BC0F28B42EA6E7A1F307178E2D63FA1649155C3A5F926B4C7D7C258BCA98EF90C7F4117C205E8E32C45D10E3D494059D2F2933891B979CE4A831B301B0550CDAE9B67064B31D8B481B85A5B046BE8FFA7BDB58DC0D7032525297F26FF619AF7F15BCEC0C92BCDCBC4FB207D115AA65CD04C1CF982191";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}{
			String applicationIndex = "5D";
			String publicKey = "AD938EA9888E5155F8CD272749172B3A8C504C17460EFA0BED7CBC5FD32C4A80FD810312281B5A35562800CDC325358A9639C501A537B7AE43DF263E6D232B811ACDB6DDE979D55D6C911173483993A423A0A5B1E1A70237885A241B8EEBB5571E2D32B41F9CC5514DF83F0D69270E109AF1422F985A52CCE04F3DF269B795155A68AD2D6B660DDCD759F0A5DA7B64104D22C2771ECE7A5FFD40C774E441379D1132FAF04CDF55B9504C6DCE9F61776D81C7C45F19B9EFB3749AC7D486A5AD2E781FA9D082FB2677665B99FA5F1553135A1FD2A2A9FBF625CA84A7D736521431178F13100A2516F9A43CE095B032B886C7A6AB126E203BE7";
			String exponent = "03";
			publicKeyList.add(new PublicKey("A000000152", applicationIndex, publicKey,exponent));
		}
	}

	/**
	 *This method is used to initialize the Command Stack which is required for the Start Transaction Functionality.
	 * Based on the configured value, the pending commands are pushed into the stack. 
	 */
	private void initStartTransactionCommandStack(boolean configured) {
		// Clears anything left from an earlier flow. When not configured, the stack reads top
		// first: ConfigureUserInterfaceOptions, ConfigureAmountDOLData, ConfigureOnlineDOLData,
		// ConfigureResponseDOLData, EMVStartTransaction, KeyPadControl,
		// EMVFinalApplicationSelection, EMVTransactionData. Configuration replies advance through
		// onResponse's default branch.
		startTransactionCommandStack.clear();
		// The key counter is shared by all three stacks, so each initializer resets it.
		currPublicKeyIndex = 0;
		// Commands are pushed in reverse order; the last one pushed runs first
		startTransactionCommandStack.push(Command.EMVTransactionData);
		startTransactionCommandStack.push(Command.EMVFinalApplicationSelection);
		// KeyPadControl sits here, but each of the three handled start-reply types pops it or
		// clears the stack before anything more is sent from here. The PIN prompt runs through the
		// display chain instead.
		startTransactionCommandStack.push(Command.KeyPadControl);
		startTransactionCommandStack.push(Command.EMVStartTransaction);
		// After the start reply, a single-application card skips to EMVTransactionData. A
		// multi-application card waits for emvApplication. A swipe clears the stack.
		if (!configured) {
			startTransactionCommandStack.push(Command.ConfigureResponseDOLData);
			startTransactionCommandStack.push(Command.ConfigureOnlineDOLData);
			startTransactionCommandStack.push(Command.ConfigureAmountDOLData);
			startTransactionCommandStack.push(Command.ConfigureUserInterfaceOptions);
		}
	}
	/**
	 * This method is used to initialize the Command Stack for the Complete Transaction Functionality 
	 * with the required transactions
	 */
	private void initCompleteTransactionCommandStack() {
		// Completion first, then stop: the EMVCompleteTransaction reply pops its own entry and
		// sends the EMVTransactionStop left on top.
		completeTransactionCommandStack.clear();
		currPublicKeyIndex = 0;
		completeTransactionCommandStack.push(Command.EMVTransactionStop);
		completeTransactionCommandStack.push(Command.EMVCompleteTransaction);
	}

	/**
	 * This method is used to initialize the Command Stack for the Keys Injection Functionality 
	 * with the required transactions
	 */
	private void initLoadEMVParamsStack() {
		// Top first: ClearAIDsList, ClearPublicKeys, SubmitAIDsList, SubmitPublicKey. The first
		// three advance through the default branch. SubmitPublicKey stays on top and is resent on
		// each reply until currPublicKeyIndex reaches the list size; then the stack is cleared and
		// busy released.
		loadEMVParamsStack.clear();
		currPublicKeyIndex = 0;
		loadEMVParamsStack.push(Command.SubmitPublicKey);
		loadEMVParamsStack.push(Command.SubmitAIDsList);
		loadEMVParamsStack.push(Command.ClearPublicKeys);
		loadEMVParamsStack.push(Command.ClearAIDsList);
	}
	private void executeCommand(Command cmd, DeviceResponseHandler handler) {
		
		// Set before every command, with the value passed unchanged to the library.
		deviceManager.getConfigurationManager().setCommandTimeout(30);
		
		
		switch (cmd) {
		case ReadCapabilities:
			deviceManager.getConfigurationManager().getDeviceCapabilities(handler);
			break;
		case GenerateBeep:
			// Sends only during the display chain; otherwise no beep goes out and no reply
			// follows.
			if(riControl.equals("Generate Beep Sound") ){
				deviceManager.getConfigurationManager().generateBeep(deviceResponseHandler);
			}
			break;
		case SubmitAIDsList:
			deviceManager.getConfigurationManager().submitAIDList(aidsSet,handler);
			break;
		case ClearAIDsList:
			deviceManager.getConfigurationManager().clearAIDSList(handler);
			break;
		case SubmitPublicKey:
			dongleIdCount = 0;
			// Post-increment: the index already points at the next key when the reply arrives, so
			// after the last of 31 sends it equals the list size.
			deviceManager.getConfigurationManager().submitPublicKey(publicKeyList.get(currPublicKeyIndex++), handler);
			break;
		case ClearPublicKeys:
			deviceManager.getConfigurationManager().clearPublicKeys(handler);
			break;
		case ConfigureUserInterfaceOptions:
			// Sent unchanged. Its reply has no case of its own and advances the stack through the
			// default branch.
			deviceManager.getConfigurationManager().sendRawcommand("FF810600000675300000000100", handler);
			break;
		case ConfigureAmountDOLData:
			deviceManager.getConfigurationManager().setAmountDOL(amountDOLList,handler);
			break;
		case ConfigureOnlineDOLData:
			deviceManager.getConfigurationManager().setOnlineDOL(onlineDOLList,handler);
			break;
		case ConfigureResponseDOLData:
			deviceManager.getConfigurationManager().setResponseDOL(responseDOLList,handler);
			break;
		case EMVStartTransaction:
			// A new start forgets the previous application choice and swipe digits. If the amount
			// cannot be formatted, the map is null, "Invalid Amount" is shown and a stop is sent
			// instead; the stop's reply clears the stacks.
			appIndex = 0;
			last4 = null;
			Map<Parameter, Object> startTransactionMap = getStartTransactionInputMap();
			if(startTransactionMap == null){
				wrapper.largeToaster("Invalid Amount");
				executeCommand(Command.EMVTransactionStop,deviceResponseHandler);
			}else{
			deviceManager.getTransactionnManager().sendCommand(getStartTransactionInputMap(), handler);
			}
			break;
		case EMVFinalApplicationSelection:
			// Without a pending AID list nothing is sent, so no reply arrives to advance the
			// stack.
			if(returnedListOfAids!=null){
				deviceManager.getTransactionnManager().sendCommand(getFinalApplicationSelectionInputMap(returnedListOfAids.get(appIndex)), handler);
			}
			break;
		case EMVTransactionData:
			deviceManager.getTransactionnManager().sendCommand(getTransactionDataInputMap(), handler);
			break;
		case EMVCompleteTransaction:
			deviceManager.getTransactionnManager().sendCommand(getCompleteTransactionInputMap(), handler);
			break;
		case EMVTransactionStop:
			deviceManager.getTransactionnManager().sendCommand(getTransactionStopInputMap(), handler);
			break;
		case DisplayControl:
			if(riControl.equals("Clear Screen")){
				deviceManager.getConfigurationManager().getDisplayControl().clearDisplay(handler);
			}else if(riControl.equals("Enable Back Light")){
				deviceManager.getConfigurationManager().getDisplayControl().enableBackLight(true, handler);
			}
			break;
		case DisplayText:
			// Pads short amounts so they line up: "1250" (4 characters) gets 9 - 4 = 5 spaces
			// after "AMOUNT ", followed by "INR 12.50". Amounts over nine characters use the fixed
			// "AMOUNT:" line. The text goes out as the hex of each character.
			if(riControl.equals("AMOUNT ")){
				String extraSpaces = "";
				if(amount.length() <=9){
					for(int i=1;i<=9-amount.length();i++){
						extraSpaces = extraSpaces.concat(" ");
					}
					deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 1, DisplayTextCharset.EMVL1, asciiToHex("AMOUNT "+extraSpaces+"INR "+decimalAmount(amount)), handler);
				}else{
					deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 1, DisplayTextCharset.EMVL1, asciiToHex("AMOUNT:              INR "+decimalAmount(amount)), handler);
				}
			}else if(riControl.equals("PRESS ENTER TO")){
				deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 3, DisplayTextCharset.EMVL1, asciiToHex("PRESS ENTER TO"), handler);
			}else if(riControl.equals(Variables.MSR_DATA_READ)){
				deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 1, DisplayTextCharset.EMVL1, asciiToHex(Variables.MSR_DATA_READ), handler);
			}
			break;
		case KeyPadControl:
			// Uses last4 and then clears it, so one swipe prompts once; the prompt's reply carries
			// the PIN block. Without last4 only a message is shown and no command is sent.
			if(last4 != null){
				deviceManager.getConfigurationManager().getKeypadControl().promptPinTDESBlockWithEncryptedPAN
				(LanguageCode.ENGLISH,"00","00010001",last4,null,false,12800 , handler);
				last4 = null ;
				wrapper.toaster("Waiting For PIN");
			}else{
				wrapper.toaster("Invalid Request");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * One "name:value" line per entry, using toString on both, e.g. "TransactionType:00". A null
	 * value makes toString throw, so every value must be set.
	 */
	public String getResponseMap(Map<Parameter, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Parameter, Object> entry : data.entrySet()) {
			if (entry != null) {

				sb.append(entry.getKey().toString() + ":" + entry.getValue().toString() + "\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds ", "-separated "label|value" pairs, with the labels written literally. A missing
	 * value prints "null", which the EMVTransactionData reply strips by replacing "null," with
	 * ",". ApplicationIdentifier must be present, because its toString is called.
	 */
	public String getTagMap(Map<Parameter, Object> data) {
		StringBuilder tagMap = new StringBuilder();
		tagMap.append("9F26|"+data.get(Parameter.ApplicationCryptogram)+", 9F36|"+data.get(Parameter.ApplicationTransactionCounter)+", 9F27|"+data.get(Parameter.CryptogramInformationData)+", 9F37|"+data.get(Parameter.UnpredictableNumber)+
				", 9F10|"+data.get(Parameter.IssuerApplicationData)+", 0095|"+data.get(Parameter.TerminalVerificationResults)+", 009A|"+data.get(Parameter.TransactionDate)+", 009C|"+data.get(Parameter.TransactionType)+", 9F02|"+
				data.get(Parameter.AmountAuthorizedNumeric)+", 9F03|"+ data.get(Parameter.AmountOtherNumeric)+", "+ "5F2A|"+data.get(Parameter.TransactionCurrencyCode)+", 9F1A|"+
				data.get(Parameter.TerminalCountryCode)+", 0082|"+
				data.get(Parameter.ApplicationInterchangeProfile)+", 9F34|"+ data.get(Parameter.CardholderVerificationMethodResult)+", 9F33|"
				+ data.get(Parameter.TerminalCapabilities)+", 9F35|"+ data.get(Parameter.TerminalType)+", 0098|"
				+ data.get(Parameter.TransactionCertificateHashValue)+", 009B|"+ data.get(Parameter.TransactionStatusInformation)+", 9F1E|"
				+ data.get(Parameter.InterfaceDeviceSerialNumber)+", 9F09|"+ data.get(Parameter.TerminalApplicationVersionNumber)+", 004F|"
				+ data.get(Parameter.ApplicationIdentifier).toString().toUpperCase(Locale.getDefault())+", 0084|"
				+data.get(Parameter.DedicatedFileName));
		// A PAN sequence number of "00" is written as empty, like a missing one. The optional tags
		// that follow are also written with empty values when absent.
		if (data.get(Parameter.PANSequenceNumber) != null && !data.get(Parameter.PANSequenceNumber).equals("00"))
		{
			tagMap.append(", 5F34|"
					+data.get(Parameter.PANSequenceNumber).toString().trim());

		}
		else{
			tagMap.append(", 5F34|");
		}

		if (data.get(Parameter.ApplicationLabel) != null)
		{
			tagMap.append(", 0050|"
					+data.get(Parameter.ApplicationLabel).toString().trim());
		}
		else{
			tagMap.append(", 0050|");
		}

		if (data.get(Parameter.CardHolderName) != null)
		{
			// Slashes are removed from the holder name, so "A/B" gives "AB".
			tagMap.append( ", 5F20|"+data.get(Parameter.CardHolderName).toString().replace("/", "").trim());
		}
		else{
			tagMap.append(", 5F20|");
		}
		// KSN and encrypted track are written together, and only when a KSN is present.
		if (data.get(Parameter.KSN) != null)
		{
			tagMap.append( ", 00C0|"+data.get(Parameter.KSN).toString().trim()
					+", 00C2|"+data.get(Parameter.EncryptedTrack));
		}
		else{
			tagMap.append( ", 00C0|, 00C2|");
		}

		// A PIN block counts only when it is set, non-empty and not sixteen zeros. Otherwise ",
		// 00C1|, 00C7|null" is appended; as the last pair, its "null" has no comma after it, so
		// the caller's replace keeps it.
		if(data.get(Parameter.OnlinePINBlock)!=null && !(data.get(Parameter.OnlinePINBlock).toString().equals("0000000000000000")) && data.get(Parameter.OnlinePINBlock)!= null && (data.get(Parameter.OnlinePINBlock).toString().length()!=0))
		{  
			// the PIN block itself is not written to the output
			System.out.println("Pin Block =====>[present]");
			System.out.println("PinSmid Block =====>"+data.get(Parameter.OnlinePINSMID));
			tagMap.append(", 00C1|"+data.get(Parameter.OnlinePINSMID)+", 00C7|"+data.get(Parameter.OnlinePINBlock));
		}

		else
		{
			System.out.println("Pin Block =====>"+data.get(Parameter.OnlinePINBlock));
			tagMap.append(", 00C1|, 00C7|"+ "null");
		}

		return tagMap.toString();
	}

	/**
	 * Any exception while building, such as formatAmount's ArithmeticException, becomes a null
	 * return that executeCommand reports as an invalid amount.
	 */
	private Map<Parameter, Object> getStartTransactionInputMap() {
		try{
			SimpleDateFormat format = new SimpleDateFormat("HHmmss");
			SimpleDateFormat curDateFormat = new SimpleDateFormat("yyMMdd");
			EnumMap<Parameter, Object> input = new EnumMap<Parameter, Object>(Parameter.class);
			input.put(Parameter.Command, Command.EMVStartTransaction);
			input.put(Parameter.TransactionCurrencyCode, "0356");
			input.put(Parameter.TransactionType, transactionType);
			// The amount goes in two forms, 12 decimal digits and 8 hex digits, e.g.
			// "000000001250" and "000004E2".
			input.put(Parameter.AmountAuthorizedNumeric, formatAmount(amount));
			input.put(Parameter.AmountAuthorizedBinary, formatHexAmount(amount));
			input.put(Parameter.AmountOtherNumeric, "000000000000");

			input.put(Parameter.AmountOtherBinary, "00000000");
			input.put(Parameter.TransactionDate, "030507");
			input.put(Parameter.TerminalCountryCode, "0356");
			input.put(Parameter.TerminalCapabilities, "E0F8C8");
			input.put(Parameter.DefaultValueForDDOL, "9F3704");
			input.put(Parameter.AuthorizationResponseCodeList, "59315A3159325A3259335A333030303530313034");
			input.put(Parameter.TerminalConfiguration, "03");
			// Time of day as HHmmss from the device clock at the moment the map is built.
			input.put(Parameter.TransactionTime, format.format(new Date()));
			input.put(Parameter.POSEntryMode, "00");
			input.put(Parameter.MerchantCategoryCode, "0000");
			input.put(Parameter.TerminalIdentification,"0000000000000000");      
			input.put(Parameter.TransactionSequenceCounter,"00110321");
			// A second put for TransactionDate. EnumMap keeps the last value, so today's date as
			// yyMMdd is what is sent.
			input.put(Parameter.TransactionDate, curDateFormat.format(new Date()));
			input.put(Parameter.TerminalType,"22");
			input.put(Parameter.AdditionalTerminalCapabilities,"6000F0B001");
			input.put(Parameter.ExtraProgressMessageFlag,"01");
			return input;
		}catch(Exception e){
			LOG.log(Level.SEVERE, "Error while setting the Start transaction input map. The reason may be due to the amount format. "+e);
			return null;
		}
	}

	/**
	 * Reads the per-card fields, so it must run after initializeEMVParams. Both reply paths that
	 * send EMVTransactionData call initializeEMVParams first.
	 */
	private Map<Parameter, Object> getTransactionDataInputMap() {
		EnumMap<Parameter, Object> input = new EnumMap<Parameter, Object>(Parameter.class);
		input.put(Parameter.Command, Command.EMVTransactionData);
		input.put(Parameter.TerminalCapabilities,teCapabilities);
		input.put(Parameter.DefaultValueForDDOL,defaultDDOL);
		input.put(Parameter.DefaultValueForTDOL,defaultTDOL);
		input.put(Parameter.TerminalFloorLimit,teFloorLimit);
		input.put(Parameter.ThresholdValue,"00000000");
		input.put(Parameter.TargetPercentage,"00");
		input.put(Parameter.Maximumtargetpercentage,"00");
		input.put(Parameter.TerminalActionCodeDefault,tacDefault);
		input.put(Parameter.TerminalActionCodeDenial,tacDenial);
		input.put(Parameter.TerminalActionCodeOnline,tacOnline);
		input.put(Parameter.OnlinePINBlockFormat, "00");
		input.put(Parameter.OnlinePINBlockKeyLocator,"00010001");
		return input;
	}

	/**
	 * Each host field is used once and then set back to "null", so a second completion without a
	 * new confirmTransaction gets the defaults.
	 */
	private Map<Parameter, Object> getCompleteTransactionInputMap() {
		EnumMap<Parameter, Object> input = new EnumMap<Parameter, Object>(Parameter.class);
		input.put(Parameter.Command, Command.EMVCompleteTransaction);
		input.put(Parameter.ResultofOnlineProcess, "01");
		if (responseCode == null || responseCode.trim().equals("null") || responseCode.trim().equals("")) {
			input.put(Parameter.AuthorizationResponseCode, "5A33");
		}else{
			// The response code goes as the hex of its characters, e.g. "00" becomes "3030".
			input.put(Parameter.AuthorizationResponseCode, asciiToHex(responseCode));
			responseCode = "null";
		}
		if (issuerData == null || issuerData.trim().equals("null") || issuerData.trim().equals("")) {
			input.put(Parameter.IssuerAuthenticationData, "");
		}else{
			input.put(Parameter.IssuerAuthenticationData, issuerData);
			issuerData = "null";
		}
		if (authcode == null || authcode.trim().equals("null") || authcode.trim().equals("")) {
			input.put(Parameter.AuthorizationCode, "010203040506");
		}else{
			// The auth code is hex-encoded, then left-padded with zeros or cut to 12 characters.
			// "AB12" becomes "41423132" and then "000041423132". A code of seven or more
			// characters keeps only its first six, as 12 hex characters.
			authcode = asciiToHex(authcode);
			if(authcode.length() < 12){
				while(authcode.length() != 12){
					authcode = "0"+authcode;
				}
			}else{
				authcode = authcode.substring(0, 12);
			}
			input.put(Parameter.AuthorizationCode,authcode);
			authcode = "null";
		}
		if (issuerScript1 != null && !issuerScript1.trim().equals("null") && !issuerScript1.trim().equals("")) {
			// The first four characters of each script are dropped before sending.
			input.put(Parameter.IssuerScript1, issuerScript1.substring(4, issuerScript1.length()));
			issuerScript1 = "null";
		}
		if (issuerScript2 != null && !issuerScript2.trim().equals("null") && !issuerScript2.trim().equals("")) {
			input.put(Parameter.IssuerScript2, issuerScript2.substring(4, issuerScript2.length()));
			issuerScript2 = "null";
		}

		return input;
	}

	private Map<Parameter, Object> getTransactionStopInputMap() {
		EnumMap<Parameter, Object> input = new EnumMap<Parameter, Object>(Parameter.class);
		input.put(Parameter.Command, Command.EMVTransactionStop);
		return input;
	}

	/**
	 * A null identifier falls back to a fixed AID string.
	 */
	private Map<Parameter, Object> getFinalApplicationSelectionInputMap(ApplicationIdentifier applicationIdentifier) {
		EnumMap<Parameter, Object> input = new EnumMap<Parameter, Object>(Parameter.class);
		input.put(Parameter.Command, Command.EMVFinalApplicationSelection);
		if (applicationIdentifier != null) {
			input.put(Parameter.ApplicationIdentifier, applicationIdentifier.getAID());
		}else{
			input.put(Parameter.ApplicationIdentifier, "A0000000031010");
		}
		return input;
	}

	/**
	 * Keeps the first four and last four characters and masks the rest with X, so a 16-digit PAN
	 * gives 4 + 8 X + 4. Under ten characters the PAN is rejected and the Wrapper gets null.
	 */
	private void outputPanSet(String outputPan){
		if (outputPan.length() < 10) {
			wrapper.toaster("Unable to fetch Card Number. Please Contact Customer Care");
			returnStatus("Unable to fetch Card Number. Please Contact Customer Care");
			wrapper.setPan(null);
		} else {
			String x = "";
			for (int count = 0; count < (outputPan.length() - 8); count++) {
				x += "X";
			}
			outputPan = outputPan.substring(0, 4) + x
					+ outputPan.substring(outputPan.length() - 4, outputPan.length());
			wrapper.setPan(outputPan);
		}
	}

	/**
	 * Each character becomes its hex code without zero padding, e.g. "A1" becomes "4131".
	 * Characters below 0x10 give a single digit.
	 */
	private static String asciiToHex(String ascii) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < ascii.length(); i++) {
			hex.append(Integer.toHexString((int) ascii.charAt(i)));
		}
		return hex.toString();
	}

	/**
	 * Sleeps the calling thread for the given milliseconds; here that is the response callback's
	 * thread. An interrupt ends the pause early and is only logged.
	 */
	private static void lockDisplay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ie) {
			LOG.log(Level.SEVERE,
					"Threads are interrupted while locking the screen's display",
					ie);
		}
	}

	@Override
	public void stopTransaction() {
		// The stop's reply clears all three stacks and marks the reader as configured.
		executeCommand(Command.EMVTransactionStop,deviceResponseHandler);
	}

	/* This method is used for loading the default EMV public keys and AIDs
	 * into the dongle once its ID is obtained */
	private void loadEmvParams() {

		// Rebuilds the default lists, replacing any lists injected by injectKeys, before the load
		// stack runs.
		initializePublicKeysList();

		initializeAIDsList();

		initLoadEMVParamsStack();
		// The busy flag stays set while the load runs, so readCard starts no transaction until
		// the keys are loaded.
		setBusy(true);
		executeCommand(loadEMVParamsStack.peek(), deviceResponseHandler);
	}

	/**
	 * @param cardTYPE
	 * This method is used for initializing the Card Specific properties as required.
	 *  
	 */
	private void initializeEMVParams(String cardTYPE, String AID) {
		
		// Branches are tried in order and the first match wins, by upper-cased label or AID
		// prefix. For example, label "VISA DEBIT" with AID "A0000000031010" takes the second
		// branch. Both arguments must be non-null. The floor limit is set the same way for every
		// card.
		String cardAppLabel = cardTYPE.toUpperCase(Locale.getDefault());
		String selectedAID = AID.toUpperCase(Locale.getDefault());
		
		
		
		teFloorLimit = "00000000";
		if(cardAppLabel.contains("MASTERCARD") || selectedAID.contains("A000000004") || cardAppLabel.contains("MAESTRO") ){
			teCapabilities = "E0F8C8";
			defaultDDOL = "9F3704";
			defaultTDOL = "9F02065F2A029A039C0195059F3704";
			tacDenial = "0000000000";
			tacOnline = "FC50BCF800";
			tacDefault = "FC50BC2000";
		}else if(cardAppLabel.contains("VISA") || selectedAID.contains("A000000003") ){
			teCapabilities = "E0F8C8";
			defaultDDOL = "9F3704";
			defaultTDOL = "9F1A0295059A039C01";
			tacDenial = "0010000000";
			tacOnline = "DC4004F800";
			tacDefault = "DC4000A800";
		}else if(cardAppLabel.contains("AMERICAN EXPRESS") || selectedAID.contains("A000000025") ){
			teCapabilities = "E0B8C8";
			defaultDDOL = "9F3704";
			defaultTDOL = "9F1A0295059A039C01";
			tacDenial = "0000000000";
			tacOnline = "CC00008000";
			tacDefault = "CC00000000";
		}else if(cardAppLabel.contains("JCB") || selectedAID.contains("A000000065") ){
			teCapabilities = "E0B0C8";
			defaultDDOL = "9F3704";
			defaultTDOL = "9F1A0295059A039C01";
			tacDenial = "0010000000";
			tacOnline = "FFFFFFFFFF";
			tacDefault = "FFFFFFFFFF";
		}else{
			teCapabilities = "E0F0C8";
			defaultDDOL = "9F3704";
			defaultTDOL = "9F1A0295059A039C01";
			tacDenial = "0010000000";
			tacOnline = "FFFFFFFFFF";
			tacDefault = "FFFFFFFFFF";
		}
	}

	public static boolean isBusy() {
		return busy;
	}

	/**
	 * @param busy
	 *            the busy flag to set
	 */
	public static void setBusy(boolean busy) {
		// Static, so the value set here is seen by every instance.
		RI.busy = busy;

	}

	/**
	 * dongleWakeUp() is used to wake up the dongle used.
	 *            
	 */
	@Override
	public void dongleWakeUp() {
		
		// Runs only while connected. riControl is emptied first, so a DisplayControl reply matches
		// no step of the display chain and starts no beep or PIN prompt. Exceptions from the
		// display call are dropped.
		if(onDeviceConnected){
			riControl = "";
			try{
				deviceManager.getConfigurationManager().getDisplayControl().enableBackLight(true, deviceResponseHandler);
			}catch(Exception e){
				
			}
		}
	}

	@Override
	public void startDevice() {

	}

	/**
	 * returnStatus() returns the given message unchanged.
	 *          
	 */
	@Override
	public String returnStatus(String msg) {

		return msg;

	}

	/**
	 * injectKeys() replaces the AIDs and public keys with the given
	 * comma separated values and loads them into the dongle.
	 *            
	 */
	@Override
	public void injectKeys(String aidKey, String publicKey) {
		// Replaces both lists with the caller's values and runs the same four-step load as
		// loadEmvParams, holding busy until the last key's reply.
		injectKeysList(aidKey, publicKey);
		initLoadEMVParamsStack();
		setBusy(true);
		executeCommand(loadEMVParamsStack.peek(), deviceResponseHandler);
	}
	
	/**
	 * Comma lists are read in fixed groups: four fields per key, in the PublicKey constructor
	 * order used above, and six per AID. For example, "A000000003,07,ABCD,03" gives one key. A
	 * count that is not a multiple of the group size throws IndexOutOfBoundsException.
	 */
	private void injectKeysList(String aidKey, String publicKey){
		publicKeyList= new ArrayList<PublicKey>();
		aidsSet = new HashSet<ApplicationIdentifier>();

		List<String> publicList = new ArrayList<String>(Arrays.asList(publicKey.split(",")));
		List<String> aidList = new ArrayList<String>(Arrays.asList(aidKey.split(",")));

		int loopLimit = publicList.size();

		for (int i = 0; i < loopLimit; i = i + 4) {
			publicKeyList.add(new PublicKey(publicList.get(i), publicList.get(i + 1), publicList.get(i + 2),
					publicList.get(i + 3)));
		}	

		loopLimit = aidList.size();

		for (int i = 0; i < loopLimit; i = i + 6) {
			aidsSet.add(new ApplicationIdentifier(aidList.get(i), aidList.get(i + 1),
					aidList.get(i + 2), aidList.get(i + 3),aidList.get(i + 4),aidList.get(i + 5)));
		}
	}
	private class RP750xDeviceStatusHandler implements DeviceStatusHandler {

		@Override
		public void onConnected() {
			// Marks the device as ready for readCard, reports the status and reads capabilities.
			// The ReadCapabilities reply then continues with activation or the waiting payment.
			initalizeCount = 1;
			onDeviceConnected  =true;
			wrapper.toaster("Device Connected");
			isInitialized = true;
			wrapper.returnDongleStatus(isInitialized);
			executeCommand(Command.ReadCapabilities, deviceResponseHandler);
		}

		@Override
		public void onDisconnected() {
			// A disconnection not caused by destroy shows a message. If the device had connected,
			// initalizeCount picks the message; otherwise a generic one is shown.
			if(!isReleaseRequest){
				if(onDeviceConnected){
					wrapper.setDongleActivation(false);
					isPayment = false;
					if(initalizeCount == 0){
						wrapper.largeToaster("Unable To Process The Request. Please Ensure That Device Is On And Try Again.");
					}else if(initalizeCount < 3){
						wrapper.largeToaster("Device Disconnected.Please Ensure that Device Is ON & Click On Tap To Activate To Connect");
					}else{
						wrapper.largeToaster("Unable To Process The Request. Please contact Customer Care for more details.");
					}
					initalizeCount = initalizeCount + 1;
				}else{
					wrapper.largeToaster("Unable To Process The Request. Please Ensure That Device Is On And Try Again.");	
				}
			}else{
				onDeviceConnected = false;
			}
			// Either way, all session state is reset and the Wrapper forgets the selected device.
			// The discovery statics are cleared for a new scan unless the Wrapper's empty-map flag
			// marks discovery as complete.
			isInitialized = false;
			multipleTouchCount = 0;
			configured = false;
			setBusy(false);	
			wrapper.setSelectedDevice(null);
			wrapper.setDongleName(Dongle.NONE);
			wrapper.setSdk(0);
			if(Wrapper.isEmptyMapFlag()){
				DongleDiscovery.discoveryComplete = true;
			}else{
				DongleDiscovery.dongleMap = new HashMap<>();
				DongleDiscovery.bluetoothDeviceMap = new HashMap<>();
				DongleDiscovery.discoveryComplete = false;
			}
			DongleDiscovery.discoveryCount = 0;
			wrapper.returnDongleStatus(isInitialized);
		}

		@Override
		public void onError(String message) {
			// Errors release busy and clear refund and the initialized flag, so the next call
			// re-initializes. configured is left as it was.
			setBusy(false);
			wrapper.setRefund(false);
			multipleTouchCount = 0;
			isInitialized = false;
		}
	}

	/**
	 * Handles progress messages and command responses from the RP750x reader.
	 */
	private class RP750xDeviceResponseHandler implements DeviceResponseHandler {
		@Override
		public void onProgress(ProgressMessage progressMessage, String message) {
			// Maps progress to short messages. ICCErrorSwipeCard asks the Wrapper for fallback,
			// and other progress shows the PIN text only when the message contains "c003".
			if (progressMessage != null) {
				switch (progressMessage) {
				case CardInserted:
					wrapper.toaster("ICC Card Inserted");
					break;
				case PleaseInsertCard:
					wrapper.toaster("Please Insert/Swipe Card Now");
					break;
				case PleaseRemoveCard:
					break;
				case SwipeErrorReswipeMagStripe:
					wrapper.toaster("Bad Swipe. Please Swipe Again");
					break;
				case ICCErrorSwipeCard:
					wrapper.fallback();
					break;
				default:
					if (message.contains("c003")) {
						wrapper.toaster("Waiting For PIN");
					}
					break;
				}
			}
		}

		@Override
		public void onResponse(Map<Parameter, Object> data) {
			// only the tags are written, the card data itself is not
			System.out.println("data =======>"+data.keySet());
			// Every reply carries its command and response code, and the command decides the next
			// step.
			Command cmd = (Command) data.get(Parameter.Command);
			ResponseCode code = (ResponseCode) data.get(Parameter.ResponseCode);
			System.out.println("##############the command is ###########" + cmd);
			ResponseType responseType = null;
			if (data.get(Parameter.ResponseType) != null) {
				responseType = (ResponseType) data.get(Parameter.ResponseType);
				System.out.println("#########  response message is: " + responseType);
				System.out.println("#########  response code is: " + responseCode);
			}

			// Error path: busy is released unless the reader is not connected, and the error is
			// passed to the Wrapper with a code. The start and completion stacks are cleared, and
			// a stop is sent when an error code is present.
			if (code == ResponseCode.Error) {
				System.out.println("@@@@@@@@@@@@@ the error code is: " + code);

				ErrorCode error = (ErrorCode) data.get(Parameter.ErrorCode);
				wrapper.setRefund(false);
				if (error != null) {
					if(!error.equals(ErrorCode.CardReaderNotConnected)){
						setBusy(false);
					}
					System.out.println("******************the error is:" + error);
					switch (error) {
					case ApplicationBlocked:
						wrapper.toaster("Application Blocked");
						wrapper.getError("Application Blocked",
								"5110");
						break;
					case CardBlocked:
						wrapper.toaster("Card Blocked Or No EMV Apps");
						wrapper.getError("Card Blocked Or No EMV Apps",
								"5105");
						break;
					case CardExpired:
						wrapper.toaster("Card Expired");
						wrapper.getError("Card Expired", "5103");
						break;
					case CardNotYetValid:
						wrapper.toaster("Card Not Yet Valid");
						wrapper.getError("Card Not Yet Valid",
								"5104");
						break;
					case CardReaderGeneralError:
						wrapper.toaster("Card Read Failed");
						wrapper.getError("Card Read Failed",
								"5107");
						break;
					case CommandCancelledUponReceiptOfACancelWaitCommand:
						wrapper.toaster("Transaction Cancelled");
						wrapper.getError("Transaction has been cancelled by the Customer. Please initiate it again.",
								"5112");
						break;
					case CommandNotValidAtThisPoint:
						wrapper.toaster("Not Accepted. Please Remove The Card");
						wrapper.getError(
								"Not Accepted. Please Remove The Card",
								"5111");
						break;
					case CommandNotValidAtThisPointE2E:
						wrapper.toaster("Transaction Cancelled");
						wrapper.getError("Transaction has been cancelled by the Customer. Please initiate it again.",
								"5112");
						break;
					case NonEMVCardOrCardError:
						wrapper.toaster("Card Removed/Error");
						wrapper.getError("Card removed before transaction could complete. Please initiate the transaction again.",
								"5108");
						break;
					case ReaderTimeout:
						wrapper.toaster("Timeout");
						wrapper.getError("Timeout", "5101");
						break;
					case TimeoutExpired:
						wrapper.toaster("Timeout");
						wrapper.getError("Timeout", "5102");
						break;
					case UnknownError:
						wrapper.toaster("Unknown Error");
						wrapper.getError("Unable to process your request. Please try again later. If issue persists, contact PayMint Merchant Care.",
								"5109");
						break;
					default:
						wrapper.toaster("Unknown Error");
						wrapper.getError("Unable to process your request. Please try again later. If issue persists, contact PayMint Merchant Care.",
								"5000");
						break;
					}
				}
				// A failed completion reports the saved tag string with ",responseCode|E2"
				// appended and a "null" certificate.
				if (cmd == Command.EMVStartTransaction
						|| cmd == Command.EMVFinalApplicationSelection
						|| cmd == Command.EMVTransactionData) {
					RI.lockDisplay(1000);
				} else if (cmd == Command.EMVCompleteTransaction) {
					RI.lockDisplay(1000);
					wrapper.setCompleteTransactionTlvMap(completeTlvData
							+ ",responseCode|E2");
					wrapper.setTransactionCertificate("null");
					completeTlvData = null;
					wrapper.toaster("Terminated");
				}
				wrapper.setStatus(false);
				if (error!= null) {
					wrapper.completeConfirm(wrapper);
				}
				startTransactionCommandStack.clear();
				completeTransactionCommandStack.clear();
				if (error!= null) {
					executeCommand(Command.EMVTransactionStop, deviceResponseHandler);
				}
			} else {
				System.out.println("cmd =====>"+cmd);
				switch (cmd) {
				case ReadCapabilities:
					try{
						// A serial is stored unless the marker 100 is set; in that case the marker
						// is reset and the transaction stopped. A reply without a serial sets the
						// marker and releases busy.
						if(data.get(Parameter.InterfaceDeviceSerialNumber) != null ){
							if(multipleTouchCount != 100){
								dongleSN = data.get(Parameter.InterfaceDeviceSerialNumber).toString().trim().toUpperCase(Locale.getDefault());
								wrapper.dongleID = dongleSN;
							}else{
								multipleTouchCount = 0;
								setBusy(false);
								wrapper.largeToaster("Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now");
								executeCommand(Command.EMVTransactionStop,
										deviceResponseHandler);
							}
						}else{
							multipleTouchCount = 100;
							setBusy(false);
							isPayment = false;
							wrapper.largeToaster("Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now");
						}
					}catch (Exception e) {
						LOG.log(Level.SEVERE, "Unable to fetch the dongle serial number", e);
					}
					// With no serial known, the reader counts as uninitialized, so the next call
					// connects again.
					if(dongleSN == null){
						isInitialized = false;
					}
					// Activation comes first: the ID is returned and keys are loaded. Otherwise a
					// payment waiting from readCard is resumed with the stored amount. isPayment
					// is cleared before that call, and readCard sets it again only if the reader
					// still counts as uninitialized.
					if (wrapper.isDongleActivation()){
						wrapper.setDongleActivation(false);
						wrapper.returnDongleID(dongleSN);
						loadEmvParams();
					}else if(isPayment){
						if(dongleSN !=null){
							wrapper.returnDongleID(dongleSN);
						}
						isPayment = false;
						readCard(amount);
					}
					break;
				case GenerateBeep:
					// The beep is done, so the amount text comes next.
					if(riControl.equals("Generate Beep Sound") ){
						riControl = "AMOUNT ";
						executeCommand(Command.DisplayText,deviceResponseHandler);
					}
					break;
				case SubmitPublicKey:
					// Trace with 31 keys: after the first reply the index is 1, below 31, so the
					// same SubmitPublicKey, still on top, goes out again. The 31st reply sees 31
					// and ends the load, clearing the stack and busy.
					if (currPublicKeyIndex < publicKeyList.size()) {
						if (!loadEMVParamsStack.isEmpty())
							executeCommand(loadEMVParamsStack.peek(), deviceResponseHandler);
					} else {

						wrapper.toaster("Public Keys Were Loaded Successfully");
						loadEMVParamsStack.clear();
						setBusy(false);
						break;
					}
					break;

				case EMVStartTransaction:
					// Pops EMVStartTransaction itself; what else is popped depends on the reply
					// type.
					startTransactionCommandStack.pop();
					if (responseType == ResponseType.MAGNETIC_CARD_DATA) {

						// Swipe: expiry, holder name, encrypted track and KSN go to the Wrapper.
						// last4 falls back to the last four PAN characters, and the PAN is masked.
						// The stack is then cleared, so nothing more goes out from it for this
						// card.
						String expdate = null;
						if (data.get(Parameter.CardExpDate) != null)
							expdate = data.get(Parameter.CardExpDate).toString();
						wrapper.setExpdate(expdate);

						last4 = null;
						if (data.get(Parameter.Last4PANDigits) != null)
							last4 = data.get(Parameter.Last4PANDigits).toString();

						String outputPan = null;
						if (data.get(Parameter.PAN) != null)
							outputPan = data.get(Parameter.PAN).toString();
						if (last4 == null)
						{
							if (outputPan == null){

								wrapper.toaster("Unable To Fetch The Card No. Please Make Payment And Contact Customer Care in Case of Transaction Failure.");

							}else{
								last4 = outputPan.substring(outputPan.length() - 4);
							}
						}

						if(outputPan != null){
							outputPanSet(outputPan);
						}
						String name = null;
						if (data.get(Parameter.CardHolderName) != null)
							name = data.get(Parameter.CardHolderName).toString().replace("/", "").trim();
						wrapper.setName(name);

						String track = null;
						if (data.get(Parameter.EncryptedTrack) != null)
							track = data.get(Parameter.EncryptedTrack).toString().trim();
						wrapper.setTrack2(track);

						String trackksn = null;
						if (data.get(Parameter.KSN) != null)
							trackksn = data.get(Parameter.KSN).toString().trim();
						wrapper.setTrackksn(trackksn);

						wrapper.setPosEntryMode("021");

						wrapper.toaster("Card Read Successfully");
						startTransactionCommandStack.clear();
						// The card goes to the gateway once this text is answered, so that no
						// command of the PIN chain goes out while the text's exchange is open.
						riControl = Variables.MSR_DATA_READ;
						executeCommand(Command.DisplayText, deviceResponseHandler);
					} else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
						String cardTYPE = (String) data.get(Parameter.ApplicationLabel);
						String AID = (String) data.get(Parameter.ApplicationIdentifier);
						initializeEMVParams(cardTYPE,AID);
						// Single application: KeyPadControl and EMVFinalApplicationSelection are
						// dropped, leaving EMVTransactionData on top. It goes out with the
						// parameters just chosen.
						startTransactionCommandStack.pop();
						startTransactionCommandStack.pop();
						executeCommand(startTransactionCommandStack.peek(), deviceResponseHandler);
					} else if (responseType == ResponseType.LIST_OF_AIDS) {
						aidLabels.clear();
						List<ApplicationIdentifier> listOfAids = (List<ApplicationIdentifier>) data.get(Parameter.ListOfApplicationIdentifiers);
						returnedListOfAids = listOfAids;
						int aidsLength = listOfAids.size();
						for (int i = 0; i < aidsLength; i++) {
								// The label is the second comma field of each entry's toString.
								String[] aidDetails = (listOfAids.get(i)).toString().split(",");
								aidLabels.add(aidDetails[1]);
						}
						wrapper.selectApplication(aidLabels);
						// KeyPadControl is popped, so EMVFinalApplicationSelection waits on top
						// until emvApplication sends it.
						startTransactionCommandStack.pop();
					}
					// Busy is released after any start reply, so the user can pick an application.
					// For a single-application card, EMVTransactionData is still in flight at this
					// point.
					setBusy(false);
					break;

				case EMVFinalApplicationSelection:
					String AID = (String) data.get(Parameter.ApplicationIdentifier);
					// The label comes from the choice made through emvApplication and the AID from
					// the reply. Popping leaves EMVTransactionData as the next command to send.
					initializeEMVParams(aidLabels.get(appIndex),AID);
					startTransactionCommandStack.pop();
					executeCommand(startTransactionCommandStack.peek(), deviceResponseHandler);
					break;

				case EMVTransactionData:
					// The AID list is no longer needed once transaction data arrives.
					returnedListOfAids = null;
					if (data.get(Parameter.ApplicationPreferredName) != null && !data.get(Parameter.ApplicationPreferredName).toString().trim().equals("")) {
						wrapper.toaster(data.get(Parameter.ApplicationPreferredName).toString().trim() + " Application Selected");
					} else {
						if (data.get(Parameter.ApplicationLabel) != null && !data.get(Parameter.ApplicationLabel).toString().trim().equals("")) {
							wrapper.toaster(data.get(Parameter.ApplicationLabel).toString().trim() + " Application Selected");
						}
					}
					// Only a cryptogram information value of "80" or "82" continues to the card
					// read. Any other value declines, confirms and stops.
					if ((data.get(Parameter.CryptogramInformationData) != null && data.get(Parameter.CryptogramInformationData).toString().equals("80"))
							|| (data.get(Parameter.CryptogramInformationData) != null && data.get(Parameter.CryptogramInformationData).toString().equals("82"))) {

						if (data.get(Parameter.CardholderVerificationMethodResult) != null) {
							wrapper.setSignatureCard(CheckCardType.check(data
									.get(Parameter.CardholderVerificationMethodResult)
									.toString().toUpperCase(Locale.getDefault())));
						}

						if (data.get(Parameter.CardHolderName) != null)
							wrapper.setName(data.get(Parameter.CardHolderName).toString().replace("/", "").trim());

						// The expiry keeps its first four characters.
						if (data.get(Parameter.ApplicationExpirationDate) != null)
							wrapper.setExpdate(data.get(Parameter.ApplicationExpirationDate).toString().substring(0,4));

						String emvPan;
						if (data.get(Parameter.PAN) != null)
						{
							// Everything from the first F on is dropped, e.g. "1234567890123456F"
							// gives the 16 digits.
							emvPan = (data.get(Parameter.PAN)).toString().split("F")[0].trim();

							outputPanSet(emvPan);

						}

						String tlv ="";
						String AID1 ="";
						if (data.get(Parameter.ApplicationIdentifier)!=null)
							AID1 = (data.get(Parameter.ApplicationIdentifier)).toString();
						// Values printed as "null," become empty, e.g. "9F03|null, 5F2A|..."
						// becomes "9F03|, 5F2A|...".
						tlv = getTagMap(data).replaceAll("null,", ",");

						if(!(AID1 == null))
						{
							// Only these AID prefixes keep the tag string for a later completion
							// error or decline.
							if((AID1.contains("A000000025"))||(AID1.contains("A000000524"))||(AID1.contains("A000000152")))
							{
								completeTlvData = tlv;
							}

						}

						wrapper.setTlv(tlv); 
						tlv = null;
						// The read is handed to the Wrapper here, and the start stack is cleared
						// after both branches.
						wrapper.setPosEntryMode("051");
						wrapper.completeCardRead(wrapper);
						wrapper.toaster("Card Read Successfully");

					} else {
						wrapper.setStatus(false);
						wrapper.completeConfirm(wrapper);
						RI.lockDisplay(1500);
						wrapper.toaster("Declined");
						startTransactionCommandStack.clear();
						executeCommand(Command.EMVTransactionStop, deviceResponseHandler);
					}
					startTransactionCommandStack.clear();
					break;
				case EMVCompleteTransaction:
					// On success, cryptogram information "40" approves and passes the cryptogram
					// as the certificate. Any other value declines and reports the saved tags with
					// E1. A non-success code changes no status. The stop under this entry is sent
					// either way.
					if (data.get(Parameter.ResponseCode) == ResponseCode.Success) {
						if (data.get(Parameter.CryptogramInformationData) != null
								&& data.get(Parameter.CryptogramInformationData).toString().equals("40")) {
							wrapper.setStatus(true);
							wrapper.setTransactionCertificate(data.get(Parameter.ApplicationCryptogram) != null
									? data.get(Parameter.ApplicationCryptogram).toString()
									: "");
						} else {
							wrapper.setStatus(false);
							RI.lockDisplay(1500);
							wrapper.toaster("Declined");
							wrapper.setCompleteTransactionTlvMap(
									completeTlvData + ",responseCode|E1");
						}
						completeTlvData = null;
					}
					wrapper.completeConfirm(wrapper);
					completeTransactionCommandStack.pop();
					executeCommand(completeTransactionCommandStack.peek(), deviceResponseHandler);
					break;
				case EMVTransactionStop:
					// After any stop the reader counts as configured, so later transactions skip
					// the four configuration commands until re-initialization or a disconnection
					// clears the flag.
					configured = true;
					RI.lockDisplay(1500);
					completeTransactionCommandStack.clear();
					startTransactionCommandStack.clear();
					// A stop during a key load ends the load, and with it the busy flag the load holds.
					if (!loadEMVParamsStack.isEmpty()) {
						setBusy(false);
					}
					loadEMVParamsStack.clear();
					break;
				case DisplayControl:
					// Display chain: clear screen, then back light, then beep, with each reply
					// sending the next command.
					if(riControl.equals("Clear Screen")){
						riControl = "Enable Back Light";
						executeCommand(Command.DisplayControl,deviceResponseHandler);
					}else if(riControl.equals("Enable Back Light")){
						riControl = "Generate Beep Sound";
						executeCommand(Command.GenerateBeep,deviceResponseHandler);
					}
					break;

				case DisplayText:
					// Amount text, then prompt text, then the PIN prompt. After a swipe, the card
					// read completes here instead.
					if(riControl.equals("AMOUNT ")){
						riControl = "PRESS ENTER TO";
						executeCommand(Command.DisplayText,deviceResponseHandler);
					}else if(riControl.equals("PRESS ENTER TO")){
						riControl = "";
						executeCommand(Command.KeyPadControl,deviceResponseHandler);
					}else if(riControl.equals(Variables.MSR_DATA_READ)){
						wrapper.completeCardRead(wrapper);
					}
					break;
				case KeyPadControl: 
					// The PIN block and KSN go to the Wrapper, which is then handed the result. A
					// stop ends the reader's transaction.
					if (data.get(Parameter.EncryptedIsoPinBlock) != null)
						wrapper.setPin(data.get(Parameter.EncryptedIsoPinBlock).toString());

					if (data.get(Parameter.KSN) != null)
						wrapper.setPinksn(data.get(Parameter.KSN).toString());
					wrapper.returnPin(wrapper);
					executeCommand(Command.EMVTransactionStop, deviceResponseHandler);
					break;
				default:
					// Generic advance for replies without a case of their own, such as the
					// configuration and clear or submit AID commands. It pops the top, sends the
					// next entry, and releases busy once the load stack is empty.
					if (!startTransactionCommandStack.isEmpty()) {
						startTransactionCommandStack.pop();
						if (!(startTransactionCommandStack.isEmpty()))
							executeCommand(startTransactionCommandStack.peek(), deviceResponseHandler);
					}
					if (!loadEMVParamsStack.isEmpty()) {
						loadEMVParamsStack.pop();
						if (!(loadEMVParamsStack.isEmpty()))
							executeCommand(loadEMVParamsStack.peek(), deviceResponseHandler);
						else
							setBusy(false);
					}
					break;
				}
			}
		}
	}
}
