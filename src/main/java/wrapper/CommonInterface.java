package wrapper;

/**
 * Common Interface for controlling the POS Dongle
 *
 */
public interface CommonInterface {

    /**
     * Initialize the dongle.
     */
    public void initializeDongle();

    /**
     * Get the device ID
     */
    public void getDongleID();

    /**
     * @param amountWithCashback
     */
    public void readCard(String amountWithCashback);

    /**
     * @param result
     * @param mid
     * @param tid
     */
    public void confirmTransaction(String result, String mid, String tid);

    /**
     * @param pan
     */
    public void fallback(String pan);

    /**
     * Calls that take no arguments. What each one does is up to the implementing class.
     */
    public void pause();

    public void resume();

    public void destroy();

    public void stopTransaction();

    /**
     * @param emiTenure EMI Tenure
     */
    public void emvApplication(int emiTenure);


    /**
     * @param amount Amount
     */
    public void pinPrompt(String amount);

    /**
     * Wake up Device
     */
    public void dongleWakeUp();

    /**
     * Start Device
     */
    public void startDevice();

    /**
     * Return the Status
     *
     * @param source
     */
    public String returnStatus(String source);

    /**
     * @param keyName
     * @param keyValue
     */
    public void injectKeys(String keyName, String keyValue);

}
