/*
 * Returns false when the string's second character is 1, 2 or 4, else true.
 */
package galritro;

public class CheckCardType {

	public static boolean check(String cvmResult) {
    	char checkHex = cvmResult.charAt(1);
    	
    	if (('1' == checkHex)  // Cash
    		|| ('2' == checkHex) // Goods
    		|| ('4' == checkHex) // Refund
    	) {
    		return false;
    	} else {
    		return true;
    	}
	}
}
