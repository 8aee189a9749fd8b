/*
 * Plays soundboard clips on top of the shared AudioService, with onStartCommand matching its own
 * soundboard action strings and dispatching to play, pause, skip, stop, rewind, URL playback and
 * the conditional pause/play methods. Audio focus is transient-may-duck: on Android O and later it
 * goes through one cached AudioFocusRequest, and on older versions through the plain focus
 * constant. The audioFocus field records the outcome, so a repeated request or abandon is skipped.
 * A receiver registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy
 * broadcast into a PAUSE command that is fed back through onStartCommand. Progress, buffering,
 * error, stop and source callbacks are left empty.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Handles soundboard playback.
 */
public class SoundboardService extends com.prirovio.kajianBuyaYahya.AudioService {
	@Override
	public final String getPlayAction() {
		return "com.prirovio.kajianBuyaYahya.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.prirovio.kajianBuyaYahya.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.prirovio.kajianBuyaYahya.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.prirovio.kajianBuyaYahya.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.prirovio.kajianBuyaYahya.soundboard.action.REWIND";
	}

	@Override
	final int getMode() {
		return 1;
	}

	@Override
	final int getDuckType() {
		return 2;
	}

	/**
	 * Audio focus instance
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when already playing
		if(playbackState == PlaybackState.Playing){
			// Only a player that reports SEEK_TO is rewound to position 0; any other player goes
			// straight to super.play without a seek.
			if (player != null && player
					.hasCapability(AudioPlayer.MediaCapability.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.play(intent);
	}

	/**
	 * BroadcastReceiver for broadcasts regarding noisy audio
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The PAUSE intent is never sent to the system. It is passed straight to this
			// instance's onStartCommand, where its action string alone selects pause(true).
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				final Intent startIntent = new Intent("com.prirovio.kajianBuyaYahya.soundboard.action.PAUSE", null, context, com.prirovio.kajianBuyaYahya.AudioService.class);
				startIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.IGNORE_PAUSE_IF_STOPPED", true);
				
				// The flags and startId of 0 are not read by the dispatch in onStartCommand.
				onStartCommand(startIntent, 0, 0);
			}
		}
	};

	/**
	 * These empty overrides mean the soundboard reports no progress, stop, buffering or error
	 * events to the base class.
	 */
	@Override
	protected final void onProgress(String source, long progress) {}

	@Override
	protected final void onPlaybackStopped() {}

	/**
	 * Does nothing.
	 */
	@Override
	protected final void setSource(String source) {}
	
	@Override
	protected final void onBufferingStart() {}
	
	@Override
	protected final void onBufferingEnd() {}
	
	@Override
	protected final void onPlaybackError() {}
	
	/**
	 * Initialize {@link AudioFocusRequest} for Android O and above
	 * @return  AudioFocusRequest instance
	 */
	@Override
	final AudioFocusRequest getAudioFocusRequest(){
		// The request is built lazily on first use and then cached. On Android O and later,
		// requestFocus and abandonFocus therefore hand the same request object to
		// audioFocusHelper.
		if (audioFocusRequest == null){
			// Setting pause-when-ducked means the system does not duck this audio on its own;
			// focus losses go to audioFocusHelper as the change listener.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}

		return audioFocusRequest;
	}

	@Override
	final void requestFocus() {
		// Focus is requested only when it is not already Focused and a helper exists. audioFocus
		// becomes Focused only if the helper reports success, so a failed request leaves the state
		// as it was and a later call retries.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if( audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())){
				audioFocus = FocusState.Focused;
			}
		}
		else if (audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
			audioFocus = FocusState.Focused;
		}
	}

	@Override
	final void abandonFocus() {
		// This mirrors requestFocus: only a Focused state is released, and it becomes
		// NoFocusNoDuck only when the helper reports success.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
				audioFocus = FocusState.NoFocusNoDuck;
			}
		}
		else{
			if (audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
				audioFocus = FocusState.NoFocusNoDuck;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder that wraps this service instance.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent and any unmatched action both fall through to the return without effect.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prirovio.kajianBuyaYahya.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.prirovio.kajianBuyaYahya.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.prirovio.kajianBuyaYahya.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.prirovio.kajianBuyaYahya.soundboard.action.STOP".equals(action)) {
				stop();
			} else if("com.prirovio.kajianBuyaYahya.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if ("com.prirovio.kajianBuyaYahya.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.prirovio.kajianBuyaYahya.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if( "com.prirovio.kajianBuyaYahya.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		
		// Tell the system to not try to recreate the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Register the noisy receiver
		try {
			// Registration and the matching unregistration in onDestroy both use the application
			// context. If registration fails, the exception is swallowed and noisy-audio pauses
			// simply do not happen.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister the noisy receiver
		try {
			// Swallowing the exception covers unregistering a receiver that was never registered,
			// for example after a failed registration in onCreate.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {}
	}

	/**
	 * MediaPlayer calls this once preparation completes. For example, a title of X produces the
	 * notification text "X (" plus the playing label plus ")", and this happens before
	 * startPlayback runs.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set our state to PLAYING
		setPlaybackState(PlaybackState.Playing);

		// Update our notification
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
}
