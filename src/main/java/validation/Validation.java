package validation;

/**
 * Each method returns true when a value is missing and false when every checked value is present.
 */
public class Validation {

	/**
	 * Checks whether input is empty or not
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isEmpty(String input) {
		// Starts as empty. Only a non-null value with non-blank text other than "null" (any case)
		// clears it. For example, "  " and "NULL" give true, and " a " gives false.
		boolean validateFlag = true;
		if (input != null && !("null".equalsIgnoreCase(input)) && input.trim().length() > 0) {
			validateFlag = false;
		}
		return validateFlag;
	}

	/**
	 * This method is used to perform validations for fetching MID and TID
	 * 
	 * @param uuid
	 * @param url
	 * @return
	 */
	public static boolean validateFetchMIDTIDRq(String uuid, String url) {
		boolean validateFlag = false;
		System.out.println("validateFetchMIDTIDRq fetch mid tid request");
		// The uuid is checked before the url, and the first empty one returns true at once. The
		// log line records which check ran.
		validateFlag = isEmpty(uuid);
		System.out.println("validateFetchMIDTIDRq uuid ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}

		validateFlag = isEmpty(url);
		System.out.println("validateFetchMIDTIDRq url ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}

		return validateFlag;
	}

	/**
	 * This method is used to perform validations for fetching merchant profile
	 * details
	 * 
	 * @param uuid
	 * @param umid
	 * @param utid
	 * @param url
	 * @return
	 */
	public static boolean validateMerchantProfileReq(String uuid, String umid, String utid, String url) {
		boolean validateFlag = false;
		// Checks umid and then url, returning true at the first empty one.
		validateFlag = isEmpty(umid);
		System.out.println("validateMerchantProfileReq mid ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}
		validateFlag = isEmpty(url);
		System.out.println("validateMerchantProfileReq url ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}

		return validateFlag;
	}

	/**
	 * This method is used to validate the request data, MID and TID
	 * 
	 * @param data
	 * @param mid
	 * @param tid
	 * @return
	 */
	public static boolean validateRequest(String data, String mid, String tid) {
		boolean validateFlag = false;
		// Checks data, then mid, then tid, and stops at the first one that is empty.
		validateFlag = isEmpty(data);
		System.out.println("validateRequest data ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}

		validateFlag = isEmpty(mid);
		System.out.println("validateRequest mid ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}
		validateFlag = isEmpty(tid);
		System.out.println("validateRequest tid ===>" + validateFlag);
		if (validateFlag) {
			return validateFlag;
		}
		return validateFlag;
	}

}
