/*
 * Static constants shared within the package: terminal display texts and layout numbers, key alias
 * strings, card application ID prefixes and card scheme names, plus a helper that pads display
 * text with spaces.
 */
package galritro;

/**
 * Protected constants are visible only to classes in galritro and to subclasses.
 */
public class Variables {

	protected static final String CLEAR_SCREEN = "Clear Screen";
	protected static final String ENABLE_BACK_LIGHT = "Enable Back Light";
	protected static final String GENERATE_BEEP_SOUND = "Generate Beep Sound";
	protected static final String MSR_MESSAGE1_PIN_PROMPT = "AMOUNT ";
	protected static final String AMOUNT_EXCEEDED_7DIGITS = "AMOUNT:              ";
	protected static final String MSR_MESSAGE2_PIN_PROMPT = "PRESS ENTER TO";
	/**
	 * Built once when the class loads, which works because createSpaces is static; the result has
	 * 19 + 23 + 16 + 5 + 19 = 82 characters.
	 */
	protected static final String MSR_DATA_READ = new StringBuilder()
			.append("SWIPED SUCCESSFULLY").append(createSpaces(23))
			.append("PRESS ANY KEY TO").append(createSpaces(5)).append("EXIT TO HOME SCREEN").toString();
	protected static final String IND_CURRENCY = "INR ";
	protected static final int RI_LCD_COUNT = 9;
	protected static final int RI_LCD_ROW1 = 1;
	protected static final int RI_LCD_ROW3 = 3;
	protected static final int RI_LCD_COL1 = 1;
	protected static final String DONGLE_KEY_ALIAS_STRING = ",dongleKeyAlias|";

	protected static final String ROAM_KEY_ALIAS = "ROAM1";

	// CARD AIDS
	protected static final String AMEX_AID = "A000000025";
	protected static final String RUPAY_AID = "A000000524";
	protected static final String DINERS_AID = "A000000152";
	protected static final String MASTER_MAESTRO_AID = "A000000004";
	protected static final String VISA_AID = "A000000003";
	protected static final String JCB_AID = "A000000065";
	// AID END

	// CARD SCHEMES
	protected static final String AMEX = "AMERICAN EXPRESS";
	protected static final String RUPAY = "RUPAY";
	protected static final String DINERS = "DINERS";
	protected static final String MASTER_CARD = "MASTERCARD";
	protected static final String MAESTRO = "MAESTRO";
	protected static final String VISA = "VISA";
	protected static final String JCB = "JCB";
	// SCHEMES END

	/*
	 * Returns a string made of the given number of spaces.
	 */
	public static String createSpaces(int number) {
		// The loop starts at 1, so a count of zero or less returns an empty string; each pass
		// builds a new string, so cost grows with the count.
		String extraSpace = "";
		for (int i = 1; i <= number; i++) {
			extraSpace += " ";
		}
		return extraSpace;
	}

}
