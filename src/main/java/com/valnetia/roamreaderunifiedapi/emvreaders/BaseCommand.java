package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * A command sent to a reader, with the reading of the progress codes the reader sends while it
 * runs.
 */
abstract class BaseCommand {

    public abstract Command getCommand();

    /**
     * The progress data starts with a two-byte code: C001 card inserted, C002 swipe detected,
     * C004 bad swipe, C005 chip error (swipe instead). Any other code, e.g. C003 (PIN entry), is
     * Unknown; the caller passes the raw hex along with it.
     */
    ProgressMessage parseProgressMessage(String progressHex) {
        String code = progressHex == null || progressHex.length() < 4 ? "" : progressHex.substring(0, 4).toLowerCase();
        switch (code) {
            case "c001":
                return ProgressMessage.CardInserted;
            case "c002":
                return ProgressMessage.SwipeDetected;
            case "c004":
                return ProgressMessage.SwipeErrorReswipeMagStripe;
            case "c005":
                return ProgressMessage.ICCErrorSwipeCard;
            default:
                return ProgressMessage.Unknown;
        }
    }
}
