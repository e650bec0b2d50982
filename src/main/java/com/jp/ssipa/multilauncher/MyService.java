package com.jp.ssipa.multilauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that answers the SERVICE_STATUS requests of the activities: the cover
 * overlay, the home relaunch, the key toast, the rating reminder, key entries and key capture.
 */
public class MyService extends Service {

    private static final String CHANNEL_ID = "multilauncher";
    private static final int NOTIFY_ID = 1;
    private static final int NOTIFY_PLAYSTORE_ID = 2;

    private View cover = null;
    private boolean cover_shown = false;
    private Process capture = null;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(NOTIFY_ID, notification(getResources().getString(R.string.notification_text), null));

        String status = (intent == null) ? null : intent.getStringExtra("SERVICE_STATUS");
        multilauncherCommon.dgLog("MyService.onStartCommand " + status);
        if (status == null) return START_STICKY;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        switch (status) {
            case "BOOT":
                makeCover();
                break;

            case "ADD_VIEW":
                makeCover();
                if (!cover_shown) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            multilauncherCommon.isOREO ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                                       : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    wm.addView(cover, params);
                    cover_shown = true;
                }
                break;

            case "SET_VIEW":
                makeCover();
                setCover(intent.getStringExtra("PKG"), intent.getStringExtra("TITLE"),
                        intent.getStringExtra("ICON"), intent.getBooleanExtra("HOME_ICON", true));
                break;

            case "REMOVE_VIEW":
                if (cover_shown) {
                    wm.removeView(cover);
                    cover_shown = false;
                }
                break;

            case "LAUNCH":
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.setClassName(intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("ACTIVITY_NAME"));
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(launch);
                } catch (Exception e) {
                    multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
                }
                break;

            case "TOAST_CANCEL":
                if (MyAccessibilityService.key_toast != null) MyAccessibilityService.key_toast.cancel();
                break;

            case "PLAYSTOREON":
                Intent setting = new Intent(this, MainSettingActivity.class);
                PendingIntent pi = PendingIntent.getActivity(this, 0, setting, PendingIntent.FLAG_IMMUTABLE);
                getSystemService(NotificationManager.class).notify(NOTIFY_PLAYSTORE_ID,
                        notification(getResources().getString(R.string.rating_notification_text), pi));
                break;

            case "PLAYSTOREOFF":
                getSystemService(NotificationManager.class).cancel(NOTIFY_PLAYSTORE_ID);
                break;

            case "SWAP_KEY":
                final String keyevent = intent.getStringExtra("KEYEVENT");
                new Thread(new Runnable() {
                    public void run() {
                        swapKey(keyevent);
                    }
                }).start();
                break;

            case "keyEventStartCapture":
                startCapture(intent.getStringExtra("EVENT_ID"), intent.getStringExtra("KEY_TIMES"));
                break;

            case "keyEventStopCapture":
                stopCapture();
                break;
        }
        return START_STICKY;
    }

    private Notification notification(String text, PendingIntent pi) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(pi != null);
        if (pi != null) builder.setContentIntent(pi);
        return builder.build();
    }

    private void makeCover() {
        if (cover == null) {
            cover = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        }
    }

    // Same icon order as MainActivity.view_update: the entry's icon field, the package's icon,
    // then error_icon. Without the home icon the cover stays clear.
    private void setCover(String package_name, String title_name, String entry, boolean home_icon) {
        TextView title = (TextView) cover.findViewById(R.id.launcher_title);
        ImageView imageView = (ImageView) cover.findViewById(R.id.icon_image);
        if (!home_icon) {
            title.setText("");
            imageView.setImageDrawable(null);
            cover.setBackgroundColor(0);
            return;
        }
        String[] str_items = entry.split(",", -1);
        Drawable icon_image = null;
        if (str_items.length > 3) {
            icon_image = multilauncherCommon.bitmapToDrawable(multilauncherCommon.stringToBitmap(str_items[3]));
        } else {
            try {
                icon_image = getPackageManager().getApplicationIcon(package_name);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (icon_image == null) icon_image = getResources().getDrawable(R.drawable.error_icon);
        title.setText(title_name);
        imageView.setImageDrawable(icon_image);
        cover.setBackgroundColor(0x80000000);
    }

    // "InputText <text>" or "KeyEvent<N> <type> <code> <value> ..." in hex, run through su.
    private void swapKey(String keyevent) {
        StringBuilder cmd = new StringBuilder();
        if (keyevent.startsWith("InputText ")) {
            cmd.append("input text ").append(keyevent.substring(10)).append("\n");
        } else {
            String[] items = keyevent.split(" ");
            String device = "/dev/input/event" + items[0].substring(8);
            for (int i = 1; i + 2 < items.length; i += 3) {
                cmd.append("sendevent ").append(device);
                for (int j = i; j < i + 3; j++) cmd.append(" ").append(Long.parseLong(items[j], 16));
                cmd.append("\n");
            }
        }
        runSu(cmd.toString());
    }

    // Runs the commands through a root shell, as MainActivity does.
    static void runSu(String cmd) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream stdin = new DataOutputStream(p.getOutputStream());
            stdin.writeBytes(cmd);
            stdin.flush();
            stdin.close();
            p.waitFor();
        } catch (Exception e) {
            multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
        } finally {
            if (p != null) p.destroy();
        }
    }

    // EVENT_ID "-1": the device of the next released key goes to MainSettingActivity. Any other
    // id: KEY_TIMES lines of that device go to SetKeyeventActivity as "type code value ...".
    private void startCapture(final String event_id, final String key_times) {
        stopCapture();
        final boolean findDevice = "-1".equals(event_id);
        try {
            final Process p = Runtime.getRuntime().exec("su");
            capture = p;
            DataOutputStream stdin = new DataOutputStream(p.getOutputStream());
            stdin.writeBytes(findDevice ? "getevent\n" : "getevent /dev/input/event" + event_id + "\n");
            stdin.flush();
            new Thread(new Runnable() {
                public void run() {
                    Pattern release = Pattern.compile("/dev/input/event(\\d+): 0001 \\S+ 00000000");
                    StringBuilder codes = new StringBuilder();
                    int times = findDevice ? 0 : Integer.parseInt(key_times.trim());
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (findDevice) {
                                Matcher m = release.matcher(line);
                                if (m.matches()) {
                                    send(MainSettingActivity.updateHandler, m.group(1));
                                    break;
                                }
                            } else {
                                if (codes.length() > 0) codes.append(" ");
                                codes.append(line.replaceAll(" +", " "));
                                if (--times <= 0) {
                                    send(SetKeyeventActivity.updateHandler, codes.toString());
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
                    } finally {
                        p.destroy();
                    }
                }
            }).start();
        } catch (Exception e) {
            multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
        }
    }

    private static void send(Handler handler, String text) {
        handler.sendMessage(Message.obtain(handler, 1, text));
    }

    private void stopCapture() {
        if (capture != null) {
            capture.destroy();
            capture = null;
        }
    }
}
