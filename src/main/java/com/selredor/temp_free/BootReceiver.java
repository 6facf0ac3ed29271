/*
 * Restores the app's alarm chain after the phone boots, but only when the on/off setting has been
 * stored and is true. It arms AlarmReceiver one minute after boot and the hourly watchdog
 * AlarmReceiverMoni three minutes after boot, each only if no pending broadcast for it exists yet.
 * It also starts BurglarAlarmService when fall detection is enabled, and resets the stored
 * counters, location and status entries to their start values.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;

        SharedPreferences sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("BootReceiver: ", intent.getAction());

        // Any other action reaching this receiver is only logged.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            //Starts BackgroundService any time phone is turned ON
            if (sharedpreferences.contains("onOffKey")) {
                if (sharedpreferences.getBoolean("onOffKey", true)) {


                    //check if alarm service  (with a different Pending Intent) is already running?
                    boolean alarmUp = (PendingIntent.getBroadcast(mContext,0,new Intent(mContext, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmUp) {
                        //restart selbst
                        Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);

                        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // 60000 ms: AlarmReceiver's first tick comes one minute after boot.
                        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, pendingIntent);

                        // With this key true, that first AlarmReceiver tick starts
                        // BackgroundService and clears the key again.
                        editor.putBoolean("BackgroundServiceDoneKey", true); //tell backgroud service he has finished his job
                        editor.apply();

                        Log.d("BootReceiver: ", "AlarmReceiver started");
                    }
                    //---------- Moni
                    //---------- Start  AlarmreceiverMonitoring  after 3 minutes----------------
                    Intent alarmIntentMoni = new Intent(mContext, AlarmReceiverMoni.class);
                    boolean alarmUpMoni = (PendingIntent.getBroadcast(mContext,0,new Intent(mContext, AlarmReceiverMoni.class), PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmUpMoni) {
                        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContext, 0, alarmIntentMoni, 0);
                        AlarmManager manager1 = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // 3 * 60 * 1000 = 180,000 ms, so the watchdog's first check runs two
                        // minutes after AlarmReceiver's first tick.
                        manager1.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (3 * 60 * 1000), pendingIntent1);
                    }

                    //---------- Burglar  Alarm
                    if(sharedpreferences.getBoolean("FallDetectionOnKey", true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, BurglarAlarmService.class));
                        } else {
                            context.startService(new Intent(context, BurglarAlarmService.class));
                        }
                    }

                    //---------- editor.put...      ------
                    String logTimeStamp;
                    final Calendar cal1;

                    cal1 = Calendar.getInstance();
                    SimpleDateFormat dateLogFormat=new SimpleDateFormat("d.MM.yyy, HH:mm");
                    logTimeStamp= dateLogFormat.format(cal1.getTime());
                    editor.putString("LastActionKey","Reset after phone restart: "+logTimeStamp);
                    editor.putString("LastActionModeKey","PHONE RESTART");
                    // Location is stored as the raw long bits of a double; BroadReceiver reverses
                    // this with longBitsToDouble, so a message sent before these keys are written
                    // again reports 0.0000,0.0000.
                    editor.putLong("LocLatiKey", Double.doubleToRawLongBits( 0.0));
                    editor.putLong("LocLongKey", Double.doubleToRawLongBits( 0.0));
                    editor.putBoolean("alarmRecFirsStart2Key",false);
                    // The remaining time starts at the configured time, or 0 if none was stored.
                    editor.putInt("RestTimeSecKey",sharedpreferences.getInt("setTimeKey",0));
                    editor.putInt("AlarmCounterKey",0);
                    editor.putInt("Alarm1CounterKey",0);
                    editor.putInt("Alarm2CounterKey",0);
                    editor.putInt("Alarm3CounterKey",0);
                    // Starting from false means the watchdog's first check, three minutes after
                    // boot, takes its error branch unless the flag is set true before then.
                    editor.putBoolean("AlarmRecToggleBitKey",false);

                    editor.apply();

                }



            }

        }





    }

}
