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

public class BluetoothManager extends CommunicationManagerBase {

	private BluetoothAdapter mBtAdapter;

	private static Context mContext;

	// 发送锁
	private Lock mSendingLock = null;
	private Lock msocketLock = null;

	// 是否处于打开状态
	private boolean mOpenState = false;

	// 是否处于发送状态
	private boolean mSendingState = false;

	// 连接是否成功
	private boolean mSetupConnectionSuccess = false;

	// 连接阻塞
	private ConditionVariable mSetupConnectionCondition = null;

	// 绑定阻塞
	private ConditionVariable mSetupBondCondition = null;

	private HandlerThread broadcastThread = null;// 广播socket接受线程

	private Handler broadcastHandler = null;// 广播handler

	private HandlerThread broadcastThreadConnect = null;// 广播SocketConnect接受线程

	private Handler broadcastHandlerConnect = null;// 广播handlerConnect

	/**
	 * Static, so the value survives across instances and must stay in step with the registration
	 * made on the static mContext.
	 */
	private static boolean ConnectStateReceiverRegistered = false;

	private static boolean readBlockFlag = false;

	// 是否已经回调了open失败
	private boolean openFailedReturned = false;

	private boolean bondedLastTime = false;

	private boolean lrcError = false;

	// 取消搜索标志
	private boolean isSearchComplete = false;

	private boolean lastStateIsConnected = false;

	// 为0时不配对直接连接
	private short needPair = -1;

	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;

	private int repeatCount = 0;// 重复次数

	private String identifiers = null;// 连接标示(mac地址)

	private boolean reconnected = false;// 是否重新连接

	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;// 是否由用户主动关闭标志

	private static boolean closeDevice = false;

	private int commMode = -1;// 通讯模式

	private boolean isDataTimeout = false;

	private boolean isreconnectOpen = false;

	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;

	private int creabBondCount = 0;

	private Timer mScanTimeoutTimer = null;

	/**
	 * The unpacker moves through these states in order and goes back to STX after each frame or
	 * after a reset.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();

	private CommFrame commFrame = null;

	private byte calcLRC = 0;

	private Object unpackObjectLock_data = new Object();


	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;
	private static final byte STX = 0x02;

	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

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
}
