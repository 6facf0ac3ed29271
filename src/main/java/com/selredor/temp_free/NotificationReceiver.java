/*
 * Handles the burglar-alarm notification's action. When Notif_Key marks the alarm as false, it
 * resets the detection status and the timeout counter in preferences, then redraws the
 * notification without the alarm.
 */
package com.selredor.temp_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedpreferences;
        sharedpreferences = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Integer notifKey;
        // A missing extra reads as 0 and does nothing unless it equals
        // MainActivity.NOTIF_RECEIVER_NO_BURGLAR.
        notifKey = intent.getIntExtra("Notif_Key", 0);

        Log.d("Notif_receiver:", String.valueOf(notifKey));

        if (notifKey == MainActivity.NOTIF_RECEIVER_NO_BURGLAR) {
            //detection off because false ALARM
            editor.putInt("FallDetectioStatusKey", 7);
            editor.putInt("FallDetectionTimeoutCounterKey", 0); //timeout counter
            // apply updates the in-memory preferences at once, so the refresh below already sees
            // status 7.
            editor.apply();

            //refresh notif (alarm off)
            Boolean ActionIsPost = false;
            Sub.addNotificationBurglar(context, ActionIsPost);

            Log.d("Notif_receiver: ", "NO Burglar alarm from user");
        }


    }
}
