/*
 * Tests of the features that need a rooted device: DEL-key capture on the main settings screen,
 * key-event and text entries in the add-key screen, replay of those entries through MyService, and
 * re-injection of a key that is passed on to the app. A stub getevent process reads the fake
 * device files, and tests append raw input_event records to those files until the capture has
 * shown the key. Captures run on another thread and through MyService, so tests poll with
 * pressUntil and waitFor. A test that leaves a capture running waits until the stub process has
 * exited.
 */
package com.jp.ssipa.multilauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The rooted-device features, run with stubs/bin first on the PATH: its su makes isRoot() true, and
 * its fake input devices are files in MULTILAUNCHER_INPUT_DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class RootTest extends AppTestBase {

    /**
     * Read once per test instance from the environment. A missing variable makes the File
     * constructor throw, so every test fails at construction.
     */
    File devices = new File(System.getenv("MULTILAUNCHER_INPUT_DIR"));

    @Before
    public void emptyDevices() {
        // Setup fails at once unless the su stub is reachable. Removing old device files keeps
        // appended events from one test out of the next.
        assertTrue(multilauncherCommon.isRoot());
        devices.mkdirs();
        for (File f : devices.listFiles()) f.delete();
        prefs("SETTING_PREF").edit().putBoolean("OVERVIEW_SW_PREF", false).commit();
    }

    private File device(String name) {
        return new File(devices, name);
    }

    /** A key press's events (type, code, value triples) as getevent would read them from a device. */
    private void appendEvents(int event, int... tcv) throws Exception {
        // Each record is 24 little-endian bytes: two zero longs for the timestamp, a short type, a
        // short code and an int value. Six ints make two records, or 48 bytes. The argument count
        // is expected to be a multiple of three.
        ByteBuffer buf = ByteBuffer.allocate(tcv.length / 3 * 24).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < tcv.length; i += 3) buf.putLong(0).putLong(0).putShort((short) tcv[i]).putShort((short) tcv[i + 1]).putInt(tcv[i + 2]);
        // The file is opened in append mode, so each call adds records after whatever the reader
        // has not yet consumed.
        try (FileOutputStream out = new FileOutputStream(device("event" + event), true)) {
            out.write(buf.array());
        }
    }

    /** Presses the key on the device until the capture, started on another thread, has read it. */
    private void pressUntil(int event, java.util.function.BooleanSupplier done, int... tcv) throws Exception {
        // The reader may open the file after an earlier write, so the events are written again on
        // each try. 50 tries, 200 ms apart, give the capture about 10 seconds, and idle() lets its
        // result reach the views.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            appendEvents(event, tcv);
            Thread.sleep(200);
            idle();
        }
        assertTrue("capture timed out", done.getAsBoolean());
    }

    private static boolean standInRunning() {
        // Tells whether the stub getevent is still running, by searching every process's command
        // line for its path.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("stubs/bin/getevent"));
    }

    @Test
    public void delCaptureWritesTheEraseFileAndEventId() throws Exception {
        ActivityController<MainSettingActivity> settings = Robolectric.buildActivity(MainSettingActivity.class).setup();
        MainSettingActivity a = settings.get();
        // The DEL row is built only on a rooted device. Its first child holds the capture button.
        Button capture = (Button) ((LinearLayout) a.findViewById(R.id.add_row_getdel)).getChildAt(0).findViewById(R.id.main_setting_btn);
        capture.performClick();
        assertFalse(capture.isEnabled());
        MyService service = runMyService(null);
        // The DEL key-up carries scan code 14, which the capture later reports in hex as "e".
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0, 0, 0, 14));
        // A press (value 1) and a release (value 0) of code 14 are written to event2 until the
        // button names that device.
        pressUntil(2, () -> capture.getText().toString().contains("Input/event[2]"), 1, 14, 1, 1, 14, 0);
        assertTrue(capture.getText().toString().contains("Del scanCD[e]"));

        // Pausing the screen stores the device id and writes the erase file: 96 bytes, which is
        // four 24-byte records. Byte 18 is the code field of the first record.
        settings.pause();
        assertEquals("2", prefs("SETTING_KEY_PREF").getString("KEYEVENT_ID_PREF", "?"));
        byte[] bs = Files.readAllBytes(new File(app.getFilesDir(), "multilauncher_bs").toPath());
        assertEquals(96, bs.length);
        assertEquals(14, bs[18]);
        // A second service run ends the capture, and the test waits for the stub process to exit.
        runMyService(service);
        waitFor(() -> !standInRunning());
    }

    /**
     * Returns the controller rather than the activity, so a test can pause the screen.
     */
    private ActivityController<SetKeyeventActivity> openAddKey() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("SETTING_TYPE", "APPLIST_PREF")).setup().get();
        s.findViewById(R.id.add_key_btn).performClick();
        return Robolectric.buildActivity(SetKeyeventActivity.class, shadowOf(s).getNextStartedActivity()).setup();
    }

    private static void fill(SetKeyeventActivity k, String label, String keyevent) {
        ((EditText) k.findViewById(R.id.edit_setkey_label)).setText(label);
        ((EditText) k.findViewById(R.id.edit_setkey_keyevent)).setText(keyevent);
        k.findViewById(R.id.add_keyevent_btn).performClick();
    }

    @Test
    public void keyEventScreenChecksCapturesAndSavesEntries() throws Exception {
        SetKeyeventActivity k = openAddKey().get();
        // Each bad pair is matched by index to the error toast it must raise: an empty label, a
        // label with a comma, and text containing '#'.
        String[][] bad = {{"", "x"}, {"a,b", "x"}, {"Txt", "a#b"}};
        int[] errors = {R.string.setkey_err1_text, R.string.setkey_err2_text, R.string.setkey_err5_text};
        for (int i = 0; i < bad.length; i++) {
            fill(k, bad[i][0], bad[i][1]);
            assertEquals(app.getString(errors[i]), ShadowToast.getTextOfLatestToast());
        }
        fill(k, "Txt", "a b");
        // A space in the text is stored as %s, and the class field stays empty.
        assertTrue(prefs("APPLIST_PREF").getString("1", "").startsWith("InputText a%sb,,Txt,"));

        k = openAddKey().get();
        ((RadioGroup) k.findViewById(R.id.RadioGroup)).check(R.id.radio_keycode);
        // In key-code mode, a non-hex token raises err3, while the well-formed two-token input
        // still raises err4.
        fill(k, "Code", "0001 zz");
        assertEquals(app.getString(R.string.setkey_err3_text), ShadowToast.getTextOfLatestToast());
        fill(k, "Code", "0001 001e");
        assertEquals(app.getString(R.string.setkey_err4_text), ShadowToast.getTextOfLatestToast());

        ((EditText) k.findViewById(R.id.edit_setkey_keyevent_id)).setText("3");
        Button capture = k.findViewById(R.id.get_keyevent_btn);
        capture.performClick();
        MyService service = runMyService(null);
        EditText codes = k.findViewById(R.id.edit_setkey_keyevent);
        // Four records are written to event3. The capture turns each into three hex tokens
        // (4-digit type, 4-digit code, 8-digit value), so it is done at 12 tokens.
        pressUntil(3, () -> codes.getText().toString().split(" ").length == 12, 4, 4, 0x1e, 1, 0x1e, 1, 0, 0, 0, 1, 0x1e, 0);
        assertEquals("0004 0004 0000001e 0001 001e 00000001 0000 0000 00000000 0001 001e 00000000", codes.getText().toString());
        assertTrue(capture.isEnabled());
        fill(k, "Code", codes.getText().toString());
        // A saved key-code entry starts with "KeyEvent" and the device id, followed by the
        // captured tokens.
        assertTrue(prefs("APPLIST_PREF").getString("2", "").startsWith("KeyEvent3 0004 0004 0000001e 0001 001e 00000001 "));

        // A capture left running is stopped when the screen is left.
        ActivityController<SetKeyeventActivity> left = openAddKey();
        ((RadioGroup) left.get().findViewById(R.id.RadioGroup)).check(R.id.radio_keycode);
        left.get().findViewById(R.id.get_keyevent_btn).performClick();
        runMyService(service);
        waitFor(RootTest::standInRunning);
        // Pausing the screen while a capture is running must end the stub process, once the
        // service has run again.
        left.pause();
        runMyService(service);
        waitFor(() -> !standInRunning());
    }

    @Test
    public void keyEventAndTextEntriesRunThroughMyService() throws Exception {
        // The key entry holds two records for device 5, and the text entry a %s-encoded space.
        // Each tap runs the next entry.
        putList("APPLIST_PREF", 0, "KeyEvent5 0001 001e 00000001 0000 0000 00000000,,Key", "InputText a%sb,,Txt");
        prefs("SETTING_PREF").edit().putBoolean("PRE_ACTIVITY_SW_PREF", true).commit();
        ActivityController<MainActivity> m = startMain(launcherIntent());
        MyService service = runMyService(null);
        // The two stored records are written to event5 as 48 bytes. Bytes 16–24 of the first are
        // its type, code and value in little-endian order.
        waitFor(() -> runMyService(service) != null && device("event5").length() == 48);
        byte[] events = Files.readAllBytes(device("event5").toPath());
        assertArrayEquals(new byte[] {1, 0, 0x1e, 0, 1, 0, 0, 0}, java.util.Arrays.copyOfRange(events, 16, 24));

        tapAgain(m, launcherIntent());
        waitFor(() -> runMyService(service) != null && device("input.log").exists());
        // Text entries run as an input text command, which the stub records in input.log.
        assertEquals("text a%sb", Files.readAllLines(device("input.log").toPath()).get(0));

        // End of the list: the root way back to the previous app.
        tapAgain(m, launcherIntent());
        assertEquals(java.util.Arrays.asList("text a%sb", "keyevent KEYCODE_APP_SWITCH", "keyevent KEYCODE_APP_SWITCH"),
                Files.readAllLines(device("input.log").toPath()));
    }

    /**
     * The erase file's bytes are written unchanged to the device named by KEYEVENT_ID_PREF after
     * the service declines the key.
     */
    @Test
    public void keyPassedOnToTheAppIsErased() throws Exception {
        byte[] bs = multilauncherCommon.hex2bin("0100000002000000");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "multilauncher_bs"))) {
            out.write(bs);
        }
        prefs("SETTING_KEY_PREF").edit().putString("KEYEVENT_ID_PREF", "4").putBoolean("KEY_MODE_NORM_PREF", false)
                .putInt("LONGPRESS_TIME_PREF", 0).commit();
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        // False means the key is passed on rather than consumed, which is when the write happens.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        waitFor(() -> device("event4").length() == bs.length);
        assertArrayEquals(bs, Files.readAllBytes(device("event4").toPath()));
    }
}
