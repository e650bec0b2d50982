package com.jp.ssipa.multilauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lets the user pick an app for the button list named by the SETTING_TYPE extra, and saves the
 * choice in the SharedPreferences file with that name. HOMELIST_PREF lists home apps; every other
 * type lists launcher apps.
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * Static so that intcmdAddrow can append rows. It must be assigned in onResume before any row
     * is added.
     */
    static LinearLayout layout ;
    static String setting_type = "" ;

    /**
     * Matches activities with ACTION_MAIN and CATEGORY_LAUNCHER, the entries an app drawer shows.
     * Flags 0 add no extra filtering.
     */
    public List<ResolveInfo> getLauncheableActivityList(PackageManager pckManger) {
        Intent intent = new Intent(Intent.ACTION_MAIN,null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pckManger.queryIntentActivities(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to SettingActivity for the same list type instead of popping the stack.
        // finish drops this screen so it does not stay behind.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("onKeyDown","BACK") ;
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("SETTING_TYPE",setting_type);
            startActivity(intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        setting_type = intent.getStringExtra("SETTING_TYPE");
        Log.v("onResume ",setting_type) ;
        PackageManager pm = getPackageManager();

        TextView tv = (TextView) findViewById(R.id.applist_help_txt);
        if(setting_type.equals("HOMELIST_PREF")) {
            tv.setText(R.string.applist_text_help_home);
        } else {
            tv.setText(R.string.applist_text_help);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        layout =(LinearLayout) findViewById(R.id.applist_row);
        // onResume can run again on the same instance, so the old rows are cleared first to avoid
        // adding them twice.
        layout.removeAllViews();

        // Entries are "label,package,class", so rows sort by label, then package, then class, and
        // exact duplicates collapse into one.
        Set<String> appset   = new TreeSet<>();
        if(setting_type.equals("HOMELIST_PREF")){
            Intent ihome = new Intent();
            ihome.setAction(Intent.ACTION_MAIN);
            ihome.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homelist = pm.queryIntentActivities(ihome,0);
            for(ResolveInfo ihdata : homelist){
                String pname = ihdata.activityInfo.applicationInfo.packageName;
                String cname = ihdata.activityInfo.name;
                String alabl = ihdata.activityInfo.applicationInfo.loadLabel(pm).toString();
                // Leaves this app out, so it cannot be chosen as its own home app.
                if(!pname.equals(getPackageName())) appset.add(alabl + "," + pname + "," + cname);
            }
        }else{
            List<ResolveInfo> list = getLauncheableActivityList(pm);
            for(ResolveInfo data : list){
                String pname = data.activityInfo.applicationInfo.packageName;
                String cname = data.activityInfo.name;
                String alabl = data.activityInfo.applicationInfo.loadLabel(pm).toString();
                    appset.add(alabl + "," + pname + "," + cname);
                Log.v("TreeSet ",alabl) ;
            }
        }

        // PIE用にエントリーを追加
        if(multilauncherCommon.isPIE && !setting_type.equals("HOMELIST_PREF")){
            // These rows are added before the sorted apps, so they always come first. scrCom and
            // aName fill the package and class fields of their tag.
            LinearLayout rowscr = (LinearLayout) inflater.inflate(R.layout.activity_applist_row, null);
            intcmdAddrow(rowscr,"ScreenLock (internal)","com.jp.ssipa.multilauncher_SCRLOCK","SCRLOCK",getResources().getDrawable(R.drawable.screen_locked));
            rowscr = (LinearLayout) inflater.inflate(R.layout.activity_applist_row, null);
            intcmdAddrow(rowscr,"ScreenCapture (internal)","com.jp.ssipa.multilauncher_SCRCAPTURE","SCRCAPTURE",getResources().getDrawable(R.drawable.screen_capture));
        }

        // TreeSetの中身を表示（ソート済みなので後処理不要）
        for(String item : appset){
            // Only the last two commas split fields, as a label may hold commas. For example,
            // "Clock,com.a,com.a.Main" gives label "Clock", package "com.a" and class "com.a.Main".
            int co2 = item.lastIndexOf(",") ;
            int co1 = item.lastIndexOf(",", co2 - 1) ;
            String alabl = item.substring(0, co1) ;
            String mname = item.substring(co1 + 1, co2) ;
            String cname = item.substring(co2 + 1, item.length()) ;
            ComponentName compName = new ComponentName(mname, cname);

            // The settings app's home entry is skipped; the home apps after it are still listed.
            if(setting_type.equals("HOMELIST_PREF") && mname.equals("com.android.settings")) continue ;
            Drawable icon = null ;
            try {
                // If the component cannot be resolved, the row is still shown, and the error icon
                // is also what gets stored.
                icon = pm.getActivityIcon(compName);
            } catch (PackageManager.NameNotFoundException e) {
                icon = getResources().getDrawable(R.drawable.error_icon);
            }

            // The tag is "package,class,label,icon". KeyListActivity splits it on commas and reads
            // the icon from the fourth field, so commas in the label become spaces there.
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_applist_row, null);
            ((ImageView)row.findViewById(R.id.icon_image)).setImageDrawable(icon);
            ((TextView)row.findViewById(R.id.label_text)).setText(" " + alabl);
            ((TextView)row.findViewById(R.id.pname_text)).setText(" " + "[" + mname + "," + cname + "," + alabl + "]");
            row.findViewById(R.id.applist_row).setTag(mname + "," + cname + "," + alabl.replace(",", " ") + "," + multilauncherCommon.bitmapToString(multilauncherCommon.drawableToBitmap(icon)));
            row.findViewById(R.id.applist_row).setClickable(true);
            row.findViewById(R.id.applist_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the choice first, because finish ends this screen straight after.
                    onClick_exec(v) ;
                    Intent intent = new Intent(AppListActivity.this, SettingActivity.class);
                    intent.putExtra("SETTING_TYPE",setting_type);
                    startActivity(intent);
                    finish();
                }
            });
            layout.addView(row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen closes whenever it leaves the foreground, so a later visit needs a new
        // launch.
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Adds a built-in command row. label must contain a space, because only the text before the
     * first space goes into the tag: "ScreenLock (internal)" stores "ScreenLock". Without a space,
     * substring throws.
     */
    void intcmdAddrow(LinearLayout row,String label,String scrCom,String aName,Drawable icon){
        ((ImageView)row.findViewById(R.id.icon_image)).setImageDrawable(icon);
        ((TextView)row.findViewById(R.id.label_text)).setText(" " + label);
        ((TextView)row.findViewById(R.id.pname_text)).setText(" " + "[" + scrCom + "," + aName + "," + label + "]");
        row.findViewById(R.id.applist_row).setTag(scrCom + "," + aName + "," + label.substring(0,label.indexOf(" ", 0)) + "," + multilauncherCommon.bitmapToString(multilauncherCommon.drawableToBitmap(icon)));
        row.findViewById(R.id.applist_row).setClickable(true);
        row.findViewById(R.id.applist_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_exec(v) ;
                Intent intent = new Intent(AppListActivity.this, SettingActivity.class);
                intent.putExtra("SETTING_TYPE",setting_type);
                startActivity(intent);
                finish();
            }
        });
        layout.addView(row);
    }

    /**
     * Saves the tapped row's tag into the preferences file named by setting_type.
     */
    public void onClick_exec(View v){
        SharedPreferences prefsBtn = getSharedPreferences(setting_type, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsBtn.edit();
        int preBtnNum = 0 ;
        // Other lists append: if APPS_NUM_PREF is 2, the tag goes to key "3" and the count becomes
        // 3. HOMELIST_PREF always writes key "0" and sets the count to 0, so it keeps a single
        // choice.
        if(!setting_type.equals("HOMELIST_PREF")) preBtnNum = prefsBtn.getInt("APPS_NUM_PREF", 0) + 1; // 0:Homeはランチャーを使わないように注意、typeが現れると+1
        editor.putString(Integer.toString(preBtnNum),v.getTag().toString());
        editor.putInt("APPS_NUM_PREF",preBtnNum);
        // commit finishes writing before it returns, so the activity started next reads the new
        // entry.
        editor.commit() ;
    }
}
