package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * The square protocol coding with sine-shaped periods: bit 1 is one full cycle and bit 0 one half
 * cycle, with the same signs sample by sample as the square periods, so the same square decoder
 * reads it.
 */
public class SineEncodeForProtocol extends SquareEncodeForProtocol {

	public SineEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void initWaveBuffer(int moduleWidth) {
		if (moduleWidth < 2) {
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:"
					+ "NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
		}
		this.bit1_1 = new short[moduleWidth];
		this.bit1_2 = new short[moduleWidth];
		this.bit0_1 = new short[moduleWidth];
		this.bit0_2 = new short[moduleWidth];
		// Sampled at the middle of each sample period, so no sample falls on a zero crossing
		// at the period edges.
		for (int i = 0; i < moduleWidth; i++) {
			double t = (i + 0.5) / moduleWidth;
			this.bit1_1[i] = (short) (32767 * Math.sin(2d * Math.PI * t));
			this.bit1_2[i] = (short) -this.bit1_1[i];
			this.bit0_1[i] = (short) (32767 * Math.sin(Math.PI * t));
			this.bit0_2[i] = (short) -this.bit0_1[i];
		}
	}
}
