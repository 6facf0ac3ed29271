/*
 * Handles the delivery report for an outgoing alarm SMS. When the carrier report says the message
 * reached its recipient, it writes 9999 into the alarm counter of the contact named by the
 * intent's "extra_key" extra. That counter lives in the "temp_alarm_watchdog_SP_V1" preferences
 * file, which TermsActivity also writes to. Pending, failed or cancelled reports are only logged.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSdeliveryBroadReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every broadcast, so nothing carries over between reports through these fields.
     */
    private SharedPreferences sharedpreferences;
    private Resources res;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Opened again on each report; the same file name as TermsActivity, so both read and write
        // one shared set of keys.
        sharedpreferences = context.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        res = context.getResources();

        // Only the delivery action is handled; any other action leaves the preferences untouched.
        if (intent.getAction().equals("TEMP_ALARM_WATCHDOG_SMS_DELIVERED")) {
            // The code the platform attached when it fired the delivery pending intent.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // The report comes with RESULT_OK either way; the carrier's status report in
                    // "pdu" tells whether the message reached the recipient (TP-Status below 32).
                    SmsMessage report = SmsMessage.createFromPdu(intent.getByteArrayExtra("pdu"));
                    // Telephony statuses at or above STATUS_PENDING (pending 32, failed 64) count
                    // as not delivered, as does a report that cannot be parsed; break skips the
                    // counter write. STATUS_COMPLETE (0) passes on.
                    if (report == null || report.getStatus() >= Telephony.Sms.STATUS_PENDING) {
                        Log.d("SMS deli", "SMS delivery NOT OK!!!!");
                        break;
                    }
                    Log.d("SMS deli", "SMS delivery ok ");
                    // get information from originating Intent
                    Bundle deliveredExtras = intent.getExtras();
                    Log.d("SMS deli", "intent is " + deliveredExtras);

                    if (deliveredExtras != null) {
                        // "extra_key" names the contact. Only "1", "2" and "3" change a
                        // counter. Any other value writes nothing, although apply() still runs.
                        String contact = deliveredExtras.getString("extra_key");
                        Log.d("SMS deli", "value is " + contact);

                        // if delivered ok, put counter to 9999
                        if (contact.equals("1") ) {
                            // Example: extra_key "2" writes 9999 only to Alarm2CounterKey; the
                            // other two counters keep their values.
                            editor.putInt("Alarm1CounterKey", 9999);
                        }
                        else if (contact.equals("2") ) {
                            editor.putInt("Alarm2CounterKey", 9999);
                        }
                        else if (contact.equals("3") ) {
                            editor.putInt("Alarm3CounterKey", 9999);
                        }
                        editor.apply();
                    }
                    break;
                // A cancelled result only logs the contact; no counter changes.
                case Activity.RESULT_CANCELED:
                    Log.d("SMS deli", "SMS delivery NOT OK!!!!");
                    // get information from originating Intent
                    Bundle failedExtras = intent.getExtras();
                    Log.d("SMS deli", "intent is " + failedExtras);

                    if (failedExtras != null) {
                        String contact = failedExtras.getString("extra_key");
                        Log.d("SMS deli", "value is " + contact);
                    }
                    break;
                // Any other result code is ignored without logging.
                default:
                    break;
            }
        }
    }
}
