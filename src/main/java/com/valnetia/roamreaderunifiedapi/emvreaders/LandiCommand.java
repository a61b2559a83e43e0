/*
 * Sends one hex command to a Landi reader through CommunicationManagerBase and routes the
 * library's asynchronous callbacks to a CommandCallback. send checks the connection, reports the
 * outgoing hex through onCaseSent, converts it to bytes and passes this object to exchangeData as
 * the listener. Response, timeout, progress and error events then forward to the callback that
 * sendBytes stored.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

/**
 * This class represents a command specific to Landi Devices
 */
class LandiCommand extends BaseCommand implements CommunicationCallBack {

    /**
     * Wraps one hex command string and routes the library's callbacks to a CommandCallback.
     */
    private Command command;
    private String data;
    private CommandCallback callback;
    /**
     * The only constructor always overwrites this value, so 20000 never survives construction; 30
     * seconds becomes 30000 ms.
     */
    private int timeoutMillis = 20000;

    LandiCommand(Command command, String data, int timeoutSeconds) {
        this.command = command;
        this.data = data;
        this.timeoutMillis = timeoutSeconds * 1000;
    }

    void send(CommunicationManagerBase commManager, String deviceIdentifier,CommandCallback callback) {

        // A null data string makes send do nothing, and no callback of any kind fires.
        if (null != data) {
            if (commManager.isConnected())
                sendHexCommand(data,commManager,callback);
            else
                callback.onError(getCommand(), ErrorCode.CardReaderNotConnected,"",null);
        }
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void onError(int errorCodeId, String errorMessage) {
        callback.onError(getCommand(), ErrorCode.getEnum(errorCodeId),errorMessage,null);
    }

    @Override
    public void onReceive(byte[] response) {
        try {
            LandiResponse rpResponse = new LandiResponse(response);
            if (rpResponse.isSuccess()) {
                callback.onSuccess(getCommand(), rpResponse.getData());
            } else {
                callback.onError(getCommand(), rpResponse.getErrorCode(),
                        "Error Message: " + rpResponse.getErrorMessage(), rpResponse.getData());
            }
        } catch (Exception e) {
            LogUtils.write("LandiCommand", e);
            // Any exception while parsing or dispatching is logged and reported as
            // InvalidCommandResponse with no data.
            callback.onError(getCommand(), ErrorCode.InvalidCommandResponse,
                    "received empty response",null);
        }
    }

    @Override
    public void onSendOK() {
        LogUtils.write("LandiCommand", "Send OK");
    }

    @Override
    public void onTimeout() {
        callback.onCaseTimeout(getCommand(),"Timeout exceeded");
    }

    private void sendBytes(List<Byte> command,CommunicationManagerBase commManager, CommandCallback callback) {

        // Returns silently, after onCaseSent has already been reported.
        if (commManager == null)
            return;

        // Stored before exchangeData so that the listener methods on this object can reach the
        // caller when events arrive.
        this.callback = callback;
        if (commManager.exchangeData(command, timeoutMillis, this) != 0) {

            // A non-zero return from exchangeData is reported only as a DeviceBusy toast, so the
            // caller gets no onError for it.
            this.callback.onToast(this.command, ProgressMessage.DeviceBusy,null);
        }
    }

    private void sendHexCommand(String command,CommunicationManagerBase commManager, CommandCallback callback) {

        callback.onCaseSent(getCommand(), command);
        // Spaces are removed before conversion, so "FF 04 00" and "FF0400" send the same bytes.
        sendBytes(HexUtils.hexToByteList(command.replaceAll(" ","")),commManager, callback);

    }

    @Override
    public String toString()
    {
        return command.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LandiCommand other = (LandiCommand) obj;
        // Equality looks only at the Command constant, so two instances carrying different hex
        // data compare equal.
        if (getCommand() != other.getCommand())
            return false;

        return true;
    }

    @Override
    public void onProgress(byte[] progressData) {
        // Progress bytes are hex-encoded, logged, and passed both to parseProgressMessage and as
        // raw text to the toast.
        String xml = HexUtils.bytesToHex(progressData);
        LogUtils.write("LandiCommand", "onProgress: " + xml);
        callback.onToast(command, parseProgressMessage(xml), xml);
    }
}
