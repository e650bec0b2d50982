package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app, its lists and settings, and the activities and services started
 * through the intents that Android would hand them.
 */
abstract class AppTestBase {

    static final String PKG = "com.jp.ssipa.multilauncher";
    Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** Writes a list: entries under "1".. (under "0" for HOMELIST_PREF), with its delay. */
    void putList(String name, int delay, String... entries) {
        SharedPreferences.Editor ed = prefs(name).edit().putInt("DELAY_TIME_PREF", delay);
        int first = name.equals("HOMELIST_PREF") ? 0 : 1;
        for (int i = 0; i < entries.length; i++) ed.putString(Integer.toString(first + i), entries[i]);
        ed.putInt("APPS_NUM_PREF", first + entries.length - 1).commit();
    }

    /** An installed app with a launcher activity (and a home activity when home is true). */
    void install(String pkg, String activity, boolean home) {
        ComponentName cn = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
        if (home) filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** Lists MyAccessibilityService among the running services, as Android does once it is on. */
    void accessibilityOn() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyAccessibilityService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    /** The intent that HOME resolves to: the manifest's MainActivityHome alias. */
    Intent homeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(PKG);
        ComponentName cn = home.resolveActivity(app.getPackageManager());
        return home.setComponent(cn);
    }

    Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(PKG).setClassName(PKG, MainActivity.class.getName());
    }

    ActivityController<MainActivity> startMain(Intent intent) {
        // MainActivity keeps its last resume time in a static: this is a new start, not a quick tap.
        ReflectionHelpers.setStaticField(MainActivity.class, "t_pre", 0L);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main;
    }

    ActivityController<MainActivity> main;

    @After
    public void stopTimer() {
        // A cover's launch timer left waiting must not fire into the next test.
        if (main != null && main.get().timer != null) main.get().timer.cancel();
    }

    static String coverTitle(ActivityController<MainActivity> main) {
        return ((TextView) main.get().findViewById(R.id.launcher_title)).getText().toString();
    }

    /** A second tap on a singleTask activity: onPause, onNewIntent, onResume. */
    static void tapAgain(ActivityController<MainActivity> main, Intent intent) throws InterruptedException {
        Thread.sleep(120);
        main.pause().newIntent(intent).resume();
    }

    /** The next service start of that class, skipping others. */
    Intent nextService(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Runs every start of MyService so far, in order, in one service instance. */
    MyService runMyService(MyService service) {
        if (service == null) service = Robolectric.buildService(MyService.class).create().get();
        Intent intent;
        while ((intent = nextService(MyService.class)) != null) service.onStartCommand(intent, 0, 1);
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (timers, su), running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
