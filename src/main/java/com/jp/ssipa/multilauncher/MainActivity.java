/*
 * Runs as a short-lived launcher step. Each time it resumes it picks a preference list (home list,
 * app list, or a list mapped to a hardware key), takes the entry at position run_count, and shows
 * that entry's icon and title as a cover, either in this window or through a MyService overlay. It
 * then schedules a Timer_set that, after a delay, launches the app or shortcut, passes a key or
 * text entry to MyService, or runs an internal command through MyAccessibilityService, and then
 * finishes the activity. Static fields carry run_count, the last resume time t_pre and the
 * settings loaded in onCreate across instances. onCreate must run before any key or resume
 * handling, because it fills label_keypref_list and the timers. onPause handles home-tap trapping
 * and a usage counter.
 */
package com.jp.ssipa.multilauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    /**
     * True when the activity was started through the MainActivityHome component name. It makes
     * onResume use APPLIST_HOME_PREF, lets onKeyDown skip the long-press wait, and enables the
     * home-tap handling in onPause.
     */
    private static boolean home_sw = false;

    /**
     * Position of the entry being launched in the current list. view_update increments it before
     * reading, so -1 leads to entry "0" and 0 leads to entry "1". It is set to -1 when a list runs
     * out and in onDestroy. After an internal command it is set to 999, so the next view_update
     * normally runs past the list size and takes the finish branch.
     */
    private  static int run_count=-1;
    /**
     * When true, MyService draws the cover as an overlay instead of this window. onCreate
     * recomputes it from OVERVIEW_SW_PREF and the overlay permission.
     */
    private static boolean overview_sw = multilauncherCommon.isOREO;
    /**
     * When a list runs out on Lollipop or later, this selects a return to the previous app before
     * finishing.
     */
    private static boolean pre_activity_sw = multilauncherCommon.isLOLLIPOP && !multilauncherCommon.isOREO;
    /**
     * Holds the last toast from toastDisplay, so a new message can cancel the one still showing.
     */
    private static Toast stoast = null;
    private static boolean rcv_key_toast_check = false;
    /**
     * Both timers are in milliseconds. The long-press wait gates onKeyDown and is added to the
     * first key-list delay; key_delay_timer is the launch delay for APPLIST_KEY lists.
     */
    private static int key_longpresswait_timer = 300;
    private static int key_delay_timer = 1000;
    /**
     * Time of the last resume that got past the 100 ms debounce. onKeyDown, onResume and onPause
     * each measure elapsed time from it.
     */
    private static long t_pre = 0;
    /**
     * Preference file names, indexed by the position that keyCode2keyList returns for a key code.
     */
    private static String[] label_keypref_list;
    /**
     * SETTING_TYPE of the current request. "CLEAR_MODE" makes onPause only remove the overlay. It
     * is also set before AppListActivity opens so the pause that follows does the same.
     */
    private static String setting_type = "";
    private static String pre_activity="";
    private static String pre_packagename="";
    /**
     * Static, so the "BOOT" command in onDestroy is sent only on the first destroy with the
     * overlay on in this process.
     */
    private static boolean  isBOOT = true;

    /**
     * A key is handled here on a home start, with root, or once more than key_longpresswait_timer
     * ms have passed since t_pre. Example: with t_pre 1000 and a wait of 300, a key at 1200 goes
     * to super, while one at 1400 opens its mapped list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        long t = System.currentTimeMillis();

        if (home_sw || multilauncherCommon.isRoot() || (t - t_pre) > key_longpresswait_timer) {

            multilauncherCommon.dgLog("MainA.onKeyDown on MainActivity KeyCode=" + keyCode);

            // Mapped keys return without calling super, so the default key handling does not run
            // for them.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                view_update("APPLIST_BACK_PREF");
               return false;
            } else {
                // A result of -1 means the key has no mapped list, so it falls through to the
                // default handling.
                int code_index = multilauncherCommon.keyCode2keyList(keyCode);
                if (-1 < code_index) {
                    view_update(label_keypref_list[code_index]);
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the settings into statics before the first onResume, which reads them. It then
     * classifies the launch as a home tap or a normal start.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        multilauncherCommon.dgLog("MainA.onCreate");

        if (multilauncherCommon.isLOLLIPOP) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        }

        SharedPreferences pref_setting = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
        pre_activity = pref_setting.getString("PREF_PRE_ACTIVITY", "");
        pre_packagename =pref_setting.getString("PREF_PRE_PACKAGE", "");
        // The overlay is used only if it is enabled and the overlay permission is granted; without
        // the permission, isSystemAlertWindowAllowed shows a toast and the overlay stays off.
        if (pref_setting.getBoolean("OVERVIEW_SW_PREF", multilauncherCommon.isOREO )) {
            overview_sw = isSystemAlertWindowAllowed();
        } else {
            overview_sw = false;
        }
        pre_activity_sw = pref_setting.getBoolean("PRE_ACTIVITY_SW_PREF",
            multilauncherCommon.isLOLLIPOP && !multilauncherCommon.isOREO );

        SharedPreferences key_setting = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
        rcv_key_toast_check = key_setting.getBoolean("RCVKEY_TOAST_PREF", true);
        key_longpresswait_timer = key_setting.getInt("LONGPRESSWAIT_TIME_PREF", 300);
        key_delay_timer = key_setting.getInt("DELAY_TIME_PREF", 1000);

        label_keypref_list = getResources().getStringArray(R.array.label_keypref_list);

        // KeyEVENT check and cancel RCVKEY_TOAST_PREF
        if(rcv_key_toast_check) {
            Intent service_startintent = new Intent(this, MyService.class);
            service_startintent.putExtra("SERVICE_STATUS", "TOAST_CANCEL");
            // On Oreo and later every MyService command goes through startForegroundService; older
            // releases use startService.
            if (multilauncherCommon.isOREO) {
                startForegroundService(service_startintent);
            } else {
                startService(service_startintent);
            }
        }

        // check HOME tap
        if (getIntent().getComponent().getClassName().equals("com.jp.ssipa.multilauncher.MainActivityHome")) {
            home_sw = true;
            run_count = -1;
            multilauncherCommon.dgLog("MainA.onCreate HOME tap");
        } else {
            home_sw = false;
            run_count = 0;
            multilauncherCommon.dgLog("MainA.onCreate Not HOME tap");
        }
    }

    /**
     * Chooses which list view_update advances through. A CLEAR_MODE request finishes at once, and
     * a KEY request carries the key code of the list to use.
     */
    @Override
    protected void onResume(){

        super.onResume();
        multilauncherCommon.dgLog("MainA.onResume run_count=" + run_count);

        int keyCode=-1;

        if (getIntent().getStringExtra("SETTING_TYPE") != null) {
            setting_type=getIntent().getStringExtra("SETTING_TYPE");

            if (setting_type.equals("CLEAR_MODE")) {
                multilauncherCommon.dgLog("MainA.onResume CLEAR MODE");
                finish();
                return;

            } else if (setting_type.equals("KEY")) {
                keyCode = getIntent().getIntExtra("KEYCODE", -1);
                multilauncherCommon.dgLog("MainA.onResume KEYCODE=" + keyCode);
            }
        }
        long t = System.currentTimeMillis();
        // A resume within 100 ms of the last accepted one, while the sequence has not moved past
        // its first entry, is ignored. t_pre is left unchanged in that case.
        if (((t - t_pre) < 100) && (run_count < 1)) {
            multilauncherCommon.dgLog("MainA.onResume  tap < 100ms");
            return;
        }
        t_pre = t;
        setting_type="";


        // HOME action start
        if (run_count == -1 || (!home_sw && run_count == 0)) {

            multilauncherCommon.dgLog("MainA.onResume HOME start");

            if (overview_sw) {

                Intent service_startintent = new Intent(this, MyService.class);
                service_startintent.putExtra("SERVICE_STATUS", "ADD_VIEW");

                if (multilauncherCommon.isOREO) {
                    startForegroundService(service_startintent);
                } else {
                    startService(service_startintent);
                }
            }
        }

        // Order of choice: a fresh home start uses the home list, a home tap uses the home app
        // list, a start without a key uses the plain app list, and otherwise the key's mapped list
        // is used.
        if (run_count < 0) {
            view_update("HOMELIST_PREF");

        } else if (home_sw) {
            multilauncherCommon.dgLog("MainA.onResume HOME tap app start");
            view_update("APPLIST_HOME_PREF");

        } else if (keyCode == -1) {
            view_update("APPLIST_PREF");

        } else {
            multilauncherCommon.dgLog("MainA.onResume view_update keyCode=" + keyCode + " keyList=" + multilauncherCommon.keyCode2keyList(keyCode));
            view_update(label_keypref_list[multilauncherCommon.keyCode2keyList(keyCode)]);
        }
    }

    /**
     * Decides what leaving the screen means: clear mode, a pause during the launch delay, a home
     * tap to trap, or an ordinary exit that counts toward the store prompt.
     */
    protected void onPause(){
        super.onPause();

        multilauncherCommon.dgLog("MainA.onPause run_count=" + run_count);


        // In clear mode the only action is removing the overlay.
        if (setting_type.equals("CLEAR_MODE")) {

            multilauncherCommon.dgLog("MainA.onPause CLEAR MODE finish");

            Intent service_startintent = new Intent(this, MyService.class);
            service_startintent.putExtra("SERVICE_STATUS", "REMOVE_VIEW");

            if (multilauncherCommon.isOREO) {
                startForegroundService(service_startintent);
            } else {
                startService(service_startintent);
            }
            return;
        }

        // Remove launcher cover
        long t = System.currentTimeMillis();
        // The delay window comes from the APPLIST_HOME_PREF file. Example: with a delay of 1000, a
        // home-start pause 400 ms after the resume returns here and keeps the cover while the
        // timer is pending.
        SharedPreferences pref_para = getSharedPreferences("APPLIST_HOME_PREF", MODE_PRIVATE);
        int t_delay = pref_para.getInt("DELAY_TIME_PREF", 1000);

        if ((t - t_pre) < t_delay && home_sw) {
            multilauncherCommon.dgLog("MainA.onPause onPause start HOME tap?");
            return;
        }

        if (overview_sw) {

            Intent service_startintent = new Intent(this, MyService.class);
            service_startintent.putExtra("SERVICE_STATUS", "REMOVE_VIEW");

            if (multilauncherCommon.isOREO) {
                startForegroundService(service_startintent);
            } else {
                startService(service_startintent);
            }
        }

        // Trap some HOME tap
        SharedPreferences sp_homelist = getSharedPreferences("HOMELIST_PREF", MODE_PRIVATE);
        // Home list entry "0" is a comma-separated record. The limit of -1 keeps trailing empty
        // fields, and the check below needs at least a package and an activity.
        String[] str_items = sp_homelist.getString(Integer.toString(0), "").split(",", -1);

        // On a home start that has launched entry "0", the previous activity is compared, with and
        // without '/', to the home entry's activity. If it differs, the task is cleared by
        // relaunching in CLEAR_MODE, which finishes at once. If it matches, MyService is asked to
        // launch the home entry.
        if (home_sw && run_count == 0 && 1 < str_items.length) {

            multilauncherCommon.dgLog("MainA.onPause pre :" + pre_activity  );
            // if flame app then come back main app again use pre_activity
            String pre_activity2 = pre_activity.replace("/","");
            if ( (!pre_activity.equals(str_items[1])) && (!pre_activity2.equals(str_items[1]))){
                // clear Flame
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.putExtra("SETTING_TYPE", "CLEAR_MODE");
                startActivity(launchIntent);

                multilauncherCommon.dgLog("MainA.onPause CLEAR MODE start");

            } else {

                Intent launchIntent = new Intent(this, MyService.class);
                launchIntent.putExtra("SERVICE_STATUS", "LAUNCH");
                launchIntent.putExtra("SETTING_TYPE", "HOMELIST_PREF");
                launchIntent.putExtra("PACKAGE_NAME", str_items[0]);
                launchIntent.putExtra("ACTIVITY_NAME", str_items[1]);
                if (multilauncherCommon.isOREO) {
                    startForegroundService(launchIntent);
                } else {
                    startService(launchIntent);
                }
                multilauncherCommon.dgLog("MainA.onPause call service for HOMEtap:" + str_items[0]);
            }

            return;
        }

        //check cnt for playstore
        SharedPreferences pref_setting = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
        SharedPreferences.Editor pref_ed_setting = pref_setting.edit();
        int cnt = pref_setting.getInt("COUNT_PREF", 0);

        multilauncherCommon.dgLog("MainA.onPause playstore cnt =" + cnt);

        if (0 <= cnt) {
            pref_ed_setting.putInt("COUNT_PREF", ++cnt);
            pref_ed_setting.commit();

            if (multilauncherCommon.COUNT_LIMIT < cnt) {
                Intent service_startintent = new Intent(this, MyService.class);
                service_startintent.putExtra("SERVICE_STATUS", "PLAYSTOREON");
                if (multilauncherCommon.isOREO) {
                    startForegroundService(service_startintent);
                } else {
                    startService(service_startintent);
                }
                multilauncherCommon.dgLog("MainA.startService PLAYSTORE_ON");
            }
        }
    }

    /**
     * The same intent is reused: after "BOOT" is sent once, its SERVICE_STATUS extra is
     * overwritten with "REMOVE_VIEW".
     */
    protected void onDestroy(){
        super.onDestroy();

        run_count = -1;

        multilauncherCommon.dgLog("MainA. isBOOT "+isBOOT);

        if (overview_sw) {

            Intent service_startintent = new Intent(this, MyService.class);
            if(isBOOT) {
                service_startintent.putExtra("SERVICE_STATUS", "BOOT");

                if (multilauncherCommon.isOREO) {
                    startForegroundService(service_startintent);
                } else {
                    startService(service_startintent);
                }
                isBOOT = false;
            }
            service_startintent.putExtra("SERVICE_STATUS", "REMOVE_VIEW");

            if (multilauncherCommon.isOREO) {
                startForegroundService(service_startintent);
            } else {
                startService(service_startintent);
            }
        }

        // isAccessibilityService shows a toast when the service is not running, so a destroy can
        // show that message.
        if (isAccessibilityService()) {
            Intent service_startintent = new Intent(this, MyAccessibilityService.class);
            service_startintent.putExtra("onDestroy", "onDestroy");
            startService(service_startintent);
        }

        multilauncherCommon.dgLog("MainA.onDestroy");
    }

    // MENU setting
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // cover image action
    Timer timer = null;

    /**
     * Looks up entry run_count+1 in the preference file named val_str. It shows the entry as a
     * cover and schedules its launch, or finishes when the list is used up. The delay is 0 after
     * the recents screen. For APPLIST_KEY lists it is key_delay_timer, plus the long-press wait on
     * a non-root first pass (for example 1000+300=1300). Otherwise it is the list's
     * DELAY_TIME_PREF.
     */
    public void view_update(String val_str) {
        // data get from Setting preference
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        SharedPreferences Prefs = getSharedPreferences(val_str, MODE_PRIVATE);

        int launchDelay = 0;
        if (pre_activity.equals("com.android.systemui.recents.RecentsActivity") || pre_activity.replace("/","").equals("com.android.systemui.recents.RecentsActivity")){
            launchDelay = 0;
        } else {
            if (val_str.contains("APPLIST_KEY")) {
                launchDelay = key_delay_timer;
                if (run_count == 0 && !multilauncherCommon.isRoot()) {
                    launchDelay = launchDelay + key_longpresswait_timer;
                }
            } else {
                launchDelay = Prefs.getInt("DELAY_TIME_PREF", 1000);
            }
        }

        boolean home_icon = Prefs.getBoolean("HOME_ICON_PREF", true);

        multilauncherCommon.dgLog("MainA.DelayTimer=" + launchDelay);

        int activity_max = 0;

        // A home list with no APPS_NUM_PREF has never been set up, so AppListActivity opens to
        // configure it. setting_type is set to CLEAR_MODE so the next pause only removes the
        // overlay.
        if (val_str.equals("HOMELIST_PREF")) {
            activity_max = Prefs.getInt("APPS_NUM_PREF", -1);
            if (activity_max < 0) {

                multilauncherCommon.dgLog("MainA.none home setting");

                Intent launchIntent = new Intent(this, AppListActivity.class);
                setting_type = "CLEAR_MODE";
                launchIntent.putExtra("SETTING_TYPE", "HOMELIST_PREF");
                startActivity(launchIntent);
                return;
            }
        } else
            activity_max = Prefs.getInt("APPS_NUM_PREF", 0);

        // Entries are keyed by decimal position up to and including activity_max. Example: with
        // APPS_NUM_PREF 2 and a start at 0, the passes launch entries "1" and "2", and the third
        // pass (3 > 2) finishes.
        run_count++;
        multilauncherCommon.dgLog("MainA.run_count ++ =" + run_count);

        if (run_count <= activity_max ) {

            String pref_name = Integer.toString(run_count);
            String pref_str = Prefs.getString(pref_name, "");
            // Field order: package, activity, title, encoded icon, intent URI. Any missing field
            // stays "", and a missing entry gives an empty package name.
            String[] str_items = pref_str.split(",", -1);
            String package_name = str_items[0];
            String activity_name = "";
            if (str_items.length > 1)
                activity_name = str_items[1];
            String title_name = "";
            if (str_items.length > 2)
                title_name = str_items[2];

            String intent_uri = "";
            if (str_items.length > 4) {
                intent_uri = str_items[4];
            }

            setContentView(R.layout.activity_main);

            // cover image setting
            int tran;

            // With the overlay on, every list except APPLIST_PREF gets its cover from MyService,
            // which receives the whole entry string as ICON.
            if (overview_sw && !val_str.equals("APPLIST_PREF")) {

                Intent i = new Intent(this, MyService.class);
                i.putExtra("SERVICE_STATUS", "SET_VIEW");
                i.putExtra("PKG", package_name);
                i.putExtra("TITLE", title_name);
                i.putExtra("ICON", pref_str);
                i.putExtra("HOME_ICON", home_icon);

                if (multilauncherCommon.isOREO) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }

            } else {

                PackageManager packageManager = getPackageManager();

                Drawable icon_image = null;

                // The icon comes from the stored field first, then from the installed package, and
                // last from the error icon.
                if (str_items.length > 3) {
                    icon_image = multilauncherCommon.bitmapToDrawable(multilauncherCommon.stringToBitmap(str_items[3]));
                } else {
                    try {
                        icon_image = packageManager.getApplicationIcon(package_name);

                    } catch (final PackageManager.NameNotFoundException e) {
                    }
                }
                if (icon_image == null)
                    icon_image = getResources().getDrawable(R.drawable.error_icon);

                // A home list with its icon turned off gets a fully transparent background and no
                // title or icon. Every other case gets black at alpha 128 out of 255.
                if (val_str.equals("HOMELIST_PREF") && !home_icon) {
                    tran = 0;
                } else {

                    tran = 128;
                    TextView title = (TextView) findViewById(R.id.launcher_title);
                    title.setText(title_name);

                    ImageView imageView = (ImageView) findViewById(R.id.icon_image);
                    imageView.setImageDrawable(icon_image);
                }
                // On Lollipop and later the wallpaper theme set in onCreate stays as the
                // background, except for key lists.
                if (!multilauncherCommon.isLOLLIPOP || val_str.contains("APPLIST_KEY")) {

                    PaintDrawable paintDrawable = new PaintDrawable(Color.argb(tran, 0, 0, 0));
                    Window window = getWindow();
                    window.setBackgroundDrawable(paintDrawable);
                }
            }

            // tap action setup
            multilauncherCommon.dgLog("MainA.TimerSet TYPE=" + val_str + " delay=" + launchDelay);

            timer = new Timer();
            Timer_set timer_set = new Timer_set();
            timer_set.package_name = package_name;
            timer_set.activity_name = activity_name;
            timer_set.intent_toUrl = intent_uri;
            timer_set.launch_type = val_str;
            // Runs on the Timer's own thread, not the UI thread. Timer_set therefore posts its
            // Toast, internal command and finish() through runOnUiThread.
            timer.schedule(timer_set, launchDelay);

        } else {
            // The list is used up; run_count is reset so the next sequence starts over.
            multilauncherCommon.dgLog("MainA.view_update app num over finish");
            run_count = -1;

            if (multilauncherCommon.isLOLLIPOP && pre_activity_sw) {
                if (multilauncherCommon.isRoot()) {
                    Process p = null;
                    try {
                        // With root, the app-switch key event is written twice to a su shell, then
                        // the call waits for the shell to exit. Any failure is ignored, and the
                        // process is destroyed in all cases.
                        p = Runtime.getRuntime().exec("su");
                        DataOutputStream stdin = new DataOutputStream(p.getOutputStream());

                        String cmd = "input keyevent KEYCODE_APP_SWITCH\n";
                        stdin.writeBytes(cmd);
                        stdin.writeBytes(cmd);

                        stdin.flush();
                        stdin.close();
                        p.waitFor();

                    } catch (Exception e) {

                    } finally {
                        if (p != null) p.destroy();
                    }
                } else {
                    // Without root, the saved previous package is relaunched. A missing launch
                    // intent or a failed start is ignored, and the activity still finishes.
                    Intent launchPre = getPackageManager().getLaunchIntentForPackage(pre_packagename);
                    try {
                        startActivity(launchPre);
                    } catch (Exception e) {
                    }
                }
            }

            finish();
        }
    }

    // internal command
    boolean launch_internalCmd(String cmd, String sub) {

        boolean ret = false;

        if (isAccessibilityService()) {

            multilauncherCommon.dgLog("MainA.Timer thread run intcmd to Accessibility = " + cmd);

            Intent localIntent = new Intent(MainActivity.this, MyAccessibilityService.class);
            localIntent.putExtra(cmd, cmd);
            localIntent.putExtra("PACKAGE_NAME", sub);
            startService(localIntent);
            ret = true;

            multilauncherCommon.dgLog("MainA.Timer thread run intcmd to Accessibility end");
        }
        return ret;
    }

    /**
     * An empty URI builds an explicit MAIN intent for the package and activity. Otherwise the
     * stored shortcut URI is parsed; if parsing fails, the blank Intent is still started, normally
     * fails, and the method returns false. Any failure to start returns false so Timer_set can
     * report it.
     */
    public boolean launch_main(String package_name, String activity_name, String intent_toUrl, String launch_type) {
        Intent intent = new Intent();

        // Start Intent for app
        if (intent_toUrl.equals("")) {

            multilauncherCommon.dgLog("MainA.launch_main " + activity_name);

            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Home list launches on Lollipop and later stay in Recents after their task finishes.
            if (multilauncherCommon.isLOLLIPOP && launch_type.equals("HOMELIST_PREF")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
            }
            intent.setClassName(package_name, activity_name);

        } else {
            // Shortcut Intent
            multilauncherCommon.dgLog("MainA.launch_main intent_type shortcut");

            try {
                intent = Intent.parseUri(intent_toUrl, 0);
            } catch (URISyntaxException e) {
                multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
            return false;
        }

        return true;
    }

    // Accessibility service check
    public boolean isAccessibilityService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE )) {
            if (MyAccessibilityService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }

        toastDisplay(getResources().getString(R.string.accessibility_not_btn_title));
        return false;
    }

    /**
     * Checks the overlay app-op for this app's own uid and package. Any mode other than allowed
     * counts as denied and shows the help toast.
     */
    public boolean isSystemAlertWindowAllowed() {

        AppOpsManager manager = (AppOpsManager)getSystemService(APP_OPS_SERVICE);
        if (manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED)
            return true;

        toastDisplay(getResources().getString(R.string.systemalert_not_help_txt));
        return false;
    }

    // timer
    public class Timer_set extends TimerTask {
        String launch_type="";
        String package_name = "";
        String activity_name = "";
        String intent_toUrl = "";

        public void run() {
            multilauncherCommon.dgLog("MainA.Timer thread run " + package_name);

            // The overlay cover is removed before any dispatch, so it is gone whichever branch
            // runs.
            if (overview_sw) {

                Intent service_startintent = new Intent(MainActivity.this, MyService.class);
                service_startintent.putExtra("SERVICE_STATUS", "REMOVE_VIEW");

                if (multilauncherCommon.isOREO) {
                    startForegroundService(service_startintent);
                } else {
                    startService(service_startintent);
                }
            }

            try {
                // key event / text input entries go to the service
                if (package_name.startsWith("KeyEvent") || package_name.startsWith("InputText")) {

                    multilauncherCommon.dgLog("MainA.Timer thread run SWAP_KEY");

                    Intent service_startintent = new Intent(MainActivity.this, MyService.class);
                    service_startintent.putExtra("SERVICE_STATUS", "SWAP_KEY");
                    service_startintent.putExtra("KEYEVENT", package_name);

                    if (multilauncherCommon.isOREO) {
                        startForegroundService(service_startintent);
                    } else {
                        startService(service_startintent);
                    }

                } else if (package_name.contains("com.jp.ssipa.multilauncher_")) {

                    // internal command, on the UI thread: it may show a toast and re-enters onResume
                    runOnUiThread(new Runnable() {
                        // activity_name holds the command name here. On success, run_count 999
                        // followed by a direct onResume takes the next view_update into its finish
                        // branch.
                        public void run() {
                            if (launch_internalCmd(activity_name, pre_packagename)) {
                                run_count = 999;
                                onResume();
                            }
                        }
                    });

                } else {

                    multilauncherCommon.dgLog("MainA.Timer thread run launch_main()");

                    boolean success = launch_main(package_name, activity_name, intent_toUrl, launch_type);

                    if (!success) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.launch_err_msg, Toast.LENGTH_SHORT).show();
                            }
                        });

                        // run_count is 0 here only when entry "0" was just tried, as on the first
                        // pass of a home start. AppListActivity then opens so the entry can be
                        // fixed, and CLEAR_MODE keeps the next pause to overlay removal.
                        if (0 == run_count) {
                            Intent launchIntent = new Intent(MainActivity.this, AppListActivity.class);
                            setting_type = "CLEAR_MODE";
                            launchIntent.putExtra("SETTING_TYPE", "HOMELIST_PREF");
                            startActivity(launchIntent);
                        }
                    }
                }

                // Every dispatch branch ends with a finish posted to the UI thread; an exception
                // before this point skips it and is only logged.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });

                multilauncherCommon.dgLog("MainA.Timer thread run finish() end");
            } catch (Exception e) {
                multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
            }
        }
    }

    /**
     * Cancels the previous toast so messages don't queue, then shows a long toast. Failures to
     * create or show it are ignored.
     */
    public void toastDisplay(String ss) {

        if(stoast != null){
            stoast.cancel();
        }

        try {
            stoast = Toast.makeText(this, ss, Toast.LENGTH_LONG);
            stoast.show();
        } catch ( Exception e){

        }
    }

    /**
     * `now` is moved to a fixed calendar day. The result is true while the current time is after
     * that day.
     */
    public boolean uselimit(){
        Calendar now = Calendar.getInstance();
        Calendar limitday = Calendar.getInstance();
        now.set(2020,6, 1);
        return limitday.after(now);
    }
}
