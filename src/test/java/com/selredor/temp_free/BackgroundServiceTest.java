/*
 * Drives BackgroundService one pass at a time, setting preferences and the battery before each
 * pass. It then checks the SMS sent, the stored counters, the notifications and the stored
 * location. Setup writes the app defaults through Sub.checkPrefs and then three contacts and a
 * stored location, so each test overrides only what it exercises.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** BackgroundService passes, each created and started as Android does on an alarm tick. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * Contact number n is at index n - 1, matching Phone1Key to Phone3Key.
     */
    private static final String[] CONTACTS = {"+358401234567", "+358401112233", "+358405556677"};

    @Before
    public void mainScreenRanFirst() {
        // Defaults come first; the test values below are written after them so they are not
        // overwritten.
        Sub.checkPrefs(Phone.app());
        Phone.grant(Manifest.permission.SEND_SMS);
        // Coordinates are kept as raw double bits in long keys; the test reads them back with
        // Double.longBitsToDouble.
        Phone.prefs().edit().putString("Phone1Key", CONTACTS[0]).putString("Phone2Key", CONTACTS[1]).putString("Phone3Key", CONTACTS[2])
                .putLong("LocLatiKey", Double.doubleToRawLongBits(60.1699)).putLong("LocLongKey", Double.doubleToRawLongBits(24.9384))
                .commit();
    }

    /** One pass; returns the SMS it sent, or null. */
    private static ShadowSmsManager.TextMultipartParams pass() {
        // Cleared so that a pass that sends nothing returns null instead of an earlier message.
        Phone.sms().clearLastSentMultipartTextMessageParams();
        // startCommand(0, 1) uses flags 0 and start id 1; every pass uses a new service instance,
        // so state carries over only through preferences.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        return Phone.sms().getLastSentMultipartTextMessageParams();
    }

    private static String text(ShadowSmsManager.TextMultipartParams sms) {
        // A long SMS is split into parts; joining them gives the whole text to compare.
        return String.join("", sms.getParts());
    }

    @Test
    public void temperatureAlarmTextsContactsOneTwoThreeAtMostFiveEach() {
        Phone.prefs().edit().putBoolean("Temp_alarm_onKey", true).putFloat("Temp_high_limKey", 30f).putFloat("Temp_low_limKey", 5f)
                .putBoolean("Ena2SMSKey", true).putBoolean("Ena3SMSKey", true).commit();
        // 35.0 °C is above the 30.0 high limit set above, so the first pass raises the alarm.
        Phone.battery(350);
        ShadowSmsManager.TextMultipartParams first = pass();
        // A negative rest time is what this test expects while the temperature alarm is running.
        assertTrue(Phone.prefs().getInt("RestTimeSecKey", 0) < 0);
        assertEquals("TEMPERATURE ALARM\nTemperature=35.0C\nLimits (low/high): 5.0/30.0\n"
                + "Location: maps.google.com/maps?q=60.1699,24.9384", text(first));
        List<String> sentTo = new ArrayList<>();
        sentTo.add(first.getDestinationAddress());
        for (int i = 0; i < 11; i++) {
            ShadowSmsManager.TextMultipartParams sms = pass();
            sentTo.add(sms == null ? null : sms.getDestinationAddress());
        }
        List<String> expected = new ArrayList<>();
        // Expected order is five messages per contact: index i / 5 gives contact 1 for passes 0 to
        // 4, contact 2 for 5 to 9 and contact 3 for 10 to 14. Only the first 12 are compared.
        for (int i = 0; i < 15; i++) {
            expected.add(CONTACTS[i / 5]);
        }
        assertEquals(expected.subList(0, 12), sentTo);

        // 25.0 °C is back inside the 5 to 30 limits, so the pass sends nothing and resets the rest
        // time and the alarm counter.
        Phone.battery(250);
        assertNull(pass());
        assertEquals(99999, Phone.prefs().getInt("RestTimeSecKey", 0));
        assertEquals(0, Phone.prefs().getInt("Alarm1CounterKey", -1));

        // With contact 1's SMS off, the next alarm skips straight to contact 2.
        Phone.prefs().edit().putBoolean("Ena1SMSKey", false).commit();
        Phone.battery(350);
        assertEquals(CONTACTS[1], pass().getDestinationAddress());
    }

    @Test
    public void flicStatusFourteenAndAMoveInOnePassRunOneCountdownThatEndsWithIt() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        Phone.battery(250);
        Phone.prefs().edit().putBoolean("FallDetectionOnKey", true).putInt("FallDetectioStatusKey", 1).commit();
        // Only created, not started: creating alone must register the accelerometer listener when
        // the burglar alarm is on, and destroying must remove it.
        ServiceController<BackgroundService> stopped = Robolectric.buildService(BackgroundService.class).create();
        assertTrue(sensors.hasListener(stopped.get().AccListener));
        stopped.destroy();
        assertFalse(sensors.hasListener(stopped.get().AccListener));

        // Status 14 with a stored x of 0.1: a single event at x = 30 must start the countdown
        // (status 4) during the same pass.
        Phone.prefs().edit().putInt("FallDetectioStatusKey", 14).putFloat("Pos_xKey", 0.1f).commit();
        Robolectric.buildService(BackgroundService.class).create();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30f, 0f, 9.8f}).build());
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        int counted = Phone.prefs().getInt("FallDetectionTimeoutCounterKey", 0);
        // Each 5 s of looper time is one countdown tick, which adds one to the timeout counter.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals(counted + 1, Phone.prefs().getInt("FallDetectionTimeoutCounterKey", 0));

        Phone.prefs().edit().putInt("FallDetectioStatusKey", 5).commit(); // the right code was entered
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        // Zero means nothing is left queued on the main looper, so the countdown stopped after
        // status 5.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void statusSmsGoesOutOnceAtTheSetTimeOnACheckedDayOnly() {
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // Calendar.SUNDAY is 1, so DAY_OF_WEEK - 1 indexes days; a Monday (2) gives
        // "Temp_status_time_monKey".
        String today = "Temp_status_time_" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] + "Key";
        // A time of 0:00 has always passed today, so the first pass is due at once.
        Phone.prefs().edit().putString("Temp_status_timeKey", "0:00").putBoolean(today, true).putBoolean("Ena1LocKey", false)
                .putFloat("Temp_min_tempKey", 20f).putFloat("Temp_max_tempKey", 30f).commit();
        Phone.battery(250);
        ShadowSmsManager.TextMultipartParams status = pass();
        assertEquals(CONTACTS[0], status.getDestinationAddress());
        assertTrue(text(status).startsWith("Temperature=25.0C (min=20.0/max=30.0)\nTemperature measured"));
        assertTrue(text(status).endsWith("\nTemperature alarm OFF\nBurglar alarm OFF"));
        // The second pass on the same day sends nothing; the line below clears the sent flag and
        // unchecks today to show that the day box alone also blocks the message.
        assertNull(pass());

        Phone.prefs().edit().putBoolean("Temp_status_sentKey", false).putBoolean(today, false).commit();
        assertNull(pass());
    }

    @Test
    public void lowBatteryWalksItsStepsUntilCharging() {
        Phone.prefs().edit().putBoolean("Ena1BatKey", true).putBoolean("Ena1LocKey", false).commit();
        // A discharging status at this low value starts the low-battery steps.
        Phone.battery(250, 3, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertNull(pass());
        assertEquals(1, Phone.prefs().getInt("BatLowAlarmCounterKey", 0));
        assertEquals(Phone.app().getString(R.string.Battery_very_low), Phone.notification(1508).extras.getString(Notification.EXTRA_TEXT));
        // The first step only notifies and brings MainActivity forward; the SMS to contact 1 comes
        // on the next pass.
        assertEquals(MainActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());

        ShadowSmsManager.TextMultipartParams sms = pass();
        assertEquals(CONTACTS[0], sms.getDestinationAddress());
        assertEquals(Phone.app().getString(R.string.SMS_messageBat_text), text(sms));
        assertFalse(Phone.prefs().getBoolean("BatLowAlarmKey", true));
        // Further passes send nothing more; after four passes the counter stands at 3 and the
        // notification says the phone is waiting for power.
        assertNull(pass());
        assertNull(pass());
        assertEquals(3, Phone.prefs().getInt("BatLowAlarmCounterKey", 0));
        assertEquals(Phone.app().getString(R.string.Battery_very_low_waiting_power),
                Phone.notification(1508).extras.getString(Notification.EXTRA_TEXT));

        // Charging resets the counter to 0 within one pass.
        Phone.battery(250, 3, BatteryManager.BATTERY_STATUS_CHARGING);
        pass();
        assertEquals(0, Phone.prefs().getInt("BatLowAlarmCounterKey", -1));
    }

    @Test
    public void temperatureNotificationInTheChosenUnitOrNone() {
        Phone.battery(350);
        Phone.prefs().edit().putBoolean("Temp_unitFahKey", true).commit();
        pass();
        // 35.0 °C in Fahrenheit is 35 × 9 / 5 + 32 = 95.0.
        assertEquals("Temperature= 95.0F", Phone.notification(1508).extras.getString(Notification.EXTRA_TITLE));
        Phone.prefs().edit().putBoolean("Temp_unitFahKey", false).commit();
        pass();
        assertEquals("Temperature= 35.0C", Phone.notification(1508).extras.getString(Notification.EXTRA_TITLE));

        Phone.prefs().edit().putBoolean("EnableNotifKey", false).commit();
        pass();
        // With notifications off, both notification ids 1508 and 1509 are absent after a pass.
        assertNull(Phone.notification(1508));
        assertNull(Phone.notification(1509));
    }

    private static void networkFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // Serves this fix as the network provider's last known location.
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Phone.prefs().edit().putInt("AskLocCounterKey", 0).commit();
    }

    @Test
    public void locationIsStoredAndMovesOnlyPastTwoHundredMetres() {
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No location is stored yet, so the first fix is stored without a location-changed action.
        Phone.prefs().edit().putLong("LocLatiKey", 0).putLong("LocLongKey", 0).putBoolean("SensorGpsUse_Key", true).commit();
        Phone.battery(250);
        networkFix(60.1699, 24.9384);
        pass();
        assertEquals(60.1699, Double.longBitsToDouble(Phone.prefs().getLong("LocLatiKey", 0)), 1e-9);
        assertFalse(Phone.prefs().getString("LastActionKey", "").startsWith("Location changed"));

        // 0.0005° of latitude is about 56 m, under 200 m, so the stored position stays at 60.1699.
        networkFix(60.1704, 24.9384);
        pass();
        assertEquals(60.1699, Double.longBitsToDouble(Phone.prefs().getLong("LocLatiKey", 0)), 1e-9);

        // 0.003° of latitude is about 333 m from the stored 60.1699, so the position moves and the
        // change is logged.
        networkFix(60.1729, 24.9384);
        pass();
        assertEquals(60.1729, Double.longBitsToDouble(Phone.prefs().getLong("LocLatiKey", 0)), 1e-9);
        assertTrue(Phone.prefs().getString("LastActionKey", "").startsWith(Phone.app().getString(R.string.Motion_gps_changed)));
        assertEquals("LOCATION CHANGED", Phone.prefs().getString("LastActionModeKey", ""));

        // A new tracker begins at the cached network fix, and onLocationChanged replaces its
        // position.
        GPSTracker gps = new GPSTracker(Phone.app()); // starts from the cached fix
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(60.2);
        later.setLongitude(25.0);
        gps.onLocationChanged(later);
        assertEquals(60.2, gps.getLatitude(), 1e-9);
    }
}
