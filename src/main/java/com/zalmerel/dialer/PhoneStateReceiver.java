/*
 * Reacts to system broadcasts on behalf of one lazily created DialerManager held in a static
 * field. Regained connectivity while idle restarts authentication, and lost connectivity reports
 * the dialer offline. The phone's own call states hold, resume or cancel an active dialer call.
 * reset tears that manager down and returns DialerManager's shared state to its initial values.
 * Exceptions in onReceive, including a null action or call state, are only logged.
 */
package com.zalmerel.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.callback.DialerClient;
import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;

public final class PhoneStateReceiver extends BroadcastReceiver
{
	public static com.zalmerel.dialer.DialerManager	dialer	= null;

	/**
	 * Detaches the auth bridge listener, stops balance timers and shuts down the engine before
	 * clearing shared state; the next getDialer builds a fresh manager.
	 */
	public static synchronized void reset()
	{
		if (null != dialer) {
			if (null != dialer.authController) {
				if (null != dialer.authController.bridge)
					dialer.authController.bridge.listener = null;
				dialer.authController = null;
			}
			if (null != dialer.balanceTimer) {
				dialer.balanceTimer.cancelTimers();
				dialer.balanceTimer = null;
			}
			if (null != com.zalmerel.dialer.DialerManager.engine) {
				com.zalmerel.dialer.DialerManager.engine.onExit();
				com.zalmerel.dialer.DialerManager.engine = null;
			}
			com.zalmerel.dialer.DialerManager.state = CkslibraryEnum.EAccessPoint;
			com.zalmerel.dialer.DialerManager.stateMessage = "";
			com.zalmerel.dialer.DialerManager.inCall = false;
			com.zalmerel.dialer.DialerManager.incoming = false;
			com.zalmerel.dialer.DialerManager.balance = "";
			com.zalmerel.dialer.DialerManager.currentCall = null;
			dialer.stateListener = null;
			dialer = null;
		}
	}

	/**
	 * Synchronized so concurrent callers share one manager.
	 */
	public static synchronized com.zalmerel.dialer.DialerManager getDialer()
	{
		if (dialer == null)
			dialer = new com.zalmerel.dialer.DialerManager();
		return dialer;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		try {
			if (null == dialer) dialer = getDialer();
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnect = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				// Reconnects only outside a call and when not already authenticating, registering
				// or registered, so a live connection is not restarted.
				if (!noConnect && null != dialer && !com.zalmerel.dialer.DialerManager.inCall
						&& null != com.zalmerel.dialer.DialerManager.state
						&& com.zalmerel.dialer.DialerManager.state != CkslibraryEnum.EAuthenticating
						&& com.zalmerel.dialer.DialerManager.state != CkslibraryEnum.ERegistering
						&& com.zalmerel.dialer.DialerManager.state != CkslibraryEnum.ERegistered) {
					if (context != null) {
						// The first reconnect ever resets authentication and sets the flag; later
						// ones go through refreshBalance.
						boolean firstReceived = Preferences.getBoolean(context, "enable_receiver", false);
						if (!firstReceived) {
							AuthController.getListener().resetAuth();
							Preferences.putBoolean(context, "enable_receiver", true);
						} else {
							dialer.refreshBalance();
						}
					} else {
						dialer.refreshBalance();
					}
				} else if (noConnect) {
					com.zalmerel.dialer.DialerManager.reportOffline();
					AuthController.getListener().resetAuth();
				}
			} else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) && !intent.getBooleanExtra(context.getString(R.string.app_name), false)) {
				// Reached only when the broadcast's boolean extra named after the app is false.
				// Ringing puts the dialer call on hold, idle releases it, and off-hook cancels it,
				// each only while inCall.
				String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

				if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					if (com.zalmerel.dialer.DialerManager.inCall) {
						DialerClient.getInstance().SetHold(true);
					}
				} else if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (com.zalmerel.dialer.DialerManager.inCall)
						DialerClient.getInstance().SetHold(false);
				} else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					if (com.zalmerel.dialer.DialerManager.inCall) {
						DialerClient.getInstance().CancelCall();
					}
				}
			} else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
				intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			}
		} catch (Exception io) {
			Log.e("onReceive", io.toString());
		}
	}
}
