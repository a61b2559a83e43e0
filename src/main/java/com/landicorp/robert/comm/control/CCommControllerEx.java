/*
 * Adds headset-plug and audio-focus handling to the controller. init registers a broadcast
 * receiver whose callbacks run on a dedicated handler thread. If the device is open, unplugging
 * notifies the listener, flushes output and suspends the play and decode threads, and plugging
 * back in resumes them. Send requests audio focus before every transmission, and losing focus
 * suspends the threads the same way as an unplug. The receiver, the focus callback and Send all
 * synchronize on this instance around mHaveOpened. release undoes the registration, stops the
 * thread, drops focus and then calls the parent release.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

public class CCommControllerEx extends CCommController
{
	private static final String LOG_FILENAME = "I-CCommControllerEx.txt";

	protected class HeadsetPlugReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				int state = 0;
				
				// Plug intents that lack any of the three extras are ignored.
				if (!intent.hasExtra("state") 
						|| !intent.hasExtra("name")
						|| !intent.hasExtra("microphone"))
				{
					return;
				}
				// For this broadcast, state 1 means plugged in; any other value is handled as
				// removal.
				state = intent.getIntExtra("state", 0);

				Message lsn = null;
				synchronized(CCommControllerEx.this)
				{
					if (state == 1)
					{
						//insert
						if (mHaveOpened)
						{
							if (mListenHandler != null)
							{
								lsn = mListenHandler.obtainMessage(7);
								lsn.sendToTarget();
							}
							
							ResumeCommunication();
						}
						Logger.shareInstance().writeLog(LOG_FILENAME, "device plugged.");
					}
					else
					{
						//removed
						if (mHaveOpened)
						{
							if (mListenHandler != null)
							{
								// A HandoutNotify is queued before the error -10 and message 8 are
								// posted to the listener.
								mHandoutNotifyQueue.increase(new HandoutNotify(3,
										-1,
										-1,
										null));
								lsn = mListenHandler.obtainMessage(6,
										-10,
										0,
										"No device detected.");
								lsn.sendToTarget();
								lsn = mListenHandler.obtainMessage(8);
								lsn.sendToTarget();
							}
							// Pending output is flushed before the threads are suspended.
							flushForSend();
							SuspendCommunication();
						}
					
						Logger.shareInstance().writeLog(LOG_FILENAME, "device unplugged.");
					}
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
			{
				// Cancels delivery to lower-priority receivers; the maximum filter priority set at
				// registration puts this receiver first.
				abortBroadcast();
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"media button.abortBroadcase.");
			}
		}
	}
	private HeadsetPlugReceiver mHeadsetReceiver = null;
	private Handler mHeadsetHandler = null;
	private HandlerThread mHeadsetThread = null;
	
	protected int mPlatformSdkVer = Build.VERSION.SDK_INT;
	
	private Object mAudioFocus = null;
	/**
	 * @return true if successful.
	 */
	private boolean requestAudioFocus()
	{
		// Below API level 8 focus is treated as granted.
		if (mPlatformSdkVer < 8)
		{
			// audio focus is not available below API level 8, return directly.
			return true;
		}
		// The previous listener is abandoned first, so at most one listener is registered at a
		// time.
		if (mAudioFocus != null)
		{
			mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener)mAudioFocus);
		}
		mAudioFocus = new OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				switch(focusChange)
				{
					// All three kinds of loss are handled the same way.
					case AudioManager.AUDIOFOCUS_LOSS:
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						synchronized(CCommControllerEx.this)
						{
							Logger.shareInstance().writeLog(LOG_FILENAME,
									"AudioFocus Loss.");
							if (mHaveOpened)
							{
								Message lsn = null;
								if (mListenHandler != null)
								{
									lsn = mListenHandler.obtainMessage(6,
											-9,
											0,
											"Can't keep holding the AudioFocus.");
									lsn.sendToTarget();
								}
								flushForSend();
								SuspendCommunication();
								if (mAudioManager != null)
								{
									// Here this is the focus listener itself, so the same listener
									// that was registered is abandoned.
									mAudioManager.abandonAudioFocus(this);
								}
							}
							
							break;
						}
					case AudioManager.AUDIOFOCUS_GAIN:
						break;
				}
			}
		};
		int iResult = mAudioManager.requestAudioFocus((OnAudioFocusChangeListener)mAudioFocus,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		
		// A grant resumes the threads, undoing any suspension caused by an earlier loss or unplug.
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == iResult)
		{
			ResumeCommunication();
			return true;
		}
		return false;
	}
	private void abandonAudioFocus()
	{
		if (mPlatformSdkVer < 8)
		{
			return;
		}
		
		if (mAudioFocus != null)
		{
			mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener)mAudioFocus);
			mAudioFocus = null;
		}
	}

	private HeadsetPlugReceiver registerHeadsetPlugReceiver(Context ctx, Handler scheduler)
	{
		try
		{
			HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
			// highest priority so that media button broadcasts can be aborted
			intentFilter.setPriority(Integer.MAX_VALUE);
			// Callbacks run on the scheduler's thread rather than the main thread.
			ctx.registerReceiver(headsetPlugReceiver, intentFilter, null, scheduler);
			
			return headsetPlugReceiver;
		}
		catch(Exception e)
		{
			// On failure null is returned, and release then skips unregistering.
			e.printStackTrace();
		}
		
		return null;
	}
	private void unresisterHeadsetPlugReceiver(Context ctx, HeadsetPlugReceiver headsetPlugReceiver)
	{
		try
		{
			ctx.unregisterReceiver(headsetPlugReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void SuspendCommunication()
	{
		if (mPlayThread != null)
		{
			// Output is muted before play is suspended and reset.
			mPlayThread.SetSoftMute();
			mPlayThread.SuspendPlay();
			mPlayThread.Reset();
		}
		if (mDecodeThread != null)
		{
			mDecodeThread.SuspendDecode();
			mDecodeThread.Reset();
		}
	}
	
	private void ResumeCommunication()
	{
		if (mPlayThread != null)
		{
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
		}
		if (mDecodeThread != null)
		{
			mDecodeThread.ResumeDecode();
		}
	}
	
	@Override
	protected int init(AudioCommParam param, Context context,
			ICommControllerListener listener, CommProject commProject) 
	{
		int iRet = super.init(param, context, listener, commProject);
		if (iRet == 0)
		{
			// The thread and receiver exist only when the parent init succeeded.
			mHeadsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			mHeadsetThread.start();
			mHeadsetHandler = new Handler(mHeadsetThread.getLooper());
			mHeadsetReceiver = registerHeadsetPlugReceiver(context, mHeadsetHandler);
		}
		
		//AudioFocus is not acquired until Send action
		return iRet;
	}
	@Override
	protected void release()
	{
		if (mHeadsetReceiver != null || mHeadsetThread != null)
		{
			if (mHeadsetReceiver != null)
			{
				unresisterHeadsetPlugReceiver(mContext, mHeadsetReceiver);
			}
			if (mHeadsetThread != null)
			{
				// The looper is quit first so the thread can end; the join waits at most 10
				// seconds.
				mHeadsetThread.getLooper().quit();
				try
				{
					mHeadsetThread.join(10 * 1000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			mHeadsetHandler = null;
			mHeadsetThread = null;
			mHeadsetReceiver = null;
		}
		// Focus is dropped even when no receiver was registered.
		abandonAudioFocus();
		super.release();
	}
	
	@Override
	public synchronized int Send(byte packType, byte[] data) 
	{
		// Returns -7 when not open and -9 when focus is refused. Because the method is
		// synchronized, the focus request and the send happen together on every call.
		if (!mHaveOpened)
		{
			return -7;
		}
		if (!requestAudioFocus())
		{
			return -9;
		}
		return super.Send(packType, data);
	}
}
