package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth communication manager. It finds devices through discovery broadcasts, waits on adapter
 * power-on, and forwards link-loss broadcasts to the control handler.
 */
/**
 * Bluetooth link to one device chosen by MAC address. It enables the adapter and bonds the device
 * when needed, then parses incoming frames with the FrameState machine.
 */
/**
 * Bluetooth implementation of CommunicationManagerBase. The per-connection fields below are reset
 * at the start of every open.
 */
/**
 * Bluetooth link manager that pushes a firmware file to the device. It drives the command/reply
 * exchange with a condition variable and shared receive buffers.
 */
/**
 * Three entry points send a frame and block until the frame is sent: exchangeData with a callback,
 * exchangeData without one, and downloadSendData. mSendingLock guards the sending flags and
 * timers, and mSendingState lets only one send run at a time.
 */
/**
 * Runs the ACK/NAK frame protocol over the Bluetooth link. All protocol state changes happen on
 * the control thread in response to handler messages. Device states used below are 0 unknown, 1
 * disconnected, 2 connected, 3 sending, 4 receiving, 5 waiting for the cancel ACK and 6 waiting
 * for the shutdown ACK. Frame types are 65 ACK, 78 NAK, 68 data, 77 message, 80 parameters, 67
 * cancel and 83 shutdown.
 */
public class BluetoothManager extends CommunicationManagerBase {
	/**
	 * Only the search receiver moves this state: DISCOVERY_STARTED sets START and
	 * DISCOVERY_FINISHED sets it back to NOTSTART.
	 */
	private enum BluezSearchDeviceState {

		/**
		 * 
		 * The bluetooth searching is not started
		 */
		NOTSTART,
		/**
		 * 
		 * The bluetooth searching is started
		 */
		START,
		/**
		 * 
		 * The bluetooth searching is finished
		 */
		FINISHED
	};

	/**
	 * The receive parser steps through these states in declared order, one per frame field, from
	 * the STX byte to the ETX byte.
	 */
	/**
	 * The unpacker moves through these states in order and goes back to STX after each frame or
	 * after a reset.
	 */
	/**
	 * Parser states in the order the fields arrive: STX, frame type, frame number high then low
	 * byte, length high then low byte, data, LRC, ETX.
	 */
	/**
	 * States of the receive parser, in the order bytes arrive in one frame. The order is STX,
	 * type, frame number (high then low), length (high then low), payload, LRC, then ETX.
	 */
	/**
	 * Receive parser states in frame order: STX (value 2), frame type, 16-bit frame number high
	 * byte first, 16-bit length high byte first, data, LRC, then ETX.
	 */
    /**
     * One state per frame field, starting at STX, where every open resets the parser. The HI and
     * LO pairs split two-byte frame number and length fields.
     */
    /**
     * Receive states in the order the frame bytes arrive: STX, type, 16-bit frame number, 16-bit
     * length, data, LRC, ETX.
     */
	/**
	 * States of the byte-by-byte frame unpacker. A format error resets it to STX.
	 */
	private enum FrameState {
		/**
		 * Receive states in frame order; frame number and length each take two bytes, high byte
		 * first.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
	};

	// Fetches the default adapter on the main looper and wakes the waiting thread
	/*
	 * 蓝牙适配器控制的Handler
	 *
	 */
	private class bluetoothAdapterHandler extends Handler{
		public bluetoothAdapterHandler (Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (btaObjectLock)
			{

				if (msg.what == 1)
				{
					mBluetoothAdapter	= BluetoothAdapter.getDefaultAdapter();
					// notify wakes only one thread waiting on btaObjectLock, and the waiter must
					// hold that lock to receive it.
					// Wakes one thread waiting on btaObjectLock. The adapter is fetched on this
					// handler's looper thread, and the waiter reads it after the notify.
					btaObjectLock.notify();
				}
			}
		}

	}

	// Reports search completion once, on stopDiscovery or timeout
	/*
	 * 蓝牙搜索控制的Handler
	 *
	 */
	private class bluetoothSearchHandler extends Handler{

		public bluetoothSearchHandler (Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (btSearchObjectLock)
			{
				if (msg.what == 1)
				{
					if (sDeviceSearchListener != null )
					{
						//接到通知,结束蓝牙搜索
						BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout");

						// Both stopDiscovery and the timeout post message 1 here. This flag makes
						// sure discoverComplete fires only once per search.
						// The search receiver's DISCOVERY_FINISHED path sets the same flag, so only
						// the first of the two paths calls discoverComplete.
						if (isSearchComplete == false )
						{
							sDeviceSearchListener.discoverComplete();
							isSearchComplete = true;
						}
					}
				}
			}
		}

	}

	private static final String DEBUG_TAG = "BluetoothCommManager";
	private static String libManagerVersion = "1.5.17.1029";
	private static BluetoothManager mBtCommManager;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Static fields are shared by every instance in the process.
	 */
	/**
	 * Static, so unregisterReceiver in any close path uses whichever context was set last.
	 */
	/**
	 * Static fields such as this one, mCtrlHandler, btDeviceCmp and ConnectStateReceiverRegistered
	 * are shared by every instance.
	 */
	private static Context mContext;
	// 发送锁
	// operation lock
	/**
	 * Guards the protocol state shared by the control thread and the ACK timer task. Every path
	 * through the control handler releases it exactly once. A branch that must block or call out
	 * unlocks and relocks, so the single unlock at the end of that branch still balances.
	 */
    /*
     * 本模块API调用所形成的锁，用以同步API调用
     */
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	// 是否处于打开状态
	/* 蓝牙信号*/
	private boolean mOpenState = false;
	// 是否处于发送状态
	private boolean mSendingState = false;
	private boolean mTimeoutAvailable = false;

	//连接成功标志
    private boolean mSetupConnectionSuccess    = false;                     // 连接是否成功
	// 连接阻塞
	private ConditionVariable	mSetupConnectionCondition	= null;//连接成功标志同步锁
	// 绑定阻塞
	private ConditionVariable mSetupBondCondition = null;
	/**
	 * Static, so one condition is shared by every instance of this class.
	 */
	/**
	 * This is static because the static link receiver opens it to release a thread waiting for the
	 * link to close.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();
	private ConditionVariable mShutDownCondition = null;
	private int mCancelCount = 0;
	private int mShutDownCount = 0;
	/**
	 * Defaults that resetSendVar() and resetOpenVar() put back: ack 1000 ms, data 5000 ms.
	 */
	/**
	 * Time to wait for an ACK, in milliseconds. The cancel and shutdown retries set it back to
	 * 1000.
	 */
	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;
	private CommunicationCallBack mCallback = null;
	// Servicediscovery UUID for serial port:
	/**
	 * Standard Serial Port Profile UUID, used by the service-record based methods 1 and 3.
	 */
	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM links.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	private HandlerThread broadcastThread = null;// 广播socket接受线程

	private Handler broadcastHandler = null;// 广播handler
	private static final String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

	private HandlerThread broadcastThreadConnect = null;// 广播SocketConnect接受线程

	private Handler broadcastHandlerConnect = null;// 广播handlerConnect
	/**
	 * Static, so the value survives across instances and must stay in step with the registration
	 * made on the static mContext.
	 */
    /**
     * Static, so one registration is shared by all instances. It is cleared wherever
     * bluetoothConnectStateRequest is unregistered without an exception.
     */
	/**
	 * Static, so registration state is shared across instances and a close on any instance clears
	 * it.
	 */
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean sReceiverRegistered = false;
	/**
	 * Static, so the flag is shared by every instance and its threads.
	 */
    /**
     * This flag is static, so it is shared by every instance.
     */
	private static boolean readBlockFlag = false;
	// 是否已经回调了open失败
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;//上次连接时 是否是绑定过的
	private boolean lrcError = false;
	private boolean lastStateIsConnected = false;
	private static final String SAVED_COMMPARAMETER = "saved_commparameter";
	private static final String COMMPARAMETER_WAVE = "commparameter_wave";
	private static final String COMMPARAMETER_SENDBAUD = "commparameter_send_baudrate";
	private static final String COMMPARAMETER_SENDVOLUME = "commparameter_send_volume";
	private static final String COMMPARAMETER_RECVBAUD = "commparameter_recv_baudrate";
	private static final String COMMPARAMETER_VOLTAGE = "commparameter_voltage";
	private static final String COMMPARAMETER_AUDIOSOURCE = "commparameter_audio_source";
	private static final String COMMPARAMETER_MODEL = "commparameter_model";
	private static final String COMMPARAMETER_FRAMELENGTH = "commparameter_frame_length";
	private static final String COMMPARAMETER_RFCOMMMETHOD = "commparameter_rfCommMethod";
	private static final String TAG_BLUETOOTH_STRING = "bluetooth";
	private static final String PATH_RESOURCE_STRING = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";
	// 保存连接的参数
	private short rfCommMethod = -1;
	private short sleepTime = -1;

	// 为0时不配对直接连接
	// 0: this phone must not pair inside openDevice
	/**
	 * 0 means connect without bonding; see openDeviceWithSetpin.
	 */
    /**
     * Only the value 0 is tested. It disables pairing before connect, and the initial -1 leaves
     * pairing enabled.
     */
    // 0:不配对
	private short needPair = -1;// 0 - this phone cannot pair, otherwise it can pair
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	/* 蓝牙线程 */
	private CtrlThread mCtrlThread = null;
	/**
	 * Static, so it is shared by every instance. It is nulled on disconnect, and from then on the
	 * ACK timer task posts nothing.
	 */
    /**
     * This handler is static and may be unset, so every sender checks it for null first.
     */
	/**
	 * This is static because the static link receiver posts disconnect messages to it.
	 */
	private static Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	// Member fields
	private Handler mUnpackDataHandler = null;
	private BluetoothCommParam mBluetoothCommParameter = null;

	/**
	 * Counts resends after a NAK or a timeout. It is cleared on a correct ACK.
	 */
	private int repeatCount = 0;// 重复次数
	/**
	 * Counts resends after an ACK with the wrong frame number. It is cleared on a correct ACK.
	 */
	private int repeatCount_wrongACK = 0;
	/* 蓝牙锁 */
	private ConditionVariable mSendFrameBlockConditione = null;
	private static final int REPEAT_TIMES_MAX = 3;
	private CommData commdata = null;
	// outside the 16-bit frame number range, so no received frame matches at first
	/**
	 * 0x12710 is 75536, larger than any value two bytes can hold, so no received two-byte frame
	 * number can match the start value.
	 */
	private int mRcvDataFrameNumNow = 0x12710;
	/**
	 * Number of the last data frame passed on. A data frame that arrives again with this number is
	 * a repeat whose ACK was lost, so it is ACKed again but not delivered.
	 */
	private int mRcvDataFrameNumLast = 0x12710;
	/**
	 * Default pin; openDeviceWithSetpin replaces it with the caller's value.
	 */
	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean defaultNeedSetpin = false;

	private String identifiers = null;// 连接标示(mac地址)

	/**
	 * Set after a reconnect that resent the pending frame. While it is set, a send timeout takes
	 * the reconnectSendRepeatCount path instead of the normal resend path.
	 */
	private boolean reconnected = false;// 是否重新连接
	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;// 是否由用户主动关闭标志
    /**
     * Static, so the value is shared by every instance. Each open clears it.
     */
	private static boolean closeDevice = false;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;
	private long mTransferTimeStart = 0;

	private int commMode = -1;// 通讯模式
	/**
	 * Values stored in commMode. -1 means no mode set yet.
	 */
	private final int MODE_MASTERSLAVE = 0;
	private final int MODE_DUPLEX = 1;
	private boolean isExchanging = false;
	private boolean isDataTimeout = false;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
    /**
     * Static copy of the device being opened. It is overwritten by every open call, including ones
     * that later fail.
     */
	/**
	 * This is static so the static link receiver can ignore broadcasts for any other device.
	 */
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private Timer mScanTimeoutTimer = null;
	// state of the incoming frame parser
	/**
	 * Unpacker state. It is changed here only inside unpackObjectLock_data.
	 */
	private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock = new Object();
	/**
	 * Guards the parser state: curUnpackState, rawDataList, dataList, commFrame and calcLRC.
	 */
	private Object unpackObjectLock_data = new Object();
	private Object socketObjectLock = new Object();
	private Object reconnectObjectLock = new Object();
	private boolean needWaitDataTimeout = true;
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	public static final int MESSAGE_READ = 2;
    /**
     * Start byte of a frame, matching the STX state the parser is reset to on open.
     */
	/**
	 * STX, ETX and ETB are the ASCII control bytes 0x02, 0x03 and 0x17.
	 */
	private static final byte STX = 2;
	private static final byte ETX = 3;
	private static final byte ETB = 23;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_IGNORE_ERROR = -11;
	public static final int FRAME_NUMBER_ERROR = -12;
	public static final int FRAME_PROTOCOL_ERROR = -13;
	public static final int FRAME_DATA_ERROR = -14;
	public static final int FRAME_NOT_OVER = 1;
	public static final int FRAME_REPEAT = 11;
	public static final int FRAME_SUB = 12;
	private static boolean isTestMode = false;
	/**
	 * Static, so it outlives a single manager. It holds the method number 1 to 3 of the last
	 * successful connect.
	 */
	private static int RfCommMethodNum = 0;
	private static int needPairReturn = 0;
	private static int mOpenFailedBlockCounts = 0;
	private int mDeviceState;
	private int mDeviceState_temp = -1;
	private static final int STATE_DISCONNECT = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_SENDING = 3;
	private static final int STATE_RECVING = 4;
	private static final int STATE_CANCEL = 5;
	private static final int STATE_CLOSING = 6;

    /*
     * 调用API的设备搜索是的回调
     */
	private CommunicationManagerBase.DeviceSearchListener sDeviceSearchListener = null;
	private Map<String, String> sBtDevMap = null;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private Context sSearchDeviceContext = null;
	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

	private static final int MSGWHAT_BLUETOOTHADAPTER = 1;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Both handlers run on the main looper, so their work is queued behind the UI thread's other
	 * messages.
	 */
	private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(Looper.getMainLooper());
	private Object btaObjectLock = new Object();

	private static final int MSGWHAT_SEARCH_COMPLETE = 1;
	private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(Looper.getMainLooper());
	private Object btSearchObjectLock = new Object();
	// 取消搜索标志
	private boolean isSearchComplete = false;
	/**
	 * Discovery receiver. A device is reported once per name, keyed in sBtDevMap, and the receiver
	 * unregisters itself when discovery finishes.
	 */
	private final BroadcastReceiver sReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// FOUND broadcasts are ignored until DISCOVERY_STARTED has set START, and again after
			// DISCOVERY_FINISHED has reset it.
			if ((BluezSearchDeviceState.START == BluetoothManager.this.sSearchState)
					&& ("android.bluetooth.device.action.FOUND".equals(action))) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
				BluetoothLog.w("BluetoothCommManager", "find Device:" + device.getName() + ",address:"
						+ device.getAddress());
				int deviceType = 0;
				// BluetoothDevice.getType exists only from API 18. Below that, every found device
				// is treated like a classic one.
				if (Build.VERSION.SDK_INT >= 18) {
					BluetoothLog.w("BluetoothCommManager", " api level>=18,level=:"+Build.VERSION.SDK_INT);
					deviceType = device.getType();
					BluetoothLog.w("BluetoothCommManager", " device type:" + deviceType);	
					if (deviceType != 1){// not BluetoothDevice.DEVICE_TYPE_CLASSIC
						if (deviceType != 3){// not BluetoothDevice.DEVICE_TYPE_DUAL: LE-only devices are listed in test mode only
							BluetoothLog.w("BluetoothCommManager", "isTestMode=" + isTestMode);
							
							if(isTestMode){
								String devName_temp="";
								// The suffix keys LE entries apart from a classic device with the
								// same name. A null name becomes "null-LE-4.0" by string
								// concatenation.
								devName_temp+=device.getName()+"-LE-4.0";
								
								 BluetoothLog.w("BluetoothCommManager", "find Device:" + devName_temp
										 + ",address:" + device.getAddress());
								 if (!BluetoothManager.this.sBtDevMap.containsKey(devName_temp)) {
										if (BluetoothManager.this.sDeviceSearchListener != null) {
											DeviceInfo devInfo = new DeviceInfo();
											devInfo
													.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
											devInfo.setName(devName_temp);
											devInfo.setIdentifier(device.getAddress());
											BluetoothManager.this.sDeviceSearchListener.discoverOneDevice(devInfo);

											// The name is recorded only when a listener received
											// the device. A FOUND broadcast seen with no listener
											// can be reported later.
											BluetoothManager.this.sBtDevMap.put(devName_temp, device.getAddress());
										}
									} else {
										BluetoothLog.e("BluetoothCommManager",
												"Repeat find Device:" + devName_temp);
									}
							}
							
						} else {
							if (!BluetoothManager.this.sBtDevMap.containsKey(device.getName())) {
								if (BluetoothManager.this.sDeviceSearchListener != null) {
									DeviceInfo devInfo = new DeviceInfo();
									devInfo
											.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
									devInfo.setName(device.getName());
									devInfo.setIdentifier(device.getAddress());
									BluetoothManager.this.sDeviceSearchListener.discoverOneDevice(devInfo);

									BluetoothManager.this.sBtDevMap.put(device.getName(), device.getAddress());
								}
							} else {
								BluetoothLog.e("BluetoothCommManager",
										"Repeat find Device:" + device.getName());
							}
						}
					} else {
						if (!BluetoothManager.this.sBtDevMap.containsKey(device.getName())) {
							if (BluetoothManager.this.sDeviceSearchListener != null) {
								DeviceInfo devInfo = new DeviceInfo();
								devInfo
										.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
								devInfo.setName(device.getName());
								devInfo.setIdentifier(device.getAddress());
								BluetoothManager.this.sDeviceSearchListener.discoverOneDevice(devInfo);

								BluetoothManager.this.sBtDevMap.put(device.getName(), device.getAddress());
							}
						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Repeat find Device:" + device.getName());
						}
					}
				} else {
					BluetoothLog.w("BluetoothCommManager", " api level<18,level=:"+Build.VERSION.SDK_INT);
					if (!BluetoothManager.this.sBtDevMap.containsKey(device.getName())) {
						if (BluetoothManager.this.sDeviceSearchListener != null) {
							DeviceInfo devInfo = new DeviceInfo();
							devInfo
									.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
							devInfo.setName(device.getName());
							devInfo.setIdentifier(device.getAddress());
							BluetoothManager.this.sDeviceSearchListener.discoverOneDevice(devInfo);

							BluetoothManager.this.sBtDevMap.put(device.getName(), device.getAddress());
						}
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"Repeat find Device:" + device.getName());
					}
				}
			} else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
				BluetoothLog.e("BluetoothCommManager", "start search!");
				BluetoothManager.this.sSearchState = BluezSearchDeviceState.START;
			} else if ((BluezSearchDeviceState.START == BluetoothManager.this.sSearchState)
					&& "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
				BluetoothLog.e("BluetoothCommManager", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				// Resetting to NOTSTART makes late FOUND broadcasts fall through unhandled.
				BluetoothManager.this.sSearchState = BluezSearchDeviceState.NOTSTART;
				if (BluetoothManager.this.sDeviceSearchListener != null) {
					if (BluetoothManager.this.isSearchComplete == false) {
						BluetoothLog.e("BluetoothCommManager", "complete search!");
						BluetoothManager.this.sDeviceSearchListener.discoverComplete();
						BluetoothManager.this.isSearchComplete = true;
					}
				}
				if (BluetoothManager.this.sSearchDeviceContext == null) {
					BluetoothLog.e("BluetoothCommManager",
							"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
				try {
						BluetoothManager.this.sSearchDeviceContext.unregisterReceiver(BluetoothManager.this.sReceiver);
						// The flag is cleared only when unregistering succeeds. After an exception
						// it stays as it was.
						BluetoothManager.sReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--6--");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--8--");
					}
				}
			}
		};
	};
 
	/**
	 * Only STATE_ON acts: it marks success and releases the thread blocked on
	 * sOpenBluetoothCondition, which must be non-null while this receiver is registered.
	 */
	private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Bluetooth adapter state change
			if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				// The Integer.MIN_VALUE default matches no case, so a broadcast without the extra
				// is ignored.
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648);
				switch (state) {
				case 10:// BluetoothAdapter.STATE_OFF
					BluetoothLog.e("BluetoothCommManager", "STATE_OFF");
					break;
				case 11:// BluetoothAdapter.STATE_TURNING_ON
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_ON");
					break;
				case 12:// BluetoothAdapter.STATE_ON
					BluetoothLog.e("BluetoothCommManager", "STATE_ON");
					BluetoothManager.this.sOpenBluetoothSuccess = true;
					BluetoothManager.this.sOpenBluetoothCondition.open();
					break;
				case 13:// BluetoothAdapter.STATE_TURNING_OFF
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_OFF");
					break;
				}
			}
		}
	};
		/**
		 * Static link receiver. It passes only broadcasts about btDeviceCmp, and a null device
		 * extra ends it early.
		 */
		private static BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				BluetoothLog.e("BluetoothCommManager", "receive disconnect state change broadcast:" + intent.getAction());
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
				if (device == null) {
					BluetoothLog.w("BluetoothCommManager", "device is null");
					return;
				}
				BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
				BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + btDeviceCmp);
				// Only broadcasts about the device last stored in btDeviceCmp continue past here.
				if (!btDeviceCmp.equals(device)) {
					BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
					return;
				}
				BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");

				if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
						// As above, a missing extra yields Integer.MIN_VALUE and no case runs.
						int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE",
									-2147483648);
						BluetoothLog.w("BluetoothCommManager",
									"ACTION_CONNECTION_STATE_CHANGED state =" + state);
						switch (state) {
							case 0: {// STATE_DISCONNECTED
								BluetoothLog.e("BluetoothCommManager", "disconnect state change--STATE_DISCONNECTED");
								if (BluetoothManager.mCtrlHandler != null) {
									Message updateMessage = BluetoothManager.mCtrlHandler.obtainMessage();
									// The ACL_DISCONNECTED branch below posts the same arg1 code
									// 20, so either broadcast gives the control handler the same
									// message.
									updateMessage.arg1 = 20;
									updateMessage.obj = null;
									updateMessage.sendToTarget();
								}							
								break;
							}
							case 1:// STATE_CONNECTING
								BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTING");
								break;
							case 2: {// STATE_CONNECTED
								BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
								break;
							}
							case 3:// STATE_DISCONNECTING
								BluetoothLog.e("BluetoothCommManager", "STATE_DISCONNECTING");
								break;
						}
					}
					// This is a separate if, not an else, so it is checked for every action that
					// passed the device filter.
					if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) 	
					{
						BluetoothLog.w("BluetoothCommManager", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");

						if (BluetoothManager.mCtrlHandler != null) {
							Message updateMessage = BluetoothManager.mCtrlHandler.obtainMessage();
							updateMessage.arg1 = 20; 
							updateMessage.obj = null;
							updateMessage.sendToTarget();
						}
						
						// The close waiter is released only while closeDevice is set. A link drop
						// at any other time only posts the message above.
						if ((closeDevice == true) && (mCloseDeviceCondition != null)) {
							BluetoothLog.w("BluetoothCommManager",
								"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
							mCloseDeviceCondition.open();
						}
					}
			}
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
                        String maceS = device.getName();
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

    /**
     * Each wait reads this state afterwards. Handshake waits go on only on DOWNLOAD_RECEIVE.
     * Data-frame waits go on only on DOWNLOAD_SEND_OK. Any other value, including DOWNLOAD_START
     * or DOWNLOAD_END left over when nothing replied, falls to the default branch and ends the
     * download with an error.
     */
	/**
	 * Set by the reply handling; after each wait only DOWNLOAD_SEND_OK lets the download go on.
	 */
    /**
     * The close paths set DOWNLOAD_END before waking a thread waiting on mDownLoadCondition.
     */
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

    /**
     * Outgoing command bytes. Every step clears and refills this one list before calling
     * downloadSendData, so it holds only the latest command.
     */
	/**
	 * Cleared by every close path when downloadFlag is set, together with downloadRcvLen.
	 */
    private List<Byte> dataArray = new ArrayList<Byte>();

    /**
     * Each command is followed by block(10000) and then close(). block returns when another thread
     * opens the variable, or after 10000 ms. close re-arms it so the next wait blocks again.
     */
	/**
	 * Wakes the download waiter. mDownloadState must be set before open() so the waiter reads the
	 * outcome.
	 */
    private ConditionVariable mDownLoadCondition = new ConditionVariable();

	/**
	 * Reply bytes are checked at indexes 0..4; byte 0 echoes the command, 0x50 or 0x06.
	 */
	/**
	 * Grows when a download data frame is longer than the buffer; downloadRcvLen gives the valid
	 * length.
	 */
    private byte[] downloadRcvData = new byte[512];//用于接收下载数据。
    private int downloadRcvLen = 0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;

    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;
    private int AllFileTotalFrame = 0;
    private int currentDownloadFrame = 0;

    private boolean isUnsFileDownload = false;

    /**
     * tempValue1 and tempValue2 pass the frame index and frame count into the progress thread. The
     * loop variable i is not effectively final, so the anonymous class cannot capture it.
     */
    private int tempValue1 = 0;
    private int tempValue2 = 0;
    /*
    *  下载相关变量
    */
    private boolean bDownloadSuspend = false;//true 时，停止固件更新
    private boolean bDownloadClear = false; //true 时，是标准的更新；否则是继续更新；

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

    /**
     * End-of-transfer command, sent only after every frame. A successful reply starts with 0x60
     * 0x05.
     */
	/**
	 * Sent as the finish frame only after every file succeeded.
	 */
    private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    private short frameLength = 0;

    private int frameNumber = 0;

	
	
	/**
	 * Runs on the Timer thread once the scan timeout passes.
	 */
	// Stops the device discovery when the scan times out
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			// Runs on the timer thread, not the UI thread.
			stopDiscovery();

		}
	}
	/**
	 * Returns 0 on success, -1 with no adapter, -2 if Bluetooth cannot be turned on and -3 if
	 * receiver registration or discovery start fails. Synchronized with stopDiscovery(), which the
	 * timeout task calls from the Timer thread.
	 */
	public synchronized int startDiscovery(DeviceSearchListener dsl, long timeout, Context ctx) {

		final int SUCCESS = 0;

		final int BLUETOOTH_ERROR = -3;

		final int BLUETOOTH_ON_ERROR = -2;

		// An earlier search is still marked active: reset it and drop its receiver from the old
		// context before the new context replaces it.
		if(sSearchState != BluezSearchDeviceState.NOTSTART){

			sSearchState = BluezSearchDeviceState.NOTSTART;

			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-1-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
				}
			}
		}
		sSearchDeviceContext = ctx;
		sDeviceSearchListener = dsl;
		// New map on every call so devices from an earlier search do not carry over.
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;

		if (mBluetoothAdapter == null) {
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {

			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try{	
				Thread.sleep(200);
			}
			catch (InterruptedException e){

				e.printStackTrace();
			}
			try{
				// Registered before enable() so the state change cannot be missed. Its broadcasts
				// run on the worker thread's looper, not on this thread, which is blocked in
				// block().
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver, 
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);

			} catch (IllegalStateException e) {

				e.printStackTrace();

				BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-1-");

				hdthread.quit();
				return BLUETOOTH_ERROR;
			}
			catch (Exception e) {
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return BLUETOOTH_ERROR;
			}

			if (!mBluetoothAdapter.enable()) {

				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				hdthread.quit();
				return BLUETOOTH_ON_ERROR;
			}		
			// Waits at most 10000 ms (10 s) for the state receiver to open the condition; close()
			// resets it so the next call blocks again.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();		
			hdthread.quit();
			try{
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			}catch(IllegalArgumentException e){
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			// A false flag after the wait, whether from a timeout or a failed open, ends the call
			// with BLUETOOTH_ON_ERROR.
			if(sOpenBluetoothSuccess == false){
				return BLUETOOTH_ON_ERROR;	
			}
		}

		// Cancel a running discovery so the call below starts a fresh one.
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}

		try{
			// Drop any earlier registration first. unregisterReceiver throws
			// IllegalArgumentException when nothing is registered, which is only logged.
			sSearchDeviceContext.unregisterReceiver(sReceiver);
			sReceiverRegistered = false;
		}catch(IllegalArgumentException e){
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
		}     

		try {

			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			sSearchDeviceContext.registerReceiver(sReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			sSearchDeviceContext.registerReceiver(sReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		} catch (IllegalStateException e){
			e.printStackTrace();

			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");

			return BLUETOOTH_ERROR;
		}catch (Exception e) {
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return BLUETOOTH_ERROR;
		}

		sReceiverRegistered = true;

		try{	
			Thread.sleep(100);
		}
		catch (InterruptedException e){

			e.printStackTrace();
		}	

		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);

		// Cancel any earlier timer so an old timeout cannot stop this new search.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// Armed before discovery starts. After `timeout` ms, ScanTimeoutTask calls
		// stopDiscovery(), which does nothing once the state is NOTSTART.
		mScanTimeoutTimer = new Timer();
		mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);

		if (!mBluetoothAdapter.startDiscovery()) {

			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");

			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
				}
			}

			return BLUETOOTH_ERROR;
		}

		return SUCCESS;
	}

	public synchronized void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");

		if(sSearchState!=BluezSearchDeviceState.NOTSTART){

			if (mBluetoothAdapter != null){
				if (mBluetoothAdapter.isDiscovering()) {
					BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDisCovery");
					mBluetoothAdapter.cancelDiscovery();	
					// Posted only when a discovery was actually cancelled here.
					btSearchHandler.obtainMessage(1).sendToTarget();
				}
			}
			
			sSearchState = BluezSearchDeviceState.NOTSTART;
			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			}else{
				try{
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		// The sending lock is taken before the open check and held for the whole open, so every
		// return below must unlock it first; a missed unlock blocks all later sends and opens.
		mSendingLock.lock(); // 加锁
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

		// Any device search is stopped before connecting, and isSearchComplete is set.
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		
		this.identifiers = identifiers;

		this.reconnected = false;
		this.repeatCount = 0;
		this.reconnectSendRepeatCount = 0;
		commMode = 0;

		mDeviceState_temp = -1;
		this.isDataTimeout = false;
		this.isreconnectOpen = false;

		// wait pair
		mSetupBondCondition = new ConditionVariable();
		this.creabBondCount = 0;

		this.isBreakOpenProcess = false;
		readBlockFlag = false;
		this.pairing = false;

		// Each open gets a fresh socket lock.
		msocketLock = new ReentrantLock();
		closeDevice = false;

		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;

		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The unpacker's state is reset under its lock, so a running unpack never sees a
		// half-cleared frame.
		synchronized (unpackObjectLock_data) {
			this.curUnpackState = FrameState.STX;
			this.rawDataList.clear();
			this.dataList.clear();
			this.commFrame = new CommFrame();
			calcLRC = 0;
		}

		// An invalid address returns -1, the only result other than 0 or -2.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) // 检查mac地址是否合法
		{
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
					+ identifiers);
			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;

		BluetoothDevice btDev;

		btDevice = mBtAdapter.getRemoteDevice(identifiers);
		btDev = btDevice;

		// The static copy is overwritten on every open, so it always holds the most recent target
		// device.
		BluetoothManager.btDeviceCmp = btDevice;

		if (!mBtAdapter.isEnabled()){

			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			// The state receiver is registered on its own thread before enable() is called, so the
			// state change from enabling cannot arrive before anyone is listening.
			final HandlerThread hdthread = new HandlerThread(
					"BluetoothOPThread");
			hdthread.start();
			Handler hd = null;
			hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED),
						null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			if (!mBtAdapter.enable()) {

				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				}catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--9--");
				}
				
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// Waits at most 10 s for the adapter to come on; the outcome is read only from
			// sOpenBluetoothSuccess. Closing the condition makes the next wait block again.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			}catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--10--");
			}
			hdthread.quit();
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}


		// Discovery is cancelled before pairing and connecting.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
		"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// The highest priority makes this receiver one of the first to see the pairing broadcasts.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}


		this.userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);

		// The flag is static, so this receiver's registration is shared by every instance. It is
		// unregistered first to drop a stale registration, and a "not registered" failure is only
		// logged.
		if (!ConnectStateReceiverRegistered)
		{
			// 先无条件注销，再重新注册
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
			}catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--11--");
			}


			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
				// Registering the connect-state receiver failed, so the pairing receiver and its
				// thread, set up just before, are undone as well.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e11) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e11) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		this.mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

		// needPair 0 skips pairing and connects directly.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			mSetupConnectionThread.start();
			setDeviceState(1);

		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;

			try {

				// If createBond returns false the connection is still tried, without a bond.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)){
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					mSetupConnectionThread.start();
					setDeviceState(1);
				}else{
					BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
					// Waits at most 40 s for pairing to finish; only the bond state afterwards
					// decides whether to go on.
					mSetupBondCondition.block(40000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					// Pairing did not complete, so both receivers and their threads are torn down
					// and the setup thread cancelled before returning -2.
					if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e) {
							BluetoothLog
									.e("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--13--");
						}
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else
							BluetoothLog.w("BluetoothCommManager",
									"broadcastThreadConnect=null");

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							BluetoothLog.w("BluetoothCommManager",
									"Receiver not registered--133--");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--14--");
						}

						setDeviceState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							mSetupConnectionThread = null;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BluetoothLog
								.e("BluetoothCommManager",
										"opendevice--pair timeout or pinCode wrong");
						mSendingLock.unlock();// 解锁
						return -2;
					}
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread.start();
					setDeviceState(1);
				} else {
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--13--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");

					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--14--");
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
					BluetoothLog.e("BluetoothCommManager",
							"opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();// 解锁
					return -2;
				}
			}
		}else{
			// Any bond state other than BOND_NONE lands here, including BOND_BONDING, and the
			// connection is tried without calling createBond.
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.start();
			setDeviceState(1);
		}

		int ret = 1;

		// Waits at most 60 s for the setup thread; success is read only from
		// mSetupConnectionSuccess. The pairing receiver is removed whichever way it went.
		mSetupConnectionCondition.block(60000);

		mSetupConnectionCondition.close();

		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		}  catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--15--");
		}
		if (mSetupConnectionSuccess)
		{
			// A break request during setup wins over a successful connection: resources are closed
			// and -2 is returned.
			if (this.isBreakOpenProcess) {
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				this.closeResourceInner();
				mSendingLock.unlock();// 解锁
				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// 开启CtrlThread线程
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			// 开启解包线程
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;

			ret = 0;
			setDeviceState(2);
		} else {
			// On failure the connect-state receiver is removed and its static flag cleared, so the
			// next open registers it again.
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--16--");
			}


			ret = -2;
			openFailedReturned = true;

			// Device state goes to 1 once the setup thread starts, 2 on success and 0 on every
			// failure after that point.
			setDeviceState(0);
			if (mSetupConnectionThread != null) {
				mSetupConnectionThread.cancel();
				mSetupConnectionThread = null;
			}
		}

		if (ret == -2) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
		} else
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");

		mSendingLock.unlock();// 解锁

		return ret;
	}

	/**
	 * Holds mSendingLock for the whole call, so every return path below unlocks it first. Returns
	 * 0 when already open or connected, -1 only for an invalid address, and -2 for any other
	 * failure. It can block for up to 10 s (enable), 40 s (pairing) and 60 s (connect), about 110
	 * s in all.
	 */
	@Override
	public synchronized int openDevice(String identifiers,
			CommunicationCallBack cb) {
			
			mSendingLock.lock();			
			// An open link returns 0 without resetting any state.
			if (mOpenState) {
				mSendingLock.unlock();
				return 0;
			}
			
			BluetoothLog.w("BluetoothCommManager","openDevice(identifiers,cb)");
			BluetoothLog.w("BluetoothCommManager","mac="+identifiers);
			BluetoothLog.w("BluetoothCommManager","commMode = MODE_DUPLEX");
			
			// Searching is stopped so it does not compete with the connection attempt.
			isSearchComplete=true;
			
			CommunicationManagerBase.stopSearchDevices();


			this.identifiers = identifiers;
			this.mCallback = cb;
			
			reconnected = false;
			repeatCount = 0;
			reconnectSendRepeatCount = 0;
			this.commMode = 1;
			mDeviceState_temp = -1;
			isDataTimeout = false;
			isreconnectOpen = false;
			// A fresh bond condition is needed because the pairing wait sets the field to null.
			mSetupBondCondition=new ConditionVariable();
			creabBondCount=0;
			isBreakOpenProcess = false;
			readBlockFlag=false;
			pairing=false;
			// A new socket lock is created on each open.
			msocketLock = new ReentrantLock();
			closeDevice=false;
			openFailedReturned = false;
			lrcError = false;
			lastStateIsConnected=false;
			if (mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--3");
				mScanTimeoutTimer.cancel();
				mScanTimeoutTimer = null;
			}
			// The parser state, both buffers, the frame and the running LRC are reset together
			// under the parser lock, so the next frame is parsed from STX.
			synchronized (unpackObjectLock_data) {
				curUnpackState = FrameState.STX;
				rawDataList.clear();
				dataList.clear();
				commFrame = new CommFrame();
				calcLRC = 0;
			}
			
			// Checked before getRemoteDevice, which throws IllegalArgumentException for a
			// malformed address. This is the only path that returns -1.
			if(BluetoothAdapter.checkBluetoothAddress(identifiers) == false)
			{
				BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+identifiers);
				mSendingLock.unlock();
				return -1;
			}			
	
			mBtAdapter = mBluetoothAdapter;
			
			BluetoothDevice btDev = this.mBtAdapter.getRemoteDevice(identifiers);
			btDevice=btDev;
			btDeviceCmp=btDev;
			
			if(mBtAdapter.isEnabled()==false)
			{
				BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
				
				// The state receiver runs on its own looper thread, so it can signal
				// sOpenBluetoothCondition while this thread blocks in block(). Every exit from
				// this branch quits hdthread.
				HandlerThread hdthread =
						new HandlerThread("BluetoothOPThread"); 
				hdthread.start();
				Handler hd = new Handler(hdthread.getLooper());
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try{					
					mContext.registerReceiver(sBluezStateReceiver,
							new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null,hd);
					}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-2-");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--6--");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}				
				if(mBtAdapter.enable()==false)
				{
					BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");	
					try{
						mContext.unregisterReceiver(sBluezStateReceiver); 
					}
					catch(IllegalArgumentException e)
					{
						BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
					catch(Exception e2)
					{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--17--");						
					}
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}				
				// Waits at most 10 s for the adapter to come on. close() re-arms the condition for
				// the next open, and success is decided by sOpenBluetoothSuccess, not by whether
				// the wait timed out.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();					
				try{
					mContext.unregisterReceiver(sBluezStateReceiver); }
				catch(IllegalArgumentException e)
				{BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
				catch(Exception e2)
				{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--18--");						
				}
				hdthread.quit();
				if(sOpenBluetoothSuccess==false){mSendingLock.unlock();return -2;}
			}
			
			// Discovery is cancelled before connecting, since an active scan slows down or
			// disturbs the connection.
			if(mBtAdapter.isDiscovering()==true)
			{
				BluetoothLog.e("BluetoothCommManager","is discovering, cancelDisCovery");
				mBtAdapter.cancelDiscovery();
			}
		// add for pair bluetooth device --
			 {
				broadcastThread=
						new HandlerThread("landirobertbluetoothmangerbroadcastthread"); //start a thread

				broadcastThread.start();
				
				broadcastHandler = 
					new Handler(broadcastThread.getLooper());
			
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
				filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
				
				// Highest priority so this receiver sees PAIRING_REQUEST before other receivers of
				// the ordered broadcast.
				filter.setPriority(Integer.MAX_VALUE);

				try{
					mContext.registerReceiver(bluetoothPairingRequest, filter,null,broadcastHandler);
					}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-2-");
					broadcastThread.quit();			
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--7--");
					broadcastThread.quit();			
					mSendingLock.unlock();
					return -2;
				}								
			}
		
		userCloseDevice=false;
			
		 BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
			// The flag is static and set true only after a successful register below. The failure
			// paths clear it. A stale registration is removed first; IllegalArgumentException
			// there just means it was not registered.
			if(ConnectStateReceiverRegistered==false)
			{	try{
				    mContext.unregisterReceiver(bluetoothConnectStateRequest); 
				    ConnectStateReceiverRegistered=false;
				    }catch (IllegalArgumentException e)
				    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");;}
					catch(Exception e1)
				   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--19--");
				  }


				broadcastThreadConnect=
						new HandlerThread("landibluetoothmangerbroadcastthreadconnect"); 
				broadcastThreadConnect.start();
				broadcastHandlerConnect = 
					new Handler(broadcastThreadConnect.getLooper());

				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
				filter.setPriority(Integer.MAX_VALUE);
				try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filter,null,broadcastHandlerConnect);
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-2-");
					// Undoes the pairing receiver and its thread, which were registered just
					// above, before returning -2.
					broadcastThread.quit();
					try{
					mContext.unregisterReceiver(bluetoothPairingRequest);}
			
					  catch (IllegalArgumentException e2)
					    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");} 
					 catch(Exception e3)
					   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--20--");
					  }
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--8--");
					broadcastThread.quit();
					try{
						mContext.unregisterReceiver(bluetoothPairingRequest);}
				
						  catch (IllegalArgumentException e2)
						    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");} 
						 catch(Exception e3)
						   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--20--");
						  }
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}			
				ConnectStateReceiverRegistered=true;
			}

			mSetupConnectionSuccess = false;

			// start to connect the bluetooth connection

				this.mSetupConnectionThread = new SetupConnectionThread(btDev);
 
				BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
				mBtAdapter.cancelDiscovery();
				BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);
				
				// needPair starts at -1, so bonding is tried unless it has been set to 0.
				if(needPair==0)
				{
					BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
					
					mSetupConnectionThread.start();
					// State 1 is set whenever the connection thread is started, 2 on success and 0
					// on failure.
					setDeviceState(1);
				}
				else {
				{
					if(btDev.getBondState() == BluetoothDevice.BOND_NONE )
					{ 
						bondedLastTime=false;
						
						try {
							// A false result from createBond does not abort; the connection is
							// still attempted unbonded.
							if (ClsUtils.createBond(btDev.getClass(), btDev) == false)
						    {
							    BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
								mSetupConnectionThread.start();
								setDeviceState(1);
						    }
						    else
						    {
						    	BluetoothLog.w("BluetoothCommManager","opendevice()--wait pair");
						    	// Waits at most 40 s for bonding. The bond state is then read
						    	// again rather than trusted from the signal. The condition is set
						    	// to null here and is recreated on every open.
						    	mSetupBondCondition.block(40000L);mSetupBondCondition.close();
						    	mSetupBondCondition=null;
							    if (btDev.getBondState() == BluetoothDevice.BOND_BONDED)
								{
									mSetupConnectionThread.start();
									setDeviceState(1);
								}
							    else
							    {broadcastThread.quit();
								    try {
								    mContext.unregisterReceiver(bluetoothPairingRequest);}
									  catch (IllegalArgumentException e)
								    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");}
								 catch(Exception e)
								   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--21--");
								  }
								    
									if(broadcastThreadConnect!=null)
									{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
										else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}
									
									 try {
										    mContext.unregisterReceiver(bluetoothConnectStateRequest);
										    ConnectStateReceiverRegistered=false;
									    }
									    catch (IllegalArgumentException e)
									    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
									    catch(Exception e)
									   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--22--");
									  }
									    	setDeviceState(0);
							    	
										if ( null != this.mSetupConnectionThread)
										{
											this.mSetupConnectionThread.cancel();
											this.mSetupConnectionThread = null;
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
									    	mSendingLock.unlock();
								    	return -2;
							    }

						    }
						}
						catch(Exception e) 
						{
							// mSetupConnectionThread was assigned just before bonding, so normally
							// the connect attempt still goes ahead after an exception.
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
							if(mSetupConnectionThread !=null)
							{
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
							else
							{
								BluetoothLog.e("BluetoothCommManager","mSetupConnectionThread=null--2--");
								broadcastThread.quit();
								try {
								mContext.unregisterReceiver(bluetoothPairingRequest);}
								catch (IllegalArgumentException e2)
								    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");}
								catch(Exception e1)
								   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--21--");
								  }
								    
								if(broadcastThreadConnect!=null)
								{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
								else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}
								
									 try {
										    mContext.unregisterReceiver(bluetoothConnectStateRequest);
										    ConnectStateReceiverRegistered=false;
									    }
									    catch (IllegalArgumentException e2)
									    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
									    catch(Exception e1)
									   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--22--");
									  }
								
								setDeviceState(0);
						    	
								if ( null != this.mSetupConnectionThread)
								{
									this.mSetupConnectionThread.cancel();
									this.mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								BluetoothLog.e("BluetoothCommManager","opendevice--mSetupConnectionThread=null,return -2");
								
						    	mSendingLock.unlock();
						    	return -2;
							}
							
						}
					}
					else
					{
						// Bonded devices skip pairing and connect directly.
						bondedLastTime=true;
						BluetoothLog.w("BluetoothCommManager","bonded last time, connect directly");
						
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				}
			  }
			
			// wait for the connection thread to finish
			mSetupConnectionCondition.block(60000L);
			mSetupConnectionCondition.close();
			
			// The pairing receiver is only needed while opening, so it is removed on both the
			// success and failure paths.
			broadcastThread.quit();			
			try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
			}
			catch (IllegalArgumentException e)
			{BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");}
			catch(Exception e)
			{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--23--");}
			 
			
			if (mSetupConnectionSuccess)
			{
                // Even a successful link is torn down if the open was broken off meanwhile.
                if(isBreakOpenProcess==true)
                {
                	BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        			closeResourceInner();	
        			
        			mSendingLock.unlock();
        			return -2;
                }
				
				BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();

				BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// mOpenState is set only after the control and unpack threads have started, so a
				// later openDevice returns 0 only for a fully started link.
				mOpenState = true;
				mSendingState = false;
				setDeviceState(2);
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
				
				mSendingLock.unlock();
				return 0;
			} else {
				if(broadcastThreadConnect!=null)
				{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
				else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}

				try {
				    mContext.unregisterReceiver(bluetoothConnectStateRequest);
				    ConnectStateReceiverRegistered=false;
			    }
			    catch (IllegalArgumentException e)
			    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
			    catch(Exception e1)
			   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--24--");
			  }
				// Marks that this open has already reported failure.
				openFailedReturned = true;
				setDeviceState(0);
				if ( null != this.mSetupConnectionThread)
				{
					this.mSetupConnectionThread.cancel();
					this.mSetupConnectionThread = null;
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");
				mSendingLock.unlock();
				return -2;
			}
	
	}

	/**
	 * Opens a connection to the device with MAC identifiers, bonding first with pinCode if needed.
	 * It returns 0 if already open or connected, -1 for a malformed address, and -2 for any other
	 * failure. The method holds mSendingLock for its whole run, so every return path must unlock
	 * it first.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb) {
		mSendingLock.lock();
		// An open that is already established returns 0 straight away, leaving the earlier
		// callback, pin and address in place.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		needSetpin = true;
		this.pinCode = pinCode;
		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		commMode = 1;
		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// A new socket lock is created on every open, so nothing locked during an earlier
		// connection carries over.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		// reset the frame parser
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}
		// checkBluetoothAddress only accepts upper-case, colon-separated form such as
		// "00:11:22:AA:BB:CC". The fields above are already reset when this returns -1.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		// mBluetoothAdapter must be set before any open, or getRemoteDevice below throws.
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		// switch the adapter on and wait for the state change broadcast
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// The receiver runs on its own looper because this thread blocks on
				// sOpenBluetoothCondition below. A receiver queued behind the waiting thread could
				// never signal it.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// Waits at most 10 s; sOpenBluetoothSuccess decides the outcome, not whether the wait
			// was signalled. close() re-arms the condition for the next open.
			sOpenBluetoothCondition.block(10000L);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
			}
			hdthread.quit();
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled before connecting because an active inquiry slows or breaks the
		// RFCOMM connect. It is cancelled again just before the connection thread starts.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landijanebluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// The highest priority puts this receiver first among ordered receivers of
		// PAIRING_REQUEST.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			// Registered on broadcastThread so pairing broadcasts are still handled while this
			// thread waits on mSetupBondCondition and mSetupConnectionCondition.
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager",
				"opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The flag is static, so the ACL_DISCONNECTED receiver is registered once per process. It
		// stays registered after a successful open.
		if (!ConnectStateReceiverRegistered) {
			try {
				// This drops any earlier registration first; IllegalArgumentException only means
				// none existed.
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
			}
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e11) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e11) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// needPair 0 skips bonding entirely; the default -1 and any other value bond a device in
		// state 10.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.start();
			// Device state 1 is reported each time the connection thread is started, 2 on success,
			// and 0 on every failure path.
			setDeviceState(1);
		} else if (btDev.getBondState() == 10) {
			// 10 = BOND_NONE: pair first
			bondedLastTime = false;
			try {
				// A false return from createBond does not abort; the connection is still attempted
				// unbonded.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					mSetupConnectionThread.start();
					setDeviceState(1);
				} else {
					BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
					// Waits at most 40 s. The result is read from the bond state afterwards, so a
					// timeout and a rejected pin both end as -2. The field is nulled after use, so
					// other users must check it for null.
					mSetupBondCondition.block(40000L);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					// 12 = BOND_BONDED
					if (btDev.getBondState() != 12) {
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e) {
							BluetoothLog.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
						} catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
						}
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
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
						}
						setDeviceState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							mSetupConnectionThread = null;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
						mSendingLock.unlock();
						return -2;
					}
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e11) {
						BluetoothLog.e("BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e11) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
					}
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e11) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e11) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
					}
					setDeviceState(0);
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						mSetupConnectionThread = null;
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e11) {
						e11.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		} else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		// wait for SetupConnectionThread to report the result
		mSetupConnectionCondition.block(60000L);
		mSetupConnectionCondition.close();
		// The pairing receiver is removed whatever the outcome; only the connect-state receiver
		// outlives the open.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager",
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
		}
		if (mSetupConnectionSuccess) {
			// A break request can arrive after the link is already up. It is honoured here by
			// closing everything and returning -2.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// The control and unpack threads start before mOpenState is set. After a short pause
			// the open state and device state 2 are published.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		// On failure both receivers and their threads are released, and the state drops to 0, so a
		// later open starts from scratch.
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
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
		}
		openFailedReturned = true;
		setDeviceState(0);
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
		mSendingLock.unlock();
		return -2;
	}

	/**
	 * Opens a Bluetooth link to the device at the MAC address in identifiers. Returns 0 on success
	 * or if already open, -1 for an invalid address, -2 if enabling Bluetooth, registering a
	 * receiver, pairing or connecting fails, and -3 for an unknown mode. It blocks the caller for
	 * up to about 110 s: 10 s for enabling, 40 s for pairing and 60 s for connecting.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode,
			CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode communicationMode) {

		// mSendingLock is held for the whole open. Every return below unlocks it first, so any new
		// exit path must do the same.
		mSendingLock.lock();
		// A second open while already open returns 0 and keeps the earlier callback, PIN and mode.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				"openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		// A null or unrecognised mode falls into the else branch and returns -3 before any state
		// is reset.
		if (communicationMode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog
					.w("BluetoothCommManager",
							"opening device--CommunicationMode=MODE_DUPLEX");
		} else if (communicationMode == CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog
					.w("BluetoothCommManager",
							"opening device--CommunicationMode=MODE_MASTERSLAVE");

		} else {
			BluetoothLog.w("BluetoothCommManager",
					"opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}

		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		needSetpin = true;
		this.pinCode = pinCode;

		this.identifiers = identifiers;
		mCallback = cb;

		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;

		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;

		isBreakOpenProcess = false;

		readBlockFlag = false;

		pairing = false;

		msocketLock = new ReentrantLock();

		closeDevice = false;

		openFailedReturned = false;

		lrcError = false;

		lastStateIsConnected = false;

		if (mScanTimeoutTimer != null) {

			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// Resets the frame parser under the lock the parser uses, so bytes from an earlier session
		// are not joined onto a new frame.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}

		// The session fields above are already reset when an invalid address returns -1 here.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		BluetoothDevice btDev = null;
		// mBluetoothAdapter must already be set, since the adapter is used without a null check.
		mBtAdapter = mBluetoothAdapter;
		btDevice = btDev = mBtAdapter.getRemoteDevice(identifiers);
		// btDeviceCmp is static, so it holds the last device opened by any instance.
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog
					.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			// The state-change broadcast is delivered on this separate looper. It can then open
			// sOpenBluetoothCondition while this thread blocks on it.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {

				// The receiver is registered before enable() so the STATE_CHANGED broadcast cannot
				// arrive unseen.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);

			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-4-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--11--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			boolean enable = mBtAdapter.enable();

			if (!enable) {

				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);

				} catch (IllegalArgumentException e2) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				}

				catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--33--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			// The outcome comes from sOpenBluetoothSuccess, not from whether the 10 s wait timed
			// out. close() re-arms the condition for the next open.
			sOpenBluetoothCondition.block(10 * 1000);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e1) {

				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			}

			catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--34--");
			}
			hdthread.quit();
			if (!sOpenBluetoothSuccess) {

				mSendingLock.unlock();
				return -2;
			}
			
		}
		
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		// 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver comes first
		// among ordered receivers of the pairing request.
		filter.setPriority(2147483647);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-4-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--12--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager",
				"opendeviceWithsetpin()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);
		// The flag is static and shared across instances. The receiver is only added when no
		// earlier open left it registered. The unregister first clears any stale registration, and
		// IllegalArgumentException is the normal case when none exists.
		if (ConnectStateReceiverRegistered == false) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--9--");

			}

			catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--35--");
			}

			/**
			 * set up another thread to handle the ACL disconnect broadcast
			 */

			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();

			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			filterConnect.setPriority(2147483647);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-4-");
				// On failure the pairing receiver registered just above is undone too, and both
				// handler threads are stopped.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}

				catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}

				catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}

				catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}

				catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			// Set only after registration succeeded, so close paths know the receiver must be
			// removed.
			ConnectStateReceiverRegistered = true;
		}
		// Cleared before the setup thread starts. It is read after the 60 s wait below.
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev);

		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

		mBtAdapter.cancelDiscovery();

		String phoneModel = Build.MODEL;
		BluetoothLog.w("BluetoothCommManager", "phone model=" + phoneModel);

		// needPair == 0 skips bonding entirely and connects straight away.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			mSetupConnectionThread.start();
			setDeviceState(1);
		}

		else {
			// Only BOND_NONE starts bonding. BOND_BONDING and BOND_BONDED both take the
			// direct-connect branch, which sets bondedLastTime.
			int state = btDev.getBondState();
			if (state == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {

					// If createBond reports failure, a connection is still attempted without
					// pairing.
					if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
						BluetoothLog.e("BluetoothCommManager",
								"ClsUtils.createBond fail.");
						mSetupConnectionThread.start();
						setDeviceState(1);
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"opendevice()--wait pair");
						// wait up to 40 seconds for the result of pairing
						mSetupBondCondition.block(40 * 1000);
						// Nulled after the wait, so later signals of this condition from the
						// pairing receiver must allow for null.
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						state = btDev.getBondState();
						// Any state other than BONDED after the wait means a timeout or a wrong
						// PIN. Everything registered so far is torn down and -2 is returned.
						if (state != BluetoothDevice.BOND_BONDED) {
							broadcastThread.quit();

							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							}

							catch (IllegalArgumentException e1) {
								BluetoothLog
										.e("BluetoothCommManager",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							}

							catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager",
										"--unknown Exception catched--37--");
							}

							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}

							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e1) {
								BluetoothLog.w("BluetoothCommManager",
										"Receiver not registered--133--");

							}

							catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager",
										"--unknown Exception catched--38--");
							}

							setDeviceState(0);
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							BluetoothLog
									.e("BluetoothCommManager",
											"opendevice--pair timeout or pinCode wrong");

							mSendingLock.unlock();
							return -2;
						}
						mSetupConnectionThread.start();
						setDeviceState(1);
					}

				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",
							"Exception e--ClsUtils.createBond fail.");

					// mSetupConnectionThread was created above, so it is null here only if another
					// thread cleared it during pairing.
					if (mSetupConnectionThread == null) {
						BluetoothLog.e("BluetoothCommManager",
								"mSetupConnectionThread=null--4--");
						broadcastThread.quit();

						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						}

						catch (IllegalArgumentException e1) {
							BluetoothLog
									.e("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						}

						catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--37--");
						}

						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e1) {
							BluetoothLog.w("BluetoothCommManager",
									"Receiver not registered--133--");

						}

						catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager",
									"--unknown Exception catched--38--");
						}

						setDeviceState(0);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							mSetupConnectionThread = null;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e5) {
							e5.printStackTrace();
						}
						BluetoothLog
								.e("BluetoothCommManager",
										"opendevice--mSetupConnectionThread=null,return -2");

						mSendingLock.unlock();
						return -2;

					}

					mSetupConnectionThread.start();

					setDeviceState(1);

				}

			} else {
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager",
						"bonded last time, connect directly");
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		}

		// Success is judged by mSetupConnectionSuccess after the wait, not by whether the 60 s
		// timed out.
		mSetupConnectionCondition.block(60 * 1000);
		mSetupConnectionCondition.close();

		// The pairing receiver is needed only while opening, so it is removed on both outcomes.
		broadcastThread.quit();

		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}

		catch (IllegalArgumentException e2) {

			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");

		}

		catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--39--");
		}

		if (mSetupConnectionSuccess) {
			// A break requested during the connect wins over a successful connection. Resources
			// are released and -2 is returned.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager",
						"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeResourceInner();

				mSendingLock.unlock();
				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// Both worker threads are started before mOpenState becomes true, so no send is
			// accepted before they run.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			setDeviceState(2);

			BluetoothLog.e("BluetoothCommManager",
					"connecting bluetooth success");
			mSendingLock.unlock();

			return 0;
		} else {
			// On failure the connect-state receiver and its static flag are cleared. This lets the
			// next open register it again.
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);

				ConnectStateReceiverRegistered = false;

			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");

			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--40--");
			}

			openFailedReturned = true;

			setDeviceState(0);
			if (mSetupConnectionThread != null) {
				mSetupConnectionThread.cancel();
				mSetupConnectionThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager",
					"connecting bluetooth failed");

			mSendingLock.unlock();
			return -2;
		}

	}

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
                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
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
                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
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
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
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
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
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
                                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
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
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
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
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                            }

                        }
                    }.start();
                }
                break;
            }
        }

    }


    /**
     * Sends a whole UNS file in this order: optional buffer clear, size/CRC request, 0x06 'B'
     * confirm, then 4096-byte frames in two halves, then the finish command. The method blocks the
     * caller for up to 10 s per wait. Results always reach the callback from a new thread, never
     * as a return value. Error codes: -6 not open, -4 file missing, -5 read or close failure, -1
     * file too short or not UNS, -16 clear failed, -3 handshake failed, -12 frame timeout, -14/-15
     * suspended, -100 other.
     */
    public void downLoad_new(String filePath, DownloadCallback dlCB) {
        int ret = 0;
        FileInputStream is = null;

        // The not-open branch below returns before dlCallback is assigned, so that error goes
        // through this copy instead.
        dlCallback_temp = dlCB;
        final int SEG_SIZE = 1024 * 4;

        // Every exit path repeats the same reset: clear dataArray, drop both flags, zero
        // downloadRcvLen, set needWaitDataTimeout, and set DOWNLOAD_END. Keep new exits consistent
        // with it.
        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-1-: Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            // Each callback thread reads dlCallback when it runs, not when it is created.
            new Thread() {
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
                    }
                }
            }.start();
            return;
        }

        // From here on, every callback reads dlCallback.
        dlCallback = dlCB;

        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer starts zeroed, so the byte checks after each wait cannot match stale
        // reply bytes.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }

        int type = -1;
        int size = 0;
        int readLen = 0;
        int i = 0;
        int frameno = 0;

        BluetoothLog.w("BluetoothCommManager", "downLoad_new-3-:filePath=" + filePath);
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-4-:downLoad FileNotFoundException--1");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
                    }
                }
            }.start();

            return;
        }
        try {
            // For a FileInputStream, available() gives the bytes left, which is the whole file
            // here. The file is then read into memory in one array.
            size = is.available();
        } catch (IOException e2) {
            e2.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-5-:downLoad IOException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
                    }
                }
            }.start();

            return;
        }
        byte[] rawFileData = new byte[size];
        try {
            readLen = is.read(rawFileData);
        } catch (IOException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-6-: is.read failed--IOException--");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
                    }
                }
            }.start();

            return;
        }

        // A single read() may return fewer bytes than requested. A short read is treated as a
        // failure here, with no retry.
        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-7-: file size!=readLen" + ",size=" + size
                    + ",readLen=" + readLen);
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
                    }
                }
            }.start();

            return;
        }

        // The type check below reads bytes 0..15, so a file shorter than 16 bytes cannot be
        // checked.
        if (readLen < 16) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-8-:fileLen<16, no surport this file");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
                    }
                }
            }.start();

            return;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-9-: is.close() failed--IOException--11--");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
                    }
                }
            }.start();

            return;
        }

        // Only the first 16 bytes are decoded. The marker must lie wholly inside them.
        byte[] fileTypeData = new byte[16];

        for (int j = 0; j < 16; j++) {
            fileTypeData[j] = rawFileData[j];
        }

        String fileTypeString;
        try {
            fileTypeString = new String(fileTypeData, "UTF-8");
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-10-:fileTypeString=" + fileTypeString);
            // The only accepted file type. Anything else fails with -1.
            if (fileTypeString.contains("LANDI-UNS")) {

                type = UNS;
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-11-:file is UNS file");

            } else {
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-12-:no surport type");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
                        }
                    }
                }.start();

                return;
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-13-:UnsupportedEncodingException");

        }


//////////////////////////////////////////////////////////////////////////////
//////
//////  如果bDownloadClear == true,先清空设备缓存;
/////
//////////////////////////////////////////////////////////////////////////////
        if (bDownloadClear) {
            // Clear step: send 0x30 'C' and expect a reply that starts 0x30 0x05. Only the failure
            // paths in this block reset bDownloadClear, so on success it stays true.
            BluetoothLog.d("BluetoothCommManager", "downLoad_new-16-0-clear device buffer");
            dataArray.clear();
            dataArray.add((byte) 0x30);
            dataArray.add((byte) 'C');

            // Reset the receive side before sending, so only this command's reply gets checked.
            downloadRcvLen = 0;
            for (i = 0; i < downloadRcvData.length; i++) {
                downloadRcvData[i] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;
            ret = downloadSendData(dataArray, 10000);
            if (ret < 0) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-16-1-:downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                bDownloadClear = false;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                        }
                    }
                }.start();

                return;
            }
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-17-1-:mDownLoadCondition block");
            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-18-1-:mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-19-1-:mDownloadState=" + mDownloadState);
            // On a timeout with no reply, the state stays as set at the start, so the default
            // branch reports the failure.
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-1-:DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                            }
                        }
                    }.start();

                    return;

                case DOWNLOAD_RECEIVE:
                    break;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-1-:DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                            }
                        }
                    }.start();

                    return;

                default:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-1-:default--DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                            }
                        }
                    }.start();

                    return;

            }

            if (downloadRcvData[0] != 0x30 || downloadRcvData[1] != 0x05) {
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-23-1-:clear device buf failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                bDownloadClear = false;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
                        }
                    }
                }.start();

                return;
            } else {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-23-2-:clear device buf successful");
            }

        }

//////////////////////////////////////////////////////////////////////////
////
//// 发送更新请求
//// 如果bDownloadClear == true，则是标准的更新；否则是继续更新
////
//////////////////////////////////////////////////////////////////////////
        CRC16 verify_crc16 = new CRC16();
        short cac_uns_CRC16;
        byte cac_uns_CRC16_low;
        byte cac_uns_CRC16_hi;
        // The CRC covers the whole file, not only the part still to send. For a CRC of 0x1234, hi
        // = 0x12 and low = 0x34.
        cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
        cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
        cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-14-:" + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) +
                ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
        // Rounds up to whole 4096-byte frames. For example, size 10000 gives (10000 + 4095) / 4096
        // = 3 frames.
        int totalframe = (size + SEG_SIZE - 1) / SEG_SIZE;
        // The array holds 20 bytes, but the loop below sends only data[0..6].
        byte[] data = new byte[20];

        // Request layout: 0x70, CRC hi, CRC low, then the file size as 4 big-endian bytes. For
        // example, size 10000 = 0x00002710 gives 00 00 27 10.
        data[0] = 0x70;
        data[1] = cac_uns_CRC16_hi;
        data[2] = cac_uns_CRC16_low;

        data[3] = (byte) ((size >> 24) & 0xff);
        data[4] = (byte) ((size >> 16) & 0xff);
        data[5] = (byte) ((size >> 8) & 0xff);
        data[6] = (byte) ((size) & 0xff);
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-15-:" + "size=" + size + ",data[3]="
                + (data[3] & 0xff) + ",data[4]=" + (data[4] & 0xff) + ",data[5]=" + (data[5] & 0xff)
                + ",data[6]=" + (data[6] & 0xff));
        dataArray.clear();
        for (i = 0; i < 7; i++) {
            dataArray.add(data[i]);
        }

        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        ret = downloadSendData(dataArray, 10000);
        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-16-:downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                    }
                }
            }.start();

            return;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-17-:mDownLoadCondition block");
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-18-:mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-19-:mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-:DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-:DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();

                return;

            default:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-:default--DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();

                return;

        }

        byte tmprcv;

        // Expected reply layout: 0x70, the device's CRC hi and low, then a big-endian frame number
        // to resume from.
        tmprcv = downloadRcvData[0];
        if (tmprcv != 0x70) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-23-:hand shake failed,tmprcv!=0x70");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                    }
                }
            }.start();

            return;
        }
        byte rcv_CRC16_hi;
        byte rcv_CRC16_low;
        rcv_CRC16_hi = downloadRcvData[1];
        rcv_CRC16_low = downloadRcvData[2];
        // 帧号按无符号字节解析
        frameno = (downloadRcvData[3] & 0xff) * 256 + (downloadRcvData[4] & 0xff);
        // 65535 is mapped to frame 0, so the transfer starts from the beginning.
        if (frameno == 65535) {
            frameno = 0;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-24-: rcv_CRC16_hi = " + rcv_CRC16_hi
                + ",rcv_CRC16_low=" + rcv_CRC16_low
                + ",rcvFrameno=" + frameno
        );
        boolean sendAllFrame = false;

        // If the device reports a different CRC, it holds another image, so every frame is sent.
        // If the CRC matches, frames below frameno are skipped.
        if (cac_uns_CRC16_hi != rcv_CRC16_hi || cac_uns_CRC16_low != rcv_CRC16_low) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-25-: receive crc!=send crc");
            sendAllFrame = true;
        } else {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-26-: receive crc==send crc");
            sendAllFrame = false;
        }

        // Confirm command 0x06 0x42 ('B'). The device must echo the same two bytes before any data
        // goes out.
        dataArray.clear();
        byte tmpdata = 0x06;
        dataArray.add(tmpdata);
        tmpdata = 0x42;
        dataArray.add(tmpdata);

        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        ret = downloadSendData(dataArray, 10000);
        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-27-:downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                    }
                }
            }.start();


            return;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-28-:mDownLoadCondition block");
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-29-:mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-30-:mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-31-:DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-32-:DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();
                return;

            default:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-33-:default--DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        }
                    }
                }.start();
                return;

        }

        if (downloadRcvData[0] != 0x06 || downloadRcvData[1] != 0x42) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-34-:hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                    }
                }
            }.start();
            return;
        }
        try {
            // The 100 ms pause comes after the confirm and before the first frame. An interrupt
            // here aborts with -100.
            Thread.sleep(100);
        } catch (InterruptedException e3) {
            e3.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-35-:downLoad IOException");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                    }
                }
            }.start();
            return;
        }
        // Each 4096-byte frame goes out as two 2048-byte halves. sendData has 4 header bytes in
        // front of the payload.
        byte[] bulk = new byte[SEG_SIZE / 2];
        byte[] sendData = new byte[SEG_SIZE / 2 + 4];//数据命令+4字节 = 2048+4 B

        int sendLen = 0;
        // sendLen and sendLeft track the file offset across all halves, including skipped ones.
        int sendLeft = size;
        for (i = 0; i < totalframe; i++) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-36-: totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
            // j takes only the values 0 and 2048, one pass per half of frame i.
            for (int j = 0; j < SEG_SIZE; j += SEG_SIZE / 2) {
                // The suspend request is checked before every half. The device's answer picks -14
                // (suspend succeeded) or -15, and the flag is cleared for the next download.
                if (bDownloadSuspend) {
                    int retValue = downloadSuspend_internal();
                    if (retValue == 0) {
                        BluetoothLog.w("BluetoothCommManager", "downLoad_new-36-1-: downLoadSuspend ok");
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
                                }
                            }
                        }.start();
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-36-2-: downLoadSuspend failed");
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
                                }
                            }
                        }.start();
                    }
                    dataArray.clear();

                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadSuspend = false;
                    return;
                }

                int realsize = 0;
                int h = 0;
                int singleSendLen = 0;
                // A half carries at most 2048 bytes, and fewer at the end of the file. For
                // example, size 5000 leaves 904 bytes for frame 1's first half.
                if (sendLeft > SEG_SIZE / 2) {
                    singleSendLen = SEG_SIZE / 2;
                } else {
                    singleSendLen = sendLeft;
                }
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-37-: h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);

                // Copy into bulk and advance the offset before the skip test. Skipped frames must
                // still move sendLen, or resumed frames would carry the wrong file bytes.
                for (h = 0; h < singleSendLen; h++) {
                    bulk[h] = rawFileData[h + sendLen];
                }
                realsize = h;
                sendLen = sendLen + realsize;
                sendLeft = size - sendLen;

                // When resuming, frames below frameno are neither sent nor reported as progress.
                if (sendAllFrame == false) {
                    if (i < frameno) {
                        continue;//不需要更新
                    }
                }
                //发送
                int k;
                // Frame number as 2 big-endian bytes. Only values 0..65535 fit.
                sendData[0] = (byte) (i / 256);
                sendData[1] = (byte) (i % 256);

                // Flag byte: 0x00 marks a full first half, and 0x80 marks a second half or any
                // short half. So a short first half at the end of the file also carries 0x80.
                if (j != SEG_SIZE / 2 && realsize >= SEG_SIZE / 2) {
                    sendData[2] = (byte) 0x00;
                } else {
                    sendData[2] = (byte) 0x80;
                }

                sendData[3] = (byte) 0x00;
                BluetoothLog.w("BluetoothCommManager", "sendData[2]=" + sendData[2] + ",sendData[3]=" + sendData[3] + ",realsize=" + realsize);
                System.arraycopy(bulk, 0, sendData, 4, realsize);
                dataArray.clear();

                // Only realsize + 4 bytes go out. sendData may still hold bytes from a longer
                // earlier half beyond that point.
                for (k = 0; k < (realsize + 4); k++) {
                    dataArray.add(sendData[k]);
                }
                // Data halves set downloadSendFramFlag and clear needWaitDataTimeout, unlike
                // handshake commands. The wait below then expects DOWNLOAD_SEND_OK rather than
                // DOWNLOAD_RECEIVE.
                downloadSendFramFlag = true;//发送数据命令
                needWaitDataTimeout = false;
                ret = downloadSendData(dataArray, 1000);
                if (ret < 0) {
                    BluetoothLog.w("BluetoothCommManager", "downLoad_new-38-:downloadSendData failed");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;

                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                            }
                        }
                    }.start();


                    return;
                }

                BluetoothLog.w("BluetoothCommManager", "downLoad_new-39-:mDownLoadCondition block");
                mDownLoadCondition.block(10000);
                mDownLoadCondition.close();
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-40-:mDownLoadCondition close");
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-42-:mDownloadState=" + mDownloadState);

                // A timeout on a data half gives -12. Every other failure here gives -100.
                switch (mDownloadState) {
                    case DOWNLOAD_SEND_OK:
                        break;
                    case DOWNLOAD_TIMEOUT:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-43-:DOWNLOAD_TIMEOUT");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_TIMEOUT);
                                }
                            }
                        }.start();

                        return;

                    case DOWNLOAD_ERROR:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-44-:DOWNLOAD_ERROR");

                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                }
                            }
                        }.start();
                        return;

                    default:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-45-:default--DOWNLOAD_ERROR");

                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                                }
                            }
                        }.start();
                        return;

                }
                // 30 ms pause between halves. An interrupt aborts with -100.
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                    BluetoothLog.w("BluetoothCommManager", "downLoad_new-46-:downLoad IOException");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                            }
                        }
                    }.start();
                    return;
                }
            }
            //显示进度
            if (sendAllFrame == true || i >= frameno) {
                tempValue1 = i;
                tempValue2 = totalframe;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                        }
                    }
                }.start();

            }
        }

        // The loop exits normally only with i equal to totalframe. Every early exit returns inside
        // it.
        if (i == totalframe) {
            //尾帧发送结束帧:
            dataArray.clear();
            for (int t = 0; t < downloadFinishData.length; t++) {
                dataArray.add(downloadFinishData[t]);
            }

            // Reset the receive side so the reply check reads only the finish reply.
            downloadRcvLen = 0;
            for (int p = 0; p < downloadRcvData.length; p++) {
                downloadRcvData[p] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;//数据传输完成需要等待应答
            ret = downloadSendData(dataArray, 10000);
            if (ret < 0) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-47-:downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                        }
                    }
                }.start();
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-48-:mDownLoadCondition block");
            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-49-:mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-50-:mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-51-:DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                            }
                        }
                    }.start();
                    return;

                case DOWNLOAD_RECEIVE:
                    break;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-52-:DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                            }
                        }
                    }.start();
                    return;

                default:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-53-:default--DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                            }
                        }
                    }.start();
                    return;

            }

            // Success requires the finish reply to start 0x60 0x05. Any other bytes fail with
            // -100.
            if ((downloadRcvData[0] == 0x60) && (downloadRcvData[1] == 0x05)) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-55-:Download successful");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadComplete();
                        }
                    }
                }.start();


                // Called only after a successful finish reply, after the completion thread has
                // been started.
                closeResource();
            } else {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-54-:download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                        }
                    }
                }.start();

                return;
            }


        } else {
            BluetoothLog.w("BluetoothCommManager",
                    "downLoad_new-56-:Download failed--" + i + " files downloaded");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                    }
                }
            }.start();


        }
    }

	/**
	 * Downloads one file or a LANDI-UNS package on the calling thread. It checks the file, sends a
	 * start frame carrying a CRC, sends each file, then sends a finish frame, waiting up to 10 s
	 * for a reply after each control frame. Error codes: -6 not open, -4 file not found, -5 read
	 * or close failure, -1 too short, unknown type or bad package header, -13 package CRC
	 * mismatch, -2 bad table entry or unknown inner type, -3 start frame not sent, -100 finish
	 * frame not sent.
	 */
	public void downLoad_old(final String path, DownloadCallback dlCB) {
		int ret = 0;
		int i = 0;
		int fileNum = 0;
		int type = -1;
		byte[] rawFileData = null;
		// dlCallback is not replaced until the device is known to be open, so this error reaches
		// the caller's callback while dlCallback stays unchanged.
		dlCallback_temp = dlCB;

		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-1-: Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			// Callbacks run on a new thread, so they may fire after this method returns. The error
			// callbacks below read dlCallback when the thread runs, not when it is started.
			new Thread() {
				public void run() {
					if (dlCallback_temp != null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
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
		// Clears the 512-byte receive buffer so no bytes from a previous reply remain.
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		BluetoothLog.w("BluetoothCommManager", "downLoad_old-3-: filePath=" + path);
		FileInputStream is;

		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-4-:downLoad FileNotFoundException");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
				}
			}.start();
			return;
		}

		int size;
		try {
			// available() is taken as the file length; a read returning fewer bytes fails with -5.
			size = is.available();
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-5-:downLoad IOException");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}

		rawFileData = new byte[size];
		try {
			ret = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-6-: is.read failed--IOException--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}
		if (ret != size) {
			BluetoothLog.e("BluetoothCommManager",
					"downLoad_old-7-: file size!=readLen,size=" + size + ",readLen=" + ret);
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}
		// The first 16 bytes hold the type name, so shorter files are refused.
		if (rawFileData.length < 16) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-8-:fileLen<16, no surport this file");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;

			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-9-: is.close() failed--IOException--11--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}
		// the first 16 bytes of a file name its type
		byte[] fileTypeData = new byte[16];
		for (int j = 0; j < 16; j++) {
			fileTypeData[j] = rawFileData[j];
		}


		String fileTypeString = null;

		try {
			// First match wins, so the order matters: a name holding both "CTRL" and "USER" is a
			// CTRL file, and "PAR" also matches "PARA". UTF-8 is always supported in Java, so the
			// catch below does not run in practice; if it did, type would stay -1 and the
			// single-file path would be taken.
			fileTypeString = new String(fileTypeData, "UTF-8");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-10-:fileTypeString=" + fileTypeString);
			if (fileTypeString.contains("CTRL")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-11-:file is CTRL file");
				type = CTRL;
			} else if (fileTypeString.contains("USER")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-12-:file is USER file");
				type = USER;
			} else if (fileTypeString.contains("PAR")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-13-:file is PARA file");
				type = PARA;
			} else if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-14-:file is UNS file");
				type = UNS;
			} else if (fileTypeString.contains("FONT")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-15-:file is FONT file");
				type = FONT;
			} else if (fileTypeString.contains("USCFG")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-16-:file is USCFG file");
				type = USCFG;
			} else if (fileTypeString.contains("DBCFG")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-17-:file is DBCFG file");
				type = DBCFG;
			} else if (fileTypeString.contains("PMPT")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-18-:file is PROMPT file");
				type = PROMPT;
			} else {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-19-:no surport type");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-20-:download:UnsupportedEncodingException");
		}

		byte[] fileData;
		short data_CRC16;
		byte data_CRC16_hi, data_CRC16_low;
		if (type == 3) {
			// UNS package: CRC16 at bytes 16-17, file count at 18-19, file table from byte 128 (32 bytes per entry)
			isUnsFileDownload = true;
			// Bytes 16-19, holding the CRC and the file count, must exist.
			if (rawFileData.length < 20) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns header too short, len=" + rawFileData.length);
				downloadFailed(-1);
				return;
			}
			byte uns_CRC16_low, uns_CRC16_hi;
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];

			// The file count is a little-endian 16-bit value at bytes 18-19, and the masks undo
			// Java byte sign extension. Example: byte 18 = 0x02 and byte 19 = 0x01 give 0x0102 =
			// 258, so the range is 0 to 65535.
			fileNum = (((rawFileData[19] * 256) & 0xff00) + (rawFileData[18] & 0xff));
			// Each table entry is 32 bytes starting at byte 128, so 3 files need at least 224
			// bytes. With fileNum 0 there is no table, and the flow goes straight from the start
			// frame to the finish frame.
			if (fileNum > 0 && rawFileData.length < 128 + fileNum * 32) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns file table out of range, fileNum=" + fileNum);
				downloadFailed(-1);
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-21-:rawFileData[16]=" + rawFileData[16]
					+ ",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-22-:((int)rawFileData[18])&0xff=" + ((int) rawFileData[18] & 0xff));

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-23-:fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-24-:uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low="
					+ uns_CRC16_low);

			// The CRC covers byte 18 to the end, so the 16-byte name and the stored CRC itself are
			// excluded. The stored CRC is low byte first (byte 16), then high byte (byte 17).
			byte[] unsCrcData = new byte[rawFileData.length - 18];
			for (int j = 18; j < rawFileData.length; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();
			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);
			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-25-:cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low="
							+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));

			if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {

				BluetoothLog.e("BluetoothCommManager", "downLoad_old-26-:uns CRC wrong");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
					}
				}.start();
				return;
			}



			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			int fileLen, fileOffSet, k, singleFileTotalFrame;

			// First pass: every entry is validated and the frame total counted before anything is
			// sent, so a bad table fails without contacting the device. There is no LANDI-UNS
			// branch here, so a nested package entry fails with -2.
			for (k = 0; k < fileNum; k++) {
				// Entry bytes 0-3 are the file offset and bytes 4-7 its length, both little-endian
				// 32-bit. Example: 00 10 00 00 gives offset 4096.
				fileOffSet = (((rawFileData[131 + k * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[130 + k * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[129 + k * 32] * 256) & 0x0000ff00) + (rawFileData[128 + k * 32] & 0x000000ff));
				fileLen = (((rawFileData[135 + k * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[134 + k * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[133 + k * 32] * 256) & 0x0000ff00) + (rawFileData[132 + k * 32] & 0x000000ff));

				BluetoothLog.w("BluetoothCommManager",
						"downLoad_old-27-:k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
				// Written as offset > length - fileLen so that offset + fileLen cannot overflow
				// int. A fileLen below 16 is refused because each entry starts with a 16-byte type
				// name, and this also rejects negative lengths. The second pass relies on this
				// check and does not repeat it.
				if (fileOffSet < 0 || fileLen < 16 || fileOffSet > rawFileData.length - fileLen) {
					BluetoothLog.e("BluetoothCommManager",
							"downLoad_old-27-:k=" + k + ",file entry out of range");
					downloadFailed(-2);
					return;
				}
				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}
				type = -1;
				try {
					fileTypeString = new String(fileTypeData, "UTF-8");
					BluetoothLog.w("BluetoothCommManager",
							"downLoad_old-28-:k=" + k + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-29-:k=" + k + ",file is CTRL file");
						type = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-30-:k=" + k + ",file is USER file");
						type = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-31-:k=" + k + ",file is PARA file");
						type = PARA;
						// PAR files are cut to 8192 bytes. The same cap is applied in the second
						// pass and in the single-file path, so the frame counts match.
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-32-:k=" + k + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-33-:k=" + k + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-34-:k=" + k + ",file is FONT file");
						type = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-35-:k=" + k + ",file is USCFG file");
						type = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-36-:k=" + k + ",file is DBCFG file");
						type = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-37-:k=" + k + ",file is PROMPT file");
						type = PROMPT;
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"downLoad_old-38-:k=" + k + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;

						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								if (dlCallback != null)
									dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
							}
						}.start();
						return;

					}

				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",
							"downLoad_old-39-:i=" + i + ",UnsupportedEncodingException--11");
				}
				// Frames are 4096 bytes, rounded up: 10000 bytes gives 3 frames, and a capped PAR
				// file of 8192 bytes gives 2.
				singleFileTotalFrame = (fileLen + 4096 - 1) / 4096;
				AllFileTotalFrame = AllFileTotalFrame + singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-40-:k=" + k + ",fileLen=" + fileLen
						+ ",singleFileTotalFrame=" + singleFileTotalFrame);
			}
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-41-:AllFileTotalFrame=" + AllFileTotalFrame);

			dataArray.clear();
			byte tmpdata;

			// Start frame: 112, then the CRC high byte, then the low byte. For a package this is
			// the header CRC from bytes 16-17, not a CRC of the whole file.
			tmpdata = 112;
			dataArray.add(tmpdata);

			tmpdata = uns_CRC16_hi;
			dataArray.add(tmpdata);

			tmpdata = uns_CRC16_low;
			dataArray.add(tmpdata);
			// Both flags are set before each control frame is sent and reset on every exit.
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-42-:downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-43-:mDownLoadCondition block");
			// Waits up to 10 s for the reply handling to set mDownloadState. close() re-arms the
			// condition so the next block waits again instead of returning at once. If nothing
			// arrives, the state stays DOWNLOAD_START and the default branch handles it.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-44-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-45-:mDownloadState=" + mDownloadState);

			// Only DOWNLOAD_SEND_OK continues. All three branches reset state the same way and,
			// unlike the earlier failures, fire no callback.
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-46-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-47-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-48-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}

				return;
			}

			// Second pass: offsets are re-read, and bounds were already checked in the first pass.
			// fileData holds the full entry length even for PAR files.
			for (i = 0; i < fileNum; i++) {

				fileOffSet = (((rawFileData[131 + i * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[130 + i * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[129 + i * 32] * 256) & 0x0000ff00) + (rawFileData[128 + i * 32] & 0x000000ff));
				fileLen = (((rawFileData[135 + i * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[134 + i * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[133 + i * 32] * 256) & 0x0000ff00) + (rawFileData[132 + i * 32] & 0x000000ff));
				BluetoothLog.w("BluetoothCommManager",
						"downLoad_old-49-:i=" + i + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);


				fileData = new byte[fileLen];
				for (int j = fileOffSet; j < fileOffSet + fileLen; j++) {
					fileData[j - fileOffSet] = rawFileData[j];
				}

				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = fileData[j];
				}
				type = -1;
				try {
					fileTypeString = new String(fileTypeData, "UTF-8");
					BluetoothLog.w("BluetoothCommManager",
							"downLoad_old-50-:i=" + i + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-51-:i=" + i + ",file is CTRL file");
						type = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-52-:i=" + i + ",file is USER file");
						type = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-53-:i=" + i + ",file is PARA file");
						type = PARA;
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-54-:i=" + i + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-55-:i=" + i + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-56-:i=" + i + ",file is FONT file");
						type = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-57-:i=" + i + ",file is USCFG file");
						type = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-58-:i=" + i + ",file is DBCFG file");
						type = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-59-:i=" + i + ",file is PROMPT file");
						type = PROMPT;
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"downLoad_old-60-:i=" + i + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;

						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								if (dlCallback != null)
									dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
							}
						}.start();
						return;

					}

				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", 
							"downLoad_old-61-:i=" + i + ",UnsupportedEncodingException--11");
				}

				// Only the first fileLen bytes are sent, which after the 8192 cap can be fewer
				// than fileData holds.
				if(type == 2){
					byte[] par_fileData = new byte[fileLen];
					for (int j = 0; j < fileLen; j++) {
						par_fileData[j] = fileData[j];
					}
					// A nonzero result stops the loop with i at the failing index, so i != fileNum
					// and the failure path below runs.
					ret = downLoadSingleFile(par_fileData,  type, fileLen);
					if (ret != 0){
						break;
					}
				}else{
					ret = downLoadSingleFile(fileData,  type, fileLen);
					if (ret != 0){
						break;
					}
				}
				singleFileTotalFrame = (fileLen + 4096 - 1) / 4096;
				currentDownloadFrame = currentDownloadFrame + singleFileTotalFrame;

			}

		} else {
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-62-: not uns file");
			// Outside a package the CRC covers the whole file, including its 16-byte name.
			CRC16 verify_crc16 = new CRC16();
			data_CRC16 = verify_crc16.getCrc(rawFileData);
			data_CRC16_low = (byte) (data_CRC16 & 0xff);
			data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-63-:0x70+crc-- data_CRC16 = "
							+ (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff) + ",data_CRC16_low="
							+ (data_CRC16_low & 0xff));
			dataArray.clear();
			byte tmpdata;

			tmpdata = 112;
			dataArray.add(tmpdata);

			tmpdata = data_CRC16_hi;
			dataArray.add(tmpdata);

			tmpdata = data_CRC16_low;
			dataArray.add(tmpdata);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-64-:downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-65-:mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-66-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-67-:mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {

				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-68-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-69-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-70-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}
				return;
			}


			// i counts files sent successfully; for a single file it must reach 1 before the
			// finish frame is sent.
			fileNum = 1;
			i = 0;
			currentDownloadFrame = 0;
			isUnsFileDownload = false;

			if (type == 2) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager", "downLoad_old-71-:PARA file--size=" + size + ",set it to 8192");
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager", "downLoad_old-72-:PARA file--fileLen=" + size);
				}
				AllFileTotalFrame = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-73-:AllFileTotalFrame=" + AllFileTotalFrame);
				byte[] par_fileData = new byte[size];
				for (int k = 0; k < size; k++) {
					par_fileData[k] = rawFileData[k];
				}
				ret = downLoadSingleFile(par_fileData,  type, size);
				if (ret == 0) {
					i++;
				}
			} else {
				AllFileTotalFrame = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-74-:AllFileTotalFrame=" + AllFileTotalFrame);
				ret = downLoadSingleFile(rawFileData,  type, size);
				if (ret == 0) {
					i++;
				}

			}
		}
		BluetoothLog.w("BluetoothCommManager", "downLoad_old-75-:fileNum=" + fileNum + ",i=" + i);

		// The finish frame goes out only when every file succeeded.
		if (i == fileNum)
		{
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-76-:downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-77-:mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-78-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-79-:mDownloadState=" + mDownloadState);

			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {

				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-80-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-81-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-82-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-83-:Download successful");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadComplete();
				}
			}.start();

			// Only the success path calls closeResource().
			closeResource();
		} else {
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-84-:Download failed--" + i + " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
		}
	}

	/**
	 * Applies the same reset as the inline failure paths, then reports errorCode on a new thread.
	 */
	private void downloadFailed(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;

		mDownloadState = DownLoadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (dlCallback != null)
					dlCallback.onDownloadError(errorCode);
			}
		}.start();
	}
	/**
	 * Sends one file to the station in three steps: a handshake with the port byte, a header with
	 * CRC and length, then the data as 4096-byte frames. Returns 0 when every frame has been
	 * walked through, otherwise -1, and resets the shared download state on every failure.
	 * fileLength must not exceed rawFileData.length, because bytes are copied from it up to
	 * fileLength.
	 */
	private int downLoadSingleFile(final byte[] rawFileData,final int commasPort, final int fileLength)
	{
		// Clears state and the reply buffer before each file, so bytes left over from an earlier
		// exchange are never read as this file's reply.
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for(int i = 0; i < downloadRcvData.length; ++i)
		{
			downloadRcvData[i] = 0;
		}

		dataArray.clear();
		byte tmpdata = 0x50;
		dataArray.add(tmpdata);

		// Port 3 and any value outside 0..7 fall through to the unsupported branch and report
		// error -1.
		if (commasPort == 0) {
			tmpdata = (byte) 0x43;
			dataArray.add(tmpdata);
		} else if (commasPort == 1) {
			tmpdata = (byte) 0x55;
			dataArray.add(tmpdata);
		} else if (commasPort == 2) {
			tmpdata = (byte) 0x50;
			dataArray.add(tmpdata);
		} else if (commasPort == 4) {
			tmpdata = 0x44;
			dataArray.add(tmpdata);
		} else if (commasPort == 5) {
			tmpdata = 0x47;
			dataArray.add(tmpdata);
		} else if (commasPort == 6) {
			tmpdata = 0x48;
			dataArray.add(tmpdata);
		} else if (commasPort == 7) {
			tmpdata = 0x4F;
			dataArray.add(tmpdata);
		}
		else {
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-1-:no surport type");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// The callback runs on a new thread, so it may fire after this method has already
			// returned.
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();

			return -1;
		}

		needWaitDataTimeout = true;
		
		int ret = downloadSendData(dataArray, 5 * 1000);
		if(ret < 0)
		{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-2-:downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);

				}
			}.start();

			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-3-:mDownLoadCondition block");						
		// Waits up to 10 s for the reply. close() re-arms the condition; without it, the next
		// block() would return at once while the condition is still open.
		mDownLoadCondition.block(10 * 1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-4-:mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-5-:mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-6-:DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();

			return -1;
		}
		case DOWNLOAD_ERROR:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-7-:DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);

				}
			}.start();

			return -1;
		}
		default:
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-8-:default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		
	
		// check receive data whether is right
		byte tmprcv = downloadRcvData[0];
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-9-:hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		// analyze receive data
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number is big-endian in reply bytes 3..4. For example, 0x00 0x05 gives 5. The
		// value 0xFFFF is treated as 0, so sending starts from the first frame.
		int frameno = (downloadRcvData[3] & 0xFF) * 256 + (downloadRcvData[4] & 0xFF);
		if (frameno == 0xFFFF)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-10-: rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);

		// step 2, send 0x06 to station
		dataArray.clear();
		byte[] data = new byte[20];
		data[0] = 0x06;


		CRC16 verify_crc16 = new CRC16();
		// The CRC covers the whole rawFileData array, not just the first fileLength bytes.
		short data_CRC16 = verify_crc16.getCrc(rawFileData);

		byte data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xFF);
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-11-: data_CRC16 = " + (data_CRC16 & 0xFFFF) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xFF) + ",data_CRC16_low="
		+ (data_CRC16_low & 0xFF));
		boolean sendAllFrame = false;
		// If the station's CRC differs from the local CRC, every frame is resent. If it matches,
		// frames below frameno are skipped, so the download resumes.
		if (data_CRC16_hi != rcv_CRC16_hi || data_CRC16_low != rcv_CRC16_low) {
			sendAllFrame = true;
		}
		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;
		// each frame is 4096 bytes, sent as two 2048-byte blocks
		int totalframe = (fileLength + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-12-: size = " + fileLength + ",totalframe=" + totalframe +
		",rcvFrameno=" + frameno);
		// The length goes in bytes 3..6, big-endian. For example, 10000 becomes 00 00 27 10.
		data[3] = (byte) ((fileLength >> 24) & 0xFF);
		data[4] = (byte) ((fileLength >> 16) & 0xFF);
		data[5] = (byte) ((fileLength >> 8) & 0xFF);
		data[6] = (byte) (fileLength  & 0xFF);
		for(int i = 0; i < 7; ++i)
		{
			dataArray.add(data[i]);
		}
		needWaitDataTimeout = true;
		 ret = downloadSendData(dataArray, 5 * 1000);
		if(ret < 0)
		{
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-13-:mDownLoadCondition block");
		mDownLoadCondition.block(10 * 1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-14-:mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-15-:mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-16-:DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		case DOWNLOAD_ERROR:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-17-:DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		default:
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-18-:default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();

			return -1;
		}
		
		// check receive data whether is right
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-19-:hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();

			return -1;
		}
		try {
			Thread.sleep(20 * 5);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-20-:downLoad IOException");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}.start();
			return -1;
		}
		// send data to station ,step3,frame by frame
		byte[] bulk = new byte[2048];
		// Four header bytes: frame index high and low, a block flag, and a zero byte, followed by
		// up to 2048 data bytes.
		byte[] sendData = new byte[2048 + 4];
		
		int j = 0, k = 0, i = 0;
		int sendLen = 0;
		int sendLeft = fileLength;
		for (i = 0; i < totalframe;) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-21-: totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			// Each frame is sent as two blocks, j = 0 and j = 2048. If the data ends within the
			// first block, the second pass sends a block with only the 4-byte header.
			for (j = 0; j < 4096; j += 2048) {
				downloadSendFramFlag = true;
				int h = 0;
				int singleSendLen = 0; 
				if (sendLeft > 2048)
					singleSendLen = 2048;
				else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-22-: h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}
				int realsize = h;
				// The offset moves forward before the skip check, so skipped blocks still keep
				// sendLen lined up with the file.
				sendLen += realsize;
				sendLeft = fileLength - sendLen;
				// frames the station already holds are skipped
				if (!sendAllFrame) {
					if (i < frameno) {
						continue;
					}
				}
				// The frame index is a 16-bit big-endian value, so frames beyond 65535 would wrap.
				sendData[0] = (byte) (i / 256);
				sendData[1] = (byte) (i % 256);
				// The flag is 0 only for a full first block. A second block, or a short first
				// block, gets 1.
				if ((j != 2048) && (realsize >= 2048)) {
					sendData[2] = 0;
				} else {
					sendData[2] = 1;
				}
				sendData[3] = 0;

				System.arraycopy(bulk, 0, sendData, 4, realsize);

				dataArray.clear();
				for(k = 0; k < realsize + 4; ++k)
				{
					dataArray.add(sendData[k]);
				}
				// Frame replies are expected to end in DOWNLOAD_SEND_OK. Handshake replies are
				// expected to end in DOWNLOAD_RECEIVE.
				needWaitDataTimeout = false;
				ret = downloadSendData(dataArray, 1 * 1000);
				if(ret < 0)
				{
					BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-23-:downloadSendData failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}.start();

					return -1;
					
				}
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-24-:mDownLoadCondition block");
				
				mDownLoadCondition.block(10 * 1000);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-25-:mDownLoadCondition close");
				
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-26-:mDownloadState=" + mDownloadState);
				
				switch (mDownloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				// Unlike the other failure paths, these three return without calling dlCallback.
				case DOWNLOAD_TIMEOUT:{
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-27-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				case DOWNLOAD_ERROR:{
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-28-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-29-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-30-:downLoad IOException");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}.start();

					return -1;
				}
				
			}
			
			// Progress is reported only for frames that were actually sent.
			if(sendAllFrame || (i >= frameno))
			{
				// For the isUnsFileDownload case, progress is cumulative over all files. For
				// example, currentDownloadFrame 10 and i = 2 report 13 out of AllFileTotalFrame.
				if(isUnsFileDownload)
				{
					// The progress thread reads these values from fields, not from locals.
					tempValue1 = i;
					tempValue2 = currentDownloadFrame;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
							{
								int temp1 = tempValue1;
								int temp2 = tempValue2;
								int temp3 = AllFileTotalFrame;
								
								
								dlCallback.onDownloadProgress(temp1 + 1 + temp2, temp3);
							}
						}
					}.start();
				}
				else
				{
					tempValue1 = i;
					tempValue2 = totalframe;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
							{
								int temp1 = tempValue1;
								int temp2 = tempValue2;
								dlCallback.onDownloadProgress(temp1 + 1, temp2);
							}
						}
					}.start();
				}
			}
			i++;
			
		}
		if(i == totalframe)
			return 0;
		else
			return -1;
	}

	/**
	 * Fires when no ack arrives within mAckTimeout. It posts to mCtrlHandler under mSendingLock,
	 * so it cannot post while a sender is still setting up.
	 */
	/**
	 * Runs on the Timer's own thread. It takes mSendingLock so it cannot post while a close path
	 * holds the lock, and it posts nothing once the control handler has been cleared by a close.
	 */
    /*
     * 等待ACK超时任务
     */
	/**
	 * Fires when no ACK arrives within mAckTimeout. It posts arg1 5, which is neither 0 nor 20, so
	 * the control thread handles it in the generic error branch. In the sending state that means a
	 * resend.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Taken so the post cannot interleave with the control thread swapping timers or
			// clearing mCtrlHandler.
			mSendingLock.lock();
			if (mCtrlHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				// report the ack timeout to the control thread
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 5;
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}
			mSendingLock.unlock();
		}
	}

	/**
	 * Takes reconnectObjectLock first, then mSendingLock. Any other code that takes both locks
	 * must use the same order, or the two threads can deadlock.
	 */
    /*
     * 等待返回数据超时任务
     */
    private class WaitDataTimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            // reconnectObjectLock is taken before mSendingLock. Any other code that holds both
            // must use the same order, or the two can deadlock.
            synchronized (reconnectObjectLock){
                mSendingLock.lock();	//加锁
                if (mCtrlHandler != null)
                {
                    //发送失败消息给Handler
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    // arg1 14 reports a data timeout.
                    updateMessage.arg1 = 14;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
                mSendingLock.unlock();	//释放锁
            }
        }

    }
	
	
	
	/**
	 * Sends the 5-byte frame FF FF FF FF 'S' and waits up to 10 s for a reply. It returns 0 only
	 * when the state is DOWNLOAD_RECEIVE and the reply starts with 0x06 followed by 'S'. Every
	 * other outcome returns -1.
	 */
	private int downloadSuspend_internal(){
		BluetoothLog.w("BluetoothCommManager", "downloadSuspend_internal-1-:download suspend");		
		int i=0;
		int ret=0;
		byte[] data=new byte[20];
		data[0]=(byte) 0xFF;
		data[1]=(byte) 0xFF;
		data[2]=(byte) 0xFF;
		data[3]=(byte) 0xFF;
		data[4]=(byte) 'S';
		dataArray.clear();
		for(i=0;i<5;i++){
			dataArray.add(data[i]);
		}	
		// The receive buffer is zeroed so leftover bytes cannot pass the 0x06/'S' check.
		downloadRcvLen=0;
		for(i=0;i<downloadRcvData.length;i++){
			downloadRcvData[i]=0;
		}
		downloadSendFramFlag=false;
		needWaitDataTimeout=true;
		ret=downloadSendData(dataArray, 10000);
		if(ret<0){
			BluetoothLog.w("BluetoothCommManager", "downloadSuspend_internal-2-:downloadSendData failed");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;				
			needWaitDataTimeout=true;							
			mDownloadState=DownLoadState.DOWNLOAD_END;
			return -1;
		}
		else{
			BluetoothLog.w("BluetoothCommManager", "downloadSuspend_internal-3-:mDownLoadCondition block");
			// block(10000) also returns when the wait times out without open, so the result is
			// decided only by mDownloadState below.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", "downloadSuspend_internal-4-:mDownLoadCondition close");					
		}	
		BluetoothLog.w("BluetoothCommManager", "downloadSuspend_internal-5-:mDownloadState="+mDownloadState);
		switch(mDownloadState){
		case DOWNLOAD_RECEIVE:				
			if(downloadRcvData[0]==0x06&&downloadRcvData[1]=='S'){						
				break;
			}
			else{
				BluetoothLog.e("BluetoothCommManager", "downloadSuspend_internal-9-:downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
				return -1;
			}
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", "downloadSuspend_internal-6-:DOWNLOAD_TIMEOUT");
			// Timeout, error and unexpected states all reset the download flags and end the
			// download before returning -1.
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;				
			needWaitDataTimeout=true;							
			mDownloadState=DownLoadState.DOWNLOAD_END;		
			return -1;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", "downloadSuspend_internal-7-:DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;				
			needWaitDataTimeout=true;							
			mDownloadState=DownLoadState.DOWNLOAD_END;		
			return -1;
		default:
			BluetoothLog.e("BluetoothCommManager", "downloadSuspend_internal-8-:default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;				
			needWaitDataTimeout=true;							
			mDownloadState=DownLoadState.DOWNLOAD_END;
			return -1;
		}		
		return 0;		
	}	
	
	@Override
	public int exchangeData(List<Byte> c, long timeout,final CommunicationCallBack cb) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:"+timeout);
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;	
		}
		if(downloadFlag){
			BluetoothLog.e("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}
		if(mSendingState) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;	
		}	
		isExchanging=true;
		isDataTimeout=false;	
		mTransferTimeStart=System.currentTimeMillis();
		// The callback is stored before the frame goes out, so the receive path can find it.
		mCallback=cb;		
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");		
		mSendingState = true;
		setDeviceState(3);
		byte[] dataArr=new byte[c.size()];
		for(int i=0;i<c.size();i++){
			dataArr[i]=c.get(i);
		}

		// Integer division gives 1 s per full 3072 bytes plus 1500 ms. For example, 100 bytes
		// gives 1500 ms, and 6144 bytes gives 2*1000+1500 = 3500 ms.
		mAckTimeout = (c.size() / (192 * 16) * 1000) + 1500;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
		// Cancelling the old timer first keeps at most one pending ack timeout. A task that has
		// already started still runs.
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
				
		// The data timeout is never shorter than the ack timeout. A caller timeout of 0 therefore
		// falls back to mAckTimeout.
		if(timeout > mAckTimeout){
			mDataTimeout=timeout;
	    }
	    else{
	    	mDataTimeout=mAckTimeout;
	    }
		if(needWaitDataTimeout){
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),mDataTimeout);	
		}
		
		commdata = new CommData((byte) 68, c);
		exchangeData(commdata);
		// close() resets the condition so an earlier open() cannot let block() return at once.
		mSendFrameBlockConditione.close();
		// The lock is released before blocking because both timeout tasks and cancelExchange need
		// mSendingLock while this thread waits.
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager","mSendFrameBlockConditione block");
		mSendFrameBlockConditione.block(); 	//程序在这里阻塞！等待发送帧，但是会收取接收数据		
		BluetoothLog.e("BluetoothCommManager","mSendFrameBlockConditione block and close...");
		return 0;
	}

	@Override
	public int exchangeData(List<Byte> c, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:"+timeout);
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;	
		}
		if(downloadFlag){
			BluetoothLog.e("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}
		if(mSendingState) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;	
		}	
		isExchanging=true;
		isDataTimeout=false;	
		mTransferTimeStart=System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(3);
		byte[] dataArr=new byte[c.size()];
		for(int i=0;i<c.size();i++){
			dataArr[i]=c.get(i);
		}
		mAckTimeout = (c.size() / (192 * 16) * 1000) + 1500;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
		if(timeout > mAckTimeout){
			mDataTimeout=timeout;
	    }
	    else{
	    	mDataTimeout=mAckTimeout;
	    }
		if(needWaitDataTimeout){
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),mDataTimeout);	
		}		
		commdata = new CommData((byte) 68, c);
		exchangeData(commdata);
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager","mSendFrameBlockConditione block");
		mSendFrameBlockConditione.block(); 	//程序在这里阻塞！等待发送帧，但是会收取接收数据		
		BluetoothLog.e("BluetoothCommManager","mSendFrameBlockConditione block and close...");
		return 0;
	}	

	/**
	 * Same send path as exchangeData, without the downloadFlag check, so it works during a
	 * download. It does not touch isExchanging or isDataTimeout.
	 */
	private int downloadSendData(List<Byte> c, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:"+timeout);
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;	
		}
		if(mSendingState) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;	
		}	
		mTransferTimeStart=System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(3);
		byte[] dataArr=new byte[c.size()];
		for(int i=0;i<c.size();i++){
			dataArr[i]=c.get(i);
		}
		mAckTimeout = (c.size() / (192 * 16) * 1000) + 1500;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
		if(timeout > mAckTimeout){
			mDataTimeout=timeout;
	    }
	    else{
	    	mDataTimeout=mAckTimeout;
	    }
		if(needWaitDataTimeout){
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(),mDataTimeout);	
		}	
		commdata = new CommData((byte) 68, c);
		exchangeData(commdata);
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager","mSendFrameBlockConditione block");
		mSendFrameBlockConditione.block(); 	//程序在这里阻塞！等待发送帧，但是会收取接收数据		
		BluetoothLog.e("BluetoothCommManager","mSendFrameBlockConditione block and close...");
		return 0;
	}	

	private int exchangeData(CommData commdata) {		
		try {	
			CommFrame commframe = FrameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(commframe.toByteArray());
		} catch (NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager","exchangeData(CommData commdata)--NullPointerException");
			new Thread() {
				public void run() {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendFrameBlockConditione.open();	
					if(null!=dlCallback){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}.start();
		}
		// Returns 0 even when the write failed. Failure is only signalled through dlCallback.
		return 0;
	}	

	@Override
	public int cancelExchange() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;	
		}	
		if(downloadFlag){
			BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -4;
		}		
		if(getDeviceState() == 5){
			BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
			mSendingLock.unlock();
			return -3;
		}
		if(isExchanging){
			isExchanging=false;
		}
		setDeviceState(5);
		// mSendingState stays true, so exchangeData calls are rejected with -1 while the cancel is
		// pending.
		mSendingState = true;
		mCancelCount = 0;
		mAckTimeout = 1000;	
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),mAckTimeout);
		CommData mcancelCommData = new CommData((byte) 67, null);		 
		int ret=exchangeData(mcancelCommData);
		mSendingLock.unlock();
		return ret;	
   }	
	private static final String TAG = "BluetoothCommManager";


	/**
	 * 关闭通讯设备
	 */
	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		// Closing an unopened device does nothing. resetOpenVar() clears mOpenState, so a second
		// close returns here.
		if (!mOpenState) {
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w(TAG,"closing device");

		closeDevice = true;
		userCloseDevice = true;
		reconnected = false;
		// Releases any thread blocked on this condition so it does not wait forever once the
		// threads that would signal it are torn down.
		mSendFrameBlockConditione.open();

		
		if(mWaitDataTimeoutTimer != null){
	           mWaitDataTimeoutTimer.cancel();
	           mWaitDataTimeoutTimer = null;
	    }
		
		if(mWaitAckTimeoutTimer != null){
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
		//kill the control thread
		if(mCtrlHandler != null){
			// removeMessages(0) drops only queued messages with what == 0. quit() then stops the
			// looper, and messages still queued are not handled.
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if(mUnpackDataHandler != null){
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if(mSetupConnectionThread != null){
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		
		if(mExchangeThread != null){
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		
		long tempTime1 = System.currentTimeMillis();
		
		BluetoothLog.w(TAG,"close--wait ACL disconnect broadcast");
		// Waits at most 3000 ms for the static condition to be opened. It returns early if open()
		// was already called.
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Resets the shared static condition so the next close waits again rather than passing
		// straight through.
		mCloseDeviceCondition.close();
		if(broadcastThreadConnect != null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG,"broadcastThreadConnect=null");
		}
		
		BluetoothLog.w(TAG,"closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The static flag guards against a double unregister. If unregisterReceiver throws, the
		// flag stays true.
		if(ConnectStateReceiverRegistered == true){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException) {
				BluetoothLog.w(TAG, "Receiver not registered--13--");
	    	} catch (Exception e) {
	    		BluetoothLog.w(TAG, "--unknown Exception catched--55--");
	    	}
		}

		needSetpin = false;
		resetOpenVar();
		// A pending download is ended and its waiter woken. mDownloadState is set to DOWNLOAD_END
		// before open(), so the woken thread sees the end state.
		if(downloadFlag){
			BluetoothLog.e(TAG,"closeDevice:downloadFlag=true,reset it");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();

		}
		commMode = -1;
		isExchanging = false;


		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		
		// Static, so clearing it here affects every instance.
		btDeviceCmp = null;
		
        if(mScanTimeoutTimer != null){
        	BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--7");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis() ;
        BluetoothLog.w(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // Adds a fixed 1000 ms pause when the wait above was short. For example, if the condition
        // opens after 500 ms, elapsed is about 600 ms with the 100 ms sleep, and close takes about
        // 1.6 s. A full 3000 ms timeout gives over 2000 ms elapsed, so no extra pause.
        if((tempTime2-tempTime1) < 2000){
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
		// Cleared while mSendingLock is still held, so no sender sees the old socket lock after
		// close returns.
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w(TAG,"closing device end");
	}
	
	/**
	 * Same teardown as closeDevice(). When needShutDown is true, it first sends a shutdown frame
	 * and waits on mShutDownCondition before tearing down.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		mSendingLock.lock();
		if (!mOpenState) {
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.e(TAG,"closing device");

		closeDevice = true;
		userCloseDevice = true;
		reconnected = false;
		mSendFrameBlockConditione.open();


		if (needShutDown) {
			// Ends any exchange in progress before device state 6 is set for the shutdown send.
			if(isExchanging){
				isExchanging = false;
			}
			setDeviceState(6);

			mSendingState = true;
			mShutDownCount = 0;
			
			CommData shutdownData = new CommData((byte)83,null);
			mAckTimeout = 1000;
			
			// A cancelled java.util.Timer cannot be scheduled again, so a new Timer is created for
			// each wait.
			if(mWaitAckTimeoutTimer != null){
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			mWaitAckTimeoutTimer = new Timer();
			mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
			
			// The ack timer is armed before the shutdown frame goes out, so a missing ack still
			// posts event 5 to the control handler.
			exchangeData(shutdownData);
			// mSendingLock is released before the untimed block so other threads that need it can
			// run while this thread waits. Nothing here reopens mShutDownCondition, so this waits
			// until some other thread calls open(). The lock is retaken before teardown continues.
			mSendingLock.unlock();
			mShutDownCondition.block();
			mShutDownCondition.close();
			mSendingLock.lock();
		}

		
		if(mWaitDataTimeoutTimer != null){
            mWaitDataTimeoutTimer.cancel();
            mWaitDataTimeoutTimer = null;
		}
		if(mWaitAckTimeoutTimer != null){
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		//kill the control thread
		if(mCtrlHandler != null){
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if(mUnpackDataHandler != null){
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if(mSetupConnectionThread != null){
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		
		if(mExchangeThread != null){
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		
		long tempTime1 = System.currentTimeMillis();
		
		BluetoothLog.w(TAG,"close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();
		if(broadcastThreadConnect != null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG,"broadcastThreadConnect=null");
		}
		
		BluetoothLog.w(TAG,"closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		if(ConnectStateReceiverRegistered == true){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException) {
				BluetoothLog.w(TAG, "Receiver not registered--13--");
	    	} catch (Exception e) {
	    		BluetoothLog.w(TAG, "--unknown Exception catched--56--");
	    	}
		}

		needSetpin = false;
		resetOpenVar();
		if(downloadFlag){
			BluetoothLog.e(TAG,"closeDevice:downloadFlag=true,reset it");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();

		}
		commMode = -1;
		isExchanging = false;


		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		
		btDeviceCmp = null;
        if(mScanTimeoutTimer != null){
        	BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--8");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis() ;
        BluetoothLog.w(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        if((tempTime2-tempTime1) < 2000){
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w(TAG,"closing device end");
	}

	/**
	 * Same defaults as resetOpenVar(), but sets device state 2 and leaves mOpenState as it is.
	 */
	private void resetSendVar(){
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(2);
		mSendingState = false;
	}

	/**
	 * Puts back the default timeouts (1000 ms ack, 5000 ms data) and device state 0. Clearing
	 * mOpenState is what makes later close calls return early.
	 */
	private void resetOpenVar(){
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(0);
		mSendingState = false;
		mOpenState = false;
	}


	/**
	 * 关闭通讯设备
	 */
	@Override
	public synchronized void closeResource() {
		mSendingLock.lock();
		if (!mOpenState) {
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w(TAG,"closing Resource");

		closeDevice = true;
		userCloseDevice = true;
		reconnected = false;
		mSendFrameBlockConditione.open();
		
		if(mWaitDataTimeoutTimer != null){
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if(mWaitAckTimeoutTimer != null){
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		//kill the control thread
		if(mCtrlHandler != null){
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if(mUnpackDataHandler != null){
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if(mSetupConnectionThread != null){
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		
		if(mExchangeThread != null){
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		
		long tempTime1 = System.currentTimeMillis();
		
		BluetoothLog.w(TAG,"close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();
		if(broadcastThreadConnect != null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG,"broadcastThreadConnect=null");
		}
		
		BluetoothLog.w(TAG,"closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		if(ConnectStateReceiverRegistered == true){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException) {
				BluetoothLog.w(TAG, "Receiver not registered--13--");
	    	} catch (Exception e) {
	    		BluetoothLog.w(TAG, "--unknown Exception catched--57--");
	    	}
		}

		resetOpenVar();
		needSetpin = false;
		if(downloadFlag){
			BluetoothLog.e(TAG,"closeDevice:downloadFlag=true,reset it");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();

		}
		commMode = -1;
		isExchanging = false;


		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		
		btDeviceCmp = null;
        if(mScanTimeoutTimer != null){
        	BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--9");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis() ;
        BluetoothLog.w(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        if((tempTime2-tempTime1) < 2000){
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w(TAG,"closing Resource end");
	}
	/**
	 * Runs the full teardown with no mSendingLock and no mOpenState check, so it always runs even
	 * when nothing is open.
	 */
	private void closeResourceInner(){
		BluetoothLog.w(TAG,"closeResourceInner");
		closeDevice = true;
		userCloseDevice = true;
		reconnected = false;
		mSendFrameBlockConditione.open();
		
		if(mWaitDataTimeoutTimer != null){
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if(mWaitAckTimeoutTimer != null){
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		//kill the control thread
		if(mCtrlHandler != null){
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if(mUnpackDataHandler != null){
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if(mSetupConnectionThread != null){
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		
		if(mExchangeThread != null){
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		
		long tempTime1 = System.currentTimeMillis();
		
		BluetoothLog.w(TAG,"close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();
		if(broadcastThreadConnect != null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w(TAG,"broadcastThreadConnect=null");
		}
		
		BluetoothLog.w(TAG,"closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		if(ConnectStateReceiverRegistered == true){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException) {
				BluetoothLog.w(TAG, "Receiver not registered--13--");
	    	} catch (Exception e) {
	    		BluetoothLog.w(TAG, "--unknown Exception catched--58--");
	    	}
		}

		resetOpenVar();
		needSetpin = false;
		if(downloadFlag){
			BluetoothLog.e(TAG,"closeResourceInner:downloadFlag=true,reset it");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();

		}
		commMode = -1;
		isExchanging = false;


		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		
		btDeviceCmp = null;
        if(mScanTimeoutTimer != null){
        	BluetoothLog.w(TAG,"cancel mScanTimeoutTimer--9");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis() ;
        BluetoothLog.w(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        if((tempTime2-tempTime1) < 2000){
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

		msocketLock = null;
		BluetoothLog.w(TAG,"closeResourceInner done");
	}
	
	/**
	 * Tears down threads, the receiver and open-state fields while holding mSendingLock for the
	 * whole run. It returns at once, releasing the lock, when the device is not open.
	 */
	private synchronized void closeResourceForReconnect()
	{
		mSendingLock.lock();
		if(!mOpenState)
		{
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");
		// userCloseDevice is set before the condition variable opens. Any thread released from
		// waiting on it then finds the close already flagged.
		userCloseDevice  = true;
		reconnected = false;
		mSendFrameBlockConditione.open();
		
		if(null != mWaitAckTimeoutTimer)
		{
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		// The looper is quit only after pending what=0 messages are removed. The handler reference
		// is then cleared, so the unpacker stops posting to it.
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			mSetupConnectionThread = null;
		}
		
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(null != broadcastThreadConnect)
		{
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered. If either catch runs, ConnectStateReceiverRegistered stays true.
    	if(ConnectStateReceiverRegistered)
    	{
    		try{
    			mContext.unregisterReceiver(bluetoothConnectStateRequest);
    			ConnectStateReceiverRegistered = false;
    		}catch(IllegalArgumentException e)
    		{
    			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
    		}catch(Exception e)
    		{
    			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
    		}
    	}		
	
		resetOpenVar();
		needSetpin = false;
		mDeviceState_temp = -1;
		isDataTimeout = false;
		isreconnectOpen = false;
		// msocketLock is nulled here but mSendingLock is not. mSendingLock is still held and is
		// released on the next line.
		msocketLock = null;
		btDeviceCmp = null;
		mSendingLock.unlock();
		
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
	}
	
	/**
	 * 保存参数XML格式到文件系统
	 * @param ctx 上下文
	 * @param bcp 要保存的参数
	 * @return true on success
	 */
	private boolean saveBluetoothCommParameterToFileSystem(Context ctx,BluetoothCommParam bcp)
	{
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter(bcp);
		
		BluetoothLog.w("BluetoothCommManager", "save par to filesystem,BluetoothCommParam.rfCommMethod=" + bcp.XCP_getRfCommMethod() +
				",BluetoothCommParam.sleepTime=" + bcp.XCP_getSleepTime() +
				",BluetoothCommParam.needPair=" + bcp.XCP_getNeedPair());
		
		// Parameters live in app-private internal storage at btCommParam/btCommParams.xml under
		// getFilesDir().
		File extDir = ctx.getFilesDir();
		
		File btComParDir = new File(extDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" + 
				File.separator + "btCommParams.xml");
		
		// The file is pre-created only when the directory is missing. A failed createNewFile
		// returns false before any save is attempted.
		if(!btComParDir.exists())
		{
			btComParDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
		if(cp.save(btComParFile.getAbsolutePath()))
		{
			BluetoothLog.w("BluetoothCommManager", "save path success!");
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager", "save path failure!");
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * 从XML格式获取参数
	 * @param ctx 上下文
	 * @return the loaded parameters, or null if missing or unreadable
	 */
	private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(Context ctx)
	{
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter();
		
		File extDir = ctx.getFilesDir();
		new File(extDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" +
				File.separator + "btCommParams.xml");
		
		// A missing file and a failed parse both return null, so callers cannot tell the two
		// apart.
		if(!btComParFile.exists())
		{
			//表示文件不存在
			BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
			return null;
		}
		
		BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
		boolean loadSuccess = cp.load(btComParFile.getAbsolutePath());
		if(loadSuccess)
		{
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = " + cp.getBluetoothCommParam().toString());
		}
		else
		{
			
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
			return null;
		}
		return cp.getBluetoothCommParam();
	}

	
	
    /**
     * Parses incoming bytes into frames (STX, type, number, length, data, LRC, ETX)
     * and hands each complete frame to the control handler.
     */
    public void UnPackBluetoothFrame(byte[] buffer, int length) throws FrameParseException
    {
    	// Parser state (curUnpackState, commFrame, calcLRC, dataList and the partial frame
    	// numbers) lives in fields, so a frame split across several calls resumes where the last
    	// call stopped. The monitor keeps two callers from interleaving bytes into the same frame.
    	synchronized(unpackObjectLock_data)
    	{
	    	for(int i = 0; i < length; i++)
	    	{
	    		rawDataList.add(buffer[i]);
	    	}

	    	BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + rawDataList.size() + ",curUnpackState=" + curUnpackState);
	    	// Each case consumes at most one byte. The loop also ends mid-frame when input runs
	    	// out, leaving the state to wait for the next buffer.
	    	while(rawDataList.size() != 0 )
	    	{	    		
	    		switch (curUnpackState){
	    		case STX:
	    			BluetoothLog.w("BluetoothCommManager", "STX");
	    			if(rawDataList.get(0) == 0x02)
	    			{
	    				commFrame.setSTX(rawDataList.get(0));
	    				rawDataList.remove(0);
	    				curUnpackState = FrameState.FRAMETYPE;
	        			continue;
	    			}
	    			else
	    			{
	    				//抛出异常
	    				BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
	    				FrameParseException e = new FrameParseException("STX is wrong!");
	    		 		e.setErrorType(-1);
	    		 		throw e;
	    			}
	    		case FRAMETYPE:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
	    			BluetoothLog.w("BluetoothCommManager", "FRAMETYPE=" + rawDataList.get(0));
	    			if((rawDataList.get(0) != 0x50 ) && (rawDataList.get(0) != 0x53 ) && (rawDataList.get(0) != 0x41 )
	    				&& (rawDataList.get(0) != 0x4e ) && (rawDataList.get(0) != 0x4d ) && (rawDataList.get(0) != 0x44 ) && (rawDataList.get(0) != 0x43 ))
        			{
	    				// 抛出异常
	    				BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
        				FrameParseException e = new FrameParseException("FrameType is wrong!");
        		 		e.setErrorType(-3);
        		 		throw e;
        			}
	    			else 
	    			{
	    				// The LRC is the XOR of type, both number bytes, both length bytes and
	    				// every data byte. STX, ETX and the LRC byte itself are excluded. For
	    				// example, type 0x50, number 0x0001, length 0x0001 and data 0x10 give
	    				// 0x50^0x00^0x01^0x00^0x01^0x10 = 0x40.
	    				calcLRC = (byte)(calcLRC ^ rawDataList.get(0));
	    				commFrame.setFrameType(rawDataList.get(0));
	    				rawDataList.remove(0);
	    				curUnpackState = FrameState.FRAMENUMBER_HI;
	    				continue;
					}
	    		case FRAMENUMBER_HI:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (rawDataList.get(0) & 0xff));
	    			calcLRC = (byte)(calcLRC ^ rawDataList.get(0));
	    			frameNumber = 0;
	    			// The mask removes sign extension from the byte. A high byte of 0x81 shifts to
	    			// 0xFFFF8100, which masks to 0x8100.
	    			frameNumber = (rawDataList.get(0)<<8) & 0xff00;
	    			rawDataList.remove(0);
    				curUnpackState = FrameState.FRAMENUMBER_LO;
        			continue;
	    		case FRAMENUMBER_LO:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (rawDataList.get(0) & 0xff));
	    			frameNumber = frameNumber | (rawDataList.get(0) & 0xff);
	    			BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);
	    			calcLRC = (byte)(calcLRC ^ rawDataList.get(0));
	    			rawDataList.remove(0);	    			
	    			
	    			commFrame.setFrameNumber(frameNumber);
	    			
    				curUnpackState = FrameState.FRAMELENGTH_HI;
        			continue;
	    		case FRAMELENGTH_HI:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
	    			calcLRC = (byte) (calcLRC ^ rawDataList.get(0));
	    			
	    			frameLength = 0;
	    			frameLength = (short)(rawDataList.get(0)<<8 );
	    			rawDataList.remove(0);
    				curUnpackState = FrameState.FRAMELENGTH_LO;
        			continue;
	    		case FRAMELENGTH_LO:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
	    			frameLength = (short) (frameLength | (rawDataList.get(0)&0xff));
	    			BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
	    			if(frameLength < 0 || frameLength > 65534)
	    			{
	    				//抛出异常
    					BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
         				FrameParseException e = new FrameParseException("FrameLength is wrong!");
        		 		e.setErrorType(-2);
        		 		throw e;
	    			}
	    			calcLRC = (byte)(calcLRC ^ rawDataList.get(0));
	    			rawDataList.remove(0);

	    			commFrame.setFrameLength(frameLength);
	    			curUnpackState = FrameState.FRAMEDATA;
        			continue;
	    		case FRAMEDATA:
	    			// With a length of zero no byte is taken here, and the state moves straight on
	    			// to FRAMELRC.
	    			if(dataList.size() < commFrame.getFrameLength())
	    			{
	    				calcLRC = (byte)(calcLRC ^ rawDataList.get(0));
	    				dataList.add(rawDataList.get(0));
	    				rawDataList.remove(0);
	    			}

	    			if(dataList.size() == commFrame.getFrameLength())
	    			{
	    				BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data=" + dataList.size());
		    			commFrame.setFrameData(dataList);
		    			curUnpackState = FrameState.FRAMELRC;
	    			}
	    			continue;
	    		case FRAMELRC:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
	    			byte compareLRC = rawDataList.get(0);
	    			rawDataList.remove(0);
	    			BluetoothLog.w("BluetoothCommManager", " calcLRC:" + (calcLRC&0xff) + " compareLRC:" + (compareLRC&0xff));
	    			if(calcLRC != compareLRC)
	    			{
	    				//抛出异常
    					FrameParseException e = new FrameParseException("FrameLRC is wrong!"
    							+ " calcLRC:" + (calcLRC&0xff) + " compareLRC:" + (compareLRC&0xff));
	    				
	    				this.mSendingLock.lock();
	    				lrcError = true;
	    				this.mSendingLock.unlock();
	    				
        		 		e.setErrorType(-4);
        		 		throw e;
	    			}
	    			commFrame.setFrameLRC(compareLRC);
	    			// calcLRC is cleared only after a matching LRC, so the next frame starts its
	    			// XOR from zero.
	    			calcLRC = 0;
	    			curUnpackState = FrameState.FRAMEETX;
	    			continue;
	    		case FRAMEETX:
	    			BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
	    			if(rawDataList.get(0) == 0x03)
	    			{
	    				
	    				commFrame.setETX(rawDataList.get(0));
	    			}
	    			else
	    			{
	    				//抛出异常
	    				BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
        				FrameParseException e = new FrameParseException("ETX is wrong!");
        		 		e.setErrorType(-5);
        		 		throw e;
	    			}
	    			rawDataList.remove(0);
	    			BluetoothLog.w("BluetoothCommManager", "rawDataList size=" + rawDataList.size());
	    			//挑出一帧由  commFrame携带发出去
					ArrayList<Byte> dataListNew = new ArrayList<Byte>();
					// The payload is copied because dataList is cleared just below and reused for
					// the next frame. The message must not share it.
					for(int i =0 ; i < dataList.size() ; i++)
					{
						dataListNew.add(dataList.get(i));
					}
					CommData commdata = new CommData(commFrame.getFrameType(), dataListNew);
					commdata.setFrameNum(commFrame.getFrameNumber());
					dataList.clear();
					curUnpackState = FrameState.STX;
					commFrame = new CommFrame();
					
					//发送一帧数据
					this.mSendingLock.lock();
					
					
					if(mCtrlHandler != null)
					{
						// A complete frame arriving in state 2 moves the device to state 4 and
						// records lastStateIsConnected.
						if(this.getDeviceState() == 2)
						{
							this.setDeviceState(4);
							lastStateIsConnected = true;
						}
						BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
						// obtainMessage() leaves what at 0. The removeMessages(0) calls in
						// closeResourceForReconnect therefore drop any such frames still queued.
						Message updateMessage = mCtrlHandler.obtainMessage();
						updateMessage.arg1 = 0;
						updateMessage.obj = commdata;
						updateMessage.sendToTarget();
					}
					
					this.mSendingLock.unlock();
	    		}
	    	}
	    	
    	}
    }
    
    
    
    
    
    @Override
    public void stopCalibrate() {

    }
	
    
	@Override
	public boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cpcb) {

		return false;
	}


	@Override
	public boolean isConnected() {
		// This reports mOpenState only, which resetOpenVar and closeResourceForReconnect clear.
		return this.mOpenState;
	}


	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		// Only a flag is set here. Nothing is interrupted or waited on.
		isBreakOpenProcess = true;
	}


	@Override
	public int openDevice(String identifier, CommParameter param) {
		return 0;
		
	}


	@Override
	public int openDevice(String identifier, CommParameter param,
			CommunicationCallBack cb, CommunicationMode mode) {
		return 0;
	}


	@Override
	public void cancelDownload() {
		BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		// Only a flag is set. No thread is stopped from here.
		bDownloadSuspend = true;
	}


	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		// bDownloadClear is true only while downLoad runs and is reset as soon as that call
		// returns.
		bDownloadClear = true;
		downLoad(path, dlCB);
		bDownloadClear = false;
	}

	/**
	 * Owns the looper on which mCtrlHandler runs. arg1 0 carries a received CommData in obj, 20
	 * reports a disconnect, and any other value is an error code.
	 */
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			// Must come before the Handler is created: the no-argument constructor binds to this
			// thread's looper and throws if there is none.
			Looper.prepare();

			mCtrlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
					// Held from here on; every case below must release it once.
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					int result = 0;

					if (msg.arg1 == 0) { // frame received successfully
						CommData recvCommData = (CommData) msg.obj;
						if(recvCommData==null){
							BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
						}
						BluetoothLog.e("BluetoothCommManager", "Device state:" + getDeviceState());

						switch (getDeviceState()) {
						case 0: // unknown
							// Do not process anything
							mSendingLock.unlock();
							break;

						case 1: // disconnected
							// Do not process anything
							mSendingLock.unlock();
							break;

						case 2: // connected
							mSendingLock.unlock();
							break;

						case 3: // sending
							// In duplex mode, data can arrive while our own frame still waits for
							// its ACK. The data is ACKed and delivered, and the state stays
							// sending.
							if (commMode == 1 && recvCommData.getType() == 68) {
								BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
								// save receive data'framNum temporary
								mRcvDataFrameNumNow = recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + mRcvDataFrameNumNow);
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}

								// send ack
								CommData commdataACK = new CommData((byte) 65, null);
								// The ACK carries the received frame number plus one. The send
								// counter is switched to that value for this one frame and then
								// put back, e.g. data frame 41 gets an ACK numbered 42 and the
								// counter returns to its saved value.
								int framNumSave = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
								exchangeData(commdataACK);
								FrameUtil.setSendFrameNumber((short) framNumSave);

								// The ACK goes out even for a repeat, because the repeat means the
								// earlier ACK was lost.
								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									BluetoothLog.w("BluetoothCommManager",
											"in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								}else{// received the right data fram
									mRcvDataFrameNumLast = mRcvDataFrameNumNow;
	
									/*----------------------------Notify receive data
									----------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onReceive(dataArr);
										}
									}.start();
								}
								mSendingLock.unlock();
								break;
							}

							if (recvCommData.getType() == 65) { // ACK
								BluetoothLog.w("BluetoothCommManager", "received ACK:FrameNum=" + recvCommData.getFrameNum()
										+ ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));

								// The send counter is taken to be 8 past the number of the last
								// data frame sent, and the ACK must carry that number plus one.
								boolean FN_RIGHT = false;
								// When the counter is 0 to 7, subtracting 8 goes negative, so the
								// value is lifted into 16-bit range. For example, a counter of 3
								// gives 65531, and an ACK of 65532 is accepted. When the result is
								// 65535, an ACK of 0 is the wrapped match.
								if (FrameUtil.getSendFrameNumber() >= 0 && FrameUtil.getSendFrameNumber() <= 7) {
									int temp = 0x10000;
									temp += (FrameUtil.getSendFrameNumber() - 8); //last send framnum
									if (recvCommData.getFrameNum() == 0 && temp == 65535) {
										FN_RIGHT = true;
									} else if (recvCommData.getFrameNum() == temp + 1) {
										FN_RIGHT = true;
									}
								} else {
									// For example, a counter of 20 means the last frame was 12,
									// and an ACK of 13 is accepted.
									if (recvCommData.getFrameNum() == (FrameUtil.getSendFrameNumber() - 8 + 1)) {
										FN_RIGHT = true;
									}
								}

								// A correct ACK moves the state to receiving, clears the retry
								// counters, stops the ACK timer and releases the sender blocked on
								// mSendFrameBlockConditione.
								if (FN_RIGHT) {
									repeatCount = 0;
									repeatCount_wrongACK = 0;
									mSendingState = false;
									setDeviceState(4);
									BluetoothLog.w("BluetoothCommManager", "time of from send to received ack ="
											+ (System.currentTimeMillis() - mTransferTimeStart));
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}

									BluetoothLog.w("BluetoothCommManager", "send open 2");
									mSendFrameBlockConditione.open();
									reconnected = false;
									repeatCount = 0;
									reconnectSendRepeatCount = 0;
									// In download mode no onSendOK is sent. The download waiter is
									// woken only when downloadSendFramFlag is set.
									if (downloadFlag) {
										mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
										if (downloadSendFramFlag) {
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									} else {
										/*----------------------------Notify send ok
										----------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onSendOK();
											}
										}.start();
									}
								} else {
									// received wrong ack
									if (repeatCount_wrongACK >= 3) {
										// resend times reach the max
										// send fail! Notify manual.
										result = -1;
										// The fourth wrong ACK in a row gives up. It releases the
										// blocked sender and reports the error to the download
										// callback or to the application.
										repeatCount_wrongACK = 0;
										resetSendVar();
										BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");

										BluetoothLog.w("BluetoothCommManager", "send open 9");
										mSendFrameBlockConditione.open();
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										
										if(downloadFlag){
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
											/*------------------------Notify download error------------------------*/
											new Thread() {
												@Override
												public void run() {
													if (dlCallback != null)
														dlCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
												}
											}.start();
										}else{
											
											// reset exchanging flag
											if (isExchanging) {
												isExchanging = false;
											}
											// Notify calling application of
											// the error
											new Thread() {
												@Override
												public void run() {
													if (mCallback != null)
														mCallback.onError(8,
																"Sending StateUnknown Error, call closeResource and open device again.");
												}
											}.start();
										}
											
									} else {
										// At most three resends are made for wrong ACKs before
										// giving up.
										BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");
										// received wrong ack,resend data
										int framNumSave = FrameUtil.getSendFrameNumber();
										// Moves the counter back 8 so the resent frame reuses its
										// original number, e.g. 20 becomes 12. The saved value is
										// restored after the send.
										FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
										BluetoothLog.e("BluetoothCommManager",
												"resend data framNumber=" + FrameUtil.getSendFrameNumber());

										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										// The timer is restarted before sending, so an ACK that
										// arrives during the send cannot be overtaken by an
										// earlier timeout.
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(commdata);
										FrameUtil.setSendFrameNumber((short) framNumSave);
										repeatCount_wrongACK++;
									}
								}
							} else if (recvCommData.getType() == 78) { // NAK
								// Same limit as for wrong ACKs: three resends, and the fourth NAK
								// fails the send. This path also stops the data timer.
								if (repeatCount >= 3) {
									// resend times reach the max
									// send fail! Notify manual.
									result = -1;
									repeatCount = 0;
									resetSendVar();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");

									BluetoothLog.w("BluetoothCommManager", "send open 3");
									mSendFrameBlockConditione.open();
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if(downloadFlag){
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
										/*------------------------Notify download error------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (dlCallback != null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
											}
										}.start();
									}else{
										// reset exchanging flag
										if (isExchanging) {
											isExchanging = false;
										}
										// Notify calling application of
										// the error
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onError(8,
															"Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");
									// received NAK,resend data
									int framNumSave = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
									BluetoothLog.e("BluetoothCommManager",
											"resend data framNumber=" + FrameUtil.getSendFrameNumber());

									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
									exchangeData(commdata);
									FrameUtil.setSendFrameNumber((short) framNumSave);
									repeatCount++;
								}
							} else if (recvCommData.getType() != 68 && recvCommData.getType() != 77) {
								if (recvCommData.getType() == 80) { // parameters
									BluetoothLog.w("BluetoothCommManager", "receive paramater fram in sending state,abandon");
								} else {
									BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
								}
							} else {
								BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
								// If the frame number of received data is
								// equal to last received data's, it means
								// the previous sended ACK was lost.
								// Resend the ACK and abandon this received
								// data
								if (recvCommData.getType() == 68 && mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
									CommData commdataACK = new CommData((byte) 65, null);
									int framNumSave = FrameUtil.getSendFrameNumber();
									// The ACK is numbered from mRcvDataFrameNumNow, not from the
									// repeated frame's own number.
									FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
									exchangeData(commdataACK);
									FrameUtil.setSendFrameNumber((short) framNumSave);
								}
							}

							mSendingLock.unlock();
							break;

						case 4: // receiving
							if(recvCommData == null){
								BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
							}
							if(recvCommData.getData() == null){
								BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
							// save receive data'framNum temporary
							mRcvDataFrameNumNow = recvCommData.getFrameNum();
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= " + mRcvDataFrameNumNow);
							if (recvCommData.getType() == 65
									|| recvCommData.getType() == 78
									|| recvCommData.getType() == 80) {
								BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
									lastStateIsConnected = false;
									// The state returns to connected only when the receive
									// followed a plain connected state.
									setDeviceState(2);
								}
								mSendingLock.unlock();
							} else if (recvCommData.getType() == 68) { // data
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
									lastStateIsConnected = false;
								}
								
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								// The download buffer grows to fit a longer frame and is never
								// shrunk.
								if (downloadFlag && dataArr.length > downloadRcvData.length) {
									downloadRcvData = new byte[dataArr.length];
								}
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
/*----------------------Collect receive data for downloading----------------------*/
									if(downloadFlag){
										downloadRcvData[i] = recvCommData.getData().get(i);
									}
								}
								
								/*---------------------------Send ACK---------------------------*/
								CommData commdataACK = new CommData((byte) 65, null);
								int framNumSave = FrameUtil.getSendFrameNumber();
								// Same ACK numbering as in duplex receive: the received number
								// plus one, with the counter restored afterwards.
								FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
								exchangeData(commdataACK);//send ack
								FrameUtil.setSendFrameNumber((short) framNumSave);

								// Duplicated data. abandon
								if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
									BluetoothLog.w("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
									resetSendVar();
									mSendingLock.unlock();
									break;
								} else {// received the right data fram
									mRcvDataFrameNumLast = mRcvDataFrameNumNow;
									
									// Clears the send variables whether the frame is new or a
									// repeat.
									resetSendVar();
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									
									// Released before waking the download waiter or starting
									// callbacks; this branch must not unlock again.
									mSendingLock.unlock();
									BluetoothLog.w("BluetoothCommManager", "downloadFlag="+downloadFlag+",commMode="+commMode);
/*--------------------------------Download mode-------------------------------*/
									if(downloadFlag){
										downloadRcvLen = dataArr.length;
										mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");		
									}else if (commMode == 0) { // master/slave
										BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+isExchanging);
										/*----------------------------Notify receive data----------------------------*/
										if (isExchanging) {
											isExchanging = false;
											new Thread() {
												@Override
												public void run() {
													if (mCallback != null)
														mCallback.onReceive(dataArr);
												}
											}.start();
										}
									} else if (commMode == 1) { // duplex
										BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
										/*----------------------------Notify receive data----------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onReceive(dataArr);
											}
										}.start();
									}									
								}
							} else if (recvCommData.getType() == 77) { // message
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
									lastStateIsConnected = false;
								}
								final byte[] dataArr = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataArr[i] = recvCommData.getData().get(i);
								}	
								
								/*----------------------Download error----------------------*/
								if(downloadFlag){
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									// A message frame during download ends the download with error
									// -9. Both timers are stopped so no later timeout fires for
									// it.
									resetSendVar();
									mSendingLock.unlock();
									
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");		
									
									/*------------------------Notify download  abnormal------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (dlCallback != null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
										}
									}.start();
									
									// Leaves before the progress callbacks below, because the lock
									// has already been released.
									break;		
								}
								
								mSendingLock.unlock();

								// Master/slave reports progress only during an exchange; duplex
								// always reports it.
								if (commMode == 0) {
									// Notify progress message
									if (isExchanging) {
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onProgress(dataArr);
											}
										}.start();
									}
								} else if (commMode == 1) {
									// Notify progress message
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onProgress(dataArr);
										}
									}.start();
								}				
							} else {
								// any other frame type is unexpected while receiving
								if (lastStateIsConnected) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
									lastStateIsConnected = false;
								}
								// Any other frame type while receiving is an error. Both timers
								// are stopped before the error is reported.
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								resetSendVar();
								mSendingLock.unlock();
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
									new Thread() {
										@Override
										public void run() {
											if (dlCallback != null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
										}
									}.start();
									break;
								}
								// reset exchanging flag
								if (isExchanging) {
									isExchanging = false;
								}
								new Thread() {
									@Override
									public void run() {
										if (mCallback != null)
											mCallback.onError(11,
													"Recving StateExchage state error,prompt send command again.");
									}
								}.start();
							}
							break;

						case 5: // waiting for cancel ack
							// Only a cancel frame in reply counts as success; any other frame
							// counts as a failed cancel.
							if (recvCommData.getType() == 67) {
								BluetoothLog.e("BluetoothCommManager", "cancel success!");

								resetSendVar();

								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;//cancel success meaning receiving abnormal
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
									/*------------------------Notify download error------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (dlCallback != null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
										}
									}.start();
								}else{
									/*------------------------Notify ctrl task success------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onError(12, "Cancel success.");
										}
									}.start();
								}
								
							} else {
								BluetoothLog.e("BluetoothCommManager", "cancell failed!");
								// The count is incremented before it is tested. Failures 1 and 2
								// resend the cancel, and failure 3 gives up, so at most two
								// resends are made.
								mCancelCount++;
								if (mCancelCount > 2) {
									resetSendVar();
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mSendingLock.unlock();
									// Notify calling application of the
									// error
									
									if(downloadFlag){
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
										/*------------------------Notify download error------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (dlCallback != null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
											}
										}.start();
									}else{
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onError(13, "Cancel failed.");
											}
										}.start();
									}
									
								} else {
									// send the cancel frame again
									mAckTimeout = 1000L;
									CommData commData = new CommData((byte) 67, null);
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
									exchangeData(commData);

									mSendingLock.unlock();
								}
							}
							break;

						case 6: // waiting for shutdown ack
							// Either outcome that ends the shutdown opens mShutDownCondition so
							// the waiting shutdown call returns.
							if (recvCommData.getType() == 83) {
								BluetoothLog.e("BluetoothCommManager", "shutdown success!");
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
							} else {
								BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
								mShutDownCount++;
								// The third failure gives up and still releases the shutdown
								// waiter.
								if (mShutDownCount > 2) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mSendingLock.unlock();

									mShutDownCondition.open();
								} else {
									// send the shutdown frame again
									mAckTimeout = 1000L;
									CommData commData = new CommData((byte) 83, null);
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									mWaitAckTimeoutTimer = new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
									exchangeData(commData);

									mSendingLock.unlock();
								}
							}
							// In download mode, any frame in this state ends the download as an
							// error, whether or not the shutdown succeeded.
							if(downloadFlag){
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
							}
							break;
						default:
							// do nothing
							break;
						}
					} else if(msg.arg1 == 20) { // bluetooth disconnected
						BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState="+getDeviceState());
						
						// Serialises teardown and reconnect against the reconnect in the timeout
						// path.
						synchronized(reconnectObjectLock){
						switch (getDeviceState()) {
						case 0:
							// Do not process anything
							mDeviceState_temp = 0;
							mSendingLock.unlock();
							break;

						case 1:
							mSetupConnectionSuccess = false;
							mSendingLock.unlock();
							// Notify setup connection thread
							mSetupConnectionCondition.open();
							mDeviceState_temp = 1;
							break;

						case 2:
							// A disconnect reported after the device was closed only releases the
							// lock.
							if(!mOpenState){
								BluetoothLog.e("BluetoothCommManager", "already closed device");
								mSendingLock.unlock();
								break;
							}
							
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}
							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;
							}
							// Clearing these stops the ACK timer task from posting to a handler
							// whose looper is about to quit.
							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								// The unpack thread's looper is stopped so its pending messages
								// are dropped.
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}

							// Ends this thread's loop once the current message returns.
							getLooper().quit();
							mDeviceState_temp = 2;
							mSendingLock.unlock();
							break;

						case 3:
							if(!mOpenState){
								BluetoothLog.e("BluetoothCommManager", "already closed device");
								mSendingLock.unlock();
								break;
							}
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}
							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;
							}
							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							BluetoothLog.w("BluetoothCommManager", "send open 7");
							// The blocked sender is released, since its frame can no longer be
							// ACKed on this link.
							mSendFrameBlockConditione.open();
							getLooper().quit();
							mSendingLock.unlock();
							mDeviceState_temp = 3;
							break;

						case 4:
							if(!mOpenState){
								BluetoothLog.e("BluetoothCommManager", "already closed device");
								mSendingLock.unlock();
								break;
							}
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}
							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;
							}
							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							getLooper().quit();
							mSendingLock.unlock();
							mDeviceState_temp = 4;
							break;

						case 5:
							if(!mOpenState){
								BluetoothLog.e("BluetoothCommManager", "already closed device");
								mSendingLock.unlock();
								break;
							}
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								mSetupConnectionThread = null;
							}
							if (mExchangeThread != null) {
								mExchangeThread.cancel();
								mExchangeThread = null;
							}
							mCtrlHandler = null;
							mCtrlThread = null;
							if (mUnpackDataHandler != null) {
								mUnpackDataHandler.removeMessages(0);
								mUnpackDataHandler.getLooper().quit();
								mUnpackDataHandler = null;
								mUnpackDataThread = null;
							}
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							getLooper().quit();
							mSendingLock.unlock();
							mDeviceState_temp = 5;
							break;

						case 6:
							// In state 6 nothing is torn down here; the shutdown waiter is
							// released so the shutdown call can finish.
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							mSendingLock.unlock();
							// Notify application's shut down method
							mShutDownCondition.open();
							mDeviceState_temp = 6;
							break;

						default:
							// do nothing
							break;
						}
						
						/*-------------------------Reconnect for MODE_MASTERSLAVE-------------------------*/
						if(commMode == 0) {
							BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+mDeviceState_temp);
							// only reconnect while sending or receiving
							if(mDeviceState_temp != 3 && mDeviceState_temp != 4){
								if (commMode == 0) {
									// reset exchanging flag
									if (isExchanging) {
										isExchanging = false;
									}
									new Thread() {
										@Override
										public void run() {
											BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
											if (mCallback != null)
												mCallback.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								} else if (commMode == 1) {
									new Thread() {
										@Override
										public void run() {
											BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
											if (mCallback != null)
												mCallback.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								}
								// With no reconnect, the error is reported first and then all
								// resources are closed.
								closeResource();
							} else {
								int ret = 0;
								// Kept because the reconnect calls may change mDeviceState_temp.
								int deviceState_beforReconnect_test = mDeviceState_temp; 
								// Runs inside reconnectObjectLock, which was taken above, so the
								// timeout path cannot reconnect at the same time.
								closeResourceForReconnect();
								ret = openDeviceForReconnect(identifiers);
								// A negative result means the reconnect failed. Both timers are
								// stopped and the error goes to the download callback or to the
								// application.
								if (ret < 0) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									
									if(downloadFlag){
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
										/*------------------------Notify download error------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (dlCallback != null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											}
										}.start();
									}else{
										if (commMode == 0) {
											// reset exchanging flag
											if (isExchanging) {
												isExchanging = false;
											}
											new Thread() {
												@Override
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (mCallback != null)
														mCallback.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												@Override
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (mCallback != null)
														mCallback.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										}
									}
								} else {
									BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
									BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+deviceState_beforReconnect_test);
									// Restores the pre-disconnect state. Only the sending state
									// triggers a resend of the pending frame.
									setDeviceState(deviceState_beforReconnect_test);
/*----------------------------Check if saved commdata is null or not----------------------------*/
									if(deviceState_beforReconnect_test == 3){
										if(commdata == null){
											BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
										}else{
											try{
												// throws if commdata was cleared meanwhile
												commdata.getFrameNum();
										
												setDeviceState(3);
												BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");

												int framNumSave = FrameUtil.getSendFrameNumber();
												// The frame is resent with its original number.
												// reconnected is then set, so the next timeouts take
												// the post-reconnect path.
												FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
												BluetoothLog.e("BluetoothCommManager",
														"MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
												if (mWaitAckTimeoutTimer != null) {
													mWaitAckTimeoutTimer.cancel();
													mWaitAckTimeoutTimer = null;
												}
												mWaitAckTimeoutTimer = new Timer();
												mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
												exchangeData(commdata);
												FrameUtil.setSendFrameNumber((short) framNumSave);//Use the same frame number, because it is not received successfully
												reconnected = true;
												
											}catch(NullPointerException e){
												BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
											}
										}
									}
								}
							}
						/*-------------------------Reconnect for MODE_DUPLEX-------------------------*/
						}else if(commMode == 1) {
							BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp="+mDeviceState_temp);
							// only reconnect while sending
							if(mDeviceState_temp == 3){
								int ret = 0;
								int deviceState_beforReconnect_test = mDeviceState_temp; 
								closeResourceForReconnect();
								ret = openDeviceForReconnect(identifiers);
								if (ret < 0) {
									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									
									if(downloadFlag){
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
										/*------------------------Notify download error------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (dlCallback != null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											}
										}.start();
									}else{
										if (commMode == 0) {
											// reset exchanging flag
											if (isExchanging) {
												isExchanging = false;
											}
											new Thread() {
												@Override
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (mCallback != null)
														mCallback.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												@Override
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (mCallback != null)
														mCallback.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										}
									}
								} else {
									BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
									BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+deviceState_beforReconnect_test);
									setDeviceState(deviceState_beforReconnect_test);
/*----------------------------Check if saved commdata is null or not----------------------------*/
									if(deviceState_beforReconnect_test == 3){
										if(commdata == null){
											BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
										}else{
											try{
												// throws if commdata was cleared meanwhile
												commdata.getFrameNum();
										
												setDeviceState(3);
												BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
	
												int framNumSave = FrameUtil.getSendFrameNumber();
												FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
												BluetoothLog.e("BluetoothCommManager",
														"MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
												if (mWaitAckTimeoutTimer != null) {
													mWaitAckTimeoutTimer.cancel();
													mWaitAckTimeoutTimer = null;
												}
												mWaitAckTimeoutTimer = new Timer();
												mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
												exchangeData(commdata);
												FrameUtil.setSendFrameNumber((short) framNumSave);//Use the same frame number, because it is not received successfully
												reconnected = true;
												
											}catch(NullPointerException e){
												BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
											}
										}
									}
								}
							}else{
								if (commMode == 0) {
									// reset exchanging flag
									if (isExchanging) {
										isExchanging = false;
									}
									new Thread() {
										@Override
										public void run() {
											BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
											if (mCallback != null)
												mCallback.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								} else if (commMode == 1) {
									new Thread() {
										@Override
										public void run() {
											BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
											if (mCallback != null)
												mCallback.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								}
								closeResource();
							}
						}
						}											
					}else {
						ResultCode rs = new ResultCode(8,
								"Unknown Error, call closeResource and open device again.");
						rs.setCode(msg.arg1);
						rs.autoDespriction(msg.arg1);
						
						int tempFrameNum = 0;
						
						if(msg.arg1 == 7){ // frame format error
							BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);
							
							// Released while the unpack lock is held, then relocked, so this
							// thread never holds both locks at once.
							mSendingLock.unlock();
							// reset the unpacker to wait for a new frame
							synchronized(unpackObjectLock_data){
								curUnpackState = FrameState.STX;			
								rawDataList.clear();
								dataList.clear();
								// Read before commFrame is replaced, because the NAK needs the bad
								// frame's number.
								tempFrameNum = commFrame.getFrameNumber(); //obtain error frame number
								BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum ="+tempFrameNum);
								commFrame = new CommFrame();
								calcLRC = 0;
							}
							mSendingLock.lock();	
						}
						BluetoothLog.w("BluetoothCommManager", "DeviceState="+getDeviceState());
						switch (getDeviceState()) {
						case 0:
							// Do not process anything
							mSendingLock.unlock();
							break;

						case 1:
							// Do not process anything
							mSendingLock.unlock();
							break;

						case 2:
							// A format error sends a NAK only when lrcError is set. The flag is
							// then cleared so each bad frame is NAKed once.
							if(msg.arg1 == 7){/*----------------------------send NAK----------------------------*/
								BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--lrcError="+lrcError);
								if(lrcError){
									BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
									CommData commdataNAK = new CommData((byte) 78, null);
									int framNumSave = FrameUtil.getSendFrameNumber();
									// The NAK is numbered the bad frame's number plus one, e.g. 41
									// gives 42.
									FrameUtil.setSendFrameNumber((short) (tempFrameNum + 1));
									exchangeData(commdataNAK);
									FrameUtil.setSendFrameNumber((short) framNumSave);
									lrcError = false;
								}
								mSendingLock.unlock();
								break;
							}
							
							// Any other error while connected only stops the ACK timer and, in
							// download mode, ends the download.
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							
							mSendingLock.unlock();
								
							if(downloadFlag){
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;//abnormal receiving
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
							}
							 
							break;

						case 3:
							if(msg.arg1 == 14){ // wait data timeout
								BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
								// The timeout callback fires once per master/slave exchange. The
								// code then goes on to the resend logic below as well.
								if (!downloadFlag && commMode == 0 && isExchanging) {
									isExchanging = false;
									/*----------------------------Notify timeout----------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onTimeout();
										}
									}.start();
								}
							}
							// Up to three resends are made on timeout before the link is
							// reconnected.
							if (repeatCount < 3 && !reconnected) {
								BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
								int framNumSave = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
								BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
								exchangeData(commdata);
								FrameUtil.setSendFrameNumber((short) framNumSave);
								repeatCount++;
							} else if (!reconnected) {
								result = -1;
								repeatCount = 0;
								resetSendVar();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");

								BluetoothLog.w("BluetoothCommManager", "send open 7");
								mSendFrameBlockConditione.open();
								int ret = 0;
								// Released before the blocking reconnect. The ACK timer task takes
								// this lock and would otherwise wait on it.
								mSendingLock.unlock();
								synchronized(reconnectObjectLock){
									closeResourceForReconnect();
									ret = openDeviceForReconnect(identifiers);
								}
								if (ret < 0) {
									// Relocked on both outcomes so the unlock at the end of case 3
									// balances.
									mSendingLock.lock();

									if (mWaitAckTimeoutTimer != null) {
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer = null;
									}
									if (mWaitDataTimeoutTimer != null) {
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer = null;
									}
									if(downloadFlag){
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
										/*------------------------Notify download error------------------------*/
										new Thread() {
											@Override
											public void run() {
												if (dlCallback != null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											}
										}.start();
									}else{
										// reset exchanging flag
										if (isExchanging) {
											isExchanging = false;
										}
										// Notify calling application of the error
										new Thread() {
											@Override
											public void run() {
												if (mCallback != null)
													mCallback.onError(20,
															"Bluetooth channel disconnected");
											}
										}.start();
									}
								} else {
									mSendingLock.lock();
									// The frame is resent only if the device was not closed while
									// the lock was released.
									if(mOpenState){
										// send data again
										setDeviceState(3);
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
										int framNumSave = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
										BluetoothLog.e("BluetoothCommManager",
												"reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
										if (mWaitAckTimeoutTimer != null) {
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer = null;
										}
										mWaitAckTimeoutTimer = new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(commdata);
										FrameUtil.setSendFrameNumber((short) framNumSave);
										BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										reconnected = true;
									}
								}
							} else if(reconnectSendRepeatCount >= 1){
								result = -1;
								reconnectSendRepeatCount = 0;
								resetSendVar();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
								mSendFrameBlockConditione.open();
								// Set current device state
								setDeviceState(0);
								reconnected = false;
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								BluetoothLog.w("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
								if (ConnectStateReceiverRegistered) {
									try {
										// Unregistering can throw if the receiver is already gone.
										// The flag is cleared only on success.
										mContext.unregisterReceiver(bluetoothConnectStateRequest);
										ConnectStateReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "Receiver not registered--14--");
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
									}
								}
								
								BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
									/*------------------------Notify download error------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (dlCallback != null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
										}
									}.start();
								}else{
									// reset exchanging flag
									if (isExchanging) {
										isExchanging = false;
									}
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								}
								
								// closeResource runs without the lock held. The lock is taken
								// again afterwards for the unlock at the end of case 3.
								mSendingLock.unlock();
								closeResource();
								mSendingLock.lock();
							}else{
								// The single resend allowed after a reconnect; it reuses the
								// frame's original number.
								BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
								int framNumSave = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (framNumSave - 8));
								BluetoothLog.e("BluetoothCommManager",
										"reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								mWaitAckTimeoutTimer = new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
								exchangeData(commdata);
								FrameUtil.setSendFrameNumber((short) framNumSave);
								reconnectSendRepeatCount++;
							}
							mSendingLock.unlock();
							break;

						case 4:
							if(msg.arg1 == 7){/*----------------------------send NAK----------------------------*/
								BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError="+lrcError);
								if(lrcError){
									BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
									CommData commdataNAK = new CommData((byte) 78, null);
									int framNumSave = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (tempFrameNum + 1));
									exchangeData(commdataNAK);
									FrameUtil.setSendFrameNumber((short) framNumSave);
									lrcError = false;
								}
								mSendingLock.unlock();
								break;
							}
							// Any error while receiving, other than a format error, stops both
							// timers before it is reported.
							resetSendVar();

							// Cancel wait data timeout
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							if (mWaitDataTimeoutTimer != null) {
								mWaitDataTimeoutTimer.cancel();
								mWaitDataTimeoutTimer = null;
							}
							mSendingLock.unlock();
							
							// A data timeout sets isDataTimeout. Download mode gets
							// DOWNLOAD_TIMEOUT with no error callback.
							if(msg.arg1 == 14){
								BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
								isDataTimeout = true;
								
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
									break;
								}
								
								BluetoothLog.w("BluetoothCommManager", "ctrlThead:timeout,commMode="+commMode+",isExchanging="+isExchanging);
								// Master/slave reports the timeout only if an exchange was open;
								// duplex reports nothing.
								if (commMode == 0 && isExchanging) {
									isExchanging = false;
									/*----------------------------Notify timeout----------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (mCallback != null)
												mCallback.onTimeout();
										}
									}.start();
								}
								break;
							}
							if(downloadFlag){
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;//abnormal receiving
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
								/*------------------------Notify download  error------------------------*/
								new Thread() {
									@Override
									public void run() {
										if (dlCallback != null)
											dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}.start();
								break;
							}

							// reset exchanging flag
							if (isExchanging) {
								isExchanging = false;
							}
							// Notify calling application of the error	
							new Thread() {
								@Override
								public void run() {
									// Passes on the code received in msg.arg1 together with its
									// description.
									if (mCallback != null)
										mCallback.onError(rs.getCode(), rs.getCodeDespriction());
								}
							}.start();
							break;

						case 5:
							BluetoothLog.e("BluetoothCommManager", "cancel failed!");
							mCancelCount++;
							// Same limit as for the cancel replies above: the third failure gives
							// up and also stops the data timer.
							if (mCancelCount > 2) {
								resetSendVar();
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
									/*------------------------Notify download error------------------------*/
									new Thread() {
										@Override
										public void run() {
											if (dlCallback != null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
										}
									}.start();
									break;
								}
								// reset exchanging flag
								if (isExchanging) {
									isExchanging = false;
								}
								// Notify calling application of the error	
								new Thread() {
									@Override
									public void run() {
										if (mCallback != null)
											mCallback.onError(13, "Cancel failed.");
									}
								}.start();
								break;
							}
							// send the cancel frame again
							mAckTimeout = 1000L;
							CommData cancelData = new CommData((byte) 67, null);
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							mWaitAckTimeoutTimer = new Timer();
							mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
							exchangeData(cancelData);

							mSendingLock.unlock();
							break;

						case 6:
							BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
							mShutDownCount++;
							// The third shutdown failure gives up and releases the waiter; earlier
							// failures resend the shutdown frame.
							if (mShutDownCount > 2) {
								if (mWaitAckTimeoutTimer != null) {
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer = null;
								}
								if (mWaitDataTimeoutTimer != null) {
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer = null;
								}
								mSendingLock.unlock();

								// Notify application's shut down method
								mShutDownCondition.open();
								
								if(downloadFlag){
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
									break;
								}
								// reset exchanging flag
								if (isExchanging) {
									isExchanging = false;
								}
								break;
							}
							// send the shutdown frame again
							mAckTimeout = 1000L;
							CommData shutdownData = new CommData((byte) 83, null);
							if (mWaitAckTimeoutTimer != null) {
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer = null;
							}
							mWaitAckTimeoutTimer = new Timer();
							mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
							exchangeData(shutdownData);

							mSendingLock.unlock();
							break;

						default:
							// do nothing
							break;
						}// switch
					}// else
	
				}
				
			};
			
			// Blocks here, processing messages until a disconnect quits this looper.
			Looper.loop();
		}
	}

	/**
	 * Runs the whole connect sequence off the caller's thread. Every exit except the
	 * openFailedReturned ones sets mSetupConnectionSuccess and then opens
	 * mSetupConnectionCondition, so the waiter always sees the result flag before it wakes.
	 */
    /*
     * 建立蓝牙连接实现类
     */
	private class SetupConnectionThread extends Thread {
		// The subclass works for connect to a paired device
		// a Bluetooth Socket is used to communicate between devices
		private BluetoothSocket mmSocket;
		private final BluetoothDevice btdevice;
		/**
		 * A flag is set to 1 once its socket method has been tried in this run. The fallback
		 * stages use them to avoid repeating a method, and the success paths use them to set
		 * RfCommMethodNum.
		 */
		/**
		 * Exactly one of these flags is set to 1, recording which socket method was used.
		 */
		private int RfCommMethodFlag1;
		private int RfCommMethodFlag2;
		private int RfCommMethodFlag3;
		private static final String	TAG	= "BluetoothCommManager";

		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			btdevice = device;
			RfCommMethodFlag1 = 0;
			RfCommMethodFlag2 = 0;
			RfCommMethodFlag3 = 0;
			// 读取蓝牙参数
			BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);
			// Parameters saved on the file system take precedence; the base table in
			// mBluetoothCommParameter is the fallback.
			if (bcp == null) {
				BluetoothLog
						.w("BluetoothCommManager",
								"load par from FileSystem failed, load it from base table");
				rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
				sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
				needPair = mBluetoothCommParameter.XCP_getNeedPair();
				BluetoothLog.w("BluetoothCommManager",
						"phone model=" + Build.MODEL + ",RfCommMethod="
								+ rfCommMethod + ",sleepTime=" + sleepTime
								+ ",needPair=" + needPair);
				// Both branches copy needPair into this static field, so it holds the value of the
				// latest connection set-up.
				needPairReturn = needPair;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"load par from FileSystem successful");
				rfCommMethod = bcp.XCP_getRfCommMethod();
				sleepTime = bcp.XCP_getSleepTime();
				needPair = bcp.XCP_getNeedPair();
				BluetoothLog.w("BluetoothCommManager",
						"phone model=" + Build.MODEL + ",RfCommMethod="
								+ rfCommMethod + ",sleepTime=" + sleepTime
								+ ",needPair=" + needPair);
				needPairReturn = needPair;
			}

			BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT="
					+ Build.VERSION.SDK_INT);
			// Below API level 10 the insecure RFCOMM socket calls are not available, so the secure
			// UUID socket is forced.
			if (Build.VERSION.SDK_INT < 10) {
				BluetoothLog
						.w("BluetoothCommManager",
								"Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}

			try {
				
				
				if (rfCommMethod == 1) {
					BluetoothLog.w("BluetoothCommManager",
							"RfCommMethod=1," + "phone model=" + Build.MODEL);
					RfCommMethodFlag1 = 1;
					tmp = ClsUtils
							.createInsecureRfcommSocketToServiceRecord(
									device.getClass(), device, SPP_UUID);
				} else if (rfCommMethod == 2) {
					BluetoothLog.w("BluetoothCommManager",
							"RfCommMethod=2," + "phone model=" + Build.MODEL);
					RfCommMethodFlag2 = 1;
					// Method 2 passes the fixed value 6 instead of looking up the SPP UUID.
					tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
				} else if (rfCommMethod == 3) {
					BluetoothLog.w("BluetoothCommManager",
							"RfCommMethod=3," + "phone model=" + Build.MODEL);
					RfCommMethodFlag3 = 1;
					tmp = device
							.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {// Default (Method 1)
					BluetoothLog.w("BluetoothCommManager",
							"RfCommMethod is default," + "phone model="
									+ Build.MODEL);
					RfCommMethodFlag1 = 1;
					rfCommMethod = 1;
					tmp = ClsUtils
							.createInsecureRfcommSocketToServiceRecord(
									device.getClass(), device, SPP_UUID);
				}

			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "create() failed", e);
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}
			mmSocket = tmp;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			BluetoothLog.w(TAG, "BEGIN ConnectThread ");
			boolean bConnected = false;
			
			// ==========跳出===========
			if(isBreakOpenProcess){
				BluetoothLog.e(TAG,"user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			// ========================
			
			if (mmSocket != null) {			
				
				
				// Only a saved delay of exactly 1000 takes the short path. Any other value,
				// including the unset -1, gets a single attempt after 3 s.
				if(sleepTime==1000)
				{
					try{
						BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						
						// When pairing is required and the device was not bonded last time, the
						// first wait grows from 1 s to 3 s.
						if(needPair==1){
							if(bondedLastTime){
								BluetoothLog.w(TAG, "par file indicate need pair,bonded Last Time,so sleep 1s");
								Thread.sleep(1000);
							}else{
								BluetoothLog.w(TAG, "par file indicate need pair,not bonded Last Time,so sleep 3s");
								Thread.sleep(3000);
							}
						}else{
							BluetoothLog.w(TAG, "par file indicate need not pair,so sleep 1s");
							Thread.sleep(1000);
						}
						
						BluetoothLog.w(TAG, "BEGIN mmSocket.connect()");
						mmSocket.connect();
						bConnected = true;
						
						//记录连接时是那种方法成功
						if (RfCommMethodFlag1 == 1) {
							RfCommMethodNum = 1;
						}else if (RfCommMethodFlag2 == 1) {
							RfCommMethodNum = 2;
						}else if (RfCommMethodFlag3 == 1) {
							RfCommMethodNum = 3;
						}
						
						//连接成功后保存变量
						sleepTime = 1000;
						
						// Saving the working method and delay lets the next open start with them
						// instead of walking the fallback list.
						BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
						if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
					}catch(IOException e){
						BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
						// "Host is down" means the device cannot be reached at all, so no further
						// method is tried and failure is reported at once.
						if(e.getMessage().contains("Host is down"))
						{
							mSetupConnectionThread = null;
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();
							return ;
						}
					}catch(InterruptedException e){
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}catch(NullPointerException e){
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}
					
					// openFailedReturned means the open call has already reported failure and
					// stopped waiting. The thread then exits without touching
					// mSetupConnectionCondition and only increments mOpenFailedBlockCounts. The
					// same check follows every stage.
					if (openFailedReturned)
					{
						BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return ;
					}
					
					// The saved method failed after the short wait, so a new socket for the same
					// method is built and tried once more after 3 s.
					if(!bConnected)
					{
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						// ==========跳出=====
						if(isBreakOpenProcess){
							BluetoothLog.e(TAG,"user BreakOpenProcess--2");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread = null;
							}
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();
							return;
						}
						// ===========
						
						try{
							
							// Method 1 and the default use an insecure socket found by service
							// record, method 2 an insecure socket on a fixed channel, method 3 the
							// public secure call. The ClsUtils calls can throw the reflection
							// exceptions caught below.
							if(rfCommMethod==1){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								RfCommMethodFlag1 = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							}else if(rfCommMethod==2){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								RfCommMethodFlag2=1;
								mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
							}else if(rfCommMethod==3){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								RfCommMethodFlag3=1;					
								mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
							}else{
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								RfCommMethodFlag1 = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							}
							
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--1--");
							}else{
								
							
								Thread.sleep(3000);
								
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");							
									
								mmSocket.connect();
								bConnected = true;
								
								//记录连接时是那种方法成功
								if (RfCommMethodFlag1 == 1) {
									RfCommMethodNum = 1;
								}else if (RfCommMethodFlag2 == 1) {
									RfCommMethodNum = 2;
								}else if (RfCommMethodFlag3 == 1) {
									RfCommMethodNum = 3;
								}
								
								//连接成功后保存变量
								sleepTime = 3000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
						catch (IllegalArgumentException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (NoSuchMethodException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (IllegalAccessException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (InvocationTargetException e) {
							e.printStackTrace();
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
						
					}//!bConnected
					
          
				}else{
					// bConnected is always false here. This branch makes one attempt with no
					// shorter retry.
					if(!bConnected)
					{
						
						
						try {
							Thread.sleep(3000);
							BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							
							mmSocket.connect();
							bConnected = true;
							
							//记录连接时是那种方法成功
							if (RfCommMethodFlag1 == 1) {
								RfCommMethodNum = 1;
							}else if (RfCommMethodFlag2 == 1) {
								RfCommMethodNum = 2;
							}else if (RfCommMethodFlag3 == 1) {
								RfCommMethodNum = 3;
							}
							
							//连接成功后保存变量
							sleepTime = 3000;
							
							BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
							if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
								BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}
							
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}
			}else {
				BluetoothLog.w(TAG, "mmSocket=null--0--");
			}
			
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return ;
			}

			BluetoothLog.w(TAG, "phone model="+Build.MODEL);
			// Fallback with method 1, limited to API level 10 and above, where insecure RFCOMM by
			// service record is public API.
			if(!bConnected && !isreconnectOpen && Build.VERSION.SDK_INT>=10)
			{	
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--4");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
      
				try
				{
					if(RfCommMethodFlag1==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=1--sleep 3s ");
						mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
						RfCommMethodFlag1 = 1;
						
						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--2--");
							}else{

								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---1 ");
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag1 == 1) {
									RfCommMethodNum = 1;
								}
								
								//连接成功后保存变量
								rfCommMethod = 1;
								sleepTime = 1000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--2--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--4--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					BluetoothLog.e(TAG, "IllegalArgumentException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (NoSuchMethodException e) {
					BluetoothLog.e(TAG, "NoSuchMethodException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalAccessException e) {
					BluetoothLog.e(TAG, "IllegalAccessException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (InvocationTargetException e) {
					BluetoothLog.e(TAG, "InvocationTargetException-", e);
					e.printStackTrace();
					bConnected = false;
				}
			}
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return ;
			}

			// Fallback with method 3. It uses only the public API, so just IOException and
			// IllegalArgumentException are caught.
			if(!bConnected && !isreconnectOpen)
			{
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
				
				try
				{
					if(RfCommMethodFlag3==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=3--sleep 3s ");
						BluetoothLog.w(TAG, "RfCommMethod=3 ");
						mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
						RfCommMethodFlag3 = 1;

						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--3--");
							}else{
								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag3 == 1) {
									RfCommMethodNum = 3;
								}
								
								//连接成功后保存变量
								rfCommMethod = 3;
								sleepTime = 1000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--4--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					BluetoothLog.e(TAG, "IllegalArgumentException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
			}
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return ;
			}

			// Last fallback, method 2 on its fixed channel.
			if(!bConnected && !isreconnectOpen)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--6");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
				
				try
				{
					if(RfCommMethodFlag2==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=2--sleep 3s ");
						BluetoothLog.w(TAG, "RfCommMethod=2 ");
						mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						RfCommMethodFlag2 =1 ;

						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--4--");
							}else{
								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---2 ");
								
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag2 == 1) {
									RfCommMethodNum = 2;
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--3--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--7--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					bConnected = false;
				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalAccessException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (InvocationTargetException e) {
					e.printStackTrace();
					bConnected = false;
				}
			}
			
			
			// Both outcomes clear mSetupConnectionThread, so a later open can start a new setup
			// thread.
			if (!bConnected) {
				BluetoothLog.e(TAG, "connect failed");
				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
			} else {
				BluetoothLog.w(TAG, "connect ok");						
				mSetupConnectionThread = null;
				
				// Any earlier exchange thread is cancelled before a new one is given the connected
				// socket.
				if(mExchangeThread!=null){
					mExchangeThread.cancel();
					mExchangeThread=null;
				}
				
				
				//建立读写线程
				mExchangeThread = new ExchangeThread(mmSocket);
				mExchangeThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				//发送连接成功数据
				if(!isreconnectOpen){					
					BluetoothLog.w(TAG, "send PARAMATER");
		            List<Byte> paraList = new ArrayList<Byte>();
		            
		            // The short is truncated to one byte, so a method still at -1 is sent as 0xFF.
		            byte tmpdata=(byte)rfCommMethod;
		            byte sleepTemeHi=(byte)((sleepTime>>8)&0xff);
		            byte sleepTemeLow=(byte)(sleepTime&0xff);            
		            String phoneModel=Build.MODEL;
		            
		            BluetoothLog.w(TAG, "phoneModel ="+phoneModel+ ","+ "rfCommMethod = " + tmpdata+ ","+ "sleepTemeHi="+(sleepTemeHi&0xff)+ ","+ "sleepTemeLow="
		            +(sleepTemeLow&0xff));
		            
		            paraList.add(tmpdata);
		            paraList.add(sleepTemeHi);
		            paraList.add(sleepTemeLow);
		            for(int j=0;j<phoneModel.getBytes().length;j++){
		            	paraList.add(phoneModel.getBytes()[j]);
		            }		            
		            CommData paraData=new CommData((byte) 0x50,paraList);
        
		            exchangeData(paraData);
				}
				
				// The flag is set before open() so the woken waiter reads true.
				mSetupConnectionSuccess = true;
				mSetupConnectionCondition.open();
			}
		}

        /*
         * 关闭套接
         */
        public void cancel()
        {
            try
            {
                boolean retval = false;
                BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");

                // While readBlockFlag is set, the socket is closed without taking msocketLock at
                // all.
                if (readBlockFlag == true)
                {
                    BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag="+ readBlockFlag);
                    if (mmSocket != null)
                    {

                        mmSocket.close();
                        // 关闭套接
                        //过程中,socket	可能己经被关闭,而且被赋予null,因此socket之前一定要判空
                        mmSocket = null;
                    }
                }
                else
                {
                    try {
                        // The wait for the socket lock is capped at one second so cancel never
                        // hangs. If the wait times out or is interrupted, retval stays false and
                        // the socket is still closed.
                        retval = msocketLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");
                    if (mmSocket != null)
                    {
                        mmSocket.close();
                        // 关闭套接
                        //此过程中,socket	可能己经被关闭,而且被赋予null,因此socket之前一定要判空
                        mmSocket = null;
                    }

                    // Release the lock only when tryLock actually acquired it.
                    if (retval == true)
                    {
                        msocketLock.unlock();
                    }

                }


            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager",
                        "unable to close socket,socket during connection failure",
                        e);
            }

        }
	}

	private class ExchangeThread extends Thread {
		// Once the thread is created we can start receiving and sending data
		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ExchangeThread(BluetoothSocket socket) {
			BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// Try to get the BluetoothSocket's input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "temp sockets not created",
						e);
			}

			// If getting the streams failed they stay null and run() ends in its
			// NullPointerException handler.
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			int bytes; // read bytes returned from calling read()

			try {
				// Read from the InputStream
				while (true) {
					// The lock is taken once per pass and released before the trailing sleep, so
					// cancel() can get it between passes.
					msocketLock.lock();
					// When the adapter is off the lock is released here because the return skips
					// the unlock at the end of the loop body.
					if (!mBluetoothAdapter.isEnabled()) {
						BluetoothLog.w("BluetoothCommManager",
								"BluetoothAdapter is disabled");
						if (msocketLock != null) {
							try {
								msocketLock.unlock();
							} catch (IllegalMonitorStateException e) {
								BluetoothLog
										.e("BluetoothCommManager",
												"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}

						// Report the disconnection unless the user closed the device
						if (!userCloseDevice) {
							if (mCtrlHandler != null) {
								Message updateMessage = mCtrlHandler
										.obtainMessage();
								updateMessage.arg1 = 20;
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
						}

						return;
					}

					// cancel() nulls the socket to end the loop; the lock is still held here and
					// is released after the loop.
					if (mmSocket == null) {
						break;
					}

					// read() is called only when bytes are already waiting, so it rarely blocks;
					// with no data the pass sleeps about 20 ms in total.
					if (mmInStream.available() != 0) {
						BluetoothLog.w("BluetoothCommManager", "begin read");
						// While this is set, cancel() closes the socket without taking the lock,
						// which makes the pending read() fail with an IOException.
						readBlockFlag = true;
						BluetoothLog.w("BluetoothCommManager",
								"begin read------22222");
						bytes = mmInStream.read(buffer);

						readBlockFlag = false;
						// The read buffer is reused on the next pass, so the handler gets its own
						// copy trimmed to the byte count.
						byte newbuffer[] = new byte[bytes];
						System.arraycopy(buffer, 0, newbuffer, 0, bytes);

						BluetoothLog.e("BluetoothCommManager",
								"read thread readLen=" + bytes);// put message to
																// handler;
						if (mUnpackDataHandler != null) {
							// what is 2, arg1 is the byte count, arg2 is -1 and obj is the copied
							// bytes.
							mUnpackDataHandler.obtainMessage(
									2, bytes,
									-1, newbuffer).sendToTarget();
						}
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					msocketLock.unlock();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				msocketLock.unlock();
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager",
						"IOException in ExchangeThread run()");
				// The exception may be thrown after the lock was already released, so a failed
				// unlock is logged and ignored.
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}

				// Report the disconnection unless the user closed the device
				if (!userCloseDevice) {
					if (mCtrlHandler != null) {
						Message updateMessage = mCtrlHandler.obtainMessage();
						updateMessage.arg1 = 20;
						updateMessage.obj = null;
						updateMessage.sendToTarget();
					}
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"NullPointerException in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"unknown Exception in ExchangeThread run()");
				if (msocketLock != null) {
					try {
						msocketLock.unlock();
					} catch (IllegalMonitorStateException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}


		}

		// Send data to the remote device
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "Exception during write",
						e);
				// Unlike the read loop, a failed write reports the disconnection even when the
				// user closed the device.
				if (mCtrlHandler != null) {
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}

		public void cancel() {
			try {
				BluetoothLog.w("BluetoothCommManager",
						"ExchangeThread--cancel()");
				if (readBlockFlag) {// if read() is currently blocking
					BluetoothLog
							.w("BluetoothCommManager",
									"ExchangeThread--cancel()--readBlockFlag="
											+ readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					// The socket is closed even if the lock was not obtained within one second;
					// unlock only if tryLock succeeded.
					boolean retval = false;
					try {
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog
							.w("BluetoothCommManager",
									"ExchangeThread--cancel()--get socketObjectLock");

					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
					if (retval) {
						msocketLock.unlock();
					}
				}

			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager",
						"close() of connect socket failed", e);
			}
		}

	}

    /*
     * 在自己的Looper线程中解析收到的蓝牙数据帧
     */
    private class UnpackDataThread extends Thread {
        @Override
        public void run()
        {
            // prepare must run before the Handler is built, because a Handler needs this thread's
            // Looper. mUnpackDataHandler stays null until this point.
            Looper.prepare();

            mUnpackDataHandler = new Handler(){
                public void handleMessage(Message msg) {

                        BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);

                        switch (msg.what)
                        {
                            // 待解析的数据
                            case 2:
                                // For what == 2, obj must be a byte[]. Other what values are
                                // ignored.
                                byte[] tmpBuff =(byte[]) msg.obj;
                                BluetoothLog.w("BluetoothCommManager", "data len="+tmpBuff.length);
                                try {

                                    UnPackBluetoothFrame(tmpBuff, tmpBuff.length);

                                } catch (FrameParseException e) {
                                    BluetoothLog.e("BluetoothCommManager", e.toString());
                                    // 通知Handler数据包错误
                                    if (mCtrlHandler != null)
                                    {
                                        Message updateMessage = mCtrlHandler.obtainMessage();
                                        // arg1 7 tells the control handler that a frame failed to
                                        // parse.
                                        updateMessage.arg1 = 7;
                                        updateMessage.obj = null;
                                        updateMessage.sendToTarget();
                                    }
                                }
                                break;
                        }

                    };
            };

            // Blocks here and keeps handling messages until the looper quits.
            Looper.loop();
        }

   }
}
