package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.util.Logger;

/**
 * Receives the events of the play and record threads (what 0 play complete, -1 play write fail,
 * -2 record init fail, -3 record read fail, -4 play init fail); subclasses act on them.
 */
public class CRoutineHandler extends Handler {
	private static final String LOG_FILENAME = "I-CRoutineHandler.txt";

	public CRoutineHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Logger.shareInstance().writeLog(LOG_FILENAME, "routine event " + msg.what + " [" + msg.arg1 + "," + msg.arg2 + "]");
	}
}
