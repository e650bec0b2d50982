/*
 * Static helpers and shared constants for the launcher, with no instance state and no mutable
 * fields. Icons take a round trip: drawableToBitmap shrinks a drawable to a small bitmap,
 * bitmapToString turns it into Base64 PNG text that can be stored as a string, and stringToBitmap
 * with bitmapToDrawable rebuilds it. The class also converts hex text to bytes, renders stack
 * traces as text, probes for su, and logs to logcat and to an optional file. keyCode2keyList maps
 * supported key codes onto one compact index range.
 */
package com.jp.ssipa.multilauncher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class multilauncherCommon {

    public static final String SETTINGS_UP_BROADCAST = "COM.JP.SSIPA.MULTILAUNCHER.UPDATE";
    public static final String CLASS_OWN = "com.jp.ssipa.multilauncher.MainActivity" ;
    public static final String CLASS_HOME = "com.jp.ssipa.multilauncher.MainActivityHome" ;
    public static final String CLASS_OVERVIEW = "com.android.systemui.recents.RecentsActivity";

    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String ACTIVITY_NAME = "ACTIVITY_NAME";
    public static final String ADD_VIEW = "ADD_VIEW";
    public static final String SET_VIEW = "SET_VIEW";
    public static final String REMOVE_VIEW = "REMOVE_VIEW";
    public static final String SWAP_KEY = "SWAP_KEY";

    public static final String SCRLOCK = "SCRLOCK";
    public static final String CLEAR_MODE = "CLEAR_MODE";

    public static final String SERVICE_STATUS = "SERVICE_STATUS";
    public static final String SETTING_TYPE = "SETTING_TYPE";

    public static final String PREF_HOME_ICON = "HOME_ICON_PREF";
    public static final String APPLIST_PREF = "APPLIST_PREF";
    public static final String APPLIST_BACK_PREF = "APPLIST_BACK_PREF";
    public static final String APPLIST_HOME_PREF = "APPLIST_HOME_PREF";
    public static final String HOMELIST_PREF = "HOMELIST_PREF";
    public static final String SETTING_PREF = "SETTING_PREF";
    public static final String SETTING_KEY_PREF = "SETTING_KEY_PREF";
    public static final String PREF_PRE_ACTIVITY = "PREF_PRE_ACTIVITY";
    public static final String PREF_PRE_PACKAGE = "PREF_PRE_PACKAGE";
    public static final String PREF_COUNT = "COUNT_PREF";
    public static final String PREF_CTL_DOWN = "CTL_DOWN_PREF";
    public static final String PREF_SFT_DOWN = "SFT_DOWN_PREF";
    public static final String PREF_ALT_DOWN = "ALT_DOWN_PREF";
    public static final String PREF_KEY_NORM_MODE = "KEY_MODE_NORM_PREF";
    public static final String PREF_KEYS_MODE = "KEYS_MODE_PREF";
    public static final String PREF_KEYEVENT_ID = "KEYEVENT_ID_PREF";
    public static final String PREF_KEYTIMES_ID = "KEYTIMES_ID_PREF";
    public static final String PREF_OVERVIEW_SW = "OVERVIEW_SW_PREF";
    public static final String PREF_APPS_NUM = "APPS_NUM_PREF";
    public static final String PREF_PRE_ACTIVITY_SW = "PRE_ACTIVITY_SW_PREF";
    public static final String PREF_DELAY_TIME = "DELAY_TIME_PREF";
    public static final String PREF_LONGPRESS_TIME = "LONGPRESS_TIME_PREF";
    public static final String PREF_LONGPRESSWAIT_TIME = "LONGPRESSWAIT_TIME_PREF";
    public static final String PREF_RCVKEY_TOAST = "RCVKEY_TOAST_PREF";
    public static final String PREF_RCVKEY_VIBRATE = "RCVKEY_VIBRATE_PREF";
    public static final String PREF_RCVKEY_VIBRATE_TIME = "RCVKEY_VIBRATE_TIME_PREF";
    public static final String PREF_PRE_LOCK_SW = "PREF_PRE_LOCK_SW";
    public static final String PREF_SCANCD_DEL = "SCANCD_DEL_PREF";

    public static final String keyBS_1 = "115ae05f0000000005e10300000000000100" ;
    public static final String keyBS_2 = "01000000115ae05f0000000005e10300000000000000000000000000115ae05f00000000988c0400000000000100" ;
    public static final String keyBS_3 = "00000000115ae05f00000000988c0400000000000000000000000000" ;

    public static final int COUNT_LIMIT = 200;

    /**
     * The API-level and model flags are computed once, when the class loads, so they cannot change
     * while the process runs.
     */
    public static final boolean isLOLLIPOP = android.os.Build.VERSION.SDK_INT >= 21;
    public static final boolean isMARSHMALLOW = android.os.Build.VERSION.SDK_INT >= 23;
    public static final boolean isOREO = android.os.Build.VERSION.SDK_INT >= 26;
    public static final boolean isPIE = android.os.Build.VERSION.SDK_INT >= 28;
    public static final boolean isUDCAKE = android.os.Build.VERSION.SDK_INT >= 34;

    public static final boolean isGEMINI = android.os.Build.MODEL.contains("Gemini");
    public static final boolean isCOSMO = android.os.Build.MODEL.equals("Cosmo_Communicator");
    public static final boolean isASTRO = android.os.Build.MODEL.equals("Astro_Slide_5G_Transformer");


    //文字列をBitmapに変換
    public static Bitmap stringToBitmap(String icon) {

        // Reverses bitmapToString. The final copy returns a mutable ARGB_8888 bitmap, so callers
        // can draw on it, which a decoded bitmap does not allow.
        Bitmap bitmap = null;

        byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return bitmap.copy(Bitmap.Config.ARGB_8888, true);

    }

    public static BitmapDrawable bitmapToDrawable(Bitmap bitmap) {

		// Uses the BitmapDrawable constructor that takes no Resources, so no display density is
		// applied to the bitmap.
		return new BitmapDrawable(bitmap);

    }
    
    public static Bitmap drawableToBitmap(Drawable drawable)
    {

        int width ;
        int height ;
        Bitmap tmpBitmap ;

        // Bitmap-backed drawables are always forced to 64x64, whatever their source size or aspect
        // ratio.
        if ( drawable instanceof BitmapDrawable )
        {
            multilauncherCommon.dgLog("instanceof BitmapDrawable");

            BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;

            width = 64;
            height = 64;

            Bitmap reBitmap = bmpDrawable.getBitmap();
            tmpBitmap = Bitmap.createScaledBitmap(reBitmap, width, height, false);

        } else {
            multilauncherCommon.dgLog("Not instanceof BitmapDrawable");

            // Other drawables are rasterized at their intrinsic size. The config is ARGB_4444 when
            // the drawable reports any transparency and RGB_565 when it is opaque.
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            tmpBitmap = Bitmap.createBitmap(
                            width,
                            height,
                            drawable.getOpacity() != PixelFormat.OPAQUE ?
                                Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565 );

            // 大きいアイコンは64x64に縮小
            if (128 < width + height) {
                width = 64;
                height = 64;
            }

            // The bitmap is scaled while still blank, and the drawable is then drawn into the
            // result with bounds set to the final size. This way the drawable fills the reduced
            // bitmap instead of being cut off.
            tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, width, height, false);

            Canvas canvas = new Canvas(tmpBitmap );

            drawable.setBounds(0, 0, width, height);

            drawable.draw(canvas);

        }
        return tmpBitmap;

    }

    public static String bitmapToString(Bitmap bm) {
        // A null bitmap yields an empty string, not null, so callers that store the result always
        // get a string.
        String ret = "";
        if (bm != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. The output keeps
            // whatever pixels the bitmap holds.
            bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            ret = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        return ret;
    }

    public static byte[] hex2bin(String hexString) {

        // Each pair of hex characters becomes one byte, and integer division drops a trailing odd
        // character. For example, "0a1f" gives {10, 31}, and "ff" gives -1 because of the
        // narrowing cast to byte.
        byte[] ret = new byte[hexString.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
        }
        return ret;
    }

    public static String stacktraceToString(Exception e){
        // Captures the full printStackTrace output, including causes, as a string suitable for
        // dgLog.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static boolean isRoot(){

        boolean rc = false;
        Process process = null ;

        try {
            process = Runtime.getRuntime().exec("su" );
            // The result is true as soon as exec succeeds in starting su. The process's exit
            // status is never checked, and the process is destroyed right away in the finally
            // block.
            rc = true;

        } catch (IOException e) {
        } finally {
            if (process != null ) {
                process.destroy();
            }
        }

        return rc;

    }

    public static void dgLog(String str) {

        //ログキャットにログを表示させる。
        Log.v("multilauncher" + " ",str);

        //LOGファイル出力(ファイルが存在する時のみ)
        String fName = Environment.getExternalStorageDirectory() + "/multilauncher.log";
        File logFile = new File( fName );
        // Creates only the parent directory itself, not missing ancestors, and ignores whether
        // that succeeds.
        logFile.getParentFile().mkdir();

        // File logging is opt-in: nothing is written unless the log file already exists, and this
        // method never creates it.
        if (!logFile.exists()) return;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");

        // Each line is appended with a timestamp to the millisecond. Any failure, such as missing
        // storage permission, is swallowed silently, so logging can never throw to the caller.
        try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);

            bw.write(sdf.format(calendar.getTime()) + " " + str + "\n");
            bw.flush();
            bw.close();

        } catch (Exception e) {
        }

    }

    // キーコードをキーリストの位置に変換(対象外は-1)
    public static int keyCode2keyList(int keyCode) {

        // Digits 0 to 9 (key codes 7 to 16) map to positions 26 to 35.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ) {
            return keyCode + 19 ;
        }

        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z ) {
            // Letters A to Z (key codes 29 to 54) map to positions 0 to 25.
            return keyCode - KeyEvent.KEYCODE_A;
        }

        if (keyCode >= KeyEvent.KEYCODE_COMMA && keyCode <= KeyEvent.KEYCODE_PERIOD ) {
            // Comma (55) and period (56) map to positions 36 and 37.
            return keyCode - 19;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_APOSTROPHE:
                // Apostrophe (75) maps to 38, volume up (24) to 39 and volume down (25) to 40.
                // Together with the ranges above, this fills 0 to 40 with no gaps.
                return keyCode - 37;

            case KeyEvent.KEYCODE_VOLUME_UP:
                return keyCode + 15;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return keyCode + 15;
        }


        // Any other key code returns -1, and callers must check for this before using the result
        // as an index.
        return -1;

    }

}
