/*
 * Holds the audio-jack communication settings, reads and writes them through a loader keyed by the
 * "audio" name, and hands out copies. The copy constructor shares its source's settings object,
 * while the typed constructor and clone call clone on the settings. A failed load leaves the
 * settings null until another load, and save then returns false.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable
{

	private static final String STR_COMM_AUDIOJACK_NAME = "audio";

	public enum CommParamType
	{
		TYPE_AUDIOJACK, TYPE_BLUETOOTH
	}

	/**
	 * Starts with default settings, so the getters and toString have a value before any load.
	 */
	private AudioCommParam mAudioCommParam = new AudioCommParam();

	private CommParamLoader<AudioCommParam> mCommParamLoader = new CommParamLoader<AudioCommParam>(STR_COMM_AUDIOJACK_NAME);

	private CommParamType mCommParamType;

	public AudioCommParam getAudioCommParam() {
		return mAudioCommParam;
	}

	/**
	 * Only TYPE_AUDIOJACK yields an object; TYPE_BLUETOOTH gives null, and a null type throws
	 * NullPointerException at the switch.
	 */
	public Object getCommParam(CommParamType paramType)
	{
		switch (paramType)
		{
		case TYPE_AUDIOJACK:
			return mAudioCommParam;
		default:
			return null;
		}
	}

	public CommParameter()
	{
	}

	public CommParameter(CommParameter cp)
	{
		// Assigns the reference, so both instances hold the same settings object; each instance
		// keeps its own loader.
		mAudioCommParam = cp.mAudioCommParam;
		mCommParamType = cp.mCommParamType;
	}

	/**
	 * 
	 * @param object
	 *            Possible value is below: <br>
	 *            {@link AudioCommParam}
	 */
	public CommParameter(Object object, CommParamType paramType)
	{
		mCommParamType = paramType;
		switch (mCommParamType)
		{
		case TYPE_AUDIOJACK:
			// For TYPE_AUDIOJACK the object must be an AudioCommParam or the cast throws; for
			// other types the default settings stay and the object is ignored.
			mAudioCommParam = ((AudioCommParam) object).clone();
			break;
		default:
			break;
		}

	}

	@Override
	public synchronized String toString()
	{
		String str = "";

		if (mAudioCommParam != null)
		{
			str += mAudioCommParam.toString();
		}
		return str;
	}

	@Override
	public synchronized CommParameter clone()
	{
		try
		{
			// super.clone copies the fields shallowly, sharing the loader and type; only the
			// settings get their own clone.
			CommParameter cp = (CommParameter) super.clone();
			if (mAudioCommParam != null)
			{
				cp.mAudioCommParam = mAudioCommParam.clone();
			}
			else
				cp.mAudioCommParam = null;

			return cp;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Load the communication parameter
	 * @param fileUrl load url
	 */
	public synchronized boolean load(String fileUrl)
	{
		// A null from the loader overwrites the current settings, so after a failed load toString
		// returns an empty string.
		mAudioCommParam = mCommParamLoader.LoadFromFileSystem(fileUrl);
		if (null != mAudioCommParam)
			return true;

		return false;
	}

	/**
	 * Save the communication parameter
	 * @param fileUrl save url
	 */
	public synchronized boolean save(String fileUrl)
	{
		if (null == mAudioCommParam)
			return false;

		return mCommParamLoader.SaveToFileSystem(fileUrl, mAudioCommParam);
	}
}
