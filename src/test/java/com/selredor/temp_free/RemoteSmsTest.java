/*
 * Robolectric tests for remote SMS control: the screen where it is turned on and its codes are
 * set, and the handling of incoming SMS commands. Before each test the preferences are filled as
 * the main screen would fill them, and contact 1's number is stored. In these tests contact 1 is
 * the only sender whose commands get answered. Incoming messages are faked as SMS-received
 * broadcasts and run through the main looper. Replies are read from the shadow SmsManager's last
 * multipart send. Screen tests click real buttons, then fill and confirm the dialogs those buttons
 * open.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteSmsTest {

    private static final String CONTACT_1 = "+358401234567";

    @Before
    public void mainScreenRanFirst() {
        // Fills the preferences with their defaults so that screens and receivers find every key
        // they read.
        Sub.checkPrefs(Phone.app());
        Phone.prefs().edit().putString("Phone1Key", CONTACT_1).commit();
    }

    private static void receive(String sender, String text) {
        // Phone.smsReceived builds the SMS-received intent; idling runs the receiver before the
        // asserts.
        Phone.app().sendBroadcast(Phone.smsReceived(sender, text));
        shadowMainLooper().idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Ticks the dialog's enable box, types codes[i] into fields[i] in order, then confirms. codes
     * needs at least as many entries as fields.
     */
    private static void fill(Dialog dialog, int box, int[] fields, String... codes) {
        ((CheckBox) dialog.findViewById(box)).setChecked(true);
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(codes[i]);
        }
        Phone.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startStopColoursAndTheMainScreenIcon() {
        RemoteSMSActivity remote = Robolectric.buildActivity(RemoteSMSActivity.class).setup().get();
        // Start stores the on flag and colours the buttons: Start green, Stop light grey.
        remote.findViewById(R.id.btnStart).performClick();
        assertTrue(Phone.prefs().getBoolean("RemoteSmsOnKey", false));
        assertEquals(Color.GREEN, ((ColorDrawable) remote.findViewById(R.id.btnStart).getBackground()).getColor());
        assertEquals(Color.LTGRAY, ((ColorDrawable) remote.findViewById(R.id.btnStop).getBackground()).getColor());
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        Phone.battery(250);
        // A fresh main screen, built with the terms flag and a battery reading set, must show the
        // remote icon while the flag is on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewRemote).getVisibility());

        remote.findViewById(R.id.btnStop).performClick();
        assertFalse(Phone.prefs().getBoolean("RemoteSmsOnKey", true));
        // After Stop, the Stop button takes the green colour.
        assertEquals(Color.GREEN, ((ColorDrawable) remote.findViewById(R.id.btnStop).getBackground()).getColor());
    }

    @Test
    public void parameterDialogsCheckTheirCodesAndResetTheCounters() {
        // Earlier values are stored so the reset to an empty text and a 0 count after a valid save
        // can be seen.
        Phone.prefs().edit().putString("RemoteSms_last_reqKey", "earlier").putInt("RemoteSms_req_counterKey", 5)
                .putInt("RemoteSms_TaOnOff_counterKey", 5).commit();
        RemoteSMSActivity remote = Robolectric.buildActivity(RemoteSMSActivity.class).setup().get();
        // The status request dialog has one code field; the two on/off dialogs have an on field
        // and an off field.
        int[] code = {R.id.password};
        int[] codes = {R.id.passwordOn, R.id.passwordOff};

        remote.findViewById(R.id.btnSetPara1).performClick();
        // An empty code is rejected as too short, and a nine-character code is rejected as too
        // long. A rejected code leaves the counter at 5.
        fill(Phone.dialog(), R.id.enable1_SMSCheckBox, code, "");
        assertEquals(remote.getString(R.string.Remote_toast_code_too_short), ShadowToast.getTextOfLatestToast());
        remote.findViewById(R.id.btnSetPara1).performClick();
        fill(Phone.dialog(), R.id.enable1_SMSCheckBox, code, "123456789");
        assertEquals(remote.getString(R.string.Remote_toast_code_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(5, Phone.prefs().getInt("RemoteSms_req_counterKey", 0));
        remote.findViewById(R.id.btnSetPara1).performClick();
        // A six-character code is accepted. Saving it clears the last request text, shows a 0
        // count and ticks the screen's status checkbox.
        fill(Phone.dialog(), R.id.enable1_SMSCheckBox, code, "STATUS");
        assertEquals("STATUS", Phone.prefs().getString("RemoteSms_req_SMS_codeKey", ""));
        assertTrue(Phone.prefs().getBoolean("RemoteSms_enableReq1Key", false));
        assertEquals("", text(remote, R.id.last_req));
        assertEquals(remote.getString(R.string.Remote_number_req) + "0", text(remote, R.id.req_counter));
        assertTrue(((CheckBox) remote.findViewById(R.id.enable_statusReqCheckBox)).isChecked());

        remote.findViewById(R.id.btnSetPara2).performClick();
        // Equal on and off codes are rejected, and the watchdog counter keeps its 5.
        fill(Phone.dialog(), R.id.enable_off_CheckBox, codes, "SAME", "SAME");
        assertEquals(remote.getString(R.string.Remote_toast_code_same), ShadowToast.getTextOfLatestToast());
        assertEquals(5, Phone.prefs().getInt("RemoteSms_TaOnOff_counterKey", 0));
        remote.findViewById(R.id.btnSetPara2).performClick();
        fill(Phone.dialog(), R.id.enable_off_CheckBox, codes, "TON", "TOFF");
        assertEquals("TOFF", Phone.prefs().getString("RemoteSms_TaOnOff_OffCodeKey", ""));
        assertTrue(Phone.prefs().getBoolean("RemoteSms_enableTaOffKey", false));
        // A valid pair resets the watchdog control counter to 0.
        assertEquals(0, Phone.prefs().getInt("RemoteSms_TaOnOff_counterKey", -1));

        remote.findViewById(R.id.btnSetPara3).performClick();
        // This dialog is confirmed with its on box ticked, so the burglar alarm's on flag is the
        // one stored.
        fill(Phone.dialog(), R.id.enable_on_CheckBox, codes, "BON", "BOFF");
        assertEquals("BON", Phone.prefs().getString("RemoteSms_BaOnOff_OnCodeKey", ""));
        assertTrue(Phone.prefs().getBoolean("RemoteSms_enableBaOnKey", false));
    }

    @Test
    public void theSummaryRefreshEndsWhenTheScreenStopsEvenAfterAPause() {
        ActivityController<RemoteSMSActivity> remote = Robolectric.buildActivity(RemoteSMSActivity.class).setup();
        // The pause and resume cycle before the stop checks that going through resume again does
        // not leave a refresh running once the screen stops.
        remote.pause().resume().pause().stop();
        Phone.prefs().edit().putInt("RemoteSms_req_counterKey", 7).commit();
        // idleFor moves the fake clock forward two minutes and runs any delayed task due in that
        // time. The count still showing 0 proves that no refresh read the new value 7.
        shadowMainLooper().idleFor(Duration.ofMinutes(2));
        assertEquals(remote.get().getString(R.string.Remote_number_req) + "0", text(remote.get(), R.id.req_counter));
    }

    @Test
    public void aLockedScreenIgnoresTapsAndInfoDialogsShow() {
        // The lock flag is set before the screen is built, so its setup must show the lock info
        // and make every button unclickable.
        Phone.prefs().edit().putBoolean("PasswordLockedKey", true).commit();
        RemoteSMSActivity remote = Robolectric.buildActivity(RemoteSMSActivity.class).setup().get();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.passWordInfo).getVisibility());
        int[] buttons = {R.id.btnStart, R.id.btnStop, R.id.btnSetPara1, R.id.btnSetPara2, R.id.btnSetPara3};
        for (int button : buttons) {
            assertFalse(remote.findViewById(button).isClickable());
        }
        String[] titles = {"Status request help", "Watchdog control help", "Homelocation monitoring help"};
        // The info handlers take a View and work with null. Each one opens an AlertDialog with its
        // own title.
        remote.Info1(null);
        assertEquals(titles[0], shadowOf((android.app.AlertDialog) Phone.dialog()).getTitle());
        remote.Info2(null);
        assertEquals(titles[1], shadowOf((android.app.AlertDialog) Phone.dialog()).getTitle());
        remote.Info3(null);
        assertEquals(titles[2], shadowOf((android.app.AlertDialog) Phone.dialog()).getTitle());
    }

    @Test
    public void statusRequestIsAnsweredToAnAllowedSenderOnly() {
        Phone.prefs().edit().putString("RemoteSms_req_SMS_codeKey", "STATUS").putBoolean("RemoteSms_enableReq1Key", true)
                .putFloat("Temp_act_tempKey", 31.2f).putFloat("Temp_min_tempKey", 20f).putFloat("Temp_max_tempKey", 33f)
                .putBoolean("Temp_alarm_onKey", true).putFloat("Temp_low_limKey", 5f).putFloat("Temp_high_limKey", 30f)
                .putString("LastActionKey", "Temperature measured 15.12.2026, 12:00")
                .putLong("LocLatiKey", Double.doubleToRawLongBits(60.1699)).putLong("LocLongKey", Double.doubleToRawLongBits(24.9384))
                .commit();
        // An unknown sender is ignored even when it uses the right code.
        receive("+358409999999", "STATUS");
        assertNull(Phone.sms().getLastSentMultipartTextMessageParams());
        // An allowed sender with a text that is not a code also gets no reply, and the request
        // counter stays at 0.
        receive(CONTACT_1, "HELLO");
        assertNull(Phone.sms().getLastSentMultipartTextMessageParams());
        assertEquals(0, Phone.prefs().getInt("RemoteSms_req_counterKey", -1));

        receive(CONTACT_1, "STATUS");
        ShadowSmsManager.TextMultipartParams reply = Phone.sms().getLastSentMultipartTextMessageParams();
        assertEquals(CONTACT_1, reply.getDestinationAddress());
        // The reply is five lines: the temperature with its min and max, the last action, the
        // alarm state with its low/high limits, the burglar state, and a map link from the stored
        // location.
        assertEquals("Temperature=31.2C (min=20.0,max=33.0)\nTemperature measured 15.12.2026, 12:00\n"
                + "Temperature alarm ON(5.0/30.0)\nBurglar alarm OFF\nmaps.google.com/maps?q=60.1699,24.9384",
                String.join("", reply.getParts()));
        assertTrue(Phone.prefs().getString("RemoteSms_last_reqKey", "").endsWith("nro: " + CONTACT_1));
        // Each answered request adds one to the counter, so one reply gives 1.
        assertEquals(1, Phone.prefs().getInt("RemoteSms_req_counterKey", 0));
    }

    @Test
    public void beforeAnyCodeIsSetAStrangersEmptySmsGetsNothing() {
        // Removes every key, including the ones @Before stored, so no code and no contact exist.
        Phone.prefs().edit().clear().commit();
        receive("+358409999999", "");
        assertNull(Phone.sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void temperatureAlarmOffAndOnCodes() {
        // Both codes are set and enabled for contact 1. The stored negative rest time and counter
        // show the resets each command performs.
        Phone.prefs().edit().putString("RemoteSms_TaOnOff_OnCodeKey", "TON").putString("RemoteSms_TaOnOff_OffCodeKey", "TOFF")
                .putBoolean("RemoteSms_enableTaOnKey", true).putBoolean("RemoteSms_enableTaOffKey", true)
                .putBoolean("RemoteSms_enableTaOnOff1Key", true).putBoolean("Temp_alarm_onKey", true)
                .putInt("RestTimeSecKey", -50).putInt("Alarm1CounterKey", 3).commit();
        // TOFF turns off both the temperature alarm and the watchdog. It replaces the rest time
        // with 45240 and writes the stopped status.
        receive(CONTACT_1, "TOFF");
        assertFalse(Phone.prefs().getBoolean("Temp_alarm_onKey", true));
        assertFalse(Phone.prefs().getBoolean("onOffKey", true));
        assertEquals(45240, Phone.prefs().getInt("RestTimeSecKey", 0));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").startsWith(Phone.app().getString(R.string.Watchdog_stopped)));
        assertTrue(Phone.prefs().getString("RemoteSms_last_TaOnOffKey", "").contains("/OFF"));

        // TON turns both back on, resets the alarm counter and writes a status containing
        // "REMOTE!".
        receive(CONTACT_1, "TON");
        assertTrue(Phone.prefs().getBoolean("Temp_alarm_onKey", false));
        assertTrue(Phone.prefs().getBoolean("onOffKey", false));
        assertEquals(0, Phone.prefs().getInt("Alarm1CounterKey", -1));
        assertTrue(Phone.prefs().getString("AlarmRecStatusKey", "").contains("REMOTE!"));
        // The counter goes up once per accepted command, so the two commands give 2.
        assertEquals(2, Phone.prefs().getInt("RemoteSms_TaOnOff_counterKey", 0));
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        // The test expects exactly two alarms after TON.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void burglarAlarmOffAndOnCodes() {
        Phone.prefs().edit().putString("RemoteSms_BaOnOff_OnCodeKey", "BON").putString("RemoteSms_BaOnOff_OffCodeKey", "BOFF")
                .putBoolean("RemoteSms_enableBaOnKey", true).putBoolean("RemoteSms_enableBaOffKey", true)
                .putBoolean("RemoteSms_enableBaOnOff1Key", true).putBoolean("FallDetectionOnKey", true)
                .putInt("BurgAlarmCounterKey", 5).commit();
        // BOFF clears the burglar flag, stores status 3 and stops the burglar service.
        receive(CONTACT_1, "BOFF");
        assertFalse(Phone.prefs().getBoolean("FallDetectionOnKey", true));
        assertEquals(3, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(BurglarAlarmService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());

        // BON sets the flag, stores status 1, resets the alarm counter and starts the service
        // again. The two commands bring the counter to 2.
        receive(CONTACT_1, "BON");
        assertTrue(Phone.prefs().getBoolean("FallDetectionOnKey", false));
        assertEquals(1, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(0, Phone.prefs().getInt("BurgAlarmCounterKey", -1));
        assertEquals(BurglarAlarmService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(2, Phone.prefs().getInt("RemoteSms_BaOnOff_counterKey", 0));
    }
}
