/*
 * Hourly watchdog: each broadcast checks a toggle flag in the shared preferences file, where a
 * true flag counts as a sign of life and is cleared, and a false flag is taken to mean the
 * background service has stopped. In that case it re-arms the AlarmReceiver chain if no pending
 * broadcast for it exists, starts BackgroundService and, when enabled, BurglarAlarmService, and
 * stores a timestamped error line. It then schedules itself again 60 minutes later while the
 * on/off setting is true, or cancels its own alarm when that setting is false.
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
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmReceiverMoni extends BroadcastReceiver {
    // Send an Alarm every 60 minutes to check if service ("AlarmReceiver","Backgound-Service") is working

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //This method is called when the BroadcastReceiver is receiving an Intent broadcast
        SharedPreferences sharedpreferences = context.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = context.getResources();

        // If the toggle key has never been stored, nothing below runs, including the rescheduling,
        // so this broadcast sets no next hourly check.
        if(sharedpreferences.contains("AlarmRecToggleBitKey")){
            if(sharedpreferences.getBoolean("onOffKey", true)) {
                if(sharedpreferences.getBoolean("AlarmRecToggleBitKey",true)) {
                    // Clearing the flag means the next check, an hour later, takes the error
                    // branch unless the flag has been set true again in the meantime.
                    editor.putBoolean("AlarmRecToggleBitKey",false);
                    editor.apply();
                    Log.d("AlarmRecMoni: ", "BackgroundService is running");

                }else{
                    Log.d("AlarmRecMoni: ", "ERROR, BackgroundService NOT running!!");

                    //---------- BackgroundService
                    //check if alarm service  (with a different Pending Intent) is already running?
                    boolean alarmUp = (PendingIntent.getBroadcast(context,0,new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmUp) {

                        //---------- BackgroundService
                        //restart selbst
                        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // First tick after 1000 ms; AlarmReceiver then reschedules itself on each
                        // tick while the on/off setting is true.
                        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);

                        // AlarmReceiver reads this key on its tick: with it true and the on/off
                        // setting true, it starts BackgroundService and resets the key to false.
                        editor.putBoolean("BackgroundServiceDoneKey", true); //tell backgroud service he has finished his job
                        editor.apply();

                        Log.d("AlarmRecMoni: ", "ERROR,AlarmReceiver NOT running, started again!!");
                    }

                    //------------  create FOREGROUND service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, BackgroundService.class));
                    } else {
                        context.startService(new Intent(context, BackgroundService.class));
                    }

                    //---------- Burglar  Alarm
                    if(sharedpreferences.getBoolean("FallDetectionOnKey", true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, BurglarAlarmService.class));
                        } else {
                            context.startService(new Intent(context, BurglarAlarmService.class));
                        }
                    }



                    String log_text ="";
                    SimpleDateFormat dateLogFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String logTimeStamp= dateLogFormat.format(Calendar.getInstance().getTime());
                    // The "(M)" prefix marks the status line as written by this watchdog, while
                    // the restart receiver writes "(R)"; the entry is stored by the apply below.
                    log_text=  "(M)" +res.getString(R.string.Watchdog_backgroung_error)+logTimeStamp;
                    editor.putString("AlarmRecStatusKey",log_text);


                }
            }else
            {
                // With the app switched off the flag is only cleared, so the first check after
                // switching on again starts from false.
                editor.putBoolean("AlarmRecToggleBitKey",false);
            }

            // Commits the edits of whichever branch ran above, including the status line.
            editor.apply();



            // ALARM-MANAGER  start again in 60 minutes (ONLY if app is running!)
            int MINUTES_60 = (60 * 60 * 1000);
            // Same request code 0 as the AlarmReceiver alarm but a different target component, so
            // the two PendingIntents stay separate; FLAG_CANCEL_CURRENT replaces any earlier
            // PendingIntent for this receiver.
            Intent alarmIntent1 = new Intent(context, AlarmReceiverMoni.class);
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, alarmIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager manager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (sharedpreferences.getBoolean("onOffKey", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setAndAllowWhileIdle lets the 3,600,000 ms (60 minute) alarm fire even in
                    // Doze idle mode, at the cost of exact timing.
                    manager1.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +MINUTES_60, pendingIntent1);
                } else {
                    manager1.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +MINUTES_60 , pendingIntent1);
                }

            }else{
                //cancel
                manager1.cancel(pendingIntent1);
                Log.d("AlarmRecMoni: ", "Alarm cancelled!!");
            }

        }

    }
}
