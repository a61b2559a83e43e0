package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Square encoding for the frame protocol: a parameter frame (type byte data[1] == 0x50, the first
 * frame of an open) is preceded by a launch wave of 100 ms of bit 0 periods that wakes the device.
 */
public class SquareEncodeForProtocol extends SquareEncode {
	protected short[] mSquareWaveForLaunch = null;
	protected static final int LAUNCH_DURATION_TIME = 100;

	public SquareEncodeForProtocol(CSetting setting) {
		super(setting);
		buildLaunchWave(setting);
	}

	protected void buildLaunchWave(CSetting setting) {
		// 100 ms of bits at the play baud rate; at 3675 baud that is 367 periods.
		int bit0Count = (int) (setting.getPlayBaudRate() * (LAUNCH_DURATION_TIME / 1000.0));
		mSquareWaveForLaunch = new short[bit0Count * moduleWidth];
		FillGuideData(mSquareWaveForLaunch, 0, bit0Count, BIT0);
	}

	protected boolean isParameterFrame(byte[] data) {
		return data.length >= 2 && data[1] == 0x50;
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		if (isParameterFrame(data)) {
			System.arraycopy(mSquareWaveForLaunch, 0, lpAudioBuf, iPos,
					mSquareWaveForLaunch.length);
			iPos += mSquareWaveForLaunch.length;
		}
		return super.EncodeData(lpAudioBuf, iPos, data, iLen);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int launchLen = isParameterFrame(data) ? mSquareWaveForLaunch.length : 0;
		return launchLen + super.LengthOfEncodeData(data);
	}
}
