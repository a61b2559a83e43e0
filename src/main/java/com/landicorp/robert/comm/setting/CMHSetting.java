package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.MHEncodeMonoForProtocol;

/**
 * Settings of the MH project: the phone sends with the mono MH sine encoder (PlayThread plays
 * mono), with its launch wave before parameter frames. Receiving stays square.
 */
public class CMHSetting extends CSetting {

	public CMHSetting(AudioCommParam param) {
		super(param);
	}

	@Override
	public Encode getEncode() {
		return new MHEncodeMonoForProtocol(this);
	}
}
