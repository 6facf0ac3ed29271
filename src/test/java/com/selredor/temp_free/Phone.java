/*
 * Plays the device's side for the tests: it posts sticky battery broadcasts, grants permissions,
 * finds and taps dialog fields and buttons, looks up alarms, notifications and started services on
 * Robolectric's shadows, and builds incoming SMS intents. It keeps no state of its own; everything
 * lives in the Robolectric application and its shadows, which are fresh for each test.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The phone's part in the tests: battery, permissions, the user's taps on dialogs, the SMS network. */
final class Phone {
    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Every test reads and seeds this one file in mode 0, MODE_PRIVATE, so the name has to be
        // the one the app opens.
        return app().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
    }

    static void battery(int tenthsOfCelsius, int level, int status) {
        // Sticky, so the reading stays for receivers registered afterwards; with a scale of 100
        // the level is a percentage.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfCelsius)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    static void battery(int tenthsOfCelsius) {
        // Keeps 80 % and discharging, so callers vary only the temperature.
        battery(tenthsOfCelsius, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's first text field. */
    static void type(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
    }

    static void press(Dialog dialog, int which) {
        // Handles both the platform and the support-library AlertDialog; any other Dialog fails
        // the cast. The idle() runs what the click posted to the main looper before the caller
        // asserts.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowMainLooper().idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first in child order, the root itself counts, and null comes back
        // when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alarm that the app has set for a receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched on the class name in the PendingIntent's saved intent, and the
            // first match is returned.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm's time comes: its PendingIntent is sent. */
    static void fire(Class<?> receiver) throws Exception {
        alarmFor(receiver).operation.send();
        shadowMainLooper().idle();
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String startedService() {
        // Each call takes the next started service off the shadow's list, or gets null once the
        // list is empty.
        Intent started = shadowOf(app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** An incoming SMS as the network delivers it: a GSM deliver PDU with a 7-bit text of letters, digits and spaces. */
    static Intent smsReceived(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not octets. The type byte is 0x91 when the sender
        // starts with a plus and 0x81 otherwise, and the digits go in swapped pairs with an F
        // padding an odd count: "123" becomes "123F", giving the octets 0x21 and 0xF3.
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        pdu.write(new byte[]{0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The user data length counts characters (septets), not the octets written after it.
        pdu.write(text.length());
        int bits = 0;
        int septets = 0;
        // For letters, digits and space the ASCII code is the GSM default alphabet code, so each
        // character's low 7 bits are packed least significant first and whole octets are flushed.
        // For example "hi" (0x68, 0x69) gives 0xE8, then 0x34 from the 6 bits left over.
        for (char c : text.toCharArray()) {
            septets |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(septets & 0xFF);
                septets >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(septets & 0xFF);
        }
        // The format extra "3gpp" has the PDU parsed as GSM, and pdus holds a single PDU, as for a
        // one-part message.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** The SMS network: the app's catch falls back to subscription 1, whose shadow records what is sent. */
    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }
}
