/*
 * Edits one launch list held in the SharedPreferences file whose name arrives as the SETTING_TYPE
 * extra. onResume puts that name into the static setting_type, then builds the delay seek bar, the
 * mode radio row for key lists, the home-icon checkbox for HOMELIST_PREF, and the add, delete and
 * move buttons. It ends by calling llupdate, which draws one checkbox row per numbered record.
 * Records are comma-joined strings stored under keys "1" to APPS_NUM_PREF, or from "0" for
 * HOMELIST_PREF. Handlers rewrite those keys and send the UPDATE broadcast, and the receiver
 * registered in onResume answers it by calling llupdate again.
 */
package com.jp.ssipa.multilauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class SettingActivity extends AppCompatActivity {

    /**
     * Request codes for the two steps of adding a shortcut: first the pick of a shortcut-creating
     * activity, then that activity's own result.
     */
    private static final int REQUEST_SHORTCUT_LIST1 = 1;
    private static final int REQUEST_SHORTCUT_LIST2 = 2;

    /**
     * True only while the shortcut picker is open. onPause then keeps this activity alive so
     * onActivityResult can receive the picks, and every other launch resets it to false so onPause
     * finishes the activity.
     */
    static boolean sub_activity;
    /**
     * Full record text of the row whose checkbox the user last checked. llupdate re-checks any row
     * whose record equals it after each rebuild, and an empty string means no row is selected.
     */
    static String current_line = "";
    /**
     * Preference file name for the list being edited. onResume sets it from the intent, and every
     * listener reads it when it runs, so each listener uses the latest value.
     */
    static String setting_type = "";
    /**
     * Row container filled by llupdate; the delete, up and down handlers walk its children. It is
     * null until llupdate first runs, which the handlers check for.
     */
    static LinearLayout layout;

    /**
     * Rebuilds the rows whenever any handler here sends the UPDATE action. It only works between
     * onResume and onPause, while it is registered.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("COM.JP.SSIPA.MULTILAUNCHER.UPDATE")) {
                llupdate();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick at either step stores nothing.
        if(resultCode == RESULT_OK) {
            Log.v("onActivityResult", "RESULT_OK");
            switch (requestCode) {
                case REQUEST_SHORTCUT_LIST1:
                    Log.v("onActivityResult", "case 1");
                    // First step: the activity chosen from the ACTION_PICK_ACTIVITY list comes
                    // back as an intent. Starting it for result asks that app to build the
                    // shortcut, which arrives as the second step.
                    startActivityForResult(data, REQUEST_SHORTCUT_LIST2);
                    break;
                case REQUEST_SHORTCUT_LIST2:
                    Log.v("onActivityResult", "case 2");

                    // Second step: the created shortcut brings its name, its launch intent and an
                    // icon in one of two forms.
                    String title = data.getStringExtra(
                                                    Intent.EXTRA_SHORTCUT_NAME);
                    Log.v("onActivityResult title", title);
                    Intent i = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    Log.v("onActivityResult tourl", i.toUri(0));

                    Bitmap bmp = null;
                    Parcelable iconParceble;
                    iconParceble = data
                            .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

                    // The icon comes either as a Bitmap or as a resource name in another package,
                    // looked up through getResourcesForApplication and getIdentifier. If neither
                    // form is present, or the package is not found, bmp stays null and is still
                    // passed to bitmapToString.
                    if (iconParceble instanceof Bitmap) {
                        Drawable icon;
                        icon = new BitmapDrawable((Bitmap) iconParceble);

                        bmp = multilauncherCommon.drawableToBitmap(icon);
                    } else {
                        iconParceble = data
                                .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                        if (iconParceble instanceof Intent.ShortcutIconResource) {
                            try {
                                Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) iconParceble;
                                Resources resources = getPackageManager()
                                        .getResourcesForApplication(iconResource.packageName);
                                if (resources != null) {
                                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                                    Drawable icon = resources.getDrawable(id);
                                    bmp = multilauncherCommon.drawableToBitmap(icon);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                multilauncherCommon.dgLog(multilauncherCommon.stacktraceToString(e));
                            }
                        }
                    }
                    // toUri(0) turns the launch intent into the command string that becomes the
                    // record's last field.
                    onClick_exec(i.toUri(0), title, multilauncherCommon.bitmapToString(bmp));
                    break;
            }
        }
    }

    /**
     * Appends one record built from a command string, a title and an icon string. The package part
     * is taken from the command's "component=" segment when it has one.
     */
    public void onClick_exec(String lcmd, String ltitle, String bitmapString){
        String pkg_name;

        // "component=" is 10 characters long, so i points just past it. The package is the text up
        // to the next "/". For example, "component=com.a/.Main" gives "com.a". Without
        // "component=" (i is 9), or when i is not before j, the package is left empty.
        int i = lcmd.indexOf("component=", 0)+10;
        int j = lcmd.indexOf("/", i);
        if(9 < i && i < j){
            pkg_name = lcmd.substring(i, j);
        } else {
            pkg_name = "";
        }
        Log.v("onClick Pkg_name", pkg_name);

        // The new record takes key count+1 and the count is raised to match. For example, with
        // APPS_NUM_PREF 3 it is written under "4" and the count becomes 4. The fields are package,
        // empty, title, icon string and command, and llupdate reads them back as sp[0], sp[2] and
        // sp[3].
        SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        int appsnum = data.getInt("APPS_NUM_PREF", 0);
        appsnum++;
        editor.putInt("APPS_NUM_PREF", appsnum);
        editor.putString(Integer.toString(appsnum),  pkg_name + "," + "," + ltitle + "," + bitmapString + "," + lcmd);
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves for the screen this list was opened from and finishes this one. Any other
        // key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.v("onKeyDown", "BACK");
                Log.v("onKeyDown setting_type", setting_type);
                // Lists whose name contains APPLIST_KEY belong to a single key and return to
                // KeyListActivity. All other lists return to MainSettingActivity.
                if (setting_type.contains("APPLIST_KEY")) {
                    Log.v("onKeyDown setting_type", "APPLIST_KEY");
                    //
                    //Back to Setting List
                    //
                    Intent SetMainIntent = new Intent(
                            SettingActivity.this,
                            KeyListActivity.class);
                    startActivity(SetMainIntent);
                    finish();
                } else {
                    Log.v("onKeyDown setting_type", "not APPLIST_KEY");
                    //
                    //Back to Setting Main
                    //
                    Intent SetMainIntent = new Intent(SettingActivity.this,
                            MainSettingActivity.class);
                    startActivity(SetMainIntent);
                    finish();
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		// The fields are static and outlive any one instance, so creation clears the picker flag
		// and the selection left by an earlier instance.
		sub_activity = false;

        current_line = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
        LinearLayout addchk_row;
        // Each registration here is matched by the unregister in onPause, so the receiver is never
        // registered twice.
        registerReceiver(broadcastReceiver , new IntentFilter("COM.JP.SSIPA.MULTILAUNCHER.UPDATE"), Context.RECEIVER_EXPORTED);

		Intent SettingIntent = getIntent();
		// Re-read on every resume, so the static name always matches the intent that started this
		// activity.
		setting_type = SettingIntent.getStringExtra("SETTING_TYPE");
        Log.v("onResume setting_type", setting_type);
        //
        // Delay Time SeekBar control
        //
        SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
        // Defaults when the file has no values yet: a delay of 1000, mode 0 and a shown home icon.
        int delay_time = data.getInt("DELAY_TIME_PREF", 1000);
        int keys_mode = data.getInt("KEYS_MODE_PREF", 0);
        boolean home_icon = data.getBoolean("HOME_ICON_PREF", true);

        // Key lists take the delay from the shared SETTING_KEY_PREF file, and the seek bar is
        // disabled further down. They also get the mode radio row, and removeAllViews keeps
        // repeated resumes from adding a second copy of it.
        if (setting_type.contains("APPLIST_KEY")) {
            data = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
            delay_time = data.getInt("DELAY_TIME_PREF", 1000);

            LinearLayout larow = (LinearLayout) findViewById(R.id.add_radio_row);
            larow.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);

            LinearLayout rlayout = (LinearLayout) inflater
                    .inflate(R.layout.activity_setting_radio_row, null);

            RadioGroup rdgroup;
            rdgroup = (RadioGroup)rlayout.findViewById(R.id.RadioGroup_mode);

            // Stored mode 0, 1 or 2 selects the matching button; any other value leaves none
            // checked.
            if (keys_mode == 0) {
                rdgroup.check(R.id.radio_commonmode);
            }
            if (keys_mode == 1) {
                rdgroup.check(R.id.radio_multimode);
            }
            if (keys_mode == 2) {
                rdgroup.check(R.id.radio_notmultimode);
            }

            // Each change is stored at once: multimode maps to 1, notmultimode to 2, and anything
            // else, including -1 for no selection, maps to 0.
            rdgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // checkedIdにはラジオグループから選択されたラジオボタンのIDが入っています
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int mode = 0;
                    if (checkedId != -1) {
                        if (checkedId == R.id.radio_multimode) {
                            mode = 1;
                        }
                        if (checkedId == R.id.radio_notmultimode) {
                            mode = 2;
                        }
                    }
                    SharedPreferences.Editor editor = getSharedPreferences(setting_type, MODE_PRIVATE).edit();
                    editor.putInt("KEYS_MODE_PREF", mode);
                    editor.commit();
                }
            });
            larow.addView(rlayout);

        }

        TextView delay_timer = (TextView) findViewById(R.id.delay_timer_value);
        delay_timer.setText(Integer.toString(delay_time) + getResources().getString(R.string.timer_unit));
        SeekBar delay_timer_seekbar = (SeekBar) findViewById(R.id.delay_timer_seekbar);
        // The bar runs from 0 to 1800 with an offset of 200, so it covers delays of 200 to 2000.
        // The default 1000 becomes progress 800.
        delay_timer_seekbar.setMax(1800);
        delay_time = delay_time - 200;
        delay_timer_seekbar.setProgress(delay_time);

        boolean isKeyEnable;
        if (setting_type.contains("APPLIST_KEY")) {
            isKeyEnable = false;
        } else {
            isKeyEnable = true;
        }
        // Key lists show the shared delay read only.
        delay_timer_seekbar.setEnabled(isKeyEnable);

        SeekBar.OnSeekBarChangeListener seeker = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = getSharedPreferences(setting_type, MODE_PRIVATE).edit();
                // seekBarCtl snaps the released position to a step of 100, updates the label and
                // returns the value with the 200 offset added back, which is what gets stored.
                editor.putInt("DELAY_TIME_PREF", seekBarCtl(seekBar, 0, 1800, 100, R.id.delay_timer_value, 200));
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        };
        delay_timer_seekbar.setOnSeekBarChangeListener(seeker);
        //
        // Home icon check box control
        //
        if (setting_type.equals("HOMELIST_PREF")) {
            LayoutInflater inflater = LayoutInflater.from(this);

            addchk_row = (LinearLayout) findViewById(R.id.addchk_row);
            addchk_row.removeAllViews();

            LinearLayout clayout = (LinearLayout) inflater
                    .inflate(R.layout.activity_setting_chk_row, null);

            CheckBox ckView;
            ckView = (CheckBox)clayout.findViewById(R.id.home_icon_check);
            ckView.setChecked(home_icon);

            ckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);

                    CheckBox cb = (CheckBox) v;
                    SharedPreferences.Editor editor = data.edit();
                    editor.putBoolean("HOME_ICON_PREF", cb.isChecked());
                    editor.commit();

                    Intent intent = new Intent("COM.JP.SSIPA.MULTILAUNCHER.UPDATE");
                    sendBroadcast(intent);
                }
            });
            addchk_row.addView(clayout);
        }

        //
        // Set Setting help message
        //
        TextView delay_txt = (TextView) findViewById(R.id.delay_timer_textView);
        TextView help_txt = (TextView) findViewById(R.id.setting_help_txt);

	    // Picks the help text for the fixed list types; HOME and BACK share one template with the
	    // key name inserted.
	    if(setting_type.equals("HOMELIST_PREF")){
	    	help_txt.setText(R.string.setting_help_home_text);
	    }
	    if(setting_type.equals("APPLIST_PREF")){
	    		help_txt.setText(R.string.setting_help_hkey_text);
	    }
	    if(setting_type.equals("APPLIST_HOME_PREF")){
	    		help_txt.setText(getResources().getString(R.string.setting_help_text1) + "HOME" + getResources().getString(R.string.setting_help_text2));
	    }
	    if(setting_type.equals("APPLIST_BACK_PREF")){
	        help_txt.setText(getResources().getString(R.string.setting_help_text1) + "BACK" + getResources().getString(R.string.setting_help_text2));
	    }
        // label_keypref_list and label_key_list are used as parallel arrays. The index where
        // setting_type matches a preference name selects the key label shown in the help text.
        if (setting_type.contains("APPLIST_KEY")) {
            String key_item_Array[] = getResources().getStringArray(R.array.label_key_list);
            String keypref_item_Array[] = getResources().getStringArray(R.array.label_keypref_list);
            int i = 0;
            for ( i = 0; i < keypref_item_Array.length; i++) {
                if(setting_type.equals(keypref_item_Array[i])){
                    break;
                }
            }
            delay_txt.setText(getResources().getString(R.string.delay_timer_title_key));
            help_txt.setText(getResources().getString(R.string.setting_help_text1key)
                    + key_item_Array[i] + getResources().getString(R.string.setting_help_text2key));
        }
        //
        //Set App Add button
        //
        Button add;
        add = (Button) findViewById(R.id.add_btn);
        if(setting_type.equals("HOMELIST_PREF")){
        	add.setText(R.string.add_btn_home_text);
        }
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the flag false, onPause finishes this activity once the app list opens.
                SettingActivity.sub_activity = false;
                Intent intent = new Intent(SettingActivity.this, AppListActivity.class);
                intent.putExtra("SETTING_TYPE", setting_type);
                startActivity(intent);
            }
        });
        //
        //Set Shortcut Add button
        //
        add = (Button) findViewById(R.id.add_shortcut_btn);
        // For HOMELIST_PREF only the app add button stays active. Shortcut, key, delete, up and
        // down are all disabled.
        add.setEnabled(setting_type.equals("HOMELIST_PREF") ? false : true);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the flag true, onPause keeps this activity alive so both picker results
                // reach onActivityResult.
                SettingActivity.sub_activity = true;
                Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                intent.putExtra(
                        Intent.EXTRA_TITLE,
                        getResources().getString(R.string.app_name) );
                startActivityForResult(intent, REQUEST_SHORTCUT_LIST1);
            }
        });
        //
        //Set Key Add button
        //
        add = (Button) findViewById(R.id.add_key_btn);
        // Enabled only when multilauncherCommon.isRoot() returns true and the list is not the home
        // list.
        add.setEnabled(multilauncherCommon.isRoot() && !setting_type.equals("HOMELIST_PREF") ? true : false);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.sub_activity = false;
                Intent intent = new Intent(SettingActivity.this, SetKeyeventActivity.class);
                intent.putExtra("SETTING_TYPE", setting_type);
                startActivity(intent);
            }
        });
        //
        //Set Delete button
        //
        Button de;
        de = (Button) findViewById(R.id.delete_btn);
        de.setEnabled(setting_type.equals("HOMELIST_PREF") ? false : true);
        de.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if ( layout != null) {
                    // The row records and the count are removed here and written back below;
                    // DELAY_TIME_PREF, KEYS_MODE_PREF and HOME_ICON_PREF stay.
                    SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    Map<String, ?> map = data.getAll();
                    if(map.size() > 0) {
                        for (String key : map.keySet()) {
                            if (key.matches("[0-9]+") || key.equals("APPS_NUM_PREF")) editor.remove(key);
                        }
                        editor.commit();
                    }

                    // Each row's checkbox text is that row's full record. The unchecked rows are
                    // rewritten in view order as "1", "2" and so on. For example, rows A, B
                    // (checked) and C become "1"=A, "2"=C with a count of 2. If every row is
                    // checked, no count is written, so reads fall back to 0.
                    int j = 0;
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        LinearLayout larow;
                        larow = (LinearLayout) layout.getChildAt(i);
                        CheckBox ckView;
                        ckView = (CheckBox) larow.findViewById(R.id.delete_check);
                        if (ckView.isChecked() == false) {
                            j = j + 1;
                            editor.putString(Integer.toString(j), ckView
                                    .getText().toString());
                            editor.putInt("APPS_NUM_PREF", j);
                            editor.commit();
                        }
                    }
                }
                // Sent even when layout is null; the receiver rebuilds the rows from the rewritten
                // keys.
                Intent intent = new Intent("COM.JP.SSIPA.MULTILAUNCHER.UPDATE");
                sendBroadcast(intent);
            }
        });

        Button bu;
        bu = (Button) findViewById(R.id.up_btn);
        bu.setEnabled(setting_type.equals("HOMELIST_PREF") ? false : true);
        bu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layout != null) {
                    SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    // Only the first checked row moves. Row i, counted from 0, holds key i+1, and
                    // it swaps with key i. For example, i=2 writes the old "2" into "3" and the
                    // checked record into "2". The top row, i=0, stays put. The moved record still
                    // equals current_line, so the rebuild keeps it checked in its new place.
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        LinearLayout larow;
                        larow = (LinearLayout) layout.getChildAt(i);
                        CheckBox ckView;
                        ckView = (CheckBox) larow.findViewById(R.id.delete_check);
                        if (ckView.isChecked() == true) {
                            if (i > 0) {
                                editor.putString(Integer.toString(i + 1), data.getString(Integer.toString(i), ""));
                                editor.putString(Integer.toString(i), ckView.getText().toString());
                                editor.commit();
                            }
                            break;
                        }
                    }
                }
                Intent intent = new Intent("COM.JP.SSIPA.MULTILAUNCHER.UPDATE");
                sendBroadcast(intent);
            }
        });

        Button bd;
        bd = (Button) findViewById(R.id.down_btn);
        bd.setEnabled(setting_type.equals("HOMELIST_PREF") ? false : true);
        bd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(layout != null) {
                    SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
                    SharedPreferences.Editor editor = data.edit();
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        LinearLayout larow;
                        larow = (LinearLayout) layout.getChildAt(i);
                        CheckBox ckView;
                        ckView = (CheckBox) larow.findViewById(R.id.delete_check);
                        if (ckView.isChecked() == true) {
                            // The row moves only when it is not last. It then swaps keys i+1 and
                            // i+2. With a count of 4, i=3 is the last row and nothing changes.
                            if (i < data.getInt("APPS_NUM_PREF", 0) - 1) {
                                editor.putString(Integer.toString(i + 1), data.getString(Integer.toString(i + 2), ""));
                                editor.putString(Integer.toString(i + 2), ckView.getText().toString());
                                editor.commit();
                            }
                            break;
                        }
                    }
                }
                Intent intent = new Intent("COM.JP.SSIPA.MULTILAUNCHER.UPDATE");
                sendBroadcast(intent);
            }
        });

        llupdate();

	}

	@Override
	protected void onPause() {

		super.onPause();
        unregisterReceiver(broadcastReceiver);
		// Leaving the screen ends it unless the shortcut picker is pending.
		if(sub_activity == false){
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sub, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds every row from the stored records. It also sets layout, which the delete, up and
	 * down handlers depend on.
	 */
	public void llupdate()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        PackageInfo pInfo = null;

        Drawable d = null;

        layout = (LinearLayout)findViewById(R.id.addapp_row);
        layout.removeAllViews();

        SharedPreferences data = getSharedPreferences(setting_type, MODE_PRIVATE);
        PackageManager pm = getPackageManager();
        // The home list starts at key "0" and the others at "1", running up to APPS_NUM_PREF
        // inclusive. A missing key reads as "", which splits to the single field [""].
        for (int i = ((setting_type.equals("HOMELIST_PREF")) ? 0 : 1); i <= data.getInt("APPS_NUM_PREF", 0); i++) {
            String pstr = data.getString(Integer.toString(i),"");
            String sp[] = pstr.split(",",-1);

            // Records with more than three fields carry their own icon string in sp[3]. Otherwise
            // sp[0] is treated as a package, and both its icon and its PackageInfo come from
            // PackageManager. An unknown package gets the error icon and no label.
            if(sp.length > 3){
                d = multilauncherCommon.bitmapToDrawable(multilauncherCommon.stringToBitmap(sp[3]));
                pInfo = null;
            } else {
                try {
                    d = pm.getApplicationIcon(sp[0]);
                    pInfo = pm.getPackageInfo(sp[0], PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    d = getResources().getDrawable(R.drawable.error_icon);
                    pInfo = null;
                }
            }

            LinearLayout larow = (LinearLayout) inflater
                    .inflate(R.layout.activity_setting_row, null);
            if( d != null){
                ImageView imgView;
                imgView = (ImageView)larow.findViewById(R.id.icon_image);
                imgView.setImageDrawable(d);
            } else {
                ImageView imgView;
                imgView = (ImageView)larow.findViewById(R.id.icon_image);
                imgView.setImageResource(R.drawable.error_icon);
            }

            // The label is the stored title sp[2] when present, else the installed app's label,
            // else whatever the row layout already holds.
            if(sp.length > 2){
                TextView litxt;
                litxt = (TextView)larow.findViewById(R.id.label_text);
                litxt.setText(" " + sp[2]);
            } else if(pInfo != null){
                TextView litxt;
                litxt = (TextView)larow.findViewById(R.id.label_text);
                litxt.setText(" " + pInfo.applicationInfo.loadLabel(pm));
            }
            TextView ptxt;
            ptxt = (TextView)larow.findViewById(R.id.pname_text);
            // A shortcut whose command had no component was stored with an empty package and so
            // shows "[]".
            ptxt.setText(" [" + sp[0] + "]");
            CheckBox ckView;
            ckView = (CheckBox)larow.findViewById(R.id.delete_check);
            // Storing the whole record in the checkbox text lets the delete, up and down handlers
            // write the row back without looking it up again.
            ckView.setText(pstr);
            if (pstr.equals(current_line)){
                ckView.setChecked(true);
            } else {
                ckView.setChecked(false);
            }
            ckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // Checking a row records it and broadcasts. The rebuild then leaves checked
                    // only the rows equal to current_line, which gives single selection.
                    // Unchecking only clears the selection and does not rebuild.
                    if (cb.isChecked()) {
                        current_line = cb.getText().toString();

                        Intent intent = new Intent("COM.JP.SSIPA.MULTILAUNCHER.UPDATE");
                        sendBroadcast(intent);
                    } else {
                        current_line = "";
                    }
                }
            });

            layout.addView(larow);
        }

    }

    /**
     * Snaps the bar's progress down to a multiple of step, clamps it to the bar's max, then to
     * max, then to min, and writes it back. It then labels view_id with number+add_value and
     * returns that sum. Example: progress 750 with step 100 gives 750.9/100 = 7.509, truncated to
     * 7, so 700; with add_value 200 it shows and returns 900.
     */
    public int seekBarCtl(SeekBar seekBar, int min, int max, int step, int view_id, int add_value){
        int number = 0;
        // The 0.9 added to an integer progress never reaches the next step, so this truncates to
        // the step below, and progress 1800 stays 1800.
        number = (int) ((seekBar.getProgress() + 0.9) / step) * step;

        if(seekBar.getMax() < number){
            number = seekBar.getMax();
        }
        if(max < number){
            number = max;
        }
        if(min > number){
            number = min;
        }
        seekBar.setProgress(number);

        TextView text = (TextView) findViewById(view_id);
        text.setText(Integer.toString(number + add_value) + getResources().getString(R.string.timer_unit));

        return (number + add_value);
    }
}
