/*
 * Settings screen that turns the user's choices into short command strings and broadcasts each one
 * with the action "brocast.settingActivity". Each handler sets the field news and then calls
 * sendMessage, which puts news under the "model" key of a shared Bundle. Labels come from the JSON
 * object held in MainActivity.object, with built-in Chinese fallbacks when keys are missing or
 * empty. State is shared with MainActivity through its static fields: mode, alarm, rocker speed,
 * light level, mileage and the Bluetooth connection. Most actions first pass canSendCommand, which
 * blocks them while MainActivity.spdatas is non-zero. List choices open one popup built by
 * showPopWindow; each caller sets its title, fills its adapter and installs its item listener.
 */
package com.obnovia.obnovia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obnovia.obnovia.R;
import com.obnovia.obnovia.utils.ActivityManager;

import java.text.DecimalFormat;

import org.json.JSONException;

/**
 * The activity is registered with ActivityManager on create and removed on destroy. Its click
 * handlers use MainActivity.tv_mode, secondHandler and firstHandler without null checks, so those
 * statics must exist by the time the buttons are pressed.
 */
public class SettingActivity extends Activity {
    private RelativeLayout layout_alert_setting,layout_rocker_speed,layout_mileage_statistics,sensitivity,atmosphere;
    private ListView listView;
    /**
     * popupWindow is the list popup that showPopWindow rebuilds for the alert, speed, light and
     * mileage rows; sc_popupWindow holds the seek bar popup used for sensitivity.
     */
    private PopupWindow popupWindow,sc_popupWindow;
    private Drawable drawable;
    private TextView tv_alert,tv_speed,tv_sensitivity,tv_atmosphere,popup_title,scroll_text;
    private ArrayAdapter<String> arrayAdapter;
    private Button bt_unbind;
    public static TextView ALSet;
    private ImageButton ib_soft,ib_comfort,ib_power;
    private TextView tv_soft,tv_comfort,tv_power;
    private TextView cars_warnSet,cars_wanespeed,cars_quickSet,cars_lightSet,cars_alineSet,cars_milCount;
    /**
     * Holds the command that the next sendMessage call broadcasts; every sender assigns it
     * immediately before calling sendMessage.
     */
    private String news;
    /**
     * One Bundle is reused for every broadcast, so its "model" entry is overwritten on each send.
     */
    private Bundle bundle = new Bundle();
    private int i = 0;
    private RelativeLayout ll_correct_set;
    private SeekBar seekBar;
    /**
     * Each mode click goes ahead only while its own flag is false, and it clears the other two
     * flags.
     */
    private Boolean soft_flag=false,comfort_flag=false,power_flag=false;
    /**
     * Copies of MainActivity.mode and MainActivity.alarm taken in onCreate; null skips the
     * matching restore in initView.
     */
    private Integer modeType,alarmType;
    /**
     * Alarm labels in command order: index 0 sends "u", 1 sends "i" and 2 sends "o", and the alarm
     * switch in initView picks from the same indexes.
     */
    String[] arr = new String[3];
    private SharedPreferences setting_save;
    private SharedPreferences setting_read;
    SharedPreferences.Editor setting_editor;
    private Handler webview_handler = new Handler();
    /**
     * Last seek bar progress, applied again each time showPopWindowSc builds a new sensitivity
     * popup.
     */
    private int prog = 0;
    /**
     * Key in the "setting" preferences under which the display text of the chosen rocker speed is
     * kept.
     */
    String share_key = "setting";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //载入activity的容器
        ActivityManager.getInstance().pushOneActivity(this);

        setContentView(R.layout.activity_setting);

        //初始化组件
        modeType = MainActivity.mode;
        alarmType = MainActivity.alarm;
        // Reloads the label JSON from the cache before any label is built; when mCache is null the
        // existing MainActivity.object, possibly null, is used as is.
        if (MainActivity.mCache != null){
            MainActivity.object = MainActivity.mCache.getAsJSONObject("json");
        }
        // Both preference handles open the same "setting" file: writes go through setting_editor,
        // reads through setting_read, so a committed speed label is visible to the next getString.
        setting_save = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        setting_editor = setting_save.edit();
        setting_read = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        initView();
    }

    private void initView() {
            // The fallback is chosen as a unit: if any of the three keys is missing or empty
            // (optString returns "" for a missing key), all three built-in labels are used, so arr
            // never mixes sources.
            if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_closedFir")) ||
                    TextUtils.isEmpty(MainActivity.object.optString("cars_closedSec")) || TextUtils.isEmpty(MainActivity.object.optString("cars_open"))) {
                arr = new String[]{"关闭一级警报", "关闭二级警报", "打开"};
            }else{
                arr = new String[]{MainActivity.object.optString("cars_closedFir"),MainActivity.object.optString("cars_closedSec"),MainActivity.object.optString("cars_open")};
            }
          // Loaded once here and given as background to every list popup that showPopWindow
          // builds.
          drawable = getResources().getDrawable(R.drawable.popup_background);
          ib_soft = findViewById(R.id.ib_soft);
        ib_comfort = findViewById(R.id.ib_comfort);
        ib_power = findViewById(R.id.ib_power);
        layout_alert_setting = findViewById(R.id.layout_alert_setting);
        layout_rocker_speed = findViewById(R.id.layout_rocker_speed);
        ll_correct_set = findViewById(R.id.ll_correct_set);
        layout_mileage_statistics = findViewById(R.id.layout_mileage_statistics);
        sensitivity = findViewById(R.id.sensitivity);
        atmosphere = findViewById(R.id.atmosphere);
        tv_alert = findViewById(R.id.tv_alert);
        tv_speed = findViewById(R.id.tv_speed);
        // rocket_setting is parsed as a decimal number, so it must hold digits only or
        // Integer.valueOf throws. 5, or any value up to 60, shows the saved label (default
        // "18km/h"); anything above 60 shows the close label. Example: "63", stored by the close
        // row, shows cars_cloWan; "18" shows the saved text, such as "18km/h".
        if (MainActivity.rocket_setting!=null){
            if(Integer.valueOf(MainActivity.rocket_setting) == 5){
                String spdatas = setting_read.getString(share_key, "18km/h");
                tv_speed.setText(spdatas);
            }else if(Integer.valueOf(MainActivity.rocket_setting)>60){
                if(MainActivity.object == null){
                    tv_speed.setText("关闭翘板");
                }else {
                    // getString throws JSONException when "cars_cloWan" is absent, and the catch
                    // then shows the built-in close label.
                    try {
                        tv_speed.setText(MainActivity.object.getString("cars_cloWan"));
                    } catch (JSONException e) {
                        tv_speed.setText("关闭翘板");
                        e.printStackTrace();
                    }
                }
            } else{
                String spdatas = setting_read.getString(share_key, "18km/h");
                tv_speed.setText(spdatas);
            }
        }
        // A null setting shows the fixed default without reading the preferences.
        if (MainActivity.rocket_setting == null){
                tv_speed.setText("18km/h");
        }
        tv_sensitivity = findViewById(R.id.tv_sensitivity);
        tv_atmosphere = findViewById(R.id.tv_atmosphere);
        // The light row shows its label followed by the stored level, for example the label plus
        // "3" when atmosphere_setting is "3".
        if (MainActivity.object == null) {
            tv_atmosphere.setText("氛围灯" + MainActivity.atmosphere_setting);
        }else {
            try {
                tv_atmosphere.setText(MainActivity.object.getString("cars_fwd") + MainActivity.atmosphere_setting);
            } catch (JSONException e) {
                tv_atmosphere.setText("氛围灯" + MainActivity.atmosphere_setting);
                e.printStackTrace();
            }
        }
        bt_unbind = findViewById(R.id.bt_unbind);
        tv_soft = findViewById(R.id.tv_soft);
        tv_comfort = findViewById(R.id.tv_comfort);
        tv_power = findViewById(R.id.tv_power);
        cars_warnSet = findViewById(R.id.cars_warnSet);
        cars_wanespeed = findViewById(R.id.cars_wanespeed);
        cars_quickSet = findViewById(R.id.cars_quickSet);
        cars_lightSet = findViewById(R.id.cars_lightSet);
        cars_alineSet = findViewById(R.id.cars_alineSet);
        cars_milCount = findViewById(R.id.cars_milCount);
        // Only "cars_unbind" decides the source: when it is present, all ten labels come from the
        // JSON even if some of the other keys are empty.
        if(MainActivity.object == null||TextUtils.isEmpty(MainActivity.object.optString("cars_unbind"))){
            bt_unbind.setText("解除绑定");
            tv_soft.setText("柔和模式");
            tv_comfort.setText("舒适模式");
            tv_power.setText("劲爆模式");
            cars_warnSet.setText("警报设置");
            cars_wanespeed.setText("翘板速度");
            cars_quickSet.setText("灵敏设置");
            cars_lightSet.setText("氛围灯设置");
            cars_alineSet.setText("校准设置");
            cars_milCount.setText("里程统计");
        }else{
            bt_unbind.setText(MainActivity.object.optString("cars_unbind"));
            tv_soft.setText(MainActivity.object.optString("cars_rh"));
            tv_comfort.setText(MainActivity.object.optString("cars_ss"));
            tv_power.setText(MainActivity.object.optString("cars_jb"));
            cars_warnSet.setText(MainActivity.object.optString("cars_warnSet"));
            cars_wanespeed.setText(MainActivity.object.optString("cars_wanespeed"));
            cars_quickSet.setText(MainActivity.object.optString("cars_quickSet"));
            cars_lightSet.setText(MainActivity.object.optString("cars_lightSet"));
            cars_alineSet.setText(MainActivity.object.optString("cars_alineSet"));
            cars_milCount.setText(MainActivity.object.optString("cars_milCount"));
        }
        // Restores the highlighted mode icon from the snapshot; the labels are already set above.
        if(modeType!= null){
            showMode();
        }
        // Among the listed cases, values with the same remainder after dividing by 8 share a
        // label: 0, 8 and 16 give arr[2]; 1, 9 and 17 give arr[0]; 2, 10 and 18 give arr[1]. Any
        // other value, such as 3, falls to the default arr[2]. Example: alarmType 10 leaves
        // remainder 2 and shows arr[1].
        if(alarmType!= null){
            Log.d("alarmtype",String.valueOf(alarmType));
               switch (alarmType) {
                case 0:
                    tv_alert.setText(arr[2]);
                    break;
                case 1:
                    tv_alert.setText(arr[0]);
                    break;
                case 2:
                    tv_alert.setText(arr[1]);
                    break;
                   case 8:
                       tv_alert.setText(arr[2]);
                       break;
                   case 9:
                       tv_alert.setText(arr[0]);
                       break;
                   case 10:
                       tv_alert.setText(arr[1]);
                       break;
                   case 16:
                    tv_alert.setText(arr[2]);
                    break;
                case 17:
                    tv_alert.setText(arr[0]);
                    break;
                case 18:
                    tv_alert.setText(arr[1]);
                    break;
                default:
                    tv_alert.setText(arr[2]);
                    break;
            }
        }
        // Every mode button follows the same order: gate, highlight its own icon, gray the other
        // two, broadcast its command ("s" here), clear the other flags, then recolor and relabel
        // MainActivity.tv_mode.
        ib_soft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the gate fails it has already shown its dialog, so the click returns with
                // icons, flags and the main label unchanged.
                if (!canSendCommand()){
                    return;
                }
                if(soft_flag==false){
                    ib_soft.setImageResource(R.mipmap.soft_color);
                    ib_comfort.setImageResource(R.mipmap.comfortable_gray);
                    ib_power.setImageResource(R.mipmap.madden_gray);
                    news = "s";
                    sendMessage();
                    comfort_flag = false;
                    power_flag = false;
                    MainActivity.tv_mode.setTextColor(Color.parseColor("#4a86e8"));
                    if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_rh"))){
                        MainActivity.tv_mode.setText("柔和模式");
                    }else {
                        MainActivity.tv_mode.setText(MainActivity.object.optString("cars_rh"));
                    }
                }
            }
        });

        // Same pattern as the soft button, with command "f" and a green label color.
        ib_comfort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canSendCommand()){
                    return;
                }
                if (comfort_flag==false){
                    ib_soft.setImageResource(R.mipmap.soft_gray);
                    ib_comfort.setImageResource(R.mipmap.comfortable_color);
                    ib_power.setImageResource(R.mipmap.madden_gray);
                    news = "f";
                    sendMessage();
                    soft_flag = false;
                    power_flag = false;
                    MainActivity.tv_mode.setTextColor(Color.parseColor("#6aa84f"));
                    if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_ss"))){
                        MainActivity.tv_mode.setText("舒适模式");
                    }else {
                        MainActivity.tv_mode.setText(MainActivity.object.optString("cars_ss"));
                    }
                }
            }
        });

        // Same pattern, with command "h" and a red label color.
        ib_power.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!canSendCommand()){
                    return;
                }
                if (power_flag==false){
                    ib_soft.setImageResource(R.mipmap.soft_gray);
                    ib_power.setImageResource(R.mipmap.madden_color);
                    ib_comfort.setImageResource(R.mipmap.comfortable_gray);
                    news = "h";
                    sendMessage();
                    soft_flag = false;
                    comfort_flag = false;
                    MainActivity.tv_mode.setTextColor(Color.parseColor("#cc0000"));
                    if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_jb"))){
                        MainActivity.tv_mode.setText("劲爆模式");
                    }else {
                        MainActivity.tv_mode.setText(MainActivity.object.optString("cars_jb"));
                    }
                }
            }
        });

        layout_alert_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d("alert","onClick");

                    // Checked before any popup is built, so a blocked click opens nothing.
                    if (!canSendCommand()){
                        return;
                    }
                // Must run before the lines below, because it creates popup_title, listView and
                // arrayAdapter. A newly built adapter is empty, so addAll leaves exactly three
                // rows.
                showPopWindow();
                    if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_warnSet"))){
                        popup_title.setText("警报设置");
                    }else {
                        popup_title.setText(MainActivity.object.optString("cars_warnSet"));
                    }
                // Shown first and filled afterwards; the adapter notifies the list, so the three
                // rows still appear.
                popupWindow.showAsDropDown(layout_alert_setting);
                arrayAdapter.addAll(arr);

                // The listener is set again on every open. Row position maps straight to the
                // command letter and to arr, and the switch needs no default because the list
                // holds only three rows.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!canSendCommand()){
                            return;
                        }
                        switch (position) {
                            case 0:
                                news = "u";
                                break;
                            case 1:
                                news = "i";
                                break;
                            case 2:
                                news = "o";
                                break;
                        }
                        tv_alert.setText(arr[position]);
                        sendMessage();
                        popupWindow.dismiss();
                    }
                });

            }


        });

        layout_rocker_speed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!canSendCommand()){
                    return;
                }
                // A newly built adapter starts empty, so after the loop the list has 21 rows: 3, 6
                // … 60 km/h at positions 0 to 19 and the close row at position 20.
                showPopWindow();
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_wanespeed"))){
                    popup_title.setText("翘板速度");
                }else {
                    popup_title.setText(MainActivity.object.optString("cars_wanespeed"));
                }
                // The loop variable shadows the field i; only this local is used here.
                for (int i =3; i<=60 ;i+=3){
                    arrayAdapter.add(String.valueOf(i)+"km/h");
                }
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_cloWan"))){
                    arrayAdapter.add("关闭翘板");
                }else{
                    arrayAdapter.add(MainActivity.object.optString("cars_cloWan"));
                }

                // Anchored under the alert row, like every popup on this screen, not under the
                // speed row itself.
                popupWindow.showAsDropDown(layout_alert_setting);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!canSendCommand()){
                            return;
                        }
                        // Row position maps to speed as (position + 1) × 3, so position 20, the
                        // close row, gives 63. The close row sends a double-quote character; other
                        // rows send "WY" plus lowercase hex. Examples: position 0 gives 3 and
                        // "WY3", position 5 gives 18 and "WY12", position 19 gives 60 and "WY3c".
                        int speed = (position + 1) * 3;
                        if(position== 20){
                            news = "\"";
                        }else{
                            Log.i("WY",speed + "");
                            String hex = Integer.toHexString(speed);
                            news = "WY"+hex;
                        }
                        Log.i("SettingActivity",news);
                        // The stored value is the speed as a number, 63 for the close item. The
                        // item's display text is saved under share_key and shown in tv_speed.
                        MainActivity.rocket_setting = String.valueOf(speed);
                        Log.i("结果",arrayAdapter.getItem(position)+"");
                        // commit writes synchronously, so the saved label is in place before
                        // tv_speed changes and will be read back when the screen is opened again.
                        setting_editor.putString(share_key, arrayAdapter.getItem(position));
                        setting_editor.commit();
                        tv_speed.setText(arrayAdapter.getItem(position));
                        sendMessage();
                        popupWindow.dismiss();
                    }
                });
            }
        });

        // Opens the seek bar popup with nine level labels built from the "cars_mode" prefix.
        sensitivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!canSendCommand()){
                    return;
                }
                showPopWindowSc();
                // getString throws when "cars_mode" is absent, and the catch then uses the
                // built-in prefix; the labels read prefix plus 1 to 9.
                String cars_cm = null;
                if (MainActivity.object == null){
                    cars_cm = "模式";
                }else{
                    try {
                        cars_cm = MainActivity.object.getString("cars_mode");
                    } catch (JSONException e) {
                        cars_cm = "模式";
                        e.printStackTrace();
                    }
                }
                final String[]  arrGradient = {
                        cars_cm+"1", cars_cm+"2", cars_cm+"3",
                        cars_cm+"4", cars_cm+"5", cars_cm+"6",
                        cars_cm+"7", cars_cm+"8", cars_cm+"9",
                };

                    // Like the list popups, this one is anchored under the alert row.
                    sc_popupWindow.showAsDropDown(layout_alert_setting);

                    // The listener is attached after showPopWindowSc has already set the progress
                    // from prog, so restoring the position sends nothing; each later change,
                    // including every step of a drag, broadcasts one command. Progress maps to a
                    // level in bands of ten: 0 to 10 gives WB1 and 81 to 100 gives WB9. Example:
                    // 35 falls in 31 to 40 and gives "WB4" with arrGradient[3].
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            //接收到弹出框的数值之后进行处理
                            if (progress <= 10) {
                                news = "WB1";
                                sendMessage();
                                scroll_text.setText(arrGradient[0]);
                            } else if (10 < progress && progress <= 20) {
                                news = "WB2";
                                sendMessage();
                                scroll_text.setText(arrGradient[1]);
                            } else if (20 < progress && progress <= 30) {
                                news = "WB3";
                                sendMessage();
                                scroll_text.setText(arrGradient[2]);
                            } else if (30 < progress && progress <= 40) {
                                news = "WB4";
                                sendMessage();
                                scroll_text.setText(arrGradient[3]);
                            } else if (40 < progress && progress <= 50) {
                                news = "WB5";
                                sendMessage();
                                scroll_text.setText(arrGradient[4]);
                            } else if (50 < progress && progress <= 60) {
                                news = "WB6";
                                sendMessage();
                                scroll_text.setText(arrGradient[5]);
                            } else if (60 < progress && progress <= 70) {
                                news = "WB7";
                                sendMessage();
                                scroll_text.setText(arrGradient[6]);
                            } else if (70 < progress && progress <= 80) {
                                news = "WB8";
                                sendMessage();
                                scroll_text.setText(arrGradient[7]);
                            } else if (80 < progress && progress <= 100) {
                                news = "WB9";
                                sendMessage();
                                scroll_text.setText(arrGradient[8]);
                            }
                            // Stored even when progress is above 100 and no band matched, so the
                            // next popup opens at that position.
                            prog = progress;
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            }
        });

        // A one-element array lets the click listener below fill in the toast text later, while
        // the captured local stays final for the inner item listener that reads it.
        final String[] toastMsg = new String[1];

        // This row does not call canSendCommand, so it opens and sends even while the vehicle is
        // moving.
        atmosphere.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopWindow();
                String cars_fwdss;
                // The built-in texts are used if any of the three keys is missing or empty;
                // otherwise all three come from the JSON.
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_fwd")) || TextUtils.isEmpty(MainActivity.object.optString("cars_lightSet")) || TextUtils.isEmpty(MainActivity.object.optString("cars_fwdSuc"))){
                    cars_fwdss = "氛围灯";
                    popup_title.setText("氛围灯设置");
                    toastMsg[0] = "氛围灯设置成功";
                }else {
                    cars_fwdss = MainActivity.object.optString("cars_fwd");
                    popup_title.setText(MainActivity.object.optString("cars_lightSet"));
                    toastMsg[0] = MainActivity.object.optString("cars_fwdSuc");
                }
                final String[] setAtmosphere = {
                        cars_fwdss+"0", cars_fwdss+"1", cars_fwdss+"2",
                        cars_fwdss+"3", cars_fwdss+"4", cars_fwdss+"5",
                        cars_fwdss+"6", cars_fwdss+"7", cars_fwdss+"8",
                        cars_fwdss+"9",
                };
                // Ten rows, positions 0 to 9, added to the empty adapter that showPopWindow built.
                arrayAdapter.addAll(setAtmosphere);
                popupWindow.showAsDropDown(layout_alert_setting);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions 0 to 9 each fit in one hex digit, so the commands run from
                        // "WM0" to "WM9". The level is kept, and the item text, for example label
                        // plus "3", is shown.
                        String hex = Integer.toHexString(position);
                        news = "WM"+hex;
                        sendMessage();
                        // Stored as a decimal string, which initView appends to the light label
                        // the next time the screen opens.
                        MainActivity.atmosphere_setting = String.valueOf(position);
                        tv_atmosphere.setText(setAtmosphere[position]);
                        popupWindow.dismiss();
                        // The application context is used, so the toast still shows after the
                        // popup is dismissed.
                        Toast.makeText(getApplicationContext(),toastMsg[0],Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        ll_correct_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked before the dialog is built, so no calibration prompt appears while
                // moving.
                if (!canSendCommand()){
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                String cars_reminders = null;
                String cars_longs = null;
                String sures = null;
                String canncels = null;
                // Each of the four texts falls back to its built-in value on its own, so the
                // dialog can mix JSON and built-in strings.
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_reminder"))){
                    cars_reminders = "温馨提示";
                }else{
                    cars_reminders = MainActivity.object.optString("cars_reminder");
                }
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_long"))){
                    cars_longs = "请在水平校准过程中，保持车辆垂直于地面，且处于静止状态，校准过程将自己进行，开始与完成车辆将发出声音提示，是否开始校验？";
                }else{
                    cars_longs = MainActivity.object.optString("cars_long");
                }
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("sure"))) {
                    sures = "确定";
                }else{
                    sures = MainActivity.object.optString("sure");
                }
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cancel"))) {
                    canncels = "取消";
                }else{
                    canncels = MainActivity.object.optString("cancel");
                }
               builder.setTitle(cars_reminders);

                builder.setMessage(cars_longs);
                // Only the positive button broadcasts "cy". The negative button's handler is
                // empty, and AlertDialog dismisses itself on either button.
                builder.setPositiveButton(sures, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        news = "cy";
                        sendMessage();
                    }
                });
                builder.setNegativeButton(canncels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.create().show();
            }
        });

        // Read-only popup with total and current mileage; it does not call canSendCommand.
        layout_mileage_statistics.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopWindow();
                String str = "";
                String str2 = "";
                // Pattern "0.00" keeps two decimals: 12.3456 becomes "12.35" and 5 becomes "5.00".
                // Mileage is shown as it is, with "m" appended.
                DecimalFormat decimalFormat=new DecimalFormat("0.00");
                String p=decimalFormat.format(MainActivity.newtotal);
                // Both keys must be present and non-empty for the JSON labels to be used; the
                // spaces in between are fixed padding.
                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_allRun")) || TextUtils.isEmpty(MainActivity.object.optString("cars_single"))){
                    str = "总里程"+"                               "+p+"km";
                    str2 = "当前里程"+"                             "+String.valueOf(MainActivity.Mileage)+"m";
                }else{
                    str = MainActivity.object.optString("cars_allRun")+"                               "+p+"km";
                    str2 = MainActivity.object.optString("cars_single")+"                             "+String.valueOf(MainActivity.Mileage)+"m";
                }
                // Two information rows. No item listener is installed here, so tapping a row on a
                // freshly built list does nothing.
                arrayAdapter.add(str);
                arrayAdapter.add(str2);
                popupWindow.showAsDropDown(layout_alert_setting);
            }
        });

        bt_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disconnects only when a GATT connection object exists, then resets
                // MainActivity's trip state.
                if (MainActivity.bluetoothGatt != null){
                    MainActivity.bluetoothGatt.disconnect();
                }
                MainActivity.setMileage = 0;
                MainActivity.time_reset =true;
                MainActivity.max_Speed = 0;
                MainActivity.connect_reset = false;
                MainActivity.disable_reset = false;
                // Replaces MainActivity.save_Device and editor with the "share" preferences. The
                // clear is committed first and the empty device_name entry is written afterwards,
                // so the file ends up holding only that key with an empty value.
                MainActivity.save_Device = getApplicationContext().getSharedPreferences("share", Context.MODE_PRIVATE);
                MainActivity.editor = MainActivity.save_Device.edit();
                MainActivity.editor.clear();
                MainActivity.editor.commit();
                MainActivity.editor.putString(MainActivity.device_name, "");
                MainActivity.editor.commit();
                // disable_reset was just set to false; after 500 ms this clears it again if
                // something set it true in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.disable_reset){
                            MainActivity.disable_reset = false;
                            Log.d("disablere4", String.valueOf(MainActivity.disable_reset) + " ");
                        }
                    }
                },500);
                Log.d("disablere2", String.valueOf(MainActivity.disable_reset) + " ");
                // Empty messages with what codes 2 and 0 go to MainActivity's static handlers
                // before MainActivity is started; this activity is not finished here.
                MainActivity.secondHandler.sendEmptyMessage(2);
                MainActivity.firstHandler.sendEmptyMessage(0);
                Intent intent = new Intent(SettingActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Every command leaves through this method: news goes under "model" in the shared bundle and
     * is broadcast with the fixed action string. It runs on the calling UI thread, once per call,
     * with no deduplication.
     */
    private void sendMessage(){
        bundle.putString("model",news);
        Intent intent1 = new Intent("brocast.settingActivity");
        intent1.putExtras(bundle);
        sendBroadcast(intent1);
    }

    /**
     * Maps the mode snapshot to icons: 0 highlights soft, 1 comfort, 2 power. Any other value
     * leaves the icons as the layout set them. The caller has already checked for null before this
     * unboxing.
     */
    private void showMode(){
        Log.e("showMode", String.valueOf(modeType));
        if (modeType == 0){
            ib_soft.setImageResource(R.mipmap.soft_color);
            ib_comfort.setImageResource(R.mipmap.comfortable_gray);
            ib_power.setImageResource(R.mipmap.madden_gray);
        } else if (modeType == 1){
            ib_soft.setImageResource(R.mipmap.soft_gray);
            ib_comfort.setImageResource(R.mipmap.comfortable_color);
            ib_power.setImageResource(R.mipmap.madden_gray);
        } else if (modeType == 2){
            ib_soft.setImageResource(R.mipmap.soft_gray);
            ib_power.setImageResource(R.mipmap.madden_color);
            ib_comfort.setImageResource(R.mipmap.comfortable_gray);
        }
    }

    /**
     * When a list popup is already showing, it returns early and keeps the current list, title and
     * adapter, so callers then add rows to the open list. Otherwise it inflates a new view, popup
     * and empty adapter each time.
     */
    private void showPopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.alarm, null);
        listView = view.findViewById(R.id.AlList);
        popup_title = view.findViewById(R.id.popup_title);
        // Full width and 780 pixels high; it is created non-focusable and then made focusable
        // below, so the list receives touches and the back key dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 780, false);
        arrayAdapter = new ArrayAdapter<>(this, R.layout.alarm_adapter);
        listView.setAdapter(arrayAdapter);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(drawable);
        // A touch outside the popup dismisses it and is consumed; all other touches pass through
        // to the list.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds the sensitivity popup the same way but without a background drawable or touch
     * interceptor, 410 pixels high. It returns early while that popup is showing.
     */
    private void showPopWindowSc() {
        if (sc_popupWindow != null && sc_popupWindow.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.setting_scrollview, null);
        seekBar = view.findViewById(R.id.myCustomSeekBar);
        // A new SeekBar has no listener yet, so setting the stored progress here does not trigger
        // a send.
        seekBar.setProgress(prog);
        scroll_text = view.findViewById(R.id.scroll_text);
        sc_popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 410, false);
        sc_popupWindow.setFocusable(true);
        sc_popupWindow.setOutsideTouchable(true);
    }

    /**
     * Returns true only when MainActivity.spdatas is 0. Otherwise it shows a dialog without
     * buttons and returns false; the title and message fall back together when either key is
     * missing or empty.
     */
    private boolean canSendCommand(){
        String cars_reminders = null;
        String messages = null;
        if (MainActivity.spdatas == 0){
            return true;
        }else{

                if (MainActivity.object == null || TextUtils.isEmpty(MainActivity.object.optString("cars_reminder")) || TextUtils.isEmpty(MainActivity.object.optString("send_instruction"))){
                    cars_reminders = "温馨提示";
                    messages = "车子正在运行，暂时不能发送指令";
                }else {
                    cars_reminders = MainActivity.object.optString("cars_reminder");
                    messages = MainActivity.object.optString("send_instruction");
                }
                new AlertDialog.Builder(this)
                        .setTitle(cars_reminders)
                        .setMessage(messages)
                        .create().show();
                return false;
        }
    }


    /**
     * onDestroy里面写入 pop
     */
    @Override
    protected void onDestroy() {
        // Removes this instance from ActivityManager, pairing with the push in onCreate.
        ActivityManager.getInstance().popOneActivity(this);
        super.onDestroy();
    }
}
