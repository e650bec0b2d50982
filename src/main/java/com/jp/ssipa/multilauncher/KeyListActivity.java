package com.jp.ssipa.multilauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the configurable keys, each with icons from its saved slots. Tapping a key opens
 * SettingActivity for that key's preferences file.
 */
public class KeyListActivity extends AppCompatActivity {

    static LinearLayout layout ;
    static String setting_type = "" ;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leads to MainSettingActivity, and finish drops this screen from the stack.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("onKeyDown","BACK") ;
            Intent intent = new Intent(this, MainSettingActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keylist);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tv = (TextView) findViewById(R.id.KeyList_help_txt);
        tv.setText(R.string.keylist_text_help);

        LayoutInflater inflater = LayoutInflater.from(this);
        layout =(LinearLayout) findViewById(R.id.KeyList_row);
        // Clears the old rows so a repeated onResume does not add them twice.
        layout.removeAllViews();


        String[] keyStringList = getResources().getStringArray(R.array.label_key_list);
        // The arrays are paired by index: label i is shown, and name i is both the row tag and the
        // preferences file. keyPrefList needs at least as many entries as keyStringList.
        String[] keyPrefList   = getResources().getStringArray(R.array.label_keypref_list);

        for(int i = 0 ;  i < keyStringList.length ; i++){
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_keylist_row, null);
            ((TextView)row.findViewById(R.id.label_keylist)).setText(keyStringList[i]);
            row.findViewById(R.id.KeyList_row).setTag(keyPrefList[i]) ;
            SharedPreferences prefsBtn = getSharedPreferences(keyPrefList[i], MODE_PRIVATE);
            // Slots are numbered from 1 up to APPS_NUM_PREF, matching how AppListActivity appends
            // them.
            for (int j = 1; j <= prefsBtn.getInt("APPS_NUM_PREF", 0); j++) {
                String iconN = prefsBtn.getString(Integer.toString(j), "") ;
                String[] iconData = iconN.split(",",-1) ;
                Drawable icon = null  ;
                // The fourth field of "package,class,label,icon" holds the icon, and the -1 limit
                // keeps trailing empty fields. Fewer fields show the error icon.
                if(iconData.length > 3) icon = multilauncherCommon.bitmapToDrawable(multilauncherCommon.stringToBitmap(iconData[3])) ;
                else { icon = getResources().getDrawable(R.drawable.error_icon); }
                // Only four slots show their own icon. A fifth slot shows the forward icon, and
                // slots after it are not shown.
                if(j == 1) ((ImageView)row.findViewById(R.id.icon_image_01)).setImageDrawable(icon);
                if(j == 2) ((ImageView)row.findViewById(R.id.icon_image_02)).setImageDrawable(icon);
                if(j == 3) ((ImageView)row.findViewById(R.id.icon_image_03)).setImageDrawable(icon);
                if(j == 4) ((ImageView)row.findViewById(R.id.icon_image_04)).setImageDrawable(icon);
                if(j == 5) ((ImageView)row.findViewById(R.id.icon_image_05)).setImageResource( R.drawable.forward_icon);
            }
            row.findViewById(R.id.KeyList_row).setClickable(true);
            row.findViewById(R.id.KeyList_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClick_exec(v) ;
                    finish();
                }
            });
            layout.addView(row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes on leaving the foreground, so returning requires a new launch.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick_exec(View v){
        // The row tag is the key's preferences file name, passed on as SETTING_TYPE.
        String set_type  = v.getTag().toString() ;
        Intent intent = new Intent(KeyListActivity.this, SettingActivity.class);
        intent.putExtra("SETTING_TYPE",set_type);
        startActivity(intent);
    }
}
