package com.landicorp.emv.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Runs the ACK/NAK frame protocol over the Bluetooth link. All protocol state changes happen on
 * the control thread in response to handler messages. Device states used below are 0 unknown, 1
 * disconnected, 2 connected, 3 sending, 4 receiving, 5 waiting for the cancel ACK and 6 waiting
 * for the shutdown ACK. Frame types are 65 ACK, 78 NAK, 68 data, 77 message, 80 parameters, 67
 * cancel and 83 shutdown.
 */
public class BluetoothManager extends CommunicationManagerBase {
	private static Context mContext;
	/**
	 * Guards the protocol state shared by the control thread and the ACK timer task. Every path
	 * through the control handler releases it exactly once. A branch that must block or call out
	 * unlocks and relocks, so the single unlock at the end of that branch still balances.
	 */
	private Lock mSendingLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mShutDownCondition = null;
	private int mCancelCount = 0;
	private int mShutDownCount = 0;
	/**
	 * Time to wait for an ACK, in milliseconds. The cancel and shutdown retries set it back to
	 * 1000.
	 */
	private long mAckTimeout = 1000L;
	private CommunicationCallBack mCallback = null;
	private HandlerThread broadcastThreadConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;
	private boolean lrcError = false;
	private boolean lastStateIsConnected = false;
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	private CtrlThread mCtrlThread = null;
	/**
	 * Static, so it is shared by every instance. It is nulled on disconnect, and from then on the
	 * ACK timer task posts nothing.
	 */
	private static Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	/**
	 * Counts resends after a NAK or a timeout. It is cleared on a correct ACK.
	 */
	private int repeatCount = 0;
	/**
	 * Counts resends after an ACK with the wrong frame number. It is cleared on a correct ACK.
	 */
	private int repeatCount_wrongACK = 0;
	private ConditionVariable mSendFrameBlockConditione = null;
	private CommData commdata = null;
	// outside the 16-bit frame number range, so no received frame matches at first
	private int mRcvDataFrameNumNow = 75536;
	/**
	 * Number of the last data frame passed on. A data frame that arrives again with this number is
	 * a repeat whose ACK was lost, so it is ACKed again but not delivered.
	 */
	private int mRcvDataFrameNumLast = 75536;
	private String identifiers = null;
	/**
	 * Set after a reconnect that resent the pending frame. While it is set, a send timeout takes
	 * the reconnectSendRepeatCount path instead of the normal resend path.
	 */
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;
	private long mTransferTimeStart = 0L;
	private int commMode = -1;
	private boolean isExchanging = false;
	private boolean isDataTimeout = false;
	/**
	 * Unpacker state. It is changed here only inside unpackObjectLock_data.
	 */
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<>();
	private ArrayList<Byte> dataList = new ArrayList<>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private Object reconnectObjectLock = new Object();
	private static final byte STX = 2;
	private int mDeviceState_temp = -1;
	/**
	 * Wakes the download waiter. mDownloadState must be set before open() so the waiter reads the
	 * outcome.
	 */
	private ConditionVariable mDownLoadCondition = new ConditionVariable();
	/**
	 * Grows when a download data frame is longer than the buffer; downloadRcvLen gives the valid
	 * length.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	};

	/**
	 * States of the byte-by-byte frame unpacker. A format error resets it to STX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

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
														dlCallback.onDownloadError(-8);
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
													dlCallback.onDownloadError(-8);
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
												dlCallback.onDownloadError(-9);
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
												dlCallback.onDownloadError(-9);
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
												dlCallback.onDownloadError(-10);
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
													dlCallback.onDownloadError(-10);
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
													dlCallback.onDownloadError(-11);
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
													dlCallback.onDownloadError(-11);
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
													dlCallback.onDownloadError(-11);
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
												dlCallback.onDownloadError(-11);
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
											dlCallback.onDownloadError(-100);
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
												dlCallback.onDownloadError(-10);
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
}
