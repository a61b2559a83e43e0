package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.landicorp.liu.comm.api.BluetoothLog;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter mBluetoothAdapter = null;
	private	bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(Looper.getMainLooper());
	private enum BluezSearchDeviceState {

		/**
		 * 
		 * The bluetooth searching is not started
		 */
		NOTSTART,
		/**
		 * 
		 * The bluetooth searching is started
		 */
		START,
		/**
		 * 
		 * The bluetooth searching is finished
		 */
		FINISHED
	};

	/**
	 * Runs on the Timer thread once the scan timeout passes.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();	
		}
	}	
	/**
	 * Returns 0 on success, -1 with no adapter, -2 if Bluetooth cannot be turned on and -3 if
	 * receiver registration or discovery start fails. Synchronized with stopDiscovery(), which the
	 * timeout task calls from the Timer thread.
	 */
	public synchronized int startDiscovery(DeviceSearchListener dsl, long timeout, Context ctx) {

		final int SUCCESS = 0;

		final int BLUETOOTH_ERROR = -3;

		final int BLUETOOTH_ON_ERROR = -2;

		// An earlier search is still marked active: reset it and drop its receiver from the old
		// context before the new context replaces it.
		if(sSearchState != BluezSearchDeviceState.NOTSTART){

			sSearchState = BluezSearchDeviceState.NOTSTART;

			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-1-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
				}
			}
		}
		sSearchDeviceContext = ctx;
		sDeviceSearchListener = dsl;
		// New map on every call so devices from an earlier search do not carry over.
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;

		if (mBluetoothAdapter == null) {
			return -1;
		}

		if (!mBluetoothAdapter.isEnabled()) {

			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try{	
				Thread.sleep(200);
			}
			catch (InterruptedException e){

				e.printStackTrace();
			}
			try{
				// Registered before enable() so the state change cannot be missed. Its broadcasts
				// run on the worker thread's looper, not on this thread, which is blocked in
				// block().
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver, 
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);

			} catch (IllegalStateException e) {

				e.printStackTrace();

				BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-1-");

				hdthread.quit();
				return BLUETOOTH_ERROR;
			}
			catch (Exception e) {
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return BLUETOOTH_ERROR;
			}

			if (!mBluetoothAdapter.enable()) {

				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--3--");
				}
				hdthread.quit();
				return BLUETOOTH_ON_ERROR;
			}		
			// Waits at most 10000 ms (10 s) for the state receiver to open the condition; close()
			// resets it so the next call blocks again.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();		
			hdthread.quit();
			try{
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			}catch(IllegalArgumentException e){
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--4--");
			}
			// A false flag after the wait, whether from a timeout or a failed open, ends the call
			// with BLUETOOTH_ON_ERROR.
			if(sOpenBluetoothSuccess == false){
				return BLUETOOTH_ON_ERROR;	
			}
		}

		// Cancel a running discovery so the call below starts a fresh one.
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}

		try{
			// Drop any earlier registration first. unregisterReceiver throws
			// IllegalArgumentException when nothing is registered, which is only logged.
			sSearchDeviceContext.unregisterReceiver(sReceiver);
			sReceiverRegistered = false;
		}catch(IllegalArgumentException e){
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
		}     

		try {

			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			sSearchDeviceContext.registerReceiver(sReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			sSearchDeviceContext.registerReceiver(sReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		} catch (IllegalStateException e){
			e.printStackTrace();

			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");

			return BLUETOOTH_ERROR;
		}catch (Exception e) {
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return BLUETOOTH_ERROR;
		}

		sReceiverRegistered = true;

		try{	
			Thread.sleep(100);
		}
		catch (InterruptedException e){

			e.printStackTrace();
		}	

		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);

		// Cancel any earlier timer so an old timeout cannot stop this new search.
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// Armed before discovery starts. After `timeout` ms, ScanTimeoutTask calls
		// stopDiscovery(), which does nothing once the state is NOTSTART.
		mScanTimeoutTimer = new Timer();
		mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);

		if (!mBluetoothAdapter.startDiscovery()) {

			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");

			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
				}
			}

			return BLUETOOTH_ERROR;
		}

		return SUCCESS;
	}

	public synchronized void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");

		if(sSearchState!=BluezSearchDeviceState.NOTSTART){

			if (mBluetoothAdapter != null){
				if (mBluetoothAdapter.isDiscovering()) {
					BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDisCovery");
					mBluetoothAdapter.cancelDiscovery();	
					// Posted only when a discovery was actually cancelled here.
					btSearchHandler.obtainMessage(1).sendToTarget();
				}
			}
			
			sSearchState = BluezSearchDeviceState.NOTSTART;
			if (sSearchDeviceContext == null) {
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			}else{
				try{
					sSearchDeviceContext.unregisterReceiver(sReceiver);
					sReceiverRegistered = false;
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
				}
			}
		}
	}

	private static boolean sReceiverRegistered = false;

	private boolean isSearchComplete = false;

	private Timer mScanTimeoutTimer = null;

	private boolean sOpenBluetoothSuccess = false;

	private ConditionVariable sOpenBluetoothCondition =null;

	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

	private DeviceSearchListener sDeviceSearchListener = null;

	private Context sSearchDeviceContext = null;

	private Map<String, String> sBtDevMap = null;
		
}
