package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Progress reported through DeviceResponseHandler.onProgress while a command runs.
 */
public enum ProgressMessage {
    CommandSent,
    DeviceBusy,
    PleaseInsertCard,
    PleaseRemoveCard,
    CardInserted,
    SwipeDetected,
    WaitingforCardSwipe,
    SwipeErrorReswipeMagStripe,
    ICCErrorSwipeCard,
    /**
     * A reader progress code with no message of its own; the raw code comes with it.
     */
    Unknown
}
