/*
 * Drives the in-call screen from static state held by DialerManager. onResume maps the call state
 * to labels and buttons, and the buttons forward end, accept and mute requests to DialerManager
 * and its engine. Volume keys open a dialog whose slider sets playback volume through
 * PlaybackThread and toggles the HD voice label. onStart wakes the screen and disables the
 * keyguard, onStop undoes both, and once the call has ended the handler closes the screen two
 * seconds later.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.view.Dtmfpad;
import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;
import com.rey.material.widget.Slider;

public class IncallActivity extends Activity implements View.OnClickListener {

	private Chronometer callTimer;
	private TextView nameView;
	private TextView numberView;
	private TextView stateView;
	private TextView voiceGainView;
	private TextView callTypeView;
	private Button endCallButton;
	private Button acceptCallButton;
	private ImageButton speakerButton;
	private ImageButton dtmfButton;
	private ImageButton micButton;

	private boolean muted;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private boolean callEstablished;
	/**
	 * Public and static so other code can read them; both are reset in onCreate and again when the
	 * call ends.
	 */
	public static boolean speakerOn;
	public static boolean speakerLocked;
	private int screenWidth;

	private AudioManager mAudioManager;

	AlertDialog volumeDialog;

	Slider volumeSlider;

	
	/**
	 * Message 0 closes the screen: it first launches BringToFrontActivity, which finishes itself
	 * at once, and dismisses the volume dialog. Message 1 starts the blue call timer for an
	 * established call, and callEstablished makes a repeat do nothing.
	 */
	final Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent i = new Intent();
				i.setClass(IncallActivity.this, BringToFrontActivity.class);
				startActivity(i);
				if (volumeDialog.isShowing()) {
					volumeDialog.dismiss();
				}
				finish();
				break;
			case 1:
				if (!callEstablished && DialerManager.currentCall != null) {
					callTimer.setTextColor(Color.BLUE);
					callTimer.setBase(DialerManager.currentCall.startTime);
					callTimer.start();
					callEstablished = true;
					stateView.setText("Call Established");
				}
				break;
			}
		}

	};

	// hides the volume dialog once the slider has been idle for a while
	final Runnable dismissDialogTask = new Runnable() {
		public final void run() {
			if (volumeDialog.isShowing()) {
				volumeDialog.dismiss();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_end_call:
			DialerManager.cancelCallAsync();
			break;
		case R.id.button_accept_call:
			// The accept button hides at once, so a second tap cannot send another accept request.
			acceptCallButton.setVisibility(View.GONE);
			DialerManager.acceptCallAsync();
			break;
		case R.id.dtmf:
			if (DialerManager.state != null ) {
				
				if (DialerManager.state == CkslibraryEnum.ECallEstablished) {
					if (dtmfPad.getVisibility() == View.GONE) {
						dtmfPad.setVisibility(View.VISIBLE);
					} else {
						dtmfPad.setVisibility(View.GONE);
					}	
				}
			}
			break;
		case R.id.mic:
			if (DialerManager.state != null ) {
			
				// Mute toggles only during an established call; muted picks both the icon and the
				// engine setting for the next tap.
				if (DialerManager.state == CkslibraryEnum.ECallEstablished) {
					if (muted) {
						if(DialerManager.engine!=null){
							DialerManager.engine.SetMute(false);
							micButton.setImageResource(R.drawable.incall_mic2);
						}
						
					} else {
						if(DialerManager.engine!=null){
							DialerManager.engine.SetMute(true);
							micButton.setImageResource(R.drawable.incall_mic);
						}
					}

					muted = !muted;
				}
				
			}

			break;
		case R.id.speaker:
			// This branch changes no audio route itself: it flips the shared speakerOn flag and
			// the icon. It ignores the tap while speakerLocked is set or while the call is neither
			// established nor ringing.
			if (!speakerLocked) {
				
				if (DialerManager.state != null &&
						(DialerManager.state== CkslibraryEnum.ECallEstablished ||
						DialerManager.state== CkslibraryEnum.ERinging)) {
					
					if (speakerOn) {
						speakerButton
								.setImageResource(R.drawable.incall_speaker2);
					} 					
					else {
						speakerButton
								.setImageResource(R.drawable.incall_speaker);
					}

					speakerOn = !speakerOn;
				}
			}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These flags let the screen appear over the keyguard and ignore cheek touches during the
		// call; the title feature is requested before setContentView, as Android requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incall_layout);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		this.dtmfPad = ((Dtmfpad) this.findViewById(R.id.dtmfpad));

		this.callTimer = ((Chronometer) this.findViewById(R.id.callElapsed));

		nameView = ((TextView) this.findViewById(R.id.incall_name));
		numberView = ((TextView) this.findViewById(R.id.incall_number));
		stateView = ((TextView) this.findViewById(R.id.incall_state));
		voiceGainView = ((TextView) this.findViewById(R.id.voice_gain_state));
		callTypeView = ((TextView) this.findViewById(R.id.callType));
		
		
		endCallButton = ((Button) this.findViewById(R.id.button_end_call));
		acceptCallButton = ((Button) this.findViewById(R.id.button_accept_call));

		speakerButton = (ImageButton) this.findViewById(R.id.speaker);
		dtmfButton = (ImageButton) this.findViewById(R.id.dtmf);
		micButton = (ImageButton) this.findViewById(R.id.mic);

		endCallButton.setOnClickListener(this);
		acceptCallButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		dtmfButton.setOnClickListener(this);
		micButton.setOnClickListener(this);

		callEstablished = false;
		muted = false;
		speakerOn = false;
		speakerLocked = false;

		if(DialerManager.currentCall!=null){
			nameView.setText(DialerManager.currentCall.name);
			numberView.setText(DialerManager.currentCall.number);
		}
		
		// The stored gain in decibels becomes a linear factor: the default 6 dB gives 10^(6/20),
		// about 2.0.
		DialerManager.micGainDb= Preferences.getInt(CksTabService.getAppContext(), "mic_gain_in_db", 6);
    	DialerManager.micGain= (float) Math.pow(10, DialerManager.micGainDb / 20.0);

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View volumeSliderView = factory.inflate(R.layout.volume_slider_dialog, (ViewGroup) findViewById(R.id.your_dialog_root_element));

		volumeDialog = new AlertDialog.Builder(this).setView(volumeSliderView).create();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;

		// While the dialog is showing it receives the keys, so this listener repeats the
		// activity's back and volume handling. Key-up events return false, so each press moves the
		// slider one step.
		volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// On Key Down
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {

				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					return false;
				}

				int pos = volumeSlider.getValue();

				switch (keyCode) {

				case KeyEvent.KEYCODE_BACK:
					if (dtmfPad.getVisibility() == View.VISIBLE) {
						dtmfPad.setVisibility(View.GONE);
					} else if (volumeDialog.isShowing()) {
						volumeDialog.dismiss();
					}
					return true;

				// Steps are clamped to the slider's range; at the maximum the same value is simply
				// set again.
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (pos < volumeSlider.getMaxValue()) {
						pos++;
					}

					volumeSlider.setValue(pos, true);

					return true;

				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (pos > volumeSlider.getMinValue()) {
						pos--;
					}
					volumeSlider.setValue(pos, true);

					return true;
				}

				return false;

			}

		});

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		volumeSlider = (Slider) volumeSliderView.findViewById(R.id.incall_volumeSlider);

		volumeSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {

			@Override
			public final void onPositionChanged(int pos) {
				// Removing the pending task first keeps only one dismissal queued, so the dialog
				// closes three seconds after the last move.
				handler.removeCallbacks(dismissDialogTask);
				handler.postDelayed(dismissDialogTask, 3000);
				PlaybackThread.applyVolume(pos);
				updateVoiceGain(pos);
				
			}
		});

		DialerManager.speakerGainDb = Preferences.getInt(CksTabService.getAppContext(), "speaker_gain_in_db", 0)
				;

		// The starting slider position is the voice-call stream volume plus the stored speaker
		// gain counted in steps. For example, stream volume 4 with 6 dB of gain and 3 dB steps
		// gives 6, which is also written back to the stream.
		int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
				+ DialerManager.speakerGainDb / DialerManager.gainStepDb;

		volumeSlider.setValue(currVolume, false);
		
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
	}

	/**
	 * Shown and hidden by the dtmf button, and hidden by the back key.
	 */
	Dtmfpad dtmfPad;
	private int pendingState = -1;

	/**
	 * Back always returns true, so it never closes the screen and only hides the keypad. Volume
	 * keys open the dialog at screen width minus 30 pixels by 400 pixels, step the slider within
	 * its range and apply the volume directly. Returning true keeps the system from changing the
	 * stream volume itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		int pos = volumeSlider.getValue();

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (dtmfPad.getVisibility() == View.VISIBLE) {
				dtmfPad.setVisibility(View.GONE);
			}
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			if (!volumeDialog.isShowing()) {
				volumeDialog.show();
				Window window = volumeDialog.getWindow();
				if (window != null) {
					window.setLayout(screenWidth - 30, 400);
				}
			}
			if (pos < volumeSlider.getMaxValue()) {
				pos++;
			}
			volumeSlider.setValue(pos, true);
			PlaybackThread.applyVolume(pos);
			updateVoiceGain(pos);
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (!volumeDialog.isShowing()) {
				volumeDialog.show();
				Window window = volumeDialog.getWindow();
				if (window != null) {
					window.setLayout(screenWidth - 30, 400);
				}
			}
			if (pos > volumeSlider.getMinValue()) {
				pos--;
			}

			volumeSlider.setValue(pos, true);
			PlaybackThread.applyVolume(pos);
			updateVoiceGain(pos);

			return true;
		}

		return false;

	}

	
	/**
	 * Shows the HD voice label when PlaybackThread reports headroom at this slider position, and
	 * clears it otherwise.
	 */
	final void updateVoiceGain(int voiceGain){
		if(PlaybackThread.hasVolumeHeadroom(voiceGain))
			voiceGainView.setText(R.string.HD_voice);
			else
				voiceGainView.setText("");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// ECalling and EInvited share one label, and only ECallReceiving shows the accept button.
		if (DialerManager.state != null) {

			switch (DialerManager.state) {
			case ECalling:
			case EInvited:

				stateView.setText("Calling...");
				break;
			case ERinging:
				stateView.setText("Ringing...");
				break;
			case ECallReceiving:
				stateView.setText("Ringing...");
				callTypeView.setText("Incoming Call");
				acceptCallButton.setVisibility(View.VISIBLE);
				
				break;
			// Chronometer counts from a base in SystemClock.elapsedRealtime terms, so
			// currentCall.startTime must use that clock. callEstablished keeps the timer from
			// restarting on every resume.
			case ECallEstablished:

				if (DialerManager.currentCall != null) {
					if (!callEstablished) {
						callTypeView.setVisibility(View.GONE);
						callTimer.setVisibility(View.VISIBLE);
						callTimer.setTextColor(Color.WHITE);
						callTimer.setBase(DialerManager.currentCall.startTime);
						callTimer.start();
						callEstablished = true;
					}
					stateView.setText("Call Established");
				}

				break;
			}
		}

		// This runs after the state switch, so an ended call overrides any label set above.
		// Message 0 closes the screen two seconds later, and Bluetooth SCO audio is stopped only
		// when the speaker was locked.
		if (!DialerManager.inCall) {
			stateView.setTextColor(Color.RED);
			stateView.setText("Call Terminated");
			callTimer.stop();

			if (speakerLocked) {
				
				mAudioManager.stopBluetoothSco();
			}

			handler.sendEmptyMessageDelayed(0, 2000); 

			speakerOn = false;
			speakerLocked = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the screen stays
		// bright until onStop releases the lock.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SampleApp.PWLock");
		wakeLock.acquire();

		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("SampleApp.KYLock");
		keyguardLock.disableKeyguard();

		// onStop stops the timer, so it restarts here from the call start time when the screen
		// returns to an established call.
		if (callTimer != null) {
			if (DialerManager.currentCall != null) {
				if (callEstablished) {
					callTimer.setBase(DialerManager.currentCall.startTime);
					callTimer.start();
				}
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Both locks are nulled after release, so each onStart creates fresh ones.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}

		if (callTimer != null) {
			callTimer.stop();
		}
	}

}
