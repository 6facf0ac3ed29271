/*
 * Gets one position fix and compares it with the last saved position in the shared preferences
 * file temp_alarm_watchdog_SP_V1. Creating the object runs getLocation. It accepts the network
 * provider's last known fix when that fix is under a minute old and within 100 m. Otherwise it
 * registers for network and/or GPS updates and starts a one-second tick that removes them after
 * about 29 seconds. Each fix is passed to checkLocChange, which writes a status line and moves the
 * saved reference point only on a large enough move. onLocationChanged refreshes the cached fields
 * the getters return, and the provider callbacks record the GPS status.
 */
package com.selredor.temp_free;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Used for the location service, the preferences and the string resources; every callback
     * reopens the same preferences file through it.
     */
    private final Context mContext;

    // flag for GPS status
    private boolean disableNetwork = false;
    protected boolean isGPSEnabled = false;
    protected boolean isNetworkEnabled = false;
    /**
     * Becomes true once updates were requested from at least one provider, not once a fix has
     * arrived; it stays as it was when permission is missing or both providers are off.
     */
    protected boolean canGetLocation = false;

    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude
    private float accuracy; // accuracy in meters
    private long locTime;
    private String provider;


    // The minimum distance to change Updates in meters
    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private long MIN_TIME_BW_UPDATES = 0;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // Handler object
    private Handler mHandler;

    //timeout check
    private int counter = 0; // used for counting time intervals for next order
    /**
     * Timeout tick. startRepeatingTask resets counter and calls run directly, and each run then
     * reposts itself one second later. Run n happens about n-1 seconds after the start with
     * counter = n, so the 30th run, about 29 s in, removes the location updates instead of
     * reposting.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            //every 1 S counter+1
            counter = counter +1;
            if (counter > 29) {
                //stop getting location and exit
                stopUsingGPS();
                stopRepeatingTask();
                Log.d("GPS Pos: ", " location request timeout");
            } else {
                // max timeout (30sec)
                mHandler.postDelayed(mStatusChecker, 1000);
            }
            Log.d("GPS Pos: ", " timer counter= " + String.valueOf(counter));
        }
    };
    //timeout check [end]

    // Shared preferences
    private SharedPreferences sharedpreferences;


    /**
     * Requests a location as soon as the object exists, so the context must stay usable for as
     * long as callbacks can arrive.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    /**
     * Returns the network last-known fix, possibly null, right away; better fixes arrive later
     * through onLocationChanged. Below API 16, or without ACCESS_FINE_LOCATION, nothing is
     * requested and the current location field is returned.
     */
    protected Location getLocation() {
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        // Starts true so that a missing last-known fix counts as old and falls through to
        // requesting GPS.
        Boolean oldLoc = true;

        Log.d("GPS Pos: ", "start getLocation");

        if (Build.VERSION.SDK_INT >= 16) {
            if (ContextCompat.checkSelfPermission( mContext, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                //minTime,minDistance
                MIN_TIME_BW_UPDATES = 0;
                try {
                    // This value is above the 100 m limit, so with no last-known fix the accuracy
                    // tests below treat the position as not good enough.
                    accuracy = 9999;
                    locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    //deactivate network (if by default activated)
                    if (disableNetwork) {
                        isNetworkEnabled = false;
                    }

                    // Both providers are off, so no request is made.
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        // no location provider
                        Log.d("GPS Pos: ", " No location permission!");

                    } else {
                        if (isNetworkEnabled) {
                            this.canGetLocation = true;
                            //request location
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    accuracy = location.getAccuracy();
                                    locTime = location.getTime();
                                    provider = location.getProvider();
                                    // The fix age is in milliseconds, and anything over 60000 is
                                    // old. Example: a fix taken 90 s ago gives ageL = 90000 and
                                    // oldLoc = true.
                                    Long ageL = System.currentTimeMillis() - locTime;
                                    Log.d("GPS Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy) + ", old=" + String.valueOf((ageL / 1000)) + "sec");
                                    //quality check
                                    if (ageL > 60000) oldLoc = true; else oldLoc = false;
                                }
                                //stop network location request
                                if (isNetworkEnabled && !oldLoc && !((accuracy > 100) && isGPSEnabled)) {
                                    // This is reached only with a fresh fix that is within 100 m,
                                    // or with GPS off. oldLoc is false here, so the test reduces
                                    // to accuracy <= 100. Example: a 20 s old fix at 40 m removes
                                    // the listener and checks the position. At 300 m with GPS off,
                                    // network updates keep running under the timeout.
                                    if ((accuracy <= 100) || oldLoc) {
                                        // if accuracy is good then turn off
                                        stopUsingGPS();
                                        // Skips the comparison while a coordinate is exactly 0,
                                        // which is the field's value before any fix was read.
                                        if ((latitude != 0) && (longitude != 0)) {
                                        //check difference to last location (put on SP)
                                        checkLocChange(location);
                                        }
                                    } else {
                                        // if accuracy is not good then keep waiting for network updates, add timer
                                        mHandler = new Handler();
                                        startRepeatingTask();
                                    }
                                } else {
                                    // if no values from network then start GPS, add timer
                                    locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            MIN_TIME_BW_UPDATES,
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                                    // starting add'l timer
                                    mHandler = new Handler();
                                    // This branch is taken when the fix is missing, over a minute
                                    // old, or worse than 100 m while GPS is enabled. Network
                                    // updates also stay registered, so both providers feed
                                    // onLocationChanged. They run until a fix under 100 m or the
                                    // timeout, and removeUpdates then drops this listener from
                                    // every provider.
                                    startRepeatingTask();
                                }
                            }
                        } else {
                            // GPS-only path: no cached fix is read here, so the method returns
                            // whatever location already held, which is null on a fresh object.
                            this.canGetLocation = true;
                            //request location
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            // starting add'l timer
                            mHandler = new Handler();
                            startRepeatingTask();

                            if (!disableNetwork) {
                                // no network location provider
                                Log.d("GPS Pos: ", " No network location permission!");
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, such as a SecurityException from the location calls, is logged,
                    // and location is still returned.
                    e.printStackTrace();
                    Log.d("GPS Pos: ", " No location permission, error:" + e.getMessage());
                }
            }
        }

        return location;
    }


    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        // Does nothing until getLocation has fetched the manager. It does not cancel the tick, so
        // callers that want the timer gone also call stopRepeatingTask.
        if(locationManager != null){
            try {
                locationManager.removeUpdates(GPSTracker.this);
                Log.d("GPS Pos: ", " removeUpdate done");
            } catch(Exception e) {
                e.printStackTrace();
                Log.d("GPS Pos: ", " removeUpdate error:" + e.getMessage());
            }
        }
    }

    /**
     * Function to get latitude
     * */
    protected double getLatitude(){
        // The location field holds the newest fix, from getLocation or onLocationChanged.
        if(location != null){
            latitude = location.getLatitude();
        }

        return latitude;
    }

    /**
     * Function to get longitude
     * */
    protected double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        return longitude;
    }

    /**
     * Function to get accuracy
     * */
    protected float getAccuracy(){
        // With no fix this returns 9999 if getLocation reached the provider code, and 0 otherwise.
        if(location != null){
            accuracy = location.getAccuracy();
        }

        return accuracy;
    }

    /**
     * Function to get location provider
     * */
    protected String getProvider(){
        if(location != null){
            provider = location.getProvider();
        }

        return provider;
    }

    /**
     * Function to get location time
     * */
    protected long getTime(){
        if(location != null){
            locTime = location.getTime();
        }

        return locTime;
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    protected boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Settings alert dialog; currently shows nothing
     * */
    protected void showSettingsAlert(){
    }


    /**
     * The new fix replaces the location field, so the getters return it.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        locTime = location.getTime();
        provider = location.getProvider();
        Long ageL = System.currentTimeMillis() - locTime;
        Log.d("GPS Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy) + ", old=" + String.valueOf((ageL / 1000)) + "sec");

        // Every fix with non-zero coordinates is compared, even one too coarse to stop the
        // request, because checkLocChange applies its own accuracy limit. The stop test below
        // needs accuracy strictly under 100 m: 99.5 m stops the updates and the timer, while 100 m
        // keeps them.
        if ((latitude != 0) && (longitude != 0)) {
            //check difference to last location (put on SP)
            checkLocChange(location);
        }

        //if accuracy is enough, then location request can stopped
        if (accuracy < 100) {
            // removeUpdate
            stopUsingGPS();
            // turing off timer
            stopRepeatingTask();
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only GPS is tracked: turning it off sets its status key to 0, and other providers are
        // only logged.
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("GPS Pos: ", " onProviderDisabled: " + provider);
        if (provider.equals("gps")) {editor.putInt("LocGPSstatusKey", 0); editor.apply();}
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GPS Pos: ", " onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Stores the raw GPS status integer under the same key that onProviderDisabled sets to 0.
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("GPS Pos: ", " onStatusChanged: " + provider + String.valueOf(status));
        //check only GPS
        if (provider.equals("gps")) {editor.putInt("LocGPSstatusKey", status); editor.apply();}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }



    //timeout check for GPS or network location providers
    private void startRepeatingTask() {
        // The reset gives each timer the full window. run is called directly, so the first tick
        // runs now. mHandler must already exist, and each caller sets it just before with new
        // Handler() on the calling thread's Looper.
        counter = 0; // reset counter
        try {
            mStatusChecker.run();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRepeatingTask() {
        try {
            // If no timer was ever started, mHandler is null; the exception that follows is caught
            // and printed.
            mHandler.removeCallbacks(mStatusChecker);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    //timeout check [end]


    // check that location change is significant
    // detect change with enough accuracy and difference between new location and last saved location
    protected void checkLocChange(Location location) {
        // Always writes a status line, and moves the reference point saved under
        // LocLatiKey/LocLongKey only when the change is large and accurate enough.
        sharedpreferences = mContext.getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = mContext.getResources();

        double Old_Latitude;     // last latitude
        double Old_Longitude;    // last longitude
        Double diffLoc; //  difference in metr


        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();
        String provider = location.getProvider();
        long locTime = location.getTime();

        Location loc1 = new Location("");  //last location
        Location loc2 = new Location("");  //new location
        // Coordinates are stored as raw double bits in long entries; a missing entry reads as 0
        // bits, i.e. 0.0.
        Old_Latitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
        Old_Longitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));
        // With no saved point, the current fix becomes the reference, so the distance comes out as
        // 0 and no change is reported.
        if(Old_Latitude == 0) {
            editor.putLong("LocLatiKey", Double.doubleToLongBits(latitude));
            editor.putLong("LocLongKey", Double.doubleToLongBits(longitude));
            editor.apply();
            Old_Latitude = latitude;
            Old_Longitude =longitude;
        }
        loc1.setLatitude(Old_Latitude);
        loc1.setLongitude(Old_Longitude);

        loc2.setLatitude(latitude);
        loc2.setLongitude(longitude);

        // The distance is in metres. Any zero coordinate forces 0, so a fix exactly on the equator
        // or the prime meridian never counts as movement.
        if ((latitude != 0) && (longitude != 0) && (Old_Latitude != 0) && (Old_Longitude != 0))  {
            diffLoc = Double.valueOf(loc1.distanceTo(loc2));
        }
        else
        {
            diffLoc = 0.0;
        }

        String chStr;
        // The time shown is the wall-clock time of this check, not the fix time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date currentLocalTime = Calendar.getInstance().getTime();
        chStr = sdf.format(currentLocalTime);
        //timestamp
        if (System.currentTimeMillis() - locTime > 60000) chStr = "??:??";

        chStr = chStr + ":" + provider;
        DecimalFormat coordFormat = new DecimalFormat("00.0000");
        // Normalises locale output to a dot separator and an ASCII minus, e.g. 7.5 gives 07.5000
        // and -3.25 gives -03.2500.
        String chStrL = coordFormat.format(latitude).replace(",",".").replace("\u2212","-") + ", " + coordFormat.format(longitude).replace(",",".").replace("\u2212","-");
        DecimalFormat valFormat = new DecimalFormat("###0.0");
        chStrL = chStrL + ", " + res.getString(R.string.accuracy_short) + valFormat.format(accuracy) + "m";

        Log.d("GPS Pos: Loc.diff=", valFormat.format(diffLoc) + "m   ");
        String SdiffLoc = valFormat.format(diffLoc);

        // Example line: status prefix + "14:05:network:07.5000, 12.3400, " + accuracy label +
        // "25.0m".
        String Str = res.getString(R.string.Motion_gps_status) + chStr + ":" + chStrL;
        editor.putString("Status_4Key", Str);
        editor.apply();

        // Small moves are always measured against the same saved point, so they add up until one
        // check exceeds MainActivity.LOCATION_LIMIT with accuracy under
        // MainActivity.HOME_LOCATION_LIMIT.
        if (diffLoc > MainActivity.LOCATION_LIMIT && accuracy < MainActivity.HOME_LOCATION_LIMIT) {
            // The last-action text is written only when SensorGpsUse_Key is true or missing, but
            // the new reference point below is saved either way.
            SimpleDateFormat sdfChT = new SimpleDateFormat("d.MM.yyy, HH:mm");
            Date currentChTime = Calendar.getInstance().getTime();
            String chTime = sdfChT.format(currentChTime);

            //refresh saved position
            if (sharedpreferences.getBoolean("SensorGpsUse_Key", true) == true) {
                editor.putString("LastActionKey", res.getString(R.string.Motion_gps_changed) + SdiffLoc + "m   " + chTime);
                editor.putString("LastActionModeKey", "LOCATION CHANGED");
            }//locationLastAction

            //save new location
            editor.putLong("LocLatiKey", Double.doubleToLongBits(latitude));
            editor.putLong("LocLongKey", Double.doubleToLongBits(longitude));
            //save add'l info
            editor.putFloat("LocAccKey", accuracy); // accuracy
            editor.putLong("LocTimeKey", locTime); // time
            editor.putString("LocProviderKey", provider); //provider
            editor.apply();
        }

    }
    //end check location

}
