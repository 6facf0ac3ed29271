/*
 * Exercises MainActivity through taps on its views and on the dialogs it opens, then checks what
 * it leaves behind: texts and colours on screen, the app's preferences, toasts, scheduled alarms,
 * registered receivers and started or stopped services. Each test begins, through @Before, with
 * the terms agreed and a 31.2 °C battery, and seeds any further preferences before start() so the
 * screen reads them while it is set up. Phone supplies the preferences, battery broadcasts and
 * dialog taps, and its press() idles the main looper so a tap's follow-up work has run before the
 * assertions.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void agreedAndWarm() {
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        // 312 tenths of a degree is a 31.2 °C reading, the base that the display, reset and limit
        // tests derive their numbers from.
        Phone.battery(312);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible, so any
        // dialog or request it makes there is already recorded.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int colour(Activity activity, int id) {
        // Valid only for views whose background is a plain ColorDrawable; the ARGB int it returns
        // is compared with Color constants.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void readingsInCelsiusAndFahrenheitWithMinMax() {
        // The correction is added to the battery reading: 31.2 + 1.5 gives 32.7, and as the first
        // reading it is also the maximum and the minimum.
        Phone.prefs().edit().putFloat("Temp_correctionKey", 1.5f).commit();
        MainActivity main = start();
        assertEquals("32.7", text(main, R.id.act_temp));
        assertEquals("32.7", text(main, R.id.btnMaxTemp));
        assertEquals("32.7", text(main, R.id.btnMinTemp));
        assertFalse(text(main, R.id.maxDate).isEmpty());

        Phone.battery(350);
        // The new reading is asserted only after the looper clock moves 60 s, so the screen may
        // take it up on a delayed refresh. 35.0 + 1.5 = 36.5 becomes the new maximum while the
        // minimum stays 32.7.
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        assertEquals("36.5", text(main, R.id.act_temp));
        assertEquals("36.5", text(main, R.id.btnMaxTemp));
        assertEquals("32.7", text(main, R.id.btnMinTemp));

        // Only the preference changes here. The expected Fahrenheit texts are whole degrees: 36.5
        // °C is 97.7 °F, shown as 98.0, and 32.7 °C is 90.9 °F, shown as 91.0.
        Phone.prefs().edit().putBoolean("Temp_unitFahKey", true).commit();
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        assertEquals("Fahrenheit", text(main, R.id.unit));
        assertEquals("98.0", text(main, R.id.act_temp));
        assertEquals("91.0", text(main, R.id.btnMinTemp));
    }

    @Test
    public void firstStartOpensTermsAndOnlyTheirOkClosesTheMainScreen() {
        // Clearing the preferences undoes the @Before agreement, so this start counts as a first
        // start and asks for the terms screen with a result.
        Phone.prefs().edit().clear().commit();
        MainActivity main = start();
        ShadowActivity.IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), terms.intent.getComponent().getClassName());

        // A cancelled terms screen leaves the main screen open; an OK result finishes it.
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void resetMaxAndMinStoreTheCurrentTemperature() {
        // The seeded extremes are far from 31.2, so the assertions show that both confirmed resets
        // stored the current reading and a non-empty date.
        Phone.prefs().edit().putFloat("Temp_max_tempKey", 50f).putFloat("Temp_min_tempKey", -5f).commit();
        MainActivity main = start();
        main.findViewById(R.id.btnMaxTemp).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btnMinTemp).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(31.2f, Phone.prefs().getFloat("Temp_max_tempKey", 0), 0.001);
        assertEquals(31.2f, Phone.prefs().getFloat("Temp_min_tempKey", 0), 0.001);
        assertFalse(Phone.prefs().getString("Temp_maxDateKey", "").isEmpty());
        assertFalse(Phone.prefs().getString("Temp_minDateKey", "").isEmpty());
    }

    @Test
    public void limitsAreStoredInCelsiusAndColourTheirButtons() {
        MainActivity main = start();
        // The limits as they stand after setup are kept so the empty and lone-minus inputs can be
        // shown to change nothing.
        float high = Phone.prefs().getFloat("Temp_high_limKey", 0);
        float low = Phone.prefs().getFloat("Temp_low_limKey", 0);
        main.findViewById(R.id.btnHighLimit).performClick();
        Phone.type(Phone.dialog(), "");
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btnLowLimit).performClick();
        Phone.type(Phone.dialog(), "-");
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(high, Phone.prefs().getFloat("Temp_high_limKey", 0), 0);
        assertEquals(low, Phone.prefs().getFloat("Temp_low_limKey", 0), 0);

        main.findViewById(R.id.btnHighLimit).performClick();
        // In Celsius 30.5 is stored as typed, and with the 31.2 reading the high limit button
        // turns yellow.
        Phone.type(Phone.dialog(), "30.5");
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(30.5f, Phone.prefs().getFloat("Temp_high_limKey", 0), 0.001);
        assertEquals(Color.YELLOW, colour(main, R.id.btnHighLimit));

        // In Fahrenheit the typed value is converted to whole Celsius: (71 − 32) × 5 / 9 = 21.7,
        // stored as 22. The button shows 22 °C back in Fahrenheit, 71.6 rounded to 72.0, and turns
        // light grey.
        Phone.prefs().edit().putBoolean("Temp_unitFahKey", true).commit();
        main.findViewById(R.id.btnLowLimit).performClick();
        Phone.type(Phone.dialog(), "71");
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(22f, Phone.prefs().getFloat("Temp_low_limKey", 0), 0.001);
        assertEquals(Color.LTGRAY, colour(main, R.id.btnLowLimit));
        assertEquals("72.0", text(main, R.id.btnLowLimit));
    }

    private static long registered(Class<?> receiver) {
        // Counts the registered receivers of one class on the application, so a baseline taken
        // before the screen starts separates the manifest's receivers from those the screen
        // registers itself.
        return shadowOf(Phone.app()).getRegisteredReceivers().stream().filter(r -> receiver.isInstance(r.broadcastReceiver)).count();
    }

    @Test
    public void theRuntimeReceiversAreRegisteredOnceWhileTheScreenLives() {
        Class<?>[] receivers = {BroadReceiver.class, SMSsendBroadReceiver.class, SMSdeliveryBroadReceiver.class};
        long[] fromManifest = new long[receivers.length];
        for (int i = 0; i < receivers.length; i++) {
            fromManifest[i] = registered(receivers[i]);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The extra pause and resume checks that resuming again adds no second registration: each
        // count is one above its baseline, and back at the baseline after destroy.
        main.pause().resume();
        for (int i = 0; i < receivers.length; i++) {
            assertEquals(fromManifest[i] + 1, registered(receivers[i]));
        }
        main.pause().stop().destroy();
        for (int i = 0; i < receivers.length; i++) {
            assertEquals(fromManifest[i], registered(receivers[i]));
        }
    }

    @Test
    public void temperatureAlarmOnSchedulesTheAlarmsAndOffStopsIt() {
        // With onOffKey false no AlarmReceiver alarm exists at start, so the alarms found later
        // come from the confirmed ON tap.
        Phone.prefs().edit().putBoolean("onOffKey", false).commit();
        MainActivity main = start();
        assertNull(Phone.alarmFor(AlarmReceiver.class));

        main.findViewById(R.id.btnAlarmOnOff).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.prefs().getBoolean("Temp_alarm_onKey", false));
        assertTrue(Phone.prefs().getBoolean("onOffKey", false));
        // Switching on resets the remaining seconds to the configured time and schedules an alarm
        // for both AlarmReceiver and AlarmReceiverMoni.
        assertEquals(Phone.prefs().getInt("setTimeKey", 0), Phone.prefs().getInt("RestTimeSecKey", 0));
        assertNotNull(Phone.alarmFor(AlarmReceiver.class));
        assertNotNull(Phone.alarmFor(AlarmReceiverMoni.class));
        assertTrue(text(main, R.id.alarmRecStatus).startsWith(main.getString(R.string.Watchdog_started)));
        assertEquals("ON", text(main, R.id.btnAlarmOnOff));

        // A second confirmed tap clears both flags and stores a status text that starts with the
        // stopped wording.
        main.findViewById(R.id.btnAlarmOnOff).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Phone.prefs().getBoolean("Temp_alarm_onKey", true));
        assertFalse(Phone.prefs().getBoolean("onOffKey", true));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith(main.getString(R.string.Watchdog_stopped)));
    }

    @Test
    public void temperatureAlarmOnSchedulesNothingWhileTheStatusReportRuns() {
        // While the status report is on, the confirmed ON tap still sets the alarm flag but
        // schedules no AlarmReceiver alarm.
        Phone.prefs().edit().putBoolean("onOffKey", false).putBoolean("Temp_status_onKey", true).commit();
        MainActivity main = start();
        main.findViewById(R.id.btnAlarmOnOff).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.prefs().getBoolean("Temp_alarm_onKey", false));
        assertNull(Phone.alarmFor(AlarmReceiver.class));
    }

    @Test
    public void burglarAlarmIsRefusedWithoutCodeOrWithAHighLimitAndNoFlic() {
        MainActivity main = start();
        // Without a stored code the burglar alarm button only toasts. With code 1234, a trigger
        // limit of 50 and no connected button it shows the no-alarm toast, opens no dialog and
        // leaves status 0.
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        assertEquals(main.getString(R.string.Temp_burglarAlarmNoCode), ShadowToast.getTextOfLatestToast());

        Phone.prefs().edit().putInt("FallDetectionAnalyse1LimitKey", 1234).putInt("FallDetectionTriggerLimitKey", 50).commit();
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        assertEquals(main.getString(R.string.Temp_burglarAlarmNoAlarm), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, Phone.prefs().getInt("FallDetectioStatusKey", -1));
    }

    @Test
    public void burglarAlarmStartsAndStopsThirtySecondsAfterTheDialog() throws Exception {
        Phone.prefs().edit().putInt("FallDetectionAnalyse1LimitKey", 1234).commit();
        MainActivity main = start();
        // Confirming the dialog sets status 1 at once but leaves FallDetectionOnKey false; the
        // switch comes 30 s later.
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertFalse(Phone.prefs().getBoolean("FallDetectionOnKey", true));

        // The wait is a real 31 s sleep with no looper idling, so the 30 s switch must happen off
        // the main looper; this test alone takes over a minute.
        Thread.sleep(31000);
        assertTrue(Phone.prefs().getBoolean("FallDetectionOnKey", false));
        assertEquals(BurglarAlarmService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        // Stopping works the other way round. The stopped text is stored at once while
        // FallDetectionOnKey stays true for another 30 s, after which status is 3 and
        // BurglarAlarmService has been stopped.
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.prefs().getBoolean("FallDetectionOnKey", false));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith(main.getString(R.string.BurgAlarm_stopped)));
        Thread.sleep(31000);
        assertFalse(Phone.prefs().getBoolean("FallDetectionOnKey", true));
        assertEquals(3, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(BurglarAlarmService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void burglarAlertAsksForTheCodeOnceAndOnlyTheRightCodeStopsIt() {
        // Status 4 with a timeout counter of 3 makes the screen open the code dialog as soon as it
        // starts.
        Phone.prefs().edit().putInt("FallDetectionAnalyse1LimitKey", 1234).putInt("FallDetectioStatusKey", 4)
                .putInt("FallDetectionTimeoutCounterKey", 3).commit();
        MainActivity main = start();
        Dialog alert = Phone.dialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A wrong code leaves status 4, and 60 s more of looper time must not open a second
        // dialog, so the code is asked for once per screen.
        Phone.type(alert, "999");
        Phone.press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A new screen asks again after the old one finishes. An empty confirm keeps status 4 and
        // leaves the same dialog usable, and the right code typed into it then moves status to 5
        // and the timeout counter to 0.
        main.finish();
        Phone.prefs().edit().putInt("FallDetectioStatusKey", 4).commit();
        start();
        Dialog second = Phone.dialog();
        Phone.press(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        Phone.type(second, "1234");
        Phone.press(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(0, Phone.prefs().getInt("FallDetectionTimeoutCounterKey", -1));
    }

    @Test
    public void tenBurglarAlarmsSwitchTheBurglarAlarmOff() {
        // A burglar alarm counter of 10 at start makes the screen switch the alarm off by itself,
        // set status 3, toast the maximum-count text and stop BurglarAlarmService.
        Phone.prefs().edit().putBoolean("FallDetectionOnKey", true).putInt("BurgAlarmCounterKey", 10).commit();
        MainActivity main = start();
        assertFalse(Phone.prefs().getBoolean("FallDetectionOnKey", true));
        assertEquals(3, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(main.getString(R.string.Burg_alarm_max_number), ShadowToast.getTextOfLatestToast());
        assertEquals(BurglarAlarmService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lowBatteryDialogDisablesTheBatterySms() {
        // With the low battery alarm on, the screen opens a dialog at start even at the default 80
        // %; confirming it sets BatLowAlarmCounterKey to 4 and shows the disabled toast.
        Phone.prefs().edit().putBoolean("BatLowAlarmKey", true).commit();
        MainActivity main = start();
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, Phone.prefs().getInt("BatLowAlarmCounterKey", 0));
        assertEquals(main.getString(R.string.Bat_almost_empty_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconsFollowTheSettingsAndToastWhenTapped() {
        Phone.prefs().edit().putBoolean("RemoteSmsOnKey", true).putBoolean("FlicButtonOnKey", true)
                .putBoolean("FlicButton2ConnectedKey", true).commit();
        MainActivity main = start();
        // No clock preference is seeded, so the clock icon is gone while the remote and Flic icons
        // show. performClick fires a listener even on a GONE view, so all three toasts can be
        // checked.
        assertEquals(View.GONE, main.findViewById(R.id.imageViewClock).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewRemote).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewFlic).getVisibility());

        int[] icons = {R.id.imageViewClock, R.id.imageViewRemote, R.id.imageViewFlic};
        int[] toasts = {R.string.Temp_toast_clock, R.string.Temp_toast_remote, R.string.Temp_toast_flic};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void permissionChainAsksInOrderAndOffersTheBatteryExemption() {
        // Created only: onResume would ask again while onCreate's request is open, which Android
        // answers at once with an empty result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Each granted answer makes the activity ask for the next permission, one per request and
        // in this order. The loop checks the last request and then answers it with the same
        // request code.
        String[] order = {Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS};
        for (String permission : order) {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, request.requestedPermissions);
            // The user's answer, dispatched to the activity as Android does.
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
            // dispatchRequestPermissionsResult is hidden, so it is reached by reflection; it reads
            // the names and results from the extras and passes them on to
            // onRequestPermissionsResult.
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        }
        // After the last grant a dialog offers the battery exemption, and confirming it starts the
        // system request for this package.
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent exemption = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:com.selredor.temp_free", exemption.getDataString());
    }
}
