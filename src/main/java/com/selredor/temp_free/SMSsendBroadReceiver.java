/*
 * Logs the outcome of sending an alarm SMS when the "TEMP_ALARM_WATCHDOG_SMS_SENT" broadcast
 * arrives. Only success is logged, together with the contact from "extra_key". No preferences are
 * written, unlike the delivery receiver, which updates counters.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

public class SMSsendBroadReceiver extends BroadcastReceiver {

    private Resources res;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        res = context.getResources();

        if (action.equals("TEMP_ALARM_WATCHDOG_SMS_SENT")) {
           int result = getResultCode();
            // Cancelled, generic failure, no service, null PDU and radio off each just break, and
            // an unlisted code leaves the switch the same way, so every failure passes silently.
            switch (result) {
                case Activity.RESULT_OK:
                    Log.d("SMS send", "SMS send ok ");
                    // get information from originating Intent
                    Bundle extras = intent.getExtras();
                    Log.d("SMS send", "intent is " + extras);

                    if (extras != null) {
                        String contact = extras.getString("extra_key");
                        Log.d("SMS send", "value is " + contact);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    break;
            }
        }
    }
}
