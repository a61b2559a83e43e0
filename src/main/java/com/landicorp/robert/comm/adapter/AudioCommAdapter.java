package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The adapter is itself the controller listener: tryOpen passes this to mController.Open, so the
 * on* callbacks below arrive on whatever thread the controller uses and meet the test thread only
 * through mWaitLock.
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {

    /**
     * One scoring record: the counters of a single exchange test plus the settings it used. A
     * clone is stored in mTestParamMap so that a later reset() of the working record does not
     * change stored entries.
     */
    protected class TestParam implements Cloneable {
        // 测试成功次数
        public int mTestSuccessCount = 0;
        // 测试总次数
        public int mTestTotalCount = 0;
        // 测试成功率 = successCount / totalCount
        public double mTestSuccessRate = 0.0f;
        // 测试阶段交换数据时使用的参数
        public AudioCommParam mAudioCommParam = new AudioCommParam();
        // 设定测试成功率 = successCount / totalCount
        public static final double TEST_SUCCESS_RATE = 0.9f;
        // 达到此次数后才判断是否可以提前结束
        public static final int TEST_TOTAL_MIN_COUNT = 10;
        // 最大次数用于测试成功率 = successCount / totalCount
        public static final int TEST_TOTAL_MAX_COUNT = 20;
        // 最大失败次数, 认为一次性失败, 不用继续后面的测试了
        public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;

        @Override
        public String toString() {
            String info = super.toString();
            info += " { successCount = " + mTestSuccessCount + " totalCount = " + mTestTotalCount + " successRate = " + mTestSuccessRate;
            if (mAudioCommParam != null) {
                info += mAudioCommParam.toString();
            }
            info += " } ";
            return info;
        }

        /**
         * Copies the counters through Object.clone and then clones mAudioCommParam separately, so
         * a stored entry does not share that object with the working record. If cloning fails, it
         * logs and returns null.
         */
        @Override
        public TestParam clone() {
            TestParam tp = null;
            try {
                tp = (TestParam) super.clone();
                if (mAudioCommParam != null) {
                    tp.mAudioCommParam = mAudioCommParam.clone();
                } else {
                    tp.mAudioCommParam = null;
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                Logger.shareInstance().writeLog(LOG_FILENAME, "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
                tp = null;
            }
            return tp;
        }

        /**
         * Clears only the counters. mAudioCommParam is kept because tryExchangeDataOverallTest
         * sets it before each test.
         */
        public void reset() {
            mTestSuccessCount = 0;
            mTestTotalCount = 0;
            mTestSuccessRate = 0.0f;
        }
    }

    /**
     * Controller that opens the audio link and sends parameters and data; the constructor supplies
     * a CCommControllerEx when none is given.
     */
    protected CCommController mController = null;
    protected Context mContext = null;

    protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;
    protected CommAdaptThread mCommAdaptThread = null;
    protected CommAdaptListenHandler mCommAdaptListenHandler = null;
    protected HandlerThread mCommAdaptListenHandlerThread = null;
    /**
     * Held by the test thread for its whole run. release() stops waiting after 20 s and drops the
     * thread reference, so a new run can start while an old thread is still alive; this lock makes
     * the new thread wait until the old one finishes.
     */
    protected Object mTestTaskLock = new Object();

    /**
     * Error code from the latest onError; resetTryParam sets it back to 0 before each try, and
     * tryExchangeData returns it when no data reply came.
     */
    protected int mLastError = 0;
    /**
     * Settings object reused and overwritten for every combination in overallTestTask.
     */
    protected AudioCommParam mCommParam = new AudioCommParam();
    // 按成功率排序的测试参数
    protected TreeMap<Double, TestParam> mTestParamMap = new TreeMap<Double, TestParam>();
    protected static final short TEST_EXCHANGE_SIZE_MAX = 512;
    protected static final short TEST_BAUDRATE_STANDARD = 3675;
    // 测试阶段数据交换
    protected List<byte[]> mTestExchangeDataList = new ArrayList<byte[]>();
    // 随机完整帧长数据
    protected byte[] mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX];
    // 随机半帧长数据
    protected byte[] mTestExchangeDataHalf = new byte[TEST_EXCHANGE_SIZE_MAX/2];
    // 随机四分之一帧长数据
    protected byte[] mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX/4];
    // 参数选择 播放音频采样频率
    protected List<Integer> mSampleFrequencyList = new ArrayList<Integer>();
    // 参数选择 接收波特率
    protected List<Integer> mRecvBaudRateList = new ArrayList<Integer>();
    // 参数选择 接收微电流
    protected List<Integer> mVoltageList = new ArrayList<Integer>();
    // 参数选择 发送波形
    protected List<Integer> mWaveList = new ArrayList<Integer>();
    // 参数选择 语音类型
    protected List<Integer> mAudioSourceList = new ArrayList<Integer>();
    // 参数选择 发送音量
    protected List<Float> mSendVolumeList = new ArrayList<Float>();
    // 进行参数发送和接收时的流程数(总流程和各项细分流程数在initTestEnvironment中一次性定义)
    protected int mCurrentTestProgress = 0;
    /**
     * 3961 after initTestEnvironment: 60 combinations times 66 steps, plus 1.
     */
    protected int mTotalTestProgress = 0;
    /**
     * Progress steps reserved for one combination: 66, i.e. 22 for each of the three data sizes.
     */
    protected int mOneTestProgress = 0;
    // Progress reached before the exchange test of the current data size
    protected int mExchangeTestProgressBase = 0;
    //中断标志在测试主循环中检查到结束
    protected boolean mInterrupted = false;

    private static final String LOG_FILENAME = "W-AudioCommAdapter.txt";

    // In order to block control flow
    protected boolean mWaitFlag = false;
    /**
     * Monitor shared by waitfor, signalfor and the controller callbacks. The try methods hold it
     * from before they send until waitfor starts waiting, so a reply cannot be handled before
     * mWaitFlag is set.
     */
    protected Object mWaitLock = new Object();
    // In order to a kind of try (parameter exchange result)
    protected boolean mParamFlag = false;
    // In order to a kind of try (data exchange result)
    protected boolean mDataFlag = false;
    // A kind of synchronize timeout parameters
    protected static final int WAIT_TIMEOUT_MIN = 3000;
    /**
     * Extra wait added in tryOpenDevice while mIsLaunchFlag is set, i.e. until the first device
     * open in a run succeeds.
     */
    protected static final int WAIT_TIMEOUT_LAUNCH = 6000;
    protected boolean mIsLaunchFlag = true;

    /**
     * Block control flow for signalfor method
     */
    protected boolean waitfor(long timeout) {
        // Sets mWaitFlag and waits until signalfor clears it. The result is true only if the flag
        // was cleared before timeout ms had passed since entry; a wake-up that comes at or after
        // that time returns false and clears the flag itself. An InterruptedException is logged
        // and the loop goes on waiting while the flag is set.
        synchronized (mWaitLock) {
            mWaitFlag = true;
            long begin = System.currentTimeMillis();
            long end = begin;
            do {
                try {
                    mWaitLock.wait(timeout);
                    end = System.currentTimeMillis();
                    if (end - begin >= timeout) {
                        mWaitFlag = false;
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (mWaitFlag);
            return true;
        }
    }

    /**
     * Another logic place for shutting down the flow control blocks, such as
     * resume.
     */
    protected void signalfor() {
        // Clears the flag and wakes the single thread blocked in waitfor. Called by the callbacks
        // and by release(), so a stop also ends any pending wait.
        synchronized (mWaitLock) {
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }

    /**
     * Runs on mCommAdaptListenHandlerThread's looper, so listener calls come one at a time off the
     * test thread. handleMessage locks the adapter, so it never runs at the same time as the
     * synchronized public methods such as registerAdapterListener or stopAdapt.
     */
    protected class CommAdaptListenHandler extends Handler {
        public static final int HANDLER_WHAT_PROGRESS  = 0;
        public static final int HANDLER_WHAT_INFO      = 1;
        public static final int HANDLER_WHAT_COMPLETE  = 2;
        public static final int HANDLER_WHAT_RELEASE   = 3;

        public CommAdaptListenHandler(Looper looper) {
            super(looper);
        }

        /**
         * Progress goes as two ints (arg1 current, arg2 total); the ratio is computed on the
         * handler thread.
         */
        public void SendMessageForProgress(int currProgress, int totalProgress) {
            this.obtainMessage(HANDLER_WHAT_PROGRESS, currProgress, totalProgress).sendToTarget();
        }

        /**
         * Text and settings travel as a two-element list in msg.obj; handleMessage reads index 0
         * as the String and index 1 as the settings.
         */
        public void SendMessageForInfo(String msg, AudioCommParam cp) {
            List<Object> array =  new ArrayList<Object>(2);
            array.add(msg);
            array.add(cp);
            this.obtainMessage(HANDLER_WHAT_INFO, array).sendToTarget();
        }

        public void SendMessageForComplete(int result, AudioCommParam cp) {
            this.obtainMessage(HANDLER_WHAT_COMPLETE, result, 0, cp).sendToTarget();
        }

        public void SendMessageForRelease() {
            this.obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (AudioCommAdapter.this) {
                // With no listener the message is dropped, including a release message.
                if (mCommAdapterListener == null) {
                    return;
                }
                switch (msg.what) {
                case HANDLER_WHAT_PROGRESS:
                {
                    // For example, 1320 of 3961 gives 0.333. Values above 1 are logged and clamped
                    // to 1.0.
                    double rate = ((double)msg.arg1) / (double)msg.arg2;
                    if (rate > 1) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
                        rate = 1.0f;
                    }
                    mCommAdapterListener.onProgress(rate);
                    break;
                }
                case HANDLER_WHAT_INFO:
                    try {
                        List<Object> array = (List<Object>) msg.obj;
                        if (array != null) {
                            String info = (String) array.get(0);
                            AudioCommParam param =(AudioCommParam) array.get(1);
                            mCommAdapterListener.onInformation(info, param);
                        }
                    } catch (Exception e) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
                    }
                    break;
                case HANDLER_WHAT_COMPLETE:
                    try {
                        AudioCommParam param = (AudioCommParam) msg.obj;
                        mCommAdapterListener.onComplete(msg.arg1, param);
                    } catch (Exception e) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
                    }
                    break;
                // Each run gets its own handler and looper, so only the current handler calls
                // release(); a stale one just stops its own looper. From this thread, release()
                // joins the test thread, which ends right after posting this message.
                case HANDLER_WHAT_RELEASE:
                    // A release queued by an earlier run only ends that run's own looper.
                    if (this == mCommAdaptListenHandler) {
                        release();
                    } else {
                        getLooper().quit();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Runs overallTestTask once, then posts an elapsed-time message, the final progress and a
     * completion code, and finally the release message. Messages to one handler are delivered in
     * order, so the listener sees the result before the teardown.
     */
    protected class CommAdaptThread extends Thread {

        @Override
        public void run() {
            super.run();
            synchronized (mTestTaskLock) {
                int iRet = -1;
                Date beginDate = new Date();
                Date endDate = null;
                iRet = overallTestTask();
                endDate = new Date();
                final long millSecond =  endDate.getTime()-beginDate.getTime();
                // Splits the elapsed milliseconds into fields without zero padding: 3725004 ms
                // gives hh 1, mm 2, ss 5, ms 4, shown as "1:2:5.4".
                final long hh = millSecond / 1000 / 60 / 60 % 60;
                final long mm = millSecond / 1000 / 60 % 60;
                final long ss = millSecond / 1000 % 60;
                final long ms = millSecond % 1000;
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("Elapse time : ");
                sBuilder.append(hh);
                sBuilder.append(":");
                sBuilder.append(mm);
                sBuilder.append(":");
                sBuilder.append(ss);
                sBuilder.append(".");
                sBuilder.append(ms);
                switch (iRet) {
                // Loop over parameters, test all param is failure
                case -1:
                    mCommAdaptListenHandler.SendMessageForInfo(sBuilder.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(-1, new AudioCommParam());
                    break;
                // Test whole process scusess
                case 0:
                {
                    // overallTestTask returns 0 only right after tryExchangeDataTest stored a
                    // passing entry. Passing entries have a rate of at least 0.9, stored failures
                    // stay below 0.9, and the search stops at the first pass, so lastKey() gives
                    // that combination.
                    TestParam tp = mTestParamMap.get(mTestParamMap.lastKey());
                    mCommAdaptListenHandler.SendMessageForInfo(sBuilder.toString(), tp.mAudioCommParam);
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(0, tp.mAudioCommParam);
                    break;
                }
                // Test interrupted
                case -2:
                    mCommAdaptListenHandler.SendMessageForInfo(sBuilder.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForComplete(-2, new AudioCommParam());
                    break;
                // overallTestTask passes on only 0, -1 or -2 from the methods it calls, so other
                // codes are only logged and no completion is sent.
                default:
                    Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptThread : overallTestTask return unknow code : " + iRet);
                    break;

                }
                mCommAdaptListenHandler.SendMessageForRelease();
            }
        }
    }

    /**
     *
     * @Title: AudioCommAdapter
     * @Description: 重载构造函数
     * @param controller
     * @param context
     */
    public AudioCommAdapter(CCommController controller, Context context) {
        // The context is required and checked after assignment; a null context throws
        // IllegalArgumentException. A null controller is replaced by the default one.
        mController = controller;
        mContext = context;
        if (mContext == null) {
            throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
        }
        // 未指定控制器时使用默认控制器
        if (mController == null) {
            mController = new CCommControllerEx();
        }
        // Called only here: initTestEnvironment appends to the setting lists without clearing
        // them, so a second call would double every candidate.
        initTestEnvironment();
    }

    /**
     *
     * @Title: initTestEnvironment
     * @Description: 定义测试流程参数(列表中靠前的优先测试) 1.测试数据 2.播放/录制音频采样频率 3.接收波特率
     *               4.接收微电流 5.语音类型 6.发送数据音量
     */
    protected void initTestEnvironment() {
        // 定义传输数据,最大是512字节
        Random rd = new Random(System.currentTimeMillis());
        // Seeding with the current time gives different test bytes for each adapter; the content
        // does not matter, only the lengths 512, 256 and 128 do.
        rd.nextBytes(mTestExchangeData);
        rd.nextBytes(mTestExchangeDataHalf);
        rd.nextBytes(mTestExchangeDataQuarter);
        // List order is the order tryExchangeDataOverallTest tries the sizes: full, half, then
        // quarter frame.
        mTestExchangeDataList.clear();
        mTestExchangeDataList.add(mTestExchangeData);
        mTestExchangeDataList.add(mTestExchangeDataHalf);
        mTestExchangeDataList.add(mTestExchangeDataQuarter);
        // 音频采样频率候选列表
        mSampleFrequencyList.add(new Integer(44100));
        // List order is the order tryOpen tries the frequencies; after the first successful open
        // the list is cut down to that one value.
        mSampleFrequencyList.add(new Integer(48000));
        mSampleFrequencyList.add(new Integer(22050));
        mSampleFrequencyList.add(new Integer(96000));
        mSampleFrequencyList.add(new Integer(50000));
        mSampleFrequencyList.add(new Integer(32000));
        mSampleFrequencyList.add(new Integer(47250));
        mSampleFrequencyList.add(new Integer(50400));
        // In this and the following lists, the earlier entries are tried first. Voltage varies
        // fastest in overallTestTask, then receive baud, audio source and send volume.
        mRecvBaudRateList.add(new Integer(3675));
        mRecvBaudRateList.add(new Integer(1837));
        mRecvBaudRateList.add(new Integer(918));
        mVoltageList.add(new Integer(1000));
        mVoltageList.add(new Integer(3300));
        mVoltageList.add(new Integer(250));
        mVoltageList.add(new Integer(60));
        mVoltageList.add(new Integer(15));
        mAudioSourceList.add(new Integer(1));
        mAudioSourceList.add(new Integer(6));
        mSendVolumeList.add(new Float(1.0f));
        mSendVolumeList.add(new Float(0.2f));
        // 每组参数的进度数 * 参数组合数 = 总进度数
        mCurrentTestProgress = 0;
        // (2+5+4+8+3) = 22, times 3 data sizes = 66 progress steps per combination. The steps
        // actually reported stay within that span: 2 open steps plus 20 per data size, 62 in all.
        mOneTestProgress = (2+5+4+8+3)*mTestExchangeDataList.size();
        // 3 baud rates * 5 voltages * 2 audio sources * 2 volumes = 60 combinations; 60 * 66 + 1 =
        // 3961.
        mTotalTestProgress = (mRecvBaudRateList.size()*mVoltageList.size()*mAudioSourceList.size()*mSendVolumeList.size())*(mOneTestProgress) + 1;
    }

    @Override
    public synchronized boolean registerAdapterListener(ICommAdapterListener<AudioCommParam> lsn) {
        // The listener cannot be replaced while a test thread is alive, so a run reports to one
        // listener from start to end.
        if (mCommAdaptThread != null && mCommAdaptThread.isAlive()) {
            return false;
        }

        mCommAdapterListener = lsn;

        return true;
    }

    @Override
    public synchronized boolean startAdapt() {
        // Fails without a listener, while a test thread is alive, or without controller and
        // context; otherwise it starts a run and returns at once.
        if (mCommAdapterListener == null) {
            return false;
        }

        if (mCommAdaptThread != null && mCommAdaptThread.isAlive()) {
            return false;
        }
        if (mController == null || mContext == null) {
            return false;
        }

        initialize();

        return true;
    }

    @Override
    public synchronized void stopAdapt() {
        // Stops a run from outside. Once the looper quits, messages still posted are not
        // delivered, so the listener may get no completion after this call.
        release();
    }

    protected synchronized void initialize() {
        // Resets the run state. mSampleFrequencyList is not reset, so a frequency chosen by an
        // earlier run's tryOpen stays the only candidate.
        mInterrupted = false;
        mTestParamMap.clear();
        mCurrentTestProgress = 0;

        // The handler thread starts before the test thread, and HandlerThread.getLooper() blocks
        // until its looper exists, so mCommAdaptListenHandler is ready before the test thread
        // posts to it.
        mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
        mCommAdaptListenHandlerThread.setDaemon(true);
        mCommAdaptListenHandlerThread.start();
        mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());

        mCommAdaptThread = new CommAdaptThread();
        mCommAdaptThread.setDaemon(true);
        mCommAdaptThread.start();
    }

    protected synchronized void release() {
        // Setting mInterrupted and waking waitfor makes the test loops return -2 at their next
        // check instead of waiting out a timeout.
        mInterrupted = true;
        signalfor();

        // mCommAdaptListenHandler itself is kept, so the test thread can still post to it without
        // a null reference; those posts are no longer delivered.
        if (mCommAdaptListenHandlerThread != null) {
            mCommAdaptListenHandlerThread.getLooper().quit();
            mCommAdaptListenHandlerThread = null;
        }

        if(mCommAdaptThread != null) {
            // Wait for the test thread unless called from it
            if (Thread.currentThread().getId() != mCommAdaptThread.getId() && mCommAdaptThread.isAlive()) {
                try {
                    mCommAdaptThread.join(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCommAdaptThread = null;
        }
        if (mTestParamMap != null) {
            mTestParamMap.clear();
        }
    }

    /**
     * Returns 0 when the controller opens with some sample frequency, -2 if stopped, and -1 when
     * no frequency works. The same frequency is used for playing and recording.
     */
    protected int tryOpen(AudioCommParam acp) {
        Iterator<Integer> iter = mSampleFrequencyList.iterator();
        while (iter.hasNext()) {
            if (mInterrupted) {
                return -2;
            }
            int sf = iter.next().intValue();
            // I ignore other parameter, just concern about playSamplerFrequency and recordSamplerFrequency. For only try to open device
            if (!(sf/acp.XCP_getSendBaud() < 4)) {
                acp.XCP_setPlaySampleFrequency(sf);
                acp.XCP_setRecordSampleFrequency(sf);
                mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", acp.clone());
                int iRet = mController.Open(acp, mContext, this, CCommController.CommProject.PRJ_COMM_F2F);
                if (iRet == 0) {
                    mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", acp.clone());
                    Logger.shareInstance().writeLog(LOG_FILENAME, "try open success." + sf);
                    // Keep only the sample frequency that worked
                    mSampleFrequencyList.clear();
                    mSampleFrequencyList.add(sf);
                    return 0;
                }
            }
        }

        mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", acp.clone());
        return -1;
    }

    private void resetTryParam() {
        // Clears the previous try's results so that only callbacks during this wait count.
        mParamFlag = false;
        mDataFlag = false;
        mLastError = 0;
    }

    /**
     * Integer milliseconds for byteCount bytes at baudRate. At 3675 baud, 64 bytes give
     * ((74*11)+46)*1000/3675 = 860000/3675 = 234, and 8 bytes give 244000/3675 = 66.
     */
    protected int calcElapseTime(int baudRate, int byteCount) {
        // 按波特率估算传输 byteCount 字节所需的毫秒数
        return ((byteCount+10)*11+46)*1000/baudRate;
    }

    /**
     * Time to send and receive dataLen bytes plus an 8-byte part in each direction, plus 3000 ms.
     * With both baud rates at 3675 and 512 bytes: send 1574+66 = 1640, receive 1640, total 6280
     * ms.
     */
    protected int calcExchangeTime(AudioCommParam acp, int dataLen) {
        // 收发数据及应答所需时间, 再加 3000 毫秒余量
        final int reserveCountMillSecond = 3000;

        int recvBaudRate = acp.XCP_getRecvBaud();
        int sendBaudRate = acp.XCP_getSendBaud();
        int sendTime = calcElapseTime(sendBaudRate, dataLen) + calcElapseTime(sendBaudRate, 8);
        int recvTime = calcElapseTime(recvBaudRate, dataLen) + calcElapseTime(recvBaudRate, 8);
        return (sendTime + recvTime + reserveCountMillSecond);
    }

    /**
     * Returns 0 if onParameter arrives in time, -1 on no reply, timeout, send failure or a closed
     * controller, and -2 if stopped or SendParameter gives -10.
     */
    protected int tryOpenDevice(AudioCommParam acp) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice");

        int iRet = 0;
        // Timeout for a 64-byte exchange; at 3675 baud in both directions that is 300+300+3000 =
        // 3600 ms, or 9600 ms on the launch attempt.
        int waitTime = calcExchangeTime(acp, 64);
        // 首次连接设备时多等待一段时间
        if (mIsLaunchFlag) {
            waitTime += WAIT_TIMEOUT_LAUNCH;
        }
        Logger.shareInstance().writeLog(LOG_FILENAME, "Calc OpenDevice Wait Timeout = " + waitTime);

        // mWaitLock is held across SendParameter and waitfor; waitfor releases it while waiting,
        // which is when onParameter can run and see mWaitFlag set.
        synchronized (mWaitLock) {
            mCommAdaptListenHandler.SendMessageForInfo("Try open device.", acp.clone());
            if (mController.isOpened()) {
                // Before open device, Check midway task maybe would be interrupted
                if (mInterrupted) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice but Interrupted.");
                    return -2;
                }

                // Must reset the flag, to avoid interfere with each other
                resetTryParam();

                Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter.");
                iRet = mController.SendParameter();
                if (iRet != 0) {
                    // -10 is mapped to -2, the stop code, so overallTestTask ends the whole search
                    // instead of moving to the next combination.
                    if(iRet == -10) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
                        return -2;
                    } else {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter fail...");
                        return -1;
                    }
                }

                // Wait the controller feed back
                Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice wait result.");
                // A timeout is only logged; the outcome depends on mParamFlag alone. An onError
                // wakes the wait early but leaves mParamFlag false, which gives -1.
                if (!waitfor(waitTime)) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice waitfor timeout...");
                }
                Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice wait result = " + mParamFlag);

                if (mParamFlag) {
                    mCommAdaptListenHandler.SendMessageForInfo("Open device success.", acp.clone());
                    return 0;
                } else {
                    mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", acp.clone());
                    return -1;
                }
            } else {
                Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice is not opened...");
            }
            return -1;
        }
    }

    /**
     * Returns 0 if onData arrived, otherwise the SendData error, the onError code, -3000 for
     * timeout, stop or no reply, or -7 if the controller is closed. A stop gives -3000 here; the
     * caller turns it into -2 by checking mInterrupted.
     */
    protected int tryExchangeData(byte[] data, int waitTime) {
        int iRet = 0;
        synchronized (mWaitLock) {
            if (mController.isOpened()) {
                // Before exchange data, Check midway task maybe would be interrupted
                if (mInterrupted) {
                    iRet = -3000;
                    return iRet;
                }
                // Must reset the flag, to avoid interfere with each other
                resetTryParam();

                iRet = mController.SendData(data);
                if (iRet != 0) {
                    return iRet;
                }

                // Unlike tryOpenDevice, a timeout here counts as a failed exchange even if a reply
                // flag was set late, because callbacks ignore replies once mWaitFlag is cleared.
                if (!waitfor(waitTime)) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeData waitfor timeout..." + waitTime);
                    iRet = -3000;
                    return iRet;
                }

                if (mDataFlag) {
                    iRet = 0;
                } else if (mLastError != 0) {
                    iRet = mLastError;
                } else {
                    iRet = -3000;
                }
                return iRet;
            }
            return -7;
        }
    }

    protected int tryExchangeDataTest(final byte[] data, TestParam tp) {
        // New data and param
        tp.reset();

        // Wait the controller feed back
        int waitTime = calcExchangeTime(tp.mAudioCommParam, data.length);

        Logger.shareInstance().writeLog(LOG_FILENAME, "Calc ExchangeData Wait Timeout = " + waitTime);
        // Each progress is a partition
        int iExchangeTestProgress = 0;
        int iRet = 0;
        do {
            iRet = tryExchangeData(data, waitTime);
            // Each progress is a partition
            iExchangeTestProgress++;
            mCommAdaptListenHandler.SendMessageForProgress(mExchangeTestProgressBase+iExchangeTestProgress, mTotalTestProgress);

            // After exchange data, Check midway task maybe would be interrupted
            if (mInterrupted) {
                return -2;
            }

            switch (iRet) {
            case 0:
                tp.mTestSuccessCount++;
                break;
            // Device errors, stop testing
            case -9:
            // -9 and -10 from the controller end the whole search through the -2 path, like a
            // stop.
            case -10:
                return -2;
            default:
                // Exchange data failure
                break;
            }

            tp.mTestTotalCount++;
            tp.mTestSuccessRate = (double) tp.mTestSuccessCount / (double) tp.mTestTotalCount;
            // maxSuccessRate is the best final rate if all remaining tries of 20 succeed;
            // minSuccessRate is the rate if all fail. At 10 tries with 7 successes: max =
            // (20-10+7)/20 = 0.85 and min = 0.35.
            double maxSuccessRate = (double) (TestParam.TEST_TOTAL_MAX_COUNT - tp.mTestTotalCount + tp.mTestSuccessCount) / (double) TestParam.TEST_TOTAL_MAX_COUNT;
            double minSuccessRate = (double) (tp.mTestSuccessCount) / (double) TestParam.TEST_TOTAL_MAX_COUNT;

            // First failure, discard and loop over parameters, test failure
            if (tp.mTestSuccessCount == 0 && tp.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT) {
                Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test continue failure");
                return -1;
            }

            // SUCCESS testParam with using minimum SuccessRate
            if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) {
                // Test success, store success param value and test Success rate
                if (minSuccessRate >= TestParam.TEST_SUCCESS_RATE ) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test success early and new param = " + tp.toString());
                    mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
                    return 0;
                } else if (maxSuccessRate < TestParam.TEST_SUCCESS_RATE) {
                    // Discard and loop over parameters, test failure
                    TestParam tmpTP = mTestParamMap.get(tp.mTestSuccessRate);
                    if (tmpTP != null) {
                        if (tmpTP.mTestTotalCount < tp.mTestTotalCount) {
                            mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
                            Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : fail but higher rate param = " + tp.toString());
                        }
                    } else {
                        mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
                        Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : fail but first rate param  = " + tp.toString());
                    }
                    Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test fail and new param = " + tp.toString());
                    return -1;
                }
            }
        } while (tp.mTestTotalCount < TestParam.TEST_TOTAL_MAX_COUNT);

        // Records the final score, then decides by the full rate against the 0.9 threshold.
        mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
        if(tp.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
            Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test max count for success and new param = " + tp.toString());
            return 0;
        } else {
            Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test mac count for failure and new param = " + tp.toString());
            return -1;
        }
    }

    /**
     * Tries the data sizes in list order with the same settings and returns at the first passing
     * size; otherwise it returns the last size's result, -1 if every size failed.
     */
    protected int tryExchangeDataOverallTest(AudioCommParam commParam) {
        int iRet = 0;
        TestParam tp = new TestParam();
        // Exchange progress continues after the two open steps of this combination
        mExchangeTestProgressBase = mCurrentTestProgress + 2;

        Iterator<byte[]> iter = mTestExchangeDataList.iterator();
        while (iter.hasNext()) {
            byte[] exchangeData = iter.next();
            // Frame length is changed on the caller's object and stays at the last size tried;
            // overallTestTask sets it back to 512 for the next combination.
            commParam.XCP_setFrameLength((short) exchangeData.length);
            tp.mAudioCommParam = commParam.clone();

            mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", commParam.clone());
            iRet = tryExchangeDataTest(exchangeData, tp);
            // Each progress is a partition
            mCommAdaptListenHandler.SendMessageForProgress(mExchangeTestProgressBase + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);
            mExchangeTestProgressBase += TestParam.TEST_TOTAL_MAX_COUNT;

            switch (iRet) {
            case 0:
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + tp.toString(), tp.mAudioCommParam.clone());
                return iRet;
            case -1:
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + tp.toString(), tp.mAudioCommParam.clone());
                break;
            case -2:
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + tp.toString(), tp.mAudioCommParam.clone());
                return iRet;
            default:
                Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + iRet);
                break;
            }
        }

        return iRet;
    }

    /**
     * Walks all 60 combinations in nested loops, with voltage innermost. It returns 0 at the first
     * combination that passes the exchange test, -2 as soon as any step reports a stop, and
     * otherwise the last combination's result.
     */
    protected int overallTestTask() {
        int iRet = -1;
        int iProgress = 0;
        // Only the first device open of a run gets the longer launch timeout; a success clears the
        // flag.
        mIsLaunchFlag = true;
        Iterator<Float> iterSendVolume = mSendVolumeList.iterator();
        while (iterSendVolume.hasNext()) {
            float sendVolume = iterSendVolume.next().floatValue();
            Iterator<Integer> iterAudioResource = mAudioSourceList.iterator();
            while (iterAudioResource.hasNext()) {
                int audioResource = iterAudioResource.next().intValue();
                Iterator<Integer> iterRecvBaudRate = mRecvBaudRateList.iterator();
                while (iterRecvBaudRate.hasNext()) {
                    int recvBaudRate = iterRecvBaudRate.next().intValue();
                    Iterator<Integer> iterVoltage = mVoltageList.iterator();
                    while (iterVoltage.hasNext()) {
                        int voltage = iterVoltage.next().intValue();
                        // Preset initial parameters
                        mCommParam.XCP_setSendVolume(sendVolume);
                        mCommParam.XCP_setAudioSource(audioResource);
                        mCommParam.XCP_setRecvBaud((short) recvBaudRate);
                        mCommParam.XCP_setVoltage((short) voltage);
                        mCommParam.XCP_setFrameLength(TEST_EXCHANGE_SIZE_MAX);
                        // Counts the two open steps; a failed open skips the rest, and the jump
                        // below fills the unused steps.
                        iProgress = 0;

                        // Each progress is a partition
                        iRet = tryOpen(mCommParam);
                        iProgress++;
                        mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress, mTotalTestProgress);
                        if (iRet == 0) {
                            iRet = tryOpenDevice(mCommParam);
                            // Each progress is a partition
                            iProgress++;
                            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress, mTotalTestProgress);
                            if (iRet == 0) {
                                mIsLaunchFlag = false;
                                iRet = tryExchangeDataOverallTest(mCommParam);
                                if (iRet == 0) {
                                    // Test whole process scusess
                                    return iRet;
                                }
                            }
                        }

                        // Each progress is a depth
                        mCurrentTestProgress += mOneTestProgress;
                        mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);

                        // Test interrupted
                        if (iRet == -2) {
                            return iRet;
                        }
                    } // End of  iterVoltage
                } // End of  iterRecvBaudRate
            } // End of  iterAudioResource
        } // End of  iterSendVolume

        return iRet;
    }

    @Override
    public void onParameter(byte[] data) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter");

        // A parameter reply counts only while a waitfor is pending; replies arriving after a
        // timeout or outside a try are just logged.
        synchronized (mWaitLock) {
            if (mWaitFlag) {
                mParamFlag = true;
                signalfor();
                Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter len = " + data.length);
            }
        }
    }

    @Override
    public void onData(byte[] data) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onData");
        // Same rule as onParameter, but it marks a data reply for tryExchangeData.
        synchronized (mWaitLock) {
            if (mWaitFlag) {
                mDataFlag = true;
                signalfor();
                Logger.shareInstance().writeLog(LOG_FILENAME, "onData len = " + data.length);
            }
        }
    }

    @Override
    public void onCancel(byte[] data) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel");
    }

    @Override
    public void onShutdown(byte[] data) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown");
    }

    @Override
    public void onMessage(byte[] data) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onMessage");
    }

    @Override
    public void onError(int code, String details) {
        // 记录错误码并唤醒等待
        Logger.shareInstance().writeLog(LOG_FILENAME, "onError");

        // The code is kept even when nobody waits. Every code wakes the waiter, which then sees no
        // success flag and fails the try at once instead of waiting for the timeout.
        synchronized (mWaitLock) {
            mLastError = code;
            switch (code) {
            default:
                signalfor();
                Logger.shareInstance().writeLog(LOG_FILENAME, "onError - code = " + code + " " + details);
                break;
            }
        }
    }

    @Override
    public void onDevicePlugged() {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onDeviceUnplugged");
    }

    @Override
    public void onSend(byte type) {
        Logger.shareInstance().writeLog(LOG_FILENAME, "onSend type = " + type);
    }

}
