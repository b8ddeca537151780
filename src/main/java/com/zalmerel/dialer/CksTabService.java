/*
 * Keeps a background service alive that posts an ongoing status notification. onCreate stores the
 * application context in a static field, registers PhoneStateReceiver for connectivity, data-state
 * and phone-state broadcasts, and takes CPU and Wi-Fi locks; onDestroy undoes each step. Each
 * start command's state code becomes a message through CkslibraryEnum, and buildNotification shows
 * it under one fixed id.
 */
package com.zalmerel.dialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;

public class CksTabService extends Service {

	private PhoneStateReceiver receiver;

	/**
	 * Set in onCreate and cleared in onDestroy, so getAppContext returns null whenever the service
	 * is not running.
	 */
	private static Context appContext = null;

	private NotificationManager notificationManager;

  
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static Context getAppContext() {
		return CksTabService.appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

		if (receiver == null) {

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

			try {
				receiver = new PhoneStateReceiver();
				registerReceiver(receiver, intentFilter);
			} catch (Exception E) {
			}

			// The locks are taken only when the receiver is first created. The partial wake lock
			// keeps the CPU running with the screen off, and the high-performance Wi-Fi lock keeps
			// the radio out of power-save.
			if (wakeLock == null && wifiLock == null) {

				PowerManager pm = (PowerManager) getApplicationContext()
						.getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Sipdroid.Receiver");
				wakeLock.acquire();
				wifiLock = wm.createWifiLock(
						WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Sipdroid.Receiver");
				wifiLock.acquire();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		// Released together because onCreate acquires them together.
		if (wakeLock != null && wifiLock != null) {
			wakeLock.release();
			wifiLock.release();
		}

		// Uses the same id as notify in onStartCommand, which is what removes the ongoing
		// notification.
		if (notificationManager != null)
			notificationManager.cancel(R.string.service_running);

		appContext = null;
	}

	private NotificationCompat.Builder builder;

	/**
	 * A positive baseTime shows a chronometer counting from it, while zero or less hides the timer
	 * but keeps its space. The builder is created once and reused, so the launcher content intent
	 * is set only on the first call, while each call swaps in the new view and text. Returns null
	 * if anything throws.
	 */
	private Notification buildNotification(String text, long baseTime) {
		try {
			Notification noty = null;

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.layout_notification);

			if (baseTime > 0) {
				contentView.setViewVisibility(R.id.callTime, View.VISIBLE);
				contentView.setChronometer(R.id.callTime, baseTime, null, true);
			} else {
				contentView.setViewVisibility(R.id.callTime, View.INVISIBLE);
			}

			contentView.setTextViewText(R.id.dialerState, text);

			if (builder == null) {
				builder =  new  NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.ic_launcher);

				Intent notE = new Intent(getApplicationContext(), Main.class);
				notE.setAction(Intent.ACTION_MAIN);
				notE.addCategory(Intent.CATEGORY_LAUNCHER);

				PendingIntent intent = PendingIntent.getActivity(
						getApplicationContext(), 0, notE, 0);
				builder.setContentIntent(intent);

			}
			// content text is capped at 5120 characters
			if (text != null && text.length() > 5120)
				text = text.substring(0, 5120);
			builder.setContent(contentView);
			builder.setContentText(text);
			noty = builder.build();
			// The assignment replaces any flags the builder set with FLAG_NO_CLEAR alone, so the
			// user cannot clear the notification.
			noty.flags = Notification.FLAG_NO_CLEAR;

			return noty;

		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String msg = null;
		long base = 0;
		if (intent != null && intent.getExtras() != null) {
			int state = intent.getExtras().getInt("state");
			base = intent.getExtras().getLong("base");
			msg = CkslibraryEnum.getStatusMessage(state);
			if (msg == null || msg.length() <= 0) {
				return START_STICKY;
			}

		}

		if (msg != null && msg.length() != 0) {
			Notification noty = buildNotification(msg, base);
			if (noty != null) {
				if (notificationManager == null) {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				}
				notificationManager.notify(R.string.service_running, noty);
			}
		}

		return START_STICKY;
	}

}
