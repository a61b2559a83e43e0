/*
 * Turns bytes into interleaved stereo 16-bit samples, with each bit drawn as one sine segment on
 * the left channel: a full cycle for 1 and a half cycle for 0, each moduleWidth frames long.
 * EncodeData writes a lead-in of eight zero bytes and HEAD, then the payload, then eight zero
 * bytes, and LengthOfEncodeData gives the matching size. The bit tables are built once in the
 * constructor, and each bit picks its table from the last left sample already written, so bits
 * must be encoded in order.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncode extends Encode {
	public static final int BIT0=0x00000000;
	public static final int BIT1=0x00000001;
	protected static final byte HEAD = (byte) 0xC9;
	protected short[] bit1_1 = null;
	protected short[] bit1_2 = null;
	protected short[] bit0_1 = null;
	protected short[] bit0_2 = null;
	protected int playBaudRate = 0;
	protected int playSampleRate = 0;
	protected int moduleWidth = 0;

	public MHEncode(CSetting setting) {
		playBaudRate = setting.getPlayBaudRate();
		playSampleRate = setting.getPlaySampleRate();
		// This is frames per bit, found by integer division: 44100 Hz at 4410 baud gives 10, so
		// one stereo bit takes 20 shorts. A baud rate of zero throws ArithmeticException here.
		moduleWidth = playSampleRate / playBaudRate;
		initWaveBuffer(moduleWidth);
	}

	protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal) {
		if (bitVal != BIT0) {//write 1
			short[] bit1 = bit1_1;
			// Index iPos - 2 holds the previous left-channel sample. If it is positive, the table
			// that starts at the positive peak is used, so the wave goes on without a jump. Below
			// position 2 there is no earlier sample, so the table that starts at the negative peak
			// is used.
			if (iPos > 1 && lpAudioBuf[iPos - 2] > 0) {
				bit1 = bit1_2;
			}
			// The whole table is copied, so the right-channel slots in this range become zero. The
			// buffer must have bit.length more shorts or arraycopy throws.
			System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
			iPos += bit1.length;
		} else {//write 0
			short[] bit0 = bit0_1;
			if (iPos > 1 && lpAudioBuf[iPos - 2] > 0) {
				bit0 = bit0_2;
			}
			System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
			iPos += bit0.length;
		}
		return iPos;
	}

	protected int ACEncodeByte(short[] lpAudioBuf, int iPos, byte byteData) {
		int iScan = iPos;
		byte bBit = BIT0;
		if (lpAudioBuf != null) {
			// Bits are sent most significant first, so 0x80 gives a 1 followed by seven 0s.
			for (int iLoop = 7; iLoop >= 0; iLoop--) {
				bBit = (byte) ((byteData >> iLoop) & 1);
				iScan = ACEncodeBit(lpAudioBuf, iScan, bBit);
			}
			return iScan;
		}
		return iScan;
	}

	protected int ACEncodeByteStream(short[] lpAudioBuf, int iPos,
			byte[] bytedata, int iLen) {
		int iScan = iPos;
		if (lpAudioBuf != null) {
			for (int iLoop = 0; iLoop < iLen; iLoop++) {
				iScan = ACEncodeByte(lpAudioBuf, iScan, bytedata[iLoop]);
			}
			return iScan;
		}
		return iScan;
	}

	protected int FillLeadGuideData(short[] lpAudioBuf, int iPos) {
		// The lead-in is 64 zero bits before the HEAD marker byte.
		byte[] preData = new byte[8];
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, preData, preData.length);
		
		byte[] startData = new byte[1];
		startData[0] = HEAD;
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, startData, startData.length);
		return iPos;
	}
	

	protected int FillBackGuideData(short[] lpAudioBuf, int iPos) {
		byte[] backData = new byte[8];
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, backData, backData.length);
		return iPos;
	}


	protected void initWaveBuffer(int moduleWidth) {
		if(moduleWidth < 2){
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth +"]");
		}
		int stereoModileWidth = moduleWidth * 2;
		//for left and right channel, should be double immediately
		bit1_1 = new short[stereoModileWidth];
		bit1_2 = new short[stereoModileWidth];
		bit0_1 = new short[stereoModileWidth];
		bit0_2 = new short[stereoModileWidth];
		// Only the even (left) indices are set, so the odd entries stay zero. The 1 tables span 2π
		// and the 0 tables span π. The _1 tables start at the negative peak (phase 3π/2) and the
		// _2 tables at the positive peak (π/2). A half cycle ends on the opposite sign, so a 0
		// flips the level the next bit starts from, while a 1 keeps it.
		for (int i = 0; i < stereoModileWidth; i += 2) {
			//left channel
			bit1_1[i] = (short) (32767 * Math.sin((3d * Math.PI / 2d)
					+ (2d * Math.PI * (((double) i) / stereoModileWidth))));
			bit1_2[i] = (short) (32767 * Math.sin((1d * Math.PI / 2d)
					+ (2d * Math.PI * (((double) i) / stereoModileWidth))));
		}
		for (int i = 0; i < stereoModileWidth; i += 2) {
			bit0_1[i] = (short) (32767 * Math.sin((3d * Math.PI / 2d)
					+ (1d * Math.PI * (((double) i) / stereoModileWidth))));
			bit0_2[i] = (short) (32767 * Math.sin((1d * Math.PI / 2d)
					+ (1d * Math.PI * (((double) i) / stereoModileWidth))));
		}
	}
	protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		int iScan = iPos;
		for (int i = iLen; i > 0; --i) {
			lpAudioBuf[iScan++] = 0x00;
		}
		return iScan;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		// The size is 9 lead bytes, plus the payload, plus 8 trailing bytes, times 8 bits,
		// moduleWidth frames and 2 channels. With moduleWidth 10 and 3 data bytes that is 20 × 160
		// = 3200 shorts. It counts data.length, so it matches EncodeData only when iLen equals
		// data.length.
		int amount = 9 + data.length + 8;
		amount *= 8 * moduleWidth * 2;
		return amount;
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		int iScan = iPos;
		// A null buffer returns iPos unchanged and nothing is encoded.
		if (lpAudioBuf != null) {
			iScan = FillLeadGuideData(lpAudioBuf, iScan);
			
			iScan = ACEncodeByteStream(lpAudioBuf, iScan, data, iLen);
			
			iScan = FillBackGuideData(lpAudioBuf, iScan);
		}
		return iScan;
	}

	@Override
	public int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		return ACEncodeMuteStream(lpAudioBuf, iPos, iLen);
	}
}
