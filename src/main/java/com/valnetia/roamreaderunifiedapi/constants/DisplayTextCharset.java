package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character set of text written to the reader's display: EMV L1 is sent as 00, EMV L2 as 01.
 */
public enum DisplayTextCharset {
    EMVL1,
    EMVL2
}
