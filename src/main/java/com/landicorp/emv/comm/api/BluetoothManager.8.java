package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase{

    private static Context                mContext;

    private boolean mOpenState  = false;
    private boolean mSendingState  = false;

    private boolean sOpenBluetoothSuccess                = false;
    private ConditionVariable sOpenBluetoothCondition    = null;
    private BluetoothAdapter mBluetoothAdapter           = null;

    private Timer mScanTimeoutTimer                      = null;

    /**
     * Only the value 0 is tested. It disables pairing before connect, and the initial -1 leaves
     * pairing enabled.
     */
    private short needPair                               = -1;                        // 0:不配对

    private boolean mSetupConnectionSuccess    = false;                     // 连接是否成功
    private ConditionVariable mSetupConnectionCondition = null;
    private BluetoothAdapter mBtAdapter;
    private SetupConnectionThread mSetupConnectionThread;
    private CtrlThread mCtrlThread    = null;
    private UnpackDataThread mUnpackDataThread              = null;
    private CommunicationCallBack mCallback                 = null;

    private int               repeatCount                             = 0;
    private String            identifiers                             = null;

    private boolean           reconnected                             = false;
    private int               reconnectSendRepeatCount                = 0;
    private boolean           userCloseDevice                         = false;
    /**
     * Static, so the value is shared by every instance. Each open clears it.
     */
    private static boolean           closeDevice                             = false;

    private int               commMode                                = -1;
    private final int         MODE_MASTERSLAVE                        = 0;
    private final int         MODE_DUPLEX                             = 1;
    private boolean           isDataTimeout                           = false;
    private boolean           isreconnectOpen                         = false;
    private BluetoothDevice   btDevice                                = null;
    /**
     * Static copy of the device being opened. It is overwritten by every open call, including ones
     * that later fail.
     */
    private static BluetoothDevice   btDeviceCmp    = null;

    private int               creabBondCount                          = 0;
    private boolean           openFailedReturned                      = false;
    private boolean           bondedLastTime                          = false;
    private boolean           lrcError                                = false;

    /**
     * Start byte of a frame, matching the STX state the parser is reset to on open.
     */
    private static final byte                STX                                     = 0x02;
    private FrameState        curUnpackState                          = FrameState.STX;
    private ArrayList<Byte>   rawDataList                             = new ArrayList<Byte>();
    private ArrayList<Byte>   dataList                                = new ArrayList<Byte>();
    private CommFrame        commFrame                               = null;
    private byte              calcLRC                                 = 0;
    private Object            unpackObjectLock_data                   = new Object();
    private boolean           isSearchComplete                        = false;
    private boolean           lastStateIsConnected                    = false;
    private static boolean    readBlockFlag                           = false;
    private boolean isBreakOpenProcess=false;
    private boolean pairing=false;
    private Lock mSendingLock=null;
    private int mDeviceState_temp=-1;
    private Lock msocketLock=null;


    /**
     * Static, so one registration is shared by all instances. It is cleared wherever
     * bluetoothConnectStateRequest is unregistered without an exception.
     */
    private static boolean ConnectStateReceiverRegistered = false;
    private ConditionVariable mSetupBondCondition = null;

    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;

    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;

    /**
     * open device
     *
     * @param identifiers mac address
     * @param cb CommunicationCallBack callback interface
     * @param mode communication mode MODE_MASTERSLAVE MODE_DUPLEX
     * <p>
     * @return 0: open successfully
     * -1: invalid mac address
     * -2: opening failed
     * -3: invalid communication mode
     *
     * @see CommunicationCallBack
     */
    @Override
    public synchronized int openDevice(String identifiers,
            CommunicationCallBack cb, CommunicationMode mode) {
        // Every return below must release mSendingLock. The method is also synchronized, so a
        // second open waits on both the monitor and this lock.
        mSendingLock.lock() ;
        // Once open, this returns 0 at once. The new address, callback and mode are ignored, and
        // no state is reset.
        if(mOpenState)
        {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

        // The mode is checked before the address, so a bad mode with a bad address returns -3, not
        // -1.
        if (mode == CommunicationMode.MODE_DUPLEX) {
            commMode = MODE_DUPLEX;
            BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = MODE_MASTERSLAVE;
            BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
            mSendingLock.unlock();
            return -3;
        }

        // Any running device search is stopped before connecting, even if the open fails later.
        isSearchComplete = true;
        CommunicationManagerBase.stopSearchDevices();

        // The state reset runs before the address check at the next step. A -1 return therefore
        // still leaves these fields overwritten and the parser reset.
        this.identifiers = identifiers;
        this.mCallback = cb;
        this.reconnected = false;
        this.repeatCount = 0;
        this.reconnectSendRepeatCount = 0;
        mDeviceState_temp=-1;
        isDataTimeout = false;
        isreconnectOpen = false;
        // Each open gets a fresh bond condition. It is used once for the pairing wait below and
        // then set to null.
        mSetupBondCondition = new ConditionVariable();
        creabBondCount = 0;
        isBreakOpenProcess=false;
        readBlockFlag = false;
        pairing = false;
        msocketLock =new ReentrantLock();
        closeDevice=false;
        openFailedReturned=false;
        lrcError=false;
        lastStateIsConnected = false;

        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The parser state is reset under the same lock the unpacker uses. The first frame after
        // open is then parsed from STX with empty buffers.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = 0;
        }

        // 判断蓝牙地址是否合法
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        boolean enableResult = true;
        // From here on every adapter call goes through mBtAdapter. It is only a copy of
        // mBluetoothAdapter taken at each open.
        mBtAdapter = mBluetoothAdapter;

        final BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);

        btDevice = btDev;
        btDeviceCmp=btDev;

        // if bluetooth is off, turn it on and wait for it before connecting
        if (!mBtAdapter.isEnabled()) // not open
        {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

                // State-change broadcasts are delivered on this separate looper thread. This
                // thread is about to block on sOpenBluetoothCondition, so they could not be
                // handled here.
                HandlerThread bluetoothOPThread = new HandlerThread(
                        "BluetoothOPThread");
                bluetoothOPThread.start();
                Handler bluetoothOPHandler = new Handler(bluetoothOPThread.getLooper());
                try
                {
                    Thread.sleep(200);
                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                try {
                    mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
                            BluetoothAdapter.ACTION_STATE_CHANGED),null,bluetoothOPHandler);
                } catch (java.lang.IllegalStateException e1) {
                    e1.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
                    bluetoothOPThread.quit();
                    mSendingLock.unlock();
                    return -2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
                    bluetoothOPThread.quit();
                    mSendingLock.unlock();
                    return -2;
                }

                // enable() only starts the switch-on. A false return means the request was
                // refused, so the receiver is removed and the looper quit before returning -2.
                enableResult = mBtAdapter.enable();
                if(enableResult== false)
                {
                    BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");

                    try {
                        mContext.unregisterReceiver(sBluezStateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                    } catch (Exception ex) {
                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
                    }
                    bluetoothOPThread.quit();
                    mSendingLock.unlock();
                    return -2;
                }

            // This waits up to 10 s and also returns on timeout. Whether Bluetooth came up is
            // decided only by sOpenBluetoothSuccess at the check below. close() re-arms the
            // condition so the next open blocks again.
            sOpenBluetoothCondition.block(10000L);
            sOpenBluetoothCondition.close();

            try
            {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e1)
            {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
            }

            // The looper is quit only after the receiver is unregistered, so no broadcast is sent
            // to a dead handler.
            bluetoothOPThread.quit();

            if (!sOpenBluetoothSuccess)
            {
                mSendingLock.unlock();
                return -2;
            }

        }

        // if bluetooth is discovering, we cancel it when try to open
        if (mBtAdapter.isDiscovering())
        {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // add pair state listener
        {
            // Pairing and bond-state broadcasts arrive on their own looper thread with the highest
            // priority. This thread blocks on the bond and connection conditions further down.
            broadcastThread = new HandlerThread(
                    "landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();
            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(bluetoothPairingRequest, filter,null,broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
                broadcastThread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
                broadcastThread.quit();
                mSendingLock.unlock();
                return -2;
            }

        }


        userCloseDevice = false;
        // --register Connect State Receiver
        BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered+"");

        // ConnectStateReceiverRegistered is static, so the disconnect receiver is registered once
        // across all instances. A stale registration is removed first, and
        // IllegalArgumentException there is the normal "not registered" case.
        if(!ConnectStateReceiverRegistered)
        {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
            }

            broadcastThreadConnect = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);
            try
            {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null,broadcastHandlerConnect);
            }catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
                // If this registration fails, the pairing receiver registered above is undone too,
                // so a -2 leaves no receiver behind.
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e11) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
                }

                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();

                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e11) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception ex1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
                }

                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }
        // end register Connect State Receiver--

        // create connection thread and begin connecting
        mSetupConnectionSuccess = false;

         // The thread is only created here. Each branch below decides whether and when it starts.
         // On the paths that give up it is cancelled without ever being started.
         mSetupConnectionThread = new SetupConnectionThread(btDev);

        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager", "phone model="+ Build.MODEL+"");

        // pair first if the device is not bonded yet, unless pairing is disabled
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");

            mSetupConnectionThread.start();
            setDeviceState(1);
        }
        else // --pair if not pair
        {
            // Only BOND_NONE triggers createBond. Any other state, BOND_BONDING included, goes to
            // the direct-connect branch.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    boolean ret = ClsUtils.createBond(btDev.getClass(), btDev);

                    // A refused bond request does not end the open. The connection is still
                    // attempted unpaired.
                    if (ret ==false)
                    {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");

                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    }
                    else
                    {
                        BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                        // This waits up to 40 s for pairing to finish. The result is read from
                        // getBondState() below, not from the wait, so a timeout and a rejected PIN
                        // both end in -2.
                        mSetupBondCondition.block(40000L);
                        mSetupBondCondition.close();

                        mSetupBondCondition = null;

                        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED)
                        {
                            broadcastThread.quit();
                            try {
                                mContext.unregisterReceiver(bluetoothPairingRequest);
                            } catch (IllegalArgumentException e1111) {
                                BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
                            }
                            if(broadcastThreadConnect!=null)
                            {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect=null;
                            }else
                            {
                                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                            }
                            try {
                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                ConnectStateReceiverRegistered = false;
                            } catch (IllegalArgumentException e1) {
                                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
                            }
                            // State 0 is reported before returning -2 on the pairing failure path,
                            // the same as on the connect failure path.
                            setDeviceState(0);

                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                                mSetupConnectionThread=null;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                            mSendingLock.unlock();
                            return -2;
                        }
                        else
                        {
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    //can not create bond,connect maybe can succeed
                    if(mSetupConnectionThread == null)
                    {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e111111) {
                            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
                        }
                        if(broadcastThreadConnect!=null)
                        {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect=null;
                        }else
                        {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
                        }
                        setDeviceState(0);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            mSetupConnectionThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                    mSetupConnectionThread.start();
                    setDeviceState(1);
                }
            }
            else
            {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

                mSetupConnectionThread.start();
                setDeviceState(1);
            }
        }

        // This waits up to 60 s for the connection thread. The outcome is taken only from
        // mSetupConnectionSuccess, so a timeout counts as failure.
        mSetupConnectionCondition.block(60000L);
        mSetupConnectionCondition.close();

        // quit and unregister bluetoothPairingRequest
        broadcastThread.quit();

        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception ex) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
        }

        if (mSetupConnectionSuccess) {
            // A connection that succeeded after the user aborted the open is still torn down, and
            // the call returns -2.
            if(isBreakOpenProcess)
            {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                closeResourceInner();
                mSendingLock.unlock();
                return  -2;
            }
                BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
                // Both worker threads are started before mOpenState becomes true. After that, a
                // repeat open returns 0 straight away at the top.
                mCtrlThread = new CtrlThread();
                mCtrlThread.start();

                BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
                mUnpackDataThread = new UnpackDataThread();
                mUnpackDataThread.start();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // mOpenState is set to true only here, after a connection made within the 60 s
                // wait. State 2 is reported last.
                mOpenState =true;
                mSendingState=false;
                setDeviceState(2);

                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
            mSendingLock.unlock();
            return 0;
        }
        else
        {
            // On a failed connect the disconnect receiver and its looper are removed, and the
            // shared static flag is cleared for the next open.
            if(broadcastThreadConnect!=null)
            {
                broadcastThreadConnect.quit();
                broadcastThreadConnect=null;
            }else
            {
                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }

            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
         } catch (IllegalArgumentException e) {
             BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
         } catch (Exception ex) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
         }

          // openFailedReturned is set before state 0 is reported and the connection thread is
          // cancelled.
          openFailedReturned=true;

            setDeviceState(0);

            if (mSetupConnectionThread != null)
            {
                mSetupConnectionThread.cancel();
                mSetupConnectionThread = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
            mSendingLock.unlock();
            return -2;

        }
    }

    /**
     * One state per frame field, starting at STX, where every open resets the parser. The HI and
     * LO pairs split two-byte frame number and length fields.
     */
    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

}
