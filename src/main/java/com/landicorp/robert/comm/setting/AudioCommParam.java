/*
 * Holds the audio link parameters (wave shape, send and receive baud, volume, voltage, recording
 * source, frame length, and play and record sample rates) that CSetting.initSetting copies into a
 * CSetting. Setters store values as given with no checks; the frame-length lower bound is enforced
 * only when a CSetting is built from them.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.util.Logger;

public class AudioCommParam implements Cloneable {

    protected int wave;
    /**
     * Baud values are shorts, so the largest settable value is 32767; CSetting widens them to int.
     */
    protected short sendBaud;
    protected float sendVolume;
    protected short recvBaud;
    protected short voltage;
    protected int audioSource;
    /**
     * Must be at least CSetting.FRAME_LENGTH_MIN (64) for initSetting to accept it.
     */
    protected short frameLength;
    protected int playSampleFrequency;
    protected int recordSampleFrequency;

    private static final String LOG_FILENAME = "I-AudioCommParam.txt";

    public int XCP_getPlaySampleFrequency() {
        return playSampleFrequency;
    }

    public int XCP_getRecordSampleFrequency() {
        return recordSampleFrequency;
    }

    public void XCP_setPlaySampleFrequency(int playSampleFrequency) {
        this.playSampleFrequency = playSampleFrequency;
    }

    public void XCP_setRecordSampleFrequency(int recordSampleFrequency) {
        this.recordSampleFrequency = recordSampleFrequency;
    }

    public int XCP_getWave() {
        return wave;
    }

    /**
     * @methodsName: XCP_setWave
     * @description: 设置波形,目前支持正弦波和方波
     */
    public void XCP_setWave(int wave) {
        this.wave = wave;
    }

    public short XCP_getSendBaud() {
        return sendBaud;
    }

    public void XCP_setSendBaud(short sendBaud) {
        this.sendBaud = sendBaud;
    }

    public float XCP_getSendVolume() {
        return sendVolume;
    }

    public void XCP_setSendVolume(float sendVolume) {
        this.sendVolume = sendVolume;
    }

    public short XCP_getRecvBaud() {
        return recvBaud;
    }

    public void XCP_setRecvBaud(short recvBaud) {
        this.recvBaud = recvBaud;
    }

    public short XCP_getVoltage() {
        return voltage;
    }

    public void XCP_setVoltage(short voltage) {
        this.voltage = voltage;
    }

    public int XCP_getAudioSource() {
        return audioSource;
    }

    public void XCP_setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public short XCP_getFrameLength() {
        return frameLength;
    }

    public void XCP_setFrameLength(short frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * Both sample frequencies are fixed at 44100 here rather than taken from arguments; change
     * them afterwards with the XCP_set methods.
     */
    public AudioCommParam(int wave, short sendbaudrate, float volume,short recvbaudrate,short voltage, int audioSource, short frameLength,String model) {
        super();
        this.wave = wave;
        this.sendBaud = sendbaudrate;
        this.sendVolume = volume;
        this.recvBaud = recvbaudrate;
        this.audioSource = audioSource;
        this.voltage = voltage;
        this.frameLength = frameLength;
        this.playSampleFrequency = 44100;
        this.recordSampleFrequency = 44100;
    }

    @Override
    public String toString() {
        // super.toString() is Object's, so the text begins with the class name and hash code
        // before the field list.
        return super.toString() +
                " { wave = " + wave + " sendBaud = " + sendBaud + " sendVolume = " + sendVolume + " recvBaud = " + recvBaud + " audioSource = " + audioSource + " voltage = " + voltage + " frameLength = " + frameLength +
                " playSampleFrequency = " + playSampleFrequency + " recordSampleFrequency = " + recordSampleFrequency + " } ";
    }

    @Override
    public AudioCommParam clone() {
        try {
            AudioCommParam acp = (AudioCommParam)super.clone();
            return acp;
        } catch (CloneNotSupportedException e) {
            Logger.shareInstance().writeLog(LOG_FILENAME,"AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
            return null;
        }
    }

    public AudioCommParam() {
        super();
        // Value 1 equals CSetting.WAVE_SHAPE_SQUARE, so CSetting.getEncode picks the square
        // encoder for these defaults.
        this.wave = 1;				//方波信号
        this.sendBaud = 3675;		//发送波特率
        this.sendVolume = 1.0f;		//发送音量
        this.recvBaud = 3675;		//接收波特率
        this.audioSource = 1;		//audiorecord 参数，MIC
        // This 1500 replaces CSetting's own default of 3300 whenever a CSetting is built through
        // initSetting.
        this.voltage = 1500;		//电压
        // 256 is above CSetting.FRAME_LENGTH_MIN (64), so these defaults pass the check in
        // initSetting.
        this.frameLength = 256;		//帧长度
        this.playSampleFrequency = 44100;
        this.recordSampleFrequency = 44100;
    }
}
