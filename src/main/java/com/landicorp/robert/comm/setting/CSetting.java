/*
 * Holds the playback, recording and coding configuration for the audio link and builds the
 * encoder, decoder and worker threads, passing each of them this object. Values come from an
 * AudioCommParam through initSetting, which both parameter constructors call, or from another
 * CSetting through the copy constructor; field initialisers supply the rest. playBufRate,
 * recordBufRate and the routine handler are never taken from an AudioCommParam, so they keep their
 * defaults unless set directly.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder;
import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;

public class CSetting {

	public static final int WAVE_SHAPE_SINE = 0;
	public static final int WAVE_SHAPE_SQUARE = 1;
	
	public static final int FRAME_LENGTH_MIN = 64;
	
	/**
	 * A null parameter makes initSetting use the AudioCommParam defaults.
	 */
	public CSetting(){
		initSetting(null);
	}
	
	public CSetting(AudioCommParam param){
		initSetting(param);
	}
	
	/**
	 * Copies every field declared in this class; the Handler reference is shared, not duplicated.
	 */
	public CSetting(CSetting setting){
		this.deviceOutputVoltage = setting.deviceOutputVoltage;
		this.frameMaxLength = setting.frameMaxLength;
		this.mRountineHandler = setting.mRountineHandler;
		this.playBaudRate = setting.playBaudRate;
		this.playBufRate = setting.playBufRate;
		this.playSampleRate = setting.playSampleRate;
		this.playVolume = setting.playVolume;
		this.recordBaudRate  = setting.recordBaudRate;
		this.recordSampleRate = setting.recordSampleRate;
		this.recordSource = setting.recordSource;
		this.recordBufRate = setting.recordBufRate;
		this.waveShape = setting.waveShape;
	}
	
	/**
	 * Field initialisers run before any constructor body, so values written by initSetting or the
	 * copy constructor replace these defaults.
	 */
	protected int waveShape = WAVE_SHAPE_SQUARE;
	protected int playBaudRate = 3675;
	protected int playSampleRate = 44100;
	protected float playVolume = 1.0f;
	protected int recordBaudRate = 3675;

	protected int recordSampleRate = 44100;
	/**
	 * The AudioCommParam default of 1500 replaces this 3300 whenever initSetting runs.
	 */
	protected int deviceOutputVoltage = 3300;	
	protected int playBufRate = 2;
	protected int recordBufRate = 4;
	protected int frameMaxLength = 256;
	/**
	 * Passed on unchecked; RecordThread maps any unsupported source to the microphone.
	 */
	protected int recordSource = MediaRecorder.AudioSource.MIC;
	protected Handler mRountineHandler = null;


	public int getPlaySampleRate() {
		return playSampleRate;
	}
	
	public int getRecordSampleRate() {
		return recordSampleRate;
	}

	public int getRecordBufRate() {
		return recordBufRate;
	}

	public int getPlayBufRate() {
		return playBufRate;
	}

	public int getRecordBaudRate() {
		return recordBaudRate;
	}

	public int getRecordSource() {
		return recordSource;
	}

	public int getPlayBaudRate() {
		return playBaudRate;
	}

	/**
	 * @methodsName: getWaveShape
	 * @description: 返回编译码波形类型
	 * @return: {@link CSetting#WAVE_SHAPE_SINE} {@link CSetting#WAVE_SHAPE_SQUARE}
	 */
	public int getWaveShape() {
		return waveShape;
	}

	public float getPlayVolume() {
		return playVolume;
	}

	public int getDeviceOuputVoltage() {
		return deviceOutputVoltage;
	}

	public int getFrameMaxLength() {
		return frameMaxLength;
	}
	
	public Handler getRoutineHandler(){
		return mRountineHandler;
	}

	public void setPlaySampleRate(int sampleRate) {
		this.playSampleRate = sampleRate;
	}
	
	public void setRecordSampleRate(int sampleRate) {
		this.recordSampleRate = sampleRate;
	}
	
	public void setRecordBufRate(int bufRate) {
		this.recordBufRate = bufRate;
	}

	public void setPlayBufRate(int bufRate) {
		this.playBufRate = bufRate;
	}

	public void setRecordBaudRate(int baudRate) {
		this.recordBaudRate = baudRate;
	}

	public void setRecordSource(int source) {
		this.recordSource = source;
	}

	public void setPlayBaudRate(int baudRate) {
		this.playBaudRate = baudRate;
	}

	/**
	 * @methodsName: setWaveShape
	 * @description: 设置波形，目前支持正弦波和方波
	 */
	public void setWaveShape(int shape) {
		this.waveShape = shape;
	}

	public void setPlayVolume(float volume) {
		this.playVolume = volume;
	}

	public void setDeviceOuputVoltage(int voltage) {
		this.deviceOutputVoltage = voltage;
	}

	public void setFrameMaxLength(int length) {
		this.frameMaxLength = length;
	}

	public void setRoutineHandler(Handler handler){
		this.mRountineHandler = handler;
	}
	
	/**
	 * Returns a square-wave decoder whatever the wave shape is.
	 */
	public Decode getDecode(){
		return new SquareDecode();
	} 
	
	public Encode getEncode() {
		Encode ec = null;

		// Any value other than WAVE_SHAPE_SINE, including unknown ones, gets the square encoder.
		switch (getWaveShape()) {
		case CSetting.WAVE_SHAPE_SINE:
			ec = new SineEncodeForProtocol(this);
			break;
		case CSetting.WAVE_SHAPE_SQUARE:
		default: {
			ec = new SquareEncodeForProtocol(this);
		}
		}
		return ec;
	}
	
	public PlayThread getPlayThread(){
		// Creates a new thread object on every call, built from this setting's current values.
		return new PlayThread(this);
	}
	
	public DecodeThread getDecodeThread(){
		return new DecodeThread(this);
	}
	
	public void initSetting(AudioCommParam param){
		if(param == null){
			param = new AudioCommParam();
		}
		
		// The check runs before any field is assigned, so a rejected param leaves this object
		// unchanged; a frame length of 63 throws IllegalArgumentException, while 64 passes.
		if(param.XCP_getFrameLength() < FRAME_LENGTH_MIN){
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than "+ FRAME_LENGTH_MIN);
		}
		
		// The param's short values widen into this object's int fields, so no value is lost.
		setPlayBaudRate(param.XCP_getSendBaud());
		setRecordBaudRate(param.XCP_getRecvBaud());
		setPlayVolume(param.XCP_getSendVolume());
		setWaveShape(param.XCP_getWave());
		setDeviceOuputVoltage(param.XCP_getVoltage());
		setFrameMaxLength(param.XCP_getFrameLength());
		setRecordSource(param.XCP_getAudioSource());
		setPlaySampleRate(param.XCP_getPlaySampleFrequency());
		setRecordSampleRate(param.XCP_getRecordSampleFrequency());
		
		param = null;
	}
}
