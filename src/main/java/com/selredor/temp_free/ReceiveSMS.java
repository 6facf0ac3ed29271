/*
 * Handles incoming SMS broadcasts and treats any message whose whole body equals one of five
 * stored codes as a remote command: a status request, or switching the temperature alarm or the
 * burglar alarm on or off. For each message part, the body is compared against every code. A
 * matched command runs only if its enable flag is set and either its "All" flag is set or the
 * sender matches one of three stored numbers through isListedSender. Commands read and write one
 * preferences file, start or stop BurglarAlarmService, schedule AlarmReceiver and
 * AlarmReceiverMoni broadcasts, and log a timestamp with the sender and a counter. The status
 * request builds a text from stored temperatures, limits, alarm states and location and sends it
 * back to the sender.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReceiveSMS extends BroadcastReceiver {
    /**
     * Context and preferences are kept in fields so that isListedSender and
     * doAlertOpenMainActivity can reach them; both helpers depend on onReceive having set these
     * first.
     */
    private Context mContext;
    private SharedPreferences sharedpreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        String statusMsg;
        String tmp_alarmStatus;

        mContext = context;

        // With no extras, nothing is processed, although the preferences and codes below are still
        // read.
        Bundle bundle = intent.getExtras();
        SmsMessage[] tmp_msgs;

        // All alarm state, codes, phone numbers, counters and log strings are read from and
        // written to this one private preferences file.
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        // One editor serves every command in this broadcast. Each command calls apply(), which
        // commits to memory at once, so later getBoolean reads, including those for the next
        // message part, already see the new values.
        SharedPreferences.Editor edi = sharedpreferences.edit();
        Resources r = mContext.getResources();


        // Codes are compared by exact, case-sensitive equality with the full message body, so
        // extra spaces or a different letter case do not match.
        String tmp_smsReqCode = sharedpreferences.getString("RemoteSms_req_SMS_codeKey", "");
        String tmp_smsTaOnCode = sharedpreferences.getString("RemoteSms_TaOnOff_OnCodeKey", "");
        String tmp_smsTaOffCode = sharedpreferences.getString("RemoteSms_TaOnOff_OffCodeKey", "");
        String tmp_smsBaOnCode = sharedpreferences.getString("RemoteSms_BaOnOff_OnCodeKey", "");
        String tmp_smsBaOffCode = sharedpreferences.getString("RemoteSms_BaOnOff_OffCodeKey", "");
        // An enable flag that was never saved counts as off, as in the RemoteSMS dialogs.

        if (bundle != null) {
            // One try covers all message parts, so an exception in any of them, such as a missing
            // pdus array or a failed send, skips the remaining parts and is only logged.
            try {

                // Each PDU is one SMS part. A long message arrives as several parts, and each part
                // is matched on its own, so a code only works when a single part carries it
                // exactly.
                Object[] pdus = (Object[]) bundle.get("pdus");
                tmp_msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < tmp_msgs.length; i++) {

                    tmp_msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // The sender's display address is used both for the permission check and as
                    // the destination of the status reply.
                    String tmp_phoneNro = tmp_msgs[i].getDisplayOriginatingAddress();
                    String tmp_smsText = tmp_msgs[i].getDisplayMessageBody();

                    // The five checks are separate ifs, not else-ifs, in the order request, temp
                    // off, temp on, burglar off, burglar on. If two codes share the same text, one
                    // message runs both. For example, a shared temp off/on code first switches the
                    // alarm off, and the on check then sees it off and switches it back on.
                    if (tmp_smsText.equals(tmp_smsReqCode)) {
                        // Short-circuit evaluation means isListedSender is only called for slots
                        // whose own enable flag is on.
                        if (sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", false) ||
                                (sharedpreferences.getBoolean("RemoteSms_enableReq1Key", false) && isListedSender(tmp_phoneNro, "Phone1Key")) ||
                                (sharedpreferences.getBoolean("RemoteSms_enableReq2Key", false) && isListedSender(tmp_phoneNro, "Phone2Key")) ||
                                (sharedpreferences.getBoolean("RemoteSms_enableReq3Key", false) && isListedSender(tmp_phoneNro, "Phone3Key"))) {

                            // Four decimals are used for the map coordinates only; temperatures
                            // use one decimal.
                            DecimalFormat precision4 = new DecimalFormat("#0.0000");

                            // Stored temperatures are in Celsius. For example, act 21.46, min 18
                            // and max 23.04 in Celsius give "=21.5C (min=18.0,max=23.0)". Because
                            // the integer digit in "#.0" is optional, 0.4 prints as ".4".
                            statusMsg = r.getString(R.string.Temp_temperature);
                            DecimalFormat precision1 = new DecimalFormat("#.0");
                            // An unset unit flag means Fahrenheit. toFah rounds to whole degrees,
                            // so these values always end in ".0". For example, 21.5 C becomes 70.7
                            // and is rounded to 71, which prints as "71.0F".
                            if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {
                                statusMsg += "=" + precision1.format(toFah(sharedpreferences.getFloat("Temp_act_tempKey", 0 /* default is 0*/))) + "F";
                                statusMsg += " (min=" + precision1.format(toFah(sharedpreferences.getFloat("Temp_min_tempKey", 0 /* default is 0*/))) + ",";
                                statusMsg += "max=" + precision1.format(toFah(sharedpreferences.getFloat("Temp_max_tempKey", 0 /* default is 0*/))) + ")";

                            } else {
                                statusMsg += "=" + precision1.format(sharedpreferences.getFloat("Temp_act_tempKey", 0 /* default is 0*/)) + "C";
                                statusMsg += " (min=" + precision1.format(sharedpreferences.getFloat("Temp_min_tempKey", 0 /* default is 0*/)) + ",";
                                statusMsg += "max=" + precision1.format(sharedpreferences.getFloat("Temp_max_tempKey", 0 /* default is 0*/)) + ")";
                            }
                            statusMsg += "\n";

                            // The last action text is appended verbatim on the same line as the
                            // temperatures.
                            String lastAction = sharedpreferences.getString("LastActionKey", "");
                            statusMsg += lastAction;

                            String tempAlarmState = r.getString(R.string.Temp_OFF);
                            // An unset alarm flag reads as on here, and the limits are shown as
                            // "(low/high)" in the same unit as the temperatures.
                            if (sharedpreferences.getBoolean("Temp_alarm_onKey", true) == true) {
                                tempAlarmState = r.getString(R.string.Temp_ON) + "(";
                                if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {
                                    tempAlarmState += precision1.format(toFah(sharedpreferences.getFloat("Temp_low_limKey", 0 /* default is 0*/))) + "/";
                                    tempAlarmState += precision1.format(toFah(sharedpreferences.getFloat("Temp_high_limKey", 0 /* default is 0*/))) + ")";

                                } else {
                                    tempAlarmState += precision1.format(sharedpreferences.getFloat("Temp_low_limKey", 0 /* default is 0*/)) + "/";
                                    tempAlarmState += precision1.format(sharedpreferences.getFloat("Temp_high_limKey", 0 /* default is 0*/)) + ")";
                                }
                            }
                            statusMsg += "\n" + r.getString(R.string.Temp_t_alarm) + " " + tempAlarmState;

                            String burglarAlarmState = r.getString(R.string.Temp_OFF);
                            // The burglar alarm state comes from FallDetectionOnKey, which also
                            // reads as on when unset.
                            if (sharedpreferences.getBoolean("FallDetectionOnKey", true) == true)
                                burglarAlarmState = r.getString(R.string.Temp_ON);

                            statusMsg += "\n" + r.getString(R.string.Temp_b_alarm) + " " + burglarAlarmState;


                            // Add location info
                            Double latitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", /*default value*/ 0));
                            // Coordinates are stored as the raw bits of a double in a long
                            // preference, so they are decoded with longBitsToDouble. An unset key
                            // gives 0.0.
                            Double longitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", /*default value*/ 0));

                            statusMsg += "\n";
                            // A map query link with "latitude,longitude" is appended so the
                            // receiver can open the location.
                            statusMsg += "maps.google.com/maps?q=";
                            // DecimalFormat follows the default locale, so a comma decimal
                            // separator is turned into a dot and a U+2212 minus into a hyphen.
                            // Otherwise "60,1699" would be read as two values.
                            statusMsg += precision4.format(latitude).replace(",", ".").replace("−", "-") + ",";
                            statusMsg += precision4.format(longitude).replace(",", ".").replace("−", "-");


                            // On API 22 and above, if reading the default manager's subscription
                            // id throws, sending switches to the manager for subscription id 1.
                            SmsManager smgr = SmsManager.getDefault();
                            if (Build.VERSION.SDK_INT >= 22) {
                                Log.d("ReceiveSMS ", "Checking SubscriptionId");
                                if (Build.VERSION.SDK_INT >= 22) {
                                    try {
                                        Log.d("ReceiveSMS ", "SubscriptionId is " + smgr.getSubscriptionId());
                                    } catch (Exception e) {
                                        Log.d("ReceiveSMS ", String.valueOf(e.getMessage()));
                                        Log.d("ReceiveSMS ", "Fixed SubscriptionId to" + String.valueOf(1));
                                        smgr = SmsManager.getSmsManagerForSubscriptionId(1);
                                    }
                                }
                            }
                            Log.i("ReceiveSMS", "Send SMS length=" + String.valueOf(statusMsg.length()));
                            // divideMessage splits the status into SMS-sized parts. No sent or
                            // delivery intents are given, so a failed send is not reported here.
                            smgr.sendMultipartTextMessage(tmp_phoneNro, null, smgr.divideMessage(statusMsg), null, null);

                            Log.i("ReceiveSMS", "Status to: " + tmp_phoneNro + "\n" + statusMsg);

                            // SimpleDateFormat prints the full year for any run of "y" other than
                            // two, so "yyy" gives a four-digit year.
                            SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                            String saveTime = df.format(Calendar.getInstance().getTime()) + ", nro: " + tmp_phoneNro;
                            edi.putString("RemoteSms_last_reqKey", saveTime);
                            // The counter is read from the preferences and written back as one
                            // more. Its default of 0 makes the first request count 1.
                            int temp_rem_counter = sharedpreferences.getInt("RemoteSms_req_counterKey", 0);
                            edi.putInt("RemoteSms_req_counterKey", (temp_rem_counter + 1));
                            edi.apply();
                        }
                    }

                    if (tmp_smsText.equals(tmp_smsTaOffCode)) {

                        // Disabling needs the off-command flag, the temperature alarm currently on
                        // (unset counts as on), and a permitted sender.
                        if (sharedpreferences.getBoolean("RemoteSms_enableTaOffKey", false) &&
                                sharedpreferences.getBoolean("Temp_alarm_onKey", true) &&
                                (
                                        sharedpreferences.getBoolean("RemoteSms_enableTaOnOffAllKey", false) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff1Key", false) && isListedSender(tmp_phoneNro, "Phone1Key")) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff2Key", false) && isListedSender(tmp_phoneNro, "Phone2Key")) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff3Key", false) && isListedSender(tmp_phoneNro, "Phone3Key"))
                                )) {

                            edi.putBoolean("Temp_alarm_onKey", false);
                            // The remaining-time countdown is reset to the configured set time
                            // while the alarm is turned off.
                            edi.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0));

                            SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                            String saveTime = df.format(Calendar.getInstance().getTime());
                            tmp_alarmStatus = r.getString(R.string.Watchdog_stopped) + " " + saveTime;

                            edi.putString("AlarmRecStatusKey", tmp_alarmStatus);
                            edi.apply();

                            // Because apply() already committed Temp_alarm_onKey, this only has to
                            // check the other two functions. When the burglar alarm and
                            // temperature status are also off, the master onOffKey is cleared.
                            if ((sharedpreferences.getBoolean("FallDetectionOnKey", true) == false) && (sharedpreferences.getBoolean("Temp_status_onKey", true) == false)) {
                                edi.putBoolean("onOffKey", false);
                                edi.apply();
                            }

                            Log.i("ReceiveSMS", "Temp. alarm disable: " + tmp_phoneNro);


                            // The log entry has the form "time/OFF , nro: sender" and is shown
                            // with the shared counter for both temp on and off.
                            edi.putString("RemoteSms_last_TaOnOffKey", saveTime + "/OFF" + " , nro: " + tmp_phoneNro);
                            int temp_rem_counter = sharedpreferences.getInt("RemoteSms_TaOnOff_counterKey", 0);
                            edi.putInt("RemoteSms_TaOnOff_counterKey", (temp_rem_counter + 1));
                            edi.apply();

                        }
                    }

                    if (tmp_smsText.equals(tmp_smsTaOnCode)) {

                        // Enabling needs the alarm currently off. Here an unset alarm flag reads
                        // as off, unlike the off command, where an unset flag reads as on.
                        if (sharedpreferences.getBoolean("RemoteSms_enableTaOnKey", false) &&
                                sharedpreferences.getBoolean("Temp_alarm_onKey", false) == false) {
                            if (
                                    sharedpreferences.getBoolean("RemoteSms_enableTaOnOffAllKey", false) ||
                                            (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff1Key", false) && isListedSender(tmp_phoneNro, "Phone1Key")) ||
                                            (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff2Key", false) && isListedSender(tmp_phoneNro, "Phone2Key")) ||
                                            (sharedpreferences.getBoolean("RemoteSms_enableTaOnOff3Key", false) && isListedSender(tmp_phoneNro, "Phone3Key"))
                            ) {

                                // The master switch and the temperature alarm are set together,
                                // and both are committed by the apply below.
                                edi.putBoolean("onOffKey", true);
                                edi.putBoolean("Temp_alarm_onKey", true);

                                // The timers are scheduled only when the burglar alarm and
                                // temperature status are both off, with unset counting as on.
                                // AlarmReceiver fires after 1 s, and AlarmReceiverMoni fires later
                                // as a backup.
                                if (sharedpreferences.getBoolean("FallDetectionOnKey", true) == false &&
                                        sharedpreferences.getBoolean("Temp_status_onKey", true) == false) {
                                    // Set alarm timer
                                    Intent intent1 = new Intent(mContext, AlarmReceiver.class);
                                    // Both PendingIntents use request code 0, but they target
                                    // different receiver classes, so they are two separate pending
                                    // broadcasts.
                                    PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0, intent1, 0);
                                    AlarmManager am1 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    // ELAPSED_REALTIME counts from boot and does not wake a
                                    // sleeping device when it comes due.
                                    am1.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent1);

                                    // Set alarm timer backup
                                    Intent intent2 = new Intent(mContext, AlarmReceiverMoni.class);
                                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, intent2, 0);
                                    AlarmManager am2 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                                    am2.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + MainActivity.ALARMRECEIVER_DELAY_NORMAL, pendingIntent2);
                                }

                                // Stored location is cleared, so the next status reply shows
                                // 0.0000,0.0000 until a new location is written.
                                edi.putLong("LocLatiKey", 0);
                                edi.putLong("LocLongKey", 0);

                                // Countdown, alarm counters and toggle flags are reset, so the
                                // temperature alarm starts from zero instead of continuing an
                                // earlier run.
                                edi.putBoolean("alarmRecFirsStart2Key", false);
                                edi.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0));
                                edi.putInt("AlarmCounterKey", 0);
                                edi.putInt("Alarm1CounterKey", 0);
                                edi.putInt("Alarm2CounterKey", 0);
                                edi.putInt("Alarm3CounterKey", 0);
                                edi.putBoolean("AlarmRecToggleBitKey", false);
                                edi.putBoolean("BackgroundServiceDoneKey", true);

                                edi.putInt("Temp_highAlarmDelayCounterKey", 0);

                                // Everything so far is committed before the service is started and
                                // the status text is built.
                                edi.apply();


                                // If the burglar alarm is on, its service is started again
                                // alongside the temperature alarm.
                                if (sharedpreferences.getBoolean("FallDetectionOnKey", true)) {
                                    // Start alarm service
                                    Intent mServiceIntent = new Intent(mContext, BurglarAlarmService.class);
                                    // From Android O, a background component must use
                                    // startForegroundService to start this service.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        mContext.startForegroundService(mServiceIntent);
                                    } else {
                                        mContext.startService(mServiceIntent);
                                    }
                                }

                                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                                String saveTime = df.format(Calendar.getInstance().getTime());
                                tmp_alarmStatus = r.getString(R.string.Watchdog_started) + " REMOTE! " + saveTime;

                                // This status and the log entry below are committed together by
                                // the final apply.
                                edi.putString("AlarmRecStatusKey", tmp_alarmStatus);

                                Log.i("ReceiveSMS", "Temp. alarm enable: " + tmp_phoneNro);


                                edi.putString("RemoteSms_last_TaOnOffKey", saveTime + "/ON" + " , nro: " + tmp_phoneNro);
                                int temp_rem_counter = sharedpreferences.getInt("RemoteSms_TaOnOff_counterKey", 0);
                                edi.putInt("RemoteSms_TaOnOff_counterKey", (temp_rem_counter + 1));
                                edi.apply();
                            }
                        }
                    }

                    if (tmp_smsText.equals(tmp_smsBaOffCode)) {

                        // Disabling the burglar alarm does not check its current state; the
                        // service is stopped and the flags are written on every permitted request.
                        if (sharedpreferences.getBoolean("RemoteSms_enableBaOffKey", false) &&
                                (
                                        sharedpreferences.getBoolean("RemoteSms_enableBaOnOffAllKey", false) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff1Key", false) && isListedSender(tmp_phoneNro, "Phone1Key")) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff2Key", false) && isListedSender(tmp_phoneNro, "Phone2Key")) ||
                                                (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff3Key", false) && isListedSender(tmp_phoneNro, "Phone3Key"))
                                )) {

                            Intent mServiceIntent = new Intent(mContext, BurglarAlarmService.class);
                            // The service is stopped before its flags are cleared and status value
                            // 3 is stored.
                            mContext.stopService(mServiceIntent);

                            edi.putBoolean("FallDetectionOnKey", false);
                            edi.putInt("FallDetectioStatusKey", 3);
                            edi.apply();

                            //Doing now T.ALARM check

                            if ((sharedpreferences.getBoolean("Temp_alarm_onKey", true) == false) && (sharedpreferences.getBoolean("Temp_status_onKey", true) == false)) {
                                // When the temperature alarm and temperature status are also off,
                                // nothing is left running, so the master onOffKey is cleared.
                                edi.putBoolean("onOffKey", false);
                                edi.apply();
                            }

                            Log.i("ReceiveSMS", "Burglar alarm disable: " + tmp_phoneNro);


                            SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                            String saveTime = df.format(Calendar.getInstance().getTime()) + "/OFF" + " , nro: " + tmp_phoneNro;
                            edi.putString("RemoteSms_last_BaOnOffKey", saveTime);
                            int temp_rem_counter = sharedpreferences.getInt("RemoteSms_BaOnOff_counterKey", 0);
                            edi.putInt("RemoteSms_BaOnOff_counterKey", (temp_rem_counter + 1));
                            edi.apply();
                        }
                    }

                    if (tmp_smsText.equals(tmp_smsBaOnCode)) {

                        // Enabling the burglar alarm also does not check its current state, so
                        // repeating the command resets the counter and positions each time.
                        if (sharedpreferences.getBoolean("RemoteSms_enableBaOnKey", false) && (
                                sharedpreferences.getBoolean("RemoteSms_enableBaOnOffAllKey", false) ||
                                        (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff1Key", false) && isListedSender(tmp_phoneNro, "Phone1Key")) ||
                                        (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff2Key", false) && isListedSender(tmp_phoneNro, "Phone2Key")) ||
                                        (sharedpreferences.getBoolean("RemoteSms_enableBaOnOff3Key", false) && isListedSender(tmp_phoneNro, "Phone3Key"))
                        )) {

                            // All three burglar alarm slots are re-enabled, status 1 is stored,
                            // and the counter and Pos_x/y/z values are zeroed.
                            edi.putBoolean("FallDetectionEnableAlarm1Key", true);
                            edi.putBoolean("FallDetectionEnableAlarm2Key", true);
                            edi.putBoolean("FallDetectionEnableAlarm3Key", true);

                            edi.putBoolean("onOffKey", true);
                            edi.putBoolean("FallDetectionOnKey", true);
                            edi.putInt("FallDetectioStatusKey", 1);
                            edi.putInt("BurgAlarmCounterKey", 0);
                            edi.putFloat("Pos_xKey", 0);
                            edi.putFloat("Pos_yKey", 0);
                            edi.putFloat("Pos_zKey", 0);

                            // Start alarm service
                            Intent mServiceIntent = new Intent(mContext, BurglarAlarmService.class);
                            // These puts are not yet applied when the service starts; they are
                            // committed only by the apply at the end of this command.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(mServiceIntent);
                            } else {
                                mContext.startService(mServiceIntent);
                            }

                            //Doing now T.ALARM check

                            if (sharedpreferences.getBoolean("Temp_status_onKey", true) == false && sharedpreferences.getBoolean("Temp_alarm_onKey", true) == false) {
                                // Set alarm timer
                                Intent intent1 = new Intent(mContext, AlarmReceiver.class);
                                // The timers are started only when the temperature side is idle.
                                // With the temperature status or temperature alarm already on,
                                // they are assumed to be scheduled and are not set again.
                                PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0, intent1, 0);
                                AlarmManager am1 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                am1.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent1);

                                // Set alarm timer backup
                                Intent intent2 = new Intent(mContext, AlarmReceiverMoni.class);
                                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, intent2, 0);
                                AlarmManager am2 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                am2.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + MainActivity.ALARMRECEIVER_DELAY_NORMAL, pendingIntent2);
                            }


                            Log.i("ReceiveSMS", "Burglar alarm enable: " + tmp_phoneNro);

                            SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                            // The log entry has the form "time/ON , nro: sender" and shares a
                            // counter with the burglar off command.
                            String saveTime = df.format(Calendar.getInstance().getTime()) + "/ON" + " , nro: " + tmp_phoneNro;
                            edi.putString("RemoteSms_last_BaOnOffKey", saveTime);
                            int temp_rem_counter = sharedpreferences.getInt("RemoteSms_BaOnOff_counterKey", 0);
                            edi.putInt("RemoteSms_BaOnOff_counterKey", (temp_rem_counter + 1));
                            edi.apply();
                        }
                    }
                }

            } catch (Exception e) {
                // The failure is only logged. The SMS broadcast is not aborted, and no reply is
                // sent.
                Log.e("ReceiveSMS", "Exception smsReceiver" + e);
            }
        }
    }

    /**
     * Works only after onReceive has set mContext. FLAG_ACTIVITY_NEW_TASK is required when
     * starting an activity from a non-activity context, and SINGLE_TOP reuses an instance already
     * on top.
     */
    protected void doAlertOpenMainActivity() {

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    /**
     * True only when the stored number is non-blank and appears anywhere inside the sender
     * address, so a number saved without a country prefix still matches a sender that has one. An
     * empty or unset slot never matches.
     */
    private boolean isListedSender(String sender, String phoneKey) {
        String stored = sharedpreferences.getString(phoneKey, "");
        return stored != null && !stored.trim().isEmpty() && sender.contains(stored);
    }

    /**
     * Math.round on a float gives an int, widened back to float, so the result is a whole degree.
     * For example, 21.5 gives 70.7, which rounds to 71.0.
     */
    static float toFah(float f) {
        return Math.round((f * 9 / 5) + 32);
    }

    /**
     * The math is done in double, and Math.round gives a long that is converted to float. For
     * example, 71 gives 21.67, which rounds to 22.0, so a value converted there and back may drift
     * by up to a degree.
     */
    static float toCel(float f) {
        return Math.round((f - 32.0) * 5.0 / 9.0);
    }
}
