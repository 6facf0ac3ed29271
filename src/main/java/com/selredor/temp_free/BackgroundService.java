/*
 * Runs one round of watchdog checks each time the service is created: it reads the temperature and
 * battery, measures the time since the previous round, counts a stored countdown (RestTimeSecKey)
 * down by that time, and escalates through notifications, vibration and SMS to up to three stored
 * contacts. All state lives in the SharedPreferences file temp_alarm_watchdog_SP_V1, so rounds
 * pass their results to each other through it. The same round may send a scheduled status SMS,
 * step through a battery-low sequence and, when fall detection is on, register AccListener for a
 * single accelerometer sample. A sample that jumps away from a stored running-average position
 * sets status 4 and starts mStatusChecker, a Handler loop that vibrates for five runs and then
 * alerts the contacts one at a time by SMS and phone call. The service stops itself when fall
 * detection is not taken this round, or after the sample while the countdown is still positive.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BackgroundService extends Service {

    //note: Toasts are only shown while the screen is on

    private static final String TAG = "BackgroundService ";

    private final float ACC_MOTION_LIMIT = 5.0f;
    private final float MAGN_MOTION_LIMIT = 20.0f;

    /**
     * Cap for the stored high-alarm delay counter. Each round adds one until it reaches 15. From
     * the 15th round on, a high temperature raises the alarm even when the delay option is on.
     * Nothing in this file lowers the counter again.
     */
    private final int highAlarmDelayCounterSet = 15;

    /**
     * Loaded from Temp_highAlarmDelayCounterKey at the start of each round and written back after
     * the increment.
     */
    private int highAlarmDelayCounter;
    /**
     * Previous and current SystemClock.elapsedRealtime() readings in milliseconds, and their
     * difference; lastTime comes from alarmRecPrevTimeKey.
     */
    private long lastTime;
    private long newTime;
    private long deltaTime;
    /**
     * Battery level in percent. It stays at 100 when no reading is taken, so the battery-low check
     * cannot fire on a missing reading.
     */
    private float batteryPct;

    /**
     * Elapsed time in whole seconds, truncated: 299999 ms becomes 299.
     */
    private int deltaTimeInt;
    /**
     * Upper bound of the location-request cycle. The stored counter runs 0,1,...,10 and then wraps
     * to 0, and only the round that reads 0 asks for a location, so that is one request in every
     * 11 rounds.
     */
    private final int MAX_ASK_LOC_COUNTER = 10;

    /**
     * Application context, used for preferences, system services, GPSTracker and for starting
     * MainActivity from the service.
     */
    private Context mContext;
    private Resources res;
    private boolean temp_alarm_on;

    /**
     * Reassigned to the same preferences file by AccListener and mStatusChecker before they read
     * it.
     */
    private SharedPreferences sharedpreferences;


    /**
     * Axes of the latest accelerometer sample, copied out of mGravity.
     */
    private float x;
    private float y;
    private float z;

    /**
     * Default of 50 is replaced on every sample by FallDetectionTriggerLimitKey, whose own default
     * is 0.
     */
    private int triggerLimit = 50;

    private float[] mGravity;

    private SensorManager sensorMan;
    /**
     * Replaced by a fresh GPSTracker on location rounds, in the last warning stage and inside both
     * SMS builders.
     */
    GPSTracker gps;


    /**
     * Reference position the new sample is compared with; it is loaded from and saved to
     * Pos_xKey/Pos_yKey/Pos_zKey on each sample.
     */
    private float x_previous = 0;
    private float y_previous = 0;
    private float z_previous = 0;

    /**
     * Delay between mStatusChecker runs, in milliseconds.
     */
    private int mInterval = 5000; // 5 seconds
    /**
     * Created only when an alarm loop starts, so it stays null on rounds without an alarm;
     * mStatusChecker posts its next run through it.
     */
    private Handler mHandler;

    /**
     * Number of vibrate-only runs of mStatusChecker before contacts are alerted. At 5 s per run
     * this is about 25 s of warning.
     */
    private int counterBeforeAlarm = 5;
    private int seq = 0;
    /**
     * Copy of FallDetectionTimeoutCounterKey as read by the current mStatusChecker run.
     */
    private int timeoutCounter = 0;

    /**
     * The whole round runs here in a fixed order: temperature limits, battery reading, location
     * cycle, first-start seeding, status SMS, the time step on the countdown, notifications, the
     * battery-low sequence, the countdown alarm stages and finally fall detection. Later steps
     * read values that earlier steps applied.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // res must be set before startForeground(), which reads strings from it.
        res = getResources();
        mContext = getApplicationContext();

        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        // One editor serves the whole round. Each apply() writes every put made so far, and reads
        // through sharedpreferences see a value only after it is applied; of two puts to one key
        // before an apply, the later one wins.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("Backgroundservice ", "onCreate");

        // From API 26 on, the service promotes itself to a foreground service with a persistent
        // notification, built in startForeground().
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground();
        }

        // The screen state only decides whether the battery toasts are shown.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive() ;
        } else {
            isScreenOn = pm.isScreenOn() ;
        }

        // Temperature alarm is on unless the user switched it off.
        temp_alarm_on = sharedpreferences.getBoolean("Temp_alarm_onKey", true);

        Calendar c = Calendar.getInstance();
        // Timestamp text stored with the high or low temperature events.
        SimpleDateFormat df2 = new SimpleDateFormat("d.MM.yyy, HH:mm");
        String formattedDate = df2.format(c.getTime());

        // The current temperature is compared directly with the stored limits Temp_high_limKey and
        // Temp_low_limKey.
        float act_temp = Sub.temperature(this);


        if (temp_alarm_on) {

            int act_val;

            // The increment is persisted even when the temperature is normal, so the counter
            // counts rounds rather than hot rounds.
            highAlarmDelayCounter = sharedpreferences.getInt("Temp_highAlarmDelayCounterKey", 0);
            if (highAlarmDelayCounter < highAlarmDelayCounterSet) {
                highAlarmDelayCounter++;
            }
            editor.putInt("Temp_highAlarmDelayCounterKey", highAlarmDelayCounter);

            if (act_temp > sharedpreferences.getFloat("Temp_high_limKey", 0)) {
                // A high reading counts when the delay option is off, or once the counter has
                // reached its cap of 15.
                if (!sharedpreferences.getBoolean("Temp_highAlarmDelayKey", false) | highAlarmDelayCounter==highAlarmDelayCounterSet) {
                    // A positive countdown is forced to -1, so the alarm stages below see it as
                    // expired on this round. Example: stored 3000 and a hot reading give -1, and
                    // after a 300 s step it is stored as -301.
                    act_val = sharedpreferences.getInt("RestTimeSecKey", 0);
                    if (act_val > 0) {
                        editor.putInt("RestTimeSecKey", -1);

                    }

                    // The stamp is rewritten on every round that meets the condition, so it holds
                    // the latest such round.
                    editor.putString("Temp_highDateKey", formattedDate);

                }

            }

            else if (act_temp < sharedpreferences.getFloat("Temp_low_limKey", 0)) {
                // Low temperature has no delay option; it expires the countdown at once.
                act_val = sharedpreferences.getInt("RestTimeSecKey", 0);
                if (act_val > 0) {
                    editor.putInt("RestTimeSecKey", -1);

                }

                // Stamp of the most recent low-temperature round.
                editor.putString("Temp_lowDateKey", formattedDate);

            }

        }

        // Inside a band 1 degree within both limits the countdown is refilled to 99999. This runs
        // even when the temperature alarm is off. Example: limits 5/25 and a reading of 10 refill
        // it; a reading of 24.5 is not below 24, so the countdown keeps running down.
        if ((act_temp < (sharedpreferences.getFloat("Temp_high_limKey", 0) - 1.0f)) && (act_temp > sharedpreferences.getFloat("Temp_low_limKey", 0) + 1.0f)) {
            editor.putInt("RestTimeSecKey", 99999);
        }

        editor.putBoolean("AlarmRecToggleBitKey", true);
        // Commits the temperature results before the battery check, which may apply again.
        editor.apply();

        Boolean blockAlarm = false;

        // ------- Battery check ---------------------------------
        batteryPct = 100.0f;
        Boolean isCharging = false;

        if (android.os.Build.VERSION.SDK_INT >= 19) {

            try {
                // A null receiver returns the last sticky battery broadcast without registering
                // anything. If it returns null, the getIntExtra call throws and the catch path
                // disables battery monitoring.
                Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Percent from level and scale: level 45 with scale 100 gives 45.0, level 150 with
                // scale 200 gives 75.0. When both extras are missing, -100 / -1 gives 100.
                batteryPct = (level * 100) / (float) scale;



            }
            catch (Exception e) {
                e.printStackTrace();

                // The flags are cleared only while one of them is still set, so the toast appears
                // once until the user turns battery monitoring on again.
                if ((sharedpreferences.getBoolean("Ena1BatKey", true) | sharedpreferences.getBoolean("Ena2BatKey", true) | sharedpreferences.getBoolean("Ena3BatKey", true))) {
                    // Disable battery level monitoring checkbox if battery status is not available.
                    editor.putBoolean("Ena1BatKey", false);
                    editor.putBoolean("Ena2BatKey", false);
                    editor.putBoolean("Ena3BatKey", false);
                    editor.apply();
                    Log.d(TAG, "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
                    if (isScreenOn) {
                        Toast.makeText(mContext, res.getString(R.string.Toast_bat_level_not_possible), Toast.LENGTH_LONG).show();
                    }

                }
            }



        }
        else {

            // Disable battery level monitoring checkbox if old Android version.
            editor.putBoolean("Ena1BatKey", false);
            // Below API 19 the three battery SMS flags are cleared on every round, and the toast
            // shows each time the screen is on.
            editor.putBoolean("Ena2BatKey", false);
            editor.putBoolean("Ena3BatKey", false);
            editor.apply();
            Log.d(TAG, "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
            if (isScreenOn) {
                Toast.makeText(mContext, res.getString(R.string.Toast_bat_level_not_possible), Toast.LENGTH_LONG).show();
            }

        }
        // location is requested only every MAX_ASK_LOC_COUNTER runs
        int askLocCounter = sharedpreferences.getInt("AskLocCounterKey", 0);
        // Worked cycle: a stored value of 0 asks and stores 1, and so on up to 10, which stores
        // 11, wraps to 0, and asks on the next round.
        Boolean askLoc = askLocCounter == 0 ;
        askLocCounter++;
        if (askLocCounter > MAX_ASK_LOC_COUNTER) {
            askLocCounter = 0;
        }
        editor.putInt("AskLocCounterKey", askLocCounter);

        // A low battery that is not charging cancels the location request for this round, even on
        // a counter value of 0.
        if(batteryPct < 5f && !isCharging) {
            // skip location request on low battery unless being charged
            Log.d(TAG, " NO LOCATION REQUEST, BATTERY <5%");

            askLoc = false;

        }

        if (askLoc) {
            // A tracker is created only when AirPlaneModeKey is false; its default is true, so
            // without that stored value no tracker is made here.
            if (!sharedpreferences.getBoolean("AirPlaneModeKey", true)) {
                gps = new GPSTracker(mContext);
            }

        }

        // One-time initialisation. The month is Calendar's 0-based month.
        if ((sharedpreferences.getBoolean("alarmRecFirsStartKey", false) != true)) {

            // Seeds the previous-time key with the current uptime. Without it, lastTime would read
            // 0 and the first step would subtract the whole uptime from the countdown.
            newTime = SystemClock.elapsedRealtime();
            Calendar now = Calendar.getInstance();
            int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
            int month = now.get(Calendar.MONTH);
            editor.putInt("DayOfMonthKey", dayOfMonth);
            // The key name is used exactly as written elsewhere in this method; changing its
            // spelling would lose the stored month.
            editor.putInt("MontfOfYearKey", month);
            editor.putBoolean("alarmRecFirsStartKey", true);
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.putLong("alarmRecLifeCounterKey", 0);
            editor.putLong("alarmLongestTimeDiffKey", 0);
            editor.apply();
            Log.d(TAG, "Restart");
        }

        if ((sharedpreferences.getBoolean("alarmRecFirsStart2Key", false) != true)) {

            // Separate one-time flag that reseeds only the previous time. On a fresh install both
            // blocks run in the same round, and this one writes a newer uptime.
            newTime = SystemClock.elapsedRealtime();
            editor.putBoolean("alarmRecFirsStart2Key", true);
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.apply();
            Log.d(TAG, "Restart 2");
        }


        Calendar c2 = Calendar.getInstance();
        int dayOfMonthNow = c2.get(Calendar.DAY_OF_MONTH);
        int monthNow = c2.get(Calendar.MONTH);
        // Calendar day of week, used to pick one of the seven per-day status flags.
        int dayOfWeek = c2.get(Calendar.DAY_OF_WEEK); // 1=Sunday, ...7=Saturday

        // Keeps the stored day and month current on every round.
        if (dayOfMonthNow != sharedpreferences.getInt("DayOfMonthKey" , 0)) {
            editor.putInt("DayOfMonthKey", dayOfMonthNow);
            editor.apply();
        }

        if (monthNow != sharedpreferences.getInt("MontfOfYearKey" , 0)) {
            editor.putInt("MontfOfYearKey", monthNow);
            editor.apply();
        }

        String status_timeStr = sharedpreferences.getString("Temp_status_timeKey", "");
        // The result of Sub.checkStatusTime for the stored time string opens a status window.
        // Temp_status_sentKey latches true on the first round inside the window and is cleared on
        // a round outside it, so each window sends at most one status SMS.
        if (Sub.checkStatusTime(status_timeStr)) {
            Boolean sentStatus = sharedpreferences.getBoolean("Temp_status_sentKey", false);
            if (sentStatus == false) {

                // The latch is set before the day check, so a day switched off still uses up the
                // window.
                editor.putBoolean("Temp_status_sentKey", true);
                Boolean sendThisDay = false;
                // Each of the seven days has its own flag, and each defaults to true.
                switch (dayOfWeek) {
                    case 1:
                        if (sharedpreferences.getBoolean("Temp_status_time_sunKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 2:
                        if (sharedpreferences.getBoolean("Temp_status_time_monKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 3:
                        if (sharedpreferences.getBoolean("Temp_status_time_tueKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 4:
                        if (sharedpreferences.getBoolean("Temp_status_time_wedKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 5:
                        if (sharedpreferences.getBoolean("Temp_status_time_thuKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 6:
                        if (sharedpreferences.getBoolean("Temp_status_time_friKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                    case 7:
                        if (sharedpreferences.getBoolean("Temp_status_time_satKey", true)) {
                            sendThisDay = true;
                        }
                        break;
                }

                // Mode 2 builds the status text; each contact with SMS enabled gets its own
                // message.
                if (sendThisDay) {

                    if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                        sendSMS_2(1, 2);
                    }
                    if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                        sendSMS_2(2, 2);
                    }
                    if (sharedpreferences.getBoolean("Ena3SMSKey", true)){
                        sendSMS_2(3, 2);
                    }

                }
            }
        }
        else {
            editor.putBoolean("Temp_status_sentKey", false);
        }
        editor.apply();

        // Read after the first-start blocks have applied, so on the first round the step is
        // measured from the fresh seed.
        lastTime = sharedpreferences.getLong("alarmRecPrevTimeKey", 0);
        // --------------------------------

        newTime = SystemClock.elapsedRealtime();

        // Step since the previous round. It is truncated to seconds before it is subtracted from
        // the countdown.
        deltaTime = newTime - lastTime;
        deltaTimeInt = (int) (deltaTime / 1000);

        // This round becomes the reference for the next round's step.
        editor.putLong("alarmRecPrevTimeKey", newTime);

        long currLifeCounter;
        // Counts rounds since the first start, including restarts of the service.
        currLifeCounter = sharedpreferences.getLong("alarmRecLifeCounterKey", 0);
        currLifeCounter++;

        editor.putLong("alarmRecLifeCounterKey", currLifeCounter);

        long longestTimeDiff = sharedpreferences.getLong("alarmLongestTimeDiffKey", 0);
        // Longest gap between rounds, kept in milliseconds.
        if (deltaTime > longestTimeDiff) {
            editor.putLong("alarmLongestTimeDiffKey", deltaTime);
        }

        // The countdown shrinks by the elapsed seconds. Example: refilled to 99999 and 300 s later
        // it is stored as 99699. In this file it rises only through the refill at 159.
        Integer restTimeSec = sharedpreferences.getInt("RestTimeSecKey", 0);
        restTimeSec =  restTimeSec - deltaTimeInt;
        editor.putInt("RestTimeSecKey", restTimeSec);
        editor.apply();

        Log.d(TAG, "Counter=" + String.valueOf(sharedpreferences.getLong("alarmRecLifeCounterKey", 0)));
        Log.d(TAG, "delta time="  + String.valueOf(deltaTimeInt));
        longestTimeDiff = sharedpreferences.getLong("alarmLongestTimeDiffKey", 0); // in ms
        Log.d(TAG, "longest delta time=" +  String.valueOf(longestTimeDiff/1000) + "sec");
        Log.d(TAG, "rest time=" + String.valueOf(restTimeSec/60) + "min");

        // Both keyguard branches make the same call; the notification is posted whether the screen
        // is locked or not.
        if (sharedpreferences.getBoolean("EnableNotifKey", false)) {
            KeyguardManager myKM = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM.inKeyguardRestrictedInputMode()) {
               Sub.addNotification(mContext);
            } else {
                Sub.addNotification(mContext);
            }

        } else {

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            // With notifications off, every notification this app has posted is cancelled.
            notificationManager.cancelAll();
        }

        Boolean  batLowAlarm;
        Integer batLowAlarmCounter;


        // With all three battery SMS flags off, the battery-low sequence is reset to step 0 and
        // nothing else runs.
        if (!(sharedpreferences.getBoolean("Ena1BatKey", true) | sharedpreferences.getBoolean("Ena2BatKey", true) | sharedpreferences.getBoolean("Ena3BatKey", true))) {
            batLowAlarm = false;
            batLowAlarmCounter = 0;
            //Set again to zero
            editor.putBoolean("BatLowAlarmKey", batLowAlarm);
            editor.putInt("BatLowAlarmCounterKey", batLowAlarmCounter);
            editor.apply();
        }

        else {
            // With no stored limit the value is 0, and no percentage is below 0, so the sequence
            // never starts.
            Integer batLimit = sharedpreferences.getInt("BatLowLimitKey", 0);

            if (batteryPct < batLimit && !isCharging) {
                // Battery level is monitored

                batLowAlarm = true;

                editor.putBoolean("BatLowAlarmKey", batLowAlarm);
                batLowAlarmCounter = sharedpreferences.getInt("BatLowAlarmCounterKey", 0);
                // One step per low-battery round: 0 notifies, opens MainActivity and vibrates; 1
                // sends the battery SMS; 2 vibrates and notifies again; 3 only notifies. The
                // counter advances only in steps 0 to 2, so it stays at 3 after that. Nothing in
                // this service stores 4.
                switch (batLowAlarmCounter) {
                    case 0:
                        // show battery level very low notification only once
                        batLowAlarmCounter++;

                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));

                        doAlertOpenMainActivity();
                        doAlert();

                        Log.d(TAG, "Battery very low <3%, 1st step");
                        break;

                    case 1:
                        // send SMS only if enabled by user
                        batLowAlarmCounter++;

                        // This branch is inside the path where at least one battery flag is set,
                        // and each contact with its flag set gets a mode 1 SMS.
                        if (sharedpreferences.getBoolean("Ena1BatKey", true) | sharedpreferences.getBoolean("Ena2BatKey", true) | sharedpreferences.getBoolean("Ena3BatKey", true)) {
                            if (sharedpreferences.getBoolean("Ena1BatKey", true)) {
                                sendSMS_2( 1,1);
                            }
                            if (sharedpreferences.getBoolean("Ena2BatKey", true)) {
                                sendSMS_2( 2,1);
                            }
                            if (sharedpreferences.getBoolean("Ena3BatKey", true)) {
                                sendSMS_2( 3,1);
                            }

                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                            doAlert();
                            // once sent, disable till power to charge again
                            editor.putBoolean("BatLowAlarmKey", false);
                        } else {
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                            doAlert();
                        }
                        Log.d(TAG, "Battery very low <3%, 2nd step");
                        break;

                    case 2:
                        // keep on alarming with notification and alert
                        batLowAlarmCounter++;

                        if (sharedpreferences.getBoolean("Ena1BatKey", true) | sharedpreferences.getBoolean("Ena2BatKey", true) | sharedpreferences.getBoolean("Ena3BatKey", true)) {
                            doAlert();
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                        } else {
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                            doAlert();
                        }
                        Log.d(TAG, "Battery very low <3%, 3rd step");
                        break;


                    case 3:
                        // after SMS, just indicate waiting for charging
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_waiting_power));
                        Log.d(TAG, "Battery very low <3%, 4th step. JUST WAIT POWER!");
                        break;

                    case 4:
                        // still not charging, keep showing notification
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_disabled));
                        Log.d(TAG, "Battery very low <3%, 5th step. DISABLED BY USER, JUST WAIT POWER!");

                        break;

                }
                // Stores the advanced step for the next low-battery round.
                editor.putInt("BatLowAlarmCounterKey", batLowAlarmCounter);
                editor.apply();
            }
            else {
                // Charging, or a level at or above the limit, resets the sequence so a later low
                // battery starts again from step 0.
                batLowAlarm = false;
                batLowAlarmCounter = 0;
                //Set again to zero
                editor.putBoolean("BatLowAlarmKey", batLowAlarm);
                editor.putInt("BatLowAlarmCounterKey", batLowAlarmCounter);
                editor.apply();
            }


        }


        // ------------
        // call and sms

        if (restTimeSec < 0 && !blockAlarm) {
            // ---- ALARM ----------------
            if(restTimeSec < (sharedpreferences.getInt("Alarm1DelayKey", 0)) * -1 && (sharedpreferences.getString("Phone1Key", "")).length() > 2 && sharedpreferences.getInt("Alarm1CounterKey", 0) < 5 && sharedpreferences.getBoolean("Ena1SMSKey", true)) {

                // A contact qualifies only with its SMS enabled, else the next one is alarmed.
                // Alarm1CounterKey advances here, so contact 1 stops qualifying after 5 sent SMS.
                if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                    // Only the first qualifying contact gets an SMS on a round. Example: delays
                    // 0/600, countdown at -700: contact 1 gets five SMS on five rounds, then its
                    // counter reaches 5 and contact 2 takes over.
                    editor.putInt("Alarm1CounterKey", sharedpreferences.getInt("Alarm1CounterKey", 0) + 1);
                    editor.apply();
                    sendSMSMessage(1, 1);
                }

            }

            else if(restTimeSec < (sharedpreferences.getInt("Alarm2DelayKey", 0)) * -1 && (sharedpreferences.getString("Phone2Key", "")).length() > 2 && sharedpreferences.getInt("Alarm2CounterKey", 0) < 5 && sharedpreferences.getBoolean("Ena2SMSKey", true)) {

                // Reached when contact 1 fails any of its conditions: delay not yet passed, number
                // of 2 characters or fewer, five SMS already sent, or SMS disabled.
                if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                    editor.putInt("Alarm2CounterKey", sharedpreferences.getInt("Alarm2CounterKey", 0) + 1);
                    editor.apply();
                    sendSMSMessage(2, 1);
                }

            }

            else if(restTimeSec < (sharedpreferences.getInt("Alarm3DelayKey", 0)) * -1 && (sharedpreferences.getString("Phone3Key", "")).length() > 2 && sharedpreferences.getInt("Alarm3CounterKey", 0) < 5) {

                // The outer test for contact 3 does not check its SMS flag. With that flag off,
                // this branch is still taken but sends nothing and leaves its counter unchanged.
                if (sharedpreferences.getBoolean("Ena3SMSKey", true)) {
                    editor.putInt("Alarm3CounterKey", sharedpreferences.getInt("Alarm3CounterKey", 0) + 1);
                    editor.apply();
                    sendSMSMessage(3, 1);
                }

            }

        }

        // AlarmCounterKey counts expired rounds up to 6. After that a negative countdown falls
        // into the else branch and matches none of its stages, because each stage needs the
        // counter at 0 or the countdown at 840 or more.
        if (restTimeSec < 0 && sharedpreferences.getInt("AlarmCounterKey", 0) < 6 && !blockAlarm) {
            int val = sharedpreferences.getInt("AlarmCounterKey", 0);
            val++;
            editor.putInt("AlarmCounterKey", val);
            editor.apply();
        }
        else {
            // Warning stages before expiry, while AlarmCounterKey is 0: below 300 s vibrate, start
            // a tracker and notify; 300 to 599 vibrate and notify; 600 to 839 only ask whether
            // everything is fine. Example: a countdown of 450 takes the second stage.
            if (restTimeSec < 300 && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !blockAlarm) {

                doAlert();

                gps = new GPSTracker(mContext);

                Sub.addNotification2(mContext, res.getString(R.string.Watchdog_send_alarm_soon));
            }

            else if (restTimeSec < 600 && sharedpreferences.getInt("AlarmCounterKey", 0) == 0) {
                doAlert();
                Sub.addNotification2(mContext, res.getString(R.string.Watchdog_send_alarm_soon));
            }

            else if (restTimeSec < 840 && sharedpreferences.getInt("AlarmCounterKey", 0) == 0) {
                Sub.addNotification2(mContext, res.getString(R.string.Is_everything_OK));

            }

            else if (restTimeSec >= 840) {
                // Once the countdown is back at 840 or more, all alarm counters are cleared, so
                // the next expiry again allows five SMS per contact.
                editor.putInt("AlarmCounterKey", 0);
                editor.putInt("Alarm1CounterKey", 0);
                editor.putInt("Alarm2CounterKey", 0);
                editor.putInt("Alarm3CounterKey", 0);
                editor.apply();
            }
        }
       // -------------- end of alarm--

        int counterStatus = sharedpreferences.getInt("Burg_service_counterKey", 0);
        // The previous round's value is kept in the second key. Nothing in this file changes
        // Burg_service_counterKey, so a difference means it was written outside this service since
        // the last round.
        int counterStatus2 = sharedpreferences.getInt("Burg_service_counter2Key", 0);
        editor.putInt("Burg_service_counter2Key", counterStatus);
        editor.apply();


        // Fall detection runs only when it is on and the counter is unchanged. Otherwise the else
        // path stops the service at once. On this path the service stays alive until AccListener
        // decides.
        if (sharedpreferences.getBoolean("FallDetectionOnKey", true) && counterStatus == counterStatus2) {

            sensorMan = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The listener unregisters itself after its first sample, so each round takes one
            // sample.
            sensorMan.registerListener(AccListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            
            int alarmStatus = sharedpreferences.getInt("FallDetectioStatusKey", 0);
            // Status 14 raises the alarm immediately. It is set to 4, the status mStatusChecker
            // acts on, before the checker starts.
            if (alarmStatus == 14) {

                // The Handler is created before startRepeatingTask because mStatusChecker posts
                // its next run through mHandler.
                Log.d("BackgroundService", " !!! BURGLAR ALARM FLIC !!!");
                doAlert();

                doAlertOpenMainActivity();
                editor.putInt("FallDetectioStatusKey", 4);
                editor.apply();
                mHandler = new Handler();
                startRepeatingTask();

            }

        }
        else {

            // Stopping here triggers onDestroy, which sets BackgroundServiceDoneKey.
            sensorMan = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorMan.unregisterListener(AccListener, accelerometer);
                Log.d(TAG, "final unregisterListener: Accelorometer");
            }

            stopSelf();
        }


        Log.d(TAG, "onCreate end");

    }

    /**
     * Each sample is compared axis by axis with the stored reference; a large change starts the
     * alarm loop. The reference is then moved toward the sample and saved, and the listener
     * removes itself.
     */
    SensorEventListener AccListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            Log.d(TAG, "Accuracy:Sensor:" + sensor + "Acc= " + String.valueOf(accuracy));
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // The framework may reuse the event's values array, so the sample is copied before it
            // is read.
            mGravity = event.values.clone();
            x = mGravity[0];
            y = mGravity[1];
            z = mGravity[2];

            Log.d("BackgroundService", " x="+String.valueOf(x)+" y="+String.valueOf(y)+" z="+String.valueOf(z));

            sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            // The trigger limit is reread on each sample. Example: a limit of 3 with previous x
            // 0.2 and new x 4.0 gives |3.8| > 3, which raises the alarm.
            triggerLimit = sharedpreferences.getInt("FallDetectionTriggerLimitKey", 0);
            x_previous = sharedpreferences.getFloat("Pos_xKey", 0);
            y_previous = sharedpreferences.getFloat("Pos_yKey", 0);
            z_previous = sharedpreferences.getFloat("Pos_zKey", 0);

            // A reference of all zeros counts as not yet stored. It is seeded from this sample, so
            // the first sample never triggers.
            if (x_previous == 0.0f && y_previous == 0.0f  &&  z_previous == 0.0f) {

                x_previous = x;
                y_previous = y;
                z_previous = z;
            }

            // Exceeding the limit on any single axis is enough.
            if (StrictMath.abs(x - x_previous) > triggerLimit | StrictMath.abs(y - y_previous) > triggerLimit | StrictMath.abs(z - z_previous) > triggerLimit) {

                Log.d("BackgroundService", " !!! BURGLAR ALARM !!!");

                doAlert();

                doAlertOpenMainActivity();


                // Status 4 is the state mStatusChecker acts on; it is applied before the loop
                // starts because the first run reads it from preferences.
                editor.putInt("FallDetectioStatusKey", 4);
                editor.apply();

                // Handler() binds to the current thread's looper. Sensor callbacks registered
                // without a handler arrive on the main thread. A check that Flic status 14 started
                // in this pass already runs, so no second one is started.
                if (mHandler == null) {
                    mHandler = new Handler();
                    startRepeatingTask();
                }

            }


            // new reference position is a running average (weight 1/5 for the new value)
            x_previous = (x_previous * 4 + x) / 5;
            y_previous = (y_previous * 4 + y) / 5;
            z_previous = (z_previous * 4 + z) / 5;

            // Saved so the next round's sample is compared with this average.
            editor.putFloat("Pos_xKey", x_previous);
            editor.putFloat("Pos_yKey", y_previous);
            editor.putFloat("Pos_zKey", z_previous);
            editor.apply();



            Log.d("BackgroundService", " prev_x="+String.valueOf(x_previous)+" prev_y="+String.valueOf(y_previous)+" prev_z="+String.valueOf(z_previous));

            // Unregistering after one sample keeps each round to a single reading.
            SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sm.unregisterListener(this, accelerometer);
                Log.d(TAG, "unregisterListener: Accelorometer " + event.sensor.getType());
            }

            // The service stays running only while the countdown is 0 or below; otherwise it stops
            // after the sample.
            int restTimeSec = sharedpreferences.getInt("RestTimeSecKey", 0);
            if (restTimeSec > 0) {

                stopSelf();
            }


        }

    };

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then runs
     * a whole round again, and the intent may be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart ,Received start id " + startId + ": " + intent);

        return START_STICKY;

    }

    /**
     * Builds the foreground notification. On API 26+ it first creates a low-importance channel,
     * then posts the notification under MainActivity.NOTIFICATION_NR_BACK and promotes the service
     * with that same id. Tapping the notification opens MainActivity.
     */
    private void startForeground() {

        NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        String title = res.getString(R.string.Notif_title);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        String channelName = res.getString(R.string.Notification_channel);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists under the same id does not add a second one,
            // so calling this on every round is harmless.
            NotificationChannel chan = new NotificationChannel("channel-01", channelName, NotificationManager.IMPORTANCE_LOW);
            NM.createNotificationChannel(chan);
        }

        Notification notify=new NotificationCompat.Builder(this, "channel-01")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(res.getString(R.string.Notification_channel))
                .setContentIntent(pendingIntent).build();
        NM.notify(MainActivity.NOTIFICATION_NR_BACK, notify);
        startForeground(MainActivity.NOTIFICATION_NR_BACK, notify);
    }

    /**
     * The first run executes at once on the calling thread; later runs are posted by the runnable
     * itself, so mHandler must already exist.
     */
    void startRepeatingTask() {

        try {
            mStatusChecker.run();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopRepeatingTask() {

        try {
            // Removes only pending posts; a run already executing finishes first.
            mHandler.removeCallbacks(mStatusChecker);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run reads status and the timeout counter from preferences. Worked timeline at 5 s per
     * run: runs at 0 to 20 s vibrate, with the burglar notification on the last two; 25 s alerts
     * contact 1, 30 s contact 2, 35 s contact 3; 40 s sets status 7; 45 s sees a status other than
     * 4 and stops.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            int alarmStatus = sharedpreferences.getInt("FallDetectioStatusKey", 0);


            if (alarmStatus == 4) {

                timeoutCounter = sharedpreferences.getInt("FallDetectionTimeoutCounterKey", 0);


                // The counter is stored before the branch, so the runs above see 0,1,2... in turn.
                editor.putInt("FallDetectionTimeoutCounterKey", (timeoutCounter + 1));

                if (timeoutCounter < counterBeforeAlarm) {
                    // wait a few cycles in case the alarm was triggered by mistake

                    doAlert();

                    // The per-contact flags are cleared during the wait, so each contact is
                    // alerted once after it.
                    editor.putBoolean("FallDetectionAlarm1Key", false);
                    editor.putBoolean("FallDetectionAlarm2Key", false);
                    editor.putBoolean("FallDetectionAlarm3Key", false);


                    // With counterBeforeAlarm at 5, this fires for counter values 3 and 4, the
                    // last two warning runs.
                    if (timeoutCounter > counterBeforeAlarm - 2) {
                        Sub.addNotificationBurglar(getApplicationContext(), true);
                    }
                }


                else   {

                    // A contact with its alarm option off is skipped within the same run, so the
                    // next contact is alerted without a delay.
                    if (sharedpreferences.getBoolean("FallDetectionEnableAlarm1Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm1Key", false)) {
                        if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                            sendSMSMessage(1, 2);
                        }
                        if (sharedpreferences.getBoolean("Ena1CallKey", true)) {
                            callPhone(1);
                        }
                        editor.putBoolean("FallDetectionAlarm1Key", true);
                    } else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm2Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm2Key", false)) {

                        if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                            sendSMSMessage(2, 2);
                        }
                        if (sharedpreferences.getBoolean("Ena2CallKey", true)) {
                            callPhone(2);
                        }
                        editor.putBoolean("FallDetectionAlarm2Key", true);
                    } else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm3Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm3Key", false)) {
                        if (sharedpreferences.getBoolean("Ena3SMSKey", true)) {
                            sendSMSMessage(3, 2);
                        }
                        if (sharedpreferences.getBoolean("Ena3CallKey", true)) {
                            callPhone(3);
                        }
                        editor.putBoolean("FallDetectionAlarm3Key", true);
                    }

                    else {
                        // No contact is left: status 7 ends the loop on the next run, the counter
                        // is reset for the next alarm, and the burglar alarm count goes up by one.
                        editor.putInt("FallDetectioStatusKey", 7);

                        editor.putInt("FallDetectionTimeoutCounterKey", 0);

                        int burgAlarmCounter = sharedpreferences.getInt("BurgAlarmCounterKey", 0);
                        editor.putInt("BurgAlarmCounterKey", (burgAlarmCounter + 1));
                    }

                }

                // Applied inside the status 4 branch only; the stop branch writes nothing.
                editor.apply();
            }


            else {

                // no alarm
                stopRepeatingTask();
                // Returning skips the post below, so no further run is queued.
                return;
            }
            // Queues the next run; the loop continues only while status stays 4.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Looks up the number for contact 1, 2 or 3; any other value gives an empty number. The call
     * is placed only for numbers longer than 2 characters and only with the CALL_PHONE permission;
     * otherwise nothing happens.
     */
    protected void callPhone(Integer tel_num) {

        Intent callIntent;
        String line;
        callIntent = new Intent(Intent.ACTION_CALL);
        switch (tel_num) {
            case 1:
                line = sharedpreferences.getString("Phone1Key", "");
                break;
            case 2:
                line = sharedpreferences.getString("Phone2Key", "");
                break;
            case 3:
                line = sharedpreferences.getString("Phone3Key", "");
                break;
            default:
                line = "";
        }
        if (line.length() > 2) {
            line = "tel:" + line;
            callIntent.setData(Uri.parse(line));
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {

                startActivity(callIntent);
                Log.d("BurglarAlarmService", "PHONE CALL " + line);

            }


        }

    }

    /**
     * Vibrates once without repeating (-1). Silent mode, on by default, gives a 100 ms buzz;
     * otherwise the pattern waits 100 ms, vibrates 1000 ms and waits 100 ms.
     */
    protected void doAlert() {
        Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if (sharedpreferences.getBoolean("SilentModeKey", true)) {

            long[] pattern = {0, 100};
            v.vibrate(pattern, -1);
        }

        else {

            long[] pattern = {100, 1000 , 100};
            v.vibrate(pattern, -1);
        }

    }

    protected void doAlertOpenMainActivity() {

        // Brings MainActivity to the front; NEW_TASK is needed because the context is not an
        // activity.
        Intent startActivityIntent = new Intent(mContext, MainActivity.class);

        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(startActivityIntent);

    }

    /**
     * msg 1 builds the temperature alarm text; any other value builds the burglar text. The
     * per-contact location flag decides whether a map link is appended. A contact number outside 1
     * to 3 leaves the phone number empty, and nothing is sent.
     */
    protected void sendSMSMessage(Integer tel_num, Integer msg) {

        String phoneNo = "";
        String message = "";
        Boolean localization = false;

        switch (tel_num) {
            case 1:
                phoneNo = sharedpreferences.getString("Phone1Key", "");
                localization = sharedpreferences.getBoolean("Ena1LocKey", true);
                break;
            case 2:
                phoneNo = sharedpreferences.getString("Phone2Key", "");
                localization = sharedpreferences.getBoolean("Ena2LocKey", true);
                break;
            case 3:
                phoneNo = sharedpreferences.getString("Phone3Key", "");
                localization = sharedpreferences.getBoolean("Ena3LocKey", true);
                break;
            default:
        }

        if (msg == 1) {

            // temperature with one decimal
            DecimalFormat precision1 = new DecimalFormat("#.0");

            message = res.getString(R.string.Temp_ALARM) + "\n";

            message += res.getString(R.string.Temp_temperature) + "=";

            // Values with the Fahrenheit flag off are printed with C; with it on, which is the
            // default, they pass through MainActivity.toFah and get F.
            if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {
                message += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_act_tempKey", 0))) + "F";

            }

            else {
                message += precision1.format(sharedpreferences.getFloat("Temp_act_tempKey", 0)) + "C";
            }
            message += "\n";

            message += res.getString(R.string.Temp_limits);

            if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {
                message += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_low_limKey", 0))) + "/";
                message += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_high_limKey", 0)));
            }

            else {
                message += precision1.format(sharedpreferences.getFloat("Temp_low_limKey", 0)) + "/";
                message += precision1.format(sharedpreferences.getFloat("Temp_high_limKey", 0));
            }

        }
        else {
            message = res.getString(R.string.Burg_ALARM);
        }


        // Four decimals for coordinates: 48.1234567 becomes 48.1235.
        DecimalFormat precision4 = new DecimalFormat("#0.0000");

        // Get location
        double lati = 0.0;
        double longi = 0.0;
        if (localization) {
            try {
                // Any exception from the tracker is caught, and the coordinates stay at 0.0.
                gps = new GPSTracker(mContext);
                if (gps.canGetLocation()) {
                    lati = gps.getLatitude() ;
                    longi = gps.getLongitude();
                } else {
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();
            }
            catch (Exception e) {
                e.printStackTrace();

            }
        }

        // fall back to the last stored location
        // If either coordinate is exactly 0.0, both are replaced by the stored location, which is
        // kept as raw double bits in a long.
        if (lati == 0.0 | longi == 0.0) {

            // Stored as raw bits, so a key that was never written decodes to 0.0.
            lati = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey",0));
            longi = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey",0));


        }

        if (localization) {

            String str = res.getString(R.string.Temp_location);
            message += "\n" + str;
            message += " " + "maps.google.com/maps?q=";


            // The replacements turn a locale decimal comma into a point and a Unicode minus sign
            // into an ASCII hyphen, so the link reads as q=lat,long.
            message += precision4.format(lati).replace(",",".").replace("−", "-");
            message += ",";
            message += precision4.format(longi).replace(",",".").replace("−", "-");
        }


        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            // Numbers of 2 characters or fewer are skipped; Sub.sendSMS gets the contact index
            // along with the text.
            if (phoneNo.length() > 2) {
                Sub.sendSMS(mContext, phoneNo, message, tel_num);
                Log.d("BackgroundService", " SMS sent to: " + phoneNo + ": " + message);


            }
        }
    }


    /**
     * mode 1 sends the battery-low text and mode 2 the status text; any other mode leaves the
     * message empty. The SMS is sent here directly with SmsManager, split into parts as needed.
     */
    protected void sendSMS_2(Integer tel_num, Integer mode) {

        String destinationNo = "" ;
        String message = "";
        Boolean localization = false;

        //mode = 1 means that it is Battery Very Low SMS
        //mode = 2 means that it is Status SMS

        switch (tel_num) {
            case 1:
                destinationNo = sharedpreferences.getString("Phone1Key", "");
                localization = sharedpreferences.getBoolean("Ena1LocKey", true);
                break;
            case 2:
                destinationNo = sharedpreferences.getString("Phone2Key", "");
                localization = sharedpreferences.getBoolean("Ena2LocKey", true);
                break;
            case 3:
                destinationNo = sharedpreferences.getString("Phone3Key", "");
                localization = sharedpreferences.getBoolean("Ena3LocKey", true);
                break;

        }
        if (mode == 1) {
            message = res.getString(R.string.SMS_messageBat_text);
        }
        else if (mode == 2) {

            // only status SMS
            Log.d(TAG, "Status SMS sent");

            // The status text holds the current, minimum and maximum temperatures in the chosen
            // unit, the stored last action, the temperature alarm state with its limits, and the
            // fall detection state.
            String tempStr = "";

            DecimalFormat precision1 = new DecimalFormat("#.0");
            if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {

                tempStr = res.getString(R.string.Temp_temperature) + "=";
                tempStr += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_act_tempKey", 0))) + "F";
                tempStr += " (min=" + precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_min_tempKey", 0))) + "/";
                tempStr += "max=" + precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_max_tempKey", 0))) + ")";

            }

            else {

                tempStr = res.getString(R.string.Temp_temperature) + "=";
                tempStr += precision1.format(sharedpreferences.getFloat("Temp_act_tempKey", 0)) + "C";
                tempStr += " (min=" + precision1.format(sharedpreferences.getFloat("Temp_min_tempKey", 0)) + "/";
                tempStr += "max=" + precision1.format(sharedpreferences.getFloat("Temp_max_tempKey", 0)) + ")";

            }

            message = tempStr;

            message += "\n";

            message += sharedpreferences.getString("LastActionKey", "");





            message += "\n";

            // The limits are appended only when the temperature alarm is on.
            String label = res.getString(R.string.Temp_t_alarm) ;
            String state = res.getString(R.string.Temp_OFF);
            if (sharedpreferences.getBoolean("Temp_alarm_onKey", true)) {
                 state = res.getString(R.string.Temp_ON);
                 String limits = "(";
                precision1 = new DecimalFormat("#.0");

                if (sharedpreferences.getBoolean("Temp_unitFahKey", true)) {
                    limits += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_low_limKey", 0))) + "/";
                    limits += precision1.format(MainActivity.toFah(sharedpreferences.getFloat("Temp_high_limKey", 0))) + ")";
                }

                else {
                    limits += precision1.format(sharedpreferences.getFloat("Temp_low_limKey", 0)) + "/";
                    limits += precision1.format(sharedpreferences.getFloat("Temp_high_limKey", 0)) + ")";
                }
                state += limits;

            }
            message += label + " " + state;

            message += "\n";

            label = res.getString(R.string.Temp_b_alarm);

            state = res.getString(R.string.Temp_OFF);
            if (sharedpreferences.getBoolean("FallDetectionOnKey", true)) {
                state = res.getString(R.string.Temp_ON);
            }
            message += label + " " + state;

        }


        // Get location

        DecimalFormat precision4 = new DecimalFormat("#0.0000");

        double lati = 0.0;
        double longi = 0.0;
        // This location path has no stored fallback; without a fix the link shows 0.0000,0.0000.
        if (localization) {
            try {
                gps = new GPSTracker(mContext);
                if (gps.canGetLocation()) {
                    lati = gps.getLatitude() ;
                    longi = gps.getLongitude();
                } else {
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();
            }
            catch (Exception e) {
                e.printStackTrace();

            }
            message += "\n";
            message += "maps.google.com/maps?q=";
            message += precision4.format(lati).replace(",",".").replace("−", "-");
            message += ",";
            message += precision4.format(longi).replace(",",".").replace("−", "-");
        }




        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            if (destinationNo.length() > 2) {

                SmsManager smsMan = SmsManager.getDefault();
                // From API 22 the default manager's subscription id is read. If that throws, the
                // manager for subscription id 1 is used instead.
                if (android.os.Build.VERSION.SDK_INT >= 22) {
                    // subscription-specific SmsManager is available from API level 22


                    Log.d(TAG, "Checking SubscriptionId");
                    try {
                        int subscriptionId = smsMan.getSubscriptionId();
                        Log.d(TAG, "SubscriptionId is " + subscriptionId);

                    }
                    catch (Exception e) {
                        int subId = 1;

                        Log.d(TAG, String.valueOf(e.getMessage()));
                        Log.d(TAG, "Fixed SubscriptionId to" + String.valueOf(subId));

                        smsMan = SmsManager.getSmsManagerForSubscriptionId(subId);
                    }

                }

                Log.i("ReceiveSMS", "Send SMS length=" + String.valueOf(message.length()));

                // divideMessage splits long text into parts; the null intents mean no sent or
                // delivery reports are requested.
                smsMan.sendMultipartTextMessage(destinationNo, null, smsMan.divideMessage(message), null, null);
                Log.d("BackgroundService", " SMS to:" + destinationNo + "\n" + message);

            }
        }




    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses mContext set in onCreate; the flag tells other readers of the file that this round
        // has ended.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE).edit();
        editor.putBoolean("BackgroundServiceDoneKey", true);
        editor.apply();
        // A sample still pending when the service stops is not taken.
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(AccListener);

        Log.d(TAG, "onDestroy");
    }

}
