/*
 * Supplies one shared audio-jack manager that keeps the base class behaviour but uses an
 * AudioMHCommAdapter and opens the controller for the MH project. getInstance(Context) creates the
 * instance on the first call that has a non-null context, and later calls ignore their context.
 * The no-argument getInstance only returns an instance that already exists.
 */
package com.landicorp.rp150x.comm.api;

import android.content.Context;

import com.landicorp.robert.comm.adapter.AudioMHCommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

public class AudioJackManager extends com.landicorp.emv.comm.api.AudioJackManager {
    private static AudioJackManager mManagerInstance = null;

    protected AudioJackManager(Context mContext) {
        super(mContext);
        // Runs after super(...), so mCommController and this.mContext are already set; the manager
        // then registers itself to receive the adapter's events.
        mAudioCommAdapter = new AudioMHCommAdapter(mCommController, this.mContext);
        mAudioCommAdapter.registerAdapterListener(this);
    }

    @Override
    protected int openAJDevice(AudioCommParam audioCommParam, Context context, CCommController.ICommControllerListener iCommControllerListener) {
        // The project constant PRJ_COMM_MH makes the controller open for the MH project rather
        // than another.
        return mCommController.Open(audioCommParam, context, iCommControllerListener, CCommController.CommProject.PRJ_COMM_MH);
    }

    @Override
    public synchronized void closeDevice() {
        closeResource();
    }

    public static synchronized com.landicorp.emv.comm.api.AudioJackManager getInstance(Context mContext) {
        if (mManagerInstance != null) {
            return mManagerInstance;
        }
        if (mContext != null) {
            mManagerInstance = new AudioJackManager(mContext);
            return mManagerInstance;
        }

        // With no existing instance and a null context, the caller gets null instead of a manager.
        return null;
    }

    /**
     * The same instance as getInstance(Context); the RP100x reader takes it under this name.
     */
    public static synchronized com.landicorp.emv.comm.api.AudioJackManager getInstance_2(Context mContext) {
        return getInstance(mContext);
    }

    /**
     * Never creates an instance, so it returns null until getInstance(Context) has succeeded.
     */
    public static synchronized com.landicorp.emv.comm.api.AudioJackManager getInstance() {
        if (mManagerInstance != null) {
            return mManagerInstance;
        }
        return null;
    }
}
