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

/**
 * Bluetooth link to one device chosen by MAC address. It enables the adapter and bonds the device
 * when needed, then parses incoming frames with the FrameState machine.
 */
public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter mBtAdapter;
	private static Context mContext = null;
	// operation lock

	private Lock mSendingLock  = null;
	private Lock msocketLock = null;

	private boolean mOpenState = false;

	private boolean mSendingState = false;

	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private CommunicationCallBack mCallback = null;
	private  HandlerThread broadcastThread =null;
	private  Handler broadcastHandler = null;
	private  HandlerThread broadcastThreadConnect =null;
	private  Handler broadcastHandlerConnect = null;

	private static boolean ConnectStateReceiverRegistered=false;
	private static boolean readBlockFlag=false;

	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete=false;
	private boolean lastStateIsConnected=false;

	// 0: this phone must not pair inside openDevice
	private short needPair=-1;

	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private int repeatCount = 0;
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private static boolean closeDevice = false;
	private int commMode = -1;
	private boolean isDataTimeout = false;
	private boolean isreconnectOpen = false;

	private  BluetoothDevice btDevice=null;
	private static BluetoothDevice btDeviceCmp=null;
	private int creabBondCount = 0;
	private Timer mScanTimeoutTimer = null;

	// state of the incoming frame parser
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
	 * Parser states in the order the fields arrive: STX, frame type, frame number high then low
	 * byte, length high then low byte, data, LRC, ETX.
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
	 * Holds mSendingLock for the whole call, so every return path below unlocks it first. Returns
	 * 0 when already open or connected, -1 only for an invalid address, and -2 for any other
	 * failure. It can block for up to 10 s (enable), 40 s (pairing) and 60 s (connect), about 110
	 * s in all.
	 */
	@Override
	public synchronized int openDevice(String identifiers,
			CommunicationCallBack cb) {
			
			mSendingLock.lock();			
			// An open link returns 0 without resetting any state.
			if (mOpenState) {
				mSendingLock.unlock();
				return 0;
			}
			
			BluetoothLog.w("BluetoothCommManager","openDevice(identifiers,cb)");
			BluetoothLog.w("BluetoothCommManager","mac="+identifiers);
			BluetoothLog.w("BluetoothCommManager","commMode = MODE_DUPLEX");
			
			// Searching is stopped so it does not compete with the connection attempt.
			isSearchComplete=true;
			
			CommunicationManagerBase.stopSearchDevices();


			this.identifiers = identifiers;
			this.mCallback = cb;
			
			reconnected = false;
			repeatCount = 0;
			reconnectSendRepeatCount = 0;
			this.commMode = 1;
			mDeviceState_temp = -1;
			isDataTimeout = false;
			isreconnectOpen = false;
			// A fresh bond condition is needed because the pairing wait sets the field to null.
			mSetupBondCondition=new ConditionVariable();
			creabBondCount=0;
			isBreakOpenProcess = false;
			readBlockFlag=false;
			pairing=false;
			// A new socket lock is created on each open.
			msocketLock = new ReentrantLock();
			closeDevice=false;
			openFailedReturned = false;
			lrcError = false;
			lastStateIsConnected=false;
			if (mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--3");
				mScanTimeoutTimer.cancel();
				mScanTimeoutTimer = null;
			}
			// The parser state, both buffers, the frame and the running LRC are reset together
			// under the parser lock, so the next frame is parsed from STX.
			synchronized (unpackObjectLock_data) {
				curUnpackState = FrameState.STX;
				rawDataList.clear();
				dataList.clear();
				commFrame = new CommFrame();
				calcLRC = 0;
			}
			
			// Checked before getRemoteDevice, which throws IllegalArgumentException for a
			// malformed address. This is the only path that returns -1.
			if(BluetoothAdapter.checkBluetoothAddress(identifiers) == false)
			{
				BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+identifiers);
				mSendingLock.unlock();
				return -1;
			}			
	
			mBtAdapter = mBluetoothAdapter;
			
			BluetoothDevice btDev = this.mBtAdapter.getRemoteDevice(identifiers);
			btDevice=btDev;
			btDeviceCmp=btDev;
			
			if(mBtAdapter.isEnabled()==false)
			{
				BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
				
				// The state receiver runs on its own looper thread, so it can signal
				// sOpenBluetoothCondition while this thread blocks in block(). Every exit from
				// this branch quits hdthread.
				HandlerThread hdthread =
						new HandlerThread("BluetoothOPThread"); 
				hdthread.start();
				Handler hd = new Handler(hdthread.getLooper());
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				try{					
					mContext.registerReceiver(sBluezStateReceiver,
							new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null,hd);
					}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-2-");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--6--");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}				
				if(mBtAdapter.enable()==false)
				{
					BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");	
					try{
						mContext.unregisterReceiver(sBluezStateReceiver); 
					}
					catch(IllegalArgumentException e)
					{
						BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
					catch(Exception e2)
					{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--17--");						
					}
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}				
				// Waits at most 10 s for the adapter to come on. close() re-arms the condition for
				// the next open, and success is decided by sOpenBluetoothSuccess, not by whether
				// the wait timed out.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();					
				try{
					mContext.unregisterReceiver(sBluezStateReceiver); }
				catch(IllegalArgumentException e)
				{BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
				catch(Exception e2)
				{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--18--");						
				}
				hdthread.quit();
				if(sOpenBluetoothSuccess==false){mSendingLock.unlock();return -2;}
			}
			
			// Discovery is cancelled before connecting, since an active scan slows down or
			// disturbs the connection.
			if(mBtAdapter.isDiscovering()==true)
			{
				BluetoothLog.e("BluetoothCommManager","is discovering, cancelDisCovery");
				mBtAdapter.cancelDiscovery();
			}
		// add for pair bluetooth device --
			 {
				broadcastThread=
						new HandlerThread("landirobertbluetoothmangerbroadcastthread"); //start a thread

				broadcastThread.start();
				
				broadcastHandler = 
					new Handler(broadcastThread.getLooper());
			
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
				filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
				
				// Highest priority so this receiver sees PAIRING_REQUEST before other receivers of
				// the ordered broadcast.
				filter.setPriority(Integer.MAX_VALUE);

				try{
					mContext.registerReceiver(bluetoothPairingRequest, filter,null,broadcastHandler);
					}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-2-");
					broadcastThread.quit();			
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--7--");
					broadcastThread.quit();			
					mSendingLock.unlock();
					return -2;
				}								
			}
		
		userCloseDevice=false;
			
		 BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
			// The flag is static and set true only after a successful register below. The failure
			// paths clear it. A stale registration is removed first; IllegalArgumentException
			// there just means it was not registered.
			if(ConnectStateReceiverRegistered==false)
			{	try{
				    mContext.unregisterReceiver(bluetoothConnectStateRequest); 
				    ConnectStateReceiverRegistered=false;
				    }catch (IllegalArgumentException e)
				    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");;}
					catch(Exception e1)
				   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--19--");
				  }


				broadcastThreadConnect=
						new HandlerThread("landibluetoothmangerbroadcastthreadconnect"); 
				broadcastThreadConnect.start();
				broadcastHandlerConnect = 
					new Handler(broadcastThreadConnect.getLooper());

				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
				filter.setPriority(Integer.MAX_VALUE);
				try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filter,null,broadcastHandlerConnect);
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-2-");
					// Undoes the pairing receiver and its thread, which were registered just
					// above, before returning -2.
					broadcastThread.quit();
					try{
					mContext.unregisterReceiver(bluetoothPairingRequest);}
			
					  catch (IllegalArgumentException e2)
					    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");} 
					 catch(Exception e3)
					   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--20--");
					  }
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--8--");
					broadcastThread.quit();
					try{
						mContext.unregisterReceiver(bluetoothPairingRequest);}
				
						  catch (IllegalArgumentException e2)
						    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");} 
						 catch(Exception e3)
						   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--20--");
						  }
					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}			
				ConnectStateReceiverRegistered=true;
			}

			mSetupConnectionSuccess = false;

			// start to connect the bluetooth connection

				this.mSetupConnectionThread = new SetupConnectionThread(btDev);
 
				BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
				mBtAdapter.cancelDiscovery();
				BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);
				
				// needPair starts at -1, so bonding is tried unless it has been set to 0.
				if(needPair==0)
				{
					BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
					
					mSetupConnectionThread.start();
					// State 1 is set whenever the connection thread is started, 2 on success and 0
					// on failure.
					setDeviceState(1);
				}
				else {
				{
					if(btDev.getBondState() == BluetoothDevice.BOND_NONE )
					{ 
						bondedLastTime=false;
						
						try {
							// A false result from createBond does not abort; the connection is
							// still attempted unbonded.
							if (ClsUtils.createBond(btDev.getClass(), btDev) == false)
						    {
							    BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
								mSetupConnectionThread.start();
								setDeviceState(1);
						    }
						    else
						    {
						    	BluetoothLog.w("BluetoothCommManager","opendevice()--wait pair");
						    	// Waits at most 40 s for bonding. The bond state is then read
						    	// again rather than trusted from the signal. The condition is set
						    	// to null here and is recreated on every open.
						    	mSetupBondCondition.block(40000L);mSetupBondCondition.close();
						    	mSetupBondCondition=null;
							    if (btDev.getBondState() == BluetoothDevice.BOND_BONDED)
								{
									mSetupConnectionThread.start();
									setDeviceState(1);
								}
							    else
							    {broadcastThread.quit();
								    try {
								    mContext.unregisterReceiver(bluetoothPairingRequest);}
									  catch (IllegalArgumentException e)
								    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");}
								 catch(Exception e)
								   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--21--");
								  }
								    
									if(broadcastThreadConnect!=null)
									{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
										else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}
									
									 try {
										    mContext.unregisterReceiver(bluetoothConnectStateRequest);
										    ConnectStateReceiverRegistered=false;
									    }
									    catch (IllegalArgumentException e)
									    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
									    catch(Exception e)
									   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--22--");
									  }
									    	setDeviceState(0);
							    	
										if ( null != this.mSetupConnectionThread)
										{
											this.mSetupConnectionThread.cancel();
											this.mSetupConnectionThread = null;
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
									    	mSendingLock.unlock();
								    	return -2;
							    }

						    }
						}
						catch(Exception e) 
						{
							// mSetupConnectionThread was assigned just before bonding, so normally
							// the connect attempt still goes ahead after an exception.
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
							if(mSetupConnectionThread !=null)
							{
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
							else
							{
								BluetoothLog.e("BluetoothCommManager","mSetupConnectionThread=null--2--");
								broadcastThread.quit();
								try {
								mContext.unregisterReceiver(bluetoothPairingRequest);}
								catch (IllegalArgumentException e2)
								    {BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");}
								catch(Exception e1)
								   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--21--");
								  }
								    
								if(broadcastThreadConnect!=null)
								{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
								else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}
								
									 try {
										    mContext.unregisterReceiver(bluetoothConnectStateRequest);
										    ConnectStateReceiverRegistered=false;
									    }
									    catch (IllegalArgumentException e2)
									    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
									    catch(Exception e1)
									   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--22--");
									  }
								
								setDeviceState(0);
						    	
								if ( null != this.mSetupConnectionThread)
								{
									this.mSetupConnectionThread.cancel();
									this.mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								BluetoothLog.e("BluetoothCommManager","opendevice--mSetupConnectionThread=null,return -2");
								
						    	mSendingLock.unlock();
						    	return -2;
							}
							
						}
					}
					else
					{
						// Bonded devices skip pairing and connect directly.
						bondedLastTime=true;
						BluetoothLog.w("BluetoothCommManager","bonded last time, connect directly");
						
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
				}
			  }
			
			// wait for the connection thread to finish
			mSetupConnectionCondition.block(60000L);
			mSetupConnectionCondition.close();
			
			// The pairing receiver is only needed while opening, so it is removed on both the
			// success and failure paths.
			broadcastThread.quit();			
			try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
			}
			catch (IllegalArgumentException e)
			{BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");}
			catch(Exception e)
			{BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--23--");}
			 
			
			if (mSetupConnectionSuccess)
			{
                // Even a successful link is torn down if the open was broken off meanwhile.
                if(isBreakOpenProcess==true)
                {
                	BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        			closeResourceInner();	
        			
        			mSendingLock.unlock();
        			return -2;
                }
				
				BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();

				BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// mOpenState is set only after the control and unpack threads have started, so a
				// later openDevice returns 0 only for a fully started link.
				mOpenState = true;
				mSendingState = false;
				setDeviceState(2);
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
				
				mSendingLock.unlock();
				return 0;
			} else {
				if(broadcastThreadConnect!=null)
				{broadcastThreadConnect.quit();broadcastThreadConnect=null;}
				else{BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");}

				try {
				    mContext.unregisterReceiver(bluetoothConnectStateRequest);
				    ConnectStateReceiverRegistered=false;
			    }
			    catch (IllegalArgumentException e)
			    {BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");}
			    catch(Exception e1)
			   {BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--24--");
			  }
				// Marks that this open has already reported failure.
				openFailedReturned = true;
				setDeviceState(0);
				if ( null != this.mSetupConnectionThread)
				{
					this.mSetupConnectionThread.cancel();
					this.mSetupConnectionThread = null;
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");
				mSendingLock.unlock();
				return -2;
			}
	
	}

}
