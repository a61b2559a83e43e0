package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * <p>
 * Comm Module's center of hub, provides control interface to Commer.
 * </p>
 * 
 */
public class CCommController {

	// ////////////////////////////////////////////////////////////////////////////////
	// Public definitions start
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * CommController listener.
	 * </p>
	 * 
	 */
	public interface ICommControllerListener{
		/**
		 * Send complete (listen)
		 * @param packType Send package type
		 */
		public void onSend(byte packType);

		/**
		 * Received parameter package (listen)
		 * @param recvDeviceParamData device model and max frame len，can be null
		 */
		public void onParameter(byte[] recvDeviceParamData);

		/**
		 * Received data package (listen)
		 * @param recvData Data area of the frame, should not be null
		 */
		public void onData(byte[] recvData);

		/**
		 * Received Cancel package (listen)
		 * @param params param field in Cacel package. may be null
		 */
		public void onCancel(byte[] params);

		/**
		 * Recieved ShutDown package (listen)
		 * @param deviceModel device model，sent by Merchine, may be null
		 */
		public void onShutdown(byte[] deviceModel);

		/**
		 * Recieved MSG Type package (listen)
		 * @param data Data carrying in message, might be null
		 */
		public void onMessage(byte[] data);

		/**
		 * The comm fails. (listener)
		 * @param failCode fail code
		 * @param failInfo fail info
		 */
		public void onError(int failCode,String failInfo);

		/**
		 * Detected device pulled in (listen, after calling the Open method, need to call the isDevicePresent method first to see if there is any device, it can receive the callback only when plugged in.)
		 */
		public void onDevicePlugged();

		/**
		 * 监听手机拔出 (listen)
		 */
		public void onDeviceUnplugged();
	}

	/**
	 * <p>
	 * Current state of CommController.
	 * </p>
	 * 
	 */
	public enum CTRL_STATE{
		STATE_SENDING,	//waiting
			
		STATE_IDLE,		//idle 
	
		STATE_CLOSE		//not open
	}

	/**
	 * <p>
	 * Communication project whose settings are used.
	 * </p>
	 */
	public enum CommProject{
		PRJ_COMM_F2F,
		PRJ_COMM_MH
	}
		
	// Fail code starts
	/**
	 * Success
	 */
	public static final int ERROR_SUCCESS						= 0;
	/**
	 * Send (and reception from the machine confirm ), fail, retry again?
	 */
	public static final int ERROR_CTRL_SEND_DATA_FAIL			= -1;
	/**
	 * Send（and reception from the machine confirm ),timeout, retry again?
	 */
	public static final int ERROR_CTRL_SEND_DATA_TIMEOUT		= -2;
	/**
	 * Audio transmitter write failed, whether outgoing calls, etc.
	 */
	public static final int ERROR_CTRL_AUDIOTRACK_WRITE			= -3;
	/**
	 * Audio Receiver reads failed, whether outgoing calls, etc.
	 */
	public static final int ERROR_CTRL_AUDIORECORD_READ			= -4;
	/**
	 * Audio Recevier Initializtion Failed, whethere using by other third party.
	 */
	public static final int ERROR_CTRL_AUDIORECORD_INIT			= -5;
	/**
	 * Audio Sender Initializtion Failed, whethere using by other third party.
	 */
	public static final int ERROR_CTRL_AUDIOTRACK_INIT			= -6;
	/**
	 * Illegal communication function when controller is not opened.
	 */
	public static final int ERROR_CTRL_UNOPEN					= -7;
	/**
	 * Invalid package types or operation that call for unsupported.
	 */
	public static final int ERROR_CTRL_ILLEGALARGUMENTS			= -8;
	/**
	 * Lost permission for keeping Audio, whether being listened to by the third-party.
	 */
	public static final int ERROR_CTRL_LOSSAUDIOFOCUS			= -9;
	/**
	 * Non machine pluged detected.
	 */
	public static final int ERROR_CTRL_NODEVICEDETECTED			= -10;
	/**
	 * Receiving data unpack failed.
	 */
	public static final int ERROR_CTRL_UNPACK					= -11;
	
	/**
	 * Unknown error.
	 */
	public static final int ERROR_CTRL_UNKNOWE					= -3000;
	// Fail code ends

	// Error info string starts
	/**
	 * Starting or initialling audio track fail.
	 */
	protected static final String STR_ERROR_AUDIOTRACK_INIT		= "Initial or start AudioTrack occur error.";
	/**
	 * Starting or initialling audio record fail.
	 */
	protected static final String STR_ERROR_AUDIORECORD_INIT		= "Initial or start AudioRecord occur error.";
	/**
	 * Audio record read fail.
	 */
	protected static final String STR_ERROR_AUDIORECORD_READ		= "AudioRecord record data fail.";
	/**
	 * Audio write fail.
	 */
	protected static final String STR_ERROR_AUDIOTRACK_WRITE		= "AudioTrack write data fail.";
	/**
	 * Sub-packet can't be correctly responded to by the machine during sending.
	 */
	protected static final String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT	= "Wait ack of sended sub data timeout.";
	/**
	 * Sub-packet responded by the machine can't be correctly parsed during sending.
	 */
	protected static final String STR_ERROR_SEND_DEAL_ACK_ERROR		= "Deal with ACK of sended sub data wrong.";
	/**
	 * No device detected.
	 */
	protected static final String STR_ERROR_NODEVICEDETECTED		= "No device detected.";
	/**
	 * Lost keeping audio.
	 */
	protected static final String STR_ERROR_LOSSAUDIOFOCUS			= "Can't keep holding the AudioFocus.";
	/**
	 * Receiving data unpack failed.
	 */
	protected static final String STR_ERROR_UNPACK					= "Unpack data failure.";
	/**
	 * Unknown error logs
	 */
	protected static final String STR_ERROR_UNKNOW					= "Unknow error.";
	// Error info string ends
	
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Public definitions end
	// ////////////////////////////////////////////////////////////////////////////////
	
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Protected definitions start
	// ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Single thread closing time, time to wait for joining the blocking thread, in ms.
	 */
	protected static final int SLEEP_TIME_JOIN_THREADEXIT		= 10000;
	
	/**
	 * Running states.
	 */
	protected boolean	mHaveOpened			= false;
	
	/**
	 * AudioSystemManager management object for serivcing usage of audio system.
	 */
	protected AudioManager mAudioManager	= null;
	
	/**
	 * Event passout handler for serving passing the comm states.
	 */
	protected Handler mListenHandler 		= null;
	// Listening threads.
	protected HandlerThread mListenThread	= null;
	// Event passout listenter.
	protected ICommControllerListener mListener	= null;
	// context when owns
	protected Context mContext = null;
	
	/**
	 * Audio play/Recording Settings
	 */
	protected CSetting mSetting = null;
	
	/**
	 * Message Routing Queue.
	 */
	protected Handler mRoutiHandler = null;
	
	// Play thread
	protected PlayThread	mPlayThread		= null;
	// Decode thread
	protected DecodeThread	mDecodeThread	= null;
	
	// Sending thread
	protected HandlerThread	mSendThread			= null;
	// Sending event triggering threads.
	protected SendHandler 	mSendHandler		= null;
	
	// Commuincation writes back thread
	protected RecvThread	mRecvThread			= null;
	// Queue of comm writes back
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	
	// Protected object of listener
	protected Object	mListenerProtectLock	= new Object();
	
	//Constants
	private static final String LOG_FILENAME	= "I-CCommController.txt";
	// ////////////////////////////////////////////////////////////////////////////////
	// Protected definitions end
	// ////////////////////////////////////////////////////////////////////////////////
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Protected method start
	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * Whether open or not?
	 * @return true means open, false means not
	 */
	public synchronized boolean isOpened() {
		return mHaveOpened;
	}
	
	
	/**
	 * This runs on the main looper. Only audio initialisation failures are passed on to the
	 * listener, as onError delivered on the listen thread.
	 */
	protected class CCtrlRoutineHandler extends CRoutineHandler{
		public CCtrlRoutineHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch(msg.what){	
			case 0: // play write complete
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
				// 65 = ACK, 78 = NAK, -1 = no package
				if(msg.arg1 != -1 && msg.arg1 != 65 && msg.arg1 != 78){
					Logger.shareInstance().writeLog(LOG_FILENAME,"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
				}
				break;
				
			case -1: // play write fail
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				if(msg.arg1 != -1){
					int pktype	= msg.arg1;
					int pkindex	= msg.arg2;
					switch(pktype){
					case 65:
					case 78:
						return;
					default:
						break;
					}
					mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_WRITE_FAIL, pktype, pkindex, null));
				}
				break;
				
			case -2: // record init fail
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"+STR_ERROR_AUDIORECORD_INIT);
				{
					// Report the audio record initialisation failure to the listener.
					Message lsn = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
														ERROR_CTRL_AUDIORECORD_INIT, 0,
														STR_ERROR_AUDIORECORD_INIT);
					lsn.sendToTarget();
				}
				break;
			case -4: // play init fail
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"+STR_ERROR_AUDIOTRACK_INIT);
				{
					// Report the audio track initialisation failure to the listener.
					Message lsn = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
														ERROR_CTRL_AUDIOTRACK_INIT, 0,
														STR_ERROR_AUDIOTRACK_INIT);
					lsn.sendToTarget();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * <p>
	 * Listener-Observer callback handler.
	 * </p>
	 */
	protected class ListenHandler extends Handler{
		// message type，startting at zero
		public static final int LISTEN_CALLBACK_ONSEND			= 0;
		public static final int LISTEN_CALLBACK_ONPARAMETER		= 1;
		public static final int LISTEN_CALLBACK_ONDATA			= 2;
		public static final int LISTEN_CALLBACK_ONCANCEL		= 3;
		public static final int LISTEN_CALLBACK_ONSHUTDOWN		= 4;
		public static final int LISTEN_CALLBACK_ONMESSAGE		= 5;
		public static final int LISTEN_CALLBACK_ONERROR			= 6;
		public static final int LISTEN_CALLBACK_DEVICEPLUGGED	= 7;
		public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED	= 8;
		
		public ListenHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			ICommControllerListener l = null;
			// The listener and the open state are read under the lock, but the callback runs
			// outside it. A listener can therefore call into the controller without holding
			// mListenerProtectLock. Messages that arrive after Close, or after release cleared the
			// listener, are dropped.
			synchronized(mListenerProtectLock){
				if(mListener == null){
					// if listener is null, return
					return;
				}
				if(mHaveOpened == false){
					// if unopened, return
					return;
				}
				l = mListener;
			}
			if(l == null){
				// if listener is null, return
				return;
			}
			switch(msg.what){
			// these carry data
			case LISTEN_CALLBACK_ONPARAMETER:
				{
					// A null payload becomes an empty array, so data callbacks never receive null
					// from here.
					byte[] data = (byte[])((msg.obj==null)?(new byte[0]):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onParameter - "+data.length+" "+data);
					l.onParameter(data);
				}
				break;
			case LISTEN_CALLBACK_ONDATA:
				{
					byte[] data = (byte[])((msg.obj==null)?(new byte[0]):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onData - "+data.length+" "+data);
					l.onData(data);
				}
				break;
			case LISTEN_CALLBACK_ONCANCEL:
				{
					byte[] data = (byte[])((msg.obj==null)?(new byte[0]):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onCancel - "+data.length+" "+data);
					l.onCancel(data);
				}
				break;
			case LISTEN_CALLBACK_ONSHUTDOWN:
				{
					byte[] data = (byte[])((msg.obj==null)?(new byte[0]):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onShutDown - "+data.length+" "+data);
					l.onShutdown(data);
				}
				break;
			case LISTEN_CALLBACK_ONMESSAGE:
				{
					byte[] data = (byte[])((msg.obj==null)?(new byte[0]):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onMessage - "+data.length+" "+data);
					l.onMessage(data);
				}
				break;
			case LISTEN_CALLBACK_ONERROR:
				{
					// An error message without text gets STR_ERROR_UNKNOW; arg1 carries the fail
					// code.
					String data = (String)((msg.obj==null)?(new String(STR_ERROR_UNKNOW)):msg.obj);
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onError - "+data);
					l.onError(msg.arg1,data);
				}
				break;
			case LISTEN_CALLBACK_ONSEND:
				{
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onSend - ");
					// arg1 carries the type of the package that was sent.
					l.onSend((byte)msg.arg1);
				}
				break;
			case LISTEN_CALLBACK_DEVICEPLUGGED:
				{
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - devicePlugged");
					l.onDevicePlugged();
				}
				break;
			case LISTEN_CALLBACK_DEVICEUNPLUGGED:
				{
					Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - deviceUnplugged");
					l.onDeviceUnplugged();
				}
				break;
			}
		}
	}
	
	
	/**
	 * Handles send requests: plays each sub-package and waits for the device's answer.
	 */
	protected class SendHandler extends Handler{
		private boolean mExit			= false;
		private short mPackNum			= 0;
		private static final int ACK_WAIT_TIME = 2000; //Extra wait for an answer after playing, in ms
		private static final int SEND_RETRY_TIMES = 3; //Send three times, if not yet, it is deemed a failure
		private int mSendRetryTimes = SEND_RETRY_TIMES; //Enable retry just as the flag;
		private static final short PACK_NUM_ADD		= 8;
		//Protocol Judgement Tools
		private PackageTool mPackTool = new PackageTool();
		private IToolPack mToolPack = mPackTool;
		private IToolPackContext mToolContext = mPackTool;
		
		public void enableRetry(boolean retry) {
			if(retry) {
				mSendRetryTimes = SEND_RETRY_TIMES;
			} else {
				mSendRetryTimes = 0;
			}
		}
		public SendHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Ask Handler exit
		 */
		public void Exit(){
			mExit = true;
			this.getLooper().getThread().interrupt();
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,-1,-1,null));
			Logger.shareInstance().writeLog(LOG_FILENAME,"curThreadID = "+ this.getLooper().getThread().getId()+ " name:"+this.getLooper().getThread().getName());
		}
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// After Exit, every queued request is discarded unhandled.
			if(mExit){
				Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mExit is true,return and loss all msgs");
				return; // exit msg queue
			}
			short[] sdt = null;
			byte[] data = (byte[])msg.obj;
			byte pktype = 0;
			byte[] rpdt = null;
			switch(msg.what){
			case 67: // Cancel
			case 68: // Data
			case 80: // Parameter
			case 83: // Shutdown
				{
					int retryCount = 0;

					int sendingPackCount = 0;
					// Pack the package type
					pktype = (byte)msg.what;
					// Set the request attribute
					mToolContext.ResetContext();
					// Pack size from the settings.
					mToolContext.SetPackSize(mSetting.getFrameMaxLength());									
					// Set package number, it's costom to continue providing one.
					mToolContext.SetPackNum(mPackNum);
					// Sub-package
					sendingPackCount = mToolPack.PackData(pktype, data);
					// Auto add 8 as the next package number
					mPackNum = (short)(mToolContext.GetPackNum()+PACK_NUM_ADD);
	
					// First judge whether there is a connection before sending sub-package
					if(checkDeviceExist() == false){
						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - Ready send but isDevicePresent = false,return");
						return;
					}

					//clear notify Queue
					{
						Logger.shareInstance().writeLog(LOG_FILENAME,"ready clear NotifyQueue.");
						// This is cleared as each request starts, so an answer left over from an
						// earlier request is not taken as a reply to this one. The same goes for
						// the REQ_EXIT that flushForSend pushed before this request was queued.
						mHandoutNotifyQueue.clear();
						Logger.shareInstance().writeLog(LOG_FILENAME,"clear NotifyQueue complete.");
					}
					
					int index = 0;
					int packAckTimeout = 0;

					while(index < sendingPackCount){
						retryCount	= 0;
						sdt = mPlayThread.EncodeData(mToolPack.GetPackByIndex(index).getPackData());
						// Each attempt waits for the play time of this sub-package plus 2000 ms. A
						// sub-package that plays for 500 ms waits up to 2500 ms for its answer.
						packAckTimeout = mPlayThread.PlayTime(sdt)+ACK_WAIT_TIME;
						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - sub frame data ["+index+"]:"+StringUtil.byte2HexStr(mToolPack.GetPackByIndex(index).getPackData(), true));

						do{
							
							// First set music volume to max
							initSysMediaVolumn();
							// Assure there is connection between sending each sub-package
							if(checkDeviceExist() == false){
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - Sending but isDevicePresent = false,return");
								return;
							}
							// Play
							Logger.shareInstance().writeLog(LOG_FILENAME,"ready play ["+index+"]"+mToolPack.GetPackByIndex(index));
							mPlayThread.Play(sdt,pktype,mToolPack.GetPackByIndex(index).getFrameNumber());
							Logger.shareInstance().writeLog(LOG_FILENAME,"play ok to queue");
							// ACK and NAK are not answered
							if(pktype == 65 || pktype == 78){
								break;
							}
							// Retrieve response messages of the machine from recoreder
							HandoutNotify hrd = mHandoutNotifyQueue.decrease(packAckTimeout);
							// Exit request, terminates
							if(mExit){
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mExit is true,return");
								return;
							}
							if(hrd != null){
								if(hrd.GetRequest() == HandoutNotify.REQ_EXIT){
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_EXIT");
									return;
								}else if(hrd.GetRequest() == HandoutNotify.REQ_SUCC){
									// Data package: answered by ACK, or by D/M for the last sub-package
									if(pktype == 68){
										// Receive back ACK from receiver, this module doesn't care about contents of sub-package records.
										if(hrd.GetPackType() == 65 && hrd.GetPackNum() == (short)(mToolPack.GetPackByIndex(index).getFrameNumber()+1)){
											Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
											break; // jump out of Do-While cycle
										}else if((hrd.GetPackType()==68 || hrd.GetPackType()==77)
														&&(sendingPackCount - index)<=1){
											Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv D/M "+hrd.GetPackType());
											break;
										}
									}else{
										// Other requests are answered by a package of the same type.
										if(pktype == hrd.GetPackType()){
											// rpdt keeps the answer's data for the callback after
											// the loop; it may be null.
											rpdt = hrd.GetPackData();
											//jump out of the cycle
											Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv "+pktype);
											break;
										}
									}
								}else if(hrd.GetRequest() == HandoutNotify.REQ_WRITE_FAIL){
									// Since AudioTrack uses streaming model, an exception indicates an exception in the flow.
									{
										Message lsn = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
																			ERROR_CTRL_AUDIOTRACK_WRITE, 0,
																			STR_ERROR_AUDIOTRACK_WRITE);
										lsn.sendToTarget();
									}
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
									return;
								}else{
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.FAIL");
								}
							}else{
								if(mExit){
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
									return;
								}
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
							}
							// Resend
							retryCount++;
							// Give up once it exceeds the maxRetryTimes
							if(retryCount > mSendRetryTimes){
								if(hrd == null){
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend max times - timeout");
									Message lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
																				ERROR_CTRL_SEND_DATA_TIMEOUT, 0,
																				STR_ERROR_SEND_WAIT_ACK_TIIMEOUT);
									lhm.sendToTarget();
								}else{
									Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend max times - ACK ERROR");
									Message lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
																				ERROR_CTRL_SEND_DATA_FAIL, 0,
																				STR_ERROR_SEND_DEAL_ACK_ERROR);
									lhm.sendToTarget();
								}
								return;
							}else{
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend - "+retryCount);
							}
						}while(true);
						index++;
					}
					// All sending succeed, and send whatsend listenHandler
					Message lhmos = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONSEND, 
																	pktype, 0);
					lhmos.sendToTarget();
					// call listener
					{
						int what = 0;
						switch(pktype){
						case 67:
							what = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
							break;							
						case 80:
							what = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
							break;
						case 83:
							what = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
							break;
						default:
							return;
						}
						Message lhm = mListenHandler.obtainMessage(what, 
																	rpdt);
						lhm.sendToTarget();

						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - send to ListenHandler - "+what);
					}
				}
				break;
			default:
				// Unsupported type, ignore
				return;
			}
		}
	}
	/**
	 * Notification handed from the receiving thread to the sending handler.
	 */
	protected class HandoutNotify{
		public static final int REQ_SUCC		= 0;
		public static final int REQ_WRITE_FAIL	= 1;
		public static final int REQ_READ_FAIL	= 2;
		public static final int REQ_EXIT		= 3;
		
		public static final int PARAM_INVALID	= -1;
		
		private int mPackNum	= 0;
		private int mPackType	= 0;
		private int mRequest	= REQ_EXIT;
		private byte[] mData	= null;
		
		/**
		 * <p>
		 * Constructor of handler notification.
		 * </p>
		 * @param req Type of request handler
		 * @param packType Package type
		 * @param packNum Package sequence number
		 * @param data Effective data in the package.
		 */
		public HandoutNotify(int req,int packType, int packNum,byte[] data) {
			mRequest		= req;
			mPackType		= packType;
			mPackNum		= packNum;
			mData			= data;
		}
		
		/**
		 * <p>
		 * Get package sequence number of write-back package.
		 * </p>
		 * @return Package sequence number.
		 */
		public int GetPackNum(){
			return mPackNum;
		}
		
		/**
		 * <p>
		 * Get effective data of write-back package.
		 * </p>
		 * @return Effective data of the package.
		 */
		public byte[] GetPackData(){
			return mData;
		}
		
		/**
		 * <p>
		 * Get request type of write-back package.
		 * </p>
		 * @return write-back package request type.
		 */
		public int GetRequest(){
			return mRequest;
		}
		
		/**
		 * <p>
		 * Get package type of write-back package.
		 * </p>
		 * @return Package Type of the write-back package.
		 */
		public int GetPackType(){
			return mPackType;
		}
	}
	/**
	 * <p>
	 * Thread that receives decoded packages and hands them out.
	 * </p>
	 **/
	protected class RecvThread extends Thread{
		
		protected boolean mExit									= false;
		protected static final long PACK_WAIT_ALWAYSE	= 0;// wait always
		
		protected PackageTool mUnPackageTool				= new PackageTool();
		protected PackageTool mPackageTool				= new PackageTool();
		
		protected IToolUnPack mToolUnPack		= mUnPackageTool;
		protected IToolPackContext mToolUnPackContext	= mUnPackageTool;
		
		protected IToolPack mToolPack			= mPackageTool;
		protected IToolPackContext mToolPackContext		= mPackageTool;

		public void Exit(){
			mExit = true;
			this.interrupt();
		}
		
		// Packs and plays data without waiting for an answer.
		private void SendDataWithoutACK(byte packType,short packNum,byte[] data){
			Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread SendDataWithoutACK ["+packType+"]"+
					"["+packNum+"]");
			// reset
			mToolPackContext.ResetContext();
			// Pack size from the settings.
			mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());									
			// Set package number.
			mToolPackContext.SetPackNum(packNum);
			// Sub-package
			int subPackCount = mToolPack.PackData(packType, data);
			for(int i=0;i<subPackCount;i++){
				mPlayThread.Play(mToolPack.GetPackByIndex(i).getPackData());
			}
		}
		
		@Override
		public void run() {
			super.run();
			int packResult = 0;
			byte pktyp = 0;
			short pknum = 0;
			int pklen = 0;
			byte[] packdt = null;
			byte[] undt = null;
			
			// First reset
			mDecodeThread.Reset();
			do{
				byte[] data = mDecodeThread.GetDataFromDecodeQueue(PACK_WAIT_ALWAYSE);
				if(data != null){
					CommPackage pkg = new CommPackage(data);
					// Decode
					packResult = mToolUnPack.AddPack(pkg);
					pktyp = pkg.getFrameType();
					pknum = pkg.getFrameNumber();
					packdt = pkg.getFrameData();
					pklen = pkg.getFrameLength();
					// A complete package: hand it out to the sending handler and the listener
					if(packResult == 0){ // success
						// Attain protocol data
						undt = mToolUnPack.UnPackData();
						Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_SUCCESS - "+pktyp);
						// Every complete package, data and message included, goes to the sending
						// handler's queue, because a data request may end on a data or message
						// answer instead of an ACK.
						mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_SUCC, pktyp, pknum, undt));
						if(pktyp == 77){ // Message
							Message lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONMESSAGE, 
									undt);
							lhm.sendToTarget();

						}else if(pktyp == 68){ // Data, answered by ACK
							// A data frame is acknowledged with its number plus one before the
							// listener hears of it, which matches the check in SendHandler; frame
							// 5 gets ACK 6.
							SendDataWithoutACK((byte)65,(short)(pknum+1),null);
							Message lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONDATA, 
							undt);
							lhm.sendToTarget();

						}else{
							Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_SUCCESS - ??? "+pktyp);
						}
					}else{
						if(packResult != -10 && packResult != -11){
							Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_FAIL "+packResult+" and SEND NAK "+(pknum+1));
							// Data frame that can't be unpacked is answered by NAK
							if(pkg.getFrameType() == 68){
								SendDataWithoutACK((byte)78,(short)(pknum+1),null);
							}
							Message lsn = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, 
									ERROR_CTRL_UNPACK, 0,
									STR_ERROR_UNPACK);
							lsn.sendToTarget();
						}else{ // That other package is not over or repeat error
							Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_NOT_OVER or REPEAT "+packResult);
							// Acknowledge the data frame and keep receiving
							if(pkg.getFrameType() == 68){
								SendDataWithoutACK((byte)65,(short)(pknum+1),null);
							}
						}
					}
				}
				// mExit is checked only after GetDataFromDecodeQueue returns, so a package already
				// taken is handled first.
				if(mExit){
					// Exiting, notice SendThread at the same time
					break;
				}
			}while(true);
	
			// REQ_EXIT on the way out releases a SendHandler still waiting for an answer.
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,-1,-1,null));
		}

	}
	// ////////////////////////////////////////////////////////////////////////////////
	// Protected method end
	// ////////////////////////////////////////////////////////////////////////////////
	
	// ////////////////////////////////////////////////////////////////////////////////
	// Public method start
	// ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>
	 * Open CommController
	 * </p>
	 * <p>
	 * Must Call before communicating.
	 * </p>
	 * <p>
	 * Whether having no device or not doesn't affect calling and return value of this method.
	 * Please refer to onError's callback for failure exception.
	 * Please refer to onDevicePlugged's callback if there is any mobile power device pulled in. It can receive the callback only after having called the Open method and then the isDevicePresent method to judge there is no plugged.
	 * </p>
	 * <p>
	 * Unless the retuned value is 0, otherwise its interface is invalid.
	 * After Open succeeds, you have to Close it, except the case of Open fails and you don't have to close it in time.
	 * </p>
	 * <p>
	 * If it is already opened, it is closed first and opened again.
	 * </p>
	 * @param param AudioCommParam Audio parameter
	 * @param cx context CommController runing in chi layer, this module involves methods as such, please get from related class
	 * @param listener Event listener
	 * @param pj Communication program definition
	 * @return Return value
	 * @exception IllegalArgumentException
	 *     After calling, listener/handler is null
	 */
	public synchronized int Open( AudioCommParam param, Context cx, ICommControllerListener listener, CommProject pj){
		if(listener == null || cx == null){
			throw new IllegalArgumentException("CCommController : Open arguments are invalid ; listener=" + listener+" cx="+cx);
		}
		if(mHaveOpened){
			// If it is already opened, first close it and then open it again.
			Close();
		}
		int ret = init(param,cx,listener,pj);
		if(ret == ERROR_SUCCESS){
			mHaveOpened = true;
		}else{
			// release checks each thread for null, so it copes with a partial init. Close is not
			// needed afterwards, because mHaveOpened stays false.
			release();
			mHaveOpened = false;
		}
		return ret;
	}
	private void setMediaStreamVolumn(int volumn) {
		if(mAudioManager==null) {
			return;
		}

		int stream = AudioManager.STREAM_MUSIC;
		mAudioManager.setStreamVolume(stream, volumn, 0);
		
		int curVolumn = mAudioManager.getStreamVolume(stream);
		if(curVolumn != volumn){
		    //On some equipment the volume of STREAM_MUSIC can't be set directly,
		    //so adjustStreamVolume is used to compel setting.
		    int nDelta = Math.abs(curVolumn-volumn);
		    int nDir   = (curVolumn<volumn)?AudioManager.ADJUST_RAISE:AudioManager.ADJUST_LOWER;
		    for(int i=0;i<nDelta;++i){
		    	mAudioManager.adjustStreamVolume(stream, nDir, 0);
		    }
		}
		
		int finalVolumn = mAudioManager.getStreamVolume(stream);
		// A mismatch left after the adjust steps is only logged.
		if(volumn != finalVolumn) {
			Logger.shareInstance().writeLog(LOG_FILENAME,"setMediaStreamVolumn fail."+volumn);
		}
	}
	protected void initSysMediaVolumn() {
		if(mAudioManager==null) {
			return;
		}
		int iMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setMediaStreamVolumn(iMaxVolume);
		Logger.shareInstance().writeLog(LOG_FILENAME,"initSysMediaVolumn complete.");
	}
	//save volume
	protected int mPreSysMediaVolume = 0;
	protected void saveCurrentSysMediaVolumn() {
		if(mAudioManager==null) {
			return;
		}
		mPreSysMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	protected void restoreSysMediaVolumn() {
		if(mAudioManager==null) {
			return;
		}
		setMediaStreamVolumn(mPreSysMediaVolume);
	}
	protected int init(AudioCommParam param, Context cx, ICommControllerListener listener, CommProject pj){
		mContext = cx;
		mAudioManager = (AudioManager)(mContext.getSystemService(android.content.Context.AUDIO_SERVICE));

		// The volume is saved before any send raises it, and release puts it back.
		saveCurrentSysMediaVolumn();

		// Add listener.
		synchronized(mListenerProtectLock){
			mListener = listener;
		}
	
		if(CommProject.PRJ_COMM_MH==pj){
			// initial CSetting 
			mSetting = CSettingFactory.MHCreate(param);
		}else{
			// Create according to F2F
			mSetting = CSettingFactory.F2FCreate(param);
		}
		
		// Initial Sink.
		mRoutiHandler = new CCtrlRoutineHandler(Looper.getMainLooper());
		// Set to mSetting.
		mSetting.setRoutineHandler(mRoutiHandler);
		// Play and decode threads come from the settings.
		mPlayThread = mSetting.getPlayThread();
		mDecodeThread = mSetting.getDecodeThread();
		// Set to Daemon thread
		mPlayThread.setDaemon(true);
		mDecodeThread.setDaemon(true);
		// Start listening thread
		mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		mListenThread.setDaemon(true);
		mListenThread.start();
		// Create ListenHandler
		mListenHandler = new ListenHandler(mListenThread.getLooper());
		// Start sending thread
		mSendThread = new HandlerThread("Robert.CCommController.SendThread");
		mSendThread.setDaemon(true);
		mSendThread.start();
		mSendHandler	= new SendHandler(mSendThread.getLooper());
		
		// Set higher priority for sending thread
		android.os.Process.setThreadPriority(mSendThread.getThreadId(), android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		// Start Pending Comm Write-Back Threads
		mRecvThread = new RecvThread();
		mRecvThread.setDaemon(true);
		mRecvThread.start();
		
		// Start Play Thread
		mPlayThread.start();
		
		// Start decoding thread
		mDecodeThread.start();
		
		// Start play thread
		if(!mPlayThread.ResumePlay()){
			return ERROR_CTRL_AUDIOTRACK_INIT;
		}
		
		// Start decoding collection thread
		if(!mDecodeThread.ResumeDecode()){
			return ERROR_CTRL_AUDIORECORD_INIT;
		}
		
		return ERROR_SUCCESS;
	}

	protected void release(){
		if(mPlayThread != null){
			Logger.shareInstance().writeLog(LOG_FILENAME,"ready release playThread");
			mPlayThread.Stop();
			try {
				// Each join waits at most 10 s, so release can block for about 40 s across the
				// four threads. A thread still alive afterwards is left running.
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(mDecodeThread != null){
			Logger.shareInstance().writeLog(LOG_FILENAME,"ready release decodeThread");
			mDecodeThread.Stop();
			try {
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mSendThread != null){
			Logger.shareInstance().writeLog(LOG_FILENAME,"ready release sendThread");
			// quit stops later requests from being handled; Exit then wakes a handler blocked
			// waiting for an answer.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try {
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mRecvThread != null){	
			Logger.shareInstance().writeLog(LOG_FILENAME,"ready release recvThread");
			mRecvThread.Exit();
			try {
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Destroy ListenThread
		if(mListenThread != null){	
			Logger.shareInstance().writeLog(LOG_FILENAME,"ready release listenThread");
			// Looper.quit discards messages not yet delivered, and this looper is not joined.
			mListenThread.getLooper().quit();
		}
		
		mPlayThread = null;
	
		mDecodeThread = null;
		mSendHandler	= null;
		mSendThread	= null;
		mRecvThread	= null;
		
		restoreSysMediaVolumn();
		
		mContext = null;
		
		Logger.shareInstance().writeLog(LOG_FILENAME,"ready wait listenThread quit");
		// Clear the listener
		synchronized(mListenerProtectLock){
			mListener = null;
		}
		
		Logger.shareInstance().writeLog(LOG_FILENAME,"release complete.");
	}
	
	protected boolean checkDeviceExist(){
		Logger.shareInstance().writeLog(LOG_FILENAME,"checkDeviceExist");
		if(mAudioManager!=null){
			// A reported wired headset is taken as the device being plugged in. With no
			// AudioManager, the answer is false.
			return mAudioManager.isWiredHeadsetOn();
		}else{
			return false;
		}
	}
	
	protected void flushForSend(){
		if(!mHaveOpened){
			return;
		}
		for(byte b:CommPackage.COMMPACKTYPE){
			// ACK (65) and NAK (78) are never queued
			if(b != 65 && b != 78
					&& mSendHandler != null){
				mSendHandler.removeMessages(b);
			}
		}
		if(mHandoutNotifyQueue != null){
			// This wakes a SendHandler blocked waiting for an answer, which then abandons its
			// current request.
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,-1,-1,null));
		}
	}
	/**
	 * <p>
	 * Close CommController
	 * </p>
	 * <p>
	 * should be called once to release resources when it finishes with CommController.
	 * Whether the device is connected or not doesn't affect the call of this method.
	 * </p>
	 * <p>
	 * No need to call Close if Open failed.
	 * Calling it again when not opened does nothing.
	 * </p>
	 */
	public synchronized void Close(){
		// Closing when not open does nothing.
		if(!mHaveOpened){
			return;
		}
		release();
		mHaveOpened = false;
	}
		
	/**
	 * <p>
	 * Send parameter
	 * </p>
	 * <p>
	 * Should be called for checking software information of mobile payment device once it is pulled in.
	 * </p>
	 * @return Return value
	 */
	public synchronized int SendParameter(){
		// getBytes uses the platform default charset.
		byte[] modelByte = Build.MODEL.getBytes();
		int modelLen = modelByte.length;
		int dataSize = 10+modelLen;
		// Parameter data is limited to 64 bytes; the model name is cut
		if(dataSize > 64){
			int modelOverflow = dataSize - 64;
			modelLen -= modelOverflow;
			if(modelLen < 0){
				Logger.shareInstance().writeLog(LOG_FILENAME,"SendParameter model len is negative!");
				return ERROR_CTRL_UNKNOWE;
			}
			dataSize -= modelOverflow;
		}
		byte[] data = new byte[dataSize];
		int index=0;
		// Byte 0 is 0. Play baud rate, record baud rate and output voltage follow as 2-byte
		// values, high byte first. Byte 7 is 1, then comes the max frame length, then the model
		// from byte 10. A baud rate of 4800 (0x12C0) is written as 0x12, 0xC0.
		data[index++] = 0;
		data[index++] = (byte) ((mSetting.getPlayBaudRate() >> 8) & 0xFF);
		data[index++] = (byte) (mSetting.getPlayBaudRate() & 0xFF);
		data[index++] = (byte) ((mSetting.getRecordBaudRate() >> 8) & 0xFF);
		data[index++] = (byte) (mSetting.getRecordBaudRate() & 0xFF);
		data[index++] = (byte) ((mSetting.getDeviceOuputVoltage() >> 8) & 0xFF);
		data[index++] = (byte) (mSetting.getDeviceOuputVoltage() & 0xFF);
		data[index++] = 1;
		data[index++] = (byte) ((mSetting.getFrameMaxLength() >> 8) & 0xFF);
		data[index++] = (byte) (mSetting.getFrameMaxLength() & 0xFF);
		System.arraycopy(modelByte, 0, data, index, modelLen);
		
		return SendNow((byte)80, data);
	}
	
	/**
	 * <p>
	 * Send data
	 * </p>
	 * <p>
	 * Should be called when it's ready to send data to payment device
	 * </p>
	 * @param data Data to be sent
	 * @return Return value
	 */
	public synchronized int SendData(byte[] data){
		return SendNow((byte)68, data);
	}
	
	/**
	 * <p>
	 * Send order Cancel
	 * </p>
	 * <p>
	 * Service: Cacel order and exit
	 * </p>
	 * @return Return value
	 */
	public synchronized int SendCancel(){
		return SendNow((byte)67, null);
	}

	/**
	 * <p>
	 * Send ShutDown package
	 * </p>
	 * @return Return value
	 */
	public synchronized int SendShutDown(){
		return SendNow((byte)83, null);
	}
	public synchronized  boolean EnableRetry(boolean retry) {
		if(mHaveOpened && mSendHandler != null) {
			// The setting belongs to the current SendHandler. Open creates a new one, so retry is
			// on again after every reopen.
			mSendHandler.enableRetry(retry);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * <p>
	 * Get current state of CommController
	 * </p>
	 * @return the corresponding current state of CTRL_STATE
	 */
	public synchronized CTRL_STATE GetCurrentState(){
		if(mHaveOpened == false){
			return CTRL_STATE.STATE_CLOSE;
		}else{
			// Determine Sending thread
			for(byte b:CommPackage.COMMPACKTYPE){
				if(b != 65 && b != 78){
					// hasMessages sees only queued requests. One already playing and waiting for
					// its answer is not counted, so the state can read idle during a send.
					if(mSendHandler.hasMessages(b)){
						return CTRL_STATE.STATE_SENDING;
					} 
				}
			}
			return CTRL_STATE.STATE_IDLE;
		}
	}
	
	/**
	 * <p>
	 * Cancel sending thread
	 * </p>
	 */
	public synchronized void flushSending(){
		flushForSend();
	}
	

	/**
	 * determine whether device can be accessed or not
	 * @return true for yes and fasle for no.
	 */
	public synchronized boolean isDevicePresent(){
		Logger.shareInstance().writeLog(LOG_FILENAME,"isDevicePresent");
		return checkDeviceExist();
	}
	
	/**
	 * <p>
	 * Send AudioTrack Data
	 * <p>
	 * @param packType 	Package type identifier
	 * @param data 		Package data
	 * @return 		Return Value
	 */
	public synchronized int Send(byte packType, byte[] data){
		if(mHaveOpened == false){
			return ERROR_CTRL_UNOPEN;
		}
		if(checkDeviceExist() == false){
			return ERROR_CTRL_NODEVICEDETECTED;
		}
		// Allow sending
		for(byte b:CommPackage.COMMPACKTYPE){
			// ACK and NAK frames excluded
			if(b == packType && b != 65 && b != 78){
				byte[] send = null;
				if(data != null){
					// The copy keeps changes the caller makes after returning out of the queued
					// send. ERROR_SUCCESS only means the request was queued; the outcome arrives
					// as onSend or onError.
					send = data.clone();
				}
				// Send Message（Asynchronous）
				Message msg = mSendHandler.obtainMessage(packType, send);
				msg.sendToTarget();
				return ERROR_SUCCESS;
			}
		}
		return ERROR_CTRL_ILLEGALARGUMENTS;
	}
	
	/**
	 * <p>
	 * Flush pending sends, then send AudioTrack Data
	 * </p>
	 * @param packType Package type identifier
	 * @param data Package data
	 * @return Return value
	 */
	public synchronized int SendNow(byte packType, byte[] data){
		// Queued sends, and one waiting for an answer, are abandoned first, so only the newest
		// request runs.
		flushSending();
		return Send(packType, data);
	}
}
