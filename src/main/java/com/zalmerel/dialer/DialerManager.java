/*
 * Drives the dialer's call and connection lifecycle from DialerClient state events, keeping
 * results in static fields that other classes read. The constructor wires this object, an
 * AuthController and a BalanceChecker into the engine. onStateChanged then updates state, rings
 * for incoming calls, starts or stops call audio and logs finished calls to a local table. It
 * forwards selected states to stateListener and posts each state to CksTabService. Calls are
 * placed, accepted and cancelled on new threads, so callers return at once.
 */
package com.zalmerel.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalmerel.dialer.audio.CallAudio;
import com.zalmerel.dialer.audio.CallAudioController;
import com.zalmerel.dialer.audio.PlaybackThread;
import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.auth.BalanceChecker;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogDatabase;
import com.zalmerel.dialer.callback.StateListener;
import com.zalmerel.dialer.callback.DialerClient;
import com.component.CkslibraryEnum;

import java.util.Calendar;

public final class DialerManager implements StateListener
{
	/**
	 * Null when getInstance returned nothing or after PhoneStateReceiver.reset, so code here
	 * checks it before use.
	 */
	public static DialerClient							engine		= null;
	/**
	 * JBalanceReceived never overwrites this, so balance replies leave the connection state as it
	 * was.
	 */
	public static CkslibraryEnum						state		= CkslibraryEnum.EAccessPoint;
	public static String								stateMessage= "";
	public static boolean								inCall		= false;
	public static boolean								incoming	= false;
	public static String								balance		= "";
	/**
	 * Replaced by prepareCallLog and written to the call-log table by ERegistered when the call
	 * ends.
	 */
	public static CallEntry								currentCall = null;
	public static Ringtone								ringtone	= null;
	public static boolean								callEstablished = false;
	public        com.zalmerel.dialer.StateListener			stateListener = null;
	public        CallAudio								callAudio	= null;

	public DialerManager()
	{
		// If getInstance returns null, nothing is wired and authController and balanceTimer stay
		// null, which the later null checks tolerate.
		engine = DialerClient.getInstance();
		if (null != engine) {
			engine.stateListener = this;
			authController = new AuthController(engine);
			engine.listener = authController;
			balanceTimer = new BalanceChecker();
			engine.balanceUrlListener = balanceTimer;
		}
	}

	public static int		micGainDb		= 6;
	public static float		micGain			= 2f;
	public static float		speakerGain		= 1f;

	public static int		speakerGainDb	= 0;
	public static int		gainStepDb		= 6;
	public static boolean   customAuthEnabled	= false;
	public static boolean   customDnsEnabled	= false;
	public static boolean   skipAuthAddresses	= false;
	public static boolean   useCustomMccMnc		= false;
	public static String    customMcc			= "0";
	public static String    customMnc			= "0";
	public static boolean   hotKeysEnabled		= false;
	public static boolean   onHold				= false;
	public static boolean   connectWhenRooted	= false;

	/**
	 * Gain values and connectWhenRooted are left unchanged.
	 */
	public static void resetState() {
		customAuthEnabled	= false;
		customDnsEnabled	= false;
		skipAuthAddresses	= false;
		customMcc			= "0";
		customMnc			= "0";
		useCustomMccMnc		= false;
		hotKeysEnabled		= false;
		onHold				= false;
	}

	AuthController authController = null;
	BalanceChecker balanceTimer = null;

	/**
	 * Does nothing when no CallAudio exists, e.g. when EInvited arrives without a prior ECalling
	 * or ECallReceiving.
	 */
	private void startCallAudio(int control) {
		if (callAudio != null) {
			callAudio.start(control);
		}
	}

	/**
	 * Any type above 1 is logged as outgoing (OUTGOING_TYPE is 2). Anything else, such as the -2
	 * used for incoming calls, is logged as missed until ECallEstablished relabels it.
	 */
	public static void prepareCallLog(int type, String number) {
		currentCall = null;
		currentCall = new CallEntry();
		currentCall.startTime = 0;
		currentCall.name = "";
		currentCall.number = number != null ? number : "";
		currentCall.duration = 0;
		currentCall.date = Calendar.getInstance().getTimeInMillis();
		// -1 marks a call that never connected; ERegistered computes a duration only when this is
		// positive.
		currentCall.connectTime = -1;
		if (type > 1) {
			currentCall.type = CallLog.Calls.OUTGOING_TYPE;
		} else {
			currentCall.type = CallLog.Calls.MISSED_TYPE;
		}
		if (number != null && !number.equals("")) {
			Context appContext = com.zalmerel.dialer.CksTabService.getAppContext();
			if (appContext != null) {
				try {
					// If there is no match, no context or the query throws, the name stays empty.
					Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
					final Cursor phonesCursor = appContext.getContentResolver().query(phoneUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
					if (phonesCursor != null) {
						if (phonesCursor.getCount() > 0 && phonesCursor.moveToFirst())
						if (!TextUtils.isEmpty(phonesCursor.getString(0))) {
							currentCall.name = phonesCursor.getString(0);
						}
					}
					if (phonesCursor != null)
						phonesCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only acts while registered.
	 */
	public static void reportOffline() {
		if (engine != null && state == CkslibraryEnum.ERegistered) {
			engine.UpdateDialerState(CkslibraryEnum.EConnectionError.getStatus(), "You are offline!");
		}
	}

	public static void cancelCallAsync() {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (null != engine) engine.CancelCall();
			}
		}).start();
	}
	/**
	 * Silences the ringtone before accepting, all on a new thread.
	 */
	public static void acceptCallAsync() {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				stopRingtone();
				if (null != engine) engine.AcceptCall();
			}
		}).start();
	}
	/**
	 * Nulling the reference makes repeat calls no-ops; class-level locking serializes the accept
	 * thread and state callbacks.
	 */
	public static synchronized void stopRingtone() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	public static void showIncallScreen() {
		Context appContext = com.zalmerel.dialer.CksTabService.getAppContext();
		if (appContext != null) {
			Intent incallIntent = new Intent();
			incallIntent.setClass(appContext, com.zalmerel.dialer.IncallActivity.class);
			incallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(incallIntent);
		}
	}

	private void createCallAudio() {
		if (engine != null) {
			callAudio = new CallAudioController(engine);
		}
	}

	@Override
	public synchronized final void onStateChanged(final CkslibraryEnum status, String message)
	{
		Context context = com.zalmerel.dialer.CksTabService.getAppContext();

		if (status != CkslibraryEnum.JBalanceReceived)
		{
			state = status;					// save status info
			stateMessage = message; 
		}
		// Only ECallEstablished sets it, to the elapsedRealtime connect time.
		long base = -1;					//remember base time of state -1 is ignore	
		switch (status) {
		case ECalling:
			inCall = true;
			createCallAudio();
			showIncallScreen();
			break;
		case ERinging:
			inCall = true;
			showIncallScreen();
			break;
		case ECallReceiving:
			inCall = true;
			incoming = true;
			// Rings only when the ring stream volume is above zero. The ringtone is kept so that
			// accept, connect or hang-up can stop it.
			if (context != null) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am != null) {
					am.setMode(AudioManager.MODE_NORMAL);
					int streamValue=am.getStreamVolume(AudioManager.STREAM_RING);
					if (streamValue > 0) {
						String ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
						if (!TextUtils.isEmpty(ringtoneUri)) {
							ringtone = null;
							ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
							if (ringtone != null) {
								ringtone.play();
							}
						}
					}
				}
			}
			// -2 is not above 1, so the entry starts as missed; message serves as the caller
			// number.
			prepareCallLog(-2, message);
			createCallAudio();
			showIncallScreen();
			break;
		// Starts both directions; 2 pairs with isEncoding and -2 with isPlaying, as in
		// ECallEstablished.
		case EInvited:
			startCallAudio(2);
			startCallAudio(-2);
			break;
		case ERegistering:
			notifyListener(status, message);
			break;
		// Registered while inCall means the call ended: clear flags, stop ringing and audio, then
		// finish and store the log entry.
		case ERegistered:
			notifyListener(status, message);
			if (inCall) {
				inCall = false;
				incoming = false;
				callEstablished = false;

				stopRingtone();
				if (callAudio != null) {
					callAudio.stop();
					callAudio = null;
				}
				if ((currentCall != null) && (currentCall.connectTime > 0)) {
					// Wall-clock millis, e.g. connectTime 10000 and now 70000 gives 60000;
					// unconnected calls keep 0.
					currentCall.duration = Calendar.getInstance().getTimeInMillis() - currentCall.connectTime;
				}
				if (context != null) {
					try {
						// A failed open or insert is only printed, and the call goes unlogged.
						CallLogDatabase callLogDB = new CallLogDatabase(context);
						callLogDB.open();
						CallEntry entry = currentCall;
						if (callLogDB.database != null && entry != null) {
							ContentValues values = new ContentValues();
							values.put("name", entry.name);
							values.put("number", entry.number);
							values.put("type", Integer.valueOf(entry.type));
							values.put("date", Long.valueOf(entry.date));
							values.put("duration", Long.valueOf(entry.duration));
							callLogDB.database.insert("calllog", null, values);
						}
						callLogDB.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				showIncallScreen();
			}
			break;
		case ECallEstablished:
			// Ignored unless a call is in progress; a connected incoming call is relabelled from
			// missed to incoming.
			if (inCall) {
				stopRingtone();
				callEstablished = true;
				DialerClient.getInstance().reset();
				if (null != currentCall) {
					currentCall.connectTime = Calendar.getInstance().getTimeInMillis();
					currentCall.startTime = SystemClock.elapsedRealtime();
					if (incoming) {
						currentCall.type = CallLog.Calls.INCOMING_TYPE;
					}
					base = currentCall.startTime;
				}
				PlaybackThread.playbackReady = 1;

				// Starts only directions not already running, so audio begun at EInvited is not
				// restarted.
				if (callAudio != null && !callAudio.isEncoding()) startCallAudio(2);

				if (callAudio != null && !callAudio.isPlaying()) startCallAudio(-2);

				showIncallScreen();
			}
			default: break;
		case EAuthenticating:
			notifyListener(status, message); break;
		case EUnregistered:
			notifyListener(status, message); break;
		case EConnectionError:
			notifyListener(status, message);
			new Thread(new Reconnector(this)).start();
			break;
		case EAuthenticationError:
			notifyListener(status, message); break;
		case EReconnecting:
			notifyListener(status, message); break;
		case EAuthTrying:
			if (authController != null) notifyListener(status, message);
			break;
		case JBalanceReceived:
			if (null != balanceTimer) balanceTimer.cancelTimers();
			// Timers stop on any balance reply, but only messages of 20 characters or fewer are
			// stored and forwarded.
			if (null != message && message.length() <= 20) {
				notifyListener(status, message);
				balance = message;
			}
		}
		// Sent for every state when a context exists; base stays -1 unless a call just connected.
		if (null != context && null != status) {
			Intent callState = new Intent(context, com.zalmerel.dialer.CksTabService.class);
			callState.putExtra("state", status.ordinal());
			callState.putExtra("base", base);
			context.startService(callState);
		}
	}

	/**
	 * The log entry is prepared before dialing so later state events find it.
	 */
	public final void callNumber(final String number)
	{
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (null != engine) {
					prepareCallLog(CallLog.Calls.OUTGOING_TYPE, number);
					engine.CallToNumber(number);
				}
			}
		}).start();
	}

	/**
	 * The static balance is cleared only when a BalanceChecker exists, and the running auth thread
	 * is stopped before startAuth(0).
	 */
	public final void refreshBalance()	// clears the balance and restarts authentication
	{
		if (null != balanceTimer) {
			balanceTimer.cancelTimers();
			balance = "";
		}
		if (null != engine) engine.receivedBalance("");
		if (null != authController) {
			authController.stopAuthThread();
			authController.startAuth(0);
		}
	}
	/**
	 * Forwards to this package's StateListener, not the engine callback this class implements.
	 */
	public synchronized final void notifyListener(CkslibraryEnum state, final String message)
	{
		if (null != stateListener) stateListener.onStateChanged(state, message);
	}
	/**
	 * Unlike refreshBalance, this keeps the auth thread and the static balance. It restores the
	 * saved domain count and treats domains as resolved when that count is above zero.
	 */
	public final void loadBalance()
	{
		if (null != balanceTimer) balanceTimer.cancelTimers();
		if (null != engine) engine.receivedBalance("");
		if (null != authController) { 
			authController.domainCount = Preferences.getInt(com.zalmerel.dialer.CksTabService.getAppContext(), PrefKeys.authIpCountKey, 0);
			authController.domainsResolved = authController.domainCount > 0;
			authController.restartPending = true;
			authController.cancelled = false;
			authController.startAuth(0);
		}
	}

}
