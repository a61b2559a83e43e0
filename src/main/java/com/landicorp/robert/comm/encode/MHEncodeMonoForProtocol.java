/*
 * Mono encoder that puts a 100 ms run of zero bits before the lead-in when the second payload byte
 * is 0x50. The run is built once in the constructor, after the parent has set moduleWidth and the
 * bit tables.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeMonoForProtocol extends MHEncodeMono {
	protected short[] mSquareWaveForLaunch = null;
	protected static final int LAUNCH_BAUND_RATE = 2400;
	protected static final int LAUNCH_DURATION_TIME = 100;

	public MHEncodeMonoForProtocol(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}
	protected void buildLaunchWave(CSetting setting){
		int baudrate = setting.getPlayBaudRate();
		int bit0Count = (int) (baudrate * (LAUNCH_DURATION_TIME / 1000.0));
		int byteCount = (bit0Count + 7) / 8;
		int sampleCount = byteCount * 8 * moduleWidth;
		byte encodeBytes[] = new byte[byteCount]; 
		// One short per sample, so the size is byteCount × 8 bits × moduleWidth. At 1200 baud with
		// moduleWidth 10 that is 15 bytes, or 1200 shorts.
		mSquareWaveForLaunch = new short[sampleCount];
		ACEncodeByteStream(mSquareWaveForLaunch, 0, encodeBytes, encodeBytes.length);
	}

	protected int EncodeLaunchWave(short[] lpAudioBuf, int iPos, int iLen) {
		System.arraycopy(mSquareWaveForLaunch, 0, lpAudioBuf, iPos,
				mSquareWaveForLaunch.length);
		iPos += mSquareWaveForLaunch.length;
		return iPos;
	}
	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		if(data.length >= 2 && data[1] == 0x50){
			iPos = EncodeLaunchWave(lpAudioBuf, iPos, iLen);
		}
		return super.EncodeData(lpAudioBuf, iPos, data, iLen);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int sinePreLen = 0;
		// This uses the same test as EncodeData, so the returned size includes the run exactly
		// when the run is written.
		if(data.length >= 2 && data[1] == 0x50){
			sinePreLen = mSquareWaveForLaunch.length;
		}
		return sinePreLen + super.LengthOfEncodeData(data);
	}
}
