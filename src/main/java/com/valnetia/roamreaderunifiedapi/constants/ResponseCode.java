package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a command, under Parameter.ResponseCode.
 */
public enum ResponseCode {
    Success,
    Error
}
