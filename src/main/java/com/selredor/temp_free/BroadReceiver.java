/*
 * Reacts to the charger being connected or disconnected. It records the event with a timestamp as
 * the last action, keeps the power state in a static flag, and sends an SMS about it to each of
 * three configured contacts whose battery alert setting is true. sendSMS_2 looks up the contact's
 * number and location setting by index, and builds the text from a localized message plus, when
 * enabled, a maps query with the stored coordinates. It sends only if SEND_SMS is granted and the
 * number is long enough.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BroadReceiver extends BroadcastReceiver {

    private SharedPreferences.Editor editor;
    private SharedPreferences sharedpreferences;

    private int index;
    private Context mContext;
    /**
     * Static, so the value is shared by every instance of this receiver in the process.
     */
    private static boolean  power_on;



    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        Resources res = context.getResources();



            Log.d("BroadReceiver: ", intent.getAction());


            // Connected and disconnected are tested separately; any other action does nothing
            // beyond the log line.
            if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {

                // Do something when power connected
                power_on = true;

                String logTimeStamp;
                final Calendar cal1 = Calendar.getInstance();
                SimpleDateFormat dateLogFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
                logTimeStamp = dateLogFormat.format(cal1.getTime());
                editor.putString("LastActionKey", res.getString(R.string.Action_power_connected)+ logTimeStamp);
                editor.putString("LastActionModeKey", "POWER_CONNECTED");
                editor.apply();

                 Log.d("BroadReceiver: ", "power connected");
                if (sharedpreferences.getBoolean("Ena1BatKey", true)) {
                    // Mode 2 selects the power-on message and mode 1 the power-off one; each of
                    // contacts 1 to 3 is checked on its own, and an unset setting counts as
                    // enabled.
                    sendSMS_2(1, 2);
                }
                if (sharedpreferences.getBoolean("Ena2BatKey", true)) {
                    sendSMS_2(2, 2);
                }
                if (sharedpreferences.getBoolean("Ena3BatKey", true)) {
                    sendSMS_2(3, 2);
                }
            }
            if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {

                power_on = false;

                String logTimeStamp;
                final Calendar cal1 = Calendar.getInstance();
                SimpleDateFormat dateLogFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
                logTimeStamp = dateLogFormat.format(cal1.getTime());
                editor.putString("LastActionKey", res.getString(R.string.Action_power_disconnected)+ logTimeStamp);
                editor.putString("LastActionModeKey", "POWER_DISCONNECTED");
                editor.apply();

                      Log.d("BroadReceiver: ", "power disconnected");
                if (sharedpreferences.getBoolean("Ena1BatKey", true)) {
                    sendSMS_2(1, 1);
                }
                if (sharedpreferences.getBoolean("Ena2BatKey", true)) {
                    sendSMS_2(2, 1);
                }
                if (sharedpreferences.getBoolean("Ena3BatKey", true)) {
                    sendSMS_2(3, 1);
                }

            }


    }





    /**
     * index picks contact 1, 2 or 3; mode 1 means power off and mode 2 power on. No sent or
     * delivery result is collected, so the caller learns nothing about success.
     */
    protected void sendSMS_2(Integer index,Integer mode) {
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        Resources res = mContext.getResources();
        String phone_number = "";
        String message = "";

        String sms ="";
        Boolean locationEnabled = false;
               double locationLatitude=0.0;
        double locationLongitude=0.0;

        switch (index) {
            case 1:
                phone_number = sharedpreferences.getString("Phone1Key", "");
                locationEnabled = sharedpreferences.getBoolean("Ena1LocKey",true);

                break;
            case 2:
                phone_number = sharedpreferences.getString("Phone2Key", "");
                locationEnabled = sharedpreferences.getBoolean("Ena2LocKey",true);
                break;
            case 3:
                phone_number = sharedpreferences.getString("Phone3Key", "");
                locationEnabled = sharedpreferences.getBoolean("Ena3LocKey",true);
                break;
            // Any other index leaves the number empty, so the length check below skips sending.
            default:
                break;
        }

        // A mode other than 1 or 2 leaves the message empty, so the text is just a line break plus
        // the optional location.
        if(mode == 1)
        {
            message= res.getString(R.string.Temp_power_off_sms);
        }
        else if(mode ==2 )
        {
            message= res.getString(R.string.Temp_power_on_sms);
        }
        sms = message + "\n";

        DecimalFormat df = new DecimalFormat("#0.0000");

        if (locationEnabled) {
            // The coordinates are stored as raw long bits of doubles; a missing key gives bits 0,
            // which decode to 0.0.
            locationLatitude=  Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
            locationLongitude=  Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));

            sms += "\n";
            sms += "maps.google.com/maps?q=";
            // Four decimals are kept; a locale with a comma separator or the Unicode minus sign
            // would give, for example, "−0,1276", which these replacements turn into "-0.1276" so
            // the maps query reads as a coordinate.
            sms += df.format(locationLatitude).replace(",",".").replace("\u2212","-");
            sms += ",";
            sms += df.format(locationLongitude).replace(",",".").replace("\u2212","-");
        }


        // Requires SEND_SMS at run time and a number of at least three characters; an empty number
        // from an unset key fails this test.
        if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) && (phone_number.length() > 2)) {
            SmsManager smsManager = SmsManager.getDefault();

            //CHECI SIM SLOT
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                Log.d("BroadReceiver ","Checking SubscriptionId");
                // Only logs the default subscription id; if reading it throws, the manager is
                // swapped for the one bound to subscription id 1.
                try{
                    // getSubscriptionId may throw on some devices
                    Log.d("BroadReceiver ","SubscriptionId is "+smsManager.getSubscriptionId());

                }catch(Exception e){
                    Log.d("BroadReceiver ",String.valueOf(e.getMessage()));

                    // fall back to a fixed subscription
                    int fixedSubID= 1;

                    Log.d("BroadReceiver ","Fixed SubscriptionId to"+String.valueOf(fixedSubID));
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(fixedSubID);
                }

            }

            Log.i("BroadReceiver","Send SMS length="+ String.valueOf(sms.length()) );
            // divideMessage splits text longer than one SMS into parts, and the multipart send
            // passes no sent or delivery intents, so the result is not reported.
            ArrayList<String> parts = smsManager.divideMessage(sms);
            smsManager.sendMultipartTextMessage(phone_number, null, parts, null, null);

            Log.d("BackgroundService", " Bat low SMS:" + phone_number);

        }

    }
}
