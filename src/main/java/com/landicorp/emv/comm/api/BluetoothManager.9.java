package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase {

    /**
     * Receive states in the order the frame bytes arrive: STX, type, 16-bit frame number, 16-bit
     * length, data, LRC, ETX.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
    }

    private enum DownLoadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR,
    }

    private BluetoothAdapter mBtAdapter;
    private static Context mContext;
    private Lock mSendingLock = null;
    private Lock msocketLock = null;
    private boolean mOpenState = false;
    private boolean mSendingState = false;
    private boolean mSetupConnectionSuccess = false;
    private ConditionVariable mSetupConnectionCondition = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private static boolean ConnectStateReceiverRegistered = false;
    private static boolean readBlockFlag = false;
    private boolean openFailedReturned = false;
    private boolean lrcError = false;
    private SetupConnectionThread mSetupConnectionThread;
    private CtrlThread mCtrlThread = null;
    private UnpackDataThread mUnpackDataThread = null;
    private boolean userCloseDevice = false;
    private static boolean closeDevice = false;

    private static BluetoothDevice btDeviceCmp = null;

    private boolean isDataTimeout = false;

    private boolean isreconnectOpen = false;

    private static final byte STX = 0x02;

    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;
    private byte calcLRC = 0;
    private Object unpackObjectLock_data = new Object();
    private boolean needWaitDataTimeout = true;

    private int mDeviceState_temp = -1;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Returns 0 when already open or newly connected, -1 only for an invalid address, and -2 for
     * any other failure.
     */
    private synchronized int openDeviceForReconnect(String identifiers) {
        // mSendingLock is held for the whole open, including waits of up to 10 s and 60 s, so
        // every return path below must unlock it before returning.
        mSendingLock.lock();
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDeviceForReconnect(String identifiers)");

        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        // The unpacker state is reset under unpackObjectLock_data so the unpacking thread never
        // sees a half-cleared frame.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = 0;
        }
        mDeviceState_temp = -1;

        isDataTimeout = false;
        isreconnectOpen = true;

        readBlockFlag = false;
        msocketLock = new ReentrantLock();
        closeDevice = false;
        openFailedReturned = false;
        lrcError = false;

        // The address is validated before the adapter is touched; this is the only path that
        // returns -1.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDeviceCmp = btDev;
        // 如果蓝牙没有开启则开启蓝牙
        if (!mBtAdapter.isEnabled()) {

            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            // The state receiver gets its own looper thread so its onReceive can run while this
            // thread is blocked on sOpenBluetoothCondition below.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());

            // sleep 200ms before registering for adapter state changes
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The receiver is registered before enable() so the adapter state change cannot be
                // missed.
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-6-");
                hdthread.quit();
                mSendingLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--18--");
                hdthread.quit();
                mSendingLock.unlock();

                return -2;
            }
            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--49--");
                }
                hdthread.quit();
                mSendingLock.unlock();

                return -2;
            }

            // Waits at most 10 s; the result comes only from sOpenBluetoothSuccess, so a timeout
            // without it set returns -2. close() re-arms the condition for the next open.
            sOpenBluetoothCondition.block(10 * 1000);
            sOpenBluetoothCondition.close();
            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--50--");
            }
            hdthread.quit();

            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }

        }

        // Any discovery in progress is stopped before the connection attempt starts.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        // 注册receyer
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // Maximum priority lets this receiver see pairing requests ahead of lower-priority
        // receivers.
        filter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-6-");
            broadcastThread.quit();
            mSendingLock.unlock();

            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--19--");
            broadcastThread.quit();
            mSendingLock.unlock();

            return -2;
        }
        userCloseDevice = false;

        BluetoothLog.w("BluetoothCommManager", "opendeviceForReconnect()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // ConnectStateReceiverRegistered is static, so the disconnect receiver is registered once
        // and kept across successful opens. The unregister first clears any stale registration;
        // IllegalArgumentException there just means none existed.
        if (!ConnectStateReceiverRegistered) {

            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--10--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--51--");
            }

            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-6-");
                // On this failure both broadcast threads are quit and the pairing receiver already
                // registered is removed before returning.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();

                return -2;
            }

            ConnectStateReceiverRegistered = true;
        }
        // The flag is cleared before the setup thread starts, so only this attempt's result is
        // read after the wait.
        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(btDev);
        mSetupConnectionThread.start();
        // Device state is 1 while connecting, 2 on success and 0 on failure.
        setDeviceState(1);

        // wait for BT success
        mSetupConnectionCondition.block(60 * 1000);
        mSetupConnectionCondition.close();
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--53--");
        }

        if (mSetupConnectionSuccess) {
            BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();

            BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start();

            // mOpenState becomes true only after both worker threads have started and this 100 ms
            // pause, so callers gated on it never see a half-started connection.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mOpenState = true;
            mSendingState = false;

            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
            setDeviceState(2);
            mSendingLock.unlock();

            return 0;
        } else {
            // On failure the disconnect receiver and its thread are torn down, and the static flag
            // is cleared, so the next open registers them again.
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }

            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--54--");
            }

            openFailedReturned = true;

            setDeviceState(0);

            // The setup thread is cancelled so a late connection cannot complete after -2 has been
            // returned.
            if (mSetupConnectionThread != null) {
                mSetupConnectionThread.cancel();
                mSetupConnectionThread = null;
            }
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
            mSendingLock.unlock();

            return -2;
        }

    }

    private List<Byte> dataArray = new ArrayList<Byte>();

    private ConditionVariable mDownLoadCondition = new ConditionVariable();

    private byte[] downloadRcvData = new byte[512];
    private int downloadRcvLen = 0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;
    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;
    private boolean bDownloadSuspend = false;

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    @Override
    public void downLoad(final String path, final DownloadCallback dlCB) {
        // Early rejections report through dlCallback_temp so that a second call does not replace
        // dlCallback of a download already running.
        dlCallback_temp = dlCB;
        bDownloadSuspend = false;
        if (mOpenState != true) {
            BluetoothLog.e("BluetoothCommManager", "downLoad-1-: Device is not open");
            // Each error path clears downloadFlag and sets DOWNLOAD_END, so a later call is not
            // refused with -7.
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            // The callback runs on its own thread, so downLoad returns before the error is
            // delivered.
            new Thread() {
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-6);
                    }

                }
            }.start();
            return;
        }
        // A call while downloadFlag is set is rejected with -7 and leaves the running transfer's
        // state untouched.
        if (downloadFlag == true) {
            BluetoothLog.e("BluetoothCommManager", "downLoad-2-: is downloading state,you cann't download again");
            new Thread() {
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-7);
                    }

                }
            }.start();
            return;

        }
        dlCallback = dlCB;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad-3-: filePath=" + path);
        int ret = 0;
        dataArray.clear();
        final byte tmpdata = (byte) 0x80;
        dataArray.add(tmpdata);
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        downloadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        // The probe is sent with a timeout of 2000; a negative result ends the download with -3.
        ret = downloadSendData(dataArray, 2000);
        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", "downLoad-4-:downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-3);
                    }

                }
            }.start();
            return;
        } else {
            BluetoothLog.w("BluetoothCommManager", "downLoad-5-:mDownLoadCondition block");
            // Waits at most 10 s for mDownloadState to change; close() re-arms the condition for
            // the next wait.
            mDownLoadCondition.block(10 * 1000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", "downLoad-6-:mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", "downLoad-7-:mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_RECEIVE: {
                    // The checks below read index 0 and 1, so a reply shorter than 2 bytes fails
                    // with -3.
                    if (downloadRcvLen < 2) {
                        BluetoothLog.e("BluetoothCommManager", "downLoad-11-:downloadRcvLen==0");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-3);
                                }

                            }
                        }.start();
                    } else {
                        // Either byte matching is enough: a reply of {0x80, 0x00} or {0x00, 0x01}
                        // both go to downLoad_new.
                        if ((downloadRcvData[0] == (byte) 0x80) || (downloadRcvData[1] == (byte) 0x01)) {
                            downLoad_new(path, dlCB);
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "downLoad-12-:(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
                            dataArray.clear();
                            downloadFlag = false;
                            downloadSendFramFlag = false;
                            downloadRcvLen = 0;
                            needWaitDataTimeout = true;
                            mDownloadState = DownLoadState.DOWNLOAD_END;
                            new Thread() {
                                public void run() {
                                    if (dlCallback != null) {
                                        dlCallback.onDownloadError(-3);
                                    }

                                }
                            }.start();
                        }
                    }
                }
                break;
                case DOWNLOAD_TIMEOUT: {
                    // 可能是旧协议的固件
                    BluetoothLog.e("BluetoothCommManager", "downLoad-8-:old protocal");
                    // A timeout is not treated as an error here: downLoad_old takes over with the
                    // same path and callback.
                    downLoad_old(path, dlCB);
                }
                break;
                case DOWNLOAD_ERROR: {
                    BluetoothLog.e("BluetoothCommManager", "downLoad-9-:DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-3);
                            }

                        }
                    }.start();
                }
                break;
                // Any other state, such as DOWNLOAD_START left unchanged when no reply arrived,
                // fails with -3.
                default: {
                    BluetoothLog.e("BluetoothCommManager", "downLoad-10-:default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-3);
                            }

                        }
                    }.start();
                }
                break;
            }
        }

    }
}
