package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {

	
	// Member fields
	private Handler mUnpackDataHandler = null;

	private BluetoothCommParam mBluetoothCommParameter = null;
	private static Handler mCtrlHandler = null;

	private BluetoothAdapter mBluetoothAdapter = null;


	// Servicediscovery UUID for serial port:
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	};

	private enum FrameState {
		/**
		 * Receive states in frame order; frame number and length each take two bytes, high byte
		 * first.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
	};

	
	
	// Stops the device discovery when the scan times out
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			// Runs on the timer thread, not the UI thread.
			stopDiscovery();

		}
	}

	private class SetupConnectionThread extends Thread {
		// The subclass works for connect to a paired device
		// a Bluetooth Socket is used to communicate between devices
		private BluetoothSocket mmSocket;
		private final BluetoothDevice btdevice;
		/**
		 * Exactly one of these flags is set to 1, recording which socket method was used.
		 */
		private int RfCommMethodFlag1;
		private int RfCommMethodFlag2;
		private int RfCommMethodFlag3;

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
	
	/**
	 * Static, so the flag is shared by every instance and its threads.
	 */
	private static boolean readBlockFlag = false;
	
	private static Context mContext;
	
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	
	private boolean userCloseDevice = false;
	
	private Lock msocketLock = null;
	
	private static int needPairReturn = 0;

	

}  // BluetoothManager
