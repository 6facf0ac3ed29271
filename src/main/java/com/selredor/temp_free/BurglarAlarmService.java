package com.selredor.temp_free;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;

import static java.lang.StrictMath.abs;

public class BurglarAlarmService extends Service
{
    private Resources res;
    private SensorManager sensorMan ;
    private Sensor sensor;
    private Handler mHandler;
    private static final int fall_cycle = 2000; // constants
    private NotificationManager mNM;
    private PowerManager.WakeLock mWakeLock;
    
    private int seq = 0; // sequence state
    private boolean onOff;
    GPSTracker gps;
    private int timeoutCounter = 0;
    private int mInterval = 5000; // 5 sec timer interval for repeat timer
    private int counterBeforeAlarm = 6;
    private SensorEventListener listener;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    private float[] mGravity;
    private float x;
    private float y;
    private float z;
    private double sum_abs = 0.0 ;
    private double triggerValue = 0.0;
    private int triggerLimit = 0;
    private double sum_abs_previous = 10.0;
    private double x_previous = 0.0;
    private double y_previous = 0.0;
    private double z_previous = 0.0;
    private double x_new = 0.0;
    private double y_new = 0.0;
    private double z_new = 0.0;
    //
    @Override
    public void onCreate() { // initializations
        super.onCreate();
        res = getResources();
        sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        onOff = sharedpreferences.getBoolean("FallDetectionOnKey", true );
        seq = sharedpreferences.getInt("FallDetectioStatusKey", 0);
        sensorMan = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // fall_cycle * 1000 = 2,000,000 microseconds, a requested sampling period of 2 s; the
        // system may deliver events faster.
        sensorMan.registerListener(AccListener, sensor, fall_cycle * 1000); // sampling period in microseconds
        seq = 0;
        triggerValue = 0.0;
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Display a notification about us starting. "Make this a foreground service
        startForeground();
        acquireWakeLock();
        Log.d("BurglarAlarmService", "onCreate");
    }
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BurglarAlarmService",
                "onStart ,Received start id " + startId + ": " + intent);
        // The system restarts a killed service, with a null intent.
        return START_STICKY; // restart service if it gets killed
    }
    //
    private void startForeground()
    {
        String sTitle = (res.getString(R.string.Notif_title));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent, 0);
        String channelName = res.getString(R.string.Notification_channel);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Burglar Alarm", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            mNM.createNotificationChannel(notificationChannel);
        }
        //
        Notification notification = new NotificationCompat.Builder(this, "Burglar Alarm")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(sTitle)
                .setContentText(res.getString(R.string.Temp_burglarAlarmOn))
                .setContentIntent(pendingIntent)
                .build();

        // The same id 1508 is used for startForeground, so the foreground notification replaces
        // this one instead of adding a second.
        mNM.notify(MainActivity.NOTIFICATION_NR_BURGLAR, notification);
        startForeground(MainActivity.NOTIFICATION_NR_BURGLAR, notification);   // foreground service
        //
    }
    //
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    //
    // Service listener to get the sensor updated values to detect Burglar
    SensorEventListener AccListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent event)
        {
            boolean isScreenOn;
            PowerManager w = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20; the toasts in this class only show while the
            // screen is on.
            if (Build.VERSION.SDK_INT >= 20) { isScreenOn = w.isInteractive(); }
            else { isScreenOn = w.isScreenOn(); }
            int status = sharedpreferences.getInt("FallDetectioStatusKey", 0);
            // Status 14 in preferences forces a trigger on every sensor event while it stays set,
            // whatever seq is. The checker is started once; it then runs while the service lives.
            if( status == 14) {
                seq = 3;
                Log.d("BurglarAlarmService", "!!! TRIGGER FLIC !!!");
                doAlertTrigger();
                if (mHandler == null) {
                    mHandler = new Handler();
                    startRepeatingTask();
                }
                }
            // service running counter
            int counter = sharedpreferences.getInt("Burg_service_counterKey", 0);
            counter = counter + 1;
            // Wraps the service running counter to 0 after 999999.
            if (counter > 999999) {
                counter = 0;
            }
            editor.putInt("Burg_service_counterKey", counter);
            editor.apply();
            // service running counter
            triggerLimit = sharedpreferences.getInt("FallDetectionTriggerLimitKey", 0 );
            // get sensor data
            mGravity = event.values.clone();
            x = mGravity[0];  // X-axis
            y = mGravity[1];  // Y-axis
            z = mGravity[2];  // Z-axis
            sum_abs = abs(x) + abs(y) + abs(z ); // calc total/sum from all 3 axes
            // Logs the smoothed averages, not the raw sample.
            Log.d("BurglarAlarmService", " x=" + String.format("%.02f", x_new)+ "/" + String.format("%.02f", x_previous)+ " y=" + String.format("%.02f", y_new)+ "/" + String.format("%.02f", y_previous)+ " z=" + String.format("%.02f", z_new) + "/" + String.format("%.02f", z_previous));
            //
            // first calculation
            if (x_previous == 0.0 && y_previous == 0.0 && z_previous == 0.0) {
                x_previous = x_new = x; y_previous = y_new = y; z_previous = z_new = z;
            }
            //
            // since Sequence = 0; Test for change
            // trigger if the change on any axis is greater than trigger limit
            if ((seq == 0) && (abs(x_new - x_previous) > triggerLimit || abs(y_new - y_previous) > triggerLimit || abs(z_new - z_previous) > triggerLimit)) {
                seq = 3; // will check what action must be done next
                Log.d("BurglarAlarmService", "!!! TRIGGER !!! x=" + String.format("%.02f", x_new) + " y=" + String.format("%.02f", y_new) + " z=" + String.format("%.02f", z_new)+" sumAbs=" + String.format("%.02f", sum_abs));
                int BurglarAlarmCounter = sharedpreferences.getInt("BurgAlarmCounterKey",0);
                if (BurglarAlarmCounter < MainActivity.MAX_NUMBER_BURGLAR_ALARMS) {
                    doAlertTrigger();
                    if (mHandler == null) { // a running checker picks up the new status 4
                        mHandler = new Handler();
                        startRepeatingTask();
                    }
                } //start alarm procedure
            }
            sum_abs_previous = sum_abs;
            // The test above uses the averages from earlier events; the current sample only enters
            // them here and is first tested on the next event. Long average with weight 1/40, e.g.
            // 9.8 and sample 10.2 give (9.8*39 + 10.2)/40 = 9.81.
            x_previous = (x_previous * 39 + x) / 40;// average of 40 values in order to have more stable value
            y_previous = (y_previous * 39 + y) / 40;// average of 40 values in order to have more stable value
            z_previous = (z_previous * 39 + z) / 40;// average of 40 values in order to have more stable value
            // Short average with weight 1/3, e.g. 9.8 and sample 10.4 give (9.8*2 + 10.4)/3 =
            // 10.0.
            x_new = (x_new * 2 + x) / 3;
            y_new = (y_new * 2 + y) / 3;
            z_new = (z_new * 2 + z) / 3;
            //
            //
            if( seq == 3 ) // trigger
            {
                int BurglarAlarmCounter = sharedpreferences.getInt("BurgAlarmCounterKey",0);
                if (BurglarAlarmCounter < MainActivity.MAX_NUMBER_BURGLAR_ALARMS) {
                    doAlertOpenMainActivity();
                    editor.putInt("FallDetectioStatusKey", 4); // go to status "time out"
                    editor.apply();
                    seq = 4; //switch Sequence to timer count01, to wait X seconds before running Repeat timer
                } else {
                    seq = 0; // if maximum number of alarms is reached, than do nothing and don't alarm
                    // With the maximum reached, detection is switched off in preferences; status 3
                    // waits for the user.
                    editor.putBoolean("FallDetectionOnKey", false);
                    editor.putInt("FallDetectioStatusKey", 3); // wait user action
                    editor.apply();
                    //
                    if (isScreenOn) Toast.makeText(getApplicationContext(), (res.getString(R.string.Burg_alarm_max_number)), Toast.LENGTH_LONG).show();
                }
            }
        } //end on Sensor Changed
        //
        public void onAccuracyChanged(Sensor sensor, int accuracy) //triggering when sensor Accuracy Changed
        {
            Log.d("BurglarAlarmService:", " Accuracy: Sensor:" + sensor + "Acc= " + String.valueOf( accuracy));
        }
    };
    //
    Runnable mStatusChecker = new Runnable() // works in background all the time when service is active
    {
        @Override
        public void run()
        {
            // After a trigger seq is 4 by the next 5 s tick, and this puts detection back to 0.
            if( seq == 4 ) seq = 0; // it is done, go back to 0 sequence
            sharedpreferences = getApplicationContext().getSharedPreferences( "temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE );
            int status = sharedpreferences.getInt("FallDetectioStatusKey", 0);
            // Status 4 is the countdown. timeoutCounter is read before the increment is stored, so
            // ticks 0 to 5 only warn: 6 ticks at 5 s give about 30 s before any contact is
            // alerted.
            if (status == 4) {
                // start timer before alarm
                timeoutCounter = sharedpreferences.getInt("FallDetectionTimeoutCounterKey", 0);
                editor.putInt("FallDetectionTimeoutCounterKey", timeoutCounter + 1);
                if (timeoutCounter < counterBeforeAlarm) {
                    doAlert();
                    // clear all previous sending SMS sequences, because "time out mode" is started again
                    editor.putBoolean("FallDetectionAlarm1Key", false);
                    editor.putBoolean("FallDetectionAlarm2Key", false);
                    editor.putBoolean("FallDetectionAlarm3Key", false);
                    //
                    if (timeoutCounter > counterBeforeAlarm - 2) {
                        Sub.addNotificationBurglar(getApplicationContext(), true);
                    }
                }
                else
                    // start Alarm SMS and phone call to person defined in settings through preferences keys
                {
                    // SMS and Call to EMERGENCY PHONE 1
                    if (sharedpreferences.getBoolean("FallDetectionEnableAlarm1Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm1Key", false)) {
                        if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                            sendSMSMessage(1);
                        }
                        if (sharedpreferences.getBoolean("Ena1CallKey", true)) {
                            callPhone(1);
                        }
                        editor.putBoolean("FallDetectionAlarm1Key", true);
                    }
                    // SMS and Call to EMERGENCY PHONE 2
                    else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm2Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm2Key", false)) {
                        if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                            sendSMSMessage(2);
                        }
                        if (sharedpreferences.getBoolean("Ena2CallKey", true)) {
                            callPhone(2);
                        }
                        editor.putBoolean("FallDetectionAlarm2Key", true);
                    }
                    // SMS and Call to EMERGENCY PHONE 3
                    else if (sharedpreferences.getBoolean("FallDetectionEnableAlarm3Key", true) && !sharedpreferences.getBoolean("FallDetectionAlarm3Key", false)) {
                        if (sharedpreferences.getBoolean("Ena3SMSKey", true)) {
                            sendSMSMessage(3);
                        }
                        if (sharedpreferences.getBoolean("Ena3CallKey", true)) {
                            callPhone(3);
                        }
                        editor.putBoolean("FallDetectionAlarm3Key", true);
                    } else { // if all alarm already triggered, than go to Sending Alert last confirmation to user wait mode
                        editor.putInt("FallDetectioStatusKey", 7); // go to pending mode
                        editor.putInt("FallDetectionTimeoutCounterKey", 0);
                        //increase Alarm counter used to check if SW was already triggered Max number of times
                        int BurglarAlarmCounter = sharedpreferences.getInt("BurgAlarmCounterKey", 0);
                        editor.putInt("BurgAlarmCounterKey", BurglarAlarmCounter + 1);
                    }
                }
                editor.apply(); //upload settings to shared Preferences

                // show user that alarm is in progress
                boolean isScreenOn;
                PowerManager w = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= 20) {
                    isScreenOn = w.isInteractive();
                } else {
                    isScreenOn = w.isScreenOn();
                }

                // True only on the tick where timeoutCounter is exactly 6, which is the tick that
                // alerts the first contact.
                if( timeoutCounter == counterBeforeAlarm && isScreenOn ) // main alarm message
                {
                    Toast.makeText(getApplicationContext(), (res.getString(R.string.Burg_alarm_SMS_sent)), Toast.LENGTH_LONG).show();
                }
                if (timeoutCounter < counterBeforeAlarm && isScreenOn) { // users cancel options
                    Toast.makeText(getApplicationContext(), (res.getString(R.string.Burg_alarm_wait_code)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Removes any pending runs, so the repost below leaves a single scheduled run. The
                // checker reposts itself every mInterval whatever the status is, so once started
                // it keeps polling.
                stopRepeatingTask(); //remove pending callbacks if not in time out mode
            }
            mHandler.postDelayed(mStatusChecker, mInterval); //run again after mInterval
        }
    };
    //
    void startRepeatingTask() { //timer for time out repeat alarm every 5 second
        // The first run happens at once on the calling thread; later runs come through mHandler.
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //
    protected void doAlert() //Alarm message (user or EMERGENCY) by vibration/sound and warning message
    {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if(sharedpreferences.getBoolean("SilentModeKey", true)) {
           // Vibration patterns alternate off and on times in ms, and -1 means no repeat. {0, 100}
           // buzzes once for 100 ms.
           long[] pattern = {0,  100};
           v.vibrate(pattern, -1); //silent mode ALARM low volume
           }
        else {
           // Waits 100 ms, vibrates 1000 ms, then pauses 100 ms.
           long[] pattern = {100,  1000, 100 };
           v.vibrate(pattern, -1); //loud mode ALARM loud fast
           }
    }
    //
    protected void doAlertTrigger() ////Alarm message (user or EMERGENCY) by vibration/sound and warning message
    {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if(sharedpreferences.getBoolean("SilentModeKey", true)) {
            long[] pattern = {0,  100};
            v.vibrate(pattern, -1); //silent mode ALARM low volume
        }
        else {
            // Buzzes once for 500 ms.
            long[] pattern = {0,  500};
            v.vibrate(pattern, -1); //loud mode ALARM loud fast
        }
    }
    //
    protected void doAlertOpenMainActivity() //open main activity if not active
    {
        Intent LaunchIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a Service context. SINGLE_TOP reuses
        // MainActivity if it is already on top.
        LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(LaunchIntent);
    }
    //
    protected void sendSMSMessage( Integer emergencyPhone ) // collect data and send SMS to target number with my location if enabled
    {
        String msgP = ""; // msgP is SMS string
        String Phone = "";
        Boolean bLOC = false; //location is recorded

        boolean isScreenOn;
        PowerManager w = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20)  {isScreenOn = w.isInteractive(); }
        else {isScreenOn = w.isScreenOn();}

        switch( emergencyPhone )
        {
            case 1:
                Phone = sharedpreferences.getString("Phone1Key", "");
                bLOC = sharedpreferences.getBoolean("Ena1LocKey", true);
                break;
            case 2:
                Phone = sharedpreferences.getString("Phone2Key", "");
                bLOC = sharedpreferences.getBoolean("Ena2LocKey", true);
                break;
            case 3:
                Phone = sharedpreferences.getString("Phone3Key", "");
                bLOC = sharedpreferences.getBoolean("Ena3LocKey", true);
                break;
            default:
                break;
        }
        //
        msgP = res.getString(R.string.Burg_ALARM); //short msg
        //
        DecimalFormat formatter3 = new DecimalFormat("#0.0000"); // nr of decimals
        if (bLOC)
        {
            String sMyLat = "null";
            String sMyLong = "null";

            double myLat = 0;
            double myLong = 0;

            try
            {
                gps = new GPSTracker(BurglarAlarmService.this); // Create class object
                if (gps.canGetLocation()) // check if GPS enabled
                {
                    myLat = gps.getLatitude(); // capture location data
                    myLong = gps.getLongitude();
                }
                else
                {
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();// stop using GPS listener calling GPS.stopUsingGPS method
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            // Falls back to the last stored location when either coordinate is exactly 0,
            // including when GPS is off or throws. The stored values are the bit pattern of a
            // double.
            if( (myLat == 0) || (myLong == 0) )// check if got location info
            {
                myLat  = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
                myLong = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));
            }

            sMyLat  = formatter3.format(myLat);
            // Some locales format with a decimal comma or a Unicode minus, e.g. "48,1000"; the
            // link needs "48.1000" and an ASCII "-".
            sMyLat  = sMyLat.replace(",", ".").replace("\u2212","-"); // in case of decimal separator
            sMyLong = formatter3.format(myLong);
            sMyLong = sMyLong.replace(",", ".").replace("\u2212","-");

            msgP = msgP + "\n" + res.getString(R.string.Temp_location) + " maps.google.com/maps?q=" + sMyLat + "," + sMyLong ;
        }
        //
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) // if you have permissions
        {
            // Numbers of 2 characters or fewer count as unset. Without SEND_SMS permission nothing
            // is sent and nothing is shown.
            if( Phone.length() > 2)
            {
                Sub.sendSMS( this, Phone, msgP, emergencyPhone );

                if (isScreenOn) Toast.makeText(getApplicationContext(), (res.getString(R.string.SMS_sent_to) + " " + Phone + ": " + msgP), Toast.LENGTH_LONG).show();

                Log.d("BurglarAlarmService", "SMS sent to:" + Phone + ": " + msgP);
            }
            else // if length of phone string is not more than 2
            {
                if (isScreenOn)
                Toast.makeText(getApplicationContext(), (res.getString(R.string.Toast_no_phone_number)), Toast.LENGTH_LONG).show();
            }
        }
    }
    //
    protected void callPhone( Integer emergencyPhone )
    {
        String _Phone = "";

        boolean isScreenOn;
        PowerManager w = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20) { isScreenOn = w.isInteractive(); }
        else { isScreenOn = w.isScreenOn(); }

        switch( emergencyPhone )
        {
            case 1:
                _Phone = sharedpreferences.getString("Phone1Key", "");
                break;
            case 2:
                _Phone = sharedpreferences.getString("Phone2Key", "");
                break;
            case 3:
                _Phone = sharedpreferences.getString("Phone3Key", "");
                break;
            default:
                break;
        }

        if( _Phone.length() > 2) // check if we have phone number
        {
            // ACTION_CALL places the call directly and needs CALL_PHONE, which is checked before
            // starting it.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            _Phone = "tel:" + _Phone;
            callIntent.setData(Uri.parse(_Phone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            {
                startActivity(callIntent);
                Log.d("BurglarAlarmService", "PHONE CALL " + _Phone);
                if (isScreenOn) Toast.makeText(this, res.getString(R.string.PHONE_CALL) + _Phone, Toast.LENGTH_LONG).show();
            }
            else // if no permission, tell the user
            {
                if (isScreenOn)
                    Toast.makeText(getApplicationContext(), (res.getString(R.string.Enable_to_call_phone_missing_permission)), Toast.LENGTH_LONG).show();
            }
        }
    }
    //
    public void acquireWakeLock()
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Releasing first keeps repeated calls from stacking wake locks.
        releaseWakeLock();
        // A partial wake lock keeps the CPU running, so sensor events and handler ticks continue
        // with the screen off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
        mWakeLock.acquire();
    }
    //
    public void releaseWakeLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    //
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        SensorManager sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        // Unregisters the listener from the default accelerometer, the same sensor registered in
        // onCreate.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.unregisterListener(AccListener, sensor);  //unregisterListener  Acceler
            Log.d("BurglarAlarmService: ","unregisterListener: Accelorometer ");
        }
        releaseWakeLock();
        if (mHandler != null) stopRepeatingTask(); // the checker ends with the service
        Log.d("BurglarAlarmService: ","onDestroy");
    }
    //
}
