/*
 * Settings screen for the launcher that, on each resume, reloads saved switches from
 * SharedPreferences and rebuilds rows for usage access, accessibility, overlay permission and, on
 * rooted devices, DEL-key capture, then wires buttons to the other setting screens. MyService is
 * started in onCreate and later receives commands through the SERVICE_STATUS extra: start or stop
 * key capture, and PLAYSTOREOFF. DEL capture runs in steps that share static state. A button click
 * sets captureState to 1, onKeyUp stores the scan code, updateHandler receives the input event id,
 * and onPause writes both into a private binary file.
 */
package com.jp.ssipa.multilauncher;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Settings screen; it finishes itself whenever it is paused, so each visit rebuilds the rows in
 * onResume. captureState tracks DEL-key capture: 0 means idle, 1 means capture requested, and 2
 * means a scan code has been stored.
 */
public class MainSettingActivity extends AppCompatActivity {

	/**
	 * Set from multilauncherCommon.isRoot() in onCreate. It decides whether the DEL capture row is
	 * built and whether onPause stops capture and writes the key file.
	 */
	private boolean isRooted      = false;
	/**
	 * These switches are static, so they outlive the instance. onResume reloads them from
	 * SETTING_PREF using the same defaults as these initializers, so an unsaved switch reads the
	 * same either way.
	 */
	static boolean  overview_sw   = multilauncherCommon.isOREO;
	static boolean  pre_activity_sw  = multilauncherCommon.isLOLLIPOP&&!multilauncherCommon.isOREO;
    static boolean  pre_lock_sw   = false;

	/**
	 * Static because the static updateHandler, onKeyUp, the capture button listener and onPause
	 * all read and change it. onCreate puts it back to 0 for each new instance.
	 */
	private static int captureState = 0;
	/**
	 * "?" marks an unknown value. Both the handler and onPause compare against "?" with equals, so
	 * the placeholder must stay exactly this string.
	 */
	private static String input_eventid = "?";
	private static String scancode_del  = "?";

	/**
	 * Kept static so the static updateHandler can re-enable and relabel the button. Each rooted
	 * onResume replaces it with the newly inflated button.
	 */
	private static Button getdelBtn = null;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only reacts while a capture is requested. Any other key shows a toast and leaves the
		// state at 1, so the user can press again; super.onKeyUp runs in every case.
		if (captureState == 1) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// Stored as unpadded lowercase hex; for example, scan code 14 becomes "e". It is
				// saved at once so onResume can reload it, and state 2 makes onPause skip the
				// stop-capture command and write the file.
				scancode_del = Integer.toHexString(event.getScanCode());

				SharedPreferences sharedPrefs = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putString("SCANCD_DEL_PREF", scancode_del);
				edit.commit();

				multilauncherCommon.dgLog("MainSetAct.onKeyUp scancode="+scancode_del);
				captureState = 2;
			} else {
				Toast.makeText(this, "Not press DEL key, Error.", Toast.LENGTH_LONG).show();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * A message with what == 1 carries the input event id string in obj. The id is only held in
	 * memory here and is persisted in onPause. If no scan code has arrived yet, the state drops
	 * back to 0 so another click can start a new capture.
	 */
	static Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				input_eventid = (String) msg.obj ;
				multilauncherCommon.dgLog("MainSetAct." + " result:" + "receive message:" + input_eventid);
				getdelBtn.setEnabled(true);
				// The label is reset to the resource text before the two values are appended, so
				// repeated messages don't stack suffixes.
				getdelBtn.setText(R.string.getdel_txt);
				getdelBtn.setText(getdelBtn.getText() + " Input/event[" + input_eventid + "]" + ", Del scanCD[" + scancode_del + "]");
				if(scancode_del.equals("?")) captureState = 0;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isRooted = multilauncherCommon.isRoot();
		captureState = 0;

		setContentView(R.layout.activity_main_setting);

		// バックグラウンドで動くやつ
		Intent startIntent = new Intent(this, MyService.class);
		// On OREO and later, the service is started with startForegroundService; older versions
		// use startService. The same branch repeats for every later command sent to MyService.
		if (multilauncherCommon.isOREO) this.startForegroundService(startIntent);
		else                            this.startService(startIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		multilauncherCommon.dgLog("MainSetAct.onResume start");

        SharedPreferences sharedPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
		int val = sharedPrefs.getInt("COUNT_PREF", 0);
		// When the stored counter exceeds COUNT_LIMIT, the rating dialog opens. Each of its
		// buttons then overwrites COUNT_PREF with -1, 0 or -2.
		if (multilauncherCommon.COUNT_LIMIT < val) {
			goGooglePlayStore();
		}
		overview_sw     = sharedPrefs.getBoolean("OVERVIEW_SW_PREF",
                multilauncherCommon.isOREO);
		pre_activity_sw = sharedPrefs.getBoolean("PRE_ACTIVITY_SW_PREF",
				multilauncherCommon.isLOLLIPOP&&!multilauncherCommon.isOREO);
		pre_lock_sw     = sharedPrefs.getBoolean("PREF_PRE_LOCK_SW",
                false);

		// scancode_del を取得
		SharedPreferences keyPrefs = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
		// The persisted values replace the static ones, so an id or scan code from an earlier
		// visit shows in the capture button label.
		input_eventid = keyPrefs.getString("KEYEVENT_ID_PREF", "?");
		scancode_del  = keyPrefs.getString("SCANCD_DEL_PREF", "?");

		/***************************** 以下View部分 ****************************************/

		if (multilauncherCommon.isLOLLIPOP) {
			LayoutInflater inflaterU = LayoutInflater.from(this);
			LinearLayout addLayoutU = (LinearLayout) findViewById(R.id.add_row_usage);
			addLayoutU.removeAllViews();
			View viewU = inflaterU.inflate(R.layout.activity_main_setting_row, null);
			// The button label depends on the usage grant and, when the grant is missing, on root.
			// The help text below picks one of four strings from both flags.
			if (isUsageStatsAllowed()) {
				((Button) viewU.findViewById(R.id.main_setting_btn)).setText(R.string.usageaccess_btn_title);
			} else {
				if (isRooted) { ((Button) viewU.findViewById(R.id.main_setting_btn)).setText(R.string.usageaccess_root_btn_title); }
				else          { ((Button) viewU.findViewById(R.id.main_setting_btn)).setText(R.string.usageaccess_not_btn_title); }
			}
			viewU.findViewById(R.id.main_setting_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The button always opens the system usage access screen, whether or not
					// access is already granted.
					Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivity(intent);
				}
			});
			if (isUsageStatsAllowed()) {
				if (isRooted) { ((TextView) viewU.findViewById(R.id.main_setting_txt)).setText(R.string.usageaccess_not_root_help_txt); }
				else          { ((TextView) viewU.findViewById(R.id.main_setting_txt)).setText(R.string.usageaccess_help_txt); }
			} else {
				if (isRooted) { ((TextView) viewU.findViewById(R.id.main_setting_txt)).setText(R.string.usageaccess_root_help_txt); }
				else          { ((TextView) viewU.findViewById(R.id.main_setting_txt)).setText(R.string.usageaccess_not_help_txt); }
			}
			addLayoutU.addView(viewU);
		}

		LayoutInflater inflaterA = LayoutInflater.from(this);
		LinearLayout addLayoutA = (LinearLayout) findViewById(R.id.add_row_accessibility);
		addLayoutA.removeAllViews();
		View viewA = inflaterA.inflate(R.layout.activity_main_setting_row, null);
		// Whether the accessibility service counts as on comes from the running-services scan in
		// isAccessibilityService. The button shows a confirmation dialog before opening the
		// settings.
		if (isAccessibilityService()) {
			((Button) viewA.findViewById(R.id.main_setting_btn)).setText(R.string.accessibility_btn_title);
		} else {
			((Button) viewA.findViewById(R.id.main_setting_btn)).setText(R.string.accessibility_not_btn_title);
		}
		viewA.findViewById(R.id.main_setting_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goAccessibilityService();
			}
		});
		if (isAccessibilityService()) {
			((TextView) viewA.findViewById(R.id.main_setting_txt)).setText(R.string.accessibility_help_txt);
		} else {
			((TextView) viewA.findViewById(R.id.main_setting_txt)).setText(R.string.accessibility_not_help_txt);
		}
		addLayoutA.addView(viewA);


		// The overlay row is added only while the permission is missing. When the permission is
		// granted, its container is left untouched.
		if (!isSystemAlertWindowAllowed()) {
			LayoutInflater inflaterA2 = LayoutInflater.from(this);
			LinearLayout addLayoutA2 = (LinearLayout) findViewById(R.id.add_row_system_alert);
			addLayoutA2.removeAllViews();
			View viewA2 = inflaterA2.inflate(R.layout.activity_main_setting_row, null);
			((Button) viewA2.findViewById(R.id.main_setting_btn)).setText(R.string.systemalert_not_btn_title);
			viewA2.findViewById(R.id.main_setting_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goSystemAlertWindow();
				}
			});
			((TextView) viewA2.findViewById(R.id.main_setting_txt)).setText(R.string.systemalert_not_help_txt);
			addLayoutA2.addView(viewA2);
		}

		if (isRooted) {
			LayoutInflater inflaterH = LayoutInflater.from(this);
			LinearLayout addLayoutH = (LinearLayout) findViewById(R.id.add_row_getdel);
			addLayoutH.removeAllViews();
			View viewH = inflaterH.inflate(R.layout.activity_main_setting_row, null);
			getdelBtn = ((Button) viewH.findViewById(R.id.main_setting_btn));
			getdelBtn.setText(R.string.getdel_txt);
			getdelBtn.setText(getdelBtn.getText()+" Input/event[" + input_eventid + "]" + ", Del scanCD[" + scancode_del + "]");
			// Keeps the button disabled while a capture is pending (state 1). updateHandler
			// enables it again when the event id arrives.
			if (captureState != 1) getdelBtn.setEnabled(true);
			else                getdelBtn.setEnabled(false);
			getdelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MainSettingActivity.this, MyService.class);

					// Clicks during a pending capture are ignored. The scan code is reset to "?"
					// so a stale value can't be written, and MyService gets keyEventStartCapture
					// with EVENT_ID "-1".
					if (captureState!=1) {
						getdelBtn.setEnabled(false);
						captureState = 1;
						scancode_del = "?";
						intent.putExtra("SERVICE_STATUS", "keyEventStartCapture");
						intent.putExtra("EVENT_ID", "-1");

						if (multilauncherCommon.isOREO) MainSettingActivity.this.startForegroundService(intent);
						else MainSettingActivity.this.startService(intent);
					}
				}
			});
			((TextView) viewH.findViewById(R.id.main_setting_txt)).setText(R.string.getdel_help_txt);
			addLayoutH.addView(viewH);
		}

		/********** 以下通常Button *********/
		findViewById(R.id.settingfullkey_all_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainSettingActivity.this, KeySettingActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.settingfullkey_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainSettingActivity.this, KeyListActivity.class);
				startActivity(intent);
			}
		});

		// Each checkbox mirrors its static switch and commits to SETTING_PREF on every click. The
		// overview switch can only be changed on OREO and later.
		CheckBox oview_switch = (CheckBox) findViewById(R.id.overview_check);
		oview_switch.setChecked(overview_sw);
		oview_switch.setEnabled(multilauncherCommon.isOREO);
		oview_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox)view;
				overview_sw = cb.isChecked();
				SharedPreferences settingPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
				SharedPreferences.Editor edit = settingPrefs.edit();
				edit.putBoolean("OVERVIEW_SW_PREF", cb.isChecked());
				edit.commit();
			}
		});

		CheckBox preact_switch = (CheckBox) findViewById(R.id.pre_activity_check);
		preact_switch.setChecked(pre_activity_sw);
		preact_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				pre_activity_sw = cb.isChecked();
				SharedPreferences settingPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
				SharedPreferences.Editor edit = settingPrefs.edit();
				edit.putBoolean("PRE_ACTIVITY_SW_PREF", cb.isChecked());
				edit.commit();
			}
		});

		CheckBox prelock_switch = (CheckBox) findViewById(R.id.pre_lock_check);
		prelock_switch.setChecked(pre_lock_sw);
		prelock_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cb = (CheckBox) view;
				pre_lock_sw = cb.isChecked();
				SharedPreferences settingPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
				SharedPreferences.Editor edit = settingPrefs.edit();
				edit.putBoolean("PREF_PRE_LOCK_SW", cb.isChecked());
				edit.commit();
			}
		});

		// SettingActivity chooses which list to edit from the SETTING_TYPE extra; this button and
		// the three below each pass a different key.
		findViewById(R.id.homeselect_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainSettingActivity.this, SettingActivity.class);
				intent.putExtra("SETTING_TYPE", "HOMELIST_PREF");
				startActivity(intent);
			}
		});

		findViewById(R.id.homechange_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openHomeChooser();
			}
		});

		findViewById(R.id.settinghome_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(MainSettingActivity.this, SettingActivity.class);
		        intent.putExtra("SETTING_TYPE", "APPLIST_HOME_PREF");
		        startActivity(intent);
			}
		});

		findViewById(R.id.settingback_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(MainSettingActivity.this, SettingActivity.class);
		        intent.putExtra("SETTING_TYPE", "APPLIST_BACK_PREF");
		        startActivity(intent);
			}
		});

		Button hkeyBtn = (Button) findViewById(R.id.settinghkey_btn);
		// The button is enabled only if the named package has a MAIN/LAUNCHER activity, since
		// checkInstall searches only that list.
		boolean isinstall = checkInstall("com.jp.ssipa.terrainlauncher");
		hkeyBtn.setEnabled(isinstall);
		hkeyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(MainSettingActivity.this, SettingActivity.class);
		        intent.putExtra("SETTING_TYPE", "APPLIST_PREF");
		        startActivity(intent);
			}
		});
		TextView hkeyTxt = (TextView) findViewById(R.id.settinghkey_txt);
		// LinkMovementMethod makes links inside this text clickable.
		hkeyTxt.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	protected void onPause() {
		super.onPause();
		multilauncherCommon.dgLog("MainSetAct.onPause start");

		// Capture cleanup runs only on rooted devices, matching the capture row built in onResume.
		if (isRooted) {
			/***************************** キャプチャ未完了ならキャプチャ停止 ****************************************/
			if (captureState < 2) {
				Intent pauseIntent1 = new Intent(this, MyService.class);
				captureState = 0;
				pauseIntent1.putExtra("SERVICE_STATUS", "keyEventStopCapture");

				if (multilauncherCommon.isOREO) this.startForegroundService(pauseIntent1);
				else                            this.startService(pauseIntent1);
			}

			/***************************** イベントIDとscancodeが取れた場合、登録してバイナリを書き出す ********************************/
			if (!input_eventid.equals("?") && !scancode_del.equals("?") && captureState == 2) {
				SharedPreferences keyPrefs = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
				SharedPreferences.Editor ed2 = keyPrefs.edit();
				ed2.putString("KEYEVENT_ID_PREF", input_eventid);
				ed2.commit();

				// 4桁にゼロ埋めしたscancode (リトルエンディアンで埋め込む)
				String scancode_pad = String.format("%4s", scancode_del).replace(" ", "0");

				// A fixed hex template with the padded scan code inserted at two places. hex2bin
				// turns it into bytes, and MODE_PRIVATE replaces any earlier contents of
				// multilauncher_bs.
				String tmp_binStr = "115ae05f0000000005e10300000000000100" + scancode_pad.substring(2, 4) + scancode_pad.substring(0, 2) + "01000000115ae05f0000000005e10300000000000000000000000000115ae05f00000000988c0400000000000100" + scancode_pad.substring(2, 4) + scancode_pad.substring(0, 2) + "00000000115ae05f00000000988c0400000000000000000000000000";
				try {
					FileOutputStream keyStream = openFileOutput("multilauncher_bs", MODE_PRIVATE);
					keyStream.write(multilauncherCommon.hex2bin(tmp_binStr));
					keyStream.flush();
					keyStream.close();
					// captureState is reset only after a successful write. On failure it stays at 2
					// until the next onCreate.
					captureState = 0;
					multilauncherCommon.dgLog("MainSetAct." + " " + "multilauncher_bs" + " update");
				} catch (Exception e) {
					// On failure, the stack trace is only logged; the screen still finishes below.
					multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
				}
			}
		}

		// The accessibility service is restarted only if it already shows as running. finish then
		// ends this instance, so the next visit runs onCreate again.
		startAccessibilityService();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_rating) {
			// The rating menu item opens the same dialog that onResume shows when the counter
			// exceeds its limit.
			goGooglePlayStore();
			return true;
		}
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * FakeHome is enabled only around the HOME launch and disabled right after startActivity
	 * returns. DONT_KILL_APP keeps this process alive across both component changes.
	 */
	public void openHomeChooser() {
		PackageManager pm = getPackageManager();

		ComponentName componentName = new ComponentName(this,FakeHome.class);

		pm.setComponentEnabledSetting(componentName,
										   PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
										   PackageManager.DONT_KILL_APP);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);

		pm.setComponentEnabledSetting(componentName,
										   PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
										   PackageManager.DONT_KILL_APP);
	}

    /**
     * 引数のPackageManager内のアプリとして有効活動一覧を取得する
     * @param pm パッケージマネージャ
     * @return アプリ一覧のResolveInfoオブジェクトリスト
     */
    public List<ResolveInfo> getLauncheableActivityList(PackageManager pm) {
        // Only activities that declare both MAIN and LAUNCHER are returned, with no query flags.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        // MAIN/LAUNCHERが一致するインテントオブジェクトを取得
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(mainIntent, 0);
    }

	/**
	 * インストールされているかのチェック
	 * @return 存在していればtrue
	 */
	public boolean checkInstall(String packageName) {
		Log.v("checkInstall", packageName);
        PackageManager pm = getPackageManager();
		// 有効なアプリ一覧を取得
		List<ResolveInfo> resList = getLauncheableActivityList(pm);
		boolean isInstalled = false;
		String   name ;
		// Packages with no launcher activity are never found. The scan stops at the first matching
		// package name, and an empty list returns false.
		for(ResolveInfo activityInfo : resList)
		{
			name = activityInfo.activityInfo.applicationInfo.packageName;
			if (name.equals(packageName)) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * The dialog's Yes, Skip and No buttons set COUNT_PREF to -2, 0 and -1 respectively.
	 */
	public void goGooglePlayStore() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle(R.string.dialog_title);
		alertDialog.setMessage(R.string.dialog_msg);

		//Noを選択するとダイアログを閉じます
		alertDialog.setNegativeButton(R.string.dialog_ng, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putInt("COUNT_PREF", -1);	// 起動回数カウンター
				edit.commit();
				return;
			}
		});

		//Skipを選択するとダイアログを閉じます
		alertDialog.setNeutralButton(R.string.dialog_skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putInt("COUNT_PREF", 0);	// 起動回数カウンター
				edit.commit();
				return;
			}
		});

		//Yesを選択するとアプリ画面に移動
		alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//ストアのアプリページへ飛ばす
				Intent intent;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
				try {
					// If no app handles market: URIs, nothing opens, but the counter is still set
					// to -2.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}

                SharedPreferences sharedPrefs = getSharedPreferences("SETTING_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putInt("COUNT_PREF", -2);	// 起動回数カウンター
				edit.commit();
			}
		});

		// show() does not wait for a choice, so PLAYSTOREOFF is sent to MyService right away,
		// whichever button is pressed later.
		alertDialog.show();

		Intent playstoreIntent = new Intent(this, MyService.class);
		playstoreIntent.putExtra("SERVICE_STATUS", "PLAYSTOREOFF");
		if (multilauncherCommon.isOREO) this.startForegroundService(playstoreIntent);
		else                            this.startService(playstoreIntent);
		multilauncherCommon.dgLog("MainSettingActivity.startService PLAYSTORE_OFF");
	}

	public boolean isUsageStatsAllowed(){
		AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
		// return false.
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	public boolean isSystemAlertWindowAllowed(){
		AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), getPackageName());
		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	public void goSystemAlertWindow(){
		Uri Packuri = Uri.parse("package:" + getPackageName());
		// Opens the overlay permission page for this package only.
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Packuri);
		startActivity(intent);
	}

	public void goAccessibilityService() {
		AlertDialog.Builder dDialog = new AlertDialog.Builder(this);
		TextView dTextView = new TextView(this);
		dTextView.setText(R.string.usageaccess_dialog_txt);
		dTextView.setTextSize(12);
		dTextView.setPadding(20,20,20,20);
		dDialog.setIcon(R.drawable.ic_launcher);
		dDialog.setTitle(R.string.usageaccess_dialog_title);
		dDialog.setView(dTextView);
		// "No" simply dismisses the dialog; only "Yes" opens the system accessibility settings.
		dDialog.setNegativeButton(R.string.usageaccess_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dDialog.setPositiveButton(R.string.usageaccess_dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivity(intent);
			}
		});
		dDialog.show();
	}

	public void startAccessibilityService(){
		// The service is started only when the running-services scan already lists it; otherwise
		// nothing happens.
		if (!isAccessibilityService()) return;
		Intent accessIntent = new Intent(this, MyAccessibilityService.class);
		startService(accessIntent);
	}
	public boolean isAccessibilityService(){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for up to Integer.MAX_VALUE entries so the list isn't cut short. A class name match
		// anywhere in the list sets the result to true.
		Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
		boolean service_on = false;
		while (iterator.hasNext()) {
			if (MyAccessibilityService.class.getName().equals(iterator.next().service.getClassName()))	service_on = true;
		}
		return service_on;
	}

}
