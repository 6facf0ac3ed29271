/*
 * Restarts BackgroundService with a plain startService call whenever this broadcast arrives, then
 * stores a status line in the shared preferences file made of "(R)", a localized error text and
 * the current time in day.month.year, hours:minutes form.
 */
package com.selredor.temp_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BackgroundServiceRestart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String log_text ="";
        SimpleDateFormat dateLogFormat;
        String logTimeStamp;

        SharedPreferences sharedpreferences = context.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Resources res = context.getResources();

            //restart after delay  from restart intent
             context.startService(new Intent(context, BackgroundService.class));
             Log.d("BackgroundRestart"," onReceive");
        //-------------------------------------------

        dateLogFormat=new SimpleDateFormat("d.MM.yyy, HH:mm");
        logTimeStamp= dateLogFormat.format(Calendar.getInstance().getTime());
        // The "(R)" prefix tells this entry apart from the "(M)" entries written by the hourly
        // watchdog.
        log_text=  "(R)"+res.getString(R.string.Watchdog_backgroung_error)+logTimeStamp;
        editor.putString("AlarmRecStatusKey",log_text);
        editor.apply();

    }
}
