package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Demodulates what SquareEncode writes. The level changes at every bit boundary and once more in
 * the middle of a 1, so the time between level changes is half a bit period (half of a 1) or a
 * whole one (a 0). A packet is a lead of 1 bits, then bytes of start bit 0, eight data bits least
 * significant first, even parity and stop bit 1, then ten 0x05 padding bytes and a tail of 0
 * bits. The packet ends where the level stops changing (silence) or a byte breaks its framing; it
 * is delivered without the padding, and dropped when the padding is not complete.
 */
public class SquareDecode extends Decode {

	// Samples nearer to zero than this keep the previous level.
	private static final int LEVEL_THRESHOLD = 1024;
	// 1 bits needed before a start bit is taken as the start of a packet.
	private static final int LEAD_BITS_MIN = 16;
	private static final byte PADDING_CHAR = 5;
	private static final int PADDING_COUNT = 10;

	private double shortMax = 9;
	private double longMax = 18;

	private int level = 0;
	private int run = 0;
	private boolean halfPending = false;
	private boolean inPacket = false;
	private int leadBits = 0;
	// Position in the byte after its start bit: 0-7 data, 8 parity, 9 stop, 10 next start bit.
	private int bitIndex = 0;
	private int curByte = 0;
	private int ones = 0;
	private ByteArrayOutputStream packet = new ByteArrayOutputStream();
	private LinkedList<byte[]> results = new LinkedList<byte[]>();

	@Override
	public synchronized void InitDecoder(CSetting setting) {
		double bitWidth = (double) setting.getRecordSampleRate() / setting.getRecordBaudRate();
		shortMax = bitWidth * 0.75;
		longMax = bitWidth * 1.5;
		level = 0;
		run = 0;
		results.clear();
		endPacket(false);
	}

	@Override
	public synchronized int DecodeDataStream(short[] data) {
		for (short s : data) {
			int newLevel = (s > LEVEL_THRESHOLD) ? 1 : ((s < -LEVEL_THRESHOLD) ? -1 : level);
			run++;
			if (newLevel != level) {
				if (level != 0) {
					onInterval(run);
				}
				level = newLevel;
				run = 0;
			} else if (run == (int) longMax + 1) {
				// No level change for longer than any bit: the signal has ended.
				endPacket(true);
			}
		}
		return results.size();
	}

	@Override
	public synchronized byte[] GetDecodeResult() {
		return results.poll();
	}

	private void onInterval(int length) {
		if (length <= shortMax) {
			if (halfPending) {
				halfPending = false;
				onBit(1);
			} else {
				halfPending = true;
			}
		} else if (length <= longMax) {
			if (halfPending && inPacket) {
				// A lone half period inside a packet breaks the coding.
				endPacket(true);
				return;
			}
			halfPending = false;
			onBit(0);
		} else {
			endPacket(true);
		}
	}

	private void onBit(int bit) {
		if (!inPacket) {
			if (bit == 1) {
				leadBits++;
			} else if (leadBits >= LEAD_BITS_MIN) {
				inPacket = true;
				packet.reset();
				bitIndex = 0;
				curByte = 0;
				ones = 0;
			} else {
				leadBits = 0;
			}
			return;
		}
		if (bitIndex < 8) {
			curByte |= bit << bitIndex;
			ones += bit;
		} else if (bitIndex == 8) {
			if (bit != (ones & 1)) {
				endPacket(true);
				return;
			}
		} else if (bitIndex == 9) {
			if (bit != 1) {
				endPacket(true);
				return;
			}
			packet.write(curByte);
		} else {
			if (bit != 0) {
				endPacket(true);
				return;
			}
			bitIndex = 0;
			curByte = 0;
			ones = 0;
			return;
		}
		bitIndex++;
	}

	/**
	 * Delivers the bytes of the packet in progress when deliver is set and they end with the
	 * complete padding, then goes back to looking for a lead.
	 */
	private void endPacket(boolean deliver) {
		if (deliver && inPacket) {
			byte[] bytes = packet.toByteArray();
			int dataLen = bytes.length - PADDING_COUNT;
			boolean padded = dataLen > 0;
			for (int i = Math.max(dataLen, 0); padded && i < bytes.length; i++) {
				padded = bytes[i] == PADDING_CHAR;
			}
			if (padded) {
				results.add(Arrays.copyOf(bytes, dataLen));
			}
		}
		inPacket = false;
		halfPending = false;
		leadBits = 0;
		packet.reset();
	}
}
