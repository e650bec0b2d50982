/*
 * Lets the user define a key-event launcher entry, either as literal text to type or as hex key
 * codes, and appends it to the SharedPreferences file named by the SETTING_TYPE extra. The capture
 * button asks MyService to start capturing, passing the event id and a timeout count. The captured
 * codes come back through the static updateHandler, which fills the key field and re-enables the
 * button. Views, the capture flag and the setting type are static so that handler can reach them.
 * Back, pause and a successful add all end this screen, and back and add reopen SettingActivity
 * with the same setting type.
 */
package com.jp.ssipa.multilauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

public class SetKeyeventActivity extends AppCompatActivity {
    /**
     * Read from the launching intent on every resume, then used both as the preferences file name
     * for saved entries and as the extra passed back to SettingActivity.
     */
    static String setting_type="";

    private EditText edit_setkey_label;
    /**
     * Static so the static updateHandler can write captured key codes into it; it is rebound in
     * onResume.
     */
    private static EditText edit_setkey_keyevent;
    private static EditText edit_setkey_keyevent_id;
    private static EditText edit_setkey_keytimes_id;

    private RadioGroup radioGroup;

    private static Button getKeyeventBtn;

    /**
     * String form of the keytop drawable, rebuilt on each add and stored as the entry's icon
     * field.
     */
    private String iconS="";

    /**
     * True from the moment capture is requested until updateHandler delivers a result or onPause
     * sends the stop request; it blocks a second start request.
     */
    private static boolean isCapture=false;
    private static boolean isStopProcess=false;
    Timer timer=null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back reopens SettingActivity with the same setting type and closes this screen instead
        // of calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Log.v("onKeyDown", "BACK");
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

        // The flag is static and outlives earlier instances, so each new screen starts with no
        // capture marked as running.
        isCapture=false;

        setContentView(R.layout.activity_setkeyevent);
    }

    @Override
    protected void onResume(){
        super.onResume();

        Intent intent = getIntent();
        setting_type = intent.getStringExtra("SETTING_TYPE");

        edit_setkey_label = (EditText)findViewById(R.id.edit_setkey_label);
        edit_setkey_keyevent = (EditText)findViewById(R.id.edit_setkey_keyevent);

        edit_setkey_keyevent_id = (EditText)findViewById(R.id.edit_setkey_keyevent_id);
        edit_setkey_keytimes_id = (EditText)findViewById(R.id.edit_setkey_keytimes_id);

        SharedPreferences pref = getSharedPreferences("SETTING_KEY_PREF",MODE_PRIVATE);
        // Restores the last used event id and repeat count, defaulting to "?" and "1".
        edit_setkey_keyevent_id.setText(pref.getString("KEYEVENT_ID_PREF","?"));
        edit_setkey_keytimes_id.setText(pref.getString("KEYTIMES_ID_PREF","1"));

        radioGroup=(RadioGroup) findViewById(R.id.RadioGroup);
        // Text mode is the default, and the capture button is disabled below to match because this
        // listener only reacts to later changes.
        radioGroup.check(R.id.radio_keytext);

        //入力形式に応じてキャプチャボタンを切り替え
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1 means the selection was cleared, which also disables capture.
                if(checkedId != -1){
                    if(checkedId == R.id.radio_keytext){
                        getKeyeventBtn.setEnabled(false);
                    }else{
                        getKeyeventBtn.setEnabled(true);
                    }
                }else{
                    getKeyeventBtn.setEnabled(false);
                }
            }
        });

        // Assigned after the listener above is registered, which works because that listener only
        // runs on a later user change.
        getKeyeventBtn=(Button)findViewById(R.id.get_keyevent_btn);
        getKeyeventBtn.setEnabled(false);
        getKeyeventBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Four timeout units per repeat, so a repeat count of "3" gives 12; if parsing
                // fails the default 4 is used and the count is not saved.
                int timeout_count=1*4;
                try {
                    timeout_count = 4 * Integer.parseInt(edit_setkey_keytimes_id.getText().toString());
                    SharedPreferences pref = getSharedPreferences("SETTING_KEY_PREF", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("KEYTIMES_ID_PREF", edit_setkey_keytimes_id.getText().toString());
                    editor.commit();
                }catch (Exception e){}

                Intent intent = new Intent(SetKeyeventActivity.this, MyService.class);
                if(!isCapture) {
                    isCapture=true;
                    intent.putExtra("SERVICE_STATUS", "keyEventStartCapture");
                    intent.putExtra("EVENT_ID", edit_setkey_keyevent_id.getText().toString());
                    // Sent as text with a trailing space, for example "12 ".
                    intent.putExtra("KEY_TIMES", timeout_count + " ");
                    if (multilauncherCommon.isOREO) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                    getKeyeventBtn.setText(R.string.setkey_capture_running);
                    // Stays disabled until updateHandler receives a capture result.
                    getKeyeventBtn.setEnabled(false);
                }
            }
        });

        Button addButton=(Button)findViewById(R.id.add_keyevent_btn);
        addButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                iconS=multilauncherCommon.bitmapToString(multilauncherCommon.drawableToBitmap(getResources().getDrawable(R.drawable.keytop)));

                String label=edit_setkey_label.getText().toString();
                String keyevent=edit_setkey_keyevent.getText().toString();
                String eventId=edit_setkey_keyevent_id.getText().toString();
                // Label, key text and event id must all be non-empty.
                if(label.equals("") || keyevent.equals("") || eventId.equals("")){
                    toastDisplay(R.string.setkey_err1_text);
                }else{
                    // Commas are rejected because the saved record is comma-separated.
                    if(label.contains(",") || keyevent.contains(",") || eventId.contains(",")){
                        toastDisplay(R.string.setkey_err2_text);
                    }else{
                        String command="";
                        int radioId = radioGroup.getCheckedRadioButtonId();
                        if(radioId == R.id.radio_keytext) {
                            //Text形式
                            command = "InputText ";
                            // Allowed characters for text mode; after a match each space is
                            // rewritten as "%s" in the command.
                            String regexpass="[0-9a-zA-Z %:=@_\\!\\*\\+\\-\\.\\/\\?\\^]+";
                            if(!keyevent.matches(regexpass)){
                                toastDisplay(R.string.setkey_err5_text);
                                return;
                            }else{
                                //半角空白を%sに変換
                                command=command+keyevent.replaceAll(" ", "%s");
                            }
                        } else {
                            //Code形式
                            //16進数と半角スペースのみ可とする
                            if(!keyevent.matches("[0-9a-fA-F ]+")){
                                toastDisplay(R.string.setkey_err3_text);
                                return;
                            }else{
                                String regexpass=" +";
                                //半角スペースが連続したら1つにまとめる
                                keyevent=keyevent.replaceAll(regexpass, " ");
                                //文頭の半角スペースがあれば削除
                                keyevent=keyevent.replaceFirst("^[ ]+","");
                                //文末の半角スペースがあれば削除
                                keyevent=keyevent.replaceFirst("[ ]+$","");
                                // The cleaned code list must hold a multiple of three tokens: "01
                                // 02 03 04" gives 4, rounded down to 3, so it is rejected, while
                                // six tokens pass. Input of only spaces becomes "", which splits
                                // into one empty token, rounds to 0 and is rejected too.
                                int code_count =keyevent.split(" ").length;
                                code_count=code_count/3*3;
                                if (keyevent.split(" ").length!=code_count){
                                    toastDisplay(R.string.setkey_err4_text);
                                    return;
                                }
                            }
                            // For example eventId "3" and keys "01 1e 00" give "KeyEvent3 01 1e
                            // 00".
                            command = "KeyEvent"+eventId+" ";
                            //半角空白を区切りに変換
                            command = command + keyevent.replaceAll(" +", " ");
                        }

                        // Entries are numbered from 1: the count in APPS_NUM_PREF is raised, and
                        // the record is stored under the new count as its key. With a count of 4
                        // the record goes under "5" as command, an empty field, label and icon.
                        SharedPreferences pref= getSharedPreferences(setting_type,MODE_PRIVATE);
                        SharedPreferences.Editor editor=pref.edit();
                        int cnt=pref.getInt("APPS_NUM_PREF",0)+1;
                        // ---- キー
                        editor.putInt("APPS_NUM_PREF", cnt);
                        String settingSt=command+",,"+label+","+iconS;
                        editor.putString(Integer.toString(cnt),settingSt);
                        // ---- 保存
                        editor.commit();

                        Intent intent = new Intent(SetKeyeventActivity.this, SettingActivity.class);
                        intent.putExtra("SETTING_TYPE",setting_type);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // A running capture is stopped through the same service so the service does not keep
        // listening after the screen leaves.
        if(isCapture) {
            Intent intent = new Intent(this, MyService.class);
            isCapture = false;
            intent.putExtra("SERVICE_STATUS", "keyEventStopCapture");
            if (multilauncherCommon.isOREO) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // The screen is finished on every pause, so leaving it for any reason discards unsaved
        // input.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //settingのアクティビティ用メニュー
        getMenuInflater().inflate(R.menu.sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed here without any further action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static handler that receives capture results from outside the activity. Only messages with
     * what equal to 1 are used, and their obj is taken as the key code text. The null check skips
     * the update when the views were never bound, and a delivered result also clears the capture
     * flag so another capture can start.
     */
    static Handler updateHandler =new Handler(){

        // UIスレッドでの処理
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage( msg );
            multilauncherCommon.dgLog("KeyEvent result:receiveMessage");
            if ( msg.what == 1 ) {
                if(edit_setkey_keyevent!=null){
                    edit_setkey_keyevent.setText((String)msg.obj);
                    getKeyeventBtn.setText(R.string.setkey_capture_start);
                    getKeyeventBtn.setEnabled(true);
                    isCapture=false;
                }
            }
        }
    };


    //エラー通知
    public void toastDisplay( String msg ) {
        Toast.makeText(SetKeyeventActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Resolves the string resource id before showing it as a short toast.
     */
    public void toastDisplay( int msgId ) {
        Resources res=getResources();
        String msg=res.getString(msgId);
        Toast.makeText(SetKeyeventActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
}
