/*
 * Robolectric tests for the screens that edit the app lists kept in shared preferences: the list
 * editor SettingActivity, the app picker AppListActivity, the per-key overview KeyListActivity and
 * KeySettingActivity. Each list lives in its own preference file, named by the SETTING_TYPE extra.
 * Its entry count is stored under APPS_NUM_PREF, and its entries are comma-separated
 * "package,class,title,…" strings under the keys "1" to "n". Most tests seed a list with the base
 * class's helpers, start a screen, act on its views and then read the stored preferences back. The
 * last test also checks that the key service picks up the saved key settings.
 */
package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListEditingTest extends AppTestBase {

    /**
     * The extra names the list's preference file that the screen edits, and setup() takes the
     * activity through create, start and resume so its rows already exist when this returns.
     */
    private <T extends Activity> T start(Class<T> cls, String list) {
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("SETTING_TYPE", list)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row whose label is that text, in the rows of that container. */
    private static View row(Activity a, int container, String label) {
        LinearLayout rows = a.findViewById(container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.label_text).equals(" " + label)) return rows.getChildAt(i);
        }
        return null;
    }

    /**
     * Reads the stored count, where a missing count gives an empty array, then takes field 2 of
     * each entry "1".."n" in order. For example, "a,a.A,A" gives "A". A missing entry splits to a
     * single empty field, so indexing it throws and fails the test.
     */
    private String[] titles(String list) {
        int n = prefs(list).getInt("APPS_NUM_PREF", 0);
        String[] out = new String[n];
        for (int i = 1; i <= n; i++) out[i - 1] = prefs(list).getString(Integer.toString(i), "").split(",")[2];
        return out;
    }

    @Test
    public void settingScreenShowsTheListsRowsAndHelp() {
        install("com.example.app", "com.example.app.Main", false);
        // The second entry names a package that was never installed, so its row has to be drawn
        // without a real app behind it.
        putList("APPLIST_BACK_PREF", 1000, "com.example.app,com.example.app.Main,App", "x.y,x.y.Z,Gone");
        SettingActivity s = start(SettingActivity.class, "APPLIST_BACK_PREF");
        // The help text is built from two string resources with the list's short name, BACK,
        // between them.
        assertEquals(app.getString(R.string.setting_help_text1) + "BACK" + app.getString(R.string.setting_help_text2),
                ((TextView) s.findViewById(R.id.setting_help_txt)).getText().toString());
        assertEquals(" [com.example.app]", text(row(s, R.id.addapp_row, "App"), R.id.pname_text));
        // Even for the app that is not installed, the icon view still gets some drawable.
        assertNotNull(((ImageView) row(s, R.id.addapp_row, "Gone").findViewById(R.id.icon_image)).getDrawable());
        // Disabled here, while RootTest, whose su stub makes isRoot() true, clicks this same
        // button.
        assertFalse(s.findViewById(R.id.add_key_btn).isEnabled());
    }

    @Test
    public void appListTapSavesTheAppAndReturns() {
        install("com.example.app", "com.example.app.Main", false);
        SettingActivity s = start(SettingActivity.class, "APPLIST_PREF");
        // The add button starts the picker. Its recorded intent is replayed to build
        // AppListActivity, so the picker receives the same SETTING_TYPE.
        s.findViewById(R.id.add_btn).performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class, open).setup().get();
        assertNotNull(row(a, R.id.applist_row, "ScreenLock (internal)"));
        assertNotNull(row(a, R.id.applist_row, "ScreenCapture (internal)"));
        // The installed app's row is labelled with its package name here, so that is the label
        // looked up.
        row(a, R.id.applist_row, "com.example.app").performClick();

        String[] entry = prefs("APPLIST_PREF").getString("1", "").split(",");
        assertEquals("com.example.app", entry[0]);
        assertEquals("com.example.app.Main", entry[1]);
        // After saving, the picker reopens the editor for the same list and finishes itself.
        assertEquals("APPLIST_PREF", shadowOf(a).getNextStartedActivity().getStringExtra("SETTING_TYPE"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeAppListOffersOtherHomeAppsAndKeepsOneChoice() {
        install("com.example.home", "com.example.home.Home", true);
        AppListActivity a = start(AppListActivity.class, "HOMELIST_PREF");
        // The only home app offered is the installed one, so the picker shows exactly one row.
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.applist_row)).getChildCount());
        row(a, R.id.applist_row, "com.example.home").performClick();
        // The home list keeps its single choice in slot "0" and leaves the count at 0, unlike the
        // other lists, which start at "1".
        assertEquals(0, prefs("HOMELIST_PREF").getInt("APPS_NUM_PREF", -1));
        assertTrue(prefs("HOMELIST_PREF").getString("0", "").startsWith("com.example.home,com.example.home.Home,"));
    }

    @Test
    public void shortcutFromThePickerIsSaved() {
        SettingActivity s = start(SettingActivity.class, "APPLIST_PREF");
        // Picking a shortcut takes two results in a row: ACTION_PICK_ACTIVITY returns the chosen
        // creator, and the screen then starts that creator for result.
        s.findViewById(R.id.add_shortcut_btn).performClick();
        ShadowActivity shadow = shadowOf(s);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.app", "com.example.app.Make");
        shadow.receiveResult(pick, Activity.RESULT_OK, creator);
        assertEquals(creator.getComponent(), shadow.getNextStartedActivityForResult().intent.getComponent());

        // The creator's result carries a name, a target intent and a bitmap icon, which are stored
        // as one list entry.
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")).setClassName("com.example.app", "com.example.app.Web");
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Web")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        shadow.receiveResult(creator, Activity.RESULT_OK, result);
        // The -1 limit keeps trailing empty fields, so indexes 3 and 4 exist even when a field is
        // empty.
        String[] entry = prefs("APPLIST_PREF").getString("1", "").split(",", -1);
        assertEquals("com.example.app", entry[0]);
        assertEquals("Web", entry[2]);
        assertFalse(entry[3].isEmpty());
        // Field 4 holds the target intent serialized with toUri(0), so it can be parsed back
        // later.
        assertEquals(target.toUri(0), entry[4]);
    }

    @Test
    public void checkedRowMovesUpAndDownAndIsDeleted() {
        putList("APPLIST_PREF", 1500, "a,a.A,A", "b,b.B,B", "c,c.C,C");
        SettingActivity s = start(SettingActivity.class, "APPLIST_PREF");
        ((CheckBox) row(s, R.id.addapp_row, "C").findViewById(R.id.delete_check)).performClick();
        // The pending main-looper work runs after each click, before the stored list is read.
        idle();
        s.findViewById(R.id.up_btn).performClick();
        idle();
        // Up moves the checked row C one place, from third to second.
        assertEquals("A C B", String.join(" ", titles("APPLIST_PREF")));
        s.findViewById(R.id.down_btn).performClick();
        idle();
        assertEquals("A B C", String.join(" ", titles("APPLIST_PREF")));
        s.findViewById(R.id.delete_btn).performClick();
        idle();
        assertEquals("A B", String.join(" ", titles("APPLIST_PREF")));
        // The row views are rebuilt as well, not just the preferences.
        assertEquals(2, ((LinearLayout) s.findViewById(R.id.addapp_row)).getChildCount());
        // Rewriting the entries leaves the list's delay as it was.
        assertEquals(1500, prefs("APPLIST_PREF").getInt("DELAY_TIME_PREF", 0));
    }

    @Test
    public void homeListDelayAndHomeIconAreSaved() {
        SettingActivity s = start(SettingActivity.class, "HOMELIST_PREF");
        // Shortcuts cannot be added to the home list.
        assertFalse(s.findViewById(R.id.add_shortcut_btn).isEnabled());
        SeekBar delay = s.findViewById(R.id.delay_timer_seekbar);
        assertEquals(800, delay.getProgress());
        delay.setProgress(1234);
        shadowOf(delay).getOnSeekBarChangeListener().onStopTrackingTouch(delay);
        // The seek bar's raw progress is not stored as it is: progress 1234 is saved as 1400, and
        // only when tracking stops.
        assertEquals(1400, prefs("HOMELIST_PREF").getInt("DELAY_TIME_PREF", 0));
        assertEquals("1400 ms", ((TextView) s.findViewById(R.id.delay_timer_value)).getText().toString());
        ((CheckBox) s.findViewById(R.id.home_icon_check)).performClick();
        // The checkbox starts checked, so one click stores false.
        assertFalse(prefs("HOMELIST_PREF").getBoolean("HOME_ICON_PREF", true));
    }

    @Test
    public void keyListHasItsModeButtonsAndTheSharedDelay() {
        // Key lists show the delay stored in SETTING_KEY_PREF and cannot change it, since their
        // seek bar is disabled.
        prefs("SETTING_KEY_PREF").edit().putInt("DELAY_TIME_PREF", 700).commit();
        SettingActivity s = start(SettingActivity.class, "APPLIST_KEY_Q");
        assertTrue(((TextView) s.findViewById(R.id.setting_help_txt)).getText().toString().contains(" Q "));
        assertEquals("700 ms", ((TextView) s.findViewById(R.id.delay_timer_value)).getText().toString());
        assertFalse(s.findViewById(R.id.delay_timer_seekbar).isEnabled());
        RadioGroup mode = s.findViewById(R.id.RadioGroup_mode);
        assertEquals(R.id.radio_commonmode, mode.getCheckedRadioButtonId());
        // The three radio buttons map to stored modes: common is the default, not-multi is stored
        // as 2 and multi as 1.
        mode.check(R.id.radio_notmultimode);
        assertEquals(2, prefs("APPLIST_KEY_Q").getInt("KEYS_MODE_PREF", 0));
        mode.check(R.id.radio_multimode);
        assertEquals(1, prefs("APPLIST_KEY_Q").getInt("KEYS_MODE_PREF", 0));
    }

    @Test
    public void keyListShowsIconsAndATapOpensThatKeysListOnce() {
        // Field 3 of an entry holds the icon as a string made by bitmapToString, which the key
        // list decodes for its row icon.
        String icon = multilauncherCommon.bitmapToString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        putList("APPLIST_KEY_B", 0, "a,a.A,A," + icon);
        KeyListActivity k = Robolectric.buildActivity(KeyListActivity.class).setup().get();
        LinearLayout rows = k.findViewById(R.id.KeyList_row);
        // The key list always shows 41 rows. Row 1 belongs to key B.
        assertEquals(41, rows.getChildCount());
        View rowB = rows.getChildAt(1);
        assertEquals("B", text(rowB, R.id.label_keylist));
        assertNotNull(((ImageView) rowB.findViewById(R.id.icon_image_01)).getDrawable());
        // B's list has only one entry, so only the first of the row's icon slots is filled.
        assertNull(((ImageView) rowB.findViewById(R.id.icon_image_02)).getDrawable());

        rowB.performClick();
        Intent open = shadowOf(k).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("APPLIST_KEY_B", open.getStringExtra("SETTING_TYPE"));
        // A single tap starts exactly one screen.
        assertNull(shadowOf(k).getNextStartedActivity());
    }

    @Test
    public void keySettingsAreSavedAndReadByTheKeyService() {
        accessibilityOn();
        KeySettingActivity k = Robolectric.buildActivity(KeySettingActivity.class).setup().get();
        ((CheckBox) k.findViewById(R.id.ctl_down_check)).performClick();
        SeekBar vibrate = k.findViewById(R.id.rcv_key_vibrate_time_seekbar);
        vibrate.setProgress(57);
        // As with the delay, the stored vibrate time differs from the raw progress: progress 57 is
        // saved as 150.
        shadowOf(vibrate).getOnSeekBarChangeListener().onStopTrackingTouch(vibrate);
        SeekBar longpress = k.findViewById(R.id.key_longpress_timer_seekbar);
        longpress.setProgress(0);
        shadowOf(longpress).getOnSeekBarChangeListener().onStopTrackingTouch(longpress);
        assertTrue(prefs("SETTING_KEY_PREF").getBoolean("CTL_DOWN_PREF", false));
        assertEquals(150, prefs("SETTING_KEY_PREF").getInt("RCVKEY_VIBRATE_TIME_PREF", 0));
        assertEquals(0, prefs("SETTING_KEY_PREF").getInt("LONGPRESS_TIME_PREF", -1));

        // The screen restarts the key service, which reloads: A alone no longer launches.
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // The screen's restart intent is taken from the recorded started services and handed to a
        // fresh service instance.
        service.onStartCommand(nextService(MyAccessibilityService.class), 0, 1);
        assertFalse(service.onKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
