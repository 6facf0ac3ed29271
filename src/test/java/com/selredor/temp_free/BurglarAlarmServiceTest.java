/*
 * Tests BurglarAlarmService with the burglar alarm armed and a Robolectric accelerometer.
 * Accelerometer events are pushed in with move, and the countdown is advanced 5 s at a time with
 * tick. Each test checks the status code, counters, started activities and SMS that follow. Setup
 * turns on all three alarm steps and SMS for all three contacts, and starts the service before
 * every test.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class BurglarAlarmServiceTest {

    /**
     * Contact number n is at index n - 1, matching Phone1Key to Phone3Key.
     */
    private static final String[] CONTACTS = {"+358401234567", "+358401112233", "+358405556677"};
    private Sensor accelerometer;
    private ShadowSensorManager sensors;
    /**
     * Kept so that a test can destroy the service it started.
     */
    private ServiceController<BurglarAlarmService> service;

    /** The burglar alarm as the main screen arms it, with the phone's accelerometer. */
    @Before
    public void armed() {
        Sub.checkPrefs(Phone.app());
        Phone.grant(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        Phone.prefs().edit().putBoolean("FallDetectionOnKey", true).putInt("FallDetectioStatusKey", 1)
                .putBoolean("FallDetectionEnableAlarm1Key", true).putBoolean("FallDetectionEnableAlarm2Key", true)
                .putBoolean("FallDetectionEnableAlarm3Key", true).putBoolean("Ena2SMSKey", true).putBoolean("Ena3SMSKey", true)
                .putString("Phone1Key", CONTACTS[0]).putString("Phone2Key", CONTACTS[1]).putString("Phone3Key", CONTACTS[2])
                .putLong("LocLatiKey", Double.doubleToRawLongBits(60.1699)).putLong("LocLongKey", Double.doubleToRawLongBits(24.9384))
                .commit();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        // Created and started before the accelerometer gets any event, so every move in a test
        // reaches its listener.
        service = Robolectric.buildService(BurglarAlarmService.class).create().startCommand(0, 1);
    }

    private void move(float x) {
        // Only x changes; y stays 0 and z stays at 9.8, roughly gravity on a phone lying flat.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, 0f, 9.8f}).build());
    }

    /**
     * Gives the class for an explicit intent or the data string for one without a component, such
     * as "tel:" plus a number for a call. It removes that intent from the queue, and returns null
     * when nothing started.
     */
    private static String startedActivity() {
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        return started == null ? null : started.getComponent() == null ? started.getDataString() : started.getComponent().getClassName();
    }

    /** One 5 s tick of the countdown; returns the SMS it sent, or null. */
    private static ShadowSmsManager.TextMultipartParams tick() {
        Phone.sms().clearLastSentMultipartTextMessageParams();
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        return Phone.sms().getLastSentMultipartTextMessageParams();
    }

    @Test
    public void aMoveBeyondTheLimitAlarmsTheContactsInTurn() {
        assertEquals(Phone.app().getString(R.string.Temp_burglarAlarmOn),
                Phone.notification(1508).extras.getString(Notification.EXTRA_TEXT));
        // Moves of 0 and 2 stay under the limit, so the alarm stays armed at status 1.
        move(0f);
        move(2f);
        move(2f);
        assertEquals(1, Phone.prefs().getInt("FallDetectioStatusKey", 0));

        // A jump to 30 passes the limit: status 4 starts the countdown, brings MainActivity
        // forward and vibrates.
        move(30f);
        move(30f);
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertTrue(shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Six silent ticks of 5 s, about 30 s of warning, before any SMS goes out.
        for (int warning = 0; warning < 6; warning++) {
            assertNull(tick());
            if (warning == 0) {
                move(30f); // moved again during the countdown: the same countdown goes on
                assertEquals(MainActivity.class.getName(), startedActivity());
            }
        }
        // The next three ticks text contacts 1, 2 and 3 in turn; the first also starts a call to
        // contact 1.
        for (int contact = 0; contact < 3; contact++) {
            ShadowSmsManager.TextMultipartParams sms = tick();
            assertEquals(CONTACTS[contact], sms.getDestinationAddress());
            if (contact == 0) {
                assertEquals("BURGLAR ALARM\nLocation: maps.google.com/maps?q=60.1699,24.9384", String.join("", sms.getParts()));
                assertEquals("tel:" + CONTACTS[0], startedActivity());
            }
        }
        // After the third contact the sequence ends at status 7 and counts one burglar alarm.
        assertNull(tick());
        assertEquals(7, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(1, Phone.prefs().getInt("BurgAlarmCounterKey", 0));
    }

    @Test
    public void flicStatusFourteenStartsTheSameSequence() {
        // Status 14 skips the limit check, so even a move of 0 starts the countdown.
        Phone.prefs().edit().putInt("FallDetectioStatusKey", 14).commit();
        move(0f);
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void stoppingTheServiceEndsTheCountdown() {
        move(0f);
        move(30f);
        move(30f);
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        // After destroy, further ticks leave the timeout counter at 0.
        service.destroy();
        tick();
        tick();
        assertEquals(0, Phone.prefs().getInt("FallDetectionTimeoutCounterKey", -1));
    }

    @Test
    public void afterTenAlarmsAMoveOnlySwitchesTheBurglarAlarmOff() {
        // With 10 alarms already counted, a move beyond the limit switches the burglar alarm off
        // (status 3) and starts no activity.
        Phone.prefs().edit().putInt("BurgAlarmCounterKey", 10).commit();
        move(0f);
        move(30f);
        move(30f);
        assertFalse(Phone.prefs().getBoolean("FallDetectionOnKey", true));
        assertEquals(3, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertNull(startedActivity());
    }
}
