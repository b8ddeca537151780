/*
 * Robolectric tests of account setup and registration, driven through the Main activity: Settings
 * validation and saving, sign-in states on the dialer and in the notification, offline
 * reconnection, reconnect versus cached refresh, custom auth and DNS addresses, IPv4 checking, and
 * a balance fetched over HTTP. The helpers type into and click views and then idle the looper;
 * sent replays started-service intents into CksTabService, and signInBy waits for a fresh
 * registered state. Some tests change static fields on Ckslibrary and DialerManager, and the
 * Ckslibrary ones are restored in finally blocks.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.component.CkslibraryEnum;
import com.goldlite.dialer.R;
import com.sun.net.httpserver.HttpServer;
import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.callback.DialerClient;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Account and registration: Settings, sign-in through the engine stand-in, state, reconnect, custom IPs, balance.
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Main main;
    /**
     * Holds every state intent seen since the last clear, so later sent calls still find states
     * already drained from the started-service queue.
     */
    private final List<Intent> states = new ArrayList<>();

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((TextView) view(id)).setText(s);
    }

    /**
     * Clicks and then idles through TestApp, so work the click posted has run before the test
     * asserts.
     */
    private void click(int id) {
        view(id).performClick();
        TestApp.idle();
    }

    private void tab(int index) {
        main.tabHost.setCurrentTab(index);
        TestApp.idle();
    }

    private void fill(String opcode, String username, String password, String phone) {
        type(R.id.opcode, opcode);
        type(R.id.username, username);
        type(R.id.password, password);
        type(R.id.phone, phone);
    }

    private static String pref(String key) {
        return Preferences.getString(TestApp.app(), key, "");
    }

    /**
     * Advances the main looper's clock by 200 ms, running delayed posts that fall due in that
     * window.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Feeds CksTabService the state intents DialerManager started it with; true once one for s came.
    private boolean sent(CkslibraryEnum s) {
        // Drains each started-service intent and keeps only those with a state extra, delivering
        // each to the service's onStartCommand with flags and start id 0.
        for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedService()) != null; ) {
            if (i.hasExtra("state")) {
                states.add(i);
                TestApp.service.withIntent(i).startCommand(0, 0);
            }
        }
        // Matches on the enum's ordinal, so the state extra must carry ordinals.
        for (Intent i : states) if (i.getIntExtra("state", -1) == s.ordinal()) return true;
        return false;
    }

    // Runs the action and waits until the engine has registered again.
    private void signInBy(Runnable action) throws Exception {
        // Drains and discards earlier registered states before clearing, so the wait succeeds only
        // on a registration the action caused.
        sent(CkslibraryEnum.ERegistered);
        states.clear();
        action.run();
        // Requires both a registered state intent and IsReady on the client.
        TestApp.await(() -> sent(CkslibraryEnum.ERegistered) && DialerClient.getInstance().IsReady());
    }

    @Test
    public void settingsSaveRefusesInvalidInput() throws Exception {
        main = TestApp.startMain();     // no profile yet: Main opens on Settings
        assertEquals("Settings", main.tabHost.getCurrentTabTag());
        // Each case lists opcode, username, password and phone, then the expected dialog message:
        // the opcode must be present and numeric, username and password present, and the phone, if
        // given, numeric.
        String[][] cases = {
                {"", "alice", "secret", "", "Please enter Opcode"},
                {"12a", "alice", "secret", "", "Opcode must be numeric"},
                {"1234", "", "secret", "", "Please enter Username"},
                {"1234", "alice", "", "", "Please enter Password"},
                {"1234", "alice", "secret", "55x1", "Phone number must be numeric"}};
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]);
            click(R.id.save);
            assertEquals(c[4], dialog());
        }
        // After every refusal, no username has been stored.
        assertEquals("", pref(PrefKeys.usernameKey));
        assertFalse(PrefKeys.isNoProfile(main));
    }

    @Test
    public void settingsSaveStoresProfileSignsInAndReturnsToDialer() throws Exception {
        main = TestApp.startMain();
        fill("1234", "alice", "secret", "5551234");
        signInBy(() -> view(R.id.save).performClick());
        assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Dialer", main.tabHost.getCurrentTabTag());
        // The opcode is stored as an int; the other fields are stored as strings.
        assertEquals(1234, Preferences.getInt(main, PrefKeys.opcodeKey, 0));
        assertEquals("alice", pref(PrefKeys.usernameKey));
        assertEquals("secret", pref(PrefKeys.passwordKey));
        assertEquals("5551234", pref(PrefKeys.phoneNoKey));
        // No phone: the login ID is a numeric username, else nine random digits.
        tab(1);
        fill("1234", "777", "secret", "");
        signInBy(() -> view(R.id.save).performClick());
        assertEquals("777", pref(PrefKeys.phoneNoKey));
        tab(1);
        fill("1234", "bob", "secret", "");
        signInBy(() -> view(R.id.save).performClick());
        // The stored value is the assertion message, so a failure shows what was generated.
        assertTrue(pref(PrefKeys.phoneNoKey), pref(PrefKeys.phoneNoKey).matches("\\d{9}"));
    }

    @Test
    public void cancelReturnsToDialerAndEchoBoxKeepsItsState() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        tab(1);
        // Toggling the echo box and then cancelling still leaves the toggled value saved, as the
        // last two assertions check.
        boolean was = ((CheckedTextView) view(R.id.echoCancel)).isChecked();
        click(R.id.echoCancel);
        click(R.id.cancel);
        assertEquals("Dialer", main.tabHost.getCurrentTabTag());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());     // no "Want to exit?"
        tab(1);
        assertEquals(!was, ((CheckedTextView) view(R.id.echoCancel)).isChecked());
        assertEquals(!was, PrefKeys.isEchoOptionEnabled(main));
    }

    @Test
    public void signInShowsItsStatesOnDialerAndInNotification() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        // The stand-in answers at once; the engine's slower steps are reported as it reports them.
        DialerClient.getInstance().UpdateDialerState(CkslibraryEnum.EAuthenticating.getStatus(), "");
        // State updates reach the view through posted work, so the clock is advanced before the
        // text is read.
        later();
        assertTrue(text(R.id.dialerState), text(R.id.dialerState).startsWith("Authenticating."));
        DialerClient.getInstance().UpdateDialerState(CkslibraryEnum.ERegistering.getStatus(), "");
        later();
        assertTrue(text(R.id.dialerState), text(R.id.dialerState).startsWith("Registering."));

        // Here loadBalance leads to a sign-in; then the footer, state text, online light, dialer
        // name and first notification are checked.
        signInBy(() -> PhoneStateReceiver.getDialer().loadBalance());
        TestApp.await(() -> text(R.id.dialerFooter).equals(Ckslibrary.footerLines[0]));
        assertEquals("Registered", text(R.id.dialerState));
        assertEquals(R.drawable.online,
                shadowOf(((ImageView) view(R.id.dialerStateLight)).getDrawable()).getCreatedFromResId());
        assertEquals(Ckslibrary.dialerName, text(R.id.dialerName));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Registered", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void offlineShowsUnregisteredAndReconnectorSignsInAfterFiveSeconds() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the dialer shows Unregistered and an offline error; once the
        // network is restored, registration must take more than 4000 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        PhoneStateReceiver.getDialer().loadBalance();
        later();
        assertEquals("Unregistered", text(R.id.dialerState));
        assertEquals("You are offline!", text(R.id.dialerError));
        shadowOf(cm).setActiveNetworkInfo(network);
        long down = System.currentTimeMillis();
        TestApp.await(() -> "Registered".equals(text(R.id.dialerState)));
        assertTrue(System.currentTimeMillis() - down > 4000);
    }

    @Test
    public void reconnectSignsInAfreshAndRefreshUsesCachedSettings() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        TestApp.signIn();
        byte[] vpn = Ckslibrary.vpnAddresses;
        try {
            // Each step replaces the static vpnAddresses, and finally restores it whatever the
            // outcome.
            Ckslibrary.vpnAddresses = new byte[] {127, 0, 0, 22};
            // Tab index 4 holds the reconnect control, and reconnecting returns to the Dialer tab.
            tab(4);
            signInBy(() -> view(R.id.more_reconnect).performClick());
            assertEquals("Dialer", main.tabHost.getCurrentTabTag());
            assertEquals("127.0.0.22", DialerClient.getInstance().GetVpnAddress());   // the provider's new settings
            Ckslibrary.vpnAddresses = new byte[] {127, 0, 0, 33};
            // refreshBalance signs in again but keeps the previous sign-in's address, even though
            // vpnAddresses has changed.
            signInBy(() -> PhoneStateReceiver.getDialer().refreshBalance());
            assertEquals("127.0.0.22", DialerClient.getInstance().GetVpnAddress());   // what the last sign-in cached
        } finally {
            Ckslibrary.vpnAddresses = vpn;
        }
    }

    @Test
    public void customAuthAndDnsAddressesAreCheckedSavedAndHandedToEngine() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        // With this flag set, Settings shows the auth address field and keeps the DNS field
        // hidden.
        DialerManager.customAuthEnabled = true;     // code *#05*3#
        tab(1);
        assertEquals(View.VISIBLE, view(R.id.custom_auth_container).getVisibility());
        assertEquals(View.GONE, view(R.id.custom_dns_container).getVisibility());
        type(R.id.authET, "abc");
        // An address that is not dotted IPv4 is refused with a dialog, and nothing is saved under
        // auth_ip_1.
        click(R.id.save);
        assertEquals("Please Enter valid IP Address", dialog());
        assertEquals("", pref("auth_ip_1"));
        type(R.id.authET, "127.0.0.9");
        signInBy(() -> view(R.id.save).performClick());
        assertEquals("127.0.0.9", pref("auth_ip_1"));
        assertEquals("127.0.0.9", DialerClient.getInstance().GetAuthAddress());

        // This flag also reveals the DNS field, whose value is saved as dns_ip_custom and handed
        // to the engine.
        DialerManager.customDnsEnabled = true;      // code *#05*4#
        tab(1);
        assertEquals(View.VISIBLE, view(R.id.custom_dns_container).getVisibility());
        type(R.id.dnsET, "127.0.0.7");
        signInBy(() -> view(R.id.save).performClick());
        assertEquals("127.0.0.7", pref("dns_ip_custom"));
        assertEquals("127.0.0.7", DialerClient.getInstance().GetDnsAddress());
    }

    @Test
    public void ipRuleTakesOnlyDottedIpv4() {
        assertTrue(AuthController.isValidIpv4("255.255.255.255"));
        assertTrue(AuthController.isValidIpv4("0.0.0.0"));
        // Each string fails for a different reason: an octet over 255, too few or too many parts,
        // an empty last part, a leading zero, or empty input.
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.", "1.2.3.04", ""}) {
            assertFalse(bad, AuthController.isValidIpv4(bad));
        }
    }

    @Test
    public void balanceFromServerIsShownOnDialer() throws Exception {
        // A one-element array lets the handler lambda read a value the test changes later.
        String[] answer = {"12.5"};
        // Port 0 binds any free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/balance", x -> {
            byte[] body = answer[0].getBytes();
            // Only the query pin=alice gets 200 with the body; anything else gets 404, where -1
            // means no body, so the balance appears only if the app puts alice in place of <pin>.
            boolean ok = "pin=alice".equals(x.getRequestURI().getQuery());
            x.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            if (ok) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String url = Ckslibrary.balanceUrl;
        try {
            Ckslibrary.balanceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/balance?pin=<pin>";
            TestApp.saveProfile();
            main = TestApp.startMain();
            TestApp.signIn();
            // 12.5 is shown with two decimals, as 12.50.
            TestApp.await(() -> "Balance: 12.50".equals(text(R.id.dialerBalance)));
            answer[0] = "Credit 7.5 USD";       // the number is picked out of the text around it
            // Fetches again with the new answer, and 7.5 must show as 7.50.
            DialerClient.getInstance().RequestBalanceUrl();
            TestApp.await(() -> "Balance: 7.50".equals(text(R.id.dialerBalance)));
        } finally {
            Ckslibrary.balanceUrl = url;
            // Stops the server with no delay once the URL is restored.
            server.stop(0);
        }
    }
}
