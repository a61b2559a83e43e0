package com.landicorp.emv.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.FrameParseException;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {

    private Handler mUnpackDataHandler = null;

    /*
     * 本模块API调用所形成的锁，用以同步API调用
     */
    private Lock mSendingLock = null;

    private Lock msocketLock = null;

    /**
     * This flag is static, so it is shared by every instance.
     */
    private static boolean readBlockFlag = false;

    private boolean isSearchComplete = false;

    /**
     * This handler is static and may be unset, so every sender checks it for null first.
     */
    private static Handler mCtrlHandler = null;

    private Object reconnectObjectLock = new Object();

    /*
     * 调用API的设备搜索是的回调
     */
    private DeviceSearchListener sDeviceSearchListener = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    private Object btaObjectLock = new Object();
    private Object btSearchObjectLock = new Object();

    /*
     * 在自己的Looper线程中解析收到的蓝牙数据帧
     */
    private class UnpackDataThread extends Thread {
        @Override
        public void run()
        {
            // prepare must run before the Handler is built, because a Handler needs this thread's
            // Looper. mUnpackDataHandler stays null until this point.
            Looper.prepare();

            mUnpackDataHandler = new Handler(){
                public void handleMessage(Message msg) {

                        BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);

                        switch (msg.what)
                        {
                            // 待解析的数据
                            case 2:
                                // For what == 2, obj must be a byte[]. Other what values are
                                // ignored.
                                byte[] tmpBuff =(byte[]) msg.obj;
                                BluetoothLog.w("BluetoothCommManager", "data len="+tmpBuff.length);
                                try {

                                    UnPackBluetoothFrame(tmpBuff, tmpBuff.length);

                                } catch (FrameParseException e) {
                                    BluetoothLog.e("BluetoothCommManager", e.toString());
                                    // 通知Handler数据包错误
                                    if (mCtrlHandler != null)
                                    {
                                        Message updateMessage = mCtrlHandler.obtainMessage();
                                        // arg1 7 tells the control handler that a frame failed to
                                        // parse.
                                        updateMessage.arg1 = 7;
                                        updateMessage.obj = null;
                                        updateMessage.sendToTarget();
                                    }
                                }
                                break;
                        }

                    };
            };

            // Blocks here and keeps handling messages until the looper quits.
            Looper.loop();
        }

   }


    /*
     * 建立蓝牙连接实现类
     */
    private class SetupConnectionThread extends Thread
    {
        private BluetoothSocket mmSocket;

        /*
         * 关闭套接
         */
        public void cancel()
        {
            try
            {
                boolean retval = false;
                BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");

                // While readBlockFlag is set, the socket is closed without taking msocketLock at
                // all.
                if (readBlockFlag == true)
                {
                    BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag="+ readBlockFlag);
                    if (mmSocket != null)
                    {

                        mmSocket.close();
                        // 关闭套接
                        //过程中,socket	可能己经被关闭,而且被赋予null,因此socket之前一定要判空
                        mmSocket = null;
                    }
                }
                else
                {
                    try {
                        // The wait for the socket lock is capped at one second so cancel never
                        // hangs. If the wait times out or is interrupted, retval stays false and
                        // the socket is still closed.
                        retval = msocketLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");
                    if (mmSocket != null)
                    {
                        mmSocket.close();
                        // 关闭套接
                        //此过程中,socket	可能己经被关闭,而且被赋予null,因此socket之前一定要判空
                        mmSocket = null;
                    }

                    // Release the lock only when tryLock actually acquired it.
                    if (retval == true)
                    {
                        msocketLock.unlock();
                    }

                }


            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager",
                        "unable to close socket,socket during connection failure",
                        e);
            }

        }
    }


    /*
     * 等待ACK超时任务
     */
    private class WaitAckTimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            mSendingLock.lock();	//加锁
            if (mCtrlHandler != null)
            {
                //发送失败消息给Handler
                BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                Message updateMessage = mCtrlHandler.obtainMessage();
                // arg1 5 reports an ACK timeout.
                updateMessage.arg1 = 5;
                updateMessage.obj = null;
                updateMessage.sendToTarget();
            }
            mSendingLock.unlock();	//释放锁
        }

    }

    /*
     * 等待返回数据超时任务
     */
    private class WaitDataTimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            // reconnectObjectLock is taken before mSendingLock. Any other code that holds both
            // must use the same order, or the two can deadlock.
            synchronized (reconnectObjectLock){
                mSendingLock.lock();	//加锁
                if (mCtrlHandler != null)
                {
                    //发送失败消息给Handler
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    // arg1 14 reports a data timeout.
                    updateMessage.arg1 = 14;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
                mSendingLock.unlock();	//释放锁
            }
        }

    }

	/*
	 * 蓝牙适配器控制的Handler
	 *
	 */
	private class bluetoothAdapterHandler extends Handler{
		public bluetoothAdapterHandler (Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (btaObjectLock)
			{

				if (msg.what == 1)
				{
					mBluetoothAdapter	= BluetoothAdapter.getDefaultAdapter();
					// Wakes one thread waiting on btaObjectLock. The adapter is fetched on this
					// handler's looper thread, and the waiter reads it after the notify.
					btaObjectLock.notify();
				}
			}
		}

	}

	/*
	 * 蓝牙搜索控制的Handler
	 *
	 */
	private class bluetoothSearchHandler extends Handler{

		public bluetoothSearchHandler (Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (btSearchObjectLock)
			{
				if (msg.what == 1)
				{
					if (sDeviceSearchListener != null )
					{
						//接到通知,结束蓝牙搜索
						BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout");

						// Both stopDiscovery and the timeout post message 1 here. This flag makes
						// sure discoverComplete fires only once per search.
						if (isSearchComplete == false )
						{
							sDeviceSearchListener.discoverComplete();
							isSearchComplete = true;
						}
					}
				}
			}
		}

	}

}
