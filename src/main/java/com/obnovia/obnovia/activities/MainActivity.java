/*
 * Starts the app's first screen, loads or creates the cached JSON object, and keeps the vehicle
 * state in static fields so the settings screen can read and change it without an instance. Two
 * handlers on the main looper let other code reset that state by message: one clears the mode
 * text, mode and alarm, the other zeroes both mileage values. The activity registers itself with
 * ActivityManager on create and removes itself on destroy.
 */
package com.obnovia.obnovia.activities;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obnovia.obnovia.R;
import com.obnovia.obnovia.utils.ACache;
import com.obnovia.obnovia.utils.ActivityManager;

import org.json.JSONObject;

/**
 * The launcher: shows the riding mode and opens the settings screen. The vehicle's state lives in
 * the static members that SettingActivity reads and writes.
 */
public class MainActivity extends Activity {
    /**
     * Null means no mode or alarm is known; the first handler puts both back to null.
     */
    public static Integer mode, alarm;
    public static ACache mCache;
    public static JSONObject object;
    public static String rocket_setting;
    public static String atmosphere_setting = "";
    /**
     * Holds the view of the most recently created instance; it is set in onCreate and written to
     * from outside this class.
     */
    public static TextView tv_mode;
    public static double newtotal;
    public static int Mileage;
    public static int spdatas;
    public static BluetoothGatt bluetoothGatt;
    public static int setMileage, max_Speed;
    public static boolean time_reset, connect_reset, disable_reset;
    public static SharedPreferences save_Device;
    public static SharedPreferences.Editor editor;
    public static String device_name = "device_name";
    public static Handler firstHandler, secondHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().pushOneActivity(this);
        setContentView(R.layout.activity_main);
        tv_mode = findViewById(R.id.tv_mode);
        mCache = ACache.get(this);
        object = mCache.getAsJSONObject("json");
        // A missing or unreadable cache yields null, so an empty object is stored at once; a
        // stored object is kept as it is, which lets labels placed in the cache before launch
        // survive onCreate.
        if (object == null) {
            object = new JSONObject();
            mCache.put("json", object);
        }
        // After unbinding, message 0 clears the mode and message 2 clears the mileage.
        firstHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other what value are ignored, as they are by the second
                // handler.
                if (msg.what == 0) {
                    tv_mode.setText("");
                    mode = null;
                    alarm = null;
                }
            }
        };
        secondHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    Mileage = 0;
                    newtotal = 0;
                }
            }
        };
        findViewById(R.id.bt_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes this exact instance from the stack, matching the push in onCreate.
        ActivityManager.getInstance().popOneActivity(this);
        super.onDestroy();
    }
}
