/*
 * Tracks whether a headset with a microphone is plugged in, from broadcasts whose intent carries
 * "state" and "microphone" extras, and tells one listener each time that flag flips. getInstance
 * lazily creates one shared receiver without synchronization. setDetected drops repeated values,
 * so the listener hears only changes.
 */
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = "HeadsetPlugReceiver";
    private static HeadsetPlugReceiver headsetPlugReceiver = null;
    /**
     * Public and writable, so outside code can change it without notifying the listener.
     */
    public boolean detected = false;
    private OnHeadsetDetechedChangeListener listener;

    public interface OnHeadsetDetechedChangeListener {
        void onHeadsetDetechedChanged(boolean detched);
    }

    public static final HeadsetPlugReceiver getInstance() {

        if (null == headsetPlugReceiver) {

            headsetPlugReceiver = new HeadsetPlugReceiver();
        }

        return headsetPlugReceiver;
    }

    private HeadsetPlugReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras read as -1, which falls into the not-detected branch.
        int microphone = intent.getIntExtra("microphone", -1);// 是否有麦克风
        int state = intent.getIntExtra("state", -1);
        Log.d(DEBUG_TAG, "STATE:" + state + " microphone:" + microphone);

        // Only state 1 with microphone 1 counts as plugged; a headset without microphone (state 1,
        // microphone 0) counts as not detected.
        if (state == 1 && microphone == 1) {
            Log.d(DEBUG_TAG, "Plug!");
            setDetected(true);
        } else if (state == 0 && microphone == 1) {
            Log.d(DEBUG_TAG, "UnPlug!");
            setDetected(false);
        } else {
            Log.d(DEBUG_TAG, "Not Mic!");
            setDetected(false);
        }
    }

    public void setListener(OnHeadsetDetechedChangeListener headsetDetechedChangeListener) {
        // Resets the flag without calling the listener, so a headset already in place is reported
        // again as a change by the next plug broadcast.
        detected = false;
        listener = headsetDetechedChangeListener;
        Log.i(DEBUG_TAG, "set headsetDetechedChangeListener");
    }

    public void setDetected(boolean detected) {
        Log.i(DEBUG_TAG, "HeadsetPlugReceiver status change,detected:" + detected + "  ,this.detected:" + this.detected);
        // Returns early on an equal value, so two plug broadcasts in a row notify once.
        if (this.detected == detected) {
            return;
        }
        this.detected = detected;
        if (null != listener) {
            Log.i(DEBUG_TAG, "HeadsetPlugReceiver onHeadsetDetectedChangeListener");
            listener.onHeadsetDetechedChanged(detected);
        }

    }

    public boolean isDetected() {
        return detected;
    }

}
