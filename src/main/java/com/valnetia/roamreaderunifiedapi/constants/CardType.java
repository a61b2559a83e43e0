package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the card was read, under Parameter.CardType.
 */
public enum CardType {
    ContactEMV,
    ContactlessEMV,
    MagneticStripe
}
