/*
 * IntentService that opens an RFCOMM socket to the device whose MAC address arrives in the intent,
 * then loops reading from it and reassembles framed replies for DeviceResponse. onHandleIntent
 * registers bluetoothReceiver for link, pairing and bond broadcasts, connects, and on success runs
 * listenSocket until Utilities.infiniteLoop becomes true (onDestroy sets it) or an IOException
 * ends the loop. A frame's length sits in bytes 1–2 and the frame completes when the buffer holds
 * seven bytes more than that length; a partial frame idle for two clock seconds or more goes to
 * DeviceResponse's elapsed-time parser. The static writeBluetoothSocket shares the socket, btState
 * and packetBuffer with the loop and resets the collector under the class lock before each write.
 * Connection outcomes reach the registered IBleConnection callback.
 */
package com.ralnoro.mpos.android;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.ralnoro.mpos.android.contract.IBleConnection;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.paypad.AppPrototcol;
import com.ralnoro.mpos.android.paypad.BtProtocolPacket;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.ProtocolMapping;
import com.ralnoro.mpos.android.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class BluetoothService extends IntentService {

  /**
   * The well-known Serial Port Profile service UUID, used to open the RFCOMM channel.
   */
  private static final UUID SPP_UUID = UUID
      .fromString("00001101-0000-1000-8000-00805F9B34FB");
  static boolean packetReady;

  public static boolean btState; // This variable says the present status of bluetooth.
  public boolean isWrite;
  /**
   * Second of the minute when the last chunk arrived; the idle check in listenSocket measures from
   * it.
   */
  public static int currentSecond = 0;
  public static int lastSecond = 0;
  /**
   * True from the first received chunk until a frame completes or the idle flush runs; the flush
   * happens only while it is true.
   */
  private static boolean idleTimerRunning = false;
  public static IBleConnection response;
  public static boolean isFirstCalled = true;
  private BluetoothAdapter bluetoothAdapter = null;
  private BluetoothDevice remoteDevice;
  /**
   * Static so the static writeBluetoothSocket and the destroy timer can reach the socket opened by
   * onHandleIntent.
   */
  private static BluetoothSocket socket = null;
  private DeviceResponse deviceResponse;
  private InputStream inputStream = null;
  private static OutputStream outputStream = null;
  /**
   * Set when a chunk of eight bytes or fewer is kept in partialData to be joined with the next
   * read.
   */
  private boolean pendingHeader = false;
  public static IPaypadListener iPaypadListener = null;
  /**
   * Replaced both by the listen loop and by writeBluetoothSocket, always under the class lock.
   */
  static ByteArrayBuffer packetBuffer;
  static int expectedLength;
  private byte[] receivedData = null;
  private byte[] partialData = null;
  /**
   * True after a header chunk is buffered; later chunks are appended without reading a new length.
   */
  private static boolean collectingPacket = false;
  static byte[] singleByteBuffer = new byte[1];
  static byte[] lengthBytes = new byte[2];
  static byte[] lengthBytesCopy = new byte[2];
  static byte[] singleByteTemp = new byte[1];
  private  CountDownTimer connectTimer;
  static BluetoothService instance;
  static BtProtocolPacket protocolPacket = BtProtocolPacket.getInstance();

  public BluetoothService() {
    super("BluetoothService");
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

  }

  @Override
  public void onCreate() {
    deviceResponse = DeviceResponse.getInstance();
    super.onCreate();
  }

  /**
   * Return a single instance, to initialize a non-static shared resource
   * @return returns the Single instance of this class
   */
  public static BluetoothService getInstance() {
    // Created on the first call and returned unchanged afterwards.
    if (instance == null) {
      instance = new BluetoothService();
    }
    return instance;
  }

  public void registerCallbackResponse(IBleConnection response) {
    BluetoothService.response = response;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Setting the flag makes the listenSocket loop exit at its next check.
    Utilities.infiniteLoop = true;
    isWrite = true;
    try {
      // Unregistering throws when the receiver was never registered, such as after a missing MAC;
      // the exception is caught and printed.
      unregisterReceiver(bluetoothReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Closes the socket when a 30 ms countdown ends, after destruction, and clears btState only if
    // a socket exists.
    new CountDownTimer(30,30) {
      public void onTick(long millisUntilFinished) {
      }
      public void onFinish() {
        try {
          if (socket != null) {
            socket.close();
            btState = false;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    LogUtils.write("KanhaBluetoothService", "Receive Pinpad request to establish connection");

    String str = "";

    if (intent != null)
      str = intent.getStringExtra("MAC");

    // A missing or empty MAC skips the connection entirely and leaves btState false.
    if (str != null && !str.equals("")) {

      try {
        this.remoteDevice = this.bluetoothAdapter.getRemoteDevice(str);
        // Assigns the static socket, so this service's connection replaces any earlier one.
        this.socket = this.remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);

            /*
            * Broadcasts when a disconnect of the remote device has been requested
            * */

        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter(this.remoteDevice.ACTION_ACL_DISCONNECT_REQUESTED));

                /*
            * Broadcasts when a link to a remote device is connected
            * */

        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter(this.remoteDevice.ACTION_ACL_CONNECTED));

                /*
            * Broadcasts when a link to a remote device is disconnected
            * */

        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter(this.remoteDevice.ACTION_ACL_DISCONNECTED));

                /*
             * Broadcasts when the bond state of a remote device changes,
             * it can go through BOND_NONE, BOND_BONDING, BOND_BONDED states
             *
             */

        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

                        /*
                 * Broadcast for pairing request.
                 * */
        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

                /*
                * Broadcast for pairing cancel.
                * */

        this.registerReceiver(this.bluetoothReceiver,
            new IntentFilter("android.bluetooth.device.action.PAIRING_CANCEL"));
      } catch (IOException e) {
        // A failure creating the socket is reported as "Error" and the method returns before any
        // connect attempt.
        LogUtils.write("KanhaBluetoothService", "IOException :" +e);
        btState = false;
        if(response != null){
          response.processBleconnection(btState, "Error");
        }
        return;
      }
      // connectSocket sets btState; the listen loop starts only when it is true.
      connectSocket();
      if(btState){
        LogUtils.write("KanhaBluetoothService", "Bt status " +btState);
        // Cleared before listening, since an earlier onDestroy may have left it true.
        Utilities.infiniteLoop = false;
        listenSocket();
      }
    } else {
      LogUtils.write("KanhaBluetoothService" , "BT MAC address is null");
      btState = false;
    }
  }

  private void connectSocket() {

    // Discovery is cancelled first because an ongoing discovery slows down a connection attempt.
    this.bluetoothAdapter.cancelDiscovery();

    try {
      LogUtils.write("Connect" ,"Connected");
      // Blocks until the link is up or the attempt fails.
      socket.connect();
      btState = true;


    } catch (IOException e1) {
      // On failure the socket is closed and "Error" reported; if closing also fails, the same
      // report is made.
      try {
        LogUtils.write("IOException: " ,e1.getMessage());
        socket.close();
        btState = false;
        if(response != null){
          response.processBleconnection(btState, "Error");
        }

      } catch (IOException e2) {

        LogUtils.write("KanhaBluetoothService", "unable to close() socket during connection failure" +e2);
        btState = false;
        if(response != null){
          response.processBleconnection(btState, "Error");
        }
      }


    }

  }

  /*
  * Listen for the any data from the pinpad via BT socket.
  * */
  private void listenSocket() {

    packetBuffer = new ByteArrayBuffer(150000);
    int countTimer;

    try {
      while (!Utilities.infiniteLoop) {

        // Reads only what is already buffered: with nothing available the array has length 0 and
        // read returns at once, so the loop polls and the empty case runs the idle check.
        inputStream = socket.getInputStream();
        receivedData = new byte[inputStream.available()];
        inputStream.read(receivedData);

        // Same lock as writeBluetoothSocket, so a write cannot reset the collector halfway through
        // a chunk.
        synchronized (BluetoothService.class) {
        if (receivedData.length >= 1) {
          currentSecond = Calendar.getInstance().get(Calendar.SECOND);
          idleTimerRunning = true;

          LogUtils.write("KanhaBluetoothService"," Data recieved is :: " +
              DataTypeConverter.byteArrayToHexString(receivedData));

          if (!collectingPacket) {
            packetReady = false;
            // A short chunk kept from the previous read is put in front of this one.
            if (pendingHeader) {
              receivedData = ByteBuffer.allocate(partialData.length + receivedData.length).put(partialData).put
                  (receivedData).array();
            }
            pendingHeader = false;
            // A header needs more than eight bytes; a 5-byte chunk is held and, joined with a
            // 10-byte one, gives 15 bytes that are parsed.
            if (receivedData.length > 8) {
              // Byte 1 is the high byte; packet bytes 0x01 and 0x2C give 0x2C + (0x01 << 8) = 300.
              lengthBytes[1] = receivedData[1];
              lengthBytes[0] = receivedData[2];
              expectedLength = bytesToInt(lengthBytes);
              packetBuffer.append(receivedData, 0, receivedData.length);
              collectingPacket = true;
              packetReady = true;
            } else {
              pendingHeader = true;
              partialData = new byte[receivedData.length];
              partialData = receivedData;
            }


          } else {
            LogUtils.write("KanhaBluetoothService", "Second packet Recived  :");

            packetReady = false;
            packetBuffer.append(receivedData, 0, receivedData.length);
            packetReady = true;
          }

          // The buffer includes the header, so a declared length of 300 completes at exactly 307
          // bytes.
          if (expectedLength == (packetBuffer.length() - 7)) {
            // Registered before every parse, so whichever iPaypadListener is current at that
            // moment receives the result.
            deviceResponse.registerCallbackResponse(iPaypadListener);
            deviceResponse.parseResponse(packetBuffer);
            packetBuffer.clear();
            packetBuffer = new ByteArrayBuffer(150000);
            collectingPacket = false;
            currentSecond = 0;
            idleTimerRunning = false;
          }

        } else { // No data: hand over a partial packet once it has been idle too long
          // Seconds of the minute wrap, so a last chunk at 58 and a check at 1 gives 1 − 58 + 60 =
          // 3.
          int nowSecond = Calendar.getInstance().get(Calendar.SECOND);
          countTimer = nowSecond - currentSecond;
          if (countTimer < 0) {
            // the second of the minute wrapped around
            countTimer += 60;
          }
          // Flushes once two or more seconds have passed since the last chunk; the idle flag stops
          // repeated flushes while nothing is collected.
          if (idleTimerRunning && (countTimer > 1)) {
            LogUtils.write("KanhaBluetoothService", "" +currentSecond +"///" +nowSecond);
            LogUtils.write("KanhaBluetoothService", "Stopped");
            currentSecond = 0;
            idleTimerRunning = false;

            // Only a non-empty buffer is handed over; an empty one is simply replaced.
            if (packetBuffer.length() != 0) {
              deviceResponse.registerCallbackResponse(iPaypadListener);
              deviceResponse.parseTimeElapsedData(packetBuffer);
            }
            packetBuffer.clear();
            packetBuffer = new ByteArrayBuffer(150000);
            collectingPacket = false;
            packetReady = false;
          }
        }
        }
      }
    } catch (IOException e) {
      // A read failure ends the loop, closes the stream and socket, and reports "Error" through
      // the callback.
      LogUtils.write("KanhaBluetoothService", "IOException in listenBluetoothSocket :" + e);
      collectingPacket = false;
      try {
        inputStream.close();
        socket.close();
      } catch (IOException IOException) {
      }
      btState = false;
      response.processBleconnection(btState, "Error");

    }
  }


  /**
   * Does nothing while btState is false; a null buffer only resets the collector, so the reply to
   * this write starts a new frame.
   */
  public static  void writeBluetoothSocket(byte[] writeBuffer) {
    if (btState) {
      try {
        synchronized (BluetoothService.class) {
          collectingPacket = false;
          packetBuffer = new ByteArrayBuffer(150000);
        }
        if (writeBuffer != null) {
          outputStream = socket.getOutputStream();
          outputStream.write(writeBuffer);
        }
      } catch (IOException e) {
        // A failed write clears btState but sends no callback.
        LogUtils.write("KanhaBluetoothService" , "PinPad Socket lost:" +e);
        btState = false;

      }


    }
  }

  /**
   * Little-endian: element 0 is the lowest byte, and negative bytes are made unsigned by adding
   * 256.
   */
  private int bytesToInt(byte[] bytes) {

    int currentValue = 0;
    for (int i = 0; i < bytes.length; i++) {
      int currentByte = bytes[i];
      if (currentByte < 0) {
        currentByte += 256;
      }
      currentValue += ((currentByte) << (8 * i));
    }
    return currentValue;

  }

  /**
   * Big-endian four-byte form; 300 gives {0, 0, 1, 44}.
   */
  public static final byte[] intToByteArray(int value) {
    return new byte[] {
        (byte) (value >>> 24),
        (byte) (value >>> 16),
        (byte) (value >>> 8),
        (byte) value};
  }

  /**
   * It is a BroadcastReceiver for handling the bluetooth device state , based on the intent action and also
   * handle the pairing functionality.
   */
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // ACL events are acted on only for the device being connected; pairing, cancel and bond
      // events are handled for any device.
      String action = intent.getAction();
      BluetoothDevice eventDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      boolean isPinpad = remoteDevice != null && remoteDevice.equals(eventDevice);
                /*
         * Broadcasts when a disconnect of the remote device has been requested
         * */

      if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) && isPinpad) {
        LogUtils.write("KanhaBluetoothService", "Bt Disconnecting ....");
        btState = false;
      }
                /*
                 * Broadcasts when a link to a remote device is disconnected
                 * */
      if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && isPinpad) {
        btState = false;
        LogUtils.write("KanhaBluetoothService", "Bt Disconnected ....");
        // Disconnection is reported to the callback as well as clearing btState.
        response.processBleconnection(btState, "Disconnected");
      }
                /*
                 * Broadcasts when a link to a remote device is connected
                 * */
      if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && isPinpad) {
        btState = true;
        LogUtils.write("KanhaBluetoothService", "Bt Connected ....");
        // After a link comes up, waits one second, sends the power-status request, sleeps 500 ms
        // on the thread that runs the timer callback, then reports "Connected".
        connectTimer = new CountDownTimer(1000, 500) {
          @Override public void onTick(long l) {

          }
          @Override public void onFinish() {
            protocolPacket.sendRequestParams(ProtocolMapping.MapToKpc.get(AppPrototcol.DEV_POWER_STATUS),((DataTypeConverter.stringToHexString("1"))));
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
              LogUtils.write("KanhaBluetoothService", "BT thread Exception");
            }
            response.processBleconnection(btState, "Connected");
            this.cancel();
          }
        };
        connectTimer.start();

      } else {
        // A pairing request is confirmed automatically through a reflective call to
        // setPairingConfirmation(true); each reflective failure is printed and ignored.
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
          btState = false;
          LogUtils.write("KanhaBluetoothService", "Bt pairing accepted ....");
          try {
            remoteDevice.getClass().getMethod("setPairingConfirmation", boolean.class)
                .invoke(remoteDevice, true);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (SecurityException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          } catch (NoSuchMethodException e) {
            e.printStackTrace();
          }
        }
        else if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_CANCEL")) {
          btState = false;
          LogUtils.write("KanhaBluetoothService", "Bt pairing cncelled ....");

          try
          {
            // A pairing cancel calls cancelPairingUserInput reflectively, with failures printed
            // and ignored.
            remoteDevice.getClass().getMethod("cancelPairingUserInput")
                .invoke(remoteDevice);
          }
          catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          }
          catch (SecurityException e)
          {
            e.printStackTrace();
          }
          catch (IllegalAccessException e)
          {
            e.printStackTrace();
          }
          catch (InvocationTargetException e)
          {
            e.printStackTrace();
          }
          catch (NoSuchMethodException e)
          {
            e.printStackTrace();
          }
        }

                        /*
                * Broadcasts when the bond state of a remote device changes,
                * it can go through BOND_NONE, BOND_BONDING, BOND_BONDED states
                *
                */

        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
          // Bond state changes are logged only; no state is changed.
          LogUtils.write("KanhaBluetoothService", "Bt ACTION_BOND_STATE_CHANGED ....");
        }
      }
    }
  };
}
