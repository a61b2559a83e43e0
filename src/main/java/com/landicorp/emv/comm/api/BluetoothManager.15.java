package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase{
	
	/**
	 * Static fields such as this one, mCtrlHandler, btDeviceCmp and ConnectStateReceiverRegistered
	 * are shared by every instance.
	 */
	private static Context mContext = null;
	
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	
	/* 蓝牙信号*/
	private boolean mOpenState = false;
	private HandlerThread broadcastThreadConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;
	
	private boolean lrcError = false;
	private boolean lastStateIsConnected = false;
	
	
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	/* 蓝牙线程 */
	private CtrlThread mCtrlThread = null;
	private static Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	/* 蓝牙锁 */
	private ConditionVariable mSendFrameBlockConditione = null;
	
	private CommData commdata = null;
	
	private boolean needSetpin = false;
	private boolean reconnected = false;
	private boolean userCloseDevice = false;

	private Timer mWaitAckTimeoutTimer = null;
	private boolean isDataTimeout = false;
	
	private boolean isreconnectOpen = false;
	private static BluetoothDevice btDeviceCmp = null;

	private enum BluezSearchDeviceState{
		NOTSTART,	START,		FINISHED}
	
	private enum DownLoadState{
		DOWNLOAD_START,		DOWNLOAD_END,		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,	DOWNLOAD_TIMEOUT,	DOWNLOAD_ERROR}
	
	private enum FrameState{
		STX,			FRAMETYPE,		FRAMENUMBER_HI,		FRAMENUMBER_LO,
		FRAMELENGTH_HI,		FRAMELENGTH_LO,		FRAMEDATA,		FRAMELRC, FRAMEETX;
	}
	
	private FrameState curUnpackState = FrameState.STX;
	private CommFrame commFrame = null;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private byte calcLRC = 0x00;
	
	private Object unpackObjectLock_data = new Object();
	
	private boolean isBreakOpenProcess = false;
	
	private int mDeviceState_temp = -1;

	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;

	private short frameLength = 0x0000;
	private int frameNumber = 0x00000000;
	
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
						updateMessage.arg1 = (int) 0;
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
}
