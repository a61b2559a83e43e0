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

/**
 * Bluetooth implementation of CommunicationManagerBase. The per-connection fields below are reset
 * at the start of every open.
 */
public class BluetoothManager extends CommunicationManagerBase {

	private Lock mSendingLock = null;
	private Lock msocketLock = null;

	private BluetoothAdapter mBtAdapter;

	/**
	 * Static fields are shared by every instance in the process.
	 */
	private static Context mContext;

	private boolean mOpenState = false;

	private boolean mSendingState = false;

	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private SetupConnectionThread mSetupConnectionThread;

	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;

	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;

	private int creabBondCount = 0;

	private UnpackDataThread mUnpackDataThread = null;

	private static final byte STX = 0x02;

	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;

	private ConditionVariable sOpenBluetoothCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	private static boolean ConnectStateReceiverRegistered = false;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;

	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;

	/**
	 * 0 means connect without bonding; see openDeviceWithSetpin.
	 */
	private short needPair = -1;

	private CtrlThread mCtrlThread = null;

	private CommunicationCallBack mCallback = null;

	private int repeatCount = 0;

	private boolean reconnected = false;

	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;

	private static boolean closeDevice = false;

	private int commMode = -1;

	private boolean isDataTimeout = false;

	private boolean isreconnectOpen = false;

	private Timer mScanTimeoutTimer = null;

	/**
	 * States of the receive parser, in the order bytes arrive in one frame. The order is STX,
	 * type, frame number (high then low), length (high then low), payload, LRC, then ETX.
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
		FRAMEETX,
	}

	private FrameState curUnpackState = FrameState.STX;

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();

	private CommFrame commFrame = null;

	private byte calcLRC = 0;

	/**
	 * Guards the parser state: curUnpackState, rawDataList, dataList, commFrame and calcLRC.
	 */
	private Object unpackObjectLock_data = new Object();

	private boolean bondedLastTime = false;

	/**
	 * Default pin; openDeviceWithSetpin replaces it with the caller's value.
	 */
	private String pinCode = "0000";

	private boolean needSetpin = false;

	private String identifiers = null;

	private boolean lrcError = false;

	private boolean isSearchComplete = false;

	private boolean lastStateIsConnected = false;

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
}
