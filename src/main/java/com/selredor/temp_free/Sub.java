/*
 * Collects static helpers that take a Context: reading the battery temperature, posting status and
 * alarm notifications, filling in default settings, showing confirmation dialogs, sending SMS, and
 * wiring up checkboxes and menu navigation. The methods keep no fields of their own. Their common
 * state is the private preference file "temp_alarm_watchdog_SP_V1": checkPrefs fills it with
 * defaults, temperature, checkSensors and the dialog buttons write to it, and the notification and
 * checkbox helpers read it. All three notification builders register the single channel
 * "channel-01" and post under two ids, so the temperature and alarm notices replace each other
 * while the burglar notice sits beside them. Reading a key with a getter of a different type than
 * the one stored throws, so checkPrefs effectively fixes each key's type.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Has only static methods and no instance state, so callers use it through the class name and pass
 * whatever Context they hold.
 */
public final class Sub {

    //----------------------------------------

    /**
     * Check the time value again.
     * Should be called always before calling any function with KitKat compatible alarm
     * KitKat compatible alarm has no exact timing.
     * Returns true if time is same or later also than set time.
     *
     */
    protected static boolean checkStatusTime(String str){

        //For accurate using lets get the actual time again
        Calendar cal = Calendar.getInstance();
        // Hour and minute are packed as hour*100+minute so plain integer comparison orders times
        // within one day. For example, 14:05 becomes 1405 and 9:30 becomes 930. Seconds are
        // ignored, so the result turns true at the start of the stored minute.
        int actualTGi = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);

        //Prepare time value
        String timeArr[]= str.split(":");
        // Expects an hour before the first colon and minutes after it; spaces around each part are
        // trimmed and any further colon-separated parts are ignored. A string with no colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException, and
        // neither is caught here.
        int temp1 = Integer.parseInt(timeArr[0].trim()) * 100 + Integer.parseInt(timeArr[1].trim());

        // No day wrap is handled. With "12:34" the result is false until 12:34 (1234) and true
        // from then until midnight. A stored "23:50" (2350) checked at 00:05 (5) gives false.
        if (actualTGi >= temp1) {
            return true;
        }
        return false;
    }
    //---------------------------------------------------

    /**
     * To add or update small notification about temperature
     *
     */
    protected static void addNotification(Context mContext) {

        // Mode 0 is the private mode; every method here opens this same file, so a value written
        // by one helper, such as the reading stored by temperature, is what the others read.
        SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);

        Resources res = mContext.getResources();

        //Get Temperature
        float temp_atemp = prefs.getFloat("Temp_act_tempKey", 0);
        // The pattern keeps one decimal and at least two integer digits, so 5.34 prints as "05.3"
        // and 23.0 as "23.0".
        DecimalFormat df = new DecimalFormat ("#00.0");
        // The reading is stored in Celsius and converted only for display. If the unit key has not
        // been written yet, the fallback here is true, while checkPrefs stores false, so whether
        // checkPrefs has already run decides which unit appears.
        boolean unitInF = prefs.getBoolean("Temp_unitFahKey", true);
        // The conversion is applied before formatting, so rounding to one decimal happens on the
        // displayed unit's value.
        final String tempString = df.format(unitInF ? MainActivity.toFah(temp_atemp) : temp_atemp);

        // The title joins a localized label, "= ", the formatted number and a single unit letter
        // with no degree sign, giving a form such as "<label>= 21.5C".
        String tempOutString = res.getString(R.string.Temp_temperature) + "= " + tempString;
        if (unitInF) {
            tempOutString = tempOutString + "F";
        } else {
            tempOutString = tempOutString + "C";
        }

        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel for Android 8 and higher
        CharSequence channelName;
        // This method registers the channel at default importance, while the alarm and burglar
        // methods request high importance for the same channel id.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        channelName = res.getString(R.string.Notification_channel);
        final String CHANNEL_ID = "channel-01";
        // Channels exist only from Android 8; on older releases no channel is created and the
        // builder ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    importance);
            // A null sound and null audio attributes make a newly created channel silent.
            mChannel.setSound(null, null);
            // Re-creating a channel whose id already exists does not reset it. The system can at
            // most lower its importance, and only when the user has not edited the channel. So
            // whichever of the three methods creates the channel first sets its importance until a
            // lower one is requested or the channel is deleted.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)  // notification icon
                .setContentTitle(tempOutString)
                .setOngoing(true);

        // Add an action to create an instance of the notification action
        Intent mIntent = new Intent(mContext, MainActivity.class);
        // Any parent activities declared for MainActivity are placed under the MainActivity
        // intent, so Back after tapping the notification walks that chain rather than leaving the
        // app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(mIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this
        // intent and updates its extras instead of creating a new one on every refresh.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);


        // Posting under NOTIFICATION_NR_MAIN replaces whatever is showing with that id, including
        // an alarm notice from addNotification2. setOngoing keeps this notice from being swiped
        // away.
        mNotificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN, mBuilder.build());
    }

    //---------------------------------------------------

    /**
     * Show notification about the alarm
     * Note that the channel importance is IMPORTANCE_HIGH
     *
     */
    protected static void addNotification2(Context mContext, String mText) {

        Resources res = mContext.getResources();
        // Read only for the option that decides whether the RESET button is added below.
        SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);

        String theTitle = res.getString(R.string.Notif_title);

        // CREATING action (for RESET)
        Intent actionIntent = new Intent(mContext.getApplicationContext(), NotificationReceiver.class);
        // The receiver tells actions apart by the "Notif_Key" extra. Here it carries the reset
        // code; addNotificationBurglar sends the no-burglar code to the same receiver class.
        actionIntent.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_RESET);

        // A fixed request code 1 on the application context keeps a single reset PendingIntent,
        // and FLAG_UPDATE_CURRENT rewrites its extra instead of adding new ones.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Add an action to create an instance of the notification action
        Intent mIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(mIntent);
        // FLAG_ONE_SHOT makes this pending intent usable for a single send, unlike the
        // FLAG_UPDATE_CURRENT intent that addNotification builds for the same screen.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel for Android 8 and higher
        CharSequence channelName;
        // High importance allows a heads-up display on Android 8 and later, but only if the
        // channel was not already created at a lower importance. setPriority below has that role
        // on older releases.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        channelName = res.getString(R.string.Notification_channel);
        final String CHANNEL_ID = "channel-01";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    importance);
            // Same silent channel as in addNotification, and the builder sets no sound of its own
            // either.
            mChannel.setSound(null, null);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        //Noti Build
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(theTitle)
                .setContentIntent(resultPendingIntent)
                .setContentText(mText)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Add the RESET action only if enabled in preferences
        boolean tempEnableActionOption = prefs.getBoolean("EnableNotifActionKey", true);
        // The fallback true applies only while the key is missing; checkPrefs stores false, so
        // once defaults exist the RESET button appears only after the option is switched on.
        if (tempEnableActionOption) {
            //Add action
            mBuilder.addAction(R.drawable.ic_stat_name, "RESET", actionPendingIntent);
        }

        // Uses the same id as the temperature notification, so the alarm text replaces it. This
        // notice is not ongoing, and once dismissed the temperature notice stays gone until
        // addNotification posts it again.
        mNotificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN, mBuilder.build());
    }

    //---------------------------------------------------

    /**
     * Updates Burglar Alarm Notification
     * Now noti is not missable because of ONGOING
     */
    protected static void addNotificationBurglar(Context mContext, boolean sound) {

        Resources res = mContext.getResources();

        //Get info
        String tempOutString;
        // With sound true the title ends in a question mark and a localized "No" action is
        // attached further down. With false the title states the negative and the notice has no
        // button.
        if (sound) {
            tempOutString = res.getString(R.string.Temp_burgAlarm) + "?";
        } else {
            tempOutString = res.getString(R.string.Temp_burgAlarm) + " " + res.getString(R.string.No);
        }

        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel for Android 8 and higher
        CharSequence channelName;
        int importance = NotificationManager.IMPORTANCE_HIGH;
        channelName = res.getString(R.string.Notification_channel);
        // Same channel id as the other two methods, so the rule on re-creating an existing channel
        // applies here too.
        final String CHANNEL_ID = "channel-01";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    importance);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)  // notification icon
                .setContentTitle(tempOutString)
                .setContentText("")
                .setOngoing(true);

        // Add an action to create an instance of the notification action
        Intent mIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(mIntent);
        // Built as in addNotification: request code 0 with FLAG_UPDATE_CURRENT for the same
        // MainActivity stack.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        //create action
        Intent actionIntent = new Intent(mContext.getApplicationContext(), NotificationReceiver.class);
        // The same "Notif_Key" extra as the reset action, carrying a different code so the
        // receiver can tell the two apart.
        actionIntent.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_NO_BURGLAR);

        // Casting the millisecond clock to int keeps its low 32 bits and may give a negative
        // number. As a request code it yields a new PendingIntent on each call, unless two calls
        // fall in the same millisecond, instead of updating the previous one.
        int pintID = (int) System.currentTimeMillis();
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), pintID, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Add action button
        if (sound) {
            mBuilder.addAction(R.drawable.ic_stat_name, res.getString(R.string.No), actionPendingIntent);
        }

        // NOTIFICATION_NR_BURGLAR is a separate id, so this ongoing notice can show at the same
        // time as the temperature or alarm notice.
        mNotificationManager.notify(MainActivity.NOTIFICATION_NR_BURGLAR, mBuilder.build());
    }

    //---------------------------------------------------

    /**
     * Stores default values for all preferences that are not set yet
     *
     */
    protected static void checkPrefs(Context mContext) {

        // Each key is written only when absent, so stored values survive and the method can run on
        // every start. A key already present with a different type is left untouched.
        SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        // All puts go into one editor and are applied together at the end, so the new defaults
        // become visible as one batch.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Resources res = mContext.getResources();

        if (!prefs.contains("onOffKey")) {
            prefsEditor.putBoolean("onOffKey", true);
        }

        if (!prefs.contains("alarmRecFirsStartKey")) {
            prefsEditor.putBoolean("alarmRecFirsStartKey", false);
        }
        if (!prefs.contains("alarmRecFirsStart2Key")) {
            prefsEditor.putBoolean("alarmRecFirsStart2Key", false);
        }
        if (!prefs.contains("alarmRecPrevTimeKey")) {
            // Time-like counters are stored as long. SharedPreferences throws ClassCastException
            // when a key is read with a getter of another type, so readers must use getLong for
            // these.
            prefsEditor.putLong("alarmRecPrevTimeKey", 0);
        }

        if (!prefs.contains("alarmRecLifeCounterKey")) {
            prefsEditor.putLong("alarmRecLifeCounterKey", 0);
        }

        if (!prefs.contains("alarmLongestTimeDiffKey")) {
            prefsEditor.putLong("alarmLongestTimeDiffKey", 0);
        }

        if (!prefs.contains("TermsAgreedKey")) {
            prefsEditor.putBoolean("TermsAgreedKey", false);
        }

        if (!prefs.contains("EnableSend_SMS_Key")) {
            prefsEditor.putBoolean("EnableSend_SMS_Key", true);
        }

        if (!prefs.contains("EnableCallPhone_Key")) {
            prefsEditor.putBoolean("EnableCallPhone_Key", false);
        }

        if (!prefs.contains("EnableSendLocKey")) {
            prefsEditor.putBoolean("EnableSendLocKey", false);
        }

        if (!prefs.contains("EnableNotifKey")) {
            prefsEditor.putBoolean("EnableNotifKey", true);
        }
        if (!prefs.contains("EnableNotifActionKey")) {
            prefsEditor.putBoolean("EnableNotifActionKey", false);
        }

        if (!prefs.contains("EnableBatLowSMSKey")) {
            prefsEditor.putBoolean("EnableBatLowSMSKey", false);
        }

        if (!prefs.contains("BatLowAlarmKey")) {
            prefsEditor.putBoolean("BatLowAlarmKey", false);
        }
        if (!prefs.contains("BatLowLimitKey")) {
            // The battery limit starts at 10 and its counter at 0; doShowLowBatAlert later sets
            // that counter to 4.
            prefsEditor.putInt("BatLowLimitKey", 10);
        }
        if (!prefs.contains("BatLowAlarmCounterKey")) {
            prefsEditor.putInt("BatLowAlarmCounterKey", 0);
        }


        if (!prefs.contains("phoneKey")) {
            prefsEditor.putString("phoneKey", "0");
        }

        if (!prefs.contains("setTimeKey")) {
            prefsEditor.putInt("setTimeKey", 45240);
        }
        if (!prefs.contains("Status_1Key")) {
            prefsEditor.putString("Status_1Key", "");
        }
        if (!prefs.contains("Status_2Key")) {
            prefsEditor.putString("Status_2Key", "");
        }
        if (!prefs.contains("Status_3Key")) {
            prefsEditor.putString("Status_3Key", "");
        }
        if (!prefs.contains("Status_4Key")) {
            prefsEditor.putString("Status_4Key", "");
        }
        if (!prefs.contains("Status_5Key")) {
            prefsEditor.putString("Status_5Key", "");
        }


        if (!prefs.contains("DayOfMonthKey")) {
            prefsEditor.putInt("DayOfMonthKey", 1);
        }
        if (!prefs.contains("MontfOfYearKey")) {
            prefsEditor.putInt("MontfOfYearKey", 1);
        }

        if (!prefs.contains("LastActionKey")) {
            prefsEditor.putString("LastActionKey", "");
        }
        if (!prefs.contains("LastActionModeKey")) {
            prefsEditor.putString("LastActionModeKey", "");
        }

        if (!prefs.contains("LocLatiKey")) {
            // Latitude and longitude are stored as long while accuracy is a float, so each must be
            // read and written with its matching getter and putter.
            prefsEditor.putLong("LocLatiKey", 0);
        }

        if (!prefs.contains("LocLongKey")) {
            prefsEditor.putLong("LocLongKey", 0);
        }

        if (!prefs.contains("LocAccKey")) {
            prefsEditor.putFloat("LocAccKey", 0);
        }

        if (!prefs.contains("LocTimeKey")) {
            prefsEditor.putLong("LocTimeKey", 0);
        }

        if (!prefs.contains("LocGPSstatusKey")) {
            prefsEditor.putInt("LocGPSstatusKey", 0);
        }

        if (!prefs.contains("LocProviderKey")) {
            prefsEditor.putString("LocProviderKey", "");
        }

        if (!prefs.contains("AskLocCounterKey")) {
            prefsEditor.putInt("AskLocCounterKey", 0);
        }

        if (!prefs.contains("Pos_xKey")) {
            prefsEditor.putFloat("Pos_xKey", 0);
        }
        if (!prefs.contains("Pos_yKey")) {
            prefsEditor.putFloat("Pos_yKey", 0);
        }
        if (!prefs.contains("Pos_zKey")) {
            prefsEditor.putFloat("Pos_zKey", 0);
        }

        if (!prefs.contains("Pos2_xKey")) {
            prefsEditor.putFloat("Pos2_xKey", 0);
        }
        if (!prefs.contains("Pos2_yKey")) {
            prefsEditor.putFloat("Pos2_yKey", 0);
        }
        if (!prefs.contains("Pos2_zKey")) {
            prefsEditor.putFloat("Pos2_zKey", 0);
        }

        if (!prefs.contains("MinRestTimeSecKey")) {
            prefsEditor.putInt("MinRestTimeSecKey", 45240);
        }

        if (!prefs.contains("RestTimeSecKey")) {
            prefsEditor.putInt("RestTimeSecKey", 45240);
        }


        if (!prefs.contains("AlarmCounterKey")) {
            prefsEditor.putInt("AlarmCounterKey", 0);
        }

        // Availability and use flags for the sensors start false; checkSensors later rewrites them
        // from the device's sensor list and location providers.
        if (!prefs.contains("SensorAccAvail_Key")) {
            prefsEditor.putBoolean("SensorAccAvail_Key", false);
        }

        if (!prefs.contains("SensorGyroAvail_Key")) {
            prefsEditor.putBoolean("SensorGyroAvail_Key", false);
        }

        if (!prefs.contains("SensorGpsAvail_Key")) {
            prefsEditor.putBoolean("SensorGpsAvail_Key", false);
        }

        if (!prefs.contains("SensorAccUse_Key")) {
            prefsEditor.putBoolean("SensorAccUse_Key", false);
        }

        if (!prefs.contains("SensorGyroUse_Key")) {
            prefsEditor.putBoolean("SensorGyroUse_Key", false);
        }

        if (!prefs.contains("SensorGpsUse_Key")) {
            prefsEditor.putBoolean("SensorGpsUse_Key", false);
        }

        if (!prefs.contains("Spare1StringKey")) {
            prefsEditor.putString("Spare1StringKey", "");
        }

        if (!prefs.contains("Spare2StringKey")) {
            prefsEditor.putString("Spare2StringKey", "");
        }

        if (!prefs.contains("Spare1IntegerKey")) {
            prefsEditor.putInt("Spare1IntegerKey", 0);
        }

        if (!prefs.contains("Spare2IntegerKey")) {
            prefsEditor.putInt("Spare2IntegerKey", 0);
        }

        if (!prefs.contains("Spare1BooleanKey")) {
            prefsEditor.putBoolean("Spare1BooleanKey", false);
        }

        if (!prefs.contains("Spare2BooleanKey")) {
            prefsEditor.putBoolean("Spare2BooleanKey", false);
        }

        if (!prefs.contains("AirPlaneModeKey")) {
            prefsEditor.putBoolean("AirPlaneModeKey", false);
        }
        if (!prefs.contains("DoNotDisturbModeKey")) {
            prefsEditor.putBoolean("DoNotDisturbModeKey", false);
        }

        if (!prefs.contains("SilentModeKey")) {
            prefsEditor.putBoolean("SilentModeKey", false);
        }

        if (!prefs.contains("Name1Key")) {
            // Only contact 1 gets a localized name and has SMS, call and location enabled by
            // default. Contacts 2 and 3 start with "-" and every option off.
            prefsEditor.putString("Name1Key", res.getString(R.string.Contact_1));
        }
        if (!prefs.contains("Phone1Key")) {
            prefsEditor.putString("Phone1Key", "-");
        }
        if (!prefs.contains("Ena1SMSKey")) {
            prefsEditor.putBoolean("Ena1SMSKey", true);
        }
        if (!prefs.contains("Ena1CallKey")) {
            prefsEditor.putBoolean("Ena1CallKey", true);
        }
        if (!prefs.contains("Ena1LocKey")) {
            prefsEditor.putBoolean("Ena1LocKey", true);
        }
        if (!prefs.contains("Ena1BatKey")) {
            prefsEditor.putBoolean("Ena1BatKey", false);
        }
        if (!prefs.contains("Ena1SpareKey")) {
            prefsEditor.putBoolean("Ena1SpareKey", false);
        }
        if (!prefs.contains("Alarm1DelayKey")) {
            prefsEditor.putInt("Alarm1DelayKey", 0);
        }
        if (!prefs.contains("Alarm1CounterKey")) {
            prefsEditor.putInt("Alarm1CounterKey", 0);
        }


        if (!prefs.contains("Name2Key")) {
            prefsEditor.putString("Name2Key", "-");
        }
        if (!prefs.contains("Phone2Key")) {
            prefsEditor.putString("Phone2Key", "-");
        }
        if (!prefs.contains("Ena2SMSKey")) {
            prefsEditor.putBoolean("Ena2SMSKey", false);
        }
        if (!prefs.contains("Ena2CallKey")) {
            prefsEditor.putBoolean("Ena2CallKey", false);
        }
        if (!prefs.contains("Ena2LocKey")) {
            prefsEditor.putBoolean("Ena2LocKey", false);
        }
        if (!prefs.contains("Ena2BatKey")) {
            prefsEditor.putBoolean("Ena2BatKey", false);
        }
        if (!prefs.contains("Ena2SpareKey")) {
            prefsEditor.putBoolean("Ena2SpareKey", false);
        }
        if (!prefs.contains("Alarm2DelayKey")) {
            prefsEditor.putInt("Alarm2DelayKey", 0);
        }
        if (!prefs.contains("Alarm2CounterKey")) {
            prefsEditor.putInt("Alarm2CounterKey", 0);
        }


        if (!prefs.contains("Name3Key")) {
            prefsEditor.putString("Name3Key", "-");
        }
        if (!prefs.contains("Phone3Key")) {
            prefsEditor.putString("Phone3Key", "-");
        }
        if (!prefs.contains("Ena3SMSKey")) {
            prefsEditor.putBoolean("Ena3SMSKey", false);
        }
        if (!prefs.contains("Ena3CallKey")) {
            prefsEditor.putBoolean("Ena3CallKey", false);
        }
        if (!prefs.contains("Ena3LocKey")) {
            prefsEditor.putBoolean("Ena3LocKey", false);
        }
        if (!prefs.contains("Ena3BatKey")) {
            prefsEditor.putBoolean("Ena3BatKey", false);
        }
        if (!prefs.contains("Ena3SpareKey")) {
            prefsEditor.putBoolean("Ena3SpareKey", false);
        }
        if (!prefs.contains("Alarm3DelayKey")) {
            prefsEditor.putInt("Alarm3DelayKey", 0);
        }
        if (!prefs.contains("Alarm3CounterKey")) {
            prefsEditor.putInt("Alarm3CounterKey", 0);
        }

        if (!prefs.contains("PasswordKey")) {
            prefsEditor.putLong("PasswordKey", 0);
        }
        if (!prefs.contains("PasswordLockedKey")) {
            prefsEditor.putBoolean("PasswordLockedKey", false);
        }

        if (!prefs.contains("AlarmRecToggleBitKey")) {
            prefsEditor.putBoolean("AlarmRecToggleBitKey", false);
        }
        if (!prefs.contains("AlarmRecStatusKey")) {
            prefsEditor.putString("AlarmRecStatusKey", "");
        }

        if (!prefs.contains("BackgroundServiceDoneKey")) {
            prefsEditor.putBoolean("BackgroundServiceDoneKey", false);
        }

        if (!prefs.contains("FallDetectionOnKey")) {
            prefsEditor.putBoolean("FallDetectionOnKey", false);
        }

        if (!prefs.contains("FallDetectioStatusKey")) {
            // doShowBurglarAlert writes this exact key name, so any rename must be made in both
            // places.
            prefsEditor.putInt("FallDetectioStatusKey", 0);
        }

        if (!prefs.contains("FallDetectionTriggerLimitKey")) {
            prefsEditor.putInt("FallDetectionTriggerLimitKey", 5);
        }

        if (!prefs.contains("FallDetectionAnalyse1LimitKey")) {
            // Starts at 0; doShowBurglarAlert compares the number the user types against this
            // value.
            prefsEditor.putInt("FallDetectionAnalyse1LimitKey", 0);
        }

        if (!prefs.contains("FallDetectionTimeoutCounterKey")) {
            prefsEditor.putInt("FallDetectionTimeoutCounterKey", 0);
        }

        if (!prefs.contains("FallDetectionEnableAlarm1Key")) {
            prefsEditor.putBoolean("FallDetectionEnableAlarm1Key", false);
        }

        if (!prefs.contains("FallDetectionEnableAlarm2Key")) {
            prefsEditor.putBoolean("FallDetectionEnableAlarm2Key", false);
        }

        if (!prefs.contains("FallDetectionEnableAlarm3Key")) {
            prefsEditor.putBoolean("FallDetectionEnableAlarm3Key", false);
        }

        if (!prefs.contains("FallDetectionAlarm1Key")) {
            prefsEditor.putBoolean("FallDetectionAlarm1Key", false);
        }

        if (!prefs.contains("FallDetectionAlarm2Key")) {
            prefsEditor.putBoolean("FallDetectionAlarm2Key", false);
        }

        if (!prefs.contains("FallDetectionAlarm3Key")) {
            prefsEditor.putBoolean("FallDetectionAlarm3Key", false);
        }

        if (!prefs.contains("RemoteSmsOnKey")) {
            prefsEditor.putBoolean("RemoteSmsOnKey", false);
        }
        if (!prefs.contains("RemoteSms_enableReq1Key")) {
            prefsEditor.putBoolean("RemoteSms_enableReq1Key", false);
        }
        if (!prefs.contains("RemoteSms_enableReq2Key")) {
            prefsEditor.putBoolean("RemoteSms_enableReq2Key", false);
        }
        if (!prefs.contains("RemoteSms_enableReq3Key")) {
            prefsEditor.putBoolean("RemoteSms_enableReq3Key", false);
        }
        if (!prefs.contains("RemoteSms_enableReqAllKey")) {
            prefsEditor.putBoolean("RemoteSms_enableReqAllKey", false);
        }
        if (!prefs.contains("RemoteSms_req_SMS_codeKey")) {
            prefsEditor.putString("RemoteSms_req_SMS_codeKey", "");
        }
        if (!prefs.contains("RemoteSms_last_reqKey")) {
            prefsEditor.putString("RemoteSms_last_reqKey", "");
        }
        if (!prefs.contains("RemoteSms_req_counterKey")) {
            prefsEditor.putInt("RemoteSms_req_counterKey", 0);
        }
        if (!prefs.contains("RemoteSms_req_phoneNoKey")) {
            prefsEditor.putString("RemoteSms_req_phoneNoKey", "");
        }

        if (!prefs.contains("RemoteSms_enableTaOnOff1Key")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOnOff1Key", false);
        }
        if (!prefs.contains("RemoteSms_enableTaOnOff2Key")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOnOff2Key", false);
        }
        if (!prefs.contains("RemoteSms_enableTaOnOff3Key")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOnOff3Key", false);
        }
        if (!prefs.contains("RemoteSms_enableTaOnOffAllKey")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOnOffAllKey", false);
        }
        if (!prefs.contains("RemoteSms_enableTaOnKey")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOnKey", false);
        }
        if (!prefs.contains("RemoteSms_enableTaOffKey")) {
            prefsEditor.putBoolean("RemoteSms_enableTaOffKey", false);
        }
        if (!prefs.contains("RemoteSms_TaOnOff_OnCodeKey")) {
            prefsEditor.putString("RemoteSms_TaOnOff_OnCodeKey", "");
        }
        if (!prefs.contains("RemoteSms_TaOnOff_OffCodeKey")) {
            prefsEditor.putString("RemoteSms_TaOnOff_OffCodeKey", "");
        }
        if (!prefs.contains("RemoteSms_last_TaOnOffKey")) {
            prefsEditor.putString("RemoteSms_last_TaOnOffKey", "");
        }
        if (!prefs.contains("RemoteSms_TaOnOff_counterKey")) {
            prefsEditor.putInt("RemoteSms_TaOnOff_counterKey", 0);
        }

        if (!prefs.contains("RemoteSms_enableBaOnOff1Key")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOnOff1Key", false);
        }
        if (!prefs.contains("RemoteSms_enableBaOnOff2Key")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOnOff2Key", false);
        }
        if (!prefs.contains("RemoteSms_enableBaOnOff3Key")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOnOff3Key", false);
        }
        if (!prefs.contains("RemoteSms_enableBaOnOffAllKey")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOnOffAllKey", false);
        }
        if (!prefs.contains("RemoteSms_enableBaOnKey")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOnKey", false);
        }
        if (!prefs.contains("RemoteSms_enableBaOffKey")) {
            prefsEditor.putBoolean("RemoteSms_enableBaOffKey", false);
        }
        if (!prefs.contains("RemoteSms_BaOnOff_OnCodeKey")) {
            prefsEditor.putString("RemoteSms_BaOnOff_OnCodeKey", "");
        }
        if (!prefs.contains("RemoteSms_BaOnOff_OffCodeKey")) {
            prefsEditor.putString("RemoteSms_BaOnOff_OffCodeKey", "");
        }
        if (!prefs.contains("RemoteSms_last_BaOnOffKey")) {
            prefsEditor.putString("RemoteSms_last_BaOnOffKey", "");
        }
        if (!prefs.contains("RemoteSms_BaOnOff_counterKey")) {
            prefsEditor.putInt("RemoteSms_BaOnOff_counterKey", 0);
        }

        if (!prefs.contains("FlicButtonOnKey")) {
            prefsEditor.putBoolean("FlicButtonOnKey", false);
        }

        if (!prefs.contains("FlicAppInstalledKey")) {
            prefsEditor.putBoolean("FlicAppInstalledKey", false);
        }

        if (!prefs.contains("FlicButtonGrabbedKey")) {
            prefsEditor.putBoolean("FlicButtonGrabbedKey", false);
        }
        if (!prefs.contains("FlicButtonConnectedKey")) {
            prefsEditor.putBoolean("FlicButtonConnectedKey", false);
        }
        if (!prefs.contains("FlicButtonColorKey")) {
            prefsEditor.putString("FlicButtonColorKey", "");
        }
        if (!prefs.contains("FlicButtonNameKey")) {
            prefsEditor.putString("FlicButtonNameKey", "");
        }
        if (!prefs.contains("FlicButtonSingleClickKey")) {
            prefsEditor.putInt("FlicButtonSingleClickKey", 1);
        }
        if (!prefs.contains("FlicButtonDoubleClickKey")) {
            prefsEditor.putInt("FlicButtonDoubleClickKey", 2);
        }
        if (!prefs.contains("FlicButtonLongClickKey")) {
            prefsEditor.putInt("FlicButtonLongClickKey", 3);
        }
        if (!prefs.contains("FlicButton_last_clickKey")) {
            prefsEditor.putString("FlicButton_last_clickKey", "");
        }
        if (!prefs.contains("FlicButton_click_counterKey")) {
            prefsEditor.putInt("FlicButton_click_counterKey", 0);
        }

        if (!prefs.contains("FlicButton2GrabbedKey")) {
            prefsEditor.putBoolean("FlicButton2GrabbedKey", false);
        }
        if (!prefs.contains("FlicButton2ConnectedKey")) {
            prefsEditor.putBoolean("FlicButton2ConnectedKey", false);
        }
        if (!prefs.contains("FlicButton2ColorKey")) {
            prefsEditor.putString("FlicButton2ColorKey", "");
        }
        if (!prefs.contains("FlicButton2NameKey")) {
            prefsEditor.putString("FlicButton2NameKey", "");
        }
        if (!prefs.contains("FlicButton2AlarmKey")) {
            prefsEditor.putBoolean("FlicButton2AlarmKey", false);
        }
        if (!prefs.contains("FlicButton2UpClickKey")) {
            prefsEditor.putBoolean("FlicButton2UpClickKey", false);
        }
        if (!prefs.contains("FlicButton2DownClickKey")) {
            prefsEditor.putBoolean("FlicButton2DownClickKey", true);
        }
        if (!prefs.contains("FlicButton2_last_clickKey")) {
            prefsEditor.putString("FlicButton2_last_clickKey", "");
        }
        if (!prefs.contains("FlicButton2_click_counterKey")) {
            prefsEditor.putInt("FlicButton2_click_counterKey", 0);
        }
        if (!prefs.contains("FlicButton2_outdoorSoundKey")) {
            prefsEditor.putInt("FlicButton2_outdoorSoundKey", 0);
        }
        if (!prefs.contains("FlicButtonOwnSoundUriKey")) {
            prefsEditor.putString("FlicButtonOwnSoundUriKey", "");
        }

        if (!prefs.contains("Temp_alarm_onKey")) {
            prefsEditor.putBoolean("Temp_alarm_onKey", false);
        }
        if (!prefs.contains("Temp_act_tempKey")) {
            prefsEditor.putFloat("Temp_act_tempKey", 0);
        }
        if (!prefs.contains("Temp_correctionKey")) {
            prefsEditor.putFloat("Temp_correctionKey", 0);
        }

        if (!prefs.contains("Temp_min_tempKey")) {
            // The minimum starts at 999 and the maximum at -999, so the first reading in
            // temperature is below the one and above the other and sets both, together with their
            // dates.
            prefsEditor.putFloat("Temp_min_tempKey", 999);
        }
        if (!prefs.contains("Temp_max_tempKey")) {
            prefsEditor.putFloat("Temp_max_tempKey", -999);
        }

        if (!prefs.contains("Temp_high_limKey")) {
            prefsEditor.putFloat("Temp_high_limKey", 999);
        }
        if (!prefs.contains("Temp_low_limKey")) {
            prefsEditor.putFloat("Temp_low_limKey", -999);
        }

        if (!prefs.contains("Temp_maxDateKey")) {
            prefsEditor.putString("Temp_maxDateKey", "");
        }
        if (!prefs.contains("Temp_minDateKey")) {
            prefsEditor.putString("Temp_minDateKey", "");
        }
        if (!prefs.contains("Temp_highDateKey")) {
            prefsEditor.putString("Temp_highDateKey", "");
        }
        if (!prefs.contains("Temp_lowDateKey")) {
            prefsEditor.putString("Temp_lowDateKey", "");
        }
        if (!prefs.contains("Temp_unitFahKey")) {
            prefsEditor.putBoolean("Temp_unitFahKey", false);  // we use C
        }

        if (!prefs.contains("Temp_highAlarmDelayKey")) {
            prefsEditor.putBoolean("Temp_highAlarmDelayKey", false);
        }
        if (!prefs.contains("Temp_highAlarmDelayCounterKey")) {
            prefsEditor.putInt("Temp_highAlarmDelayCounterKey", 0);
        }

        if (!prefs.contains("Temp_status_timeKey")) {
            // Stored in the hour:minute form that checkStatusTime parses.
            prefsEditor.putString("Temp_status_timeKey", "12:34");
        }
        if (!prefs.contains("Temp_status_onKey")) {
            prefsEditor.putBoolean("Temp_status_onKey", false);
        }
        if (!prefs.contains("Temp_status_time_monKey")) {
            prefsEditor.putBoolean("Temp_status_time_monKey", false);
        }
        if (!prefs.contains("Temp_status_time_tueKey")) {
            prefsEditor.putBoolean("Temp_status_time_tueKey", false);
        }
        if (!prefs.contains("Temp_status_time_wedKey")) {
            prefsEditor.putBoolean("Temp_status_time_wedKey", false);
        }
        if (!prefs.contains("Temp_status_time_thuKey")) {
            prefsEditor.putBoolean("Temp_status_time_thuKey", false);
        }
        if (!prefs.contains("Temp_status_time_friKey")) {
            prefsEditor.putBoolean("Temp_status_time_friKey", false);
        }
        if (!prefs.contains("Temp_status_time_satKey")) {
            prefsEditor.putBoolean("Temp_status_time_satKey", false);
        }
        if (!prefs.contains("Temp_status_time_sunKey")) {
            prefsEditor.putBoolean("Temp_status_time_sunKey", false);
        }
        if (!prefs.contains("Temp_status_sentKey")) {
            prefsEditor.putBoolean("Temp_status_sentKey", false);
        }

        if (!prefs.contains("Burg_service_counterKey")) {
            prefsEditor.putInt("Burg_service_counterKey", 0);
        }
        if (!prefs.contains("Burg_service_counter2Key")) {
            prefsEditor.putInt("Burg_service_counter2Key", 0);
        }

        if (!prefs.contains("BurgAlarmCounterKey")) {
            prefsEditor.putInt("BurgAlarmCounterKey", 0);
        }
        if (!prefs.contains("Display_status_linesKey")) {
            prefsEditor.putBoolean("Display_status_linesKey", false);
        }

        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads right after this call already see the defaults.
        prefsEditor.apply();
    }

    //----------------------------------------

    /**
     * Checks sensorsn availability
     *
     */
    protected static void checkSensors(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // TYPE_ALL returns every sensor on the device, and both loops below scan that same list.
        SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // Both flags are reset before the scan, so each call also clears the use flag even when
        // the sensor is found.
        prefsEditor.putBoolean("SensorAccAvail_Key", false);
        prefsEditor.putBoolean("SensorAccUse_Key", false);
        // Stops at the first accelerometer. If the list has none, the false written above stays.
        for (int i3 = 0; i3 < deviceSensors.size(); i3++) {
            if (deviceSensors.get(i3).getType() == Sensor.TYPE_ACCELEROMETER) {
                prefsEditor.putBoolean("SensorAccAvail_Key", true);
                break;
            }
        }

        prefsEditor.putBoolean("SensorGyroAvail_Key", false);
        prefsEditor.putBoolean("SensorGyroUse_Key", false);
        for (int i3 = 0; i3 < deviceSensors.size(); i3++) {
            // Same scan for a gyroscope, stopping at the first match.
            if (deviceSensors.get(i3).getType() == Sensor.TYPE_GYROSCOPE) {
                prefsEditor.putBoolean("SensorGyroAvail_Key", true);
                break;
            }
        }

        //GPS
        LocationManager mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as available when either the GPS or the network provider is enabled at
        // this moment, so the flag follows the location settings rather than the hardware.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            prefsEditor.putBoolean("SensorGpsAvail_Key", true);
        } else {
            prefsEditor.putBoolean("SensorGpsAvail_Key", false);
        }
        prefsEditor.apply();

    }


    //----------------------------------------

    /**
     * Prepares and shows low battery disable alert
     * Shows toast only if display is on.
     *
     */
    // Low bat SMS alert dialog
    protected static void doShowLowBatAlert(final Context mContext) {

        // Popup for user to consider should SMS bea sent again.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(mContext);

        // Setup Dialog texts
        Resources res = mContext.getResources();
        // AlertDialog.Builder needs a Context tied to a window, such as an Activity. With an
        // application or service context, show fails.
        alert_builder.setTitle(res.getString(R.string.AppLabel));
        alert_builder.setMessage(res.getString(R.string.Bat_almost_empty_disable));

        // Click "Disable", SMS will be disabled from now on
        alert_builder.setPositiveButton(res.getString(R.string.Disable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // The screen state is read when the button is pressed, not when the dialog was
                // built.
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = false;
                // isInteractive exists from API 20; isScreenOn is the older call used on earlier
                // releases.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    if (powerManager.isInteractive()) {
                        isScreenOn = true;
                    }
                } else {
                    if (powerManager.isScreenOn()) {
                        isScreenOn = true;
                    }
                }
                //Set counter to 4 that no SMS will be sent.
                prefsEditor.putInt("BatLowAlarmCounterKey", 4);
                // Stored before the screen check, so the setting changes whether or not the toast
                // appears.
                prefsEditor.apply();
                if (isScreenOn) {
                    Toast.makeText(mContext.getApplicationContext(), res.getString(R.string.Bat_almost_empty_disabled), Toast.LENGTH_LONG).show();
                }
                // The log line is written in both screen states.
                Log.d("MainActivity:", "Low bat SMS disabled by user");
            }
        });

        // Click "Cancel"
        alert_builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Canceled.
                dialog.cancel();
            }
        });

        // show displays the dialog and returns at once. Any preference change happens later,
        // inside a button callback.
        alert_builder.show();

    }

    //----------------------------------------
    //----------------------------------------

    /**
     * Prepares and shows burglar alaram disable alert
     *
     */
    protected static void doShowBurglarAlert(final Context mContext) {

        // Popup for user to enter the code that cancels the burglar alarm.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(mContext);

        // Setup Dialog texts
        Resources res = mContext.getResources();
        alert_builder.setTitle(res.getString(R.string.Burg_ALARM) + "?");
        alert_builder.setMessage(res.getString(R.string.Burg_alarm_ask_wait_code));

        //Add EditText
        final EditText input = new EditText(mContext);
        // TYPE_CLASS_NUMBER without the signed flag gives a digits-only keyboard, so the text is
        // normally empty or a non-negative number string.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert_builder.setView(input);

        // Click "No", burglar alarm is cancelled if the entered code matches
        alert_builder.setPositiveButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                boolean result = false;
                //check values
                int enteredCode;
                try {
                    // Empty input maps to -1. Integer.valueOf throws for values above
                    // Integer.MAX_VALUE, such as "3000000000", and the catch maps that to -1 too.
                    enteredCode = (TextUtils.isEmpty(input.getText())) ? -1 : Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    enteredCode = -1; // too long for any code
                }
                // The comparison is numeric, not textual. With a stored 1234, typing "1234" or
                // "01234" matches, while "0123" parses to 123 and does not.
                int storedCode = prefs.getInt("FallDetectionAnalyse1LimitKey", 0);
                if (enteredCode == storedCode) {
                    result = true;
                }
                // On a mismatch nothing is written and the dialog closes, because a positive
                // button dismisses it; the user must open it again to retry.
                if (result) {
                    //canceled
                    prefsEditor.putInt("FallDetectioStatusKey", 5);
                    prefsEditor.putInt("FallDetectionTimeoutCounterKey", 0);
                    prefsEditor.apply();
                    Log.d("MainActivity:", "Burglar alarm disabled by user");
                }
            }
        });

        // Click "Cancel"
        alert_builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Canceled.
                dialog.cancel();
            }
        });

        alert_builder.show();

    }

    //----------------------------------------
    /**
     * Return battery temperature in celsius and stores it to sharedPrefs
     *
     */
    protected static float temperature(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Resources res = mContext.getResources();
        float temp_atemp=0;

        // Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing, so there is nothing to unregister.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius; if the extra is missing, the reading
        // becomes 0.
        int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The cast to float comes before the division, so the decimal is kept: 315 gives 31.5,
        // where integer division would give 31.
        temp_atemp = (float) temp / 10;   //it is in tenth of C's

        //add correction
        float temp_correct = prefs.getFloat("Temp_correctionKey", 0);
        // With a correction of -1.5, a raw 31.5 becomes 30.0. This corrected value is the one
        // stored, compared with the extremes and returned.
        temp_atemp = temp_atemp + temp_correct;

        //Store
        prefsEditor.putFloat("Temp_act_tempKey", temp_atemp);

        //Write "x_y measured" Status
        java.util.Date dateNow;
        // Three y letters still print the full year, because SimpleDateFormat shortens a year only
        // for exactly two. The default locale and time zone are used.
        java.text.SimpleDateFormat time_format=new SimpleDateFormat("d.MM.yyy, HH:mm");
        Calendar cal = Calendar.getInstance();
        dateNow = cal.getTime();
        String localTimeString = time_format.format(dateNow);

        // The same time string is reused for the min and max dates below, so all three agree for
        // one reading.
        prefsEditor.putString("LastActionKey", res.getString(R.string.Temp_measured) + " " + localTimeString);

        //debug
        DecimalFormat df = new DecimalFormat ("#.0");
        // Used only for the debug log. "#.0" drops the leading zero, so 0.5 logs as ".5".
        String strTemp = df.format(temp_atemp);
        Log.d("Sub.temperature", "Temp=" + strTemp);

        //min and max
        float temp_max = prefs.getFloat("Temp_max_tempKey", 0);
        // The fallback 0 applies only if checkPrefs never ran. Equal readings do not update, so
        // the stored date is the first time that extreme was reached.
        if (temp_atemp > temp_max) {
            prefsEditor.putFloat("Temp_max_tempKey", temp_atemp);
            prefsEditor.putString("Temp_maxDateKey", localTimeString);
        }
        float temp_min = prefs.getFloat("Temp_min_tempKey", 0);
        if (temp_atemp < temp_min) {
            prefsEditor.putFloat("Temp_min_tempKey", temp_atemp);
            prefsEditor.putString("Temp_minDateKey", localTimeString);
        }

        // One apply stores the reading, the status text and any new extreme together.
        prefsEditor.apply();

        return temp_atemp;

    }

    //---------------------------------------------------

    /**
     * Send SMS
     *
     */
    public static void sendSMS(Context mContext, String phoneNumber, String message, Integer contact){


        // The intents name only an action and no component, so any receiver registered for these
        // actions gets the sent and delivered results.
        String SENT = "TEMP_ALARM_WATCHDOG_SMS_SENT";
        String DELIVERED = "TEMP_ALARM_WATCHDOG_SMS_DELIVERED";

        Intent sentIntent = new Intent(SENT);
        // The receiver gets contact as a String extra, not an int; a null contact arrives as
        // "null".
        sentIntent.putExtra("extra_key", String.valueOf(contact));
        Intent deliveryIntent = new Intent(DELIVERED);
        deliveryIntent.putExtra("extra_key", String.valueOf(contact));

        // Both use request code 0 but different actions, so they are separate PendingIntents.
        // FLAG_CANCEL_CURRENT cancels the previous one of each, so an earlier message's callbacks
        // no longer fire and only the newest contact extra is delivered.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, deliveryIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        //send sms
        SmsManager mySmsManager = SmsManager.getDefault();

        // for API 22 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

            Log.d("Sub.sendSMS ", "Checking SubscriptionId");
            try {
                // getSubscriptionId can throw on some setups. The catch then switches to an
                // SmsManager bound to subscription id 1.
                Log.d("Sub.sendSMS ", "SubscriptionId is " + mySmsManager.getSubscriptionId());
            } catch (Exception e) {
                Log.d("Sub.sendSMS ", String.valueOf(e.getMessage()));

                final int fixSubId = 1;
                Log.d("Sub.sendSMS ", "Fixed SubscriptionId to" + String.valueOf(fixSubId));
                mySmsManager = mySmsManager.getSmsManagerForSubscriptionId(fixSubId);
            }
        }

        //check max length
        ArrayList<String> parts = mySmsManager.divideMessage(message);

        // divideMessage splits text that does not fit one SMS. With plain GSM characters, a
        // 200-character message gives two parts of 153 and 47, and each list below then holds two
        // entries.
        ArrayList<PendingIntent> sentPIList = new ArrayList<>();
        ArrayList<PendingIntent> deliveredPIList = new ArrayList<>();

        // The same PendingIntent fills every slot, so the receiver gets one sent and one delivered
        // broadcast per part, each with the same contact extra.
        for (int v=0; v<parts.size();v++) {
            sentPIList.add(sentPI);
            deliveredPIList.add(deliveredPI);
        }
        // Logs the text length and the part count, which makes the split visible when checking
        // multipart messages.
        Log.d("Sub", "Send SMS length="+ String.valueOf(message.length()));
        Log.d("Sub", "Send SMS parts="+ String.valueOf(parts.size()));

        //Send
        mySmsManager.sendMultipartTextMessage(phoneNumber,  null, parts, sentPIList, deliveredPIList);

    }
    //----------------------------------------

    /**
     * Shows a box's stored flag and stores each click at once, as the settings screens do.
     */
    protected static void bindCheckBox(final CheckBox box, final String key) {
        // The file is opened through the box's own context, so callers pass no Context.
        final SharedPreferences prefs = box.getContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        // setChecked does not fire the OnClickListener, so showing the stored value writes
        // nothing. A missing key shows as unchecked.
        box.setChecked(prefs.getBoolean(key, false));
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles itself before calling its click listener, so isChecked
                // already holds the new state. apply stores it without blocking the UI thread.
                prefs.edit().putBoolean(key, box.isChecked()).apply();
            }
        });
    }

    /**
     * Opens the screen of a menu_a item, for the screens that have no menu switch of their own.
     * Returns false for an id that is not in menu_a.
     */
    protected static boolean openMenuItem(Activity activity, int itemId) {
        Class<?> screen;
        // A switch on resource ids works here because R.id fields are compile-time constants in
        // the app module.
        switch (itemId) {
            case R.id.action_main: screen = MainActivity.class; break;
            case R.id.action_settings: screen = SettingsActivity.class; break;
            case R.id.action_settings3: screen = Settings_3Activity.class; break;
            case R.id.action_remoteSMS: screen = RemoteSMSActivity.class; break;
            case R.id.action_flic: screen = FlicActivity.class; break;
            case R.id.action_help: screen = HelpActivity.class; break;
            case R.id.action_terms: screen = TermsActivity.class; break;
            case R.id.action_feedback: screen = FeedbackActivity.class; break;
            // Returning false lets the caller pass the id on to its own or the default menu
            // handling.
            default: return false;
        }
        // No intent flags are set, so choosing the screen that is already open starts another copy
        // on top of the back stack.
        activity.startActivity(new Intent(activity, screen));
        return true;
    }
}
