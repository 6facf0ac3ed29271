/*
 * Robolectric tests that deliver broadcasts to the app's receivers and check what each one leaves
 * behind: preference values, scheduled alarms, started or stopped services, notifications and sent
 * SMS. Each test first sets the preferences it needs, usually by calling Sub.checkPrefs as the
 * main screen would and then overriding single keys. It then sends a broadcast or fires a
 * scheduled alarm and idles the main looper so the receiver runs before the asserts. Alarm delays
 * are checked as exact millisecond offsets from the current elapsed-realtime clock.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The background receivers, each started by the broadcast that Android sends it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Class names compared with the component names that the start and stop records return.
     */
    private static final String BACKGROUND = BackgroundService.class.getName();
    private static final String BURGLAR = BurglarAlarmService.class.getName();

    /**
     * sendBroadcast only queues delivery; idling the main looper runs onReceive, so the asserts
     * after this call see the receiver's effects and not the old state.
     */
    private static void broadcast(Intent intent) {
        Phone.app().sendBroadcast(intent);
        shadowMainLooper().idle();
    }

    /**
     * triggerAtTime is an absolute elapsed-realtime value, so subtracting the current clock gives
     * the delay the receiver asked for. An alarm set at now + 120000 reads back as 120000. The
     * exact asserts depend on the clock not moving between scheduling and this read.
     */
    private static long inMs(ShadowAlarmManager.ScheduledAlarm alarm) {
        return alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime();
    }

    @Test
    public void alarmTickStartsTheServiceWhenDueAndRearmsInTwoMinutes() throws Exception {
        Sub.checkPrefs(Phone.app());
        // Marks the previous background run as done, which is the case in which a tick should
        // start the service.
        Phone.prefs().edit().putBoolean("BackgroundServiceDoneKey", true).commit();
        broadcast(new Intent(Phone.app(), AlarmReceiver.class));
        assertEquals(BACKGROUND, Phone.startedService());
        // The receiver clears the done flag as it starts the service, so a later tick that finds
        // it still clear does not start a second run.
        assertFalse(Phone.prefs().getBoolean("BackgroundServiceDoneKey", true));
        assertEquals(120000, inMs(Phone.alarmFor(AlarmReceiver.class)));

        // Nothing sets the flag again here, so this tick must only re-arm itself: no service
        // start, but a new two-minute alarm.
        Phone.fire(AlarmReceiver.class);
        assertNull(Phone.startedService());
        assertEquals(120000, inMs(Phone.alarmFor(AlarmReceiver.class)));
    }

    @Test
    public void alarmTickWithTheWatchdogOffCancelsItselfAndClearsNotifications() throws Exception {
        Sub.checkPrefs(Phone.app());
        // The first tick arms the repeating alarm, so the later tick has something to cancel.
        broadcast(new Intent(Phone.app(), AlarmReceiver.class));
        // Posts notification 1508 so that clearing it can be observed.
        Sub.addNotification(Phone.app());
        Phone.prefs().edit().putBoolean("onOffKey", false).commit();
        Phone.fire(AlarmReceiver.class);
        assertNull(Phone.alarmFor(AlarmReceiver.class));
        // getNextStoppedService reads the record of stopService calls, so this proves the tick
        // stopped the background service and did not just skip it.
        assertEquals(BACKGROUND, shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        assertNull(Phone.notification(1508));
    }

    @Test
    public void monitorDoesNothingBeforeItsBitExists() {
        // Sent without checkPrefs, so no preference exists yet; the monitor must neither re-arm
        // nor start anything.
        broadcast(new Intent(Phone.app(), AlarmReceiverMoni.class));
        assertNull(Phone.alarmFor(AlarmReceiverMoni.class));
        assertNull(Phone.startedService());
    }

    @Test
    public void monitorOnlyClearsASetBitAndRestartsTheChainWhenTheBitStayedClear() throws Exception {
        Sub.checkPrefs(Phone.app());
        // With the bit set, the monitor's first run only clears it; the burglar flag makes the
        // second run also start the burglar service.
        Phone.prefs().edit().putBoolean("AlarmRecToggleBitKey", true).putBoolean("FallDetectionOnKey", true).commit();
        broadcast(new Intent(Phone.app(), AlarmReceiverMoni.class));
        assertFalse(Phone.prefs().getBoolean("AlarmRecToggleBitKey", true));
        assertNull(Phone.startedService());
        assertNull(Phone.alarmFor(AlarmReceiver.class));
        // 3600000 ms is one hour, the monitor's own period, which it re-arms on both runs.
        assertEquals(3600000, inMs(Phone.alarmFor(AlarmReceiverMoni.class)));

        // No tick ran in between, so the bit is still clear and this run restarts the chain: the
        // tick alarm comes back in 1000 ms and the done flag is set so that tick will start the
        // service.
        Phone.fire(AlarmReceiverMoni.class);
        assertEquals(1000, inMs(Phone.alarmFor(AlarmReceiver.class)));
        assertTrue(Phone.prefs().getBoolean("BackgroundServiceDoneKey", false));
        // Services are read in the order they were started: the background service first, then the
        // burglar service.
        assertEquals(BACKGROUND, Phone.startedService());
        assertEquals(BURGLAR, Phone.startedService());
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith("(M)"));
        assertEquals(3600000, inMs(Phone.alarmFor(AlarmReceiverMoni.class)));
    }

    @Test
    public void bootArmsBothAlarmsResetsStateAndStartsTheBurglarService() {
        // Sent before checkPrefs, so the preferences are empty and boot must arm nothing.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(Phone.alarmFor(AlarmReceiver.class));

        Sub.checkPrefs(Phone.app());
        // A non-zero counter and a negative rest time are stored so the resets done on boot can be
        // seen.
        Phone.prefs().edit().putBoolean("FallDetectionOnKey", true).putInt("Alarm1CounterKey", 3).putInt("RestTimeSecKey", -5).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 60000 ms and 180000 ms are one and three minutes, so the tick alarm is due before the
        // monitor alarm.
        assertEquals(60000, inMs(Phone.alarmFor(AlarmReceiver.class)));
        assertEquals(180000, inMs(Phone.alarmFor(AlarmReceiverMoni.class)));
        assertEquals(BURGLAR, Phone.startedService());
        assertTrue(Phone.prefs().getString("LastActionKey", "").startsWith("Reset after phone restart"));
        assertEquals(0, Phone.prefs().getInt("Alarm1CounterKey", -1));
        assertEquals(45240, Phone.prefs().getInt("RestTimeSecKey", 0));
        assertFalse(Phone.prefs().getBoolean("AlarmRecToggleBitKey", true));
    }

    @Test
    public void burglarNotificationNoStoresStatusSevenAndOtherKeysNothing() throws Exception {
        Phone.prefs().edit().putInt("FallDetectioStatusKey", 4).putInt("FallDetectionTimeoutCounterKey", 5).commit();
        // An extra value of 1 with no notification action behind it must leave the status at 4.
        broadcast(new Intent(Phone.app(), NotificationReceiver.class).putExtra("Notif_Key", 1));
        assertEquals(4, Phone.prefs().getInt("FallDetectioStatusKey", 0));

        // Posts notification 1508 with its answer actions; sending the first action's
        // PendingIntent is the same as the user tapping it.
        Sub.addNotificationBurglar(Phone.app(), true);
        Phone.notification(1508).actions[0].actionIntent.send();
        // PendingIntent.send only queues the broadcast, so the looper must run before the asserts.
        shadowMainLooper().idle();
        assertEquals(7, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(0, Phone.prefs().getInt("FallDetectionTimeoutCounterKey", -1));
        // The receiver reposts notification 1508 under the same id with a new title.
        assertEquals("Burglar alarm No", Phone.notification(1508).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void powerChangesAreStoredAndTextedToContactsWithTheBatteryFlag() {
        Sub.checkPrefs(Phone.app());
        Phone.grant(Manifest.permission.SEND_SMS);
        // Contacts 1 and 2 have numbers and battery flags. The location is stored as raw long bits
        // of doubles, so it must be read back with Double.longBitsToDouble.
        Phone.prefs().edit().putString("Phone1Key", "+358401234567").putBoolean("Ena1BatKey", true)
                .putString("Phone2Key", "+358401112233").putBoolean("Ena2BatKey", true).putBoolean("Ena3BatKey", true)
                .putLong("LocLatiKey", Double.doubleToRawLongBits(60.1699)).putLong("LocLongKey", Double.doubleToRawLongBits(24.9384))
                .commit();
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(Phone.prefs().getString("LastActionKey", "").startsWith(Phone.app().getString(R.string.Action_power_connected)));
        // Only the newest multipart send is kept, so contact 2 being last means it was texted
        // after any earlier contact.
        ShadowSmsManager.TextMultipartParams last = Phone.sms().getLastSentMultipartTextMessageParams();
        assertEquals("+358401112233", last.getDestinationAddress());
        // The parts are joined in case the text was split. The connected message ends with a
        // newline and carries no location.
        assertEquals(Phone.app().getString(R.string.Temp_power_on_sms) + "\n", String.join("", last.getParts()));

        // With contact 2 turned off, contact 1 must be the last one texted on disconnect.
        Phone.prefs().edit().putBoolean("Ena2BatKey", false).commit();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("POWER_DISCONNECTED", Phone.prefs().getString("LastActionModeKey", ""));
        last = Phone.sms().getLastSentMultipartTextMessageParams();
        assertEquals("+358401234567", last.getDestinationAddress());
        // The disconnect message adds a blank line and a map link built from the stored latitude
        // and longitude.
        assertEquals(Phone.app().getString(R.string.Temp_power_off_sms) + "\n\nmaps.google.com/maps?q=60.1699,24.9384",
                String.join("", last.getParts()));
    }

    /** The SMS network's report comes back as the PendingIntent's broadcast with its result code. */
    private static void report(Intent intent, int resultCode) {
        // The null arguments are the receiver permission, result receiver, handler, initial data
        // and extras. resultCode becomes the initial result code, which the receiver reads with
        // getResultCode as it would from the SMS stack.
        Phone.app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        shadowMainLooper().idle();
    }

    /** The carrier's GSM status report for +358401112233 with the given TP-Status. */
    private static Intent statusReport(Intent delivered, int status) {
        // The fixed bytes never change; only the final element is replaced by the given status.
        byte[] pdu = {0x00, 0x06, 0x01, 0x0C, (byte) 0x91, 0x53, 0x48, 0x10, 0x11, 0x21, 0x33,
                0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x51, 0x21, 0x43, 0x10, 0x00, (byte) status};
        // Copying the delivered intent keeps its target and extras. The "3gpp" format tells
        // SmsMessage.createFromPdu how to parse the pdu.
        return new Intent(delivered).putExtra("pdu", pdu).putExtra("format", "3gpp");
    }

    @Test
    public void deliveredReportSetsThatContactsCounterAndAFailedOneNothing() {
        // A known starting value so that any change by a report can be seen.
        Phone.prefs().edit().putInt("Alarm2CounterKey", 3).commit();
        // Called with 2 as its last argument, so the test expects Alarm2CounterKey to be the
        // counter that changes.
        Sub.sendSMS(Phone.app(), "+358401112233", "BURGLAR ALARM", 2);
        ShadowSmsManager.TextMultipartParams sms = Phone.sms().getLastSentMultipartTextMessageParams();
        // getSavedIntent gives the intent wrapped by each PendingIntent, so the reports can be
        // replayed by hand.
        Intent delivered = shadowOf(sms.getDeliveryIntents().get(0)).getSavedIntent();
        Intent sent = shadowOf(sms.getSentIntents().get(0)).getSavedIntent();
        // Sent reports, whether OK or failed, a canceled delivery and a status 0x41 report must
        // all leave the counter at 3.
        report(sent, Activity.RESULT_OK);
        report(sent, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        report(delivered, Activity.RESULT_CANCELED);
        report(statusReport(delivered, 0x41), Activity.RESULT_OK); // the recipient was not reached
        assertEquals(3, Phone.prefs().getInt("Alarm2CounterKey", 0));
        // Only a delivery report whose status byte is 0x00 changes the counter, and it sets it to
        // 9999.
        report(statusReport(delivered, 0x00), Activity.RESULT_OK);
        assertEquals(9999, Phone.prefs().getInt("Alarm2CounterKey", 0));
    }

    @Test
    public void restartBroadcastStartsTheServiceAndWritesTheStatus() {
        // An explicit broadcast to the restart receiver must start the background service and
        // write an "(R)" status.
        broadcast(new Intent(Phone.app(), BackgroundServiceRestart.class));
        assertEquals(BACKGROUND, Phone.startedService());
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith("(R)"));
    }
}
