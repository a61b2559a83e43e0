/*
 * Checks what LandiReader sends for an EMV start and how it reads the reader's reply, using a Link
 * swapped into the singleton reader's mCommManager field. Link records each outgoing byte list as
 * upper-case hex. When a reply is queued, it answers through the callback before exchangeData
 * returns, so the reader handles the answer inside sendCommand. Every map the reader hands to the
 * handler lands in responses, in order. The field is cleared after each test because the reader
 * instance is shared.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** What LandiReader puts on the wire for an EMV step, and how it reads the reader's reply. */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderTest {

    private final Link link = new Link();
    /**
     * Collects the maps passed to onResponse in arrival order, so responses.get(0) is the reader's
     * first answer.
     */
    private final List<Map<Parameter, Object>> responses = new ArrayList<>();
    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        @Override
        public void onResponse(Map<Parameter, Object> data) {
            responses.add(data);
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
        }
    };
    private LandiReader reader;

    @Before
    public void reader() {
        // getInstance returns one shared instance. Putting the link in here, and taking it out in
        // unlink(), keeps each test from seeing another's traffic.
        reader = (LandiReader) RP750XDeviceManager.getInstance();
        reader.mCommManager = link;
    }

    @After
    public void unlink() {
        reader.mCommManager = null;
    }

    /**
     * Builds EMVStartTransaction input with every mapped field present. CardHolderName is included
     * too, though the expected frame in the first test carries no tag for it.
     */
    private Map<Parameter, Object> startMap() {
        Map<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, Command.EMVStartTransaction);
        input.put(Parameter.TransactionType, "00");
        input.put(Parameter.AmountAuthorizedNumeric, "000000001250");
        input.put(Parameter.TransactionCurrencyCode, "0356");
        input.put(Parameter.TransactionDate, "250101");
        input.put(Parameter.TerminalConfiguration, "03");
        input.put(Parameter.CardHolderName, "4A4F484E");
        return input;
    }

    @Test
    public void startTransactionSendsTheMappedInputsAsTlv() {
        reader.sendCommand(startMap(), handler);

        // The TLVs are 9C (3 bytes), 9F02 (9), 5F2A (5), 9A (5) and DF10 (4), which total 26
        // bytes. That is the 1A ending the header. Each TLV is a tag, a one-byte length and the
        // value copied from the input map. No reply is queued, so the handler gets nothing here.
        assertEquals("FF811000001A" + "9C0100" + "9F0206000000001250" + "5F2A020356" + "9A03250101" + "DF100103" + "00",
                link.sent.get(0));
    }

    @Test
    public void missingMandatoryInputIsRefusedWithoutSending() {
        Map<Parameter, Object> input = startMap();
        // Without the amount, the reader must refuse before sending anything and report the error
        // through the handler.
        input.remove(Parameter.AmountAuthorizedNumeric);

        reader.sendCommand(input, handler);

        assertTrue(link.sent.isEmpty());
        assertEquals(ErrorCode.MISSING_MANDATORY_PARAMETERS, responses.get(0).get(Parameter.ErrorCode));
    }

    @Test
    public void amountDolReplyIsReadIntoParameters() {
        // Sets which fields the reader expects in the amount DOL reply, and in what order. The
        // reply is read field by field in this order.
        reader.setExpectedAmountDOL(Arrays.asList(Parameter.PAN, Parameter.CardHolderName, Parameter.CVMOUTresult,
                Parameter.ApplicationIdentifier, Parameter.AmountAuthorizedNumeric));
        String name = "DOE/JOHN                  ";
        // In this reply, the CVM result and the AID each follow a two-byte length (0003, 0007).
        // PAN, name and amount have none. The closing 9000 is the success status word.
        link.replies.add("00" + "4761739001010010FFFF" + ascii(name) + "00031E0300" + "0007A0000000031010"
                + "000000001250" + "9000");
        // Answers the second command, which the reader sends after reading the amount DOL reply.
        link.replies.add("00" + "9000");

        reader.sendCommand(startMap(), handler);

        // The follow-up command goes out only after the first reply is read, so it is the second
        // entry in sent.
        assertEquals("FF84000000", link.sent.get(1));
        Map<Parameter, Object> data = responses.get(0);
        assertEquals(Command.EMVStartTransaction, data.get(Parameter.Command));
        assertEquals(ResponseCode.Success, data.get(Parameter.ResponseCode));
        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, data.get(Parameter.ResponseType));
        assertEquals(CardType.ContactEMV, data.get(Parameter.CardType));
        assertEquals("4761739001010010FFFF", data.get(Parameter.PAN));
        // The name comes back with its trailing spaces intact, as it was in the reply.
        assertEquals(name, data.get(Parameter.CardHolderName));
        assertEquals("1E0300", data.get(Parameter.CVMOUTresult));
        assertEquals("A0000000031010", data.get(Parameter.ApplicationIdentifier));
        assertEquals("000000001250", data.get(Parameter.AmountAuthorizedNumeric));
    }

    /**
     * Hex-encodes each char as two upper-case digits. This works because the text is ASCII, so
     * each char fits one byte.
     */
    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /** A connected link that records each request and answers with the next queued reply. */
    private static class Link extends CommunicationManagerBase {
        final List<String> sent = new ArrayList<>();
        final ArrayDeque<String> replies = new ArrayDeque<>();

        @Override
        public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callBack) {
            // Unboxes the List<Byte> the reader passes into a byte array so HexUtils can encode
            // it.
            byte[] bytes = new byte[data.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = data.get(i);
            }
            // Upper-cased so the expected strings can be written in capitals whatever case
            // bytesToHex produces.
            sent.add(HexUtils.bytesToHex(bytes).toUpperCase());
            // With no reply queued, no callback fires, so sendCommand returns without a response.
            if (!replies.isEmpty()) {
                callBack.onReceive(HexUtils.convertHexToByteArray(replies.poll()));
            }
            return 0;
        }

        @Override
        public boolean isConnected() {
            // Always reports a connection, so the reader goes ahead and sends.
            return true;
        }

        @Override public int openDevice(String id) { return 0; }
        @Override public int openDevice(String id, CommParameter p) { return 0; }
        @Override public int openDevice(String id, CommParameter p, CommunicationCallBack cb, CommunicationMode m) { return 0; }
        @Override public int openDevice(String id, CommunicationCallBack cb) { return 0; }
        @Override public int openDevice(String id, CommunicationCallBack cb, CommunicationMode m) { return 0; }
        @Override public int openDeviceWithSetpin(String id, String pin, CommunicationCallBack cb) { return 0; }
        @Override public int openDeviceWithSetpin(String id, String pin, CommunicationCallBack cb, CommunicationMode m) { return 0; }
        @Override public int exchangeData(List<Byte> data, long timeout) { return 0; }
        @Override public void closeDevice() { }
        @Override public void closeResource() { }
        @Override public int cancelExchange() { return 0; }
        @Override public boolean calibrateCommParameter(String url, CalibrateParamCallback cb) { return false; }
        @Override public void stopCalibrate() { }
        @Override public void downLoad(String path, DownloadCallback cb) { }
        @Override public void newDownload(String path, DownloadCallback cb) { }
        @Override public void cancelDownload() { }
        @Override public void breakOpenProcess() { }
    }
}
