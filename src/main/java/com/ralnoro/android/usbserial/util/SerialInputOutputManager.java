/*
 * Writes one request to a USB serial port and reassembles the reply, which may arrive over several
 * reads, into one frame handed to DeviceResponse. writeAsync copies the request out through a
 * fresh buffer, resets the reassembly state and marks the manager running before writing. Each
 * run() call then does a single read through readFromPort, which takes the frame length from the
 * second and third bytes of the first chunk, appends later chunks, and parses once the buffer
 * holds seven bytes more than that length. The port, the state and the running flag are static, so
 * every instance shares them; stop() sets STOPPING and clears the flag so later run() calls skip
 * reading.
 */
package com.ralnoro.android.usbserial.util;

import android.util.Log;

import com.ralnoro.android.usbserial.driver.UsbSerialPort;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.paypad.DeviceResponse;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Utility class which services a {@link UsbSerialPort} in its {@link #run()}
 * method.
 *
 */
public class SerialInputOutputManager implements Runnable {

  private static final String TAG = SerialInputOutputManager.class
		.getSimpleName();

  public interface Listener {
    public void onNewData(byte[] deviceDataResponseRes);

    public void onRunError(Exception e);
  }

  /**
   * Serves as the lock object around the reassembly step in readFromPort.
   */
  private static StringBuffer logBuffer = new StringBuffer();

  static byte[] singleByteBuffer = new byte[1];
  /**
   * Receives the two length bytes low byte first, the order bytesToInt expects.
   */
  static byte[] lengthBytes = new byte[2];
  static byte[] lengthBytesCopy = new byte[2];
  static byte[] singleByteTemp = new byte[1];

  /**
   * Capacity shared by the read buffer, each write buffer and each response buffer.
   */
  private static final int BUFSIZ = 150000;

  /**
   * The port reads straight into the backing array and leaves the position at 0, so get(data, 0,
   * len) copies from the start of what was read.
   */
  private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
  private ByteBuffer mWriteBuffer ;

  /**
   * Static, so the port given to the most recently constructed instance is the one every instance
   * reads and writes.
   */
  private static  UsbSerialPort serialPort;

  private enum State {
    STOPPED, RUNNING, STOPPING
  }

  /**
   * Guarded by the class lock, through the static synchronized accessors and the blocks that
   * synchronize on SerialInputOutputManager.class.
   */
  private static State mState = State.STOPPED;

  // Synchronized by 'this'
  private Listener mListener;
  private static boolean isRunning = false;
 public static IPaypadListener iPaypadListener;

/**
 * Holds a first chunk shorter than three bytes until the next read, because the length field sits
 * at indexes 1 and 2.
 */
private byte[] pendingData = null;
/**
 * True once a frame's header chunk is buffered, so later chunks are appended rather than parsed as
 * a new header.
 */
private static boolean firstPacketReceived = false;

  /**
   * Constructor. Creates a new instance of {@code SerialInputOutputManager}
   * with no {@link Listener}.
   *
   * @param serialPort
   *            the serial port this instance will access.
   */
  public SerialInputOutputManager(UsbSerialPort serialPort) {
    // Assigns the static field, which replaces the port for all existing instances too.
    this.serialPort = serialPort;
    this.deviceResponse = DeviceResponse.getInstance();
    isRunning = true;
  }

  /**
   * Sets the {@link Listener}.
   */
  public synchronized void setListener(Listener listener) {
    mListener = listener;
  }

  public synchronized Listener getListener() {
    return mListener;
  }

  /**
   * Writes data to the {@code serialPort}.
   *
   * @param data
   *            data to be written
   */
  public void writeAsync(byte[] data) {
	  // These resets make the reply to this request start a new frame and drop any partial frame
	  // or stashed header bytes.
	  isRunning = true;
	mWriteBuffer = ByteBuffer.allocate(BUFSIZ);
	firstPacketReceived = false;
	pendingData = null;
	int writeLength = 0;
	synchronized (mWriteBuffer) {
		// Data longer than BUFSIZ makes ByteBuffer.put throw BufferOverflowException, and it
		// propagates to the caller because this is outside the try.
		mWriteBuffer.put(data);
	}
	final byte[] toWrite;
	synchronized (mWriteBuffer) {
		// The position equals the number of bytes put; empty data gives 0, so toWrite is null and
		// nothing is written.
		writeLength = mWriteBuffer.position();
		if (writeLength > 0) {
			toWrite = new byte[writeLength];
			mWriteBuffer.rewind();
			mWriteBuffer.get(toWrite, 0, writeLength);
			mWriteBuffer.clear();
		} else {
			toWrite = null;
		}
	}
	if (toWrite != null) {
		try {
			synchronized (SerialInputOutputManager.class) {
				// Only STOPPED is moved to RUNNING here; a STOPPING state is left for run() to
				// change.
				if (mState == State.STOPPED) {
					mState = State.RUNNING;
				}
			}
			serialPort.write(toWrite, 0);
			System.out.println("Wrote to Device:::" + getState());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

  }
  

  /**
   * Stops the input output manager if it is running.
   */
  public static synchronized void stop() {
    // Acts only on RUNNING; calling stop in any other state changes nothing, and isRunning stays
    // as it was.
    if (getState() == State.RUNNING) {
      Log.i(TAG, "Stop requested");
      mState = State.STOPPING;
      isRunning = false;
    }
  }

  private static synchronized State getState() {
    return mState;
  }
  
  

  /**
   * Reads once from the port while the manager is running.
   */
  public void run() {

	  // Each call reads once, so the caller must invoke run repeatedly to collect a multi-chunk
	  // reply.
	  Log.i(TAG, "isRunning .." + isRunning);
	  if (isRunning) {

		  synchronized (SerialInputOutputManager.class) {
			  // Any state other than STOPPED becomes RUNNING, so a STOPPING state left by stop()
			  // turns back to RUNNING once writeAsync has set isRunning again.
			  if (getState() != State.STOPPED) {
				  mState = State.RUNNING;
			  }
		  }
		  Log.i(TAG, "Running .." + getState());
		  try {
			  if (getState() != State.RUNNING) {
				  Log.i(TAG, "Stopping mState=" + getState());
			  }
			  // Handle incoming data.
			  readFromPort();
		  } catch (Exception e) {
			  // Read failures end only this call; the exception is logged, not rethrown, and the
			  // listener is not told.
			  Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
		  } finally {
			  synchronized (this) {
				  Log.i(TAG, "Stopped.");
			  }
		  }

	  }
	  System.out.println("Writting in run ..." + mState);
  }
  
  
  
  ByteArrayBuffer responseBuffer;
  static int expectedLength;
  private DeviceResponse deviceResponse;
  
  private void readFromPort() throws IOException {
	  if(mReadBuffer !=null){
		  mReadBuffer.clear();
	  }

	  // Fills the backing array from index 0; len is the number of bytes received.
	  int len = serialPort.read(mReadBuffer.array(),0);
	 
	  
	    if (len > 0) {

	     Log.i(TAG,"Read data len=" + len);

	      final byte[] data = new byte[len];
	      mReadBuffer.get(data, 0, len);

	      synchronized (logBuffer) {
	    	  // Header path: the first chunk of a frame, prefixed with any stashed short chunk.
	    	  if (!firstPacketReceived) {
	    		  byte[] packet = data;
	    		  if (pendingData != null) {
	    			  packet = new byte[pendingData.length + data.length];
	    			  System.arraycopy(pendingData, 0, packet, 0, pendingData.length);
	    			  System.arraycopy(data, 0, packet, pendingData.length, data.length);
	    			  pendingData = null;
	    		  }
	    		  // With fewer than three bytes the length field is incomplete, so the bytes are
	    		  // kept and the next read is joined to them.
	    		  if (packet.length < 3) {
	    			  pendingData = packet;
	    			  return;
	    		  }
	    		  if (responseBuffer !=null) {
	    			  responseBuffer.clear();
	    		  }
	    		  responseBuffer = new ByteArrayBuffer(BUFSIZ);
	    		  // Byte 1 is the high byte and byte 2 the low byte; for packet[1]=0x01 and
	    		  // packet[2]=0x2C, bytesToInt gives 0x2C + (0x01 << 8) = 300.
	    		  lengthBytes[1] = packet[1];
	    		  lengthBytes[0] = packet[2];
	    		 	expectedLength =  bytesToInt(lengthBytes);
	    		 	Log.i(TAG, "Data Length :" + expectedLength);
	    		 	Log.i(TAG, "usbDataBuffer Data Length :" + responseBuffer.length());
	    		 	// The whole chunk, header included, is appended, which is why the completion
	    		 	// check subtracts seven from the buffer length.
	    		 	responseBuffer.append(packet, 0, packet.length);
	    		 	firstPacketReceived = true;
	    	  }else{
	    		  responseBuffer.append(data, 0, data.length);
	    	  }
	    	  mReadBuffer.clear();
	    		 	Log.i(TAG, "buffer Length :" + responseBuffer.length());
	    		 	// With a declared length of 300 the frame completes when exactly 307 bytes are
	    		 	// buffered; only an exact match triggers parsing.
	    		 	if (expectedLength == responseBuffer.length() - 7) {
	    		 		Log.i(TAG, "inside");
	    		 		deviceResponse.parseResponse(responseBuffer);
	    		 		responseBuffer.clear();
	    		 		responseBuffer = new ByteArrayBuffer(BUFSIZ);
	    		 		// Clearing the flag makes the next chunk be read as a new header.
	    		 		firstPacketReceived = false;
	    		 	}

	      }
	    }else{
        // A read of zero bytes or fewer changes no state; only the port and array size are
        // printed.
        System.out.println(serialPort + "::::" + mReadBuffer.array().length);
	    }
   
  }
  
  /**
   * Two lower-case hex digits per byte, with negative bytes shown unsigned; {0x0A, (byte) 0xFF}
   * gives "0aff".
   */
  public static String bytesToHex(byte[] in) {
	    final StringBuilder builder = new StringBuilder();
	    for(byte b : in) {
	        builder.append(String.format("%02x", b));
	    }
	    return builder.toString();
	}
  
  /**
   * Little-endian: element 0 is the lowest byte, and each byte is made unsigned by adding 256 when
   * negative.
   */
  private int bytesToInt(byte[] bytes) {
	  int value = 0;
	  for (int i =0; i< bytes.length; i++) {
		  int num = bytes[i];
		  if (num < 0) {
			  num += 256;
		  }
		  value += ((num) << (8*i));
	  }
	return value;
  
  }
  
  /**
   * Big-endian four-byte form; 300 gives {0, 0, 1, 44}.
   */
  public static final byte[] intToByteArray(int value) {
      return new byte[] {
              (byte)(value >>> 24),
              (byte)(value >>> 16),
              (byte)(value >>> 8),
              (byte)value};
  }
}
