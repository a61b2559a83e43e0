/*
 * Runs a decode loop on its own thread that pulls recorded sample blocks from a RecordThread and
 * feeds them to the Decode from the setting. Each decoded packet is queued for readers of
 * GetDataFromDecodeQueue. start() must be used, since it creates and starts the record thread
 * before this one, and run() then holds this object's monitor for the whole loop. Stop() ends the
 * recorder and sets the exit flag, and the finally step stops the recorder again and empties the
 * packet queue. Raw blocks are also kept for a debug PCM dump when the logger's level allows it.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.LogFile;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 解码线程类
 */

public class DecodeThread extends Thread {

	// member
	private RecordThread recordThread = null;
	private boolean bExit = false;
	/**
	 * Filled only by run() and drained by GetDataFromDecodeQueue; Reset and release discard
	 * whatever is waiting.
	 */
	private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
	private CSetting setting;
	private Decode decode = null;
	/**
	 * Holds raw blocks seen since the last successful decode, for the debug dump, and is touched
	 * by run() through the two debug helpers.
	 */
	private Queue<short[]> debugQueue = new LinkedList<short[]>();

	// const
	private static final String LOG_FILENAME = "I-DecodeThread.txt";

	/**
	 * 构造函数
	 * @param setting
	 */
	public DecodeThread(CSetting setting) {
		super();
		this.setting = setting;
		this.decode = setting.getDecode();
	}

	/**
	 * GetDataFromDecodeQueue
	 * 
	 * @return byte[] 获取一包数据
	 */
	public byte[] GetDataFromDecodeQueue() {
		return decodeQueue.decrease();
	}

	/**
	 * GetDataFromDecodeQueue 带有超时的提取数据
	 * 
	 * @param waitForMilliSecond
	 * @return byte[]
	 */
	public byte[] GetDataFromDecodeQueue(Long waitForMilliSecond) {
		// Unboxing throws NullPointerException when waitForMilliSecond is null.
		return decodeQueue.decrease(waitForMilliSecond.longValue());
	}

	/**
	 * Reset
	 */
	public void Reset() {
		if (recordThread != null)
			recordThread.reset();
		if (decodeQueue != null)
			decodeQueue.clear();
		if (decode != null) {
			// The decoder is reinitialized with the same setting so a partly decoded frame does
			// not carry over after a reset.
			decode.InitDecoder(setting);
		}
	}

	/**
	 * SuspendDecode
	 * 
	 * @return boolean
	 */
	public boolean SuspendDecode() {
		// Returns false before start(), since recordThread is still null; the reset happens only
		// when the recorder confirms the suspend.
		if (recordThread != null && recordThread.SuspendRecord()) {
			this.Reset();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ResumeDecode
	 * 
	 * @return boolean
	 */
	public boolean ResumeDecode() {
		if (recordThread != null) {
			return recordThread.ResumeRecord();
		} else {
			return false;
		}
	}

	public void Stop() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		// The flag is read only at the top of each loop pass; interrupt() is sent as well, for a
		// pass blocked inside a call.
		bExit = true;
		this.interrupt();
	}

	private void init() {
		this.Reset();
	}

	private void release() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		if (decodeQueue != null) {
			decodeQueue.clear();
		}
	}

	@Override
	public synchronized void start() {
		bExit = false;
		if (recordThread == null) {
			recordThread = new RecordThread(setting);
			recordThread.setDaemon(true);
		}
		// The recorder is started before this thread, so run() finds recordThread set.
		recordThread.start();
		super.start();
	}

	@Override
	public void run() {
		synchronized (this) {
			super.run();

			try {
				init();
				byte[] byteStream = null;
				short[] st = null;
				int resultDataCount = -1;
				while (!bExit) {
					st = recordThread.GetDataFromRecordQueue();
					// A null block is skipped and the exit flag is checked again.
					if (st == null)
						continue;
					this.cacheDebugRecordData(st);
					Logger.shareInstance().writeLog(
							"DecodeThread_RecordFile.pcm",
							StringUtil.shortArrayToByteArray(st));
					resultDataCount = decode.DecodeDataStream(st);
					// A positive count means finished packets are waiting; the inner loop drains
					// GetDecodeResult until null, so every packet from this block is queued.
					if (resultDataCount > 0) {
						byteStream = null;
						while ((byteStream = decode.GetDecodeResult()) != null) {
							decodeQueue.increase(byteStream);
							Logger.shareInstance().writeLog(LOG_FILENAME,
									"Decode complete,length:"
											+ byteStream.length);
							Logger.shareInstance().writeLog(
									LOG_FILENAME,
									"Decode Stream:"
											+ StringUtil.byte2HexStr(
													byteStream, true));

							// 调试模式下，写文件
							this.writeDebugRecordFile(debugQueue, "SUCCESS");

						}
					}

				}
			} catch (Exception e2) {
				// Any exception ends the loop, and the finally block still stops the recorder and
				// clears the queue.
				e2.printStackTrace();
			} finally {
				release();
			}
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * cacheDebugRecordData 缓存录音数据<br>
	 * 仅供调试用
	 * 
	 * @param recordData
	 */
	protected void cacheDebugRecordData(short[] recordData) {
		// 调试级别掩码 6：写录音文件
		if ((Logger.shareInstance().getCurrentDebugLevel() & 6) != 0) {
			// Mask 6 selects levels with bit 1 or 2 set: level 4 gives 4 & 6 = 4 and caches, while
			// level 1 gives 0 and clears, so the queue does not grow when dumping is off.
			debugQueue.offer(recordData);
		} else {
			debugQueue.clear();
		}
	}

	/**
	 * writeDebugRecordFile 写录音文件<br>
	 * 仅供调试用
	 * 
	 * @param recordQueue
	 * @param tag
	 */
	protected void writeDebugRecordFile(Queue<short[]> recordQueue, String tag) {
		// 调试级别掩码 6：写录音文件
		if ((Logger.shareInstance().getCurrentDebugLevel() & 6) == 0) {
			debugQueue.clear();
			return;
		}
		// The millisecond timestamp gives each dump its own file, and polling empties the queue so
		// the next dump holds only blocks after this success.
		String fileName = "DecodeThread_RecordFile_" + tag + "_"
				+ System.currentTimeMillis() + ".pcm";
		while (recordQueue.size() > 0) {
			LogFile.writeLog(fileName,
					StringUtil.shortArrayToByteArray(recordQueue.poll()));
		}
	}

}
