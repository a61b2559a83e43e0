package com.landicorp.emv.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase {

    private static String libManagerVersion = "1.5.17.1029";

    private static BluetoothManager mBtCommManager = null;

    private static Context mContext = null;

    private Lock mSendingLock = null;

    private boolean mOpenState = false;

    private boolean mSendingState = false;

    private boolean mTimeoutAvailable = false;

    private ConditionVariable mSetupConnectionCondition = null;

    private ConditionVariable mSetupBondCondition = null;

    private ConditionVariable mShutDownCondition = null;

    private static boolean ConnectStateReceiverRegistered = false;

    private BluetoothCommParam mBluetoothCommParameter = null;

    private ConditionVariable mSendFrameBlockConditione = null;

    private String pinCode = "0000";
    private boolean needSetpin = false;
    private boolean defaultNeedSetpin = false;

    private BluetoothDevice btDevice = null;
    private static BluetoothDevice btDeviceCmp = null;

    private int creabBondCount = 0;
    private FrameState curUnpackState =  FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private byte calcLRC = 0;

    private boolean isBreakOpenProcess = false;
    private boolean pairing = false;

    private static final byte STX = 2;

    private static boolean isTestMode = false;

    private static int RfCommMethodNum = 0;
    private static int needPairReturn = 0;

    private static int mOpenFailedBlockCounts = 0;

    private int mDeviceState;

    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(Looper.getMainLooper());
    private Object btaObjectLock = new Object();

    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO,
        FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC,FRAMEETX
    };

    private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {
        public void onReceive(Context context,Intent intent) {

            BluetoothLog.e("BluetoothCommManager", "receive PairingRequest Broadcast:"+intent.getAction());

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(null == device){
                BluetoothLog.w("BluetoothCommManager","device is null");
                return;
            }
            BluetoothLog.e("BluetoothCommManager", "BluetoothDevice="+device);
            BluetoothLog.e("BluetoothCommManager", "btDeviceCmp="+btDeviceCmp);

            if(false==btDeviceCmp.equals(device))
            {
                BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");

            if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                BluetoothLog.w("BluetoothCommManager", "PairingRequest");
                pairing = true;

                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                BluetoothLog.w("BluetoothCommManager", "Pair type="+type);

                try {
                    if (needSetpin)
                    {
                        String maceS = pinCode;
                        BluetoothLog.w("BluetoothCommManager","needSetpin=true--user ready setpin");
                        // pairing variants: 0 PIN, 1 PASSKEY, 2 PASSKEY_CONFIRMATION, 3 CONSENT, 4 DISPLAY_PASSKEY, 5 DISPLAY_PIN
                        def:
                        {
                            switch (type)
                            {
                                case 0:
                                    if (!ClsUtils.setPin(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setPin fail");
                                    }
                                    break def;
                                case 1:
                                    if (!ClsUtils.setPasskey(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setPasskey fail");
                                    }
                                    break def;
                                case 2:
                                    if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                        BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
                                    }
                                    break def;
                                case 3:
                                    if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                        BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
                                    }
                                    break def;
                                case 4:
                                    break def;
                                case 5:
                                    if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
                                    }
                                    break def;
                                default:
                                    BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
                            }
                        }
                    }else if(defaultNeedSetpin)
                    {
                        // default pin is the last four characters of the device name
                        String maceS = ((BluetoothDevice) device).getName();
                        maceS = maceS.substring(maceS.length()-4);
                        BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=true--ready setpin");
                        def:
                        {
                            switch (type)
                            {
                                case 0:
                                    if (!ClsUtils.setPin(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setPin fail");
                                    }
                                    break def;
                                case 1:
                                    if (!ClsUtils.setPasskey(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setPasskey fail");
                                    }
                                    break def;
                                case 2:
                                    if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                        BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
                                    }
                                    break def;
                                case 3:
                                    if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                        BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
                                    }
                                    break def;
                                case 4:
                                    break def;
                                case 5:
                                    if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, maceS)) {
                                        BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
                                    }
                                    break def;
                                default:
                                    BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
                            }
                        }
                    }else
                    {
                        BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=false--not setpin");
                    }
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager","PAIRING failed");
                    e.printStackTrace();
                }
            }
            else if(intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                BluetoothLog.w("BluetoothCommManager","ACTION_BOND_STATE_CHANGED--device.getBondState()="+device.getBondState());
                switch(device.getBondState()){
                    case BluetoothDevice.BOND_NONE:
                        BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded");
                        if(isBreakOpenProcess) {
                            BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);
                            if (mSetupBondCondition != null) {
                                mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
                            }
                        }
                        else {
                            BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);
                            try {
                                Thread.sleep(3000-2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing="+pairing);
                            if(false==pairing)
                            {
                                BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+creabBondCount);
                                // retry bonding a limited number of times before giving up
                                if(creabBondCount < 6) {
                                    try {
                                        BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--createBond again...");
                                        creabBondCount = creabBondCount +1;
                                        if(false == ClsUtils.createBond(btDevice.getClass(), btDevice))
                                            BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BluetoothLog.e("BluetoothCommManager","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                    }
                                }
                                else {
                                    if (mSetupBondCondition != null) {
                                        mSetupBondCondition.open();
                                        BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
                                    }
                                }
                            }
                            else {
                                BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing, no createBond again");
                                if (mSetupBondCondition != null) {
                                    mSetupBondCondition.open();
                                    BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
                                }
                            }
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        BluetoothLog.w("BluetoothCommManager","BOND_BONDING--is bonding......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        BluetoothLog.w("BluetoothCommManager","BOND_BONDED--finish bonding");
                        if (mSetupBondCondition != null) {
                            mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager","BOND_BONDED--mSetupBondCondition.open");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BluetoothManager(Context ctx)
    {
        Log.w("BluetoothCommManager", "BluetoothManager version="+libManagerVersion);
        setContext(ctx);
        mSendingLock = new ReentrantLock();
        sOpenBluetoothCondition = new ConditionVariable();
        mSetupConnectionCondition = new ConditionVariable();
        mShutDownCondition = new ConditionVariable();
        sOpenBluetoothSuccess = false;
        mOpenState = false;
        mSendingState = false;

        curUnpackState =  FrameState.STX;
        rawDataList.clear();
        dataList.clear();
        calcLRC = 0;

        mBluetoothCommParameter = new CommParamLoader<BluetoothCommParam>("bluetooth").LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

        BluetoothLog.w("BluetoothCommManager","phone model="+ Build.MODEL+",rfCommMethod="+mBluetoothCommParameter.XCP_getRfCommMethod()+",SleepTime="+mBluetoothCommParameter.XCP_getSleepTime()+",needPair="+mBluetoothCommParameter.XCP_getNeedPair());

        mSendFrameBlockConditione = new ConditionVariable();
        try
        {
            Random mRandom = new Random(256);
            byte framNum = (byte) (mRandom.nextInt() % 256);
            BluetoothLog.w("BluetoothCommManager","creator fun--framNum ="+framNum);
            FrameUtil.init(2048,(short)framNum,(short)0,(byte) 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // the adapter is obtained on the main thread; other threads wait for the handler to fetch it
        if (Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (this.btaObjectLock) {
                this.btaHandler.obtainMessage(1).sendToTarget();
                try {
                    this.btaObjectLock.wait();
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void setContext(Context ctx)
    {
        mContext = ctx;
    }

    private Context getContext()
    {
        return mContext;
    }

    public static String getLibVersion()
    {
        return libManagerVersion;
    }

    public synchronized static BluetoothManager getInstance(Context ctx)
    {
        BluetoothLog.w("BluetoothCommManager","getInstance(Context ctx) begin!Context="+ctx);
        Log.w("BluetoothCommManager", "BluetoothManager version="+libManagerVersion);

        if (mBtCommManager == null)
        {
            BluetoothLog.w("BluetoothCommManager","mBtCommManager == null, creat a new mBtCommManager!");
            mBtCommManager = new BluetoothManager(ctx);
        }
        else if (ctx != mBtCommManager.getContext())
        {
            BluetoothLog.w("BluetoothCommManager","context is not equal last, refresh it!");

            BluetoothLog.w("BluetoothCommManager","getInstance()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
            if(true == ConnectStateReceiverRegistered)
            {
                if(bluetoothConnectStateRequest != null)
                {
                    BluetoothLog.w("BluetoothCommManager","unregister bluetoothConnectStateRequest Receiver");
                    try
                    {
                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
                        ConnectStateReceiverRegistered = false;
                    }catch(IllegalArgumentException e)
                    {
                        BluetoothLog.w("BluetoothCommManager","Receiver not registered--1--");
                    }catch(Exception e)
                    {
                        BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--1--");
                    }
                }
            }
            mBtCommManager.setContext(ctx);
        }

        return mBtCommManager;
    }

    public static BluetoothManager getInstance()
    {
        BluetoothLog.w("BluetoothCommManager","getInstance() begin!");
        Log.w("BluetoothCommManager", "BluetoothManager version="+libManagerVersion);

        if(mBtCommManager == null)
            return null;

        return mBtCommManager;
    }

    public static int getRfCommMethodNum()
    {
        return RfCommMethodNum;
    }

    public static int getNeedPair()
    {
        return needPairReturn;
    }

    public static void initOpenFailedBlockCounts(int OpenFailedBlockCounts)
    {
        mOpenFailedBlockCounts = OpenFailedBlockCounts;
    }

    public static int getOpenFailedBlockCounts()
    {
        return mOpenFailedBlockCounts;
    }

    public static boolean getTestMode()
    {
        return isTestMode;
    }

    public static void setTestMode(boolean testMode)
    {
        BluetoothLog.w("BluetoothCommManager","setTestMode:"+testMode);
        isTestMode = testMode;
    }

    private int getDeviceState()
    {
        return mDeviceState;
    }

    private void setDeviceState(int state)
    {
        mDeviceState = state;
    }

    private boolean isTimeoutAvailable()
    {
        return mTimeoutAvailable;
    }

    private void setTimeoutAvailable(boolean available)
    {
        mTimeoutAvailable = available;
    }

    private enum DownLoadState
    {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    private final int SECTOR_SIZE = 4096;

    private final int BULK_SIZE = 2048;

    private List<Byte> dataArray = new ArrayList<Byte>();

    private ConditionVariable mDownLoadCondition = new ConditionVariable();

    private byte[] downloadRcvData = new byte[512];
    private int downloadRcvLen = 0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;

    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;
    private int AllFileTotalFrame = 0;
    private int currentDownloadFrame = 0;

    private boolean isUnsFileDownload = false;

    private int tempValue1 = 0;
    private int tempValue2 = 0;
    private boolean bDownloadSuspend = false;
    private boolean bDownloadClear = false;

    public static final int CTRL = 0;
    public static final int USER = 1;
    public static final int PARA = 2;
    public static final int UNS = 3;
    public static final int FONT = 4;
    public static final int USCFG = 5;
    public static final int DBCFG = 6;
    public static final int PROMPT = 7;

    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;
    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;
    public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
    public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
    public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;
    public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
    public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
    public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
    public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
    public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
    public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
    public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
    public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
    public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;
    public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
    public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
    public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

    private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    private short frameLength = 0;

    private int frameNumber = 0;

}
