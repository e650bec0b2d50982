package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    static final String HOME_APP = "com.example.home,com.example.home.Home,Home";

    @Before
    public void coverInWindow() {
        prefs("SETTING_PREF").edit().putBoolean("OVERVIEW_SW_PREF", false).commit();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeTapWithoutHomeListOpensHomeListSetup() {
        startMain(homeIntent());
        Intent next = nextActivity();
        assertEquals(AppListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("HOMELIST_PREF", next.getStringExtra("SETTING_TYPE"));
    }

    @Test
    public void homeTapShowsNoIconWhenOffThenLaunchesHomeApp() throws Exception {
        putList("HOMELIST_PREF", 0, HOME_APP);
        prefs("HOMELIST_PREF").edit().putBoolean("HOME_ICON_PREF", false).commit();
        startMain(homeIntent());
        assertEquals("", coverTitle(main));
        waitFor(() -> main.get().isFinishing());
        Intent launched = nextActivity();
        assertEquals("com.example.home.Home", launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS) != 0);
    }

    @Test
    public void furtherHomeTapsStepThroughHomeListThenClose() throws Exception {
        // Overlay switched on but not allowed: the cover is drawn in the activity's own window.
        prefs("SETTING_PREF").edit().putBoolean("OVERVIEW_SW_PREF", true).commit();
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        putList("HOMELIST_PREF", 60000, HOME_APP);
        putList("APPLIST_HOME_PREF", 60000, "a.b,a.b.A,First", "c.d,c.d.C,Second");
        startMain(homeIntent());
        assertEquals(app.getString(R.string.systemalert_not_help_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("Home", coverTitle(main));
        tapAgain(main, homeIntent());
        assertEquals("First", coverTitle(main));
        tapAgain(main, homeIntent());
        assertEquals("Second", coverTitle(main));
        tapAgain(main, homeIntent());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void launcherIconStepsThroughItsList() throws Exception {
        putList("APPLIST_PREF", 60000, "a.b,a.b.A,First", "c.d,c.d.C,Second");
        startMain(launcherIntent());
        assertEquals("First", coverTitle(main));
        tapAgain(main, launcherIntent());
        assertEquals("Second", coverTitle(main));
    }

    @Test
    public void backWhileCoverShowsUsesBackList() {
        putList("HOMELIST_PREF", 60000, HOME_APP);
        putList("APPLIST_BACK_PREF", 60000, "a.b,a.b.A,Back one");
        startMain(homeIntent());
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Back one", coverTitle(main));
    }

    @Test
    public void keyIntentOpensThatKeysListAndTheSameKeyStepsOn() throws Exception {
        prefs("SETTING_KEY_PREF").edit().putInt("LONGPRESSWAIT_TIME_PREF", 0).putInt("DELAY_TIME_PREF", 60000).commit();
        putList("APPLIST_KEY_A", 0, "a.b,a.b.A,First", "c.d,c.d.C,Second");
        startMain(new Intent(launcherIntent()).putExtra("SETTING_TYPE", "KEY").putExtra("KEYCODE", KeyEvent.KEYCODE_A));
        assertEquals("First", coverTitle(main));
        Thread.sleep(5);
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("Second", coverTitle(main));
    }

    /** Starts the launcher icon on a one-entry list and waits for its launch. */
    private void launchEntry(String entry) throws Exception {
        putList("APPLIST_PREF", 0, entry);
        startMain(launcherIntent());
        waitFor(() -> main.get().isFinishing());
    }

    @Test
    public void shortcutAndKeyEntriesLaunch() throws Exception {
        String icon = multilauncherCommon.bitmapToString(multilauncherCommon.drawableToBitmap(
                app.getResources().getDrawable(R.drawable.keytop)));
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/x"));
        launchEntry("," + ",Web," + icon + "," + shortcut.toUri(0));
        Intent launched = nextActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("http://example.com/x", launched.getDataString());

        launchEntry("KeyEvent2 0001 001e 00000001,,Key," + icon);
        Intent swap = nextService(MyService.class);
        while (!"SWAP_KEY".equals(swap.getStringExtra("SERVICE_STATUS"))) swap = nextService(MyService.class);
        assertEquals("KeyEvent2 0001 001e 00000001", swap.getStringExtra("KEYEVENT"));
    }

    @Test
    public void failedHomeLaunchShowsErrorAndOpensHomeListSetup() throws Exception {
        shadowOf(app).checkActivities(true);
        putList("HOMELIST_PREF", 0, "com.example.missing,com.example.missing.Home,Missing");
        startMain(homeIntent());
        waitFor(() -> main.get().isFinishing());
        assertEquals(app.getString(R.string.launch_err_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(AppListActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    private static List<View> overlays(MyService service) {
        List<View> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(v);
        }
        return views;
    }

    @Test
    public void overlayCoverIsAddedFilledAndRemovedByMyService() {
        prefs("SETTING_PREF").edit().putBoolean("OVERVIEW_SW_PREF", true).commit();
        putList("HOMELIST_PREF", 60000, HOME_APP);
        putList("APPLIST_HOME_PREF", 0);
        startMain(homeIntent());
        MyService service = runMyService(null);
        List<View> views = overlays(service);
        assertEquals(1, views.size());
        assertEquals("Home", ((TextView) views.get(0).findViewById(R.id.launcher_title)).getText().toString());

        main.pause();
        runMyService(service);
        assertEquals(0, overlays(service).size());
    }

    @Test
    public void homeAppInFrontBeforeIsRelaunchedByMyService() {
        putList("HOMELIST_PREF", 60000, HOME_APP);
        putList("APPLIST_HOME_PREF", 0);
        prefs("SETTING_PREF").edit().putString("PREF_PRE_ACTIVITY", "com.example.home.Home").commit();
        startMain(homeIntent()).pause();
        runMyService(null);
        Intent launched = nextActivity();
        assertEquals("com.example.home.Home", launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void after200UsesMyServicePostsTheRatingReminder() {
        prefs("SETTING_PREF").edit().putInt("COUNT_PREF", 200).commit();
        startMain(launcherIntent()).pause();
        assertEquals(201, prefs("SETTING_PREF").getInt("COUNT_PREF", 0));
        runMyService(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        PendingIntent open = shadowOf(nm).getNotification(2).contentIntent;
        assertEquals(MainSettingActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
