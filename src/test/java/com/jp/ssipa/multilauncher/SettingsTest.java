/*
 * Tests of MainSettingActivity, the main settings screen. Some rows on it are built only when a
 * permission or feature calls for them. The tests check each status row's text and the system
 * settings screen each row opens, the switches stored in SETTING_PREF, and the screens the buttons
 * start with their SETTING_TYPE lists. Permission state is set beforehand through Robolectric's
 * AppOpsManager shadow or the base class's accessibility helper, and the rating test shares
 * COUNT_PREF with a MyService run.
 */
package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private MainSettingActivity startSettings() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PKG, MainSettingActivity.class.getName());
        // Built from a launcher intent aimed at this app's package, the way the home screen starts
        // it.
        return Robolectric.buildActivity(MainSettingActivity.class, launch).setup().get();
    }

    private static Button rowButton(MainSettingActivity a, int row) {
        LinearLayout layout = a.findViewById(row);
        // A status row has no child when its feature needs nothing, and then this returns null
        // instead of a button.
        return layout.getChildCount() == 0 ? null : (Button) layout.getChildAt(0).findViewById(R.id.main_setting_btn);
    }

    private static String rowHelp(MainSettingActivity a, int row) {
        return ((TextView) ((LinearLayout) a.findViewById(row)).getChildAt(0).findViewById(R.id.main_setting_txt)).getText().toString();
    }

    @Test
    public void statusRowsShowWhatIsMissingAndOpenItsSettings() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // IGNORED for usage access and ERRORED for overlays both count as not granted, so each row
        // shows its "not" title and help text.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), PKG, AppOpsManager.MODE_IGNORED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        MainSettingActivity a = startSettings();

        assertEquals(app.getString(R.string.usageaccess_not_btn_title), rowButton(a, R.id.add_row_usage).getText().toString());
        assertEquals(app.getString(R.string.usageaccess_not_help_txt), rowHelp(a, R.id.add_row_usage));
        assertEquals(app.getString(R.string.accessibility_not_btn_title), rowButton(a, R.id.add_row_accessibility).getText().toString());
        assertEquals(app.getString(R.string.accessibility_not_help_txt), rowHelp(a, R.id.add_row_accessibility));
        // No rooted device here: no DEL capture row.
        assertNull(rowButton(a, R.id.add_row_getdel));

        rowButton(a, R.id.add_row_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        rowButton(a, R.id.add_row_system_alert).performClick();
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + PKG, overlay.getDataString());
        rowButton(a, R.id.add_row_accessibility).performClick();
        // Accessibility goes through a dialog first. Only its positive button opens the system
        // settings, after idle() runs the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void statusRowsWhenAllIsAllowed() {
        accessibilityOn();
        MainSettingActivity a = startSettings();
        assertEquals(app.getString(R.string.usageaccess_btn_title), rowButton(a, R.id.add_row_usage).getText().toString());
        assertEquals(app.getString(R.string.accessibility_btn_title), rowButton(a, R.id.add_row_accessibility).getText().toString());
        // With overlays not denied, the overlay row is not built at all.
        assertNull(rowButton(a, R.id.add_row_system_alert));
    }

    @Test
    public void switchesAreSavedInSettingPref() {
        MainSettingActivity a = startSettings();
        CheckBox overlay = a.findViewById(R.id.overview_check);
        // The overlay switch starts on, so one click stores false. The other two start off, so one
        // click stores true.
        assertTrue(overlay.isChecked());
        overlay.performClick();
        ((CheckBox) a.findViewById(R.id.pre_activity_check)).performClick();
        ((CheckBox) a.findViewById(R.id.pre_lock_check)).performClick();
        assertFalse(prefs("SETTING_PREF").getBoolean("OVERVIEW_SW_PREF", true));
        assertTrue(prefs("SETTING_PREF").getBoolean("PRE_ACTIVITY_SW_PREF", false));
        assertTrue(prefs("SETTING_PREF").getBoolean("PREF_PRE_LOCK_SW", false));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainSettingActivity a = startSettings();
        // The buttons and list names are paired by index, and each opens the list editor for its
        // list.
        int[] buttons = {R.id.homeselect_btn, R.id.settinghome_btn, R.id.settingback_btn};
        String[] lists = {"HOMELIST_PREF", "APPLIST_HOME_PREF", "APPLIST_BACK_PREF"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(lists[i], next.getStringExtra("SETTING_TYPE"));
        }
        a.findViewById(R.id.settingfullkey_all_btn).performClick();
        assertEquals(KeySettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.settingfullkey_btn).performClick();
        assertEquals(KeyListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.homechange_btn).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Besides starting a home chooser, the button leaves the FakeHome component disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));
    }

    @Test
    public void hKeyListNeedsTerrainLauncher() {
        // The button stays disabled until the terrainlauncher package is installed. The screen is
        // then started again so it checks once more.
        assertFalse(startSettings().findViewById(R.id.settinghkey_btn).isEnabled());
        install("com.jp.ssipa.terrainlauncher", "com.jp.ssipa.terrainlauncher.Main", false);
        MainSettingActivity a = startSettings();
        a.findViewById(R.id.settinghkey_btn).performClick();
        assertEquals("APPLIST_PREF", shadowOf(a).getNextStartedActivity().getStringExtra("SETTING_TYPE"));
    }

    @Test
    public void ratingDialogStoresTheAnswerAndRemovesTheReminder() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // A PLAYSTOREON start of the service comes first, before the screen is opened.
        service.onStartCommand(new Intent(app, MyService.class).putExtra("SERVICE_STATUS", "PLAYSTOREON"), 0, 1);
        // A count above 200 makes the screen open the rating dialog on start.
        prefs("SETTING_PREF").edit().putInt("COUNT_PREF", 201).commit();
        MainSettingActivity a = startSettings();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        runMyService(service);
        // The service run started by the screen removes notification 2.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));

        int[] answers = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
        // Each answer is paired by index with the value it stores: negative −1, neutral 0,
        // positive −2.
        int[] stored = {-1, 0, -2};
        for (int i = 0; i < answers.length; i++) {
            shadowOf(a).clickMenuItem(R.id.action_rating);
            ShadowAlertDialog.getLatestAlertDialog().getButton(answers[i]).performClick();
            idle();
            assertEquals(stored[i], prefs("SETTING_PREF").getInt("COUNT_PREF", 99));
        }
        assertEquals("market://details?id=" + PKG, shadowOf(a).getNextStartedActivity().getDataString());
    }
}
