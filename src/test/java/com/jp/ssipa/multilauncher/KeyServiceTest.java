package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyServiceTest extends AppTestBase {

    MyAccessibilityService service;

    @Before
    public void connect() {
        prefs("SETTING_PREF").edit().putBoolean("OVERVIEW_SW_PREF", false).commit();
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    private void settings(boolean ctl, int longpress, boolean normal) {
        prefs("SETTING_KEY_PREF").edit().putBoolean("CTL_DOWN_PREF", ctl).putInt("LONGPRESS_TIME_PREF", longpress)
                .putBoolean("KEY_MODE_NORM_PREF", normal).commit();
        service.onServiceConnected();
    }

    /** A press of that key, held for that long, with that meta state. */
    private boolean press(int keyCode, long down, long held, int meta) {
        return service.onKeyEvent(new KeyEvent(down, down + held, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
    }

    private void window(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void keyPressLaunchesItsListWithVibrationAndToast() {
        putList("APPLIST_KEY_A", 0, "a.b,a.b.A,First");
        service.onServiceConnected();
        assertTrue(press(KeyEvent.KEYCODE_A, 1000, 300, 0));
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("A", ShadowToast.getTextOfLatestToast());

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("KEY", launch.getStringExtra("SETTING_TYPE"));
        prefs("SETTING_KEY_PREF").edit().putInt("DELAY_TIME_PREF", 60000).commit();
        startMain(launch);
        assertEquals("First", coverTitle(main));
        // MainActivity's TOAST_CANCEL reaches MyService, which cancels the key toast.
        runMyService(null);
        assertTrue(shadowOf(MyAccessibilityService.key_toast).isCancelled());
    }

    @Test
    public void modifierLongPressAndOncePerPressRules() {
        settings(true, 500, true);
        assertFalse(press(KeyEvent.KEYCODE_1, 1000, 600, 0));
        assertFalse(press(KeyEvent.KEYCODE_1, 2000, 100, KeyEvent.META_CTRL_ON));
        assertFalse(press(KeyEvent.KEYCODE_F1, 3000, 600, KeyEvent.META_CTRL_ON));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(press(KeyEvent.KEYCODE_1, 4000, 600, KeyEvent.META_CTRL_ON));
        assertEquals(KeyEvent.KEYCODE_1, shadowOf(app).getNextStartedActivity().getIntExtra("KEYCODE", -1));
        assertTrue(press(KeyEvent.KEYCODE_1, 4000, 900, KeyEvent.META_CTRL_ON));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The other key mode launches too, but lets the key go on to the app.
        settings(false, 0, false);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP, 5000, 0, 0));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, shadowOf(app).getNextStartedActivity().getIntExtra("KEYCODE", -1));
    }

    @Test
    public void keyListModeDecidesWhileMainActivityIsInFront() {
        settings(false, 0, true);
        prefs("APPLIST_KEY_COMMA").edit().putInt("KEYS_MODE_PREF", 2).commit();
        window(PKG, multilauncherCommon.CLASS_HOME);
        assertTrue(press(KeyEvent.KEYCODE_COMMA, 1000, 0, 0));
        assertFalse(press(KeyEvent.KEYCODE_PERIOD, 2000, 0, 0));
        assertNull(shadowOf(app).getNextStartedActivity());

        service.onStartCommand(new Intent(app, MyAccessibilityService.class).putExtra("onDestroy", "onDestroy"), 0, 1);
        assertTrue(press(KeyEvent.KEYCODE_PERIOD, 3000, 0, 0));
        assertEquals(KeyEvent.KEYCODE_PERIOD, shadowOf(app).getNextStartedActivity().getIntExtra("KEYCODE", -1));
    }

    @Test
    public void previousAppIsRecordedAndReturnedToAtTheEndOfAList() {
        install("com.example.app", "com.example.app.Main", false);
        window("com.example.app", "com.example.app.Main");
        window("com.example.app", "android.widget.FrameLayout");
        assertEquals("com.example.app.Main", prefs("SETTING_PREF").getString("PREF_PRE_ACTIVITY", ""));
        window("com.android.systemui", multilauncherCommon.CLASS_OVERVIEW);
        assertEquals(multilauncherCommon.CLASS_OVERVIEW, prefs("SETTING_PREF").getString("PREF_PRE_ACTIVITY", ""));
        window("com.example.app", "com.example.app.Main");

        prefs("SETTING_PREF").edit().putBoolean("PRE_ACTIVITY_SW_PREF", true).commit();
        startMain(launcherIntent());
        assertTrue(main.get().isFinishing());
        assertEquals("com.example.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void screenLockAndCaptureEntriesRunTheirGlobalActions() throws Exception {
        accessibilityOn();
        install("com.example.app", "com.example.app.Main", false);
        prefs("SETTING_PREF").edit().putBoolean("PREF_PRE_LOCK_SW", true).putString("PREF_PRE_PACKAGE", "com.example.app").commit();
        for (String cmd : new String[] {"SCRLOCK", "SCRCAPTURE"}) {
            putList("APPLIST_PREF", 0, "com.jp.ssipa.multilauncher_" + cmd + "," + cmd + "," + cmd);
            startMain(launcherIntent());
            waitFor(() -> main.get().isFinishing());
            Intent intent = nextService(MyAccessibilityService.class);
            assertEquals(cmd, intent.getStringExtra(cmd));
            service.onStartCommand(intent, 0, 1);
        }
        assertEquals("com.example.app", shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void screenLockEntryWithTheServiceOffSaysSo() throws Exception {
        putList("APPLIST_PREF", 0, "com.jp.ssipa.multilauncher_SCRLOCK,SCRLOCK,SCRLOCK");
        startMain(launcherIntent());
        waitFor(() -> main.get().isFinishing());
        assertEquals(app.getString(R.string.accessibility_not_btn_title), ShadowToast.getTextOfLatestToast());
        assertNull(nextService(MyAccessibilityService.class));
    }
}
