package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * What a LandiCommand reports: sent, timed out, progress, the reply's data on status 9000, or an
 * error with the reply's data if any.
 */
interface CommandCallback {

    void onCaseSent(Command command, String message);

    void onCaseTimeout(Command command, String message);

    void onToast(Command command, ProgressMessage progressMessage, String message);

    void onSuccess(Command command, byte[] result);

    void onError(Command command, ErrorCode errorCode, String message, byte[] response);
}
