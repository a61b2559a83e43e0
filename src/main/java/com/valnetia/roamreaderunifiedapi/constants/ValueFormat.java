package com.valnetia.roamreaderunifiedapi.constants;

/**
 * EMV data formats: a, an, ans (sent as text), b, n and cn (sent as bytes, shown as hex).
 */
public enum ValueFormat {
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    BINARY,
    NUMERIC,
    COMPRESSED_NUMERIC
}
