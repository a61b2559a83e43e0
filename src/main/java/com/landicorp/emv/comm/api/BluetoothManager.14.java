package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {
	private static final String TAG = "BluetoothCommManager";

	/**
	 * Static, so unregisterReceiver in any close path uses whichever context was set last.
	 */
	private static Context mContext;

	private Lock mSendingLock = null;

	private Lock msocketLock = null;

	private boolean mOpenState = false;


	private boolean mSendingState = false;

	/**
	 * Static, so one condition is shared by every instance of this class.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();
	private ConditionVariable mShutDownCondition = null;
	private int mShutDownCount = 0;
	/**
	 * Defaults that resetSendVar() and resetOpenVar() put back: ack 1000 ms, data 5000 ms.
	 */
	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;
	private HandlerThread broadcastThreadConnect = null;

	/**
	 * Static, so registration state is shared across instances and a close on any instance clears
	 * it.
	 */
	private static boolean ConnectStateReceiverRegistered = false;

	private SetupConnectionThread mSetupConnectionThread;
	
	private ExchangeThread mExchangeThread;
	
	private CtrlThread mCtrlThread = null;
	private static Handler mCtrlHandler = null;

	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private ConditionVariable mSendFrameBlockConditione = null;
	
	private boolean needSetpin = false;
	private boolean reconnected = false;



	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;

	private int commMode = -1;
	private boolean isExchanging = false;
	private boolean isDataTimeout = false;
	private boolean isreconnectOpen = false;

	private static BluetoothDevice btDeviceCmp = null;
	private Timer mScanTimeoutTimer = null;

	private boolean needWaitDataTimeout = true;
	private int mDeviceState_temp = -1;

	
	/**
	 * Runs on the Timer's own thread. It takes mSendingLock so it cannot post while a close path
	 * holds the lock, and it posts nothing once the control handler has been cleared by a close.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mSendingLock.lock();
			
			if(mCtrlHandler != null){
				BluetoothLog.w(TAG,"WaitAckTimeoutTask-send ack timeout error handle event");
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 5;
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}
			mSendingLock.unlock();
		}
	}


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
	/**
	 * Cleared by every close path when downloadFlag is set, together with downloadRcvLen.
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = new ConditionVariable();
    private int downloadRcvLen=0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;


}
