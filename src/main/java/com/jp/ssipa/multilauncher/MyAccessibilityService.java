package com.jp.ssipa.multilauncher;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.io.File;

/**
 * Turns keyboard keys into key-list launches of MainActivity, remembers the app in front for the
 * end of a list, and runs the ScreenLock / ScreenCapture entries.
 */
public class MyAccessibilityService extends AccessibilityService {

    /**
     * The key toast; MyService's TOAST_CANCEL cancels it.
     */
    static Toast key_toast = null;

    private boolean own_front = false;
    private long counted_down_time = -1;

    // SETTING_KEY_PREF, with the defaults KeySettingActivity uses
    private boolean key_mode_normal = true;
    private boolean ctl_down_check = false;
    private boolean sft_down_check = false;
    private boolean alt_down_check = false;
    private boolean rcv_key_vibrate_check = true;
    private boolean rcv_key_toast_check = true;
    private int key_longpress_timer = 300;
    private int rcv_key_vibrate_time = 200;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadSettings();
    }

    private void loadSettings() {
        SharedPreferences pref = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
        key_mode_normal = pref.getBoolean("KEY_MODE_NORM_PREF", true);
        ctl_down_check = pref.getBoolean("CTL_DOWN_PREF", false);
        sft_down_check = pref.getBoolean("SFT_DOWN_PREF", false);
        alt_down_check = pref.getBoolean("ALT_DOWN_PREF", false);
        rcv_key_vibrate_check = pref.getBoolean("RCVKEY_VIBRATE_PREF", true);
        rcv_key_vibrate_time = pref.getInt("RCVKEY_VIBRATE_TIME_PREF", 200);
        rcv_key_toast_check = pref.getBoolean("RCVKEY_TOAST_PREF", true);
        key_longpress_timer = pref.getInt("LONGPRESS_TIME_PREF", 300);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) intent = new Intent();
        if (intent.hasExtra("SCRLOCK")) {
            if (getSharedPreferences("SETTING_PREF", MODE_PRIVATE).getBoolean("PREF_PRE_LOCK_SW", false)) {
                Intent pre = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("PACKAGE_NAME"));
                if (pre != null) {
                    pre.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(pre);
                }
            }
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } else if (intent.hasExtra("SCRCAPTURE")) {
            performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
        } else if (intent.hasExtra("onDestroy")) {
            own_front = false;
        } else {
            loadSettings();
        }
        return START_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getClassName() == null || event.getPackageName() == null) return;
        String class_name = event.getClassName().toString();
        String package_name = event.getPackageName().toString();

        if (class_name.equals(multilauncherCommon.CLASS_OWN) || class_name.equals(multilauncherCommon.CLASS_HOME)) {
            own_front = true;
        } else if (class_name.equals(multilauncherCommon.CLASS_OVERVIEW) || isActivity(package_name, class_name)) {
            own_front = false;
            SharedPreferences.Editor editor = getSharedPreferences("SETTING_PREF", MODE_PRIVATE).edit();
            editor.putString("PREF_PRE_ACTIVITY", class_name);
            editor.putString("PREF_PRE_PACKAGE", package_name);
            editor.commit();
        }
    }

    private boolean isActivity(String package_name, String class_name) {
        try {
            getPackageManager().getActivityInfo(new ComponentName(package_name, class_name), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int index = multilauncherCommon.keyCode2keyList(event.getKeyCode());
        if (index < 0) return false;

        // The rest of a press that launched stays with that launch.
        if (event.getDownTime() == counted_down_time) return key_mode_normal;

        // MainActivity in front: the key's own list mode; 2 (not multi) swallows the key.
        if (own_front) {
            String[] keypref = getResources().getStringArray(R.array.label_keypref_list);
            return getSharedPreferences(keypref[index], MODE_PRIVATE).getInt("KEYS_MODE_PREF", 0) == 2;
        }

        if ((ctl_down_check && !event.isCtrlPressed()) || (sft_down_check && !event.isShiftPressed())
                || (alt_down_check && !event.isAltPressed())
                || event.getEventTime() - event.getDownTime() < key_longpress_timer) {
            return false;
        }
        counted_down_time = event.getDownTime();

        if (rcv_key_vibrate_check) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(rcv_key_vibrate_time);
        }
        if (rcv_key_toast_check) {
            if (key_toast != null) key_toast.cancel();
            key_toast = Toast.makeText(this, getResources().getStringArray(R.array.label_key_list)[index], Toast.LENGTH_SHORT);
            key_toast.show();
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SETTING_TYPE", "KEY");
        intent.putExtra("KEYCODE", event.getKeyCode());
        startActivity(intent);

        if (key_mode_normal) return true;

        // The key goes on to the app: erase what it typed with the DEL events of multilauncher_bs.
        final File bs = new File(getFilesDir(), "multilauncher_bs");
        if (bs.exists() && multilauncherCommon.isRoot()) {
            final String event_id = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE).getString("KEYEVENT_ID_PREF", "?");
            new Thread(new Runnable() {
                public void run() {
                    MyService.runSu("cat " + bs.getPath() + " >> /dev/input/event" + event_id + "\n");
                }
            }).start();
        }
        return false;
    }

    @Override
    public void onInterrupt() {
    }
}
