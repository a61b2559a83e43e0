/*
 * Checks BluetoothManager's frame parser against frames built by FrameUtil.PackBluetoothFrame. A
 * good frame split over two reads must reach the control handler once, with its type, frame number
 * and data intact. A frame with a corrupted check byte must throw and deliver nothing. The fields
 * openDevice would prepare are set by reflection instead.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames packed by FrameUtil, read back by BluetoothManager's frame parser. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFrameTest {

	private BluetoothManager manager;
	private final List<CommData> received = new ArrayList<>();

	@Before
	public void parserReady() throws Exception {
		// A new manager per test, so each starts with a fresh parser.
		set(null, "mBtCommManager", null);
		manager = BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
		// openDevice sets these up; the frame is delivered to the control handler.
		set(manager, "commFrame", new CommFrame());
		set(null, "mCtrlHandler", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add((CommData) msg.obj);
			}
		});
	}

	/**
	 * Writes a private BluetoothManager field by reflection; a null target sets a static field.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field f = BluetoothManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Wraps the given bytes as a CommData of that type and returns the packed frame's bytes.
	 */
	private static byte[] pack(int type, byte... data) {
		List<Byte> list = new ArrayList<>();
		for (byte b : data) {
			list.add(b);
		}
		return FrameUtil.PackBluetoothFrame(new CommData((byte) type, list)).toByteArray();
	}

	@Test
	public void packedFrameIsParsedBackAcrossReads() throws Exception {
		FrameUtil.setSendFrameNumber((short) 0xFFFC);
		byte[] frame = pack(0x44, (byte) 0x10, (byte) 0x81, (byte) 0x03);
		// Layout: 02 start, 44 type, FFFC frame number, 0003 data length, the three data bytes, D6
		// check, 03 end. D6 is the XOR of type through data: 44^FF^FC^00^03^10^81^03 = D6.
		assertEquals("02 44 FF FC 00 03 10 81 03 D6 03", StringUtil.byte2HexStr(frame, true));
		// The counter moves on by 8 and wraps as an unsigned 16-bit number.
		assertEquals(4, FrameUtil.getSendFrameNumber());

		// The first read stops inside the length field, so the parser must keep the partial frame
		// until the second read completes it.
		manager.UnPackBluetoothFrame(Arrays.copyOf(frame, 5), 5);
		byte[] rest = Arrays.copyOfRange(frame, 5, frame.length);
		manager.UnPackBluetoothFrame(rest, rest.length);
		// Delivery is posted to the main looper's handler, so the looper is run before the count
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		CommData data = received.get(0);
		assertEquals(0x44, data.getType());
		assertEquals(0xFFFC, data.getFrameNum());
		assertArrayEquals(new byte[] { 0x10, (byte) 0x81, 0x03 }, StringUtil.ByteList2byteArray(data.getData()));
	}

	@Test
	public void badLrcIsRejected() {
		byte[] frame = pack(0x41);
		// Flips the low bit of the check byte, which sits just before the 03 end byte.
		frame[frame.length - 2] ^= 0x01;
		try {
			manager.UnPackBluetoothFrame(frame, frame.length);
			fail("bad LRC accepted");
		} catch (FrameParseException e) {
			assertEquals(-4, e.getErrorType());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the looper first shows that no message was posted either.
		assertEquals(0, received.size());
	}
}
