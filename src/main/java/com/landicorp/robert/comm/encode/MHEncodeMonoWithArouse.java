/*
 * Mono encoder that always puts a 100 ms run of zero bits, encoded once in the constructor, before
 * the lead-in, payload and trailer of every message. LengthOfEncodeData always counts the run.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeMonoWithArouse extends MHEncodeMono {
	protected short[] mSquareWaveForLaunch = null;
	protected static final int LAUNCH_BAUND_RATE = 2400;
	protected static final int LAUNCH_DURATION_TIME = 100;//ms

	public MHEncodeMonoWithArouse(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}
	protected void buildLaunchWave(CSetting setting){
		int baudrate = setting.getPlayBaudRate();
		int bit0Count = (int) (baudrate * (LAUNCH_DURATION_TIME / 1000.0));
		int byteCount = (bit0Count + 7) / 8;
		int sampleCount = byteCount * 8 * moduleWidth;
		byte encodeBytes[] = new byte[byteCount]; 
		// Each zero bit is a half cycle of the opposite sign to the one before, so the run is a
		// steady tone at half the baud rate.
		mSquareWaveForLaunch = new short[sampleCount];
		ACEncodeByteStream(mSquareWaveForLaunch, 0, encodeBytes, encodeBytes.length);
	}

	protected int EncodeLaunchWave(short[] lpAudioBuf, int iPos, int iLen) {
		// The buffer must have room for the whole run from iPos, or arraycopy throws.
		System.arraycopy(mSquareWaveForLaunch, 0, lpAudioBuf, iPos,
				mSquareWaveForLaunch.length);
		iPos += mSquareWaveForLaunch.length;
		return iPos;
	}
	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		iPos = EncodeLaunchWave(lpAudioBuf, iPos, iLen);
		return super.EncodeData(lpAudioBuf, iPos, data, iLen);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int sinePreLen = 0;
		sinePreLen = mSquareWaveForLaunch.length;
		return sinePreLen + super.LengthOfEncodeData(data);
	}
}
