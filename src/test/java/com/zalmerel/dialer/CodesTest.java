/*
 * Types hidden codes into Main's number field and presses the call button, then reads the
 * resulting dialog, toast, preferences and static DialerManager and AuthController fields. dial()
 * resets the dialog and toast shadows first, so dialog() returning null means the code showed no
 * dialog. The codes tested here, apart from the code listing, act only after the hot-key code.
 * Several of them cause a new sign-in, which awaitSignIn detects through the dialer name the test
 * set on Ckslibrary just before. The Ckslibrary statics each test changes are captured when the
 * instance is built and restored in @After.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.component.Ckslibrary;
import com.goldlite.dialer.R;
import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.calllog.CallLogDatabase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

// The Dialer's hidden codes, typed in the number field and sent with the call key.
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    /**
     * JUnit builds a new instance for each test, so these hold the values from before that test.
     */
    private final String dialerName = Ckslibrary.dialerName;
    private final byte[] authAddresses = Ckslibrary.authAddresses;
    private Main main;

    @After
    public void restoreEngine() {
        Ckslibrary.dialerName = dialerName;
        Ckslibrary.authAddresses = authAddresses;
    }

    private void dial(String code) {
        // Cleared first, so the dialog and toast read afterwards come from this code only.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).setText(code);
        main.findViewById(R.id.btnCall).performClick();
        TestApp.idle();
    }

    // Title, message and scrolled text of the latest dialog, or null when none was shown.
    private static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d == null) return null;
        TextView text = d.findViewById(R.id.formattedText);
        // An AlertDialog has no formattedText view unless a code fills one, so the third part is
        // then empty.
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage() + "|" + (text == null ? "" : text.getText());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        TestApp.idle();
    }

    // The stand-in provider's dialer name is saved at each sign-in.
    private static void awaitSignIn(String marker) throws Exception {
        TestApp.await(() -> marker.equals(Preferences.getString(TestApp.app(), PrefKeys.dialerNameKey, "")));
    }

    private static String pref(String key) {
        // String.valueOf turns a missing key into "null", which the assertions use to detect
        // cleared settings.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(TestApp.app()).getAll().get(key));
    }

    private String field() {
        return ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString();
    }

    @Test
    public void hotKeyGatesCodesThatClearSettings() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        TestApp.signIn();

        // without the hot key a code only clears the field
        dial("*#0101#");
        assertEquals("", field());
        assertNull(dialog());

        // The code listing shows even without the hot key.
        dial("*#000000#");
        assertTrue(dialog(), dialog().startsWith("List of all hashcodes|"));
        assertTrue(dialog(), dialog().contains("*#000777# --> Enable hash code"));
        assertTrue(dialog(), dialog().contains("*#0101# --> Clear cache"));

        dial("*#000777#");
        assertEquals("Hot key Enabled", ShadowToast.getTextOfLatestToast());

        // Set first so the effect of clearing settings shows on a known value.
        Preferences.putBoolean(TestApp.app(), "enable_loop_back", true);
        dial("*#0101#");
        assertTrue(dialog(), dialog().startsWith("Delete all cache data?|"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("true", pref("enable_loop_back"));
        // A new name, so the sign-in after clearing can be awaited.
        Ckslibrary.dialerName = "Signed in again";
        dial("*#0101#");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All settings cleared", ShadowToast.getTextOfLatestToast());
        // Settings are gone, but the sign-in profile below is kept.
        assertEquals("null", pref("enable_loop_back"));
        assertEquals("1234 alice secret 5551234", pref(PrefKeys.opcodeKey) + " " + pref(PrefKeys.usernameKey) + " "
                + pref(PrefKeys.passwordKey) + " " + pref(PrefKeys.phoneNoKey));
        awaitSignIn("Signed in again");

        CallLogDatabase log = new CallLogDatabase(TestApp.app()).open();
        ContentValues call = new ContentValues();
        call.put("number", "5550100");
        // Type 3, the missed-call type that getMissedCalls returns.
        call.put("type", 3);
        log.database.insert("calllog", null, call);
        dial("*#0103#");
        assertEquals("|Want to clear data?|", dialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1234", pref(PrefKeys.opcodeKey));
        dial("*#0103#");
        press(DialogInterface.BUTTON_POSITIVE);
        // Unlike *#0101#, this code also drops the profile and the missed calls, moves to tab 1
        // and blocks tab touches.
        assertEquals("null null null", pref(PrefKeys.opcodeKey) + " " + pref(PrefKeys.noProfileKey) + " " + pref("enable_loop_back"));
        assertEquals(0, log.getMissedCalls().size());
        log.close();
        assertEquals(1, main.tabHost.getCurrentTab());
        // Robolectric's TabHost keeps no tab views to touch: the block is Main's flag
        Field blocked = Main.class.getDeclaredField("tabTouchBlocked");
        blocked.setAccessible(true);
        assertTrue(blocked.getBoolean(main));
    }

    @Test
    public void codesShowAndChangeWhatSignInUses() throws Exception {
        TestApp.saveProfile();
        main = TestApp.startMain();
        TestApp.signIn();
        dial("*#000777#");

        // *#02# only reports the current loop-back state. *#021# and *#020# change it after
        // confirmation.
        dial("*#02#");
        assertEquals("|Loop Back is currently disable.|", dialog());
        dial("*#021#");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", pref("enable_loop_back"));
        dial("*#02#");
        assertEquals("|Loop Back is currently enable.|", dialog());
        dial("*#020#");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", pref("enable_loop_back"));

        Ckslibrary.dialerName = "Operator codes";
        // Sets MCC 410 and MNC 06, then signs in again. After that, AuthController holds the same
        // pair.
        dial("*#06*1*410*06#");
        assertEquals("410 06", DialerManager.customMcc + " " + DialerManager.customMnc);
        awaitSignIn("Operator codes");
        assertEquals("410 06", AuthController.mcc + " " + AuthController.mnc);
        // Without an MNC the code only clears the field, and the stored pair stays as it was.
        dial("*#06*1*410#");
        assertEquals("", field());
        assertEquals("410 06", DialerManager.customMcc + " " + DialerManager.customMnc);

        // *#0102#: the next sign-in hands the engine no cached auth address, so it uses its own
        dial("*#0102#");
        assertTrue(dialog(), dialog().startsWith("Delete all cache data?|"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The engine's own auth address, which *#03# is expected to list first.
        Ckslibrary.authAddresses = new byte[]{127, 0, 0, 9};
        Ckslibrary.dialerName = "Reconnected";
        ShadowBuild.setTags("test-keys");   // a rooted build: only *#00*3# signs in past the root check
        dial("*#00*3#");
        assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());
        awaitSignIn("Reconnected");

        dial("*#03#");
        TestApp.await(() -> dialog() != null && dialog().contains("Auth Ip : "));
        assertTrue(dialog(), dialog().contains("Auth Ip : 127.0.0.9127.0.0.2127.0.0.1410"));
        assertTrue(dialog(), dialog().contains("Profile ID: 1\n1. 127.0.0.2"));

        dial("*#00*2#");
        String runtime = dialog();
        assertTrue(runtime, runtime.startsWith("Runtime Details|"));
        for (String line : new String[]{"OpCode : 1234", "Username : alice", "MCC : 410", "MNC : 06",
                "Auth IP list : \n1. 127.0.0.9", "Android " + Build.VERSION.RELEASE, "Device model : " + Build.MODEL}) {
            assertTrue(line, runtime.contains(line));
        }

        Ckslibrary.dialerName = "Codes cleared";
        // Resets both custom codes to 0 and signs in again.
        dial("*#06*0#");
        assertEquals("0 0", DialerManager.customMcc + " " + DialerManager.customMnc);
        awaitSignIn("Codes cleared");

        dial("*#05*3#");
        assertEquals("Custom Auth Enabled", ShadowToast.getTextOfLatestToast());
        dial("*#05*4#");
        assertEquals("Custom DNS Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(DialerManager.customAuthEnabled && DialerManager.customDnsEnabled);
        // One code turns off both the custom auth and the custom DNS flags.
        dial("*#05*0#");
        assertEquals("Test Auth/DNS Disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(DialerManager.customAuthEnabled || DialerManager.customDnsEnabled);

        dial("*#00*1#");
        String internal = dialog();
        assertTrue(internal, internal.startsWith("Internal Details|"));
        for (String line : new String[]{"Application version : 10.8.1", "Component version : 1", "Auth Protocol version : 3",
                "VPN Protocol version : 2", "1. auth1.localhost\n2. auth2.localhost", "DNS IP list : \n1. 127.0.0.1"}) {
            assertTrue(line, internal.contains(line));
        }

        // Asks for a domain, shows the lookup result in a dialog, and dismisses the "Loading"
        // progress dialog.
        dial("*#05*5#");
        AlertDialog enter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Domain", shadowOf(enter).getTitle().toString());
        ((EditText) shadowOf(enter).getView()).setText("auth1.localhost");
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> dialog().startsWith("Google DNS Auth Domain Response|"));
        assertEquals("Loading", shadowOf(main.progressDialog).getTitle().toString());
        assertFalse(main.progressDialog.isShowing());

        // With the hot key off, a code that showed a dialog before now shows none.
        dial("*#000770#");
        assertEquals("Hot key Disabled", ShadowToast.getTextOfLatestToast());
        dial("*#00*1#");
        assertNull(dialog());
    }
}
