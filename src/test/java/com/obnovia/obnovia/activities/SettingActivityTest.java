/*
 * Checks the settings screen through its visible controls, opening it each time from the
 * launcher's own settings tap. Commands the screen sends are read back from broadcasts with the
 * settings action, so assertions see them in send order. Popups and dialogs are found as the
 * latest ones shown, and vehicle state is set or read through MainActivity's static fields, which
 * the setup method resets because they outlive every activity. Labels can be supplied by writing
 * JSON into the same cache the app reads.
 */
package com.obnovia.obnovia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnovia.obnovia.R;
import com.obnovia.obnovia.utils.ACache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Each task of the settings screen, started as the app starts it, then the rules the tasks rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * MainActivity's fields are static, so a value set by one test would otherwise leak into the
     * next; these are the values every test expects at start.
     */
    @Before
    public void resetVehicle() {
        MainActivity.mode = null;
        MainActivity.alarm = null;
        MainActivity.rocket_setting = null;
        MainActivity.atmosphere_setting = "";
        MainActivity.spdatas = 0;
        MainActivity.Mileage = 0;
        MainActivity.newtotal = 0;
    }

    /** Starts the launcher, taps its settings control and opens the screen that tap asked for. */
    private SettingActivity open() {
        // Kept in a field so tests can compare the launcher's views with MainActivity's static
        // ones.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the settings tap no longer targets the settings screen.
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String text(SettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int imageOf(SettingActivity screen, int id) {
        // Compares by the resource id the drawable was created from, which identifies the image a
        // button shows.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        // Broadcasts are kept in send order, so this list and lastCommand follow the order of
        // taps.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("brocast.settingActivity".equals(intent.getAction())) {
                commands.add(intent.getStringExtra("model"));
            }
        }
        return commands;
    }

    private String lastCommand() {
        List<String> commands = commands();
        // Null when nothing was sent, so an assertion on a command fails instead of the lookup
        // throwing.
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    private View popup() {
        // The most recently shown popup window, so call it right after the tap that opens it.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private ListView popupList() {
        return popup().findViewById(R.id.AlList);
    }

    private void pick(int position) {
        shadowOf(popupList()).performItemClick(position);
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cacheLabels(String json) throws Exception {
        // Writes under the key MainActivity reads; since onCreate only stores an empty object when
        // none exists, these labels are still there when the screen opens.
        ACache.get(app).put("json", new JSONObject(json));
    }

    @Test
    public void startShowsModeTextAndSettingsControlOpensSettings() {
        SettingActivity screen = open();
        // The launcher's own view must be the static one, since the mode text is later read
        // through it.
        assertEquals(main.findViewById(R.id.tv_mode), MainActivity.tv_mode);
        assertEquals("解除绑定", text(screen, R.id.bt_unbind));
    }

    @Test
    public void settingsScreenShowsBuiltInLabelsModeAlarmAndValues() {
        // Mode 1 shows the comfort image in colour and the others grey; alarm 9 gives 9 % 8 = 1,
        // the first-level label; 18km/h is what shows with nothing saved earlier.
        MainActivity.mode = 1;
        MainActivity.alarm = 9;
        SettingActivity screen = open();
        assertEquals("柔和模式", text(screen, R.id.tv_soft));
        assertEquals("翘板速度", text(screen, R.id.cars_wanespeed));
        assertEquals("里程统计", text(screen, R.id.cars_milCount));
        assertEquals(R.mipmap.soft_gray, imageOf(screen, R.id.ib_soft));
        assertEquals(R.mipmap.comfortable_color, imageOf(screen, R.id.ib_comfort));
        assertEquals(R.mipmap.madden_gray, imageOf(screen, R.id.ib_power));
        assertEquals("关闭一级警报", text(screen, R.id.tv_alert));
        assertEquals("18km/h", text(screen, R.id.tv_speed));
        assertEquals("氛围灯", text(screen, R.id.tv_atmosphere));
    }

    @Test
    public void ridingModeSendsItsCommandAndSetsMainScreenMode() {
        int[] buttons = {R.id.ib_soft, R.id.ib_comfort, R.id.ib_power};
        int[] colourImages = {R.mipmap.soft_color, R.mipmap.comfortable_color, R.mipmap.madden_color};
        int[] greyImages = {R.mipmap.soft_gray, R.mipmap.comfortable_gray, R.mipmap.madden_gray};
        String[] commands = {"s", "f", "h"};
        String[] names = {"柔和模式", "舒适模式", "劲爆模式"};
        String[] textColours = {"#4a86e8", "#6aa84f", "#cc0000"};
        SettingActivity screen = open();
        // For each button the test checks the sent command, that only that button shows its colour
        // image, and the launcher's mode text and colour.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(commands[i], lastCommand());
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? colourImages[j] : greyImages[j], imageOf(screen, buttons[j]));
            }
            assertEquals(names[i], MainActivity.tv_mode.getText().toString());
            assertEquals(Color.parseColor(textColours[i]), MainActivity.tv_mode.getCurrentTextColor());
        }
    }

    @Test
    public void alarmPopupSendsPickedAlarm() {
        SettingActivity screen = open();
        screen.findViewById(R.id.layout_alert_setting).performClick();
        // The alarm popup lists three items; picking position 1 sends i and shows the second-level
        // label.
        assertEquals(3, popupList().getCount());
        assertEquals("打开", popupList().getItemAtPosition(2));
        pick(1);
        assertEquals("i", lastCommand());
        assertEquals("关闭二级警报", text(screen, R.id.tv_alert));
    }

    @Test
    public void seesawSpeedIsSentInHexSavedAndShownAfterReopening() {
        SettingActivity screen = open();
        screen.findViewById(R.id.layout_rocker_speed).performClick();
        assertEquals(21, popupList().getCount());
        // The list starts at 3km/h and position 4 shows 15km/h; 15 in hex is f, so the command is
        // WYf. The label is saved under key setting in the setting preferences, and a reopened
        // screen shows it.
        pick(4);
        assertEquals("WYf", lastCommand());
        assertEquals("15km/h", text(screen, R.id.tv_speed));
        SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals("15km/h", setting.getString("setting", null));
        assertEquals("15km/h", text(open(), R.id.tv_speed));
    }

    @Test
    public void seesawCloseItemSendsQuoteAndShowsCloseLabelAfterReopening() {
        SettingActivity screen = open();
        screen.findViewById(R.id.layout_rocker_speed).performClick();
        // Position 20 is the last of the 21 items, the close item.
        pick(20);
        assertEquals("\"", lastCommand());
        assertEquals("关闭翘板", text(screen, R.id.tv_speed));
        assertEquals("关闭翘板", text(open(), R.id.tv_speed));
    }

    @Test
    public void sensitivityBarSendsLevelsAtItsBoundariesAndKeepsPosition() {
        SettingActivity screen = open();
        screen.findViewById(R.id.sensitivity).performClick();
        SeekBar bar = popup().findViewById(R.id.myCustomSeekBar);
        TextView level = popup().findViewById(R.id.scroll_text);
        // Progress 10 and 11 sit either side of the step from level 1 to level 2, and 100 gives
        // level 9; the popup is then dismissed and reopened to check the bar keeps progress 100.
        bar.setProgress(10);
        assertEquals("WB1", lastCommand());
        bar.setProgress(11);
        assertEquals("WB2", lastCommand());
        assertEquals("模式2", level.getText().toString());
        bar.setProgress(100);
        assertEquals("WB9", lastCommand());
        shadowOf(app).getLatestPopupWindow().dismiss();
        screen.findViewById(R.id.sensitivity).performClick();
        assertEquals(100, popup().<SeekBar>findViewById(R.id.myCustomSeekBar).getProgress());
    }

    @Test
    public void ambientLightLevelIsSentConfirmedAndShownAfterReopening() {
        SettingActivity screen = open();
        screen.findViewById(R.id.atmosphere).performClick();
        // Position 3 sends WM3, updates the row label and shows a confirmation toast; the level is
        // still shown after reopening.
        pick(3);
        assertEquals("WM3", lastCommand());
        assertEquals("氛围灯3", text(screen, R.id.tv_atmosphere));
        assertEquals("氛围灯设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("氛围灯3", text(open(), R.id.tv_atmosphere));
    }

    @Test
    public void calibrationSendsOnlyWhenConfirmed() {
        SettingActivity screen = open();
        screen.findViewById(R.id.ll_correct_set).performClick();
        // The negative answer must send nothing; only the positive answer sends cy.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(commands().isEmpty());
        screen.findViewById(R.id.ll_correct_set).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("cy", lastCommand());
    }

    @Test
    public void mileagePopupShowsTotalKmAndTripMetres() {
        // Total 12.3456 is shown to two decimals as 12.35km; the trip value 250 is shown unchanged
        // in metres.
        MainActivity.newtotal = 12.3456;
        MainActivity.Mileage = 250;
        open().findViewById(R.id.layout_mileage_statistics).performClick();
        assertTrue(((String) popupList().getItemAtPosition(0)).endsWith(" 12.35km"));
        assertTrue(((String) popupList().getItemAtPosition(1)).endsWith(" 250m"));
    }

    @Test
    public void unbindClearsDeviceResetsMainScreenAndStartsIt() {
        SettingActivity screen = open();
        screen.findViewById(R.id.ib_comfort).performClick();
        MainActivity.mode = 1;
        MainActivity.Mileage = 250;
        SharedPreferences share = app.getSharedPreferences("share", Context.MODE_PRIVATE);
        // Two keys are stored so the test can check that unbind drops the unrelated one and leaves
        // the device name as an empty string.
        share.edit().putString(MainActivity.device_name, "vehicle").putString("other", "x").commit();
        screen.findViewById(R.id.bt_unbind).performClick();
        // The mode and mileage are cleared by messages to MainActivity's handlers, which run only
        // once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, share.getAll().size());
        assertEquals("", share.getString(MainActivity.device_name, null));
        assertTrue(MainActivity.time_reset);
        assertEquals("", MainActivity.tv_mode.getText().toString());
        assertNull(MainActivity.mode);
        assertEquals(0, MainActivity.Mileage);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void commandsAreRefusedWithNoticeWhileMoving() {
        SettingActivity screen = open();
        // With a speed of 5, both a mode tap and the seesaw row must send nothing and show a
        // dialog instead.
        MainActivity.spdatas = 5;
        screen.findViewById(R.id.ib_soft).performClick();
        screen.findViewById(R.id.layout_rocker_speed).performClick();
        assertTrue(commands().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cachedLabelsReplaceBuiltInOnesOnlyWithUnbindKey() throws Exception {
        // With cars_unbind present each cached label replaces its built-in text, and the
        // sensitivity label is followed by the level number, so progress 50 shows Level5.
        cacheLabels("{cars_unbind:'Unbind',cars_rh:'Soft',cars_fwd:'Light',cars_mode:'Level'}");
        SettingActivity screen = open();
        assertEquals("Unbind", text(screen, R.id.bt_unbind));
        assertEquals("Soft", text(screen, R.id.tv_soft));
        assertEquals("Light", text(screen, R.id.tv_atmosphere));
        screen.findViewById(R.id.sensitivity).performClick();
        popup().<SeekBar>findViewById(R.id.myCustomSeekBar).setProgress(50);
        assertEquals("Level5", popup().<TextView>findViewById(R.id.scroll_text).getText().toString());

        // The same Soft label without cars_unbind is ignored and the built-in text returns.
        cacheLabels("{cars_rh:'Soft'}");
        assertEquals("柔和模式", text(open(), R.id.tv_soft));
    }

    @Test
    public void alarmLabelsAreTakenAllTogetherOrNotAtAll() throws Exception {
        // The three alarm labels are used only when all three keys are present; dropping
        // cars_closedSec makes the popup fall back to the built-in labels.
        cacheLabels("{cars_closedFir:'Off 1',cars_closedSec:'Off 2',cars_open:'On'}");
        open().findViewById(R.id.layout_alert_setting).performClick();
        assertEquals("Off 2", popupList().getItemAtPosition(1));

        cacheLabels("{cars_closedFir:'Off 1',cars_open:'On'}");
        open().findViewById(R.id.layout_alert_setting).performClick();
        assertEquals("关闭一级警报", popupList().getItemAtPosition(0));
    }

    @Test
    public void alarmCodesEightApartShareALabelAndOthersShowOpen() {
        String[] labels = {"打开", "关闭一级警报", "关闭二级警报"};
        // Codes equal modulo 8 share a label: 9 % 8 = 1 picks the first-level one, 16 % 8 = 0
        // picks the open label.
        for (int code : new int[]{0, 1, 2, 8, 9, 10, 16, 17, 18}) {
            MainActivity.alarm = code;
            assertEquals("code " + code, labels[code % 8], text(open(), R.id.tv_alert));
        }
        // 3 % 8 = 3 is outside the label table, yet the open label is shown.
        MainActivity.alarm = 3;
        assertEquals("打开", text(open(), R.id.tv_alert));
    }

    @Test
    public void rowsUseBuiltInTextsWhenTheCachedLabelsWereCleared() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cache file is removed after the launcher has created it, and the settings screen is
        // built without the launcher's intent, so every row must fall back to built-in texts.
        new File(app.getCacheDir(), "ACache/json").delete();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.ib_power).performClick();
        assertEquals("劲爆模式", MainActivity.tv_mode.getText().toString());
        int[] rows = {R.id.layout_alert_setting, R.id.layout_rocker_speed, R.id.atmosphere, R.id.layout_mileage_statistics};
        String[] firstItems = {"关闭一级警报", "3km/h", "氛围灯0", "总里程"};
        // Each popup is dismissed before the next row is tapped so popupList reads the right list.
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            assertTrue(((String) popupList().getItemAtPosition(0)).startsWith(firstItems[i]));
            shadowOf(app).getLatestPopupWindow().dismiss();
        }
        screen.findViewById(R.id.ll_correct_set).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // After a confirmed calibration, a mode tap while moving is refused: the last command
        // stays cy and a dialog is showing.
        MainActivity.spdatas = 5;
        screen.findViewById(R.id.ib_soft).performClick();
        assertEquals("cy", lastCommand());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
