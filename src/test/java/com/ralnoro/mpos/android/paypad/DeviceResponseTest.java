/*
 * Checks how the DeviceResponse singleton turns a framed device reply into a PayPadResponse for
 * its registered listener. Each test builds a frame with reply(), feeds it through parse(), and
 * then reads the response the listener stored. The three cases are a success frame, a failure
 * frame and a frame whose checksum does not match.
 */
package com.ralnoro.mpos.android.paypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.FailureResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Before;
import org.junit.Test;

public class DeviceResponseTest {

	/**
	 * Set by the listener registered in listen(). The assertions read it right after parse
	 * returns, so they rely on the response arriving during parseResponse.
	 */
	private PayPadResponse received;

	@Before
	public void listen() {
		DeviceResponse.getInstance().registerCallbackResponse(new IPaypadListener() {
			@Override public void processRequest(IRequest request) {}
			@Override public void processResponse(PayPadResponse response) { received = response; }
		});
	}

	/** A device reply: 83 | LEN(2) | CMD(2) | CAT | payload | CRC32(4), all big-endian. */
	public static byte[] reply(int cmd, int category, String payload) {
		byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The length counts CMD (2 bytes), CAT (1 byte) and the payload, but not the start byte,
		// the length field or the CRC. For example, payload "12" gives 3 + 2 = 5.
		int length = 3 + data.length;
		frame.write(0x83);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this line writes the high
		// byte and the next line writes the low byte.
		frame.write(length >> 8);
		frame.write(length);
		frame.write(cmd >> 8);
		frame.write(cmd);
		frame.write(category);
		frame.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		// The checksum covers every byte written so far, including the 0x83 start byte and the
		// length field.
		crc.update(frame.toByteArray());
		long value = crc.getValue();
		// Writes the CRC as four bytes, shifting 24, 16, 8 and 0 bits, so the most significant
		// byte goes first.
		for (int shift = 24; shift >= 0; shift -= 8) {
			frame.write((int) (value >> shift));
		}
		return frame.toByteArray();
	}

	private void parse(byte[] frame) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(frame.length);
		buffer.append(frame, 0, frame.length);
		DeviceResponse.getInstance().parseResponse(buffer);
	}

	@Test
	public void successFrameBecomesItsResponseObject() {
		parse(reply(0x0001, 0x80, "KT-PAYPAD|(01)08908003800028(21)123456789|1.0.7|B2"));

		assertEquals(RequestType.GET_DEVICEINFO, received.getRequestType());
		assertEquals("SuccessResponse", received.getCategory());
		DeviceInfoResponse info = (DeviceInfoResponse) received.getResponseObj();
		assertEquals("KT0028123456789", info.getSerialNum());
		assertEquals("1.0.7", info.getFirmwareVersion());
	}

	@Test
	public void failureFrameBecomesFailureResponseWithItsCode() {
		parse(reply(0x2E01, 0x01, "12"));

		assertEquals(RequestType.READ_ALL, received.getRequestType());
		assertEquals("FailureResponse", received.getCategory());
		assertEquals(12, ((FailureResponse) received.getResponseObj()).getFailureCode());
	}

	@Test
	public void frameWithBadCrcIsReportedAsCode99() {
		byte[] frame = reply(0x0001, 0x80, "KT|x|1|2");
		// Flips the lowest bit of the last CRC byte, so the checksum no longer matches the frame
		// it closes.
		frame[frame.length - 1] ^= 1;
		parse(frame);

		// A frame rejected on its checksum gives no request type. It is still delivered as a
		// FailureResponse with code 99.
		assertNull(received.getRequestType());
		assertEquals("FailureResponse", received.getCategory());
		assertEquals(99, ((FailureResponse) received.getResponseObj()).getFailureCode());
	}
}
