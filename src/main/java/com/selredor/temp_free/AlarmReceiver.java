package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Runs on each alarm tick. BackgroundService is started only when BackgroundServiceDoneKey is true
 * and the watchdog is on; otherwise it is stopped. The chain continues only because every run
 * re-arms the next one-shot alarm below.
 */
public class AlarmReceiver extends BroadcastReceiver {
    // Send an Alarm every x minutes to start service ("BackgroundService")

    GPSTracker gps;

    private long lastTime;
    private boolean onOff;
    private SharedPreferences sharedpreferences;
    private long newTime;
    private long deltaTime;
    private int deltaTimeInt;

    private SensorEventListener listener;
    private SensorManager sensorMan;
    private float[] mGravity;
    private int minCounter;
    private boolean sportMode;
    private float x;
    private float y;
    private float z;
    private float old_x;
    private float old_y;
    private float old_z;
    private final float ACC_MOTION_LIMIT = 5.0f;
    private final float MAGN_MOTION_LIMIT = 15.0f;

    private Context mContext;
    private double newLati = 0.0;
    private double newLong = 0.0;
    private float batteryPct;
    private Resources res;



    @Override
    public void onReceive(Context context, Intent intent) {
        //This method is called when the BroadcastReceiver is receiving an Intent broadcast
        Log.d("AlarmRec: ", "onReceive start");
        this.mContext = context;
        res = context.getResources();

        Boolean backgroundServiceOn= false;

        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        onOff = sharedpreferences.getBoolean("onOffKey",true);



        //----check if service is needed and running or not-----
        backgroundServiceOn = sharedpreferences.getBoolean("BackgroundServiceDoneKey", false);
        //check ob service schon zu lange schläft oder gar nicht läuft
        if (backgroundServiceOn && onOff) {
            if (onOff == true) {
                //26=oero;25=nj
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a service started from the background must be a foreground
                    // service, which has to call startForeground within a few seconds or the
                    // system stops it.
                    mContext.startForegroundService(new Intent(mContext, BackgroundService.class));
                } else {
                    mContext.startService(new Intent(mContext, BackgroundService.class));
                }
                //set BackgroundServiceDoneKey FALSE for restart
                editor.putBoolean("BackgroundServiceDoneKey", false);
                // Clearing the flag means the next tick will not start the service again until the
                // key is set true again.
                editor.apply();
            }

        } else {
            //stop selbst
            mContext.stopService(new Intent(mContext, BackgroundService.class));
        }

        // set new intent
        Intent alarmServiceCaller = new Intent(mContext, AlarmReceiver.class);
        // Request code 0 and this explicit intent are the same ones BootReceiver and
        // AlarmReceiverMoni look up with FLAG_NO_CREATE, and the same ones cancel() below has to
        // match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmServiceCaller, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (onOff) {
            //restart alarm
            // ALARMRECEIVER_DELAY_NORMAL is 120000 ms, so the next tick comes 2 minutes from
            // now. setExact asks for delivery at that time, where set() may be batched or delayed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MainActivity.ALARMRECEIVER_DELAY_NORMAL, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MainActivity.ALARMRECEIVER_DELAY_NORMAL, pendingIntent);
            }
        }else{
            //cancel
            alarmManager.cancel(pendingIntent);

            // Remove all notifications
            NotificationManager nMn = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // When switched off, this removes every notification this app still shows.
            nMn.cancelAll();

            Log.d("AlarmRec: ", "Alarm cancelled!!");
        }


        Log.d("AlarmRec: ", "onReceive end");

    }
}
