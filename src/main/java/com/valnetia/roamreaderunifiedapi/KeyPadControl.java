package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * The reader's PIN pad. The PIN type records which prompt was sent last, so the reply is parsed
 * as a TDES PIN block with KSN or as a master/session PIN block.
 */
public abstract class KeyPadControl {

    public enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN
    }

    private PIN_TYPE pinType;

    public PIN_TYPE getPinType() {
        return pinType;
    }

    public void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    public abstract void setClickFrequency(int duration, int frequency, DeviceResponseHandler handler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode language, String pinBlockFormat,
            String keyLocation, String cardLast4Digits, String macDataToSign,
            boolean clearOnlyLastEnteredNumber, int delayBetweenNumberEntry, DeviceResponseHandler handler);

    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String pinBlockFormat,
            String keyLocation, String cardLast4Digits,
            boolean clearOnlyLastEnteredNumber, int delayBetweenNumberEntry, DeviceResponseHandler handler);
}
