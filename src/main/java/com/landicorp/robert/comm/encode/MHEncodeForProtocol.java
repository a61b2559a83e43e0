/*
 * Stereo encoder that, when the second payload byte is 0x50, puts a 100 ms run of zero bits before
 * the usual lead-in, payload and trailer. The run is encoded once in the constructor, after the
 * parent has set moduleWidth and built the bit tables.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeForProtocol extends MHEncode {
	protected short[] mSquareWaveForLaunch = null;
	protected static final int LAUNCH_BAUND_RATE = 2400;
	protected static final int LAUNCH_DURATION_TIME = 100;


	public MHEncodeForProtocol(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}
	protected void buildLaunchWave(CSetting setting){
		int baudrate = setting.getPlayBaudRate();
		// This counts the bits that fit in LAUNCH_DURATION_TIME ms and rounds up to whole bytes:
		// 1200 baud gives 120 bits, which is 15 bytes. The sample array is then doubled for the
		// two channels.
		int bit0Count = (int) (baudrate * (LAUNCH_DURATION_TIME / 1000.0));
		int byteCount = (bit0Count + 7) / 8;
		int sampleCount = byteCount * 8 * moduleWidth;
		byte encodeBytes[] = new byte[byteCount]; 
		mSquareWaveForLaunch = new short[sampleCount * 2];
		ACEncodeByteStream(mSquareWaveForLaunch, 0, encodeBytes,
				encodeBytes.length);
	}
	protected int EncodeLaunchWave(short[] lpAudioBuf, int iPos, int iLen) {
		System.arraycopy(mSquareWaveForLaunch, 0, lpAudioBuf, iPos,
				mSquareWaveForLaunch.length);
		iPos += mSquareWaveForLaunch.length;
		return iPos;
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		// The length check keeps data[1] in range. LengthOfEncodeData applies the same test, so
		// the buffer it sizes includes the run exactly when the run is written.
		if(data.length >= 2 && data[1] == 0x50){
			iPos = EncodeLaunchWave(lpAudioBuf, iPos, iLen);
		}
		return super.EncodeData(lpAudioBuf, iPos, data, iLen);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int sinePreLen = 0;
		if(data.length >= 2 && data[1] == 0x50){
			sinePreLen = mSquareWaveForLaunch.length;
		}
		return sinePreLen + super.LengthOfEncodeData(data);
	}
}
