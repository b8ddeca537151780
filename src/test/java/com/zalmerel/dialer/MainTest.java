/*
 * Checks the app's start path under Robolectric by acting as a user would and reading the results
 * back through shadows. Each test takes its starting state from TestApp (an app with or without a
 * saved profile, a started Main) and from statics and preferences in DialerManager,
 * PhoneStateReceiver and Preferences, which carry over between the steps of a test. The private
 * helpers turn actions into real view events, a touch dispatched to a tab indicator or a click on
 * a visible dialog button, then call TestApp.idle so posted work finishes before the next
 * assertion. Dialogs and started activities are read from Robolectric's latest-dialog and
 * next-started-activity records, so the order of reads matters.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.goldlite.dialer.R;
import com.zalmerel.dialer.fragment.ContactsFragment;
import com.zalmerel.dialer.fragment.DialerFragment;
import com.zalmerel.dialer.fragment.HistoryFragment;
import com.zalmerel.dialer.fragment.MoreFragment;
import com.zalmerel.dialer.fragment.SettingsFragment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewGroup;

// The start behind the launcher: permissions, Main's tabs, back/exit, update notice, crash record.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainTest.RealTabHost.class, MainTest.RealTabSpec.class})
public class MainTest {
    // Robolectric's stock TabHost shadow never puts the tab indicators in the TabWidget; these run the real TabHost.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    // A shadow with no methods of its own, so calls on a spec reach the real TabSpec code,
    // matching the real TabHost above.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    // The store page that assertMarketOpened expects as the data of the started VIEW intent, from
    // both the update dialog and the Settings button.
    private static final String MARKET = "market://details?id=com.goldlite.dialer";

    @Test
    public void permissionsAskedThenGrantStartsMainAndRefusalClosesApp() {
        // Setting up the activity makes it ask at once, with request code 101 and the full
        // PermissionHelper list, which Robolectric records as a started ACTION_REQUEST_PERMISSIONS
        // activity.
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(granted).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(PermissionHelper.requiredPermissions), Arrays.asList(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(granted).getNextStartedActivity().getAction());
        // Results of 0 are PackageManager.PERMISSION_GRANTED; with all granted the activity starts
        // Main and finishes itself.
        granted.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {0, 0, 0, 0, 0});
        assertEquals(Main.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());

        String[] perms = PermissionHelper.requiredPermissions;
        PermissionActivity refused = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Drains the request's intent so the assertNull below sees only what the refusal path
        // starts.
        shadowOf(refused).getNextStartedActivity();
        // With a rationale flagged for the first permission, denying it (-1, PERMISSION_DENIED)
        // gives the plain denied message; denying the second, which has no rationale flag, gives
        // the permanent one.
        shadowOf(refused.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        refused.onRequestPermissionsResult(101, perms, new int[] {-1, 0, 0, 0, 0});
        assertEquals(refused.getString(R.string.permission_denied), shownMessage());
        refused.onRequestPermissionsResult(101, perms, new int[] {0, -1, 0, 0, 0});
        assertEquals(refused.getString(R.string.permission_denied_permanently), shownMessage());
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(refused.getString(R.string.alert_error), shadowOf(error).getTitle().toString());
        // Confirming the error dialog finishes the activity without starting Main and kills the
        // app's own process.
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tabsOpenTheirFragmentsAndWaitForAProfile() throws Exception {
        // With no saved profile Main opens on Settings, and a tap on History leaves it there.
        Main main = TestApp.startMain();
        assertEquals("Settings", main.tabHost.getCurrentTabTag());
        assertTrue(shown(main) instanceof SettingsFragment);
        touch(main, 0);
        assertEquals("Settings", main.tabHost.getCurrentTabTag());

        // Once a profile exists every tab opens; the array is indexed by tab position, so tab 1 is
        // Settings and tab 2 is Dialer.
        TestApp.saveProfile();
        Class<?>[] fragments = {HistoryFragment.class, SettingsFragment.class, DialerFragment.class,
                ContactsFragment.class, MoreFragment.class};
        // Starts away from Settings, which is already current, and ends on it, so every touch is a
        // real switch: Settings, 0, 2, 3, 4, 1.
        for (int tab : new int[] {0, 2, 3, 4, 1}) {
            touch(main, tab);
            assertEquals(tab, main.tabHost.getCurrentTab());
            assertEquals(fragments[tab], shown(main).getClass());
        }

        // A Main started after the profile is saved opens on Dialer instead of Settings.
        main = TestApp.startMain();
        assertEquals("Dialer", main.tabHost.getCurrentTabTag());
        assertTrue(shown(main) instanceof DialerFragment);
    }

    @Test
    public void backReturnsToDialerAndYesOnTheDialerExits() throws Exception {
        // Back acts in two ways: with no profile, or on the Dialer tab, it asks to exit; on
        // another tab with a profile it goes to Dialer.
        Application app = TestApp.app();
        Main main = TestApp.startMain();
        // No profile yet: back asks straight away, and No keeps Main on Settings.
        main.onBackPressed();
        assertEquals("Want to exit?", shownMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Settings", main.tabHost.getCurrentTabTag());

        TestApp.saveProfile();
        // Clears the earlier dialog so the assertNull below proves back asked nothing.
        ShadowAlertDialog.reset();
        main.onBackPressed();
        assertEquals("Dialer", main.tabHost.getCurrentTabTag());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // From Contacts (tab 3) back also lands on Dialer.
        touch(main, 3);
        main.onBackPressed();
        assertEquals("Dialer", main.tabHost.getCurrentTabTag());

        main.onBackPressed();
        assertEquals("Want to exit?", shownMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // Sets each value the exit clears, so every assertion after Yes shows a real reset: two
        // addresses, custom operator codes through the hidden code, and a live dialer.
        Preferences.putString(app, "auth_ip_1", "10.0.0.1");
        Preferences.putString(app, "dns_ip_custom", "10.0.0.2");
        assertTrue(Main.parseMccMnc("*#06*1*410*06#"));
        assertNotNull(PhoneStateReceiver.getDialer());
        main.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Exit writes empty strings rather than removing the keys, since a missing key would
        // return the null default here.
        assertEquals("", Preferences.getString(app, "auth_ip_1", null));
        assertEquals("", Preferences.getString(app, "dns_ip_custom", null));
        // Custom codes fall back to "0" and are switched off, the receiver's dialer is dropped,
        // and CksTabService is stopped before Main finishes.
        assertEquals("0", DialerManager.customMcc);
        assertEquals("0", DialerManager.customMnc);
        assertFalse(DialerManager.useCustomMccMnc);
        assertNull(PhoneStateReceiver.dialer);
        assertEquals(CksTabService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateNoticeLeadsToMarketAndMarksSettings() throws Exception {
        TestApp.saveProfile();
        Main main = TestApp.startMain();
        assertEquals(R.drawable.tab_setting, settingsIcon(main));
        // Text that is not a version number must not bring up the dialog; six seconds of looper
        // time gives anything the task posts the chance to run first.
        main.new StoreVersionTask().onPostExecute("Varies with device");   // the store's text: no version
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Yes on the notice opens the store page and records 11.0 as the last version seen.
        main.showUpdateDialog("11.0");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Update Available", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertMarketOpened(main);
        assertEquals("11.0", Preferences.getString(main, "lastdialerversionupdate", null));

        // setupTabs is private; running it again lets the Settings icon reflect the stored 11.0,
        // which is newer than 10.8.1.
        Method setupTabs = Main.class.getDeclaredMethod("setupTabs");
        setupTabs.setAccessible(true);
        setupTabs.invoke(main);
        TestApp.idle();
        assertEquals(R.drawable.tab_settings_new_update, settingsIcon(main));
        touch(main, 1);
        // The Settings fragment shows its own update button, which opens the same store page.
        View updateNow = shown(main).getView().findViewById(R.id.update_now_settings);
        assertEquals(View.VISIBLE, updateNow.getVisibility());
        updateNow.performClick();
        assertMarketOpened(main);

        // No also records the version, and opens nothing.
        main.showUpdateDialog("11.1");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("11.1", Preferences.getString(main, "lastdialerversionupdate", null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void crashHandlerStoresTheStackTrace() {
        Application app = TestApp.app();
        // Calls the installed default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String stored = Preferences.getString(app, "bug_details", "");
        // The trace is stored on one line with line breaks replaced by @@, so the exception line
        // is followed by @@ and the first tab-indented frame in this class.
        assertTrue(stored, stored.startsWith("java.lang.IllegalStateException: boom@@\tat com.zalmerel.dialer.MainTest."));
        assertFalse(stored.contains("\n"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // The rules the start rests on: the hidden MCC/MNC code, and the update checks against version 10.8.1.
    @Test
    public void operatorCodeAndVersionRules() {
        Application app = TestApp.app();
        // The operator codes are static, so they are reset first to start from no custom codes.
        Main.resetOperatorCodes();
        // The full form *#06*1*MCC*MNC# is accepted; a missing MNC or the bare *#06# return false
        // and leave custom codes off.
        assertFalse(Main.parseMccMnc("*#06*1*410#"));
        assertFalse(Main.parseMccMnc("*#06#"));
        assertFalse(DialerManager.useCustomMccMnc);
        assertTrue(Main.parseMccMnc("*#06*1*410*06#"));
        assertEquals("410", DialerManager.customMcc);
        // The MNC is kept as the string typed, so its leading zero stays.
        assertEquals("06", DialerManager.customMnc);
        assertTrue(DialerManager.useCustomMccMnc);

        // No stored version means no update, and none of the versions stored in the loop reports
        // one either.
        assertFalse(PrefKeys.isDialerUpdateAvailable(app));
        for (String older : new String[] {"10.8", "10.8.9", "9.9", "10"}) {
            Preferences.putString(app, "lastdialerversionupdate", older);
            assertFalse(older, PrefKeys.isDialerUpdateAvailable(app));
        }
        // 10.9 counts as newer; isDialerUpdateRequired(app, v) is false for the stored version
        // itself, true for 11.0 above it, and true for any version once the stored value is empty.
        Preferences.putString(app, "lastdialerversionupdate", "10.9");
        assertTrue(PrefKeys.isDialerUpdateAvailable(app));
        assertFalse(PrefKeys.isDialerUpdateRequired(app, "10.9"));
        assertTrue(PrefKeys.isDialerUpdateRequired(app, "11.0"));
        Preferences.putString(app, "lastdialerversionupdate", "");
        assertTrue(PrefKeys.isDialerUpdateRequired(app, "10.9"));
    }

    private static String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // A user can only press a button the dialog shows.
    private static void click(android.app.Dialog dialog, int which) {
        View button = ((AlertDialog) dialog).getButton(which);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TestApp.idle();
    }

    // Requires the fragment in tabcontent to be visible and its view attached directly under
    // tabcontent, so one added but not shown fails.
    private static Fragment shown(Main main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(fragment.isVisible());
        assertEquals(main.findViewById(android.R.id.tabcontent), fragment.getView().getParent());
        return fragment;
    }

    // A finger's tap on a tab's indicator: down then up.
    private static void touch(Main main, int tab) {
        View indicator = main.tabHost.getTabWidget().getChildTabViewAt(tab);
        // Both events share one time and fall at (1, 1) in the indicator's coordinates, so they
        // form a tap; going through dispatchTouchEvent rather than setCurrentTab runs whatever
        // listeners Main set on the indicator.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            indicator.dispatchTouchEvent(event);
            event.recycle();
        }
        TestApp.idle();
    }

    private static int settingsIcon(Main main) {
        // Tab 1 is Settings; the icon is identified by the drawable resource it was created from.
        ImageView icon = main.tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void assertMarketOpened(Main main) {
        // Takes the next started activity off the record, so each call checks a newly started one.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
    }
}
