package com.landicorp.robert.comm.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Bytes through the protocol encoders and back through SquareDecode. */
public class SquareDecodeTest {

	private static final int MUTE = 4410;
	// A parameter frame (byte 1 = 'P') gets the launch wave; the data frame is long and random.
	private static final byte[] PARAM = { 0x02, 0x50, 0x00, 0x46, 0x00, 0x01, 0x07, 0x16, 0x03 };
	private static final byte[] DATA = new byte[300];
	static {
		new Random(7).nextBytes(DATA);
	}

	private final CSetting setting = new CSetting();

	/** Silence before each packet and after the last, as PlayThread plays them. */
	private short[] signal(byte[]... packets) {
		Encode encode = setting.getEncode();
		int total = MUTE;
		for (byte[] p : packets) {
			total += MUTE + encode.LengthOfEncodeData(p);
		}
		short[] pcm = new short[total];
		int pos = 0;
		for (byte[] p : packets) {
			pos = encode.EncodeMuteStream(pcm, pos, MUTE);
			int start = pos;
			pos = encode.EncodeData(pcm, pos, p, p.length);
			assertEquals(encode.LengthOfEncodeData(p), pos - start);
		}
		encode.EncodeMuteStream(pcm, pos, MUTE);
		return pcm;
	}

	/** Fed in blocks that cut bits apart, as the recorder delivers them. */
	private SquareDecode decode(short[] pcm) {
		SquareDecode decode = new SquareDecode();
		decode.InitDecoder(setting);
		for (int i = 0; i < pcm.length; i += 997) {
			decode.DecodeDataStream(Arrays.copyOfRange(pcm, i, Math.min(i + 997, pcm.length)));
		}
		return decode;
	}

	@Test
	public void squareAndSinePacketsDecodeBack() {
		for (int wave : new int[] { CSetting.WAVE_SHAPE_SQUARE, CSetting.WAVE_SHAPE_SINE }) {
			setting.setWaveShape(wave);
			SquareDecode decode = decode(signal(PARAM, DATA));
			assertArrayEquals(PARAM, decode.GetDecodeResult());
			assertArrayEquals(DATA, decode.GetDecodeResult());
			assertNull(decode.GetDecodeResult());
		}
	}

	@Test
	public void damagedPacketIsDroppedAndNextOneDecodes() {
		short[] pcm = signal(DATA, PARAM);
		// Two bit periods of dropout in the middle of the data packet.
		int mid = MUTE + setting.getEncode().LengthOfEncodeData(DATA) / 2;
		Arrays.fill(pcm, mid, mid + 24, (short) 0);
		SquareDecode decode = decode(pcm);
		assertArrayEquals(PARAM, decode.GetDecodeResult());
		assertNull(decode.GetDecodeResult());
	}
}
