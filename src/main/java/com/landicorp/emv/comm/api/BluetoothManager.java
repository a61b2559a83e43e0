package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth communication manager. It finds devices through discovery broadcasts, waits on adapter
 * power-on, and forwards link-loss broadcasts to the control handler.
 */
public class BluetoothManager extends CommunicationManagerBase {
	/**
	 * Only the search receiver moves this state: DISCOVERY_STARTED sets START and
	 * DISCOVERY_FINISHED sets it back to NOTSTART.
	 */
	private enum BluezSearchDeviceState {
		NOTSTART, START, FINISHED
	}

	/**
	 * The receive parser steps through these states in declared order, one per frame field, from
	 * the STX byte to the ETX byte.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	// Fetches the default adapter on the main looper and wakes the waiting thread
	private class bluetoothAdapterHandler extends Handler {
		public bluetoothAdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (BluetoothManager.this.btaObjectLock) {
				if (msg.what == 1) {
					BluetoothManager.this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// notify wakes only one thread waiting on btaObjectLock, and the waiter must
					// hold that lock to receive it.
					BluetoothManager.this.btaObjectLock.notify();
				}
			}
		}
	}

	// Reports search completion once, on stopDiscovery or timeout
	private class bluetoothSearchHandler extends Handler {
		public bluetoothSearchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (BluetoothManager.this.btSearchObjectLock) {
				if (msg.what == 1 && BluetoothManager.this.sDeviceSearchListener != null) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout");
					// The search receiver's DISCOVERY_FINISHED path sets the same flag, so only
					// the first of the two paths calls discoverComplete.
					if (!BluetoothManager.this.isSearchComplete) {
						BluetoothManager.this.sDeviceSearchListener.discoverComplete();
						BluetoothManager.this.isSearchComplete = true;
					}
				}
			}
		}
	}

	private static final String DEBUG_TAG = "BluetoothCommManager";
	private static String libManagerVersion = "1.5.17.1029";
	private static BluetoothManager mBtCommManager;
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mTimeoutAvailable = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	/**
	 * This is static because the static link receiver opens it to release a thread waiting for the
	 * link to close.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();
	private ConditionVariable mShutDownCondition = null;
	private int mCancelCount = 0;
	private int mShutDownCount = 0;
	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;
	private CommunicationCallBack mCallback = null;
	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM links.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private static final String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean sReceiverRegistered = false;
	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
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
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	private CtrlThread mCtrlThread = null;
	/**
	 * This is static because the static link receiver posts disconnect messages to it.
	 */
	private static Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private BluetoothCommParam mBluetoothCommParameter = null;
	private int repeatCount = 0;
	private int repeatCount_wrongACK = 0;
	private ConditionVariable mSendFrameBlockConditione = null;
	private static final int REPEAT_TIMES_MAX = 3;
	private CommData commdata = null;
	/**
	 * 0x12710 is 75536, larger than any value two bytes can hold, so no received two-byte frame
	 * number can match the start value.
	 */
	private int mRcvDataFrameNumNow = 0x12710;
	private int mRcvDataFrameNumLast = 0x12710;
	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean defaultNeedSetpin = false;
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;
	private long mTransferTimeStart = 0;
	private int commMode = -1;
	private final int MODE_MASTERSLAVE = 0;
	private final int MODE_DUPLEX = 1;
	private boolean isExchanging = false;
	private boolean isDataTimeout = false;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	/**
	 * This is static so the static link receiver can ignore broadcasts for any other device.
	 */
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private Timer mScanTimeoutTimer = null;
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList();
	private ArrayList<Byte> dataList = new ArrayList();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock = new Object();
	private Object unpackObjectLock_data = new Object();
	private Object socketObjectLock = new Object();
	private Object reconnectObjectLock = new Object();
	private boolean needWaitDataTimeout = true;
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	public static final int MESSAGE_READ = 2;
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
}
