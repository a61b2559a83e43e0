/*
 * Mono form of the bit encoder: one short per sample, so a bit takes moduleWidth shorts and the
 * sample that decides the next table is at iPos - 1. The lead-in, payload and trailer keep the
 * same layout and order as the stereo form.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeMono extends MHEncode {

	public MHEncodeMono(CSetting setting) {
		super(setting);
	}
	@Override
	protected void initWaveBuffer(int moduleWidth) {
		if(moduleWidth < 2){
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth +"]");
		}
		int monoModileWidth = moduleWidth;
		bit1_1 = new short[monoModileWidth];
		bit1_2 = new short[monoModileWidth];
		bit0_1 = new short[monoModileWidth];
		bit0_2 = new short[monoModileWidth];
		// Every index is filled here. The 1 tables cover a full cycle and the 0 tables a half
		// cycle, starting at the negative (_1) or positive (_2) peak.
		for (int i = 0; i < monoModileWidth; ++i) {
			bit1_1[i] = (short) (32767 * Math.sin((3d * Math.PI / 2d)
					+ (2d * Math.PI * (((double) i) / monoModileWidth))));
			bit1_2[i] = (short) (32767 * Math.sin((1d * Math.PI / 2d)
					+ (2d * Math.PI * (((double) i) / monoModileWidth))));
		}
		for (int i = 0; i < monoModileWidth; ++i) {
			bit0_1[i] = (short) (32767 * Math.sin((3d * Math.PI / 2d)
					+ (1d * Math.PI * (((double) i) / monoModileWidth))));
			bit0_2[i] = (short) (32767 * Math.sin((1d * Math.PI / 2d)
					+ (1d * Math.PI * (((double) i) / monoModileWidth))));
		}
	}
	@Override
	protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal) {
		if (bitVal != BIT0) {//write 1
			short[] bit1 = bit1_1;
			// A positive last sample selects the table that starts at the positive peak, so the
			// wave goes on smoothly. At position 0 the negative-start table is used.
			if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
				bit1 = bit1_2;
			}
			System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
			iPos += bit1.length;
		} else {//write 0
			short[] bit0 = bit0_1;
			if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
				bit0 = bit0_2;
			}
			System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
			iPos += bit0.length;
		}
		return iPos;
	}
	@Override
	public int LengthOfEncodeData(byte[] data) {
		// This is the stereo byte count without the channel factor: moduleWidth 10 and 3 data
		// bytes give 20 × 80 = 1600 shorts.
		int amount = 9 + data.length + 8;
		amount *= 8 * moduleWidth;
		return amount;
	}
	@Override
	protected int FillLeadGuideData(short[] lpAudioBuf, int iPos) {
		byte[] preData = new byte[8];
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, preData, preData.length);
		
		byte[] startData = new byte[1];
		startData[0] = HEAD;
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, startData, startData.length);
		return iPos;
	}
}
