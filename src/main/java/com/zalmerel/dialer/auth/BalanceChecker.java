/*
 * Fetches the account balance from a URL supplied by the dialer component and reports it back to
 * that component formatted to two decimals. onBalanceUrl either stores an all-ASCII URL and starts
 * a BalanceThread to query it, or starts a timer that asks the component for the URL again. Timer
 * state is guarded by the instance lock.
 */
package com.zalmerel.dialer.auth;

import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.callback.BalanceUrlListener;
import com.zalmerel.dialer.callback.DialerClient;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class BalanceChecker implements BalanceUrlListener {

    Timer pollTimer;
    private Timer retryTimer;
    /**
     * Counts poll runs since the last cancelTimers call.
     */
    int timerTicks = 0;

    public BalanceChecker() {
    }

    /**
     * Resets the tick count and cancels both timers, skipping any that are null.
     */
    public final synchronized void cancelTimers() {
        this.timerTicks = 0;
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer.purge();
            this.pollTimer = null;
        }
        if (this.retryTimer != null) {
            this.retryTimer.cancel();
            this.retryTimer.purge();
            this.retryTimer = null;
        }
    }

    @Override
    public final synchronized void onBalanceUrl(final String balanceUrl) {
        this.cancelTimers();
        // Matches only when every character is ASCII, including the empty string; any other URL
        // triggers a re-request instead of a query.
        final boolean query = balanceUrl.matches("\\A\\p{ASCII}*\\z");
        if (query) {
            Preferences.putString(CksTabService.getAppContext(), PrefKeys.dialerBalanceUrlKey, balanceUrl);
            (new BalanceThread()).start();
        } else {
            this.pollTimer = new Timer();
            // Requests the URL at once and then every 2000 ms.
            this.pollTimer.scheduleAtFixedRate(new BalancePollTask(), 0L, 2000L);
        }
    }

    private final class BalancePollTask extends TimerTask {
        private BalancePollTask() {
        }

        @Override
        public final void run() {
            DialerClient.getInstance().RequestBalanceUrl();
            synchronized (BalanceChecker.this) {
                BalanceChecker.this.timerTicks++;
                // Cancels after the second run, so one bad URL leads to at most two re-requests; a
                // new URL cancels the timer sooner.
                if (BalanceChecker.this.timerTicks >= 2 && BalanceChecker.this.pollTimer != null) {
                    BalanceChecker.this.cancelTimers();
                }
            }
        }
    }

    private final class BalanceThread extends Thread {

        @Override
        public final void run() {
            String balanceUrl = Preferences.getString(CksTabService.getAppContext(), PrefKeys.dialerBalanceUrlKey, PrefKeys.nullableValue);
            String balanceQueryStringValue = Preferences.getString(CksTabService.getAppContext(), PrefKeys.usernameKey, "");

            // Queries only when the URL contains "<pin>" and a username is stored; every "<pin>"
            // is replaced by the username.
            if (balanceUrl != null && balanceUrl.contains("<pin>") && !balanceQueryStringValue.equals("")) {
                balanceUrl = balanceUrl.replace("<pin>", balanceQueryStringValue);


                try {
                    String balanceString = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(balanceUrl)).getEntity());
                    double value;

                    // Responses of 20 characters or more are ignored. The first signed decimal is
                    // taken, so "Balance: -3.5 USD" gives -3.5 and is reported as "-3.50".
                    if (balanceString != null && balanceString.length() < 20) {
                        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
                        Matcher matcher = pattern.matcher(balanceString);

                        String val;

                        if (matcher.find()) {
                            val = matcher.group();
                            value = Double.parseDouble(val);
                        } else {
                            // Text with no number makes parseDouble throw, which is caught below,
                            // and no balance is reported.
                            value = Double.parseDouble(balanceString);
                        }

                        String currentBalance = new DecimalFormat("0.00").format(value);
                        DialerClient.getInstance().receivedBalance(currentBalance);
                    }
                } catch (Exception e) {
                    Log.e("", e.toString());
                    return;
                }
            }
        }

        private BalanceThread() {
        }

    }
}
