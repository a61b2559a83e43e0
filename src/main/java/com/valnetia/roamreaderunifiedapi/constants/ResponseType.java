package com.valnetia.roamreaderunifiedapi.constants;

/**
 * What an EMV step's reply holds, read from its first byte; under Parameter.ResponseType.
 */
public enum ResponseType {
    UNKNOWN,
    CONTACT_AMOUNT_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    CONTACTLESS_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL
}
