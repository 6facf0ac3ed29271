/*
 * Shows the current temperature, the recorded minimum and maximum, and the two limits in Celsius
 * or Fahrenheit, and lets the user switch the temperature alarm and the burglar alarm on and off.
 * All state lives in one SharedPreferences file named by mypreference, under the protected keys
 * declared below, so other classes of the package can read and write the same values. onResume
 * creates a Handler and runs mStatusChecker, which reads the prefs, calls Sub.temperature, redraws
 * through refreshView and reposts itself until onPause, onStop or onDestroy removes it. The button
 * handlers confirm with a dialog, write flags and counters, and then either schedule AlarmReceiver
 * and AlarmReceiverMoni broadcasts or start and stop BurglarAlarmService, the burglar changes only
 * after a 30-second Timer. Runtime permissions are requested one at a time in a chain, and
 * onRequestPermissionsResult takes each next step.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance fields hold only view references, the on-screen countdown and two burglar-button flags.
 * Anything that must outlive the activity is written to the shared preferences instead, which is
 * why every handler reads its flags from there and not from fields.
 */
public class MainActivity extends AppCompatActivity {



    /**
     * Numeric action codes, visible to the package through protected access. The values 6 to 8 are
     * not assigned here, so a new code should take an unused value rather than repeat 0 to 5 or 9.
     */
    protected final static int FLIC_ACTION_NONE = 0;
    protected final static int FLIC_ACTION_RESET = 1;
    protected final static int FLIC_ACTION_ALARM = 2;
    protected final static int FLIC_ACTION_BARKING = 3;
    protected final static int FLIC_ACTION_SIREN = 4;
    protected final static int FLIC_ACTION_OWN_SOUND = 5;
    protected final static int FLIC_ACTION_OUTDOOR = 9;

    /**
     * Name of the single preferences file that every read and write in this class goes through. If
     * it changed, every getX call would find no stored value and return its default.
     */
    protected final static String mypreference = "temp_alarm_watchdog_SP_V1";

    /**
     * Preference keys. The string values, not the field names, are what gets stored, so renaming a
     * field is harmless but changing a string makes values saved under the old string unreachable.
     */
    protected final static String OnOff = "onOffKey";
    protected final static String MonthOfYear = "MontfOfYearKey";
    protected final static String DayOfMonth = "DayOfMonthKey";
    protected final static String Password = "PasswordKey";
    protected final static String BatLowAlarm = "BatLowAlarmKey";
    protected final static String SilentMode = "SilentModeKey";
    protected final static String Spare1Integer = "Spare1IntegerKey";
    protected final static String PasswordLocked = "PasswordLockedKey";
    protected final static String Spare1Boolean = "Spare1BooleanKey";
    protected final static String Spare1String = "Spare1StringKey";
    protected final static String FlicAppInstalled = "FlicAppInstalledKey";
    protected final static String FlicButtonConnected = "FlicButtonConnectedKey";
    protected final static String FlicButtonGrabbed = "FlicButtonGrabbedKey";
    protected final static String FlicButtonName = "FlicButtonNameKey";
    protected final static String FlicButtonColor = "FlicButtonColorKey";
    protected final static String FlicButtonSingleClick = "FlicButtonSingleClickKey";
    protected final static String FlicButtonDoubleClick = "FlicButtonDoubleClickKey";
    protected final static String FlicButtonLongClick = "FlicButtonLongClickKey";
    protected final static String FlicButtonOwnSoundUri = "FlicButtonOwnSoundUriKey";
    protected final static String FlicButtonOn = "FlicButtonOnKey";
    protected final static String FlicButton_last_click = "FlicButton_last_clickKey";
    protected final static String FlicButton_click_counter = "FlicButton_click_counterKey";
    protected final static String SetTime = "setTimeKey";
    protected final static String RestTimeSec = "RestTimeSecKey";
    protected final static String MinRestTimeSec = "MinRestTimeSecKey";
    protected final static String BatLowLimit = "BatLowLimitKey";
    protected final static String LastAction = "LastActionKey";
    protected final static String LastActionMode = "LastActionModeKey";
    protected final static String BackgroundServiceDone = "BackgroundServiceDoneKey";
    protected final static String FlicButton2Connected = "FlicButton2ConnectedKey";
    protected final static String FlicButton2Grabbed = "FlicButton2GrabbedKey";
    protected final static String FlicButton2Name = "FlicButton2NameKey";
    protected final static String FlicButton2Color = "FlicButton2ColorKey";
    protected final static String FlicButton2UpClick = "FlicButton2UpClickKey";
    protected final static String FlicButton2DownClick = "FlicButton2DownClickKey";
    protected final static String FlicButton2_last_click = "FlicButton2_last_clickKey";
    protected final static String FlicButton2_click_counter = "FlicButton2_click_counterKey";
    protected final static String Phone1 = "Phone1Key";
    protected final static String Phone2 = "Phone2Key";
    protected final static String Phone3 = "Phone3Key";
    protected final static String Name1 = "Name1Key";
    protected final static String Name2 = "Name2Key";
    protected final static String Name3 = "Name3Key";
    protected final static String Ena1SMS = "Ena1SMSKey";
    protected final static String Ena2SMS = "Ena2SMSKey";
    protected final static String Ena3SMS = "Ena3SMSKey";
    protected final static String Ena1Loc = "Ena1LocKey";
    protected final static String Ena2Loc = "Ena2LocKey";
    protected final static String Ena3Loc = "Ena3LocKey";
    protected final static String Ena1Call = "Ena1CallKey";
    protected final static String Ena2Call = "Ena2CallKey";
    protected final static String Ena3Call = "Ena3CallKey";
    protected final static String Ena1Bat = "Ena1BatKey";
    protected final static String Ena2Bat = "Ena2BatKey";
    protected final static String Ena3Bat = "Ena3BatKey";
    protected final static String Ena1Spare = "Ena1SpareKey";
    protected final static String Ena2Spare = "Ena2SpareKey";
    protected final static String Ena3Spare = "Ena3SpareKey";
    protected final static String EnableSendLoc = "EnableSendLocKey";
    protected final static String AirPlaneMode = "AirPlaneModeKey";
    protected final static String DoNotDisturbMode = "DoNotDisturbModeKey";
    protected final static String EnableSend_SMS = "EnableSend_SMS_Key";
    protected final static String EnableCallPhone = "EnableCallPhone_Key";
    protected final static String SensorAccAvail = "SensorAccAvail_Key";
    protected final static String SensorAccUse = "SensorAccUse_Key";
    protected final static String SensorGpsAvail = "SensorGpsAvail_Key";
    protected final static String SensorGpsUse = "SensorGpsUse_Key";
    protected final static String SensorGyroAvail = "SensorGyroAvail_Key";
    protected final static String SensorGyroUse = "SensorGyroUse_Key";
    protected final static String AlarmRecFirstStart = "alarmRecFirsStartKey";
    protected final static String AlarmRecFirstStart2 = "alarmRecFirsStart2Key";
    protected final static String AlarmRecLongestTimeDiff = "alarmLongestTimeDiffKey";
    protected final static String AlarmRecLifeCounter = "alarmRecLifeCounterKey";
    protected final static String Phone = "phoneKey";
    protected final static String AlarmRecPrevTime = "alarmRecPrevTimeKey";
    protected final static String AlarmCounter = "AlarmCounterKey";
    protected final static String AlarmRecToggleBit = "AlarmRecToggleBitKey";
    protected final static String AlarmRecStatus = "AlarmRecStatusKey";
    protected final static String AskLocCounter = "AskLocCounterKey";
    protected final static String Alarm1Counter = "Alarm1CounterKey";
    protected final static String Alarm2Counter = "Alarm2CounterKey";
    protected final static String Alarm3Counter = "Alarm3CounterKey";
    protected final static String LocLati = "LocLatiKey";
    protected final static String LocLong = "LocLongKey";
    protected final static String Alarm1Delay = "Alarm1DelayKey";
    protected final static String Alarm2Delay = "Alarm2DelayKey";
    protected final static String Alarm3Delay = "Alarm3DelayKey";
    protected final static String LocAcc = "LocAccKey";
    protected final static String LocTime = "LocTimeKey";
    protected final static String LocGPSstatus = "LocGPSstatusKey";
    protected final static String LocProvider = "LocProviderKey";
    protected final static String Temp_act_temp = "Temp_act_tempKey";
    protected final static String Temp_max_temp = "Temp_max_tempKey";
    protected final static String Temp_min_temp = "Temp_min_tempKey";
    protected final static String Temp_high_lim = "Temp_high_limKey";
    protected final static String Temp_low_lim = "Temp_low_limKey";
    protected final static String Temp_status_sent = "Temp_status_sentKey";
    protected final static String Temp_alarm_on = "Temp_alarm_onKey";
    protected final static String Temp_status_on = "Temp_status_onKey";
    protected final static String Temp_correction = "Temp_correctionKey";
    protected final static String Temp_unitFah = "Temp_unitFahKey";
    protected final static String Temp_status_time = "Temp_status_timeKey";
    protected final static String Temp_status_time_mon = "Temp_status_time_monKey";
    protected final static String Temp_status_time_tue = "Temp_status_time_tueKey";
    protected final static String Temp_status_time_wed = "Temp_status_time_wedKey";
    protected final static String Temp_status_time_thu = "Temp_status_time_thuKey";
    protected final static String Temp_status_time_fri = "Temp_status_time_friKey";
    protected final static String Temp_status_time_sat = "Temp_status_time_satKey";
    protected final static String Temp_status_time_sun = "Temp_status_time_sunKey";
    protected final static String Temp_minDate = "Temp_minDateKey";
    protected final static String Temp_maxDate = "Temp_maxDateKey";
    protected final static String Temp_lowDate = "Temp_lowDateKey";
    protected final static String Temp_highDate = "Temp_highDateKey";
    protected final static String Status_1 = "Status_1Key";
    protected final static String Status_2 = "Status_2Key";
    protected final static String Status_3 = "Status_3Key";
    protected final static String Status_4 = "Status_4Key";
    protected final static String Status_5 = "Status_5Key";
    protected final static String EnableNotifAction = "EnableNotifActionKey";
    protected final static String EnableBatLowSMS = "EnableBatLowSMSKey";
    protected final static String Display_status_lines = "Display_status_linesKey";
    protected final static String EnableNotif = "EnableNotifKey";
    protected final static String Temp_highAlarmDelay = "Temp_highAlarmDelayKey";
    protected final static String Temp_highAlarmDelayCounter = "Temp_highAlarmDelayCounterKey";
    protected final static String Spare2String = "Spare2StringKey";
    protected final static String Spare2Integer = "Spare2IntegerKey";
    protected final static String Spare2Boolean = "Spare2BooleanKey";
    protected final static String FlicButton2_outdoorSound = "FlicButton2_outdoorSoundKey";
    protected final static String TermsAgreed = "TermsAgreedKey";

    protected final static String RemoteSmsOn = "RemoteSmsOnKey";
    protected final static String RemoteSms_BaOnOff_OnCode = "RemoteSms_BaOnOff_OnCodeKey";
    protected final static String RemoteSms_BaOnOff_OffCode = "RemoteSms_BaOnOff_OffCodeKey";
    protected final static String RemoteSms_enableBaOnOff1 = "RemoteSms_enableBaOnOff1Key";
    protected final static String RemoteSms_enableBaOnOff2 = "RemoteSms_enableBaOnOff2Key";
    protected final static String RemoteSms_enableBaOnOff3 = "RemoteSms_enableBaOnOff3Key";
    protected final static String RemoteSms_enableBaOnOffAll = "RemoteSms_enableBaOnOffAllKey";
    protected final static String RemoteSms_last_BaOnOff = "RemoteSms_last_BaOnOffKey";
    protected final static String RemoteSms_BaOnOff_counter = "RemoteSms_BaOnOff_counterKey";
    protected final static String RemoteSms_enableBaOn = "RemoteSms_enableBaOnKey";
    protected final static String RemoteSms_enableBaOff = "RemoteSms_enableBaOffKey";
    protected final static String RemoteSms_TaOnOff_OnCode = "RemoteSms_TaOnOff_OnCodeKey";
    protected final static String RemoteSms_TaOnOff_OffCode = "RemoteSms_TaOnOff_OffCodeKey";
    protected final static String RemoteSms_enableTaOnOff1 = "RemoteSms_enableTaOnOff1Key";
    protected final static String RemoteSms_enableTaOnOff2 = "RemoteSms_enableTaOnOff2Key";
    protected final static String RemoteSms_enableTaOnOff3 = "RemoteSms_enableTaOnOff3Key";
    protected final static String RemoteSms_enableTaOnOffAll = "RemoteSms_enableTaOnOffAllKey";
    protected final static String RemoteSms_last_TaOnOff = "RemoteSms_last_TaOnOffKey";
    protected final static String RemoteSms_TaOnOff_counter = "RemoteSms_TaOnOff_counterKey";
    protected final static String RemoteSms_enableTaOn = "RemoteSms_enableTaOnKey";
    protected final static String RemoteSms_enableTaOff = "RemoteSms_enableTaOffKey";
    protected final static String RemoteSms_req_SMS_code = "RemoteSms_req_SMS_codeKey";
    protected final static String RemoteSms_enableReq1 = "RemoteSms_enableReq1Key";
    protected final static String RemoteSms_enableReq2 = "RemoteSms_enableReq2Key";
    protected final static String RemoteSms_enableReq3 = "RemoteSms_enableReq3Key";
    protected final static String RemoteSms_enableReqAll = "RemoteSms_enableReqAllKey";
    protected final static String RemoteSms_req_phoneNo = "RemoteSms_req_phoneNoKey";
    protected final static String RemoteSms_req_counter = "RemoteSms_req_counterKey";
    protected final static String RemoteSms_last_req = "RemoteSms_last_reqKey";

    /**
     * The fields from BurglarAlarmStatus through BurglarAlarmTimeoutCounter are stored under
     * strings of other wording, and BurglarAlarmDisableCode under an Analyse1Limit string. Code
     * that reads the same data must use these fields rather than new literals, or it will miss
     * values already saved.
     */
    protected final static String BurglarAlarmStatus = "FallDetectioStatusKey";
    protected final static String BurglarAlarmOn = "FallDetectionOnKey";
    protected final static String BurglarAlarmAlarm1 = "FallDetectionAlarm1Key";
    protected final static String BurglarAlarmEnableAlarm1 = "FallDetectionEnableAlarm1Key";
    protected final static String BurglarAlarmAlarm2 = "FallDetectionAlarm2Key";
    protected final static String BurglarAlarmEnableAlarm2 = "FallDetectionEnableAlarm2Key";
    protected final static String BurglarAlarmAlarm3 = "FallDetectionAlarm3Key";
    protected final static String BurglarAlarmEnableAlarm3 = "FallDetectionEnableAlarm3Key";
    protected final static String BurglarAlarmDisableCode = "FallDetectionAnalyse1LimitKey";
    protected final static String BurglarAlarmTriggerLimit = "FallDetectionTriggerLimitKey";
    protected final static String BurglarAlarmTimeoutCounter = "FallDetectionTimeoutCounterKey";
    protected final static String BurglarAlarmCounter = "BurgAlarmCounterKey";
    protected final static String Pos_x = "Pos_xKey";
    protected final static String Pos_y = "Pos_yKey";
    protected final static String Pos_z = "Pos_zKey";
    protected final static String Pos2_x = "Pos2_xKey";
    protected final static String Pos2_y = "Pos2_yKey";
    protected final static String Pos2_z = "Pos2_zKey";
    protected final static String Burg_service_counter = "Burg_service_counterKey";
    protected final static String Burg_service_counter2 = "Burg_service_counter2Key";

    /**
     * Request codes for requestPermissions and startActivityForResult. They must stay distinct,
     * because onRequestPermissionsResult dispatches on the first five and onActivityResult matches
     * REQUEST_EXIT for the terms screen.
     */
    private static final int SEND_SMS_PERMISSIONS_REQUEST = 1;
    private static final int CALL_PHONE_PERMISSIONS_REQUEST = 3;
    private static final int ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST = 10;
    private static final int WRITE_EXT_PERMISSIONS_REQUEST = 11;
    private static final int RECEIVE_SMS_PERMISSIONS_REQUEST = 20;
    private static final int REQUEST_EXIT = 999;

    /**
     * Reassigned in onCreate, onResume, onPause and on every status run, each time to the same
     * application-wide file, so all handlers share one in-memory instance. apply() updates that
     * instance at once, so a read right after a write sees the new value.
     */
    private SharedPreferences sharedpreferences;

    private Button btnMaxTemp;
    private Button btnMinTemp;
    private Button btnAlarmOnOff;
    private Button btnHighLim;
    private Button btnLowLim;
    private Button btnBurglarAlarmOnOff;
    private TextView act_temp;
    private TextView demoTxt;
    private TextView maxDate;
    private TextView maxTime;
    private TextView minDate;
    private TextView minTime;
    private TextView highDate;
    private TextView highTime;
    private TextView lowDate;
    private TextView lowTime;
    private TextView lastAction;
    private TextView alarmRecStatus;
    private TextView unit;
    private Resources res;
    /**
     * A new Handler is created in onResume just before startRepeatingTask. The status runnable
     * posts to it, so it must exist before the first run, and stopRepeatingTask removes callbacks
     * only from the instance held at that moment.
     */
    private Handler mHandler;
    /**
     * Formats with one decimal place and no minimum integer digits, so 21.34 prints as 21.3 and
     * 0.5 as .5. A locale with a decimal comma prints 21,3, which every caller turns back into
     * 21.3 with replace.
     */
    final DecimalFormat tempFormat = new DecimalFormat("##.0");

    /**
     * A local countdown. While RestTimeSec in the prefs stays the same, each status run subtracts
     * mInterval/1000 from restSeconds. lastTrueRestSeconds remembers the stored value last seen,
     * so a newly stored value restarts the countdown from that value.
     */
    private int restSeconds;
    private int trueRestSeconds = 0;
    private int lastTrueRestSeconds = 0;

    /**
     * The two delays for reposting mStatusChecker: mInterval_2 while BurglarAlarmOn is true,
     * mInterval otherwise.
     */
    private int mInterval = 60000; // 60 seconds
    private int mInterval_2 = 5000; // 5 seconds

    /**
     * Makes Sub.doShowBurglarAlert run once for each period in which BurglarAlarmStatus is 4. It
     * is set only when the screen was on, so an alert that came while the screen was off is shown
     * on a later run. It is cleared as soon as the status leaves 4.
     */
    private Boolean BurglarAlertDone = false;
    /**
     * True while a 30-second start or stop Timer from burglarAlarmOnOff is pending. refreshView
     * then paints the burglar button yellow, whatever BurglarAlarmOn says. The Timer thread clears
     * it, and the colour changes at the next refreshView.
     */
    private Boolean BurglarAlarmButtonYellow = false;

    private static BroadcastReceiver broadReceiver = new BroadReceiver();

    /**
     * One status pass: check whether the screen is on, update the countdown, read the temperature,
     * redraw, show the burglar alert once, repost itself, apply the burglar alarm limit and clear
     * the window wake flags. It runs on the main thread because mHandler is created there, which
     * is what lets it touch views.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            PowerManager pmDisp = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = false;

            // isInteractive exists from API 20 (KITKAT_WATCH), and older releases use isScreenOn
            // instead. The result only gates the burglar alert and the limit toast, so neither
            // appears while the screen is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pmDisp.isInteractive()) {
                isScreenOn = true;
            } else if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT_WATCH && pmDisp.isScreenOn()) {
                isScreenOn = true;
            }

            // The editor made here is used only by the burglar-limit branch further down.
            sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, 0);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            boolean onOff = false;
            // The contains guard means a missing OnOff key counts as off in this runnable.
            if (sharedpreferences.contains(OnOff)) {
                onOff = sharedpreferences.getBoolean(OnOff, false);
            }

            // Worked example: with 600 stored and 600 last seen, the following runs give 540, then
            // 480, and so on. If another component writes 900, the next run sets restSeconds to
            // 900 and counts down from there.
            trueRestSeconds = sharedpreferences.getInt(RestTimeSec, 0);
            if (trueRestSeconds != lastTrueRestSeconds) {
                restSeconds = trueRestSeconds;
                lastTrueRestSeconds = trueRestSeconds;
            } else {
                restSeconds = restSeconds - mInterval/1000; // counts down with mInterval increments
            }

            // While OnOff is false, the countdown is held at SetTime, overriding both branches
            // above.
            if (!onOff) {
                restSeconds = sharedpreferences.getInt(SetTime, 0);
            }

            // Called before refreshView, which reads all the temperature values from the prefs.
            // The float this call returns is not used here.
            Sub.temperature(getApplicationContext());
            refreshView();

            // Status 4 is the only value that raises the alert here. Any other value re-arms
            // BurglarAlertDone for the next time the status becomes 4.
            if(sharedpreferences.getInt(BurglarAlarmStatus, 0) == 4) {
                if(BurglarAlertDone == false && isScreenOn) {
                    Sub.doShowBurglarAlert(MainActivity.this);
                    BurglarAlertDone = true;
                }
            } else {
                BurglarAlertDone = false;
            }

            // The repost happens before the limit check below. So a run that switches the burglar
            // alarm off has already queued its successor at the 5-second delay, and only the runs
            // after it use 60 seconds. A missing BurglarAlarmOn key selects the short delay.
            if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {
                mHandler.postDelayed(mStatusChecker, mInterval_2);
            } else {
                mHandler.postDelayed(mStatusChecker, mInterval);
            }

            // After MAX_NUMBER_BURGLAR_ALARMS (10) counted alarms, the burglar alarm is switched
            // off at once, without the 30-second delay that burglarAlarmOnOff uses, and status 3
            // is stored, the same value a manual stop writes. BurglarAlarmCounter is not reset
            // here. Starting the burglar alarm from its button resets it to 0.
            if(sharedpreferences.getBoolean(BurglarAlarmOn, true)&&
                   sharedpreferences.getInt(BurglarAlarmCounter, 0) >= MAX_NUMBER_BURGLAR_ALARMS) {
                    stopService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                    BurglarAlarmButtonYellow = false;
                    editor.putBoolean(BurglarAlarmOn, false);
                    editor.putInt(BurglarAlarmStatus, 3);
                    editor.apply();
                    if(isScreenOn) {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Burg_alarm_max_number), Toast.LENGTH_LONG).show();
                    }
            }

            // Clears the wake and lock-screen flags that onCreate and onResume add. onResume runs
            // the first pass directly through startRepeatingTask, so those flags stay set only
            // until this first pass finishes.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        }
    };

    /**
     * Action strings that the receiver filters in onResume match exactly. A sender must use these
     * same strings for smsSentReceiver and smsDeliveredReceiver to receive its broadcast.
     */
    protected static final String WD_ACTION_SMS_SENT = "TEMP_ALARM_WATCHDOG_SMS_SENT";
    protected static final String WD_ACTION_SMS_DELIVERED = "TEMP_ALARM_WATCHDOG_SMS_DELIVERED";

    // Display multi status information lines
    protected static final int Display_status_lines_code = 2310;

    protected final static float LOCATION_LIMIT = 200;
    protected final static float HOME_LOCATION_LIMIT = 150;
    /**
     * 120000 ms is two minutes: the delay before the first AlarmReceiverMoni broadcast, while
     * AlarmReceiver is set for one second.
     */
    protected final static int ALARMRECEIVER_DELAY_NORMAL = 120000;  // in ms
    protected final static boolean DEMO = false;
    protected final static boolean TEST = false;

    protected final static int NOTIFICATION_NR_MAIN = 1508;
    protected final static int NOTIFICATION_NR_BACK = 1509;
    protected final static int NOTIFICATION_NR_BURGLAR = 1508;

    /**
     * Compared with BurglarAlarmCounter in mStatusChecker. Reaching the limit switches the burglar
     * alarm off.
     */
    protected final static int MAX_NUMBER_BURGLAR_ALARMS = 10;

    protected final static int NOTIF_RECEIVER_RESET = 1;
    protected final static int NOTIF_RECEIVER_NO_BURGLAR = 3;

    /**
     * Called only from onRequestPermissionsResult after CALL_PHONE is granted. On API 23 and
     * later, unless the package is already exempt from battery optimisation, it shows a dialog
     * whose OK button opens the system request screen for this package. Below API 23 it does
     * nothing.
     */
    protected void disableBatOpt() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Already exempt, so no dialog is shown.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(res.getString(R.string.BatOpt_titel));
                alertDialogBuilder.setMessage(res.getString(R.string.BatOpt_text));
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String packageName = getPackageName();

                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        // The data URI names this package in the form
                                        // package:<name>, which is what
                                        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS reads.
                                        intent.setData(Uri.parse("package:" + packageName));
                                        startActivity(intent);

                            }
                        });
                alertDialogBuilder.show();
            }
        }
    } // disableBatOpt

    /**
     * Continues the permission chain. Every answer, granted or refused, leads to the next request,
     * so one refusal does not stop the rest. Here the order is send SMS, location, write storage,
     * call phone, receive SMS, while the getPermission methods go from call phone to write storage
     * when they need no dialog. Grant results are otherwise ignored. An empty grantResults array,
     * as when a request is interrupted, takes the not-granted branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case SEND_SMS_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // found permission for send SMS
                } else {
                }
                // requestPermissions exists only from API 23, so this check passes for every
                // request that reaches here. It guards the @RequiresApi method that comes next.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    getPermissionToAccessFineLocation();
                }
                return;
            }
            case ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    getPermissionToWriteExt();
                }
                return;
            }
            case WRITE_EXT_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    getPermissionToCallPhone();
                }
                return;
            }
            case CALL_PHONE_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a CALL_PHONE grant leads to the battery-optimisation dialog. A refusal
                    // skips it and moves straight on.
                    disableBatOpt();
                } else {
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    getPermissionToReceiveSMS();
                }
                return;
            }
            case RECEIVE_SMS_PERMISSIONS_REQUEST: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // found permission for read SMS
                } else {
                }
                return;
            }
            // Codes not issued by this class go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Runs the first status pass synchronously, which posts the later passes, then records the
     * current RestTimeSec as already seen so the next pass counts down instead of restarting. Any
     * exception is printed and swallowed. If it is thrown before postDelayed inside run(), no
     * further passes are queued.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
            trueRestSeconds = sharedpreferences.getInt(RestTimeSec, 0);
            lastTrueRestSeconds = trueRestSeconds;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes pending passes from the current mHandler. It is called from onPause, onStop and
     * onDestroy, so repeated calls must be harmless. Before the first onResume mHandler is null,
     * and the resulting NullPointerException is caught.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibration patterns list off and on times in milliseconds, starting with a delay of 0, and
     * the repeat index -1 plays the pattern once. Silent mode gives a single 100 ms pulse.
     * Otherwise the pulses last 1, 1, 2 and 3 seconds with 100 ms gaps, 7300 ms in all.
     */
    protected void doAlert() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // SilentMode defaults to true, so with the key missing only the short pulse plays.
        if (sharedpreferences.getBoolean(SilentMode, true)) {
            // SilentMode
            v.vibrate(new long[]{0, 100}, -1);
        } else {
            v.vibrate(new long[]{0, 1000, 100, 1000, 100, 2000, 100, 3000}, -1);
        }
    }

    /**
     * Redraws from the prefs, reading no field except BurglarAlarmButtonYellow. Any handler can
     * therefore call it right after an apply() to show the new values. Temperatures are stored in
     * Celsius and converted only for display.
     */
    void refreshView() {
        // The unit branch below sets these four views again and also the low limit, so these first
        // settings never stay on screen.
        act_temp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_act_temp,0)).replace(",",".")));
        btnMinTemp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_min_temp,0)).replace(",",".")));
        btnMaxTemp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_max_temp,0)).replace(",",".")));
        btnHighLim.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_high_lim,0)).replace(",",".")));

        // Stamps are written as date, comma, time by the SimpleDateFormat pattern used in the
        // handlers, so split yields the date and a time that keeps its leading space. A stamp
        // without a comma, such as the empty string set_highLim and set_lowLim store, blanks both
        // views.
        String maxDateStamp = sharedpreferences.getString(Temp_maxDate, "");
        String maxDateValue = "";
        String maxTimeValue = "";
        if(maxDateStamp.contains(",")) {
            String[] parts = maxDateStamp.split(",");
            maxDateValue = parts[0];
            maxTimeValue = parts[1];
        }
        maxDate.setText(maxDateValue);
        maxTime.setText(maxTimeValue);

        String minDateStamp = sharedpreferences.getString(Temp_minDate, "");
        String minDateValue = "";
        String minTimeValue = "";
        if(minDateStamp.contains(",")) {
            String[] parts = minDateStamp.split(",");
            minDateValue = parts[0];
            minTimeValue = parts[1];
        }
        minDate.setText(minDateValue);
        minTime.setText(minTimeValue);

        String highDateStamp = sharedpreferences.getString(Temp_highDate, "");
        String highDateValue = "";
        String highTimeValue = "";
        if(highDateStamp.contains(",")) {
            String[] parts = highDateStamp.split(",");
            highDateValue = parts[0];
            highTimeValue = parts[1];
        }
        highDate.setText(highDateValue);
        highTime.setText(highTimeValue);

        String lowDateStamp = sharedpreferences.getString(Temp_lowDate, "");
        String lowDateValue = "";
        String lowTimeValue = "";
        if(lowDateStamp.contains(",")) {
            String[] parts = lowDateStamp.split(",");
            lowDateValue = parts[0];
            lowTimeValue = parts[1];
        }
        lowDate.setText(lowDateValue);
        lowTime.setText(lowTimeValue);

        // Temp_unitFah defaults to true, so with the key missing the screen shows Fahrenheit.
        // toFah rounds to whole degrees, so Fahrenheit values always end in .0: 21.3 C shows as
        // 70.0.
        if(sharedpreferences.getBoolean(Temp_unitFah, true)) {
            unit.setText("Fahrenheit");
            act_temp.setText(String.valueOf(tempFormat.format(toFah(sharedpreferences.getFloat(Temp_act_temp,0))).replace(",",".")));
            btnMinTemp.setText(String.valueOf(tempFormat.format(toFah(sharedpreferences.getFloat(Temp_min_temp,0))).replace(",",".")));
            btnMaxTemp.setText(String.valueOf(tempFormat.format(toFah(sharedpreferences.getFloat(Temp_max_temp,0))).replace(",",".")));
            btnHighLim.setText(String.valueOf(tempFormat.format(toFah(sharedpreferences.getFloat(Temp_high_lim,0))).replace(",",".")));
            btnLowLim.setText(String.valueOf(tempFormat.format(toFah(sharedpreferences.getFloat(Temp_low_lim,0))).replace(",",".")));
        } else {
            unit.setText("Celsius");
            act_temp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_act_temp,0)).replace(",",".")));
            btnMinTemp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_min_temp,0)).replace(",",".")));
            btnMaxTemp.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_max_temp,0)).replace(",",".")));
            btnHighLim.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_high_lim,0)).replace(",",".")));
            btnLowLim.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat(Temp_low_lim,0)).replace(",",".")));
        }

        btnMinTemp.setBackgroundColor(Color.LTGRAY);
        btnMaxTemp.setBackgroundColor(Color.LTGRAY);
        // Both comparisons use the stored Celsius values, whichever unit is displayed, and a
        // missing limit counts as 0. Only the limit buttons change colour; the minimum and maximum
        // buttons stay grey.
        if(sharedpreferences.getFloat(Temp_act_temp, 0) >
                sharedpreferences.getFloat(Temp_high_lim, 0)) {
            btnHighLim.setBackgroundColor(Color.YELLOW);
        } else {
            btnHighLim.setBackgroundColor(Color.LTGRAY);
        }
        if(sharedpreferences.getFloat(Temp_act_temp, 0) <
                sharedpreferences.getFloat(Temp_low_lim, 0)) {
            btnLowLim.setBackgroundColor(Color.YELLOW);
        } else {
            btnLowLim.setBackgroundColor(Color.LTGRAY);
        }

        lastAction.setText(sharedpreferences.getString(LastAction, ""));
        alarmRecStatus.setText(sharedpreferences.getString(AlarmRecStatus, ""));

        // Temp_alarm_on defaults to true, so a missing key shows the button as ON.
        if(sharedpreferences.getBoolean(Temp_alarm_on, true)) {
            btnAlarmOnOff.setBackgroundColor(Color.GREEN);
            btnAlarmOnOff.setText("ON");
        } else {
            btnAlarmOnOff.setBackgroundColor(Color.LTGRAY);
            btnAlarmOnOff.setText("OFF");
        }

        // The label follows BurglarAlarmOn, but while a 30-second change is pending the colour is
        // yellow in both states. So during a start the button reads OFF in yellow, and during a
        // stop it reads ON in yellow.
        if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {
            if(BurglarAlarmButtonYellow) {
                btnBurglarAlarmOnOff.setBackgroundColor(Color.YELLOW);
            } else {
                btnBurglarAlarmOnOff.setBackgroundColor(Color.GREEN);
            }
            btnBurglarAlarmOnOff.setText("ON");
        } else {
            if(BurglarAlarmButtonYellow) {
                btnBurglarAlarmOnOff.setBackgroundColor(Color.YELLOW);
            } else {
                btnBurglarAlarmOnOff.setBackgroundColor(Color.LTGRAY);
            }
            btnBurglarAlarmOnOff.setText("OFF");
        }
    }

    /**
     * Converts to Fahrenheit and rounds to the nearest whole degree: 21.3 gives 21.3*9/5+32 =
     * 70.34, returned as 70.0. The arithmetic is in float, and Math.round(float) returns an int,
     * which is widened back to float.
     */
    static float toFah(float celsius) {
        return Math.round(celsius * 9/5f + 32);
    }

    /**
     * Works in double, and Math.round(double) returns a long. For example 80 F gives (80-32)*5/9 =
     * 26.67, returned as 27.0. So limits entered in Fahrenheit are stored as whole Celsius
     * degrees.
     */
    static float toCel(float fahrenheit) {
        return Math.round((fahrenheit - 32d)*5/9d);
    }
    // The receivers registered at runtime from API 26, kept so that each is registered once.
    private final BroadReceiver powerReceiver = new BroadReceiver();
    /**
     * These are final instances, so the unregisterReceiver calls in onResume and onDestroy refer
     * to the same objects that were registered.
     */
    private final SMSsendBroadReceiver smsSentReceiver = new SMSsendBroadReceiver();
    private final SMSdeliveryBroadReceiver smsDeliveredReceiver = new SMSdeliveryBroadReceiver();
    /**
     * Status icons. They are shown or hidden from the Temp_status_on, RemoteSmsOn and FlicButtonOn
     * flags, once in onCreate and again in onResume.
     */
    protected ImageView imageViewClock;
    protected ImageView imageViewFlic;
    protected ImageView imageViewRemote;

    /**
     * Binds the views and, once the terms are agreed, makes sure the background broadcasts and the
     * burglar service are running. The status loop itself starts only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity","OnCreate start");

        // Turns the screen on and shows the activity over the lock screen. mStatusChecker clears
        // these flags again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // keep screen on
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_main);

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Runs before any of the preference reads below, so its effect on the stored values is
        // already in place for them.
        Sub.checkPrefs(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        res = getResources();

        Drawable overFlowIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

        myToolbar.setTitle(res.getString(R.string.AppLabel));
        myToolbar.setOverflowIcon(overFlowIcon);
        setSupportActionBar(myToolbar);

        demoTxt = findViewById(R.id.demoTxt);
        imageViewClock = findViewById(R.id.imageViewClock);
        imageViewRemote = findViewById(R.id.imageViewRemote);
        imageViewFlic = findViewById(R.id.imageViewFlic);

        act_temp = findViewById(R.id.act_temp);
        unit = findViewById(R.id.unit);
        maxDate = findViewById(R.id.maxDate);
        maxTime = findViewById(R.id.maxTime);
        minDate = findViewById(R.id.minDate);
        minTime = findViewById(R.id.minTime);
        highDate = findViewById(R.id.highDate);
        highTime = findViewById(R.id.highTime);
        lowDate = findViewById(R.id.lowDate);
        lowTime = findViewById(R.id.lowTime);

        btnMaxTemp = findViewById(R.id.btnMaxTemp);
        btnMinTemp = findViewById(R.id.btnMinTemp);
        btnHighLim = findViewById(R.id.btnHighLimit);
        btnLowLim = findViewById(R.id.btnLowLimit);
        btnAlarmOnOff = findViewById(R.id.btnAlarmOnOff);
        btnBurglarAlarmOnOff = findViewById(R.id.btnBurglarAlarmOnOff);

        lastAction = findViewById(R.id.lastAction);
        alarmRecStatus = findViewById(R.id.alarmRecStatus);

        demoTxt.setVisibility(View.GONE);

        // enable status lines
        if (sharedpreferences.getBoolean(Display_status_lines, true)) {
            lastAction.setVisibility(View.VISIBLE);
            alarmRecStatus.setVisibility(View.VISIBLE);
        } else { // disable status lines
            lastAction.setVisibility(View.GONE);
            alarmRecStatus.setVisibility(View.GONE);
        }

        // BatLowAlarm defaults to true, so with the key missing the low-battery alert is shown on
        // every creation.
        if (sharedpreferences.getBoolean(BatLowAlarm, true)) {
            Sub.doShowLowBatAlert(this);
        }

        // While TermsAgreed is false or missing, the terms screen is started for a result and
        // nothing is scheduled. onActivityResult closes this activity if that screen returns
        // RESULT_OK.
        if(!sharedpreferences.getBoolean(TermsAgreed, false)) {
            Intent nextAct = new Intent(this, TermsActivity.class);
            startActivityForResult(nextAct, REQUEST_EXIT);
        } else {
            // OnOff defaults to true here, so a missing key schedules the broadcasts.
            if(sharedpreferences.getBoolean(OnOff, true)) {
                {
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this
                    // lookup tells whether one was made earlier without creating one. Both blocks
                    // use request code 0, but the intents name different receiver classes, so
                    // their PendingIntents are separate.
                    Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    // alarm is set only if it's not already set
                    boolean alarmRunning = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                            PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmRunning) {
                        // FLAG_CANCEL_CURRENT discards any older matching PendingIntent before
                        // making a new one. ELAPSED_REALTIME_WAKEUP counts time since boot,
                        // including sleep, and wakes the device, and set() schedules one broadcast
                        // only.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        long ti = SystemClock.elapsedRealtime() + 1000;  // in ms from now
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                        // BackgroundServiceDone is written only when this block actually schedules
                        // the first broadcast.
                        editor.putBoolean(BackgroundServiceDone, true);
                        editor.apply();
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_AlarmRec_started), Toast.LENGTH_LONG).show();
                    }
                }

                {
                    // Same check for the second receiver, which first fires after
                    // ALARMRECEIVER_DELAY_NORMAL instead of one second.
                    Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                    // alarm is set only if it's not already set
                    boolean alarmRunning = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                            PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmRunning) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        long ti = SystemClock.elapsedRealtime() + ALARMRECEIVER_DELAY_NORMAL;  // in ms from now
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                    }
                }

                // Reset on every creation with OnOff on. onPause also writes 0.
                editor.putInt(AskLocCounter, 0);
                editor.apply();
            }if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {

                // Still inside the terms-agreed branch, but independent of OnOff. From API 26 a
                // service started this way must be started as a foreground service, and the
                // platform then expects it to call startForeground shortly after.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, BurglarAlarmService.class));
                } else {
                    startService(new Intent(this, BurglarAlarmService.class));
                }
            }
        }

        if (sharedpreferences.getBoolean(Temp_status_on, true)) {
            imageViewClock.setVisibility(View.VISIBLE);
        } else {
            imageViewClock.setVisibility(View.GONE);
        }

        if (sharedpreferences.getBoolean(RemoteSmsOn, true)) {
            imageViewRemote.setVisibility(View.VISIBLE);
        } else {
            imageViewRemote.setVisibility(View.GONE);
        }

        // The icon appears when FlicButtonOn is true and at least one of the two connected flags
        // is true. All three default to true.
        if (sharedpreferences.getBoolean(FlicButtonOn, true) &&
                (sharedpreferences.getBoolean(FlicButtonConnected, true) ||
                        sharedpreferences.getBoolean(FlicButton2Connected, true))) {
            imageViewFlic.setVisibility(View.VISIBLE);
        } else {
            imageViewFlic.setVisibility(View.GONE);
        }
        // check permissions only if it has been already asked for the terms activity
        if(sharedpreferences.getBoolean(TermsAgreed, true)) {

            // needPermission only decides whether the chain starts. getPermissionToSendSMS and the
            // methods after it check each permission again themselves.
            Boolean needPermission = false;

            // check permission to Send SMS
            if (sharedpreferences.getBoolean(Ena1SMS, true) ||
                    sharedpreferences.getBoolean(Ena2SMS, true) ||
                    sharedpreferences.getBoolean(Ena3SMS, true)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                } else {
                    // found permission for send SMS
                }
            }

            // check permission to check location
            if (sharedpreferences.getBoolean(Ena1Loc, true) ||
                    sharedpreferences.getBoolean(Ena2Loc, true) ||
                    sharedpreferences.getBoolean(Ena3Loc, true)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                } else {
                    // found permission for accessing fine location
                }
            }

            // check permission for call phone
            if (sharedpreferences.getBoolean(Ena1Call, true) ||
                    sharedpreferences.getBoolean(Ena2Call, true) ||
                    sharedpreferences.getBoolean(Ena3Call, true)) {
                // CALL_PHONE counts as missing only while BurglarAlarmOn is also true. Once the
                // chain runs, getPermissionToCallPhone checks just the Ena...Call flags.
                if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        needPermission = true;
                    } else {
                        // found permission for call phone
                    }
                }
            }

            // The chain uses calls that exist from API 23. On older releases it is skipped, since
            // permissions there are granted at install.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (needPermission) {
                    getPermissionToSendSMS();
                }
            }
        }
    }

    /**
     * These three take a View, the signature a layout onClick handler needs. Each one only shows a
     * string resource as a long toast.
     */
    public void toastFlic(View view){
        res = getResources();

        String message = res.getString(R.string.Temp_toast_flic);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void toastRemote(View view){
        res = getResources();

        String message = res.getString(R.string.Temp_toast_remote);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void toastClock(View view){
        res = getResources();

        String message = res.getString(R.string.Temp_toast_clock);

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Switches Temp_alarm_on after confirmation. Turning it off clears OnOff only when the burglar
     * alarm and Temp_status_on are also off. Turning it on always sets OnOff and resets the alarm
     * counters.
     */
    public void alarmOnOff(View view) {
        if(sharedpreferences.getBoolean(Temp_alarm_on, true)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(res.getString(R.string.Watchdog_off));
            alertDialogBuilder.setMessage("");
            alertDialogBuilder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    res = getResources();
                    editor.putBoolean(Temp_alarm_on, false);
                    // Puts the stored countdown back to SetTime.
                    editor.putInt(RestTimeSec, sharedpreferences.getInt(SetTime, 0));

                    Calendar c = Calendar.getInstance();
                    // The pattern gives the day, a two-digit month, the full year (three y letters
                    // still print every digit), a comma and a space, then 24-hour time.
                    // refreshView splits stamps of this form at the comma.
                    SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String formattedDate = df.format(c.getTime());

                    // The stored text has a space before the time and the view text does not.
                    // refreshView at the end replaces the view with the stored text.
                    editor.putString(AlarmRecStatus, (res.getString(R.string.Watchdog_stopped) + " " + formattedDate));
                    alarmRecStatus.setText((res.getString(R.string.Watchdog_stopped)+ formattedDate));

                    // apply() updates the in-memory values at once, so the reads just below
                    // already see Temp_alarm_on as false.
                    editor.apply();
                    if(!sharedpreferences.getBoolean(BurglarAlarmOn, true)&&
                            !sharedpreferences.getBoolean(Temp_status_on, true)) {
                        editor.putBoolean(OnOff, false);
                        editor.apply();
                    }

                    refreshView();
                }
            });
            alertDialogBuilder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    refreshView();
                }
            });
            alertDialogBuilder.show();
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(res.getString(R.string.Watchdog_on));
            alertDialogBuilder.setMessage("");
            alertDialogBuilder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    res = getResources();
                    // OnOff is set unconditionally here, the opposite of the conditional clear in
                    // the off branch.
                    editor.putBoolean(OnOff, true);
                    editor.putBoolean(Temp_alarm_on, true);
                    // The broadcasts are scheduled only when neither of the other two features is
                    // on. Flags 0 return an existing matching PendingIntent if there is one, and
                    // set() with an equal PendingIntent replaces its earlier alarm.
                    if(!sharedpreferences.getBoolean(BurglarAlarmOn, true)&&
                            !sharedpreferences.getBoolean(Temp_status_on, true)) {

                        {
                            Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            long ti = SystemClock.elapsedRealtime() + 1000;  // in ms from now
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                        }

                        {
                            Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            long ti = SystemClock.elapsedRealtime() + ALARMRECEIVER_DELAY_NORMAL;  // in ms from now
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                        }
                    }

                    // These two keys are written as long 0, so any reader has to use getLong for
                    // them.
                    editor.putLong(LocLati, 0);
                    editor.putLong(LocLong, 0);

                    // Resets the first-start flag, the countdown, every alarm counter, the toggle
                    // bit and the high-alarm delay counter, so a new watch starts from zero.
                    editor.putBoolean(AlarmRecFirstStart2, false);
                    editor.putInt(RestTimeSec, sharedpreferences.getInt(SetTime, 0));
                    editor.putInt(AlarmCounter, 0);
                    editor.putInt(Alarm1Counter, 0);
                    editor.putInt(Alarm2Counter, 0);
                    editor.putInt(Alarm3Counter, 0);
                    editor.putBoolean(AlarmRecToggleBit, false);
                    editor.putBoolean(BackgroundServiceDone, true);
                    editor.putInt(Temp_highAlarmDelayCounter, 0);

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String formattedDate = df.format(c.getTime());

                    editor.putString(AlarmRecStatus, (res.getString(R.string.Watchdog_started) + " " + formattedDate));
                    alarmRecStatus.setText((res.getString(R.string.Watchdog_started) + formattedDate));

                    editor.apply();

                    // Starts the burglar service again when its flag is on. Starting a service
                    // that is already running only delivers another start command to it.
                    if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                        } else {
                            startService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                        }
                    }

                    refreshView();
                }
            });
            alertDialogBuilder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    refreshView();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * After confirmation, stores the value returned by Sub.temperature as the new maximum, stamped
     * with the current time. refreshView treats the stored value as Celsius. Cancel changes
     * nothing.
     */
    public void reset_max(View view) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.Temp_resetMax));
        alertDialogBuilder.setPositiveButton(res.getString(R.string.Ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                SharedPreferences.Editor editor = getSharedPreferences(mypreference, 0).edit();
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String formattedDate = df.format(c.getTime());
                // The reading is taken when OK is pressed, not when the dialog opens.
                editor.putFloat(Temp_max_temp, Sub.temperature(getApplicationContext()));
                editor.putString(Temp_maxDate, formattedDate);
                editor.apply();
                refreshView();
            }
        });

        alertDialogBuilder.setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Same as reset_max, but for Temp_min_temp and Temp_minDate.
     */
    public void reset_min(View view) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.Temp_resetMin));
        alertDialogBuilder.setPositiveButton(res.getString(R.string.Ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                SharedPreferences.Editor editor = getSharedPreferences(mypreference, 0).edit();
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String formattedDate = df.format(c.getTime());
                editor.putFloat(Temp_min_temp, Sub.temperature(getApplicationContext()));
                editor.putString(Temp_minDate, formattedDate);
                editor.apply();
                refreshView();
            }
        });

        alertDialogBuilder.setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Edits the high limit in the unit on display and stores it in Celsius. The field is prefilled
     * with String.valueOf, so it shows text such as 27.0, or the rounded Fahrenheit value when
     * Fahrenheit is selected.
     */
    public void set_highLim(View view) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.Temp_setHighLim));

        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        alertDialogBuilder.setView(input);
        SharedPreferences sharedPref = getSharedPreferences(mypreference, 0);
        input.setText("");
        // Temp_unitFah must be read with the same default in the prefill and in the OK handler, or
        // the value entered would be converted in the wrong direction.
        if(sharedPref.getBoolean(Temp_unitFah, true)) {
            input.append(String.valueOf(toFah(sharedPref.getFloat(Temp_high_lim, 0))));
        } else {
            input.append(String.valueOf(sharedPref.getFloat(Temp_high_lim, 0)));
        }

        alertDialogBuilder.setPositiveButton(res.getString(R.string.Ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                SharedPreferences sharedPref = getSharedPreferences(mypreference, 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                float new_temp;
                try {
                    // Float.valueOf uses '.' as the decimal separator whatever the locale, and it
                    // accepts a leading sign, so negative limits are allowed.
                    new_temp = Float.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    return; // an empty or incomplete number stores nothing
                }
                // Shows the typed value at once. refreshView below then redraws it from the
                // stored, converted value.
                btnHighLim.setText(String.valueOf(tempFormat.format(new_temp).replace(",",".")));
                // Entered in Fahrenheit, the value goes through toCel and is stored in whole
                // Celsius degrees, for example 80 becomes 27.0.
                if(sharedPref.getBoolean(Temp_unitFah, true)) {
                    editor.putFloat(Temp_high_lim, toCel(new_temp));
                } else {
                    editor.putFloat(Temp_high_lim, new_temp);
                }
                // Clearing the stamp blanks the high date and time on screen until another writer
                // stores a new one.
                editor.putString(Temp_highDate, "");
                editor.apply();
                refreshView();
            }
        });

        alertDialogBuilder.setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Same as set_highLim, but for Temp_low_lim and Temp_lowDate, with the same rounding: 33 F is
     * stored as 1.0 C.
     */
    public void set_lowLim(View view) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.Temp_setLowLim));

        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        alertDialogBuilder.setView(input);
        SharedPreferences sharedPref = getSharedPreferences(mypreference, 0);

        input.setText("");
        if(sharedPref.getBoolean(Temp_unitFah, true)) {
            input.append(String.valueOf(toFah(sharedPref.getFloat(Temp_low_lim, 0))));
        } else {
            input.append(String.valueOf(sharedPref.getFloat(Temp_low_lim, 0)));
        }

        alertDialogBuilder.setPositiveButton(res.getString(R.string.Ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                SharedPreferences sharedPref = getSharedPreferences(mypreference, 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                float new_temp;
                try {
                    new_temp = Float.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    return; // an empty or incomplete number stores nothing
                }
                btnLowLim.setText(String.valueOf(tempFormat.format(new_temp).replace(",",".")));
                if(sharedPref.getBoolean(Temp_unitFah, true)) {
                    editor.putFloat(Temp_low_lim, toCel(new_temp));
                } else {
                    editor.putFloat(Temp_low_lim, new_temp);
                }
                editor.putString(Temp_lowDate, "");
                editor.apply();
                refreshView();
            }
        });

        alertDialogBuilder.setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Starts or stops the burglar alarm after confirmation. In both directions the real state
     * changes only 30 seconds later, on a java.util.Timer thread, while BurglarAlarmButtonYellow
     * keeps the button yellow. Each confirmation creates its own Timer, and nothing here cancels
     * one, so a second confirmation within 30 seconds adds another scheduled change.
     */
    public void burglarAlarmOnOff(View view) {
        if(!sharedpreferences.getBoolean(BurglarAlarmOn, true)) {
            // Refuses to start when BurglarAlarmTriggerLimit is above 10, unless FlicButtonOn and
            // FlicButton2Connected are both true; both default to true. If that check passes,
            // starting still requires a stored BurglarAlarmDisableCode above 0.
            if( sharedpreferences.getInt(BurglarAlarmTriggerLimit, 0) > 10 &&
                    (!sharedpreferences.getBoolean(FlicButtonOn, true) ||
                        !sharedpreferences.getBoolean(FlicButton2Connected, true) )) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.Temp_burglarAlarmNoAlarm), Toast.LENGTH_LONG).show();
            } else if(sharedpreferences.getInt(BurglarAlarmDisableCode, 0) > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setTitle(res.getString(R.string.Temp_burglarAlarmOn)+ "?");
                alertDialogBuilder.setMessage("");
                alertDialogBuilder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();

                        Toast.makeText(getApplicationContext(), res.getString(R.string.Temp_burglarAlarmStarting), Toast.LENGTH_LONG).show();
                        Log.d("MainActivity: ", "Burglar alarm start");
                        // Writes the armed state before the delay: all three alarms enabled,
                        // status 1, counter cleared and stored positions zeroed. BurglarAlarmOn
                        // itself is written only when the timer fires.
                        editor.putBoolean(BurglarAlarmEnableAlarm1, true);
                        editor.putBoolean(BurglarAlarmEnableAlarm2, true);
                        editor.putBoolean(BurglarAlarmEnableAlarm3, true);
                        editor.putBoolean(OnOff, true);
                        editor.putInt(BurglarAlarmStatus, 1);
                        editor.putInt(BurglarAlarmCounter, 0);
                        editor.putFloat(Pos_x, 0);
                        editor.putFloat(Pos_y, 0);
                        editor.putFloat(Pos_z, 0);
                        editor.apply();

                        // Set before the Timer is scheduled, so the refreshView at the end of this
                        // click already paints the button yellow.
                        BurglarAlarmButtonYellow = true;
                        // The task runs on the Timer's own thread, so it touches only prefs,
                        // services and alarms and no views. The next refreshView shows the result.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    startForegroundService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                                } else {
                                    startService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                                }
                                BurglarAlarmButtonYellow = false;
                                // This is the editor created when the dialog was confirmed. The
                                // applies in onClick already flushed its earlier puts, the
                                // AlarmRecStatus included.
                                editor.putBoolean(BurglarAlarmOn, true);
                                editor.apply();
                                // Read after the apply above, so the values seen are those current
                                // at the end of the 30 seconds, not when OK was pressed.
                                if(!sharedpreferences.getBoolean(Temp_status_on, true)&&
                                        !sharedpreferences.getBoolean(Temp_alarm_on, true)) {

                                    {
                                        Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        long ti = SystemClock.elapsedRealtime() + 1000;  // in ms from now
                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                                    }

                                    {
                                        Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        long ti = SystemClock.elapsedRealtime() + ALARMRECEIVER_DELAY_NORMAL;  // in ms from now
                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ti, pendingIntent);
                                    }
                                }
                            }
                        }, 30000);


                        // The status stamp is stored immediately, not after the delay.
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String formattedDate = df.format(c.getTime());

                        editor.putString(AlarmRecStatus, (res.getString(R.string.BurgAlarm_started) + " " + formattedDate));
                        editor.apply();
                        alarmRecStatus.setText((res.getString(R.string.BurgAlarm_started) + formattedDate));
                        // refreshView on the next line paints over this green, because the yellow
                        // flag is still set.
                        btnBurglarAlarmOnOff.setBackgroundColor(Color.GREEN);

                        refreshView();
                    }
                });
                alertDialogBuilder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshView();
                    }
                });
                alertDialogBuilder.show();
            } else {
                // Shown when no disable code above 0 is stored, so the alarm cannot start.
                Toast.makeText(getApplicationContext(), res.getString(R.string.Temp_burglarAlarmNoCode), Toast.LENGTH_LONG).show();
           }
        } else {
            // Stops after the same 30-second delay. The stop message is stored and shown
            // immediately.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(res.getString(R.string.Temp_burglarAlarmOff) + "?");
            alertDialogBuilder.setMessage("");
            alertDialogBuilder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    res = getResources();
                    // Set before the Timer so that the refreshView at the end of this click shows
                    // yellow.
                    BurglarAlarmButtonYellow = true;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // Called even if the service has already stopped. Status 3 is the same
                            // value that mStatusChecker writes when the limit is reached.
                            stopService(new Intent(getApplicationContext(), BurglarAlarmService.class));
                            BurglarAlarmButtonYellow = false;
                            editor.putBoolean(BurglarAlarmOn, false);
                            editor.putInt(BurglarAlarmStatus, 3);
                            editor.apply();
                            // Clears OnOff under the same rule as alarmOnOff: only when both
                            // temperature features are also off.
                            if (!sharedpreferences.getBoolean(Temp_alarm_on, true) &&
                                    !sharedpreferences.getBoolean(Temp_status_on, true)) {
                                editor.putBoolean(OnOff, false);
                                editor.apply();
                            }
                        }
                    }, 30000);

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String formattedDate = df.format(c.getTime());

                    editor.putString(AlarmRecStatus, (res.getString(R.string.BurgAlarm_stopped) + " " + formattedDate));
                    editor.apply();
                    alarmRecStatus.setText((res.getString(R.string.BurgAlarm_stopped)+ formattedDate));
                    // The " 30sec" suffix tells the user about the delay before the alarm actually
                    // stops.
                    Toast.makeText(getApplicationContext(), (res.getString(R.string.Temp_burglarAlarmOff)+" 30sec"), Toast.LENGTH_LONG).show();
                    Log.d("MainActivity: ", "Burglar alarm off");
                    // Painted over by refreshView right after, which shows yellow until the Timer
                    // clears the flag.
                    btnBurglarAlarmOnOff.setBackgroundColor(Color.LTGRAY);
                    refreshView();
                }
            });
            alertDialogBuilder.setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    refreshView();
                }
            });
            alertDialogBuilder.show();
        }

    }

    /**
     * First step of the chain. When the permission is missing and the system says a rationale
     * should be shown, only a toast appears and no request is made, so the chain ends there until
     * the next onCreate or onResume. When the permission is already granted, or no Ena...SMS flag
     * is set, it moves straight on to location.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToSendSMS()   {
        if(sharedpreferences.getBoolean(Ena1SMS, true) ||
                sharedpreferences.getBoolean(Ena2SMS, true) ||
                sharedpreferences.getBoolean(Ena3SMS, true)) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    // No requestPermissions call is made in this branch, so
                    // onRequestPermissionsResult is not called and the later steps are not reached
                    // this time.
                    Toast.makeText(this, res.getString(R.string.Enable_to_send_SMS_missing_in_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed
                    // Request the permission.
                    requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                            SEND_SMS_PERMISSIONS_REQUEST);
                }
            } else {
                // found permission for send SMS
                // Request the next permission.
                getPermissionToAccessFineLocation();
            }
        } else {
            // don't need to send SMS
            getPermissionToAccessFineLocation();
       }
    }

    /**
     * Second step. It works like the first, keyed on the three Ena...Loc flags, and then hands
     * over to the call phone step.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToAccessFineLocation()   {
        if(sharedpreferences.getBoolean(Ena1Loc, true) ||
                sharedpreferences.getBoolean(Ena2Loc, true) ||
                sharedpreferences.getBoolean(Ena3Loc, true)) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this,
                            res.getString(R.string.Enable_to_send_Location_missing_in_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed
                    // Request the permission.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
                }
            } else {
                // found permission for fine location
                // Request the next permission.
                getPermissionToCallPhone();
            }
        } else {
            // don't need to find location
            getPermissionToCallPhone();
        }
    }

    /**
     * Checks only the Ena...Call flags, not BurglarAlarmOn, so it can request CALL_PHONE even when
     * onCreate did not count that permission as missing. Next comes write storage.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToCallPhone()   {
        if(sharedpreferences.getBoolean(Ena1Call, true) ||
                sharedpreferences.getBoolean(Ena2Call, true) ||
                sharedpreferences.getBoolean(Ena3Call, true)) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    Toast.makeText(this, res.getString(R.string.Enable_to_call_phone_missing_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed
                    // Request the permission.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            CALL_PHONE_PERMISSIONS_REQUEST);
                }
            } else {
                // found permission already, Request the next permission
                getPermissionToWriteExt();
            }
        } else {
            // don't need to call phone, Request the next permission
            getPermissionToWriteExt();
        }
    }

    /**
     * Requested whatever the flags say. When already granted it moves on to receive SMS. After a
     * dialog answer, onRequestPermissionsResult goes to call phone instead, which may come back
     * here before reaching receive SMS.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToWriteExt()   {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, res.getString(R.string.Enable_to_write_ext_missing_in_permission),
                        Toast.LENGTH_SHORT).show();
            } else {
                // No explanation needed
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXT_PERMISSIONS_REQUEST);
            }
        } else {
            // found permission already, Request the next permission
            getPermissionToReceiveSMS();
        }
    }

    /**
     * Last step, with nothing after it. The rationale toast reuses the send-SMS text.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void getPermissionToReceiveSMS()   {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
                Toast.makeText(this, res.getString(R.string.Enable_to_send_SMS_missing_in_permission),
                        Toast.LENGTH_SHORT).show();
            } else {
                // No explanation needed
                requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},
                        RECEIVE_SMS_PERMISSIONS_REQUEST);
            }
        } else {
           // found permission already, nothing to do
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reapplies everything a settings screen may have changed, restarts the status loop on a new
     * Handler and, from API 26, registers the three receivers at runtime.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivity","OnResume start");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // keep the screen on
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Called before the prefs are read, so refreshView shows values written in this pass.
        Sub.temperature(this);

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, 0);

        demoTxt.setVisibility(View.GONE);

        lastAction.setText(sharedpreferences.getString(LastAction, ""));
        // Seeds the countdown from the prefs. startRepeatingTask then marks this value as already
        // seen.
        restSeconds = sharedpreferences.getInt(RestTimeSec, 0);

        refreshView();

        // check permissions only if it has been already asked for the terms activity
        if(sharedpreferences.getBoolean(TermsAgreed, true)) {

            // Same check as in onCreate, so permissions granted or removed in system settings are
            // noticed on return.
            Boolean needPermission = false;

            // check permission to Send SMS
            if (sharedpreferences.getBoolean(Ena1SMS, true) ||
                    sharedpreferences.getBoolean(Ena2SMS, true) ||
                    sharedpreferences.getBoolean(Ena3SMS, true)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                } else {
                    // found permission
                }
            }

            // check permission to check location
            if (sharedpreferences.getBoolean(Ena1Loc, true) ||
                    sharedpreferences.getBoolean(Ena2Loc, true) ||
                    sharedpreferences.getBoolean(Ena3Loc, true)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                } else {
                    // found permission for accessing fine location
                }
            }

            // check permission for call phone
            if (sharedpreferences.getBoolean(Ena1Call, true) ||
                    sharedpreferences.getBoolean(Ena2Call, true) ||
                    sharedpreferences.getBoolean(Ena3Call, true)) {
                if(sharedpreferences.getBoolean(BurglarAlarmOn, true)) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        needPermission = true;
                    } else {
                        // found permission for call phone
                    }
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (needPermission) {
                    getPermissionToSendSMS();
                }
            }
        }

        // need to check again, the settings may have changed
        if(sharedpreferences.getBoolean(Temp_status_on, true)) {
            imageViewClock.setVisibility(View.VISIBLE);
        } else {
            imageViewClock.setVisibility(View.GONE);
        }
        if(sharedpreferences.getBoolean(RemoteSmsOn, true)) {
            imageViewRemote.setVisibility(View.VISIBLE);
        } else {
            imageViewRemote.setVisibility(View.GONE);
        }
        if (sharedpreferences.getBoolean(FlicButtonOn, true) &&
                (sharedpreferences.getBoolean(FlicButtonConnected, true) ||
                        sharedpreferences.getBoolean(FlicButton2Connected, true))) {
            imageViewFlic.setVisibility(View.VISIBLE);
        } else {
            imageViewFlic.setVisibility(View.GONE);
        }

        // res is the one set in onCreate, since onResume always follows onCreate.
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(res.getString(R.string.AppLabel));
        refreshView();

        // A new Handler on every resume. onPause already removed the callbacks from the previous
        // one, so nothing is left queued there.
        mHandler = new Handler();
        startRepeatingTask();

        // From API 26 most implicit broadcasts, the power ones among them, reach only receivers
        // registered at runtime like these.
        if(Build.VERSION.SDK_INT >= 26) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                // On the first resume powerReceiver is not registered yet, so unregisterReceiver
                // throws IllegalArgumentException and the catch block registers it. Later resumes
                // unregister it and register it again, so it is registered once.
                this.unregisterReceiver(powerReceiver);
                this.registerReceiver(powerReceiver, filter);
            } catch(Exception e) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                this.registerReceiver(powerReceiver, filter);
            }

            try {
                IntentFilter filter2 = new IntentFilter(WD_ACTION_SMS_SENT);
                // Same pattern as above. The filter matches only the exact WD_ACTION_SMS_SENT
                // string.
                this.unregisterReceiver(smsSentReceiver);
                this.registerReceiver(smsSentReceiver, filter2);
            } catch(Exception e) {

                IntentFilter filter2 = new IntentFilter(WD_ACTION_SMS_SENT);
                this.registerReceiver(smsSentReceiver, filter2);
            }

            try {
                IntentFilter filter3 = new IntentFilter(WD_ACTION_SMS_DELIVERED);
                this.unregisterReceiver(smsDeliveredReceiver);
                this.registerReceiver(smsDeliveredReceiver, filter3);
            } catch(Exception e) {

                IntentFilter filter3 = new IntentFilter(WD_ACTION_SMS_DELIVERED);
                this.registerReceiver(smsDeliveredReceiver, filter3);
            }
            Log.d("MainActivity onResume","SDK>=26 register receivers");
        }
    }

    /**
     * Each time the activity leaves the foreground, writes Display_status_lines false, resets
     * AskLocCounter and stops the status loop. The receivers stay registered until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MainActivity","OnPause start");

        sharedpreferences = getApplicationContext().getSharedPreferences(mypreference, 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Because of this write, onCreate hides the status lines on the next creation unless
        // another writer sets the key to true.
        editor.putBoolean(Display_status_lines, false);
        editor.putInt(AskLocCounter, 0);
        editor.apply();

        stopRepeatingTask();
    }

    @Override
    protected void onStop() {
        // onPause has already removed the callbacks, so this repeat call finds nothing to remove.
        super.onStop();
        stopRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        // If the first unregister throws, the other two are not attempted. onResume registers all
        // three together.
        super.onDestroy();
        stopRepeatingTask();
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                unregisterReceiver(powerReceiver);
                unregisterReceiver(smsSentReceiver);
                unregisterReceiver(smsDeliveredReceiver);
            } catch (Exception e) {
                // never resumed, so none was registered
            }
        }
    }

    // catch return code from the terms activity
    @TargetApi(23)
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_EXIT is the request code used when starting the terms activity
        if (requestCode == REQUEST_EXIT) {
            // Only RESULT_OK closes this activity. Any other result, such as the RESULT_CANCELED
            // the back key returns, leaves it open.
            if (resultCode ==  Activity.RESULT_OK) {
                finish();
            }
        }

    }

    /**
     * Returning true makes the inflated menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu (this adds items to the action bar if it is present)
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts its own screen and reports the item as handled.
        switch(item.getItemId()) {
            case R.id.action_flic:
                startActivity(new Intent(this, FlicActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_settings3:
                startActivity(new Intent(this, Settings_3Activity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_remoteSMS:
                startActivity(new Intent(this, RemoteSMSActivity.class));
                return true;
            case R.id.action_main:
                // With a standard launch mode, this puts a new MainActivity instance on top of the
                // current one.
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_terms:
                startActivity(new Intent(this, TermsActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
