package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Languages the reader can prompt in, sent as the ISO 639 two-letter code in ASCII hex.
 */
public enum LanguageCode {
    ENGLISH("en");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * Two bytes as four hex digits, e.g. "en" gives 656E.
     */
    public String getISO689CodeInHex() {
        return String.format("%02X%02X", (int) isoCode.charAt(0), (int) isoCode.charAt(1));
    }
}
