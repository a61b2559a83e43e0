package zenberel;

public class CheckCardType {

	/**
	 * Returns true only when the type character is '3', '5' or 'E'. Short input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean check(String tlv) {
		int pointer = 4;

		// Skip the 4-character header, then two length-prefixed fields.
		// Lengths are hex byte counts, so each byte takes two hex characters.

		String subTlv = tlv.substring(pointer, pointer + 2);
		// For example, a length of "08" moves pointer from 4 to 4+2+16+2 = 24.
		pointer += 2 + Integer.parseInt(subTlv, 16) * 2 + 2; // Integer.parseInt()
																// converts
																// hex to decimal
																// (Base-16 to
																// base-10)
		subTlv = tlv.substring(pointer, pointer + 2);
		pointer += 2 + Integer.parseInt(subTlv, 16) * 2 + 113;
		char checkHex = tlv.charAt(pointer);
		if (('1' == checkHex) // Cash
				|| ('2' == checkHex) // Goods
				|| ('4' == checkHex) // Refund
		) {
			return false;
		} else if (('3' == checkHex) // Cash back
				|| ('5' == checkHex) // Services
				|| ('E' == checkHex) // Debit Credit
		) {
			return true;
		}

		return false;

	}
}
