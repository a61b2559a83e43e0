/*
 * Receives media button key events and passes them to a listener held by the shared instance.
 * Android may build the receiver itself through the public no-arg constructor, so onReceive reads
 * the listener from the static instance rather than from this. That instance must come from
 * getInstance(context) and have registerListener called on it. registerListener registers this
 * class's component name with AudioManager as the media button receiver, and unregisterListener
 * undoes that and drops the listener.
 */
package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	private static String DEBUG_TAG = "MediaButtonReceiver";

	/**
	 * Created by getInstance(context); an instance made with the no-arg constructor has no context
	 * or AudioManager.
	 */
	private static MediaButtonReceiver mediaButtonReceiver = null;

	private AudioManager mAudioManager = null;

	private Context mContext = null;

	private ComponentName mMediaButtonCN = null;
	
	private OnMediaButtonPressListener listener;

	public static final MediaButtonReceiver getInstance(Context context) {

		if (null == mediaButtonReceiver) {

			mediaButtonReceiver = new MediaButtonReceiver(context);
		}

		return mediaButtonReceiver;
	}

	/**
	 * Leaves context and AudioManager null, so calling registerListener or unregisterListener on
	 * such an instance throws NullPointerException.
	 */
	public MediaButtonReceiver() {
	}

	@SuppressLint("InlinedApi")
	private MediaButtonReceiver(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@SuppressLint("NewApi")
	public void registerListener(OnMediaButtonPressListener listener){
		// Names this class inside the app package, so the system delivers media button intents to
		// this receiver class.
		mMediaButtonCN = new ComponentName(mContext.getPackageName(), this
				.getClass().getName());
		if (mMediaButtonCN == null)
			return;

		mAudioManager.registerMediaButtonEventReceiver(mMediaButtonCN);
		this.listener = listener;
	}
	
	/**
	 * Passes the component registered earlier, then clears it and the listener, so later presses
	 * reach no listener.
	 */
	public void unregisterListener(){
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonCN);
		mMediaButtonCN = null;
		this.listener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) { // handles media
															// button reception

		String intentAction = intent.getAction();

		KeyEvent keyEvent = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		Log.i(DEBUG_TAG, "Action ---->" + intentAction + "  KeyEvent----->"
				+ keyEvent.toString());

		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

			int keycode = keyEvent.getKeyCode();

			keyEvent.getAction();

			keyEvent.getEventTime();

			StringBuilder sb = new StringBuilder();

			// These checks only build a log label; every key code, labelled or not, reaches the
			// listener.
			if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
				sb.append("KEYCODE_MEDIA_NEXT");
			}

			if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
				sb.append("KEYCODE_MEDIA_PLAY_PAUSE");
			}

			if (KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
				sb.append("KEYCODE_HEADSETHOOK");
			}

			if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode) {

				sb.append("KEYCODE_MEDIA_PREVIOUS");
			}

			if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {

				sb.append("KEYCODE_MEDIA_STOP");
			}

			Log.i(DEBUG_TAG, sb.toString());

			// Reads the listener from the static instance because the system may deliver to a
			// different object; with no instance or no registration the press is dropped.
			OnMediaButtonPressListener l = (mediaButtonReceiver != null) ? mediaButtonReceiver.listener
					: null;
			if (l != null) {
				l.onMediaButtonPressed(keyEvent);
			}

		}
	}
	
	public interface OnMediaButtonPressListener{
		void onMediaButtonPressed(KeyEvent event);
	}


}
