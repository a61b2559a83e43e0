package wrapperutils;

import com.landicorp.util.StringUtil;

import java.math.BigDecimal;
import java.util.logging.Level;

/**
 * Turns a comma-separated payment string into the total in hundredths, written as digits without a
 * decimal point, e.g. 12.5 gives "1250".
 */
public class CalculateAmount {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(CalculateAmount.class.getName());

    private CalculateAmount() {
    }

    /**
     * Takes one field, or four in the order amount, discount, tip, discount type. Empty, "null" or
     * unsupported input gives a zero total, which is rejected below.
     */
    public static String finalAmount(String amount) throws NumberFormatException, ArithmeticException, NullPointerException {
        // One flag per field, cleared below when that field is empty or "null".
        char[] combo = new char[]{'1', '1', '1', '1'};
        Double finalAmount = 0.0;
        try {
            // split drops trailing empty fields, so "10,,," becomes one field and "10,,5," three.
            // An empty last field must be sent as "null" to stay on the four-field path.
            String[] amountList = amount.split(",");

            /*
            * Parsing amount
            * Check for the length = 1
            * Length = 1 means only the main payment amount is passed
            */

            if (amountList.length == 1 && !amountList[0].trim().equals("null") && !amountList[0].trim().equals("")) {
                finalAmount = Double.valueOf(amountList[0].trim());

                /*
                * Else length = 4
                * Length = 4 means all 4 string values are being passed
                * Check for null values and reassign the combination to '0'
                * If the length is not 1 or 4, finalAmount = 0.0
                */
            } else if (amountList.length == 4) {

                if ("null".equals(amountList[0].trim()) || amountList[0].trim().length() == 0) {
                    combo[0] = '0';
                }
                if ("null".equals(amountList[1].trim()) || amountList[1].trim().length() == 0) {
                    combo[1] = '0';
                }
                if ("null".equals(amountList[2].trim()) || amountList[2].trim().length() == 0) {
                    combo[2] = '0';
                }
                if ("null".equals(amountList[3].trim()) || amountList[3].trim().length() == 0) {
                    combo[3] = '0';
                }

                if (!StringUtil.isNumber(amountList[0])) {
                    throw new ArithmeticException("The main amount/tip amount contains non-numeric characters");
                }
                /*
                * The four fields (main amount, discount, tip, discount type) give a 4 digit combination,
                * 1 for a given value and 0 for a missing one, e.g. "1111" is parsed to 1111.
                * Only the combinations 1111, 1101, 1010 and 1000 are calculated; any other gives 0.0.
                * A discount type of "1" means the discount is a percentage, otherwise a flat amount.
                */
                int finalCombo = Integer.parseInt(new String(combo));
                switch (finalCombo) {
                    case 1111:
                        Double amnt = Double.valueOf(amountList[0].trim());
                        Double discount = Double.valueOf(amountList[1].trim());
                        Double tip = Double.valueOf(amountList[2].trim());
                        // Compared untrimmed, so " 1" is treated as a flat discount.
                        if (amountList[3].equals("1")) {
                            // E.g. amount 20, discount 10 and tip 2 give 20 * 0.9 + 2 = 20.0.
                            finalAmount = ((amnt * (1 - (discount / 100))) + tip);
                        } else {
                            // A discount larger than amount plus tip gives a negative total, and
                            // its minus sign stays in the result.
                            finalAmount = ((amnt + tip) - discount);
                        }
                        break;

                    case 1101:
                        Double amnt3 = Double.valueOf(amountList[0].trim());
                        Double discount3 = Double.valueOf(amountList[1].trim());
                        if (amountList[3].equals("1")) {
                            finalAmount = (amnt3 * (1 - (discount3 / 100)));
                        } else {
                            finalAmount = (amnt3 - discount3);
                        }
                        break;
                    case 1010:
                        Double amnt4 = Double.valueOf(amountList[0].trim());
                        Double tip4 = Double.valueOf(amountList[2].trim());
                        finalAmount = (amnt4 + tip4);
                        break;
                    case 1000:
                        finalAmount = Double.valueOf(amountList[0].trim());
                        break;
                    default:
                        finalAmount = 0.0;
                }
            }

            /*  Rounding off the final amount to 2 decimal places */
            finalAmount = Math.round((finalAmount) * 100.0) / 100.0;

            // Totals below 0.005 have rounded to zero and are rejected here as well.
            if (0.0 == finalAmount) {
                throw new ArithmeticException("The total amount is zero. Invalid amount.");
            }

            /*
            * The final amount is split at the decimal point
            * strAmnt[0] - Integer part of the finalAmount
            * strAmnt[1] - Decimal part
            */

            BigDecimal plainAmount = BigDecimal.valueOf(finalAmount);
            String[] strAmnt = plainAmount.setScale(Math.max(1, plainAmount.scale())).toPlainString().split("\\.");
            String totalAmount;
            // After the rounding above, 12.0 prints as "12.0" and becomes "1200".
            switch (strAmnt[1].length()) {

                //Handles a zero for a single digit float
                case 1:
                    totalAmount = strAmnt[0] + strAmnt[1] + "0";
                    break;

                //Float with two digits after the decimal is displayed as is
                case 2:
                    totalAmount = strAmnt[0] + strAmnt[1];
                    break;

                default:
                    //Round off the decimal part to two digits when it has three or more
                    if (Character.getNumericValue(strAmnt[1].charAt(2)) >= 5) {
                        // E.g. a decimal part "236" gives 23 + 1, so "1.236" becomes "124".
                        totalAmount = strAmnt[0] + Integer.toString((1 + Integer.parseInt(strAmnt[1].substring(0, 2))));
                    } else {
                        totalAmount = strAmnt[0] + strAmnt[1].substring(0, 2);
                    }
                    break;
            }

            return totalAmount;

        } catch (ArithmeticException e) {
            LOG.log(Level.SEVERE, new StringBuilder().append("Arithmetic Exception is caught. The exception is: ").append(e).toString());
            // Arithmetic and number-format failures are logged and rethrown unchanged.
            throw e;
        } catch (NumberFormatException e) {
            LOG.log(Level.SEVERE, new StringBuilder().append("NumberFormatException is caught. The exception is: ").append(e).toString());
            throw e;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, new StringBuilder().append("Exception is caught. The exception is: ").append(e).toString());
            // Any other failure, such as a null amount, becomes a NullPointerException carrying
            // only the original message.
            throw new NullPointerException(new StringBuilder().append("Exception caught: ").append(e.getMessage()).toString());
        }
    }
}
