/*
 * Packs data into numbered sub-frames with one PackageTool and feeds them to another. The tests
 * check frame counts, numbering and lengths, and the receiver's return codes for incomplete,
 * repeated, damaged and completing sub-frames. They also check that the joined data equals what
 * was packed.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

/** Sub-frames packed by PackageTool and joined by another PackageTool. */
public class PackageToolTest {

	private final PackageTool sender = new PackageTool();
	private final PackageTool receiver = new PackageTool();

	private int pack(byte type, byte[] data, short firstNum) {
		// The sender is reused within a test, so its context is reset before each packing.
		sender.ResetContext();
		sender.SetPackSize(256);
		sender.SetPackNum(firstNum);
		return sender.PackData(type, data);
	}

	@Test
	public void subFramesJoinBackAndRepeatIsSeen() {
		byte[] data = new byte[600];
		new Random(3).nextBytes(data);
		// 600 bytes at 256 per sub-frame make three: 256, 256 and 88.
		assertEquals(3, pack((byte) 68, data, (short) -1));
		// Numbered on from the first, through the 16-bit wrap; the context keeps the last.
		assertEquals((short) 0xFFFF, sender.GetPackByIndex(0).getFrameNumber());
		assertEquals(1, sender.GetPackNum());
		assertEquals(256, sender.GetPackByIndex(0).getFrameLength());
		assertEquals(88, sender.GetPackByIndex(2).getFrameLength());

		// The receiver answers -10 while more sub-frames are awaited, -11 for one it already holds
		// and 0 once the last arrives. UnPackData stays null until then.
		assertEquals(-10, receiver.AddPack(sender.GetPackByIndex(0)));
		assertNull(receiver.UnPackData());
		assertEquals(-10, receiver.AddPack(sender.GetPackByIndex(1)));
		assertEquals(-11, receiver.AddPack(sender.GetPackByIndex(1)));
		assertEquals(0, receiver.AddPack(sender.GetPackByIndex(2)));
		assertArrayEquals(data, receiver.UnPackData());

		// No data still makes one empty frame.
		assertEquals(1, pack((byte) 67, null, (short) 8));
		assertEquals(0, receiver.AddPack(sender.GetPackByIndex(0)));
		assertArrayEquals(new byte[0], receiver.UnPackData());
	}

	@Test
	public void damagedSubFrameIsRefusedAndItsResendContinues() {
		byte[] data = new byte[300];
		pack((byte) 68, data, (short) 40);
		assertEquals(-10, receiver.AddPack(sender.GetPackByIndex(0)));
		byte[] bad = sender.GetPackByIndex(1).getPackData().clone();
		bad[10] ^= 0x20;
		// Bit 5 of byte 10 is flipped in the second of two sub-frames (256 and 44 bytes). That
		// copy is refused with -4, and the intact resend completes the data.
		assertEquals(-4, receiver.AddPack(new CommPackage(bad)));
		assertEquals(0, receiver.AddPack(sender.GetPackByIndex(1)));
		assertArrayEquals(data, receiver.UnPackData());
	}
}
