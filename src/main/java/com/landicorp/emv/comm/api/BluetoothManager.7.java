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
	private static Context mContext;

	private BluetoothAdapter mBtAdapter;

	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;

	private CommunicationCallBack mCallback = null;

	private boolean mSetupConnectionSuccess = false;

	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;

	private boolean lrcError = false;
	private boolean isSearchComplete = false;

	private boolean lastStateIsConnected = false;

	private short needPair = -1;// 0 - this phone cannot pair, otherwise it can pair

	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;

	private int repeatCount = 0;
	private String pinCode = "0000";
	private boolean needSetpin = false;

	private String identifiers = null;
	private boolean reconnected = false;

	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;

	private int commMode = -1;
	/**
	 * Values stored in commMode. -1 means no mode set yet.
	 */
	private final int MODE_MASTERSLAVE = 0;
	private final int MODE_DUPLEX = 1;
	private boolean isDataTimeout = false;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private static BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private Timer mScanTimeoutTimer = null;
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<>();
	private ArrayList<Byte> dataList = new ArrayList<>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private static final byte STX = 2;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Receive parser states in frame order: STX (value 2), frame type, 16-bit frame number high
	 * byte first, 16-bit length high byte first, data, LRC, then ETX.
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
}
