/*
 * Drives RalnoRo over a Robolectric Bluetooth socket. Setup starts BluetoothService, waits for it
 * to connect and registers a listener that queues every response. Tests read the request frames
 * written to the socket and compare them with frames built by withCrc, and feed a reply back
 * through the socket's input. For the USB path, the test records the command codes written to an
 * anonymous UsbSerialPort.
 */
package com.ralnoro.mpos.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ralnoro.android.usbserial.driver.UsbSerialPort;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.BtProtocolPacket;
import com.ralnoro.mpos.android.paypad.DeviceResponseTest;
import com.ralnoro.mpos.android.paypad.PayPadResponse;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.CAPublicKey;
import com.ralnoro.mpos.android.request.DateTimeRequest;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.LoadPublicKeys;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class RalnoRoTest {

	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * Responses the listener receives, in arrival order; tests poll it with a timeout.
	 */
	private final BlockingQueue<PayPadResponse> replies = new LinkedBlockingQueue<>();
	private ServiceController<BluetoothService> service;
	private ShadowBluetoothSocket socket;

	@Before
	public void connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		BluetoothService.btState = false; // the last test's service closed its socket without saying so
		Intent intent = new Intent(app, BluetoothService.class).putExtra("MAC", MAC);
		service = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 5000;
		// The service connects asynchronously, so this polls btState every 10 ms for up to five
		// seconds.
		while (!BluetoothService.btState && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue("BluetoothService did not connect", BluetoothService.btState);

		// The shadow hands every caller the same socket: this is the paypad's end of it.
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));

		// Every response RalnoRo reports goes into replies; requests from the paypad are ignored.
		RalnoRo.getInstance(app).initialize(new IPaypadListener() {
			@Override public void processRequest(IRequest request) {}
			@Override public void processResponse(PayPadResponse response) { replies.add(response); }
		});
	}

	@After
	public void stop() {
		service.destroy();
	}

	/**
	 * Reads one request frame. It starts with a three-byte header whose last two bytes give the
	 * big-endian length of command plus payload, then that many bytes and a four-byte CRC.
	 * readFully blocks until the bytes arrive.
	 */
	private byte[] readFrame() throws IOException {
		DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
		byte[] header = new byte[3];
		in.readFully(header);
		byte[] frame = new byte[3 + ((header[1] & 0xFF) << 8 | (header[2] & 0xFF)) + 4];
		System.arraycopy(header, 0, frame, 0, 3);
		in.readFully(frame, 3, frame.length - 3);
		return frame;
	}

	/**
	 * Appends the CRC32 of body as four big-endian bytes, the way the request frames end.
	 */
	private static byte[] withCrc(byte... body) {
		CRC32 crc = new CRC32();
		crc.update(body);
		long value = crc.getValue();
		byte[] frame = new byte[body.length + 4];
		System.arraycopy(body, 0, frame, 0, body.length);
		for (int i = 0; i < 4; i++) {
			frame[body.length + i] = (byte) (value >> (24 - 8 * i));
		}
		return frame;
	}

	@Test
	public void deviceInfoRequestGoesOutAndItsReplyReachesTheListener() throws Exception {
		RalnoRo.getInstance(null).procesRequest(RequestType.GET_DEVICEINFO, null);
		// 0x82, length 0x0002, then command 0001 with no payload.
		assertArrayEquals(withCrc((byte) 0x82, (byte) 0, (byte) 2, (byte) 0x00, (byte) 0x01), readFrame());

		// The paypad's reply is written into the socket's input side for the service to read.
		socket.getInputStreamFeeder().write(
				DeviceResponseTest.reply(0x0001, 0x80, "KT-PAYPAD|(01)08908003800028(21)123456789|1.0.7|B2"));

		PayPadResponse reply = replies.poll(5, TimeUnit.SECONDS);
		assertEquals(RequestType.GET_DEVICEINFO, reply.getRequestType());
		// The expected serial joins KT, then 0028 (the last four digits after (01)), then
		// 123456789 (after (21)), all from the reply text.
		assertEquals("KT0028123456789", ((DeviceInfoResponse) reply.getResponseObj()).getSerialNum());
	}

	@Test
	public void requestFrameCountsCommandAndPayloadAndEndsWithCrc32() throws Exception {
		BtProtocolPacket.getInstance().sendRequestParams("2E01", DataTypeConverter.stringToHexString("60|10.50"));

		byte[] frame = readFrame();
		byte[] body = new byte[frame.length - 4];
		System.arraycopy(frame, 0, body, 0, body.length);
		assertArrayEquals(withCrc(body), frame);
		assertEquals(0x82, frame[0] & 0xFF);
		// Length 10 counts the two command bytes 2E01 and the eight payload characters of
		// 60|10.50.
		assertEquals(2 + 8, (frame[1] << 8) | frame[2]);
		assertEquals("2E01", DataTypeConverter.byteArrayToHexString(new byte[] {frame[3], frame[4]}));
		assertEquals("60|10.50", new String(body, 5, body.length - 5, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void powerRequestCarriesItsOwnStatusNotTheLastPayload() throws Exception {
		DateTimeRequest time = new DateTimeRequest();
		time.setDtime("20261217101500");
		RalnoRo.getInstance(null).procesRequest(RequestType.SET_DATETIME, time);
		// The date-time frame is read off and dropped; only the power frame that follows is
		// checked.
		readFrame();

		RalnoRo.getInstance(null).procesRequest(RequestType.DEV_POWER_STATUS, new DevPowerManagement(DataTypeConverter.stringToHexString("0")));
		// Length 3 is command 0004 plus the single byte '0', not the date-time payload sent before
		// it.
		assertArrayEquals(withCrc((byte) 0x82, (byte) 0, (byte) 3, (byte) 0x00, (byte) 0x04, (byte) '0'), readFrame());
	}

	@Test
	public void listUploadOverUsbSendsEachEntryAfterThePowerCommand() {
		List<String> commands = new ArrayList<>();
		Utilities.dPort = new UsbSerialPort() {
			@Override public int read(byte[] dest, int timeoutMillis) { return 0; }
			@Override public int write(byte[] src, int timeoutMillis) {
				// Characters 6 to 10 of the hex are bytes 3 and 4, the command code after the
				// three-byte header.
				commands.add(DataTypeConverter.byteArrayToHexString(src).substring(6, 10));
				return src.length;
			}
		};
		// With usb_bt false the requests go out through dPort. The finally block restores true and
		// null so other tests are not affected.
		Utilities.usb_bt = false;
		try {
			LoadPublicKeys keys = new LoadPublicKeys();
			keys.getList().add(new CAPublicKey("A000000003", "01", "C696034213D7D8546984579D1D0F0EA5", "03"));
			new DevPowerManagement(DataTypeConverter.stringToHexString("1"));
			RalnoRo.getInstance(null).procesRequest(RequestType.LOAD_PUBLICKEYS, keys);
			// Runs main-looper work due within one second, so this upload's writes happen before
			// the next request.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

			LoadAIDList aids = new LoadAIDList();
			aids.getList().add(new AIDParameters("A000000003", "1010", "008C", "008C", "01", "00"));
			new DevPowerManagement(DataTypeConverter.stringToHexString("1"));
			RalnoRo.getInstance(null).procesRequest(RequestType.LOAD_AIDLIST, aids);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

			// One entry per list gives four writes: the power command 0004 ahead of each list
			// command, 2305 for the keys and 2308 for the AIDs.
			assertEquals(List.of("0004", "2305", "0004", "2308"), commands);
		} finally {
			Utilities.usb_bt = true;
			Utilities.dPort = null;
		}
	}
}
