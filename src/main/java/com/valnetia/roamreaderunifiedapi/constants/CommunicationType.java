package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The link a reader is reached over.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth
}
