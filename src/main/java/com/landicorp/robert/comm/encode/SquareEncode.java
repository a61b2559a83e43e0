/*
 * Turns bytes into 16-bit PCM square-wave samples. Each bit takes moduleWidth samples, the level
 * flips at every bit boundary, and a 1 bit adds one more flip at mid-bit. ACEncodeData writes, in
 * order, a lead guide of 40 one-bits, each byte as an 11-bit frame, ten padding bytes, and a tail
 * guide of 6 zero-bits. Each step takes the next write position in a caller-supplied buffer and
 * returns the new one. The sign of the sample just before the write position picks which polarity
 * template comes next, and LengthOfEncodeData gives the exact sample count to allocate.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 方波调频实现类
 */

public class SquareEncode extends Encode {

	/**
	 * Selectors for FillGuideData's iBitType; any other value makes it write nothing and return
	 * iPos unchanged.
	 */
	public static final int BIT0 = 0x00;
	public static final int BIT1 = 0x01;
	// wave
	protected short[] bit1_1 = null;
	/**
	 * Templates of moduleWidth samples each, built by initWaveBuffer: the _1 forms start high and
	 * the _2 forms start low.
	 */
	protected short[] bit1_2 = null;
	protected short[] bit0_1 = null;
	protected short[] bit0_2 = null;
	// guide
	protected final int COUNT_PREGUIDE = 40;
	/**
	 * Guide lengths are counted in bit periods, so the lead guide spans 40 * moduleWidth samples.
	 */
	protected final int COUNT_POSTGUIDE = 6;
	// const
	protected byte[] mPaddingChars = null;
	protected int playBaudRate = 0;
	protected int playSampleRate = 0;
	protected int moduleWidth = 0;

	public SquareEncode(CSetting setting) {
		super();
		// Ten padding bytes of value 5 are encoded after the payload by ACEncodeData.
		this.mPaddingChars = new byte[10];
		this.playBaudRate = 0;
		this.playSampleRate = 0;
		this.moduleWidth = 0;
		this.playBaudRate = setting.getPlayBaudRate();
		this.playSampleRate = setting.getPlaySampleRate();
		// Integer division, e.g. 44100 / 3675 = 12 samples per bit; a baud rate of 0 throws
		// ArithmeticException, and a result under 4 is rejected in initWaveBuffer.
		this.moduleWidth = playSampleRate / playBaudRate;
		for (int i = 0; i < mPaddingChars.length; i++) {
			mPaddingChars[i] = 5;
		}
		initWaveBuffer(moduleWidth);
	}

	/**
	 * 初始化载波数据
	 * 
	 * @param moduleWidth
	 */
	protected void initWaveBuffer(int moduleWidth) {
		// With fewer than 4 samples, the four shaped edge indices set below would overlap.
		if (moduleWidth < 4) {
			throw new IllegalArgumentException("SquareEncode Exception:"
					+ "NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
		}
		short hi_max = 32767;
		// 0.6 of full scale, truncated to 19660 and -19660, used for the first and last sample of
		// each constant run to soften the edges.
		short hi_min = (short) (hi_max * 0.6);
		short lo_max = -32768;
		short lo_min = (short) (lo_max * 0.6);
		int halfWidth = moduleWidth / 2;
		this.bit1_1 = new short[moduleWidth];
		this.bit1_2 = new short[moduleWidth];
		this.bit0_1 = new short[moduleWidth];
		this.bit0_2 = new short[moduleWidth];
		int i = 0;
		for (i = 0; i < halfWidth; i++) {
			this.bit1_1[i] = hi_max;
			this.bit1_2[i] = lo_max;
			this.bit0_1[i] = hi_max;
			this.bit0_2[i] = lo_max;
		}
		for (i = halfWidth; i < moduleWidth; i++) {
			this.bit1_1[i] = lo_max;
			this.bit1_2[i] = hi_max;
			this.bit0_1[i] = hi_max;
			this.bit0_2[i] = lo_max;
		}
		// Example with moduleWidth 12: bit1_1 becomes hi_min, four hi_max, hi_min, lo_min, four
		// lo_max, lo_min, so a 1 changes level at sample 6; bit0_1 stays positive for all 12
		// samples with only its two ends reduced.
		this.bit1_1[halfWidth - 1] = hi_min;
		this.bit1_1[0] = hi_min;
		this.bit1_1[moduleWidth - 1] = lo_min;
		this.bit1_1[halfWidth] = lo_min;
		this.bit1_2[halfWidth - 1] = lo_min;
		this.bit1_2[0] = lo_min;
		this.bit1_2[moduleWidth - 1] = hi_min;
		this.bit1_2[halfWidth] = hi_min;
		this.bit0_1[moduleWidth - 1] = hi_min;
		this.bit0_1[0] = hi_min;
		this.bit0_2[moduleWidth - 1] = lo_min;
		this.bit0_2[0] = lo_min;
	}

	/**
	 * 填充前导引导数据
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param iLen
	 * @return
	 */
	protected int FillLeadGuideData(short[] lpAudioBuf, int iPos, int iLen) {
		return FillGuideData(lpAudioBuf, iPos, iLen, BIT1);
	}

	/**
	 * 填充后缀引导数据
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param iLen
	 * @return
	 */
	protected int FillBackGuideData(short[] lpAudioBuf, int iPos, int iLen) {
		return FillGuideData(lpAudioBuf, iPos, iLen, BIT0);
	}

	/**
	 * 填充引导数据
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param iLen
	 * @param iBitType
	 * @return
	 */
	protected int FillGuideData(short[] lpAudioBuf, int iPos, int iLen,
			int iBitType) {
		short[] bit = null;
		int iLoop = 0;
		int iFlag = 0;

		if (iPos > 0) {
			// iFlag is 1 when the sample before iPos is positive, so the first guide bit starts on
			// the opposite level; at iPos 0 it stays 0 and the guide starts high.
			iFlag = lpAudioBuf[iPos - 1] > 0 ? 1 : 0;
		}
		switch (iBitType) {
		case BIT0:
			for (iLoop = 0; iLoop < iLen; iLoop++) {
				// A zero guide bit holds one level for its whole period, so the two templates
				// alternate to flip the level at each boundary.
				if ((iLoop & 0x01) == iFlag)
					bit = bit0_1;
				else {
					bit = bit0_2;
				}
				System.arraycopy(bit, 0, lpAudioBuf, iPos, bit.length);
				iPos += bit.length;
			}
			break;
		case BIT1:
			// A 1 template ends on the level opposite to where it starts, so repeating the same
			// one already flips at each boundary.
			if (iFlag == 1)
				bit = bit1_2;
			else {
				bit = bit1_1;
			}
			for (iLoop = 0; iLoop < iLen; iLoop++) {
				System.arraycopy(bit, 0, lpAudioBuf, iPos, bit.length);
				iPos += bit.length;
			}
			break;
		}
		return iPos;
	}

	/**
	 * ac 编码 bit
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param bitVal
	 * @return
	 */
	protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal) {
		if (bitVal == 0) {
			short[] bit0 = this.bit0_1;
			// The next bit always starts opposite to the previous sample; a previous sample of 0,
			// as after mute, counts as non-positive and selects the high-starting form.
			if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
				bit0 = this.bit0_2;
			}
			System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
			iPos += bit0.length;
		} else {
			short[] bit1 = this.bit1_1;
			if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) {
				bit1 = this.bit1_2;
			}
			System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
			iPos += bit1.length;
		}
		return iPos;
	}

	/**
	 * ac 编码 byte
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param byteData
	 * @return
	 */
	protected int ACEncodeByte(short[] lpAudioBuf, int iPos, byte byteData) {
		int iScan = iPos;
		byte bBit = (byte) 0x00;
		int parity = 0x00;
		int iLoop = 0;
		if (lpAudioBuf != null) {

			// 发送开始位
			iScan = ACEncodeBit(lpAudioBuf, iScan, 0);

			// 发送数据位
			for (iLoop = 0; iLoop < 8; iLoop++) {
				// Data bits go least significant first; sign extension of the byte does not matter
				// because only bits 0 to 7 are read.
				bBit = (byte) ((byteData >> iLoop) & 0x01);
				iScan = ACEncodeBit(lpAudioBuf, iScan, bBit);
				parity += bBit;
			}
			// 发送校验位
			if ((parity & 0x01) == 0x01) {
				parity = 0x01;
			} else {
				parity = 0x00;
			}
			iScan = ACEncodeBit(lpAudioBuf, iScan, parity);

			// 发送结束位
			iScan = ACEncodeBit(lpAudioBuf, iScan, 0x01);
		}
		return iScan;
	}

	/**
	 * ac 编码 字节流
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param bytedata
	 * @param iLen
	 * @return
	 */
	protected int ACEncodeByteStream(short[] lpAudioBuf, int iPos,
			byte[] bytedata, int iLen) {
		int iScan = iPos;
		int iLoop = 0;
		if (lpAudioBuf != null) {
			for (iLoop = 0; iLoop < iLen; iLoop++) {
				// bytedata must hold at least iLen bytes, otherwise indexing throws
				// ArrayIndexOutOfBoundsException.
				iScan = ACEncodeByte(lpAudioBuf, iScan, bytedata[iLoop]);
			}
		}
		return iScan;
	}

	/**
	 * ac 编码数据
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param data
	 * @param iLen
	 * @return
	 */
	protected int ACEncodeData(short[] lpAudioBuf, int iPos, byte[] data,
			int iLen) {
		int iScan = iPos;
		// A null buffer skips every step and returns iPos.
		if (lpAudioBuf != null) {
			// 写前导引导
			iScan = FillLeadGuideData(lpAudioBuf, iScan, COUNT_PREGUIDE);

			// 写有效数据
			iScan = ACEncodeByteStream(lpAudioBuf, iScan, data, iLen);

			// 写结束字符
			iScan = ACEncodeByteStream(lpAudioBuf, iScan, mPaddingChars,
					mPaddingChars.length);

			// 写后缀引导
			iScan = FillBackGuideData(lpAudioBuf, iScan, COUNT_POSTGUIDE);
		}

		return iScan;
	}

	/**
	 * ac 编码静音数据
	 * 
	 * @param lpAudioBuf
	 * @param iPos
	 * @param iLen
	 * @return
	 */
	protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		int iScan = iPos;
		while (iLen > 0) {
			// An iLen of 0 or less writes nothing and returns iPos.
			lpAudioBuf[iScan++] = 0;
			iLen--;
		}
		return iScan;
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		// The buffer needs LengthOfEncodeData(data) samples from iPos, or System.arraycopy throws
		// IndexOutOfBoundsException.
		return ACEncodeData(lpAudioBuf, iPos, data, iLen);
	}

	@Override
	public int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		return ACEncodeMuteStream(lpAudioBuf, iPos, iLen);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int retLength = 0;
		// Each byte frame is 11 bit periods. Example with moduleWidth 12 and 3 data bytes: 12 *
		// (40 + 33 + 110 + 6) = 2268 samples, exactly what ACEncodeData writes when iLen equals
		// data.length.
		retLength = bit0_1.length * COUNT_PREGUIDE
				+ bit0_1.length * 11 * data.length
				+ bit0_1.length * 11 * mPaddingChars.length
				+ bit0_1.length * COUNT_POSTGUIDE;
		return retLength;
	}
}
