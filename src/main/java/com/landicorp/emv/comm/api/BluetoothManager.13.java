package com.landicorp.emv.comm.api;

import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Three entry points send a frame and block until the frame is sent: exchangeData with a callback,
 * exchangeData without one, and downloadSendData. mSendingLock guards the sending flags and
 * timers, and mSendingState lets only one send run at a time.
 */
public class BluetoothManager extends CommunicationManagerBase{
	private Lock                               mSendingLock                 = null;	 
	private boolean                            mOpenState                   = false;
	private boolean                            mSendingState                = false;
	private int                                mCancelCount                 = 0;
	private long                               mAckTimeout                  = 1000;
	private long                               mDataTimeout                 = 5000;
	private CommunicationCallBack              mCallback                    = null;
	private ExchangeThread                     mExchangeThread;	
	private ConditionVariable                  mSendFrameBlockConditione    = null;
	private CommData                           commdata                     = null;	
	private Timer                              mWaitAckTimeoutTimer         = null;
	private Timer                              mWaitDataTimeoutTimer        = null;
	private long                               mTransferTimeStart           = 0L;
	private boolean                            isExchanging                 = false;
	private boolean                            isDataTimeout                = false;
	private boolean                            needWaitDataTimeout          = true;
	private List<Byte>                         dataArray                    = new ArrayList<Byte>();
	private ConditionVariable                  mDownLoadCondition           = new ConditionVariable();	
	private byte[]                             downloadRcvData              = new byte[512];
	private int                                downloadRcvLen               = 0;	
	private boolean                            downloadFlag                 = false;
	private boolean                            downloadSendFramFlag         = false;
	private DownloadCallback                   dlCallback                   = null;
	private DownLoadState                      mDownloadState               = DownLoadState.DOWNLOAD_START;	
	private enum DownLoadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,		
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;
	}	
	
	/**
	 * Fires when no ack arrives within mAckTimeout. It posts to mCtrlHandler under mSendingLock,
	 * so it cannot post while a sender is still setting up.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		public void run() {
			mSendingLock.lock();
			if (mCtrlHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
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
	private class WaitDataTimeoutTask extends TimerTask {
		public void run() {
			synchronized(reconnectObjectLock){
				mSendingLock.lock();		
				if (mCtrlHandler != null) {				
					Message updateMessage = mCtrlHandler.obtainMessage();			
					updateMessage.arg1 = 14;
					updateMessage.obj = null;
					updateMessage.sendToTarget();				
				}		
				mSendingLock.unlock();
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
						dlCallback.onDownloadError(-100);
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
}
