/*
 * A settings screen for key handling that keeps its values in the "SETTING_KEY_PREF" preferences
 * and mirrors them in static fields. Each onResume reloads every field from the preferences and
 * binds it to a check box or seek bar. Check boxes save as soon as they are clicked. Seek bars
 * save only when the thumb is released, through seekBarCtl, which snaps the value to a step and
 * updates the matching label. After most changes, and again whenever the screen pauses,
 * startAccessibilityService sends a start intent to MyAccessibilityService, but only if that
 * service is already running.
 */
package com.jp.ssipa.multilauncher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class KeySettingActivity extends AppCompatActivity {

    // キーコード取得モード NORMAL ⇔ 漢字制御 
    static boolean        key_mode_normal            = true;
    static boolean        ctl_down_check             = false;
    static boolean        sft_down_check             = false;
    static boolean        alt_down_check             = false;
    static boolean        rcv_key_vibrate_check      = true;
    static boolean        rcv_key_toast_check        = true;

    /// 不正押下チェック用タイマー
    static int            key_delay_timer            = 1000;

    /// 長押し不正押下チェック用タイマー
    static int            key_longpress_timer        = 300;

    /// 長押し不正押下チェック用タイマー(押下待ち時間)
    static int            key_longpresswait_timer    = 300;

    // キー押下時のバイブレーション効果 時間(mS)
    static int            rcv_key_vibrate_time       = 200;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; every other key goes to the default handling at the
        // end.
        switch (keyCode) {
            // 本体の戻るキーが押されたとき
            case KeyEvent.KEYCODE_BACK:
                // Back opens MainSettingActivity and closes this screen instead of returning
                // through the back stack; super.onKeyDown is skipped for this key.
                Intent intent;
                intent = new Intent(this, MainSettingActivity.class);
                startActivity(intent);
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_setting);
    }

    @Override
    protected void onResume() {
        // Every field is re-read on each resume rather than once in onCreate, so values committed
        // while the screen was away, or by the handlers below, show up when the widgets are
        // rebuilt.
        super.onResume();

        // 保存データの呼び出し　KEY_MODE_NORM_PREF CTL_DOWN_PREF RCVKEY_VIBRATE_PREF RCVKEY_TOAST_PREF
        SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
        key_mode_normal = pref_key_setting.getBoolean("KEY_MODE_NORM_PREF", true);
        ctl_down_check = pref_key_setting.getBoolean("CTL_DOWN_PREF", false);
        sft_down_check = pref_key_setting.getBoolean("SFT_DOWN_PREF", false);
        alt_down_check = pref_key_setting.getBoolean("ALT_DOWN_PREF", false);
        rcv_key_vibrate_check = pref_key_setting.getBoolean("RCVKEY_VIBRATE_PREF", true);
        rcv_key_toast_check = pref_key_setting.getBoolean("RCVKEY_TOAST_PREF", true);

        // 保存データの呼び出し　LONGPRESS_TIME_PREF
        key_longpress_timer = pref_key_setting.getInt("LONGPRESS_TIME_PREF", 300);

        // 保存データの呼び出し　LONGPRESSWAIT_TIME_PREF
        key_longpresswait_timer = pref_key_setting.getInt("LONGPRESSWAIT_TIME_PREF", 300);

        // 保存データの呼び出し　DELAY_TIME_PREF
        key_delay_timer = pref_key_setting.getInt("DELAY_TIME_PREF", 1000);

        // 保存データの呼び出し　RCVKEY_VIBRATE_TIME_PREF
        rcv_key_vibrate_time = pref_key_setting.getInt("RCVKEY_VIBRATE_TIME_PREF", 200);

        // キーコード取得モード(NORMAL)
        CheckBox key_mode_normal_check = (CheckBox)findViewById(R.id.key_mode_normal_check);
        // The box is filled from the field that was just loaded, and the listener then keeps the
        // field, the stored value and the box in step.
        key_mode_normal_check.setChecked(key_mode_normal);
        key_mode_normal_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                key_mode_normal = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("KEY_MODE_NORM_PREF", chkb.isChecked());
                // commit writes synchronously, so the new value is already stored when the service
                // is signalled on the next line.
                editor.commit();
                startAccessibilityService();
                // Only this handler calls onResume directly, which reloads every field and
                // rebuilds every widget and listener from the preferences just committed.
                onResume();
            }
        });

        // 制御キー(CTL)を常時押下にする
        CheckBox ctl_down_check_work = (CheckBox)findViewById(R.id.ctl_down_check);
        // The CTL, SFT and ALT boxes follow one pattern: update the static flag, commit under its
        // own key, then signal the service, without rebuilding the screen.
        ctl_down_check_work.setChecked(ctl_down_check);
        ctl_down_check_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                ctl_down_check = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("CTL_DOWN_PREF", chkb.isChecked());
                editor.commit();
                startAccessibilityService();
            }
        });

        // 制御キー(SFT)を常時押下にする
        CheckBox sft_down_check_work = (CheckBox)findViewById(R.id.sft_down_check);
        sft_down_check_work.setChecked(sft_down_check);
        sft_down_check_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                sft_down_check = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("SFT_DOWN_PREF", chkb.isChecked());
                editor.commit();
                startAccessibilityService();
            }
        });

        // 制御キー(ALT)を常時押下にする
        CheckBox alt_down_check_work = (CheckBox)findViewById(R.id.alt_down_check);
        alt_down_check_work.setChecked(alt_down_check);
        alt_down_check_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                alt_down_check = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("ALT_DOWN_PREF", chkb.isChecked());
                editor.commit();
                startAccessibilityService();
            }
        });

        // キー押下時のバイブレーション効果(ON)
        CheckBox rcv_key_vibrate_check_work = (CheckBox)findViewById(R.id.rcv_key_vibrate_check);
        // The vibration and toast boxes use the same save-and-signal pattern, with their own keys.
        rcv_key_vibrate_check_work.setChecked(rcv_key_vibrate_check);
        rcv_key_vibrate_check_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                rcv_key_vibrate_check = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("RCVKEY_VIBRATE_PREF", chkb.isChecked());
                editor.commit();
                startAccessibilityService();
            }
        });

        // キー押下時の画面表示(トースト)
        CheckBox rcv_key_toast_check_work = (CheckBox)findViewById(R.id.rcv_key_toast_check);
        rcv_key_toast_check_work.setChecked(rcv_key_toast_check);
        rcv_key_toast_check_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox chkb = (CheckBox)view;
                rcv_key_toast_check = chkb.isChecked();
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putBoolean("RCVKEY_TOAST_PREF", chkb.isChecked());
                editor.commit();
                startAccessibilityService();
            }
        });

        // 不正押下チェック３(デバウンス時間) シークバー初期化
        TextView keyfaultpress_timer3_view_work = (TextView)findViewById(R.id.key_delay_timer_value);
        String keyfaultpress_timer3_disp_work = Integer.toString(key_delay_timer);
        String keyfaultpress_timer3_disp2_work = getResources().getString(R.string.timer_unit);
        // The label shows the stored millisecond value followed by the timer_unit string.
        keyfaultpress_timer3_view_work.setText(keyfaultpress_timer3_disp_work + keyfaultpress_timer3_disp2_work);

        SeekBar keyfaultpress_timer3_work = (SeekBar)findViewById(R.id.key_delay_timer_seekbar);
        // The range is 0 to 2000 with min 0, so the progress equals the stored millisecond value,
        // e.g. 1000 gives progress 1000.
        int timer3max = 2000;
        int timer3min = 0;
        keyfaultpress_timer3_work.setMax(timer3max);
        keyfaultpress_timer3_work.setProgress(key_delay_timer - timer3min);
        keyfaultpress_timer3_work.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // セーブは全て終了後に実施する。
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No value is saved while the thumb is dragged, and the label is not updated then
                // either; both happen here on release.
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                // seekBarCtl snaps to steps of 100 and returns the value to store, e.g. progress
                // 1234 becomes 1200. This handler does not signal the service; that only happens
                // later, in onPause.
                editor.putInt("DELAY_TIME_PREF", seekBarCtl(seekBar, timer3min, timer3max, 100, R.id.key_delay_timer_value, 0));
                editor.commit();
            }
        });

        //－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－

        // 不正押下チェック１(長押し) シークバー初期化
        TextView keyfaultpress_timer1_view_work = (TextView)findViewById(R.id.key_longpress_timer_value);
        String keyfaultpress_timer1_disp_work = Integer.toString(key_longpress_timer);
        String keyfaultpress_timer1_disp2_work = getResources().getString(R.string.timer_unit);
        keyfaultpress_timer1_view_work.setText(keyfaultpress_timer1_disp_work + keyfaultpress_timer1_disp2_work);

        SeekBar keyfaultpress_timer1_work = (SeekBar)findViewById(R.id.key_longpress_timer_seekbar);
        int timer1max = 2000;
        int timer1min = 0;
        keyfaultpress_timer1_work.setMax(timer1max);
        keyfaultpress_timer1_work.setProgress(key_longpress_timer - timer1min);
        keyfaultpress_timer1_work.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // セーブは全て終了後に実施する。
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                // Steps of 100 over the 0 to 2000 range, as for the delay timer, but this handler
                // also signals the service right after the commit.
                editor.putInt("LONGPRESS_TIME_PREF", seekBarCtl(seekBar, timer1min, timer1max, 100, R.id.key_longpress_timer_value, 0));
                editor.commit();
                startAccessibilityService();
            }
        });

        //－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－

        // 不正押下チェック２(２度目以降の押下待ち時間) シークバー初期化
        TextView keyfaultpress_timer2_view_work = (TextView)findViewById(R.id.key_longpresswait_timer_value);
        String keyfaultpress_timer2_disp_work = Integer.toString(key_longpresswait_timer);
        String keyfaultpress_timer2_disp2_work = getResources().getString(R.string.timer_unit);
        keyfaultpress_timer2_view_work.setText(keyfaultpress_timer2_disp_work + keyfaultpress_timer2_disp2_work);

        SeekBar keyfaultpress_timer2_work = (SeekBar)findViewById(R.id.key_longpresswait_timer_seekbar);
        // Range 0 to 2000 in steps of 100, like the other timers; this one is saved without
        // signalling the service either.
        int timer2max = 2000;
        int timer2min = 0;
        keyfaultpress_timer2_work.setMax(timer2max);
        keyfaultpress_timer2_work.setProgress(key_longpresswait_timer - timer2min);
        keyfaultpress_timer2_work.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // セーブは全て終了後に実施する。
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                editor.putInt("LONGPRESSWAIT_TIME_PREF", seekBarCtl(seekBar, timer2min, timer2max, 100, R.id.key_longpresswait_timer_value, 0));
                editor.commit();
            }
        });

        //－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－

        // キー押下時のバイブレーション効果(時間) シークバー初期化
        TextView rcv_key_vibrate_time_view_work = (TextView)findViewById(R.id.rcv_key_vibrate_time_value);
        String rcv_key_vibrate_time_disp_work = Integer.toString(rcv_key_vibrate_time);
        String rcv_key_vibrate_time_disp2_work = getResources().getString(R.string.timer_unit);
        rcv_key_vibrate_time_view_work.setText(rcv_key_vibrate_time_disp_work + rcv_key_vibrate_time_disp2_work);

        SeekBar rcv_key_vibrate_time_seekbar_work = (SeekBar)findViewById(R.id.rcv_key_vibrate_time_seekbar);
        // The bar holds the time minus 100, so the stored default of 200 sets progress 100. The
        // bar runs 0 to 200 and so covers times from 100 to 300.
        int timer4max = 200;
        int timer4min = 100;
        rcv_key_vibrate_time_seekbar_work.setMax(timer4max);
        rcv_key_vibrate_time_seekbar_work.setProgress(rcv_key_vibrate_time - timer4min);
        rcv_key_vibrate_time_seekbar_work.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // セーブは全て終了後に実施する。
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences pref_key_setting = getSharedPreferences("SETTING_KEY_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  pref_key_setting.edit();
                // min is 0 and offset is timer4min, so progress is snapped to steps of 10 and then
                // shifted by 100. For example, progress 157 becomes 150, the label reads 250 and
                // 250 is saved.
                editor.putInt("RCVKEY_VIBRATE_TIME_PREF", seekBarCtl(seekBar, 0, timer4max, 10, R.id.rcv_key_vibrate_time_value, timer4min));
                editor.commit();
            }
        });

    }

    @Override
    protected void onPause() {
        // Leaving the screen in any way signals the service and then finishes the activity, so a
        // later return always starts fresh through onCreate and onResume.
        super.onPause();
        startAccessibilityService();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sub, menu);
        return true;
    }

    /**
     * The settings menu item is consumed without any action; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // シークバーの値に応じた数値の設定
    public int seekBarCtl(SeekBar seekBar, int min, int max, int step, int setId, int offset) {
        // The value is rounded down to a multiple of step. Because the progress is a whole number,
        // adding 0.9 before the integer division does not change that floor, e.g. 199 with step
        // 100 gives 100.
        int setValue = seekBar.getProgress();
        setValue = (int)((setValue + 0.9) / step) * step ;
        // The clamps run in this order: bar maximum, then max, then min, so min wins if the bounds
        // ever cross.
        if (seekBar.getMax() < setValue){ setValue = seekBar.getMax(); }
        if (max < setValue){ setValue = max; }
        if (setValue < min){ setValue = min; }
        // Writing the snapped value back makes the thumb jump to the step that was actually saved.
        seekBar.setProgress(setValue);
        TextView setText_work = (TextView)findViewById(setId);
        String setText_work_disp = Integer.toString(setValue + offset);
        String setText_work_disp2 = getResources().getString(R.string.timer_unit);
        setText_work.setText(setText_work_disp + setText_work_disp2);
        // Progress excludes the offset while the label and the return value include it; callers
        // store the returned value.
        return setValue + offset;
    }

    /**
     * A start intent is sent only to a service that is already running, so this never launches the
     * service when it is stopped; what the service does with the intent is up to it.
     */
    public void startAccessibilityService() {
        if (isAccessibilityService()) {
            Intent intent = new Intent(KeySettingActivity.this, MyAccessibilityService.class);
            startService(intent);
        }
    }

    public boolean isAccessibilityService() {
        // The loop matches on the service's class name. On recent Android releases
        // getRunningServices lists only the caller's own services, which still includes this app's
        // service.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicesList = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : servicesList) {
            // サービスのクラス名が一致したら
            if (MyAccessibilityService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        // No match, including an empty list, means the service counts as not running.
        return false;
    }
}
