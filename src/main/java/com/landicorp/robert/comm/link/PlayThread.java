package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

/**
 * 发送线程 实现要素: 1. 编码 2. 播放
 */
public class PlayThread extends Thread {
	/**
	 * Data to play.
	 */
	public class PlayData {
		/**
		 * Constructor.
		 * 
		 * @param data
		 *            Data.
		 */
		public PlayData(short[] data) {
			// By default there are no tags and no callback; only the tagged Play overloads turn on
			// the completion message.
			this.data = data;
		}

		/**
		 * Tag 1.
		 */
		public int tag1 = TAG_NONE;

		/**
		 * Tag 2.
		 */
		public int tag2 = TAG_NONE;

		/**
		 * Indicate whether or not calling back.
		 */
		public boolean bCallBack = false;

		/**
		 * Data.
		 */
		public short[] data = null;
	}

	// log
	public static final String LOG_FILENAME = "I-PlayThread.txt";

	// no tag
	public static final int TAG_NONE = -1;

	// const mute time
	protected static final float MUTE_TIME = 0.1f;

	// play data param
	protected int m_sampleRate = 44100;
	/**
	 * These are defaults only; the constructor overwrites them from the setting.
	 */
	protected int m_playBufRate = 2;
	protected int m_playBaudRate = 3675;

	// audio track
	protected AudioTrack audioTrack = null;
	protected int playBufSize = 0;
	protected boolean bExit = false;
	protected SyncQueue<PlayData> playQueue = new SyncQueue<PlayData>();

	// volume
	protected float m_leftVolumn = AudioTrack.getMaxVolume();
	protected float m_rightVolumn = AudioTrack.getMaxVolume();

	// some const in audio track
	protected float m_minVolumn = AudioTrack.getMinVolume();
	protected float m_maxVolumn = AudioTrack.getMaxVolume();

	// encode class
	protected Encode encode = null;

	// handler
	protected Handler mRoutineHandler = null;

	protected short[] mMuteData = null;

	protected volatile boolean bSuspend = true;
	protected Object lockObject = new Object();

	/**
	 * Constructor with parameter.
	 * 
	 * @param setting
	 */
	public PlayThread(CSetting setting) {
		super();
		m_sampleRate = setting.getPlaySampleRate();
		m_playBaudRate = setting.getPlayBaudRate();
		m_playBufRate = setting.getPlayBufRate();
		m_leftVolumn = setting.getPlayVolume();
		m_rightVolumn = setting.getPlayVolume();
		// The max is the configured volume, so SetSoftPower restores that level rather than the
		// AudioTrack maximum.
		m_maxVolumn = setting.getPlayVolume();
		encode = setting.getEncode();
		mRoutineHandler = setting.getRoutineHandler();
		// Must run here because init() needs playBufSize. Even when the track fails, playBufSize
		// keeps the value from getMinBufferSize.
		initForAudioTrack();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Initialization.
	 */
	protected void init() {
		// 音频播放线程优先级
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		// Sized in samples; e.g. 2 * 4000 = 8000. This buffer is queued once now and reused as
		// filler whenever the queue is empty.
		int muteSize = m_playBufRate * playBufSize;
		if (muteSize == 0) {
			throw new IllegalArgumentException(
					"Arguments Error: PlayThread init() EncodeMuteData throw Exception");
		} else {
			mMuteData = EncodeMuteData(muteSize);
			Play(mMuteData);
		}
	}

	/**
	 * Try to start audio track.
	 * 
	 * @return <code>true<code> means do succeed; <code>false<code> means do fail.
	 */
	protected boolean tryForStartAudioTrack() {
		boolean bRet = false;
		// One retry only: on failure the track is released and rebuilt before the second attempt.
		do {
			if (startForAudioTrack()) {
				bRet = true;
				break;
			} else {
				releaseAudioTrack();
			}
			initForAudioTrack();
			bRet = startForAudioTrack();
		} while (false);
		return bRet;
	}

	/**
	 * Initialize audio track resource.
	 * 
	 * @return <code>true<code> means do succeed; <code>false<code> means do fail.
	 */
	protected boolean initForAudioTrack() {
		try {
			// getMinBufferSize counts bytes, so the track holds m_playBufRate times that many
			// bytes. The mute buffer and write chunks use the same number as 16-bit samples.
			playBufSize = AudioTrack.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					m_sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_playBufRate
							* playBufSize, AudioTrack.MODE_STREAM);
			// On false, audioTrack stays non-null; startForAudioTrack checks the state again.
			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * start for audio track
	 * 
	 * @return <code>true<code> means do succeed; <code>false<code> means do fail.
	 */
	protected boolean startForAudioTrack() {
		try {
			boolean bRet = false;
			do {
				if (audioTrack == null
						|| AudioTrack.STATE_INITIALIZED != audioTrack
								.getState()) {
					bRet = false;
					break;
				}
				audioTrack.play();
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					bRet = false;
					break;
				} else {
					// Every start applies the stored left/right volume, including values set
					// through SetSoftVolumn.
					int err = audioTrack.setStereoVolume(
							m_leftVolumn,
							m_rightVolumn);
					if (err != 0) {
						Log.e("AudioTrack", "setStereoVolume fail...");
					}
					bRet = true;
					break;
				}
			} while (false);
			return bRet;
		} catch (IllegalStateException e) {
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stop audio track.
	 */
	protected void stopAudioTrack() {
		try {
			do {
				// Does nothing when there is no track or it is already stopped; errors are only
				// printed.
				if (audioTrack == null) {
					break;
				}
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
					break;
				}
				try {
					audioTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Release audio track.
	 */
	protected void releaseAudioTrack() {
		try {
			do {
				// The field is cleared only after release() returns; if stop or release throws,
				// the reference is kept.
				if (audioTrack != null) {
					if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
						audioTrack.stop();
					audioTrack.release();
				} else {
					break;
				}
				audioTrack = null;
			} while (false);
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			e.printStackTrace();
		}
	}

	/**
	 * Uninitialize.
	 */
	protected void release() {
		releaseAudioTrack();
		if (playQueue != null)
			playQueue.clear();
	}

	/**
	 * Suspend play action.
	 * 
	 * @return <code>true<code> means do succeed; <code>false<code> means do fail.
	 */
	public boolean SuspendPlay() {
		synchronized (lockObject) {
			boolean bRet = false;
			do {
				// lockObject serializes suspend, resume and volume changes. run() holds this
				// thread's monitor for its whole life and frees it only inside wait(), so the
				// empty block below returns once the player is parked or finished.
				if (!bSuspend) {
					bSuspend = true;
				}

				// 等待播放线程进入等待状态
				synchronized (this) {
				}
				bRet = true;
			} while (false);
			return bRet;
		}

	}

	/**
	 * Resume play action.
	 * 
	 * @return <code>true<code> means do succeed; <code>false<code> means do fail.
	 */
	public boolean ResumePlay() {
		synchronized (lockObject) {
			boolean bRet = false;
			do {
				if (!bSuspend) {
					bRet = true;
					break;
				}
				// notify() needs this monitor, which is free only while run() is waiting.
				synchronized (this) {
					// 缓冲区数据清空
					if (playQueue != null) {
						playQueue.clear();
					}
					// 开始播放
					if (tryForStartAudioTrack()) {
						bSuspend = false;
						this.notify();

						bRet = true;
						break;
					} else {
						bRet = false;
					}

					// tip
					if (mRoutineHandler != null) {
						// On failure the thread stays suspended, and the handler gets what -4.
						Message msg = mRoutineHandler.obtainMessage(
								-4, 0, 0, null);
						msg.sendToTarget();
					}
				}

			} while (false);
			return bRet;
		}
	}

	/**
	 * Set sound volume for playing.
	 * 
	 * @param leftVolumn
	 *            Volume of left channel.
	 * @param rightVolumn
	 *            Volume of right channel.
	 */
	protected void SetSoftVolumn(float leftVolumn, float rightVolumn) {
		synchronized (lockObject) {
			try {
				m_leftVolumn = leftVolumn;
				m_rightVolumn = rightVolumn;
				if (audioTrack != null)
					audioTrack.setStereoVolume(leftVolumn, rightVolumn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set mute.
	 */
	public void SetSoftMute() {
		SetSoftVolumn(m_minVolumn, m_minVolumn);
	}

	/**
	 * Set power.
	 */
	public void SetSoftPower() {
		SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}

	/**
	 * 方法体:播放byte数据 1.把byte数据进行编码，变成short数据 2.把short数据放入播放队列
	 * 
	 * @param playData
	 *            要播放的byte数据
	 */
	public void Play(byte[] playData) {
		// Encoding runs on the caller's thread; null data throws NullPointerException.
		short[] encodeData = EncodeData(playData);
		playQueue.increase(new PlayData(encodeData));
	}

	/**
	 * Play data.
	 * 
	 * @param encodeData
	 *            The encoded short data.
	 */
	public void Play(short[] encodeData) {
		playQueue.increase(new PlayData(encodeData));
	}

	/**
	 * Play data.
	 * 
	 * @param playData
	 *            Data to play.
	 * @param playTag1
	 *            Tag 1.
	 * @param playTag2
	 *            Tag 2.
	 * @throws IllegalArgumentException
	 */
	public void Play(byte[] playData, int playTag1, int playTag2)
			throws IllegalArgumentException {
		short[] encodeData = EncodeData(playData);
		PlayData pd = new PlayData(encodeData);
		pd.tag1 = playTag1;
		pd.tag2 = playTag2;
		// With tagged data the thread posts what 0 after a full write, or -1 after a failed one,
		// carrying both tags.
		pd.bCallBack = true;
		playQueue.increase(pd);

	}

	/**
	 * Play data.
	 * 
	 * @param encodeData
	 *            The encoded short data.
	 * @param playTag1
	 *            Tag 1.
	 * @param playTag2
	 *            Tag 2.
	 * @throws IllegalArgumentException
	 */
	public void Play(short[] encodeData, int playTag1, int playTag2)
			throws IllegalArgumentException {
		PlayData pd = new PlayData(encodeData);
		pd.tag1 = playTag1;
		pd.tag2 = playTag2;
		pd.bCallBack = true;
		playQueue.increase(pd);
	}

	/**
	 * 获得播放时间
	 * 
	 * @param playData
	 * @return
	 */
	public int PlayTime(byte[] playData) {
		int retVal = 0;
		do {
			if (playData == null || m_sampleRate <= 0) {
				break;
			}
			int samplePointCount = lengthOfEncodeData(playData);
			if (samplePointCount <= 0) {
				break;
			}

			// ms = samples / rate * 1000, truncated; e.g. (2268 + 4410) / 44100 gives 151. The
			// count includes the leading silence.
			retVal = (int) (((double) samplePointCount / m_sampleRate) * 1000);
		} while (false);
		return retVal;
	}

	public int PlayTime(short[] encodeData) {
		int retVal = 0;
		do {
			if (encodeData == null || m_sampleRate <= 0) {
				break;
			}
			// Counts the array as it is; data from EncodeData already includes the silence.
			int samplePointCount = encodeData.length;
			if (samplePointCount <= 0) {
				break;
			}

			retVal = (int) (((double) samplePointCount / m_sampleRate) * 1000);
		} while (false);
		return retVal;
	}

	/**
	 * Play mute data.
	 * 
	 * @param length
	 *            Length of MUTE data.
	 */
	public void PlayMuteStream(int length) {
		short[] encodeData = EncodeMuteData(length);
		playQueue.increase(new PlayData(encodeData));
	}

	/**
	 * Stop play thread.
	 */
	public void Stop() {
		// Suspend first so run() is parked in wait(). The interrupt then wakes it, and the bExit
		// check ends the loop.
		SuspendPlay();
		bExit = true;
		this.interrupt();
		// 等待播放线程结束当前操作
		synchronized (this) {
		}
	}

	/**
	 * Reset.
	 */
	public void Reset() {
		if (playQueue != null) {
			playQueue.clear();
		}
	}

	/**
	 * lengthOfMuteData 返回静音的样本点数
	 * 
	 * @return
	 */
	protected int lengthOfMuteData() {
		// e.g. 44100 * 0.1 = 4410 samples.
		return (int) (m_sampleRate * MUTE_TIME); // 静音数为采样率*单位时间
	}

	protected int lengthOfEncodeData(byte[] sendData) {
		// 数据总长度
		int encodeLength = encode.LengthOfEncodeData(sendData);
		int muteLength = lengthOfMuteData();
		return encodeLength + muteLength;
	}

	/**
	 * EncodeData 编码
	 * 
	 * @param sendData
	 *            发送数据
	 * @return short[]
	 */
	public short[] EncodeData(byte[] sendData) {

		// 数据总长度
		int lenOfEncode = lengthOfEncodeData(sendData);

		// 创建接收数据缓存区
		short[] encodeData = new short[lenOfEncode];
		// The buffer is sized by lengthOfEncodeData, so the mute and encoded parts must fill
		// exactly that length.
		int iPos = 0;

		// i.写入mute数据，无PTT声
		iPos = encode.EncodeMuteStream(encodeData, iPos, lengthOfMuteData());

		// ii.写入有效数据
		iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);

		// write debug file
		Logger.shareInstance().writeLog("playQueue.pcm", encodeData);

		return encodeData;
	}

	/**
	 * 方法体:根据样本点数，生成静音无效音采样值，可用于输入到队列播放
	 * 
	 * @param length
	 *            生成的样本点数
	 * 
	 * @return 静音采样值
	 * 
	 */
	protected short[] EncodeMuteData(int length) {

		// 数据总长度
		int lenOfEncode = length;

		// 创建接收数据缓存区
		short[] encodeData = new short[lenOfEncode];
		// Length 0 gives an empty array, which run() skips.
		int iPos = 0;

		// i.写入mute数据，无PTT声
		iPos = encode.EncodeMuteStream(encodeData, iPos, lenOfEncode);

		return encodeData;
	}

	@Override
	public synchronized void start() {
		bExit = false;
		// Starts suspended: after queuing silence the thread stops the track and waits for
		// ResumePlay.
		bSuspend = true;
		super.start();
	}

	/**
	 * Thread action.
	 */
	@Override
	public void run() {
		synchronized (this) {
			super.run();

			try {
				init();

				// for post data
				short[] playData = null;
				int iPos = 0;
				int iSendSize = 0;
				int iAmountSize = 0;
				int retVal = 0;
				int tag1 = TAG_NONE;
				int tag2 = TAG_NONE;
				boolean bCallback = false;
				int iAudioBufSize = m_playBufRate * playBufSize;
				PlayData pdData = null;

				while (true) {
					// Woken by notify from ResumePlay or by the interrupt from Stop; the track is
					// restarted in either case.
					if (bSuspend) {
						stopAudioTrack();

						try {
							wait();
						} catch (InterruptedException e) {
						}

						startForAudioTrack();

					}
					if (bExit) {
						break;
					}

					// Still suspended after an interrupt without a resume, so go back to waiting.
					if (bSuspend) {
						continue;
					}

					// get play data
					pdData = getPlayData();

					// make sure to get data from queue
					if (pdData != null) {
						playData = pdData.data;
						tag1 = pdData.tag1;
						tag2 = pdData.tag2;
						bCallback = pdData.bCallBack;

						Logger.shareInstance().writeLog(LOG_FILENAME,
								"Play data...");
					} else {
						// When the queue is empty the mute buffer is played, so the track keeps
						// receiving samples.
						playData = mMuteData;
						tag1 = TAG_NONE;
						tag2 = TAG_NONE;
						bCallback = false;
					}

					if (playData != null && playData.length > 0)
						;
					else {
						continue;
					}

					iAmountSize = playData.length;
					iPos = 0;
					iSendSize = 0;
					retVal = 0;
					do {
						// Each call writes at most iAudioBufSize samples. A zero or negative
						// return ends the loop with data left over.
						iSendSize = (iAmountSize > iAudioBufSize) ? iAudioBufSize
								: iAmountSize;
						if ((retVal = audioTrack.write(playData, iPos,
								iSendSize)) > 0) {
							iAmountSize -= retVal;
							iPos += retVal;
						} else {
							break;
						}
					} while (iAmountSize > 0);

					// A full write posts what 0 with tags and data, only for tagged data. A
					// partial write rebuilds the track and posts what -1.
					if (iAmountSize <= 0) {
						// 播放完毕
						// callhandler
						if (mRoutineHandler != null && bCallback) {
							Message msg = mRoutineHandler.obtainMessage(
									0, tag1, tag2,
									playData);
							msg.sendToTarget();
						}
					} else {
						// 播放异常，重建音轨
						releaseAudioTrack();
						if (!tryForStartAudioTrack()) {
							bSuspend = true;
						}
						// callhandler
						if (mRoutineHandler != null && bCallback) {
							Message msg = mRoutineHandler
									.obtainMessage(
											-1,
											tag1, tag2, playData);
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the thread; finally releases the track and clears the queue.
				Log.e("PlayThread", "PlayThread-Exception...");
				e.printStackTrace();
			} finally {
				release();
			}
		}
	}

	/**
	 * Get a playing data.
	 * 
	 * @return A {@link PlayData}.
	 */
	protected PlayData getPlayData() {
		PlayData pdData = null;
		// Polls only when something is queued, so an empty queue falls straight through to the
		// mute filler.
		if (playQueue.getCurrentCount() > 0) {
			pdData = playQueue.decrease(1L);
		} else {
			pdData = null;
		}
		return pdData;
	}

}
