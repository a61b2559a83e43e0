/*
 * Stereo encoder that puts the encoded message on the left channel and a sine of one cycle per
 * playSampleRate / 2400 frames on the right. EncodeData first writes the message through the
 * parent, which zeroes the right slots. The overridden ACEncodeMuteStream then fills those slots
 * over the same range. EncodeMuteStream also goes through this override, so it adds the tone
 * without clearing the left channel.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

public class MHPowerEncode extends MHEncode {
	public static final String LOG_FILENAME = "I-MHPowerEncode.txt";
	protected short[] powerAudioBuffer = null;

	private static final int BAUNRATE_POWER = 2400;
	protected short[] power_wave = null;

	public MHPowerEncode(CSetting setting) {
		super(setting);
		playSampleRate = setting.getPlaySampleRate();
		// Frames per tone cycle: 48000 Hz gives 20, so the table is 40 shorts, with the wave
		// stored at the odd indices.
		int powerWidthCount = playSampleRate / BAUNRATE_POWER;
		int stereoPowerWidthCount = powerWidthCount * 2;
		power_wave = new short[stereoPowerWidthCount];
		for (int i = 0; i < stereoPowerWidthCount; i += 2) {
			// right channel
			power_wave[i + 1] = (short) (32767 * Math
					.sin((0d * Math.PI / 2d)
							+ (2d * Math.PI * (((double) i) / stereoPowerWidthCount))));
		}
	}

	@Override
	protected void initWaveBuffer(int moduleWidth) {
		super.initWaveBuffer(moduleWidth);
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		int iScan = iPos;
		iScan = super.EncodeData(lpAudioBuf, iPos, data, iLen);
		iPos = ACEncodeMuteStream(lpAudioBuf, iPos, iScan - iPos);
		return iPos;
	}

	/**
	 * 此处对数组越界很敏感, 修改时请注意判断冲突!
	 */
	@Override
	protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		// An odd length is only logged; it is still written.
		if((iLen & 1) != 0){
			Logger.shareInstance().writeLog(LOG_FILENAME, "ACEncodeMuteStream iLen is ODD." + iLen);
		}
		int iScan = iPos;
		int iEnd = iScan + iLen;
		int j = 1;
		// i steps through the odd (right) slots from iPos + 1, which assumes iPos is even. j steps
		// through the odd table entries and wraps back to 1 at the end, so the cycle repeats.
		for (int i = iScan + 1; i < iEnd; i += 2, j+=2) {
			if (j >= (power_wave.length)) {
				j = 1;
			}
			lpAudioBuf[i] = power_wave[j];
		}
		iScan += iLen;
		return iScan;
	}
}
