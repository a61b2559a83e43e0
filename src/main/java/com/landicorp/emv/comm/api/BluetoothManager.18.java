package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManager extends CommunicationManagerBase {
	private static Context mContext;
	
	private boolean	mSetupConnectionSuccess	= false;//连接成功标志
	private ConditionVariable	mSetupConnectionCondition	= null;//连接成功标志同步锁
	/**
	 * Standard Serial Port Profile UUID, used by the service-record based methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean openFailedReturned=false;
	private boolean bondedLastTime = false;//上次连接时 是否是绑定过的
	
	// 保存连接的参数
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	private boolean isreconnectOpen=false;
	private boolean isBreakOpenProcess=false;
	/**
	 * Static, so it outlives a single manager. It holds the method number 1 to 3 of the last
	 * successful connect.
	 */
	private static int RfCommMethodNum=0;
	private static int mOpenFailedBlockCounts=0;
	
	/**
	 * Runs the whole connect sequence off the caller's thread. Every exit except the
	 * openFailedReturned ones sets mSetupConnectionSuccess and then opens
	 * mSetupConnectionCondition, so the waiter always sees the result flag before it wakes.
	 */
	private class SetupConnectionThread extends Thread {
		private static final String	TAG	= "BluetoothCommManager";

		private BluetoothSocket mmSocket;
		private final BluetoothDevice btdevice;
		
		
		/**
		 * A flag is set to 1 once its socket method has been tried in this run. The fallback
		 * stages use them to avoid repeating a method, and the success paths use them to set
		 * RfCommMethodNum.
		 */
		private int RfCommMethodFlag1=0;
		private int RfCommMethodFlag2=0;
		private int RfCommMethodFlag3=0;

		SetupConnectionThread(BluetoothDevice device) {
			btdevice = device;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			BluetoothLog.w(TAG, "BEGIN ConnectThread ");
			boolean bConnected = false;
			
			// ==========跳出===========
			if(isBreakOpenProcess){
				BluetoothLog.e(TAG,"user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}
			// ========================
			
			if (mmSocket != null) {			
				
				
				// Only a saved delay of exactly 1000 takes the short path. Any other value,
				// including the unset -1, gets a single attempt after 3 s.
				if(sleepTime==1000)
				{
					try{
						BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						
						// When pairing is required and the device was not bonded last time, the
						// first wait grows from 1 s to 3 s.
						if(needPair==1){
							if(bondedLastTime){
								BluetoothLog.w(TAG, "par file indicate need pair,bonded Last Time,so sleep 1s");
								Thread.sleep(1000);
							}else{
								BluetoothLog.w(TAG, "par file indicate need pair,not bonded Last Time,so sleep 3s");
								Thread.sleep(3000);
							}
						}else{
							BluetoothLog.w(TAG, "par file indicate need not pair,so sleep 1s");
							Thread.sleep(1000);
						}
						
						BluetoothLog.w(TAG, "BEGIN mmSocket.connect()");
						mmSocket.connect();
						bConnected = true;
						
						//记录连接时是那种方法成功
						if (RfCommMethodFlag1 == 1) {
							RfCommMethodNum = 1;
						}else if (RfCommMethodFlag2 == 1) {
							RfCommMethodNum = 2;
						}else if (RfCommMethodFlag3 == 1) {
							RfCommMethodNum = 3;
						}
						
						//连接成功后保存变量
						sleepTime = 1000;
						
						// Saving the working method and delay lets the next open start with them
						// instead of walking the fallback list.
						BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
						if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
							BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
					}catch(IOException e){
						BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
						// "Host is down" means the device cannot be reached at all, so no further
						// method is tried and failure is reported at once.
						if(e.getMessage().contains("Host is down"))
						{
							mSetupConnectionThread = null;
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();
							return ;
						}
					}catch(InterruptedException e){
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}catch(NullPointerException e){
						e.printStackTrace();
						BluetoothLog.e(TAG, "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}
					
					// openFailedReturned means the open call has already reported failure and
					// stopped waiting. The thread then exits without touching
					// mSetupConnectionCondition and only increments mOpenFailedBlockCounts. The
					// same check follows every stage.
					if (openFailedReturned)
					{
						BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return ;
					}
					
					// The saved method failed after the short wait, so a new socket for the same
					// method is built and tried once more after 3 s.
					if(!bConnected)
					{
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						// ==========跳出=====
						if(isBreakOpenProcess){
							BluetoothLog.e(TAG,"user BreakOpenProcess--2");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread = null;
							}
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();
							return;
						}
						// ===========
						
						try{
							
							// Method 1 and the default use an insecure socket found by service
							// record, method 2 an insecure socket on a fixed channel, method 3 the
							// public secure call. The ClsUtils calls can throw the reflection
							// exceptions caught below.
							if(rfCommMethod==1){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								RfCommMethodFlag1 = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							}else if(rfCommMethod==2){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								RfCommMethodFlag2=1;
								mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
							}else if(rfCommMethod==3){
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								RfCommMethodFlag3=1;					
								mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
							}else{
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								RfCommMethodFlag1 = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							}
							
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--1--");
							}else{
								
							
								Thread.sleep(3000);
								
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");							
									
								mmSocket.connect();
								bConnected = true;
								
								//记录连接时是那种方法成功
								if (RfCommMethodFlag1 == 1) {
									RfCommMethodNum = 1;
								}else if (RfCommMethodFlag2 == 1) {
									RfCommMethodNum = 2;
								}else if (RfCommMethodFlag3 == 1) {
									RfCommMethodNum = 3;
								}
								
								//连接成功后保存变量
								sleepTime = 3000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
						catch (IllegalArgumentException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (NoSuchMethodException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (IllegalAccessException e) {
							e.printStackTrace();
							bConnected = false;
						}					
						catch (InvocationTargetException e) {
							e.printStackTrace();
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
						
					}//!bConnected
					
          
				}else{
					// bConnected is always false here. This branch makes one attempt with no
					// shorter retry.
					if(!bConnected)
					{
						
						
						try {
							Thread.sleep(3000);
							BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							
							mmSocket.connect();
							bConnected = true;
							
							//记录连接时是那种方法成功
							if (RfCommMethodFlag1 == 1) {
								RfCommMethodNum = 1;
							}else if (RfCommMethodFlag2 == 1) {
								RfCommMethodNum = 2;
							}else if (RfCommMethodFlag3 == 1) {
								RfCommMethodNum = 3;
							}
							
							//连接成功后保存变量
							sleepTime = 3000;
							
							BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
							if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
								BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}
							
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}
			}else {
				BluetoothLog.w(TAG, "mmSocket=null--0--");
			}
			
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return ;
			}

			BluetoothLog.w(TAG, "phone model="+Build.MODEL);
			// Fallback with method 1, limited to API level 10 and above, where insecure RFCOMM by
			// service record is public API.
			if(!bConnected && !isreconnectOpen && Build.VERSION.SDK_INT>=10)
			{	
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--4");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
      
				try
				{
					if(RfCommMethodFlag1==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=1--sleep 3s ");
						mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
						RfCommMethodFlag1 = 1;
						
						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--2--");
							}else{

								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---1 ");
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag1 == 1) {
									RfCommMethodNum = 1;
								}
								
								//连接成功后保存变量
								rfCommMethod = 1;
								sleepTime = 1000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--2--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--4--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					BluetoothLog.e(TAG, "IllegalArgumentException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (NoSuchMethodException e) {
					BluetoothLog.e(TAG, "NoSuchMethodException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalAccessException e) {
					BluetoothLog.e(TAG, "IllegalAccessException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
				catch (InvocationTargetException e) {
					BluetoothLog.e(TAG, "InvocationTargetException-", e);
					e.printStackTrace();
					bConnected = false;
				}
			}
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return ;
			}

			// Fallback with method 3. It uses only the public API, so just IOException and
			// IllegalArgumentException are caught.
			if(!bConnected && !isreconnectOpen)
			{
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
				
				try
				{
					if(RfCommMethodFlag3==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=3--sleep 3s ");
						BluetoothLog.w(TAG, "RfCommMethod=3 ");
						mmSocket = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
						RfCommMethodFlag3 = 1;

						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--3--");
							}else{
								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag3 == 1) {
									RfCommMethodNum = 3;
								}
								
								//连接成功后保存变量
								rfCommMethod = 3;
								sleepTime = 1000;
								
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
								if(!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)){
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--4--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					BluetoothLog.e(TAG, "IllegalArgumentException-", e);
					e.printStackTrace();
					bConnected = false;
				}	
			}
			
			if (openFailedReturned)
			{
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return ;
			}

			// Last fallback, method 2 on its fixed channel.
			if(!bConnected && !isreconnectOpen)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// ==========跳出=====
				if(isBreakOpenProcess){
					BluetoothLog.e(TAG,"user BreakOpenProcess--6");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				// ===========
				
				try
				{
					if(RfCommMethodFlag2==0){
						BluetoothLog.w(TAG,"try connect--RfCommMethod=2--sleep 3s ");
						BluetoothLog.w(TAG, "RfCommMethod=2 ");
						mmSocket = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						RfCommMethodFlag2 =1 ;

						try {
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--4--");
							}else{
								Thread.sleep(3000);
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---2 ");
								
								mmSocket.connect();
								bConnected = true;
								
								if (RfCommMethodFlag2 == 1) {
									RfCommMethodNum = 2;
								}
							}
						}catch(IOException e){
							BluetoothLog.e(TAG, "connect failed--3--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							if(e.getMessage().contains("Host is down"))
							{
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return ;
							}
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}catch(NullPointerException e){
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--7--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					bConnected = false;
				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (IllegalAccessException e) {
					e.printStackTrace();
					bConnected = false;
				}	
				catch (InvocationTargetException e) {
					e.printStackTrace();
					bConnected = false;
				}
			}
			
			
			// Both outcomes clear mSetupConnectionThread, so a later open can start a new setup
			// thread.
			if (!bConnected) {
				BluetoothLog.e(TAG, "connect failed");
				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
			} else {
				BluetoothLog.w(TAG, "connect ok");						
				mSetupConnectionThread = null;
				
				// Any earlier exchange thread is cancelled before a new one is given the connected
				// socket.
				if(mExchangeThread!=null){
					mExchangeThread.cancel();
					mExchangeThread=null;
				}
				
				
				//建立读写线程
				mExchangeThread = new ExchangeThread(mmSocket);
				mExchangeThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				//发送连接成功数据
				if(!isreconnectOpen){					
					BluetoothLog.w(TAG, "send PARAMATER");
		            List<Byte> paraList = new ArrayList<Byte>();
		            
		            // The short is truncated to one byte, so a method still at -1 is sent as 0xFF.
		            byte tmpdata=(byte)rfCommMethod;
		            byte sleepTemeHi=(byte)((sleepTime>>8)&0xff);
		            byte sleepTemeLow=(byte)(sleepTime&0xff);            
		            String phoneModel=Build.MODEL;
		            
		            BluetoothLog.w(TAG, "phoneModel ="+phoneModel+ ","+ "rfCommMethod = " + tmpdata+ ","+ "sleepTemeHi="+(sleepTemeHi&0xff)+ ","+ "sleepTemeLow="
		            +(sleepTemeLow&0xff));
		            
		            paraList.add(tmpdata);
		            paraList.add(sleepTemeHi);
		            paraList.add(sleepTemeLow);
		            for(int j=0;j<phoneModel.getBytes().length;j++){
		            	paraList.add(phoneModel.getBytes()[j]);
		            }		            
		            CommData paraData=new CommData((byte) 0x50,paraList);
        
		            exchangeData(paraData);
				}
				
				// The flag is set before open() so the woken waiter reads true.
				mSetupConnectionSuccess = true;
				mSetupConnectionCondition.open();
			}
		}
	}
}
