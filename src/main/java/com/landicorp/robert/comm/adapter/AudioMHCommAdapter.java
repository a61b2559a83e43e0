/*
 * Runs an automatic search for a working audio-link setup. initTestEnvironment builds a random
 * 100-byte probe frame, a list of sample frequencies and fourteen parameter sets. overallTestTask
 * walks the sets in list order. For each set it runs tryOpen, which scans the frequencies, then
 * tryOpenDevice, then the exchange test. It stops at the first set whose exchange returns 0, or at
 * the first -2 (interrupted). Progress goes through mCommAdaptListenHandler with a fixed budget
 * per set. onData judges each response under mWaitLock and wakes the waiting test.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioMHCommAdapter extends AudioCommAdapter
{
	/**
	 * Length of the probe frame sent in every exchange test.
	 */
	protected static final short TEST_SEND_SIZE_MAX = 100;
	protected static final short TEST_RECV_SIZE_MAX = 236;
	protected static final short TEST_SUPPORT_SIZE_MAX = 236;

	private static final String LOG_FILENAME = "W-AudioMHCommAdapter.txt";

	protected byte[] mTestSendData;
	
	/**
	 * One candidate configuration. Fields start at the PARAM_1 values, so each set only overrides
	 * what differs.
	 */
	protected class MHCommTestParam {
		// sender parameter
    	public static final float PARAM_1_SEND_VOLUME = 1f;
		public static final float PARAM_2_SEND_VOLUME = 0.4f;
		public static final int PARAM_1_SEND_BAUDRATE = 3675;
		public static final int PARAM_2_SEND_BAUDRATE = 2500;
		public static final int PARAM_1_OUTPUT_VOLTAGE = 0;
		public static final int PARAM_2_OUTPUT_VOLTAGE = 1;
		public static final int PARAM_3_OUTPUT_VOLTAGE = 2;
		public static final int PARAM_4_OUTPUT_VOLTAGE = 3;
		
    	public float SendVolume = PARAM_1_SEND_VOLUME;
		public int SendBaud = PARAM_1_SEND_BAUDRATE;
		public int Voltage = PARAM_1_OUTPUT_VOLTAGE;
		
		// receiver parameter
    	public static final int PARAM_1_RECV_BAUDRATE = 3675;
		public static final int PARAM_2_RECV_BAUDRATE = 2500;
		public static final int PARAM_3_RECV_BAUDRATE = 1800;
		
		public int RecvBaud = PARAM_1_RECV_BAUDRATE;

    	/**
    	 * Every set asks for the same 236-byte frame length.
    	 */
    	public final int FrameLength = TEST_RECV_SIZE_MAX;
	}
	protected List<MHCommTestParam> mMHCommTestParamList;

	
    public AudioMHCommAdapter(CCommController controller, Context context)
	{
    	super(controller, context);
	}

	@Override
	protected void initTestEnvironment()
	{
		mTestSendData = new byte[TEST_SEND_SIZE_MAX];
		
		// Seeding from the clock makes the payload differ between runs.
		Random rd = new Random(System.currentTimeMillis());
		rd.nextBytes(mTestSendData);
		
		// The first three bytes are then fixed, so only bytes 3 to 99 are random.
		mTestSendData[0] = (byte)0xe5;
		mTestSendData[1] = 0x03;
		mTestSendData[2] = 'a';
		
		// tryOpen tries frequencies in this order and keeps the first one that opens, so the order
		// sets the preference.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);
		
		mMHCommTestParamList = new ArrayList<MHCommTestParam>();
		
		// Sets are tried in the order they are added, and the first set that passes ends the run.
		MHCommTestParam cp1 = new MHCommTestParam();
		cp1.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp1.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp1.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp1);
		
		MHCommTestParam cp2 = new MHCommTestParam();
		cp2.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp2.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp2.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp2);
		
		MHCommTestParam cp3 = new MHCommTestParam();
		cp3.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp3.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp3.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp3);
		
		MHCommTestParam cp4 = new MHCommTestParam();
		cp4.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp4.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp4.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp4);		
		
		MHCommTestParam cp5 = new MHCommTestParam();
		cp5.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp5.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp5.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp5);
		
		MHCommTestParam cp6 = new MHCommTestParam();
		cp6.SendBaud = MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp6.SendVolume = MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp6.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp6);

		// Sets 7 to 12 keep the default send baud and volume, and vary receive baud against
		// voltage.
		MHCommTestParam cp7 = new MHCommTestParam();
		cp7.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		cp7.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp7);
		
		MHCommTestParam cp8 = new MHCommTestParam();
		cp8.Voltage = MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		cp8.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp8);		
		
		MHCommTestParam cp9 = new MHCommTestParam();
		cp9.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		cp9.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp9);

		MHCommTestParam cp10 = new MHCommTestParam();
		cp10.Voltage = MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		cp10.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp10);
		
		MHCommTestParam cp11 = new MHCommTestParam();
		cp11.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		cp11.RecvBaud = MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp11);

		MHCommTestParam cp12 = new MHCommTestParam();
		cp12.Voltage = MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		cp12.RecvBaud = MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp12);		
		
		MHCommTestParam cp13 = new MHCommTestParam();
		cp13.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp13);

		MHCommTestParam cp14 = new MHCommTestParam();
		cp14.Voltage = MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		cp14.SendBaud = MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp14.SendVolume = MHCommTestParam.PARAM_2_SEND_VOLUME;
		mMHCommTestParamList.add(cp14);

		mCurrentTestProgress = 0;
		// Each set owns 22 progress units.
		mOneTestProgress = 22;// 1(open testing)+1(device open testing)+20(exchange testing)
		// With 14 sets this gives 14 * 22 + 1 = 309.
		mTotalTestProgress = mMHCommTestParamList.size() * mOneTestProgress + 1;// 1(the end, trigger listener directly)
	}
	
	@Override
	protected int overallTestTask()
	{
		// Stays -1 if the list is empty.
		int iRet = -1;
		
		// True while the two open steps run, and cleared only once both succeed, just before the
		// exchange.
		mIsLaunchFlag = true;
		for (MHCommTestParam cp : mMHCommTestParamList)
		{
			// The shared mCommParam is overwritten for each set. The sample frequency is filled in
			// later by tryOpen.
			mCommParam.XCP_setSendBaud((short)cp.SendBaud);
			mCommParam.XCP_setVoltage((short)cp.Voltage);
			mCommParam.XCP_setSendVolume(cp.SendVolume);
			mCommParam.XCP_setRecvBaud((short)cp.RecvBaud);
			mCommParam.XCP_setFrameLength((short)cp.FrameLength);
			int iProgress = 0;
			
			// Each open step adds one unit; the exchange test then reports its own units from base
			// + 2.
			iRet = tryOpen(mCommParam);
			iProgress++;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress,
					mTotalTestProgress);
			if (iRet == 0)
			{
				// open success
				iRet = tryOpenDevice(mCommParam);
				iProgress++;
				mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress,
						mTotalTestProgress);
				if (iRet == 0)
				{
					mIsLaunchFlag = false;
					iRet = tryExchangeDataOverallTest(mCommParam);
					if (iRet == 0)
					{
						// Success returns at once, so later sets are never tried and progress is
						// not advanced.
						return 0;
					}
				}
			}
			
			// A failed set jumps to its full 22 units however far it got, e.g. the second set
			// failing at open moves progress from 22 to 44.
			mCurrentTestProgress += mOneTestProgress;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress,
					mTotalTestProgress);
			
			// interrupted
			if (-2 == iRet)
			{
				return iRet;
			}
		}
		
		// Returns the last set's result.
		return iRet;
	}
	
	@Override
	protected int tryExchangeDataOverallTest(AudioCommParam commParam)
	{
		int iRet = 0;
		// The same probe array is used for every set.
		byte[] exchangeData = mTestSendData; 
		Logger.shareInstance().writeLog(LOG_FILENAME,
				"tryExchangeDataOverallTest:test frame len = "
				+exchangeData.length);
		TestParam tp = new TestParam();
		// Reports use clones, so the next set rewriting mCommParam does not change what was
		// reported.
		tp.mAudioCommParam = commParam.clone();
		mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.",
				commParam.clone());
		// The +2 skips the units already used by the two open steps. The exchange covers the next
		// 20 units, and its end value is sent afterwards.
		mExchangeTestProgressBase = mCurrentTestProgress + 2;
		iRet = tryExchangeDataTest(exchangeData, tp);
		mCommAdaptListenHandler.SendMessageForProgress(mExchangeTestProgressBase+20,
				mTotalTestProgress);
		switch(iRet)
		{
		case -1:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail,"
					+tp.toString(),
					tp.mAudioCommParam.clone());
			break;
		case 0:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success,"
					+tp.toString(),
					tp.mAudioCommParam.clone());
			break;
		case -2:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted,"
					+tp.toString(),
					tp.mAudioCommParam.clone());
			break;
		// Codes other than 0, -1 and -2 are only logged, and are still returned to the caller.
		default:
			Logger.shareInstance().writeLog(LOG_FILENAME,
					"tryExchangeDataOverallTest : tryExchangeDataTest return value error : "
					+iRet);
			break;
		}
		return iRet;
	}

	@Override
	protected int tryOpen(AudioCommParam acp)
	{
		for (Integer sf : mSampleFrequencyList)
		{
			// Interruption is checked before each frequency, so a request takes effect between
			// open attempts.
			if (mInterrupted)
			{
				return -2;
			}
			
			// Integer division skips frequencies under twice the send baud. For example, 22050 /
			// 3675 = 6 is kept, while a frequency below 7350 gives 1 and is skipped.
			if (sf / acp.XCP_getSendBaud() < 2)
			{
				continue;
			}
			
			acp.XCP_setPlaySampleFrequency(sf);
			acp.XCP_setRecordSampleFrequency(sf);
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.",
					acp.clone());
			if (0 == mController.Open(acp, mContext, 
					this, CCommController.CommProject.PRJ_COMM_MH))
			{
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.",
						acp.clone());
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"try open success."+sf);
				// The list is cut to the frequency that opened. Every later call, including those
				// for the following sets, tries only that one.
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(sf);
				return 0;
			}
		}						
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.",
				acp.clone());
		return -1;
	}
	
	@Override
    public void onData(byte[] data)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME, "onData");
    	// The flag is set and the waiter signalled under the same lock the waiter uses.
    	synchronized(mWaitLock)
    	{
    		// Responses arriving while nobody waits are dropped.
    		if (mWaitFlag)
    		{
    			Logger.shareInstance().writeLog(LOG_FILENAME, "onData len = "
    					+(data == null ? 0 : data.length));
	    		// check the response status word
    			mDataFlag = false;
				// A pass needs more than two bytes starting 0x90 0x00, so a bare two-byte reply is
				// rejected.
				if(data != null && data.length > 2
						&& data[0] == (byte)0x90 && data[1] == (byte)0x00)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME,
							"onData : response ok");
					mDataFlag = true;
				}
    			// The waiter is woken whether the check passed or not.
    			signalfor();
    		}
    	}
    }
}
