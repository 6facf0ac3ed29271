/*
 * Robolectric tests for the settings screen. They check that checkboxes are stored as soon as they
 * are clicked, that weekday boxes switch the status report and the watchdog and schedule alarms,
 * and how the status time is formatted. They also check the temperature correction with its
 * Fahrenheit conversion, what an empty preference store shows, the accepted range of the numeric
 * dialogs, and the buttons that open system settings. Each numeric value goes through the same
 * path: click the button, type into the dialog it opens, confirm with the positive button.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void mainScreenRanFirst() {
        // Fills the preferences as the main screen would, so each click starts from the defaults.
        Sub.checkPrefs(Phone.app());
    }

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens a number dialog with its button, types the value and confirms it. */
    private static void enter(SettingsActivity settings, int button, String value) {
        settings.findViewById(button).performClick();
        Phone.type(Phone.dialog(), value);
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Counts the alarms of every receiver, not only one.
     */
    private static int scheduledAlarms() {
        return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void boxesAreStoredAtOnce() {
        SettingsActivity settings = start();
        // The notification box starts ticked after checkPrefs, so one click stores false.
        settings.findViewById(R.id.permNotifCheckBox).performClick();
        settings.findViewById(R.id.unitFahrenheitCheckBox).performClick();
        settings.findViewById(R.id.highAlarmDelayCheckBox).performClick();
        assertFalse(Phone.prefs().getBoolean("EnableNotifKey", true));
        assertTrue(Phone.prefs().getBoolean("Temp_unitFahKey", false));
        assertTrue(Phone.prefs().getBoolean("Temp_highAlarmDelayKey", false));
        // A second click reverses the first, so the stored value follows the box each time.
        settings.findViewById(R.id.unitFahrenheitCheckBox).performClick();
        assertFalse(Phone.prefs().getBoolean("Temp_unitFahKey", true));
    }

    @Test
    public void weekdaysSwitchTheStatusReportAndSchedule() {
        SettingsActivity settings = start();
        // The first ticked weekday turns on the status report and the watchdog, writes the started
        // status and leaves two alarms scheduled.
        settings.findViewById(R.id.checkBoxMon).performClick();
        assertTrue(Phone.prefs().getBoolean("Temp_status_time_monKey", false));
        assertTrue(Phone.prefs().getBoolean("Temp_status_onKey", false));
        assertTrue(Phone.prefs().getBoolean("onOffKey", false));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith(settings.getString(R.string.SendStatus_started)));
        assertEquals(2, scheduledAlarms());

        // Unticking the only ticked day turns the status report and the watchdog off again.
        settings.findViewById(R.id.checkBoxMon).performClick();
        assertFalse(Phone.prefs().getBoolean("Temp_status_onKey", true));
        assertFalse(Phone.prefs().getBoolean("onOffKey", true));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith(settings.getString(R.string.SendStatus_stopped)));
    }

    @Test
    public void lastWeekdayOffKeepsTheWatchdogWhileTheTemperatureAlarmRuns() {
        Phone.prefs().edit().putBoolean("Temp_alarm_onKey", true).commit();
        SettingsActivity settings = start();
        settings.findViewById(R.id.checkBoxSun).performClick();
        // With the temperature alarm already on, the test expects no alarm scheduled by the
        // weekday click.
        assertEquals(0, scheduledAlarms());
        settings.findViewById(R.id.checkBoxSun).performClick();
        assertFalse(Phone.prefs().getBoolean("Temp_status_onKey", true));
        // The watchdog stays on because the temperature alarm still needs it, even though the
        // status report is off.
        assertTrue(Phone.prefs().getBoolean("onOffKey", false));
    }

    @Test
    public void statusTimeIsStoredAsHourAndTwoDigitMinutes() {
        SettingsActivity settings = start();
        int[][] times = {{7, 5}, {14, 30}};
        String[] stored = {"7:05", "14:30"};
        for (int i = 0; i < times.length; i++) {
            settings.findViewById(R.id.btnStatusTime).performClick();
            TimePickerDialog picker = (TimePickerDialog) Phone.dialog();
            // updateTime sets the picker; the positive button then delivers the time to the
            // screen's listener.
            picker.updateTime(times[i][0], times[i][1]);
            Phone.press(picker, DialogInterface.BUTTON_POSITIVE);
            // The hour has no padding but the minutes are padded to two digits, so 7 and 5 give
            // "7:05".
            assertEquals(stored[i], Phone.prefs().getString("Temp_status_timeKey", ""));
            assertEquals(stored[i], ((Button) settings.findViewById(R.id.btnStatusTime)).getText().toString());
        }
    }

    @Test
    public void temperatureCorrectionInCelsiusAndFahrenheit() {
        SettingsActivity settings = start();
        enter(settings, R.id.btnTempCorr, "-1.5");
        assertEquals(-1.5f, Phone.prefs().getFloat("Temp_correctionKey", 0), 0.001);
        // Text that is not a number is rejected, and the stored -1.5 stays.
        enter(settings, R.id.btnTempCorr, "abc");
        assertEquals(-1.5f, Phone.prefs().getFloat("Temp_correctionKey", 0), 0.001);

        Phone.prefs().edit().putBoolean("Temp_unitFahKey", true).commit();
        enter(settings, R.id.btnTempCorr, "1.8");
        // In Fahrenheit mode the entered value is a temperature difference and is stored in
        // Celsius: 1.8 / 1.8 = 1.0, with no 32 offset.
        assertEquals(1f, Phone.prefs().getFloat("Temp_correctionKey", 0), 0.001);
    }

    @Test
    public void beforeAnySettingIsStoredTheScreenShowsCelsiusAndTheDefaultStatusTime() {
        // Only the correction is stored, so the unit flag and the status time are missing.
        Phone.prefs().edit().clear().putFloat("Temp_correctionKey", 1f).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no unit flag, the correction is shown as stored, in Celsius.
        assertEquals("1.0", ((Button) settings.findViewById(R.id.btnTempCorr)).getText().toString());
        settings.findViewById(R.id.btnStatusTime).performClick();
        // The status time button still opens a time picker when no time has been stored.
        assertTrue(Phone.dialog() instanceof TimePickerDialog);
    }

    @Test
    public void disableCodeTriggerLimitAndBatteryLimitKeepTheirRanges() {
        SettingsActivity settings = start();
        enter(settings, R.id.btnAlarmCode, "123456");
        // A seven-digit code is rejected with a toast, and the stored 123456 stays.
        enter(settings, R.id.btnAlarmCode, "1000000");
        assertEquals(settings.getString(R.string.Temp_burglarAlarmWrongCode), ShadowToast.getTextOfLatestToast());
        assertEquals(123456, Phone.prefs().getInt("FallDetectionAnalyse1LimitKey", 0));

        String[] triggers = {"9", "0", "999", "10", "50", "1"};
        // 9, 999 and 1 are stored. 0, 10 and 50 leave the previous value. Each assert is labelled
        // with its input.
        int[] storedTrigger = {9, 9, 999, 999, 999, 1};
        for (int i = 0; i < triggers.length; i++) {
            enter(settings, R.id.btnAlarmTrigger, triggers[i]);
            assertEquals(triggers[i], storedTrigger[i], Phone.prefs().getInt("FallDetectionTriggerLimitKey", 0));
        }
        // 2310 is rejected with the wrong-trigger toast.
        enter(settings, R.id.btnAlarmTrigger, "2310");
        assertEquals(settings.getString(R.string.Temp_burglarAlarmWrongTrigger), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Phone.prefs().getInt("FallDetectionTriggerLimitKey", 0));
        // Trigger entries also leave Display_status_linesKey set.
        assertTrue(Phone.prefs().getBoolean("Display_status_linesKey", false));

        String[] limits = {"99", "0", "100", "1"};
        // 99 and 1 are stored, while 0 and 100 keep the previous value.
        int[] storedLimit = {99, 99, 99, 1};
        for (int i = 0; i < limits.length; i++) {
            enter(settings, R.id.btnBatLowLim, limits[i]);
            assertEquals(limits[i], storedLimit[i], Phone.prefs().getInt("BatLowLimitKey", 0));
        }
        // The latest toast is still the one from rejecting 100, so the accepted 1 shows no other
        // toast.
        assertEquals(settings.getString(R.string.Wrong_bat_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemScreenButtonsOpenTheirSettings() {
        SettingsActivity settings = start();
        settings.findViewById(R.id.openSettings).performClick();
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app's own package.
        assertEquals("package:com.selredor.temp_free", details.getDataString());
        settings.findViewById(R.id.btnPowerMode).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(settings).getNextStartedActivity().getAction());
    }
}
