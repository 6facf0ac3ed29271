/*
 * Handles Flic button broadcasts. When three stored switches allow it, each press or release
 * records a timestamped label and a click count in shared preferences, may open MainActivity with
 * a stored status, and may loop an alarm, gong or user-chosen sound on the alarm stream at full
 * volume. Sound goes through AlarmController, which saves the alarm volume and makes a new
 * MediaPlayer, then playSound, which loads and starts it, while soundTimeout posts a one-minute
 * stop. stopSound puts the saved volume back and resets the player, and releasePlayer frees it.
 * The static player fields and the mpOn2 flag are shared by every call, so later presses act on
 * sound started earlier.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FlicReceiver extends FlicBroadcastReceiver {
    /**
     * Static, so the player, audio manager and context set by AlarmController stay reachable from
     * later calls on any instance of this receiver.
     */
    static Context context;
    static AudioManager mAudioManager;
    static MediaPlayer mp;

    static Integer userVolume = 15;
    static Boolean mpOn          = false;
    /**
     * True while a sound started by a button event may still be playing; the timeout, the stop
     * branches and a failed load all test or clear it.
     */
    static  Boolean mpOn2          = false;
    @Override
    protected void onRequestAppCredentials(Context context) {
        // Gives the Flic library the app id, secret and app name it requests before it delivers
        // button events.
        FlicManager.setAppCredentials("[YOUR_FLIC_APP_ID]", "[YOUR_FLIC_APP_SECRET]", "[ICE Watchdog SAVE]");
    }

    /**
     * Called for every button edge; isUp and isDown say which edge this is, and wasQueued marks
     * events delivered late rather than live.
     */
    @Override
    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {


        // Get reference to SharedPreferences
        SharedPreferences settings = context.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); //SharedPreferences

        // Get resource texts
        Resources res = context.getResources();


        // All three switches default to true, so a missing key counts as on; if any is stored
        // false, the event is neither recorded nor acted on.
        if (settings.getBoolean("FlicButtonOnKey",true)&&settings.getBoolean("FallDetectionOnKey",true)&&settings.getBoolean("onOffKey",true)){

            // Release edges are handled even when queued, unlike press edges below, so a delayed
            // event can still raise the alarm.
            if (isUp) {
                Log.d("FlicReceiver", "Flic button 2 up");
                DateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String date = df.format(Calendar.getInstance().getTime());
                editor.putString("FlicButton2_last_clickKey", res.getString(R.string.Flic_up) + " " + date);
                // Press and release share this counter, so one live click adds two: from 0, the
                // down edge makes it 1 and the up edge makes it 2.
                editor.putInt("FlicButton2_click_counterKey",settings.getInt("FlicButton2_click_counterKey", 0)+1);
                editor.apply();




                // Ena alarm with notification
                if (settings.getBoolean("FlicButton2UpClickKey", true)) {

                    // Raising the alarm also silences any sound still flagged from an earlier
                    // event, before the sound choice below may start a new one.
                    if (settings.getBoolean("FlicButton2AlarmKey", true)) {
                        setAlarm(context);
                        if (mpOn2) {
                            stopSound();
                            releasePlayer();
                            mpOn2 = false;
                        }
                    }

                    // The sound choice is read up to three times with a default of 0; only 3, 4
                    // and 5 play anything, so any other value leaves it silent.
                    if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 3) { //ALARM
                        // The flag is set before the player exists, so a timeout or a stop branch
                        // still reaches this sound if loading later fails.
                        mpOn2 = true;
                        AlarmController(context);
                        playSound("android.resource://"+ context.getPackageName() +"/" + R.raw.alarm);
                        soundTimeout(context);
                    } else if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 4) { //GONG
                        mpOn2 = true;
                        AlarmController(context);
                        playSound("android.resource://"+ context.getPackageName() +"/" + R.raw.gong);
                        soundTimeout(context);
                    } else if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 5) { //Own WAV
                        mpOn2 = true;
                        AlarmController(context);
                        // The user's sound is taken as a stored URI string, so playSound falls
                        // back to the default ringtone only if parsing throws or gives null.
                        playSound(settings.getString("FlicButtonOwnSoundUriKey",""));
                        soundTimeout(context);
                    }

                }else{
                    if (mpOn2) {
                        stopSound();
                        releasePlayer();
                        mpOn2 = false;
                    }
                }


            }


            // Queued presses are skipped here, so a late-delivered click only counts and acts
            // through its release.
            if (!wasQueued && isDown) {
                Log.d("FlicReceiver", "Flic button 2 down");
                DateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String date = df.format(Calendar.getInstance().getTime());
                editor.putString("FlicButton2_last_clickKey", res.getString(R.string.Flic_down) + " " + date);
                editor.putInt("FlicButton2_click_counterKey",settings.getInt("FlicButton2_click_counterKey", 0)+1);
                editor.apply();



                // Ena alarm with notification
                if (settings.getBoolean("FlicButton2DownClickKey", true)) {

                    // Same steps as the release branch, gated by the separate down-click switch,
                    // so a user can choose which edge raises the alarm.
                    if (settings.getBoolean("FlicButton2AlarmKey", true)) {
                        setAlarm(context);
                        if (mpOn2) {
                            stopSound();
                            releasePlayer();
                            mpOn2 = false;
                        }
                    }

                    if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 3) { //ALARM
                        mpOn2 = true;
                        AlarmController(context);
                        playSound("android.resource://"+ context.getPackageName() +"/" + R.raw.alarm);
                        soundTimeout(context);
                    } else if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 4) { //GONG
                        mpOn2 = true;
                        AlarmController(context);
                        playSound("android.resource://"+ context.getPackageName() +"/" + R.raw.gong);
                        soundTimeout(context);
                    } else if (settings.getInt("FlicButton2_outdoorSoundKey", 0) == 5) { //Own WAV
                        mpOn2 = true;
                        AlarmController(context);
                        playSound(settings.getString("FlicButtonOwnSoundUriKey",""));
                        soundTimeout(context);
                    }

                }else{
                    // With down-clicks turned off, a press only stops a sound still flagged from
                    // an earlier event.
                    if (mpOn2) {
                        stopSound();
                        releasePlayer();
                        mpOn2 = false;
                    }
                }


            }

        }


    }


    /**
     * The removed button is not checked, so stored details for both buttons are cleared and both
     * toasts are shown on any removal.
     */
    @Override
    public void onButtonRemoved(Context context, FlicButton button) {
        Resources res = context.getResources();

        // A Flic has been removed or unpaired, handle cleanup and possibly notify user
        Log.d("FlicReceiver", "onButtonRemoved ");
        // Get reference to SharedPreferences
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); //SharedPreferences

        // FLIC 1BUTTON
        editor.putBoolean("FlicButtonConnectedKey", false);
        editor.putString("FlicButtonColorKey", "");
        editor.putString("FlicButtonNameKey", "");

        // Writes the first button's cleared values in the background; the same editor then takes
        // the second button's values, which the next apply writes.
        editor.apply(); // This line is IMPORTANT !!!

        Toast.makeText(context.getApplicationContext(), res.getString(R.string.Flic_button1_removed), Toast.LENGTH_LONG).show();
        Log.d("FlicReceiver", "Flic Button 1 removed");

        // FLIC 2BUTTON
        editor.putBoolean("FlicButton2ConnectedKey", false);
        editor.putString("FlicButton2ColorKey", "");
        editor.putString("FlicButton2NameKey", "");

        editor.apply(); // This line is IMPORTANT !!!

        Toast.makeText(context.getApplicationContext(), res.getString(R.string.Flic_button2_removed), Toast.LENGTH_LONG).show();
        Log.d("FlicReceiver", "Flic Button 2 removed");
    }

    /**
     * Records a manual reset from the Flic button, zeroes the four alarm counters and ends a
     * fall-detection countdown if one is running.
     */
    private void setRestTime(Context context) {
        // Get reference to SharedPreferences
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); //SharedPreferences

        // Get resource texts
        Resources res = context.getResources();

        DateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
        String date = df.format(Calendar.getInstance().getTime());
        editor.putString("LastActionKey", res.getString(R.string.Reset_manual) + "(Flic) " + date);
        editor.putString("LastActionModeKey","RESET MANUAL");

        //Reset counters
        editor.putInt("AlarmCounterKey",0);
        editor.putInt("Alarm1CounterKey",0);
        editor.putInt("Alarm2CounterKey",0);
        editor.putInt("Alarm3CounterKey",0);

        //Check STOP if FALL DETECTION PREALERT
        if (settings.getInt("FallDetectioStatusKey", 0)==4) { //COUNTDOWN
            // Only a countdown, status 4, is moved on to status 7 with its timeout counter zeroed;
            // other statuses are left alone.
            editor.putInt("FallDetectioStatusKey", 7);
            editor.putInt("FallDetectionTimeoutCounterKey", 0);
            // Called with false when a countdown is ended here; what it shows is decided in Sub.
            Sub.addNotificationBurglar(context, false);
            Log.d("FlicReceiver: ", "NO FALL from user");
        }

        editor.apply(); // This line is IMPORTANT !!!
    }

    /**
     * Brings MainActivity forward and then stores status 14 in the same preferences that the other
     * handlers read.
     */
    private void setAlarm(Context context) {
        // Get reference to SharedPreferences
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit(); //SharedPreferences

        // Get resource texts



        doAlertOpenMainActivity(context);
        editor.putInt("FallDetectioStatusKey", 14);
        editor.apply(); // This line is IMPORTANT !!!
    }

    protected void doAlertOpenMainActivity(Context context) {
        Intent dialogIntent = new Intent(context, MainActivity.class);
        // A receiver has no activity task of its own, so Android needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    /**
     * Each call posts its own timeout, and none is ever cancelled. A timeout from an earlier press
     * stops whatever sound is playing when it fires, even one started later, because mpOn2 is
     * shared. It runs on the main thread, like the presses, so it never meets a half-made player.
     */
    private void soundTimeout(final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the sound if it is still playing
                if (mpOn2) {
                        stopSound();
                        releasePlayer();
                    mpOn2 = false;
                }
            }
        }, 60000); // 60000 milliseconds=60 seconds=1min

    }
    /**
     * sendToNumber picks one of three stored contacts; any other value leaves the number empty, so
     * the length check below sends nothing.
     */
    protected void sendSMSMessage(Context context,Integer sendToNumber) {
        // Get reference to SharedPreferences
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

        // Get resource texts
        Resources res = context.getResources();

        String phone_number_to_sms="";
        Boolean ena_send_location=false;
        switch (sendToNumber) {
            case 1:
                phone_number_to_sms = settings.getString("Phone1Key", "");
                ena_send_location  = settings.getBoolean("Ena1LocKey", true);
                break;
            case 2:
                phone_number_to_sms = settings.getString("Phone2Key", "");
                ena_send_location  = settings.getBoolean("Ena2LocKey", true);
                break;
            case 3:
                phone_number_to_sms = settings.getString("Phone3Key", "");
                ena_send_location  = settings.getBoolean("Ena3LocKey", true);
                break;
        }






        String message = res.getString(R.string.Burg_ALARM)+" Flic button";

        String lati_text = "";
        String longti_text = "";
        // Rounds to four decimals, so a latitude of 48.1234567 becomes 48.1235.
        DecimalFormat decimalFormat = new DecimalFormat("#0.0000"); //to show only 4 digits after '.'


        if(ena_send_location) {

            // LATI
            Long localLong = settings.getLong("LocLatiKey", 0);
            // Coordinates are stored as the raw bits of a double in a long, so they must be turned
            // back with longBitsToDouble, not cast.
            double  LatiDouble = Double.longBitsToDouble(localLong);
            message = message + "\nmaps.google.com/maps?q=" ;

            lati_text = decimalFormat.format(LatiDouble);
            // In locales that use a comma as the decimal separator this gives 48.1235 instead of
            // 48,1235, which would clash with the comma between the two coordinates.
            lati_text = lati_text.replace(",", ".");
            // Some locales format negatives with the Unicode minus sign, which is replaced by an
            // ASCII hyphen so the map query keeps a normal minus.
            lati_text = lati_text.replace("\u2212", "-");
            message = message + lati_text;

            // LONGI
            localLong = settings.getLong("LocLongKey", 0);
            double LongiDouble = Double.longBitsToDouble(localLong);
            // The message ends with a map query in the form latitude,longitude, appended after the
            // alarm text on a new line.
            message = message + ",";
            longti_text = decimalFormat.format(LongiDouble);
            longti_text = longti_text.replace(",", ".");
            longti_text = longti_text.replace("\u2212", "-");
            message = message + longti_text;
        }


        // Nothing is sent without SEND_SMS permission, or when the stored number is under three
        // characters, which also covers an unset contact.
        if (ContextCompat.checkSelfPermission(context,Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED && phone_number_to_sms.length()>2)
        {
            SmsManager smsManager =
                    SmsManager.getDefault();
            if (Build.VERSION.SDK_INT >= 22) {
                int subscriptionId;
                Log.d("FlicReceiver ", "Checking SubscriptionId");
                try {
                    // From API 22 the default manager's subscription is queried; if that throws, a
                    // manager for a fixed subscription id is used instead.
                    subscriptionId = smsManager.getSubscriptionId();
                    Log.d("FlicReceiver ", "SubscriptionId is " + subscriptionId);
                } catch (Exception e) {
                    Log.d("FlicReceiver ", String.valueOf(e.getMessage()));
                    subscriptionId = 1;
                    Log.d("FlicReceiver ", "Fixed SubscriptionId to" + String.valueOf(subscriptionId));
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                }
            }
            Log.i("FlicReceiver","Send SMS length="+String.valueOf(message.length()));
            // divideMessage splits the text into SMS-sized parts, so a long message with a
            // location goes out as one multipart message.
            ArrayList<String> parts =smsManager.divideMessage(message);
            // The sent and delivery intents are null, so no result about the SMS comes back to the
            // app.
            smsManager.sendMultipartTextMessage(phone_number_to_sms, null, parts, null, null);
            Log.d("FlicReceiver", "SMS sent to:"+phone_number_to_sms+": " + message);
        }
    }

    /**
     * Picks a stored contact in the same way as sendSMSMessage and dials it directly with
     * ACTION_CALL.
     */
    protected void callPhone(Context context,Integer sendToNumber) {

        // Get reference to SharedPreferences
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

        // Get resource texts


        // ASSIGN eCALL number
        String phone_number_to_call="";
        switch (sendToNumber) {
            case 1:
                phone_number_to_call = settings.getString("Phone1Key", "");
                break;
            case 2:
                phone_number_to_call = settings.getString("Phone2Key", "");
                break;
            case 3:
                phone_number_to_call = settings.getString("Phone3Key", "");
                break;
        }
        if (phone_number_to_call.length()>2) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String temp_number = "tel:" + phone_number_to_call ;
            callIntent.setData(Uri.parse(temp_number));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when started from BroadcastReceiver


            // Without CALL_PHONE permission the call is skipped without any message, even when a
            // number is stored.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(callIntent);
                Log.d("FlicReceiver", "PHONE CALL "+temp_number);
            }
        }
    }

    /**
     * Records the current alarm stream volume for stopSound and creates a new MediaPlayer on every
     * call. A sound still playing from an earlier press is stopped and released first, which also
     * puts back the user's volume before it is recorded again.
     */
    public void AlarmController(Context context) {
        try {
            // Stops a sound still playing from an earlier event; the try covers the first call,
            // when mp is still null, and a player already released.
            if (mp.isPlaying()) { stopSound(); releasePlayer(); }
        } catch (Exception e) {}
        this.context = context;
        // creating audiomanager Object
        mAudioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // recording phone current volume level
        userVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // A fresh player starts idle, which is the state setDataSource in playSound needs.
        mp = new MediaPlayer();

    }

    /*
       playSound() is a user defined function. This will decide which sound to play.
      */
    public void playSound(String soundUri){
        // Starts with the default ringtone and keeps it if parsing the given string throws or
        // gives null.
        Uri soundFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        try {
            soundFile = Uri.parse(soundUri);
            if (soundFile == null) {
                soundFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }catch (Exception e){}

        try {
            // Normally the player is fresh and idle here. If loading fails with IOException there
            // is no sound: the player is released and the volume stays as it is.
            if (!mp.isPlaying()) { // If already not playing something then play

                mp.setDataSource(context, soundFile);
                // The stream type is set before prepare, since MediaPlayer applies it only before
                // preparing; it puts the sound on the alarm stream.
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                // Looping means the sound never ends by itself; only stopSound, from the timeout
                // or a later event, silences it.
                mp.setLooping(true);
                // prepare is synchronous, so loading the file blocks the calling thread until the
                // player can start.
                mp.prepare();
                mp.start();
            }
        } catch (IOException e) {
            releasePlayer();
            mpOn2 = false;
            // Returning here also skips the volume raise below, so a failed load leaves the user's
            // alarm volume as it was.
            return;
        }
        // play alarm in maximum volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_PLAY_SOUND);

    }

    /*
      stopSound() is a user defined method which will stop the sound.
     */
    public void stopSound(){
        try{
            // The saved volume is put back first, so it is restored even if stop then throws on a
            // player in the wrong state.
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, userVolume, AudioManager.FLAG_PLAY_SOUND);
            // stop followed by reset returns the player to idle; releasePlayer must still run
            // afterwards to free it.
            mp.stop();
            // Do not use this method release() if you are playing only a short
            // audio resource.  This method should typically be called when the MediaPlayer
            // object is no longer needed and resources should be released.

            mp.reset();
        }catch(Exception e){}
    }
    public void releasePlayer(){
        // After release, mp still refers to the freed player until AlarmController makes a new
        // one; later calls on it throw inside the surrounding try blocks, which ignore the
        // exception.
        try{
            mp.release();
        }catch(Exception e){}
    }

}
