package com.jp.ssipa.multilauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: each LAUNCHER activity of this
 * package is started through its launch intent, and its screen is saved as target/start-NAME.png.
 * The launcher icon's list (APPLIST_PREF) gets one entry first, the settings screen, so that
 * MainActivity shows its cover instead of finishing at once on an empty list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("APPLIST_PREF", 0).edit().putInt("APPS_NUM_PREF", 1)
                .putString("1", app.getPackageName() + "," + MainSettingActivity.class.getName() + ",Settings").commit();
        System.out.println("rooted device: " + multilauncherCommon.isRoot());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .setClassName(app, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(info.activityInfo.name), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String file = "target/start-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("started " + info.activityInfo.name + " (" + activity.getTitle() + "): " + file);
        }
    }
}
