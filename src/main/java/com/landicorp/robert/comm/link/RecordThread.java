/*
 * Captures mono 16-bit PCM from an Android AudioRecord on its own thread and puts each filled
 * short[] block into recordQueue, where callers of GetDataFromRecordQueue take it. The thread
 * starts suspended. ResumeRecord builds and starts the recorder, then wakes run with notify.
 * SuspendRecord and Stop set flags and then enter the thread's own monitor, which run holds at all
 * times except while it is parked in wait(). Callers can therefore get that monitor only once the
 * loop has stopped the recorder and is waiting, or has finished. Failures are reported by posting
 * what=-2 (start timed out) or what=-3 (read failed) to the routine handler taken from the
 * setting.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

import java.util.Date;

public class RecordThread extends Thread {
    protected int m_sampleRate = 44100;
    /**
     * Multiplier applied to the minimum buffer size when the recorder is built; with the default
     * 4, the recorder's internal buffer is four times the platform minimum.
     */
    protected int m_recordBufRate = 4;

    protected int recordBufSize = 0;
    protected AudioRecord audioRecord = null;
    /**
     * Number of shorts in each queued block; initForAudioRecord sets it to the minimum buffer size
     * value.
     */
    protected int readSize = 0;
    protected SyncQueue<short []> recordQueue = new SyncQueue<short []>();

    protected boolean bExit = false;
    /**
     * Volatile because run reads it in its loop while other threads set it; true makes the loop
     * stop the recorder and wait.
     */
    protected volatile boolean bSuspend = true;
    /**
     * Milliseconds ResumeRecord keeps rebuilding the recorder before it gives up.
     */
    protected long blockTimeout = 3000;
    protected Handler mRoutineHandler = null;
    /**
     * Held only in releaseAudioRecord, so stopping, releasing and nulling the recorder happen as
     * one step.
     */
    protected Object audioLockObject = new Object();
    /**
     * Serialises SuspendRecord and ResumeRecord, so only one of them changes bSuspend and takes
     * part in the monitor hand-over at a time.
     */
    protected Object lockObject = new Object();

    protected int audioSource = MediaRecorder.AudioSource.MIC;

    public static final String LOG_FILENAME = "I-RecordThread.txt";

    public RecordThread(CSetting setting){
        m_sampleRate = setting.getRecordSampleRate();
        m_recordBufRate = setting.getRecordBufRate();
        mRoutineHandler = setting.getRoutineHandler();
        audioSource = checkAudioSource(setting.getRecordSource());
    }

    /**
     * Keeps the source only when it is one of the seven listed constants and falls back to MIC
     * otherwise; for example VOICE_COMMUNICATION (7) is not listed and becomes MIC (1), while
     * VOICE_RECOGNITION (6) is kept.
     */
    protected int checkAudioSource(int source){
        int currentSource = MediaRecorder.AudioSource.MIC;
        switch(source){
            case MediaRecorder.AudioSource.DEFAULT:
            case MediaRecorder.AudioSource.CAMCORDER:
            case MediaRecorder.AudioSource.MIC:
            case MediaRecorder.AudioSource.VOICE_CALL:
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
            case MediaRecorder.AudioSource.VOICE_UPLINK:
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                currentSource = source;
                break;
            default:
                currentSource = MediaRecorder.AudioSource.MIC;
                break;
        }

        return currentSource;
    }

    /**
     * @methodsName: SuspendRecord
     * @description: 停止录音
     * @return: boolean if true success,else false
     */
    public boolean SuspendRecord(){
        synchronized (lockObject){
            if(!bSuspend){
                bSuspend = true;
            }

            // This empty block cannot be entered until run releases the monitor, which it does
            // only inside wait() or on exit; by then the loop has stopped the recorder and cleared
            // the queue, so returning means capture has actually halted.
            synchronized (this) {
            }
        }
        return true;
    }

    /**
     * @methodsName: ResumeRecord
     * @description: 开始录音
     * @return: boolean if true success,else false
     */
    public boolean ResumeRecord(){
        synchronized (lockObject){
            if(bSuspend){
                // Getting the monitor here likewise means run is parked in wait() and is not
                // reading, so the recorder can be rebuilt.
                synchronized (this) {
                    if(blockForStartAudioRecord(blockTimeout)){
                        bSuspend = false;
                        // notify only marks run to wake; run cannot continue until this block
                        // ends, so the sleep below delays the loop's first read by about 100 ms
                        // after the recorder starts.
                        notify();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }else{
                        if (mRoutineHandler != null) {
                            // what=-2 tells the handler the recorder could not be started within
                            // blockTimeout; bSuspend stays true, so the loop keeps waiting.
                            Message msg = mRoutineHandler.obtainMessage(-2,0,0,null);
                            msg.sendToTarget();
                        }
                        return false;
                    }
                }

            }
        }

        return true;
    }

    /**
     * @methodsName: Stop
     * @description: 停止录音线程
     */
    public void  Stop(){
        // Suspending first brings the loop to wait(), so the interrupt below lands there and the
        // InterruptedException branch sees bExit and breaks.
        SuspendRecord();
        bExit = true;
        interrupt();
        // Blocks until run leaves its synchronized block, including the finally that releases the
        // recorder and clears the queue.
        synchronized (this) {
        }
    }

    /**
     * @methodsName: GetDataFromRecordQueue
     * @description: 从录音队列中取得录音数据
     * @return: short[] 对应的解码型队列
     */
    public short [] GetDataFromRecordQueue(){
        return recordQueue.decrease();
    }

    /**
     * @methodsName: reset
     * @description: 重置整个录音线程，清空录音队列。
     */
    public void reset(){
        // Discards queued blocks only; the recorder and the loop state are left as they are.
        if (recordQueue != null) {
            recordQueue.clear();
        }
    }

    /**
     * @methodsName: start
     * @description: 启动录音线程
     */
    @Override
    public synchronized void start(){
        // Each fresh thread begins suspended: run builds the recorder in init, then waits before
        // reading until ResumeRecord is called.
        bExit = false;
        bSuspend = true;
        super.start();
    }

    /*
	 * 录音线程，此处通过阻断的方式来实现 暂停与开始，在SuspendRecord时，进入阻断，即使调用run方法，也不会执行下面的语句
	 * @see java.lang.Thread#run()
	 */
    @Override
    public void run() {
        synchronized (this) {
            super.run();

            try{
                // Raises this thread to audio priority and builds the recorder once; later
                // rebuilds go only through the start helpers.
                init();

                short [] readBuf = null;
                int sizeShouldRead = 0;
                int sizeRealRead = 0;
                int sizeMoveRead = 0 ;

                while(true){
                    if(bSuspend){
                        // Stops but keeps the recorder object, so ResumeRecord can restart it
                        // without a rebuild.
                        stopAudioRecord();

                        if (recordQueue != null) {
                            recordQueue.clear();
                        }

                        try {
                            // wait() releases the monitor, letting SuspendRecord, ResumeRecord and
                            // Stop enter their synchronized blocks.
                            this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt while bExit is false falls through and carries on with
                            // the loop.
                            if(bExit){
                                break;
                            }
                        }
                    }

                    if(bExit){
                        break;
                    }

                    // 分块读取音频文件，防止由于系统问题，一次读取不了足够多声音信息
                    sizeShouldRead = readSize;
                    sizeMoveRead = 0;

                    // A new array for every block, so a block already queued is never overwritten
                    // by the next read.
                    readBuf = new short[sizeShouldRead];
                    do {
                        // Each call fills the remainder starting at sizeMoveRead: with readSize
                        // 3584, a first call returning 2048 leaves sizeShouldRead 1536 at offset
                        // 2048, and a second call returning 1536 completes the block.
                        sizeRealRead = audioRecord.read(readBuf, sizeMoveRead, sizeShouldRead);
                        // Either listed error code or zero ends the block early; the partly filled
                        // array is then dropped, because the test after the loop sees a
                        // non-positive count.
                        if ((sizeRealRead == AudioRecord.ERROR_INVALID_OPERATION)
                                ||(sizeRealRead == AudioRecord.ERROR_BAD_VALUE)
                                ||(sizeRealRead == 0)) {
                            break;
                        }

                        sizeShouldRead -= sizeRealRead;
                        sizeMoveRead += sizeRealRead;
                    } while (sizeShouldRead > 0);
                    // Only the last call's result is tested, so a block is queued only when the
                    // final read returned data.
                    if (sizeRealRead > 0) {
                        recordQueue.increase(readBuf);
                    } else if ((bSuspend == false)&&(bExit == false)){
                        if (mRoutineHandler != null) {
                            // what=-3 reports the read failure; the recorder is then rebuilt once,
                            // and if that fails the loop suspends itself until another
                            // ResumeRecord.
                            Message msg = mRoutineHandler.obtainMessage(-3,0,0,null);
                            msg.sendToTarget();
                        }
                        releaseAudioRecord();
                        if (!tryForStartAudioRecord()) {
                            bSuspend = true;
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Runs on exit and on any exception, so the recorder is released and the queue
                // emptied however the loop ends.
                release();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    protected void initForAudioRecord() {
        try{
            recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
            // The minimum buffer size value also becomes the block length in shorts, so each
            // queued block is one such read.
            readSize = recordBufSize;
            // The recorder buffer is m_recordBufRate times that minimum; on any exception
            // audioRecord keeps its previous value, which after releaseAudioRecord is null.
            audioRecord = new AudioRecord(audioSource,m_sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,m_recordBufRate*recordBufSize);
        }catch(Exception e){
            Logger.shareInstance().writeLog(LOG_FILENAME,"RecordThread : initForAudioRecord exception :"+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns true if already recording or if startRecording reaches RECORDSTATE_RECORDING;
     * returns false for a null or uninitialised recorder or for any exception, which is logged.
     */
    protected boolean startForAudioRecord(){
        try{
            if (audioRecord == null) {
                return false;
            }
            if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                return true;
            }else{
                try{
                    if(audioRecord.getState() != audioRecord.STATE_INITIALIZED)
                        return false;
                    audioRecord.startRecording();
                    if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                        return false;
                    }
                }catch(IllegalStateException e){
                    Logger.shareInstance().writeLog(LOG_FILENAME,"startForAudioRecord start Exception:"+e.toString());
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }catch(Exception e){
            Logger.shareInstance().writeLog(LOG_FILENAME,"RecordThread : startForAudioRecord exception :"+e.toString());
            e.printStackTrace();
            return false;
        }

    }

    /**
     * One direct start attempt, then a single rebuild and retry; the loop uses this after a read
     * failure.
     */
    protected boolean tryForStartAudioRecord(){

        if (!startForAudioRecord()) {
            releaseAudioRecord();
            initForAudioRecord();
            return startForAudioRecord();
        }

        return true;
    }

    /**
     * Keeps rebuilding and restarting until a start succeeds, timeout ms pass since the first
     * failure, or bExit is set. Elapsed time is checked only after a failed attempt: with timeout
     * 3000, an attempt that begins at 2900 ms still runs to the end before false is returned.
     */
    protected boolean blockForStartAudioRecord(long timeout){

        if (!startForAudioRecord()) {
            releaseAudioRecord();
            Date beginDate = new Date();
            Date curDate;
            do{
                releaseAudioRecord();
                initForAudioRecord();

                if (startForAudioRecord()) {
                    return true;
                }else {
                    curDate = new Date();
                    if ((curDate.getTime() - beginDate.getTime()) >= timeout) {
                        Logger.shareInstance().writeLog(LOG_FILENAME,"blockForStartAudioRecord Timeout :"+timeout);
                        return false;
                    }
                }

            } while(!bExit);
        }else {
            return true;
        }

        return false;
    }

    protected void stopAudioRecord(){
        try{
            if(audioRecord != null){
                // Any initialised recorder is stopped; an IllegalStateException from stop is
                // logged and swallowed so callers continue.
                if(audioRecord.getState() != audioRecord.STATE_UNINITIALIZED){
                    try{
                        audioRecord.stop();
                    }catch(IllegalStateException e){
                        Logger.shareInstance().writeLog(LOG_FILENAME,"audioRecord stop fail,state is wrong :"+e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            Logger.shareInstance().writeLog(LOG_FILENAME,"RecordThread : stopAudioRecord exception :"+e.toString());
            e.printStackTrace();
        }
    }

    protected void releaseAudioRecord(){
        // If release throws, the exception is logged and audioRecord is not set to null.
        synchronized (audioLockObject) {
            try{
                if(audioRecord != null){
                    stopAudioRecord();
                    audioRecord.release();

                    audioRecord = null;
                }
            }catch(Exception e){
                Logger.shareInstance().writeLog(LOG_FILENAME,"RecordThread : releaseAudioRecord exception:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    protected void init(){
        // Applies to the calling thread, which is the record thread, since init is called from
        // run.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        initForAudioRecord();
    }

    protected void release(){
        releaseAudioRecord();
        if (recordQueue != null) {
            recordQueue.clear();
        }
    }
}
