/*
 * Drives a single shared link to a peripheral plugged into the headset jack: it opens the link
 * with a parameter handshake, sends data frames, cancels them and shuts the link down, all through
 * a CCommController. The controller reports back through the onSend, onParameter, onData,
 * onMessage, onCancel, onShutdown and onError callbacks. Each of these updates a small state
 * machine under mWaitLock and hands results to the caller's CommunicationCallBack through a
 * handler running on its own HandlerThread. openDevice and closeDevice block in waitfor until a
 * matching callback calls signalfor or the wait times out. Calibration is handed to an
 * AudioCommAdapter, and its progress is passed on to a CalibrateParamCallback.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the controller listener passed to Open and as the adapter listener registered in
 * the constructor, so device traffic and calibration events both come back into this instance.
 */
public class AudioJackManager extends CommunicationManagerBase implements CCommController.ICommControllerListener, CommAdapter.ICommAdapterListener<AudioCommParam> {	
	private static final String libVersion = "2.2.19.1015";
	public static String getLibVersion()
	{
		return AudioJackManager.libVersion;
	}
	// 客户端最大等待超时
	private final static int WAIT_TIMEOUT = 12000;
	/**
	 * Upper bound in ms that closeResource waits for the callback thread to exit.
	 */
	private static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
	/**
	 * Time in ms after SendCancel within which onCancel must arrive; after that, master-slave mode
	 * reports a failed cancel.
	 */
	private static final long CANCEL_TIMEOUT = 8000;
	/**
	 * Created on the first getInstance(Context) call with a non-null context and never cleared in
	 * this class.
	 */
	private static AudioJackManager mManagerInstance = null;
	/**
	 * These return codes reuse values across phases, so a code has to be read against the method
	 * that returned it: -2 from openDevice means the device did not open, and -2 from exchangeData
	 * or cancelExchange also means it is not open.
	 */
	public static final int ERROR_AUDIOJACK_SUCCESS = 0;
	// 初始化AudioTrack失败
	public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL = -1;
	// 初始化AudioRecord失败
	public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL = -2;
	// 握手失败
	public static final int ERROR_AUDIOJACK_SHAKE_FAIL = -3;
	// 没有插入外设
	public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED = -4;
	// 交换数据阶段
	// 交换数据未完成
	public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE = -1;
	// 设备尚未打开
	public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN = -2;
	// 取消交换阶段
	// 不需要取消
	public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED = -1;
	// 报文取消状态中
	public static final int ERROR_AUDIOJACK_BE_CANCELING = -3;
	// 公共错误码
	// 解码音频文件失败
	public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL = 3;
	// 内存不足错误
	public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH = 4;
	// 响应超时
	public static final int ERROR_AUDIOJACK_TIMEOUT = 5;
	// 字节错误
	public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR = 6;
	// 帧格式错误
	public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR = 7;
	// 未定义的错误
	public static final int ERROR_AUDIOJACK_UNKNOW_ERROR = 8;
	// 写线程错误
	public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR = 9;
	// 读线程错误
	public static final int ERROR_AUDIOJACK_READ_DATA_ERROR = 10;
	// 交换数据期间的逻辑错误
	public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR = 11;
	/**
	 * The cancel result is not a return value; it reaches the caller as onError with this code and
	 * STR_CANCEL_SUCCESS or STR_CANCEL_FAILURE as the details.
	 */
	public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS = 12;
	public static final int ERROR_AUDIOJACK_CANCEL_FAIL = 13;
	
	// 检测不到耳机
	public static final int ERROR_AUDIOJACK_NODEVICEDETECT = 14;
	// 音频通道被抢占
	public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS = 15;
	
	public static final String STR_CANCEL_SUCCESS = "Cancel exchange success.";
	public static final String STR_CANCEL_FAILURE = "Cancel exchange failure.";
	private static final String LOG_FILENAME = "I-AudioJackManger.txt";
	//	将控制设备的阶段，以及各个命令阶段的操作作为一个状态。
	private enum CommunicationState{
		STATE_CLOSED,	// 关闭状态 
		STATE_OPENING, // 设备打开阶段
		STATE_IDLE, // 设备空闲状态
		STATE_SENDING, // 主机正在发送数据
		STATE_RECVING, // 主机正在等待接收数据
		STATE_CANCELING, // 主机等待取消发送数据的回应
		STATE_CLOSING // 设备关闭状态
	}
	protected Context mContext = null; // 设备上下文
	protected CCommController mCommController = null; // 通信控制器	
    /**
     * Replaced by openDevice and by each exchangeData call. When it is null, the controller
     * callbacks post nothing.
     */
    private CommunicationCallBack mCallBack = null; // 异步回调接口
    /**
     * True only while a waitfor is pending. onParameter and onShutdown ignore the device unless it
     * is set.
     */
    private boolean mWaitFlag = false; // 同步等待与信号发射标志	
    private Object mWaitLock = new Object(); // 同步等待与发射锁
    /**
     * Set only by onParameter during the open handshake. It is cleared by closeResource, by
     * openDevice before the handshake, and by onError when no device is detected; every device
     * callback except onParameter and onShutdown is dropped while it is false.
     */
    private boolean mOpenFlag = false; // 通信设备打开状态
    /**
     * At most one timer is live: launchExchangeTimer cancels the previous one and
     * cancelExchangeTimer discards it.
     */
    private Timer mExchangeTimer = null; // 传输超时定时器
    protected AudioCommAdapter mAudioCommAdapter = null;
    // 操作堆栈，请对所有操作堆栈的数据操作加 对象锁 mWaitLock
    private List<byte[]> mMessageList = new ArrayList<byte[]>(); // Message栈	
    /**
     * Holds at most one entry, because onData clears the list before adding.
     */
    private List<byte[]> mDataList = new ArrayList<byte[]>(); // Data栈    
    /**
     * In duplex mode the callbacks accept traffic in any state except CLOSING and CLOSED. In
     * master-slave mode they follow the state machine strictly.
     */
    private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX; // 通信模式    
    private CommunicationState mCommState = CommunicationState.STATE_CLOSED; // 通信状态，对应于上面的状态机
    /**
     * Created on a new HandlerThread by each successful controller open, and set back to null by
     * closeResource.
     */
    private CallBackHandler mCallBackHandler = null; // 反馈处理器
    private HandlerThread mCallBackThread = null;
    private CalibrateParamCallback mCalibrateCallback = null;
    /**
     * Only the first non-null context is used; later calls return the existing instance and ignore
     * their argument. With no instance and a null context, it returns null.
     */
    public static synchronized AudioJackManager getInstance(Context appContext)  	
    {  
    	if(mManagerInstance != null)
    	{	
    		return mManagerInstance;
    	}
    	else
    	{
    		if(appContext != null)
    		{	
    			AudioJackManager manager = new AudioJackManager(appContext);
    			mManagerInstance = manager;
    			return manager;
    		}
    		else
    		{
    			return null;
    		}

    	}
    	  
    }
    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static synchronized AudioJackManager getInstance()
    {
    	if(mManagerInstance != null)
    	{
    		return mManagerInstance;
    	}
    	else
    	{
    		return null;
    	}
    }
    
   /**
    * Each PostMessageFor method wraps a callback and its payload in a CallBackParams and queues
    * it. handleMessage then calls the user callback on the looper's thread, not inside the
    * controller callback that holds mWaitLock.
    */
   protected class CallBackHandler extends Handler
    {
	   public static final int CALLBACK_ON_SENDOK = 1;
	   public static final int CALLBACK_ON_PROGRESS = 2;
	   public static final int CALLBACK_ON_RECEIVE = 3;
	   public static final int CALLBACK_ON_TIMEOUT = 4;
	   public static final int CALLBACK_ON_ERROR = 5;
	   /**
	    * The callback is captured when the message is posted, so changing mCallBack later does not
	    * redirect messages already queued.
	    */
	   public class CallBackParams
	   {
		   public CallBackParams(CommunicationCallBack callback)
		   {
			   this.cb = callback;
		   }
		   public CommunicationCallBack cb = null;
		   public byte[] data = null;
		   public int code = 0;
		   public String details = null;
	   }
    	public CallBackHandler( Looper looper )
        {    		
            super( looper );            
        }     
    	public void PostMessageForSendOK(CommunicationCallBack cb)
    	{
    		 CallBackParams callParam = new CallBackParams(cb);        	        	
        	 Message msg = obtainMessage(CALLBACK_ON_SENDOK, callParam);
        	 msg.sendToTarget(); 
    	}
    	public void PostMessageForProgress(byte[] message, CommunicationCallBack cb)
    	{
    		CallBackParams callParam = new CallBackParams(cb);        		
	        callParam.data = message;
	        Message msg = obtainMessage(CALLBACK_ON_PROGRESS, callParam);
	        msg.sendToTarget(); 
    	}
    	public void PostMessageForReceive(byte[] data, CommunicationCallBack cb)
    	{
    		
    			CallBackParams callParam = new CallBackParams(cb);
			 	callParam.data = data;
			 	Message msg = obtainMessage(CALLBACK_ON_RECEIVE, callParam);
			 	msg.sendToTarget(); 
    	}
    	public void PostMessageForError(int error, String errDetails, CommunicationCallBack cb)
    	{
    		CallBackParams callParam = new CallBackParams(cb);
        	callParam.code = error;
        	callParam.details = errDetails;  
        	Message msg = obtainMessage(CALLBACK_ON_ERROR, callParam);
            msg.sendToTarget(); 
    	}
    	public void PostMessageForTimeout(CommunicationCallBack cb)
    	{
    		final CallBackParams callParam = new CallBackParams(cb);      		  
			Message msg = obtainMessage(CALLBACK_ON_TIMEOUT, callParam);
			msg.sendToTarget(); 
    	}
        @Override  
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );  
            CallBackParams param = (CallBackParams) msg.obj;
            // Messages without parameters or without a callback are dropped silently.
            if(param == null)
            {
            	return;
            }
            if(param.cb == null)
            {
            	return;
            }
            switch ( msg.what ) 
            {
				case CALLBACK_ON_SENDOK:									
						param.cb.onSendOK();						
					break;
				case CALLBACK_ON_PROGRESS:						
						param.cb.onProgress(param.data);						
					break;
				case CALLBACK_ON_RECEIVE:						
						param.cb.onReceive(param.data);						
					break;
				case CALLBACK_ON_TIMEOUT:
					param.cb.onTimeout();
					break;
				case CALLBACK_ON_ERROR:
					param.cb.onError(param.code, param.details);
					break;
				default:
					break;
            }    
        }
    }
	// 同步等待函数
    protected boolean waitfor(long timeout)
    {
    	// wait releases mWaitLock, which lets the controller callbacks enter and call signalfor
    	// while openDevice or closeDevice is blocked here.
    	synchronized(mWaitLock)
    	{
    	mWaitFlag = true;
    	long lBegin = System.currentTimeMillis();
    	long lNow = lBegin;
    	do
    	{
    		try {
				mWaitLock.wait(timeout);
				lNow = System.currentTimeMillis();
				// Elapsed time counts from the first wait, but each retry waits the full timeout
				// again. With 12000 ms and an early wakeup at 5000 ms with the flag still set, the
				// next check happens at about 17000 ms and returns false.
				if(lNow - lBegin >= timeout)
				{
					// Clearing the flag on timeout makes late onParameter or onShutdown calls find
					// no waiter and return without effect.
					mWaitFlag = false;
					return false;
				}
				else if(!mWaitFlag)
				{
					return true;
				}
				else
				{
					continue;
				}				
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop keeps waiting while the flag is still set.
				e.printStackTrace();				
			}
    	}
    	while(mWaitFlag);
		return true;
    	}
    }
    // 同步信号发送函数
    protected void signalfor()
    {
    	// In this class waitfor is called only from openDevice and closeDevice, which are both
    	// synchronized on this instance, so a single notify reaches the one waiter.
    	synchronized(mWaitLock)
    	{
        	mWaitFlag = false;
        	mWaitLock.notify();
    	}
    }
    // 发送命令超时定时器
    protected void launchExchangeTimer(TimerTask task, long timeout)
    {
    	synchronized(mWaitLock)
    	{
	    	// A null task or a timeout of zero or less schedules nothing, so exchangeData with
	    	// lTimeout 0 runs with no timeout at all.
	    	if(task != null && timeout > 0)
	    	{
		    	if(mExchangeTimer != null)
		    	{
		    		mExchangeTimer.cancel();
		    	}
		    	// A new daemon Timer is built each time because a cancelled Timer cannot schedule
		    	// tasks again.
		    	mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
		    	mExchangeTimer.schedule(task, timeout);
	    	}
    	}
    }
    // 取消发送命令超时定时器
    protected void cancelExchangeTimer()
    {
    	// This is re-entrant: most callers already hold mWaitLock when they call it.
    	synchronized(mWaitLock)
    	{
	    	if(mExchangeTimer != null)
	    	{
		    	mExchangeTimer.cancel();
		    	mExchangeTimer = null;
	    	}
    	}
    }
	/**
	  * @param appContext 设备上下文
	  */	
	protected AudioJackManager(Context appContext)
	 {
		// The controller listener is not registered here; it is passed to the controller later by
		// openAJDevice.
		mContext = appContext;
		mCommController = new CCommControllerEx();
		mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);  	
    	mAudioCommAdapter.registerAdapterListener(this);
	 }	
	 protected int openAJDevice(AudioCommParam param, Context appContext, CCommController.ICommControllerListener caller)
	 {
		 // Passes this instance as the listener, so every controller event arrives in the on*
		 // methods below.
		 return mCommController.Open(param, appContext,caller, CCommController.CommProject.PRJ_COMM_F2F);
	 }

	 /**
	  * 音频设备打开函数
	  * @return 参见 AudioJackManager.ERROR_*
	 */
    @Override
    public synchronized int openDevice(String pszName, CommParameter commArgs, CommunicationCallBack cb, CommunicationMode nCommMode) 
    {   
    	// Tears down any previous session first, so an open always starts from CLOSED with no
    	// callback thread.
    	closeResource();
   	    // 首先判断设备的有效性
		if (false == isWiredHeadsetOn()) {
			return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
		}
		AudioCommParam param = null;
		if(commArgs != null)
		{
			// A null commArgs sends a null parameter to the controller's Open.
			param = commArgs.getAudioCommParam();
		}		
		int nRet = 0;

		if (0 == (nRet = openAJDevice(param, mContext, this)))
        {
        }
		else
		{
			// Open result -6 becomes ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL (-1). Every other
			// nonzero result becomes ERROR_AUDIOJACK_DEVICE_NOT_OPEN (-2).
			switch (nRet)
	        {
				// 初始化AudioTrack失败
				case -6:
					closeResource();
					return ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;					
				// 初始化AudioRecord失败
				case -5:
					closeResource();
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;					
				default:
					closeResource();
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;									
	        }			
		}
	    	synchronized(mWaitLock)
	    	{
	    	mCallBack = cb;
	    	mCommMode = nCommMode;
	    	// Clears any stale timer and the open flag, so only a fresh onParameter can mark the
	    	// link as open.
	    	cancelExchangeTimer();
	    	mOpenFlag = false;
	    	mCallBackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
	    	mCallBackThread.start();	
	    	mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());
	    	// 发送通信参数	    	
			if (0 != mCommController.SendParameter())
			{
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
			// mWaitLock is held from here until wait releases it inside waitfor. An onParameter
			// therefore cannot run before both mWaitFlag and STATE_OPENING are set.
			mCommState = CommunicationState.STATE_OPENING;
			// A timeout is only logged. Success depends on mOpenFlag, which onError can leave
			// false while still waking this wait.
			if(!waitfor(WAIT_TIMEOUT))
			{
				Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice waitfor timeout...");
			}				
			if(mOpenFlag)
			{
				mCommState = CommunicationState.STATE_IDLE;
				return 0;
			}
			else
			{
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
	    	}
    }
    
	/**
	 * Plug events are ignored; the jack is checked on demand through isWiredHeadsetOn.
	 */
	@Override
	public void onDevicePlugged() {
		
	}	
	@Override
	public void onDeviceUnplugged() {
		
	}
	 /**
	  * 数据交换函数
	  * @param pszData 待发送数据
	  * @param lTimeout 超时时间长, 单位 ms
	  * @return  参见  AudioJackManager.ERROR_*
	  */
	@Override
	public synchronized int exchangeData(List<Byte> pszData, long lTimeout, CommunicationCallBack cb) { 
		synchronized(mWaitLock)
		{
			// 判断设备是否打开
			if(!mCommController.isOpened() || !mOpenFlag)
			{
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
			//判断设备是否插入
			if(!isWiredHeadsetOn())
			{
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}
			//是否可发送数据
			if(CommunicationState.STATE_IDLE != mCommState && CommunicationMode.MODE_DUPLEX != mCommMode)
			{
				return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
			}
			//保持回调句柄
			mCallBack = cb;
			cancelExchangeTimer();	    	
		
	    	// Drops buffered replies from the previous exchange so they cannot be delivered for
	    	// this one.
	    	mDataList.clear();
	    	mMessageList.clear();
			if(0 != mCommController.SendData(StringUtil.ByteList2byteArray(pszData)))
	    	{
	    		Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
	    		return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
	    	}		
			else
			{
				// Stays SENDING until onSend confirms the frame; replies that arrive earlier are
				// buffered.
				mCommState = CommunicationState.STATE_SENDING;
			}
			// The timeout task acts only in master-slave mode while SENDING or RECVING. It flushes
			// pending output, returns to IDLE and posts onTimeout. In duplex mode the timer
			// expires with no effect.
			launchExchangeTimer(new TimerTask(){
				
				@Override
				public void run() {
					// 主从模式下，发送或接收超时
					synchronized(mWaitLock)
					{
					if(CommunicationState.STATE_RECVING == mCommState || CommunicationState.STATE_SENDING == mCommState)
					{
						if(CommunicationMode.MODE_MASTERSLAVE == mCommMode)
						{				
							// 清除数据
							mCommController.flushSending();
							mCommState = CommunicationState.STATE_IDLE;
							if(mCallBack != null && mCallBackHandler != null)
							{
								mCallBackHandler.PostMessageForTimeout(mCallBack);							
							}
						}
					}
					}
				}	    		
			}, lTimeout);
			// Returns at once; the reply, error or timeout reaches the callback later.
			return 0;	
		}
		
	}
	 /**
	  * 取消交换命令
	  * @return 参见  AudioJackManager.ERROR_*
	  */
	@Override
	public synchronized int cancelExchange() {
		synchronized(mWaitLock)
		{
			// 判断设备是否打开
			if(!mCommController.isOpened() || !mOpenFlag)
			{
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
			//判断设备是否插入
			if(!isWiredHeadsetOn())
			{
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}
			//是否正在取消
			if(CommunicationMode.MODE_DUPLEX != mCommMode && CommunicationState.STATE_CANCELING == mCommState)
			{
				return ERROR_AUDIOJACK_BE_CANCELING;
			}
			cancelExchangeTimer();
			if(mCommController.SendCancel() != 0)
			{
				Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
	    		return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
			else
			{
				mCommState = CommunicationState.STATE_CANCELING;
			}
			// If onCancel has not moved the state out of CANCELING within CANCEL_TIMEOUT,
			// master-slave reports ERROR_AUDIOJACK_CANCEL_FAIL through onError.
			launchExchangeTimer(new TimerTask(){
				
				@Override
				public void run() {
					synchronized(mWaitLock)
					{
					// 如果仍处于取消状态，则取消失败
					if(CommunicationMode.MODE_DUPLEX != mCommMode && CommunicationState.STATE_CANCELING == mCommState)
					{				
						// 清除数据
						mCommController.flushSending();
						mCommState = CommunicationState.STATE_IDLE;
						if(mCallBack != null && mCallBackHandler != null)
						{
							mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_FAIL, STR_CANCEL_FAILURE, mCallBack);							
						}
					}
					}
				}	    		
			}, CANCEL_TIMEOUT);
			return 0;	
		}
		
	}
	@Override
	public synchronized void closeDevice() {
		synchronized(mWaitLock)
		{
			// The shutdown frame is exchanged only when the controller is open, the handshake
			// succeeded and a headset is present; otherwise the method goes straight to
			// closeResource.
			if(mCommController.isOpened())
			{
				if(mOpenFlag)
				{
					cancelExchangeTimer();
					if(isWiredHeadsetOn())
					{
						mCommState = CommunicationState.STATE_CLOSING;
						// Because of short-circuit evaluation, the method waits for onShutdown
						// only if SendShutDown returned 0.
						if(mCommController.SendShutDown() == 0 && !waitfor(WAIT_TIMEOUT))
						{
							Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
						}						
					}
							
				}
			}
			closeResource();	
		}	
		
	}
	@Override
	public synchronized void closeResource() {		
		// The controller and timer are stopped before mWaitLock is taken for the state reset.
		mCommController.Close();
		cancelExchangeTimer();
		synchronized(mWaitLock)
		{
			mOpenFlag = false;
			// 清空状态
			mCommState = CommunicationState.STATE_CLOSED;			
			if(mCallBackThread != null)
	    	{
				// quit discards messages still queued on the callback thread, so callbacks posted
				// just before closing may never run.
				mCallBackThread.quit();
				// 如果不是回调线程，则阻塞直至线程退出
				if(mCallBackThread.getId() != Thread.currentThread().getId())
				{
					try {
						mCallBackThread.join(SLEEP_TIME_JOIN_THREADEXIT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mCallBackThread = null;
				mCallBackHandler = null;		
	    	}
		}
	}
    public synchronized void closeAudioResource() {

        closeResource();

    }

	@Override
	public synchronized int openDevice(String pszName,
			CommunicationCallBack cb, CommunicationMode commMode) {

		// Opens with a null parameter, which openDevice forwards to the controller as a null
		// AudioCommParam.
		return openDevice(pszName,null,cb,commMode);
	}
	@Override
	public int openDeviceWithSetpin(String pszName, String strPinCode,
			CommunicationCallBack cb) {

		return 0;
	}	

	@Override
	public void onSend(byte type) {
		synchronized(mWaitLock)
		{
			if(!mOpenFlag)
			{
				return;
			}			
			// 数据发送确认
			if(type == 68)
			{
				//如果处于发送命令命令，且收到回应
				// 恢复状态机进入等待接收命令
				if(CommunicationState.STATE_SENDING == mCommState 
					|| (CommunicationMode.MODE_DUPLEX == mCommMode 
					&& CommunicationState.STATE_CLOSING != mCommState 
					&& CommunicationState.STATE_CLOSED != mCommState))
				{
					// The state moves to RECVING even with a null callback. In that case the
					// buffers stay until the next exchangeData clears them.
					mCommState = CommunicationState.STATE_RECVING;
					if(mCallBack != null)
	    			{
						Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");
						if(mCallBackHandler != null)
						{
							mCallBackHandler.PostMessageForSendOK(mCallBack);						
						}
						// 如果消息栈中有消息，全部答复给上层，并清空消息。
						if(mMessageList.size() > 0)
						{
							Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onProgress = " + mMessageList.size());
							if(mCallBackHandler != null)
							{	
								for(int i = 0; i < mMessageList.size(); i ++)
								{
									// Buffered messages are posted after onSendOK, in the order
									// they arrived, so the caller sees send, progress and then the
									// reply.
									mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mCallBack);								}
							}
							mMessageList.clear();							
						}
						// 如果数据栈中有数据，获取最后一条数据答复给上层，并清空栈中数据
						if(mDataList.size() > 0)
						{
							// A reply that came before the confirmation completes the exchange
							// here: the timer stops, the state returns to IDLE and the latest
							// buffered data is posted.
							cancelExchangeTimer();
							mCommState = CommunicationState.STATE_IDLE;
							Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onReceive = " + mDataList.size());
							if(mCallBackHandler != null)
							{
								mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size() - 1), mCallBack);								
							}
							mDataList.clear();
						}																
	    			}
				}
			}
		}
	}

	@Override
	public void onParameter(byte[] data) {
		synchronized(mWaitLock)
		{
			// Accepted only while openDevice is waiting in OPENING. A reply after the wait timed
			// out finds mWaitFlag false and is ignored.
			if(!mWaitFlag || CommunicationState.STATE_OPENING != mCommState)
			{
				return;
			}
			cancelExchangeTimer();
			mOpenFlag = true;
			Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");
			// 唤醒开机等待
			signalfor();
		}
	}

	@Override
	public void onData(byte[] data) {
		
		synchronized(mWaitLock)
		{
			if(!mOpenFlag)
			{
				return;
			}			
			// 如果处于接收状态，或处于双工模式且未关闭，则返回结果
			if(CommunicationState.STATE_RECVING == mCommState 
				|| (CommunicationMode.MODE_DUPLEX == mCommMode 
				&& CommunicationState.STATE_CLOSING != mCommState 
				&& CommunicationState.STATE_CLOSED != mCommState))
			{
				cancelExchangeTimer();
				// A reply completes the exchange, so the timeout task is stopped before it can
				// post onTimeout.
				mCommState = CommunicationState.STATE_IDLE;
				// 如果通信控制块已申请，则返回结果
				if(mCallBack != null)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + data.length);
					if(mCallBackHandler != null)
					{
						mCallBackHandler.PostMessageForReceive(data, mCallBack);						
					}									
				}	
				return;
			}
			// 如果处于发送状态，则保存。
			else if(CommunicationState.STATE_SENDING == mCommState)
			{
				//保存到数据栈，直到状态切换为接收状态
				mDataList.clear();
				mDataList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv data,then add to dataList");
			}			

		}
	}

	@Override
	public void onCancel(byte[] data) {
		synchronized(mWaitLock)
		{
			if(!mOpenFlag)
			{
				return;
			}			
			// A successful cancel returns to IDLE and is reported as onError with
			// ERROR_AUDIOJACK_CANCEL_SUCCESS.
			if(CommunicationState.STATE_CANCELING == mCommState
				|| (CommunicationMode.MODE_DUPLEX == mCommMode
				&& CommunicationState.STATE_CLOSING != mCommState
				&& CommunicationState.STATE_CLOSED != mCommState))
			{
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_IDLE;
				if(mCallBack != null)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");
					if(mCallBackHandler != null)
					{
						mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_SUCCESS, STR_CANCEL_SUCCESS, mCallBack);							
					}
				}
			}
		}
	}

	@Override
	public void onShutdown(byte[] data) {
		synchronized(mWaitLock)
		{
			// 如果没有正在等待唤醒，或者没有处于关机状态，则不处理
			if(!mWaitFlag || CommunicationState.STATE_CLOSING != mCommState)
			{
				return;
			}
			cancelExchangeTimer();
			// 否则，唤醒
			mCommState = CommunicationState.STATE_CLOSED;
			Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");
			signalfor();
		}		
	}

	@Override
	public void onMessage(byte[] data) {
		synchronized(mWaitLock)
		{
			if(!mOpenFlag)
			{
				return;
			}			
			// 如果处于接收状态，或处于双工模式且未关闭，则返回消息
			if(CommunicationState.STATE_RECVING == mCommState
				|| (CommunicationMode.MODE_DUPLEX == mCommMode
				&& CommunicationState.STATE_CLOSING != mCommState
				&& CommunicationState.STATE_CLOSED != mCommState))
			{
				// 如果通信控制块已申请，则返回结果
				if(mCallBack != null)
				{
					if(mCallBackHandler != null)
					{
						mCallBackHandler.PostMessageForProgress(data, mCallBack);						
					}
					
				}	
				return;
			}
			// 如果处于发送状态，则保存。
			else if(CommunicationState.STATE_SENDING == mCommState )
			{
				//保存到消息栈，直到状态切换为接收状态
				mMessageList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv message,then add to messageList = " + mMessageList.size());
			}			

		}
	}

	@Override
	public void onError(int code, String details) {
		synchronized(mWaitLock)
		{
			int errCode = ERROR_AUDIOJACK_UNKNOW_ERROR;
			// Controller codes are translated to this class's codes. -11 returns at once without
			// signalling a waiter, and unlisted codes become ERROR_AUDIOJACK_UNKNOW_ERROR (8).
			switch(code)
			{
				case -11:
					return;
				case -10:
					errCode = ERROR_AUDIOJACK_NODEVICEDETECT;
					break;
				case -9:
					errCode = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
					break;
				case -6:
					errCode = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
					break;
				case -5:
					errCode = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
					break;
				case -4:
					errCode = ERROR_AUDIOJACK_READ_DATA_ERROR;
					break;
				case -3:
					errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
					break;
				case -2:
					errCode = ERROR_AUDIOJACK_TIMEOUT;
					break;
				case -1:
					errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
					break;
				default:
					break;
			}
			if(!mOpenFlag)
			{
				// 如果通信线程已经关闭
			}
			else
			{
				
				if(ERROR_AUDIOJACK_NODEVICEDETECT == errCode)
				{
					// Losing the device clears the open flag, so later exchangeData and
					// cancelExchange calls return ERROR_AUDIOJACK_DEVICE_NOT_OPEN until the device
					// is reopened.
					mOpenFlag = false;
				}
				// 如果处于接收、发送状态，则返回错误
				if(CommunicationState.STATE_RECVING == mCommState 
						|| CommunicationState.STATE_SENDING == mCommState
						|| (CommunicationState.STATE_CANCELING == mCommState && CommunicationMode.MODE_MASTERSLAVE == mCommMode)
						|| (CommunicationMode.MODE_DUPLEX == mCommMode
						&& CommunicationState.STATE_CLOSING != mCommState
						&& CommunicationState.STATE_CLOSED != mCommState))		
				{
					cancelExchangeTimer();
					mCommState = CommunicationState.STATE_IDLE;
					// 如果通信控制块已申请，则返回结果
					if(mCallBack != null)
					{
						Logger.shareInstance().writeLog(LOG_FILENAME, "onError : onError [" + errCode + "] " + details);
						if(mCallBackHandler != null)
						{
							mCallBackHandler.PostMessageForError(errCode, details, mCallBack);														
						}										
					}	
				}				
			}
			// Every error that gets this far wakes a pending waitfor. During opening this ends the
			// wait early, and openDevice returns ERROR_AUDIOJACK_SHAKE_FAIL because mOpenFlag is
			// still false.
			signalfor();
		}		
	}

	@Override
	public synchronized boolean calibrateCommParameter(String strName,
			CalibrateParamCallback cpcb) {
		// A null callback is rejected before the adapter starts; otherwise the adapter's start
		// result is returned.
		if(cpcb == null)
		{
			return false;
		}
		mCalibrateCallback = cpcb;
		return mAudioCommAdapter.startAdapt();
	}

	@Override
	public synchronized void stopCalibrate() {
		mAudioCommAdapter.stopAdapt();
		
	}

	@Override
	public void onProgress(double percentage) {
		// These relays lock on this instance, so they wait while a synchronized method such as
		// openDevice is blocked in waitfor, for up to WAIT_TIMEOUT.
		synchronized(this)
		{
			if(mCalibrateCallback != null)
			{
				mCalibrateCallback.onProgress(percentage);
			}
		}
	}

	@Override
	public void onInformation(String inf, AudioCommParam adapt) {
		synchronized(this)
		{
			if(mCalibrateCallback != null)
			{
				mCalibrateCallback.onInformation(inf);
			}
		}
		
	}

	@Override
	public void onComplete(int result, AudioCommParam adapt) {
		synchronized(this)
		{
			if(mCalibrateCallback != null)
			{
				// Wraps the adapted settings as an audio-jack CommParameter, which can be passed
				// back to openDevice as commArgs.
				mCalibrateCallback.onComplete(result, new CommParameter(adapt, CommParameter.CommParamType.TYPE_AUDIOJACK));
			}
		}
	}
	public synchronized ICommDebug getDebugCtrl() {
		// Returns the shared Logger instance that also receives this class's log lines.
		return Logger.shareInstance();
	}
	@Override
    public synchronized int openDevice(String pszName) {
       
        // Opens in master-slave mode with default parameters and no callback, so asynchronous
        // results are not delivered until an exchangeData call supplies one.
        return openDevice(pszName, (CommParameter)null);
    }

    @Override
    public synchronized int exchangeData(List<Byte> pszData, long lTimeout) {
        
        // Reuses the callback from the last open or exchange, which may be null.
        return exchangeData(pszData, lTimeout, mCallBack);
    }

    @Override
    public int openDevice(String pszName, CommParameter commArgs) {
       
        return openDevice(pszName, commArgs , null, CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String pszDeviceName,
            CommunicationCallBack commCallBack) {
       
        // Duplex mode with default parameters.
        return openDevice(pszDeviceName , null , commCallBack , CommunicationMode.MODE_DUPLEX );
    }

    @Override
    public void downLoad(String path, DownloadCallback dlCB) {
    }

	@Override
	public synchronized boolean isConnected() {
		synchronized(mWaitLock)
		{
			// 判断设备是否打开
			if(!mCommController.isOpened() || !mOpenFlag)
			{
				return false;
			}
			//判断设备是否插入
			return isWiredHeadsetOn();
		}		
	}
	protected boolean isWiredHeadsetOn()
	{
		if(mContext != null){
			// Reads the jack state from AudioManager on each call; opening, exchanging, cancelling
			// and isConnected all depend on it.
			return ((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
		}
		else
		{
			return false;
		}	
	}

	@Override
	public int openDeviceWithSetpin(String pszName, String strPinCode,
			CommunicationCallBack cb, CommunicationMode commMode) {

		return 0;
	}

	@Override
	public void breakOpenProcess() {
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
	}

	@Override
	public void cancelDownload() {
	}

}
