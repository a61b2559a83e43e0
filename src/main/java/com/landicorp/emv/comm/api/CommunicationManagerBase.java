package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public abstract class CommunicationManagerBase {

    /**
     * 线路通讯时所支持的通讯类型(AudioJack、Bluetooth)<br>
     */
    public enum DeviceCommunicationChannel {
        /**
         * Audio plug hole.
         */
        AUDIOJACK,
        /**
         * Blue tooth communication.
         */
        BLUETOOTH,
    }

    public enum CommunicationMode {
        /**
         * 主从式通信（半双工通信）
         */
        MODE_MASTERSLAVE,
        /**
         * 全双工通信
         */
        MODE_DUPLEX,
    }

    private static final String libVersion = "V2.3.10.1029";

    private static final String DEBUG_TAG = "CommunicationManagerBase";

    /**
     * Get landi sdk version.
     *
     * @return Version
     */
    public static String getLibVersion() {
        return libVersion;
    }

    private static DeviceSearchListener sDeviceSearchListener = null;
    private static Context sSearchDeviceContext = null;

    /**
     * Get the device instance.
     *
     * @param channel Communication channel.
     */
    public static CommunicationManagerBase getInstance(
            DeviceCommunicationChannel channel, Context mContext) {

        Log.i(DEBUG_TAG, "landi android SDK version=" + libVersion);

        // Any channel other than AUDIOJACK, null included, yields the Bluetooth manager.
        if (channel == DeviceCommunicationChannel.AUDIOJACK)
            return AudioJackManager.getInstance(mContext);

        else
            return BluetoothManager.getInstance(mContext);

    }

    public static CommunicationManagerBase getInstance(
            DeviceCommunicationChannel channel) {
        if (channel == DeviceCommunicationChannel.AUDIOJACK)
            return AudioJackManager.getInstance();
        else
            return BluetoothManager.getInstance();

    }

    /**
     * Search devices (audio jack and bluetooth devices). Use
     * {@link #stopSearchDevices()} to stop the search.
     *
     * @param dcl                Event.
     * @param searchAudioDevice  If true, reports an audio jack device when a wired headset is plugged in.
     * @param searchBTDevice     True if you want to search Bluetooth devices.
     * @param searchBTDeviceTime Timeout for the bluetooth device search.
     * @return 0 on success, otherwise the error code of the bluetooth discovery start.
     * If no bluetooth search is requested, {@link DeviceSearchListener#discoverComplete()}
     * is called directly.
     */
    public static synchronized int searchDevices(DeviceSearchListener dcl, boolean searchAudioDevice, boolean searchBTDevice, long searchBTDeviceTime, Context context) {

        Log.e(DEBUG_TAG, "searchDevices...");
        // The listener and context are kept in statics and replaced by each call. context must be
        // non-null when searchAudioDevice is true, because it is used to get the audio service.
        sSearchDeviceContext = context;
        sDeviceSearchListener = dcl;
        if (searchAudioDevice) {
            Log.e(DEBUG_TAG, "search audioDevices...");
            AudioManager audioMgr = (AudioManager) sSearchDeviceContext.getSystemService(Context.AUDIO_SERVICE);
            Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + audioMgr.isWiredHeadsetOn());
            // An audio device is reported synchronously, before any Bluetooth discovery starts,
            // with null name and identifier.
            if (audioMgr.isWiredHeadsetOn()) {
                // 耳机已插入
                DeviceInfo devInfo = new DeviceInfo();
                devInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
                devInfo.setName(null);
                devInfo.setIdentifier(null);
                sDeviceSearchListener.discoverOneDevice(devInfo);
            }
        }
        int ret;
        if (searchBTDevice) {
            Log.e(DEBUG_TAG, "search bluetoothDevices...");
            BluetoothManager bm = BluetoothManager.getInstance(context);
            // A non-zero start code is returned as is, and discoverComplete is not called from
            // here in that case.
            if ((ret = bm.startDiscovery(dcl, searchBTDeviceTime, context)) != 0)
                return ret;
        } else {
            // Without a Bluetooth search, the search ends at once and dcl receives
            // discoverComplete within this call.
            sDeviceSearchListener.discoverComplete();
        }

        return 0;
    }

    /**
     * Stop search devices. Call the function the search operation would stop.
     */
    public static synchronized void stopSearchDevices() {
        BluetoothManager bm = BluetoothManager.getInstance();
        // A null manager means there is nothing to stop; the call only logs.
        if (null == bm) {
            Log.e(DEBUG_TAG, "stopSearchDevices--bm==null,you not start search before stopSearch");
            return;
        }
        bm.stopDiscovery();

    }

    /**
     * Interface for device search, it contains the methods which will be invoked while searching a device.
     */
    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo mDeviceInfo);

        void discoverComplete();
    }

    /**
     * Open device.
     *
     * @param identifier Device identifier.
     */
    public abstract int openDevice(String identifier);

    /**
     * Open device.
     *
     * @param identifier    Device identifier.
     * @param audioCommPara Communication parameter.
     */
    public abstract int openDevice(String identifier, CommParameter audioCommPara);

    /**
     * Open device.
     *
     * @param identifier    Device identifier.
     * @param devEvent      Event.
     * @param commMode      Communication mode.
     * @param audioCommPara Communication parameter.
     */
    public abstract int openDevice(String identifier, CommParameter audioCommPara,
                                   CommunicationCallBack devEvent, CommunicationMode commMode);

    /**
     * Open device.
     *
     * @param identifier Device identifier.
     * @param devEvent   Event.
     */
    public abstract int openDevice(String identifier, CommunicationCallBack devEvent);

    /**
     * Open device.
     *
     * @param identifier Device identifier.
     * @param devEvent   Event.
     * @param commMode   Communication mode.
     */
    public abstract int openDevice(String identifier, CommunicationCallBack devEvent, CommunicationMode commMode);

    /**
     * Connecting the device and setting the pin in the string format.
     *
     * @param identifier Device identifier.
     * @param pin        PIN.
     * @param devEvent   Event.
     */
    public abstract int openDeviceWithSetpin(String identifier, String pin,
                                             CommunicationCallBack devEvent);

    /**
     * Connecting the device and setting the pin in the string format.
     *
     * @param identifier Device identifier.
     * @param pin        PIN.
     * @param devEvent   Event.
     * @param commMode   Communication mode.
     */
    public abstract int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack devEvent, CommunicationMode commMode);

    /**
     * Exchange Data sync.
     *
     * @param data    Data send to the device.
     * @param timeout If time out,it will cancel this operation.
     */
    public abstract int exchangeData(List<Byte> data, long timeout);

    /**
     * Exchange Data async.
     *
     * @param data          Data send to the device.
     * @param timeout       If time out,it will cancel this operation.
     * @param DataExchanged Exchanged event.
     */
    public abstract int exchangeData(List<Byte> data, long timeout, CommunicationCallBack DataExchanged);

    /**
     * Close the device.
     */
    public abstract void closeDevice();

    /**
     * Close resource.
     */
    public abstract void closeResource();

    /**
     * Cancel device exchange operation.
     **/
    public abstract int cancelExchange();

    /**
     * Calibrate Communication Parameter.
     *
     * @param saveUrl                 Save path.
     * @param calibrateParamCallBack  Event.
     */
    public abstract boolean calibrateCommParameter(String saveUrl, CalibrateParamCallback calibrateParamCallBack);

    /**
     * Stop Calibrate Communication Parameter.
     */
    public abstract void stopCalibrate();

    /**
     * Check the device whether or not connected.
     *
     * @return Connecting status.
     */
    public abstract boolean isConnected();

    /**
     * Get device log status control.
     *
     * @return Log status.
     */
    public static ICommDebug getLogCtrl() {
        return Logger.shareInstance();
    }

    /**
     * 下载终端主程序 The download terminal.
     */

    public abstract void downLoad(String mPath, DownloadCallback downloadCallback);

    public abstract void newDownload(String mPath, DownloadCallback downloadCallback);

    /**
     * Cancel download.
     */

    public abstract void cancelDownload();

    /**
     * If you executed method 'open' first, then timeout, you must invoke this method break, to resolve a problem.
     */
    public abstract void breakOpenProcess();

    /**
     * Print the message on the bluetooth printer with the given MAC address; a line feed is appended.
     *
     * @param devMAC MAC. Ensure:the format should be xx:xx:xx:xx:xx:xx
     * @param msg    Data to print.
     * @return 0=success. -1=illegal address or sending failed after 3 tries. -2=bluetooth open failed
     */
    public int printer(final String devMAC, byte[] msg) {

        // The address is checked before the adapter is touched, so a malformed address returns -1
        // without enabling Bluetooth.
        if (!BluetoothAdapter.checkBluetoothAddress(devMAC)) {
            Log.e(DEBUG_TAG, "bluetooth device is not legal," + devMAC);
            return -1;
        }

        // enable() only starts switching the adapter on. A connect made before it is on fails and
        // uses up one of the three attempts.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

            if (!BluetoothAdapter.getDefaultAdapter().enable()) {
                return -2;
            }
        }

        int nTryCount = 0;

        BluetoothDevice btDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devMAC);

        // Each attempt creates a fresh socket. There are up to three attempts, and each failure is
        // followed by a 2 s pause, so three failures take about 6 s plus connect time before -1 is
        // returned.
        while (true) {
            BluetoothSocket btSocket = null;
            try {


                // Discovery is cancelled before every connect because an ongoing scan slows RFCOMM
                // connections.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // Standard Serial Port Profile UUID for the printer's RFCOMM service.
                UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                btSocket = btDev.createRfcommSocketToServiceRecord(SPP_UUID);

                btSocket.connect();

                // A message of n bytes is sent as n+1 bytes with '\n' last; for example, 5 bytes
                // become 6. msg must be non-null.
                byte[] bChangeLine = new byte[msg.length + 1];
                System.arraycopy(msg, 0, bChangeLine, 0, msg.length);
                bChangeLine[msg.length] = (byte) '\n';

                btSocket.getOutputStream().write(bChangeLine);
                btSocket.getOutputStream().flush();
                try {
                    // The link stays open 2 s after flush before it is closed. An interrupt only
                    // shortens this wait, and 0 is still returned.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                btSocket.close();
                return 0;
            } catch (IOException e) {
                Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
                if (btSocket != null) {
                    try {
                        btSocket.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The counter grows only on IOException. A failure while writing also leads to a
                // new connect and a resend of the whole message.
                if (++nTryCount >= 3) {
                    return -1;
                }
            }
        }

    }

}
