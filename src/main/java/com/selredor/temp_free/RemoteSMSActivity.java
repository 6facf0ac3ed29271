/*
 * Shows and edits the settings for remote SMS control, all kept in one private preferences file.
 * Each group has its own keys: status requests, one on/off pair, and a second on/off pair. The
 * Start and Stop buttons write a single on/off flag, and three dialogs edit each group's enable
 * flags and codes. Saving a dialog also clears that group's last-request text and counter.
 * onResume applies the password lock, colours the Start/Stop buttons and then starts a one-minute
 * Handler loop that redraws the summary through showData until onStop or onDestroy removes it.
 */
package com.selredor.temp_free;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


public class RemoteSMSActivity extends AppCompatActivity {

    /**
     * Made visible by onResume while the stored lock flag is set, next to the buttons it disables.
     */
    private TextView passwordInfo;
    /**
     * These three open the settings dialogs; onResume turns off their clickability, together with
     * Start and Stop, whenever the lock flag is set.
     */
    private Button setPara1, setPara2, setPara3;
    /**
     * The three summary checkboxes are only written by showData, each as the OR of its group's
     * four enable flags; nothing here reads their state back.
     */
    private CheckBox enaReq ;
    private TextView lastReq;
    private TextView reqCounter;
    private CheckBox enaOnOff;
    private TextView lastOnOff;
    private TextView onOffCounter;
    private CheckBox enaPmOnOff;
    private TextView lastPmOnOff;
    private TextView pmOnOffCounter;
    private String statisticTxt;

    private Button start, stop;
    private CheckBox waitUser;

    /**
     * Shared by setStart, setStop, the refresh runnable and onResume, and read by showData, so
     * onResume must assign it before showData first runs.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Assigned in onCreate; the dialog methods and showData each fetch their own local Resources
     * instead of reading this field.
     */
    private Resources res;

    // refresh display -->
    private Handler mHandler;
    /**
     * Delay in milliseconds between refreshes: 60000 ms is 60 seconds.
     */
    private int mInterval = 60000; // 1 Minute
    private Boolean AlertDone = false;
    // <--

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_sms);

        final Toolbar toolbar = findViewById(R.id.remoteSMS_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling the up button, so the drawable replaces the default navigation icon.
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);


        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        // Views are only looked up here; onResume and showData then use them without checking for
        // null.
        passwordInfo = findViewById(R.id.passWordInfo);
        start = findViewById(R.id.btnStart);
        stop = findViewById(R.id.btnStop);
        setPara1 = findViewById(R.id.btnSetPara1);
        setPara2 = findViewById(R.id.btnSetPara2);
        setPara3 = findViewById(R.id.btnSetPara3);

        enaReq = findViewById(R.id.enable_statusReqCheckBox);
        lastReq = findViewById(R.id.last_req);
        reqCounter = findViewById(R.id.req_counter);

        enaOnOff = findViewById(R.id.enable_onOffReqCheckBox);
        lastOnOff = findViewById(R.id.last_onOff_req);
        onOffCounter = findViewById(R.id.onOff_counter);

        enaPmOnOff = findViewById(R.id.enable_pm_onOffReqCheckBox);
        lastPmOnOff = findViewById(R.id.last_pm_onOff_req);
        pmOnOffCounter = findViewById(R.id.pmOnOff_counter);
    }

    /**
     * Turns remote SMS on: stores true under the on/off key and shows Start as the active button.
     * The View argument is not read.
     */
    public void setStart(View view){
        // Mode 0 is Context.MODE_PRIVATE; every method in this class opens the same named file.
        sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("RemoteSMS: ", "Start");
        editor.putBoolean("RemoteSmsOnKey", true);
        // apply writes the in-memory value at once and saves to disk in the background, so a later
        // read in this process sees the new value straight away.
        editor.apply();
        // Uses the same colour pairing that onResume derives from the stored flag, so the buttons
        // look the same after the activity is recreated.
        start.setBackgroundColor(Color.GREEN);
        stop.setBackgroundColor(Color.LTGRAY);
    }
    /**
     * Mirror of setStart: stores false under the on/off key and shows Stop as the active button.
     */
    public void setStop(View view){
        sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("RemoteSmsOnKey", false);
        editor.apply();
        Log.d("RemoteSMS: ", "Stop");
        start.setBackgroundColor(Color.LTGRAY);
        stop.setBackgroundColor(Color.GREEN);
    }

    /**
     * Opens the status-request dialog, filled from the stored enable flags and code. The values
     * are written back only when Save is pressed and the code passes the length check.
     */
    public void setPara1(View view){
        final SharedPreferences sharedpreferences = this.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        // The editor is created before the dialog opens but only applied in the accepted Save
        // branch, so Cancel or a rejected code leaves the stored values unchanged.
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        final CheckBox ena1SMS, ena2SMS, ena3SMS, enaAllSMS;
        final View dialogLayout = inflater.inflate(R.layout.remote_sms_para1, null);
        final EditText password;

        ena1SMS = dialogLayout.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS = dialogLayout.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS = dialogLayout.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS = dialogLayout.findViewById(R.id.enableAll_SMSCheckBox);

        password = dialogLayout.findViewById(R.id.password);
        ena1SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReq1Key", false));
        ena2SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReq2Key", false));
        ena3SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReq3Key", false));
        enaAllSMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", false));
        // A code that was never saved shows as an empty field, which Save would then reject as too
        // short.
        password.setText(sharedpreferences.getString("RemoteSms_req_SMS_codeKey", ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_req_titel))
                .setView(dialogLayout)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accepts 1 to 8 characters: "12345678" is stored, while "" and
                        // "123456789" only show a toast. The dialog still closes, so the user has
                        // to reopen it and enter the values again.
                        if (password.getText().length() < 1){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short) , Toast.LENGTH_LONG).show();
                        } else {
                            if (password.getText().length() > 8){
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long) , Toast.LENGTH_LONG).show();
                            } else {
                                // Only reached for a valid code; the four checkbox states and the
                                // code are staged together and written by the single apply below.
                                editor.putBoolean("RemoteSms_enableReq1Key", ena1SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReq2Key", ena2SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReq3Key", ena3SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReqAllKey", enaAllSMS.isChecked());
                                editor.putString("RemoteSms_req_SMS_codeKey", password.getText().toString());
                                // Changing the settings starts the statistics over: the last
                                // request becomes blank and the count goes back to zero.
                                editor.putString("RemoteSms_last_reqKey", "");       // last request
                                editor.putInt("RemoteSms_req_counterKey", 0 );  // reset counter
                                editor.apply();

                                // Works because apply has already updated the in-memory
                                // preferences; showData reads them through the field set in
                                // onResume, which points to the same named file.
                                showData();
                            }
                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // Empty on purpose: the dialog closes and the unapplied editor is dropped.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }
    /**
     * Opens the dialog for the first on/off group: four enable flags, separate on and off enables,
     * and the two codes that switch it.
     */
    public void setPara2(View view){
        final SharedPreferences sharedpreferences = this.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        final CheckBox ena1SMS, ena2SMS, ena3SMS, enaAllSMS, enaOn, enaOff;
        final View dialogLayout = inflater.inflate(R.layout.remote_sms_para2, null);
        final EditText onCode, offCode;

        ena1SMS = dialogLayout.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS = dialogLayout.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS = dialogLayout.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS = dialogLayout.findViewById(R.id.enableAll_SMSCheckBox);
        enaOn = dialogLayout.findViewById(R.id.enable_on_CheckBox);
        enaOff = dialogLayout.findViewById(R.id.enable_off_CheckBox);

        onCode = dialogLayout.findViewById(R.id.passwordOn);
        offCode = dialogLayout.findViewById(R.id.passwordOff);
        ena1SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnOff1Key", false));
        ena2SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnOff2Key", false));
        ena3SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnOff3Key", false));
        enaAllSMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnOffAllKey", false));
        enaOn.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnKey", false));
        enaOff.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOffKey", false));
        onCode.setText(sharedpreferences.getString("RemoteSms_TaOnOff_OnCodeKey", ""));
        offCode.setText(sharedpreferences.getString("RemoteSms_TaOnOff_OffCodeKey", ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_wd_titel))
                .setView(dialogLayout)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checks run in this order: an empty code first, then a code over 8
                        // characters, then equal codes. Only the first failing check shows its
                        // toast.
                        if ((onCode.getText().length() < 1) || (offCode.getText().length() < 1)){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short) , Toast.LENGTH_LONG).show();
                        } else {
                            if ((onCode.getText().length() > 8) || (offCode.getText().length() > 8)){
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long) , Toast.LENGTH_LONG).show();
                            } else {
                                // An exact, case-sensitive comparison: "ON1" and "ON1" are
                                // rejected, but "ON1" and "on1" count as different and are saved.
                                // Distinct codes let a single message mean only on or only off.
                                if(onCode.getText().toString().equals(offCode.getText().toString())){
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_same) , Toast.LENGTH_LONG).show();
                                } else {

                                    editor.putBoolean("RemoteSms_enableTaOnOff1Key", ena1SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableTaOnOff2Key", ena2SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableTaOnOff3Key", ena3SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableTaOnOffAllKey", enaAllSMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableTaOnKey", enaOn.isChecked());
                                    editor.putBoolean("RemoteSms_enableTaOffKey", enaOff.isChecked());
                                    editor.putString("RemoteSms_TaOnOff_OnCodeKey", onCode.getText().toString());
                                    editor.putString("RemoteSms_TaOnOff_OffCodeKey", offCode.getText().toString());
                                    // Clears only this group's statistics; the other two groups
                                    // keep their last request and counter.
                                    editor.putString("RemoteSms_last_TaOnOffKey", "");           // last request
                                    editor.putInt("RemoteSms_TaOnOff_counterKey", 0);            // reset counter
                                    editor.apply();

                                    showData();
                                }
                            }
                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }
    /**
     * Works like setPara2, but uses its own layout, title and set of keys, so the two on/off
     * groups are stored separately.
     */
    public void setPara3(View view){
        final SharedPreferences sharedpreferences = this.getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        final CheckBox ena1SMS, ena2SMS, ena3SMS, enaAllSMS, enaOn, enaOff;
        final View dialogLayout = inflater.inflate(R.layout.remote_sms_para3, null);
        final EditText onCode, offCode;

        ena1SMS = dialogLayout.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS = dialogLayout.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS = dialogLayout.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS = dialogLayout.findViewById(R.id.enableAll_SMSCheckBox);
        enaOn = dialogLayout.findViewById(R.id.enable_on_CheckBox);
        enaOff = dialogLayout.findViewById(R.id.enable_off_CheckBox);

        onCode = dialogLayout.findViewById(R.id.passwordOn);
        offCode = dialogLayout.findViewById(R.id.passwordOff);
        ena1SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnOff1Key", false));
        ena2SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnOff2Key", false));
        ena3SMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnOff3Key", false));
        enaAllSMS.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnOffAllKey", false));
        enaOn.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnKey", false));
        enaOff.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOffKey", false));
        onCode.setText(sharedpreferences.getString("RemoteSms_BaOnOff_OnCodeKey", ""));
        offCode.setText(sharedpreferences.getString("RemoteSms_BaOnOff_OffCodeKey", ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_pm_titel))
                .setView(dialogLayout)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if ((onCode.getText().length() < 1) || (offCode.getText().length() < 1)){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short) , Toast.LENGTH_LONG).show();
                        } else {
                            if ((onCode.getText().length() > 8) || (offCode.getText().length() > 8)){
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long) , Toast.LENGTH_LONG).show();
                            } else {
                                // Same rule as the other on/off dialog: the on and off codes must
                                // differ, and the comparison is case-sensitive.
                                if(onCode.getText().toString().equals(offCode.getText().toString())){
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_same) , Toast.LENGTH_LONG).show();
                                } else {

                                    editor.putBoolean("RemoteSms_enableBaOnOff1Key", ena1SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableBaOnOff2Key", ena2SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableBaOnOff3Key", ena3SMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableBaOnOffAllKey", enaAllSMS.isChecked());
                                    editor.putBoolean("RemoteSms_enableBaOnKey", enaOn.isChecked());
                                    editor.putBoolean("RemoteSms_enableBaOffKey", enaOff.isChecked());
                                    editor.putString("RemoteSms_BaOnOff_OnCodeKey", onCode.getText().toString());
                                    editor.putString("RemoteSms_BaOnOff_OffCodeKey", offCode.getText().toString());
                                    // Resets only this group's last request and counter, which
                                    // showData shows in the third summary row.
                                    editor.putString("RemoteSms_last_BaOnOffKey", "");           // last request
                                    editor.putInt("RemoteSms_BaOnOff_counterKey", 0);            // reset counter
                                    editor.apply();

                                    showData();
                                }
                            }
                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Each help button opens a plain dialog built with the framework AlertDialog, not the
     * support-library one used by the settings dialogs. The three differ only in their title.
     */
    public void Info1(View view){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RemoteSMSActivity.this);
        builder.setTitle("Status request help");
        builder.setMessage("......");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing through cancel has no side effect here, since no cancel listener
                        // is set.
                        dialog.cancel();
                    }
                });
        builder.show();
    }
    public void Info2(View view){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RemoteSMSActivity.this);
        builder.setTitle("Watchdog control help");
        builder.setMessage("......");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
    public void Info3(View view){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RemoteSMSActivity.this);
        builder.setTitle("Homelocation monitoring help");
        builder.setMessage("......");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    //**********************************************************
    //
    // refresh display -->
    //
    //**********************************************************

    Runnable mStatusChecker = new Runnable() {
        // Each run reloads the preferences, redraws the summary and schedules itself again, which
        // makes a loop that lasts until its callbacks are removed.
        @Override
        public void run() {
            // Assigning the field again means showData reads from the preferences object fetched
            // here, not from one kept since an earlier call.
            sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);

            showData();

            // Posts to whichever Handler onResume created last, so the loop runs on that Handler's
            // thread and needs mHandler to be non-null.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Calls run directly on the current thread, so the first refresh happens at once and later
     * ones every mInterval. If anything inside throws, the exception is printed and no later
     * refresh is scheduled.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes every pending post of mStatusChecker from mHandler. If mHandler is still null, the
     * NullPointerException is caught and printed.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // <-- end refresh display

    @Override
    protected void onResume() {
        super.onResume();

        // Read fresh on each resume, so changes made in other screens show up as soon as this one
        // returns to the front.
        sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", 0);

        // A key that was never written counts as locked, so the controls start out disabled until
        // something stores false under this key. The help buttons are never locked.
        if (sharedpreferences.getBoolean("PasswordLockedKey", true)){
            passwordInfo.setVisibility(View.VISIBLE);
            start.setClickable(false);
            stop.setClickable(false);
            setPara1.setClickable(false);
            setPara2.setClickable(false);
            setPara3.setClickable(false);
        } else {
            passwordInfo.setVisibility(View.GONE);
            start.setClickable(true);
            stop.setClickable(true);
            setPara1.setClickable(true);
            setPara2.setClickable(true);
            setPara3.setClickable(true);
        }

        // The default here is true, so with no stored flag Start shows as active. setStart and
        // setStop keep the key in step with the colours.
        if (sharedpreferences.getBoolean("RemoteSmsOnKey", true)){
            start.setBackgroundColor(Color.GREEN);
            stop.setBackgroundColor(Color.LTGRAY);
        } else {
            start.setBackgroundColor(Color.LTGRAY);
            stop.setBackgroundColor(Color.GREEN);
        }

        // Draws the summary right away; startRepeatingTask below draws it once more at once and
        // then once a minute.
        showData();

        // A new Handler is made on each resume, and it binds to the calling thread's looper, which
        // is the main thread here. stopRepeatingTask can only cancel posts made to this instance,
        // so a refresh left from a pause without onStop is removed before it is replaced.
        if (mHandler != null) stopRepeatingTask();
        // Created here rather than in onCreate, and only after the old instance's callbacks are
        // removed.
        mHandler = new Handler();
        startRepeatingTask();
    }
    /**
     * Copies the stored statistics into the three summary rows. It only reads preferences and
     * writes views, so it can run from the dialogs, onResume and the refresh loop in any order.
     */
    protected void showData(){

        final Resources res = getResources();

        // A key that was never written counts as disabled, as in the dialogs. Each summary box is
        // the OR of its four enable keys, so any one of them being true checks it.
        enaReq.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReq1Key", false)    ||
                          sharedpreferences.getBoolean("RemoteSms_enableReq2Key", false)    ||
                           sharedpreferences.getBoolean("RemoteSms_enableReq3Key", false)    ||
                             sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", false));
        // A blank text means no request has been stored since the settings were last saved.
        lastReq.setText(sharedpreferences.getString("RemoteSms_last_reqKey", ""));
        // The label from resources is followed by the stored count in decimal; an absent counter
        // reads as 0, so a stored 3 appends "3".
        reqCounter.setText(res.getString(R.string.Remote_number_req) + String.valueOf(sharedpreferences.getInt("RemoteSms_req_counterKey", 0)));

        // Summary for the first on/off group, built the same way as the status-request row above.
        enaOnOff.setChecked(sharedpreferences.getBoolean("RemoteSms_enableTaOnOff1Key", false)    ||
                            sharedpreferences.getBoolean("RemoteSms_enableTaOnOff2Key", false)    ||
                            sharedpreferences.getBoolean("RemoteSms_enableTaOnOff3Key", false)    ||
                            sharedpreferences.getBoolean("RemoteSms_enableTaOnOffAllKey", false));
        lastOnOff.setText(sharedpreferences.getString("RemoteSms_last_TaOnOffKey", ""));
        // This row and the one below use the same label resource but separate counter keys.
        onOffCounter.setText(res.getString(R.string.Remote_number_controls) + String.valueOf(sharedpreferences.getInt("RemoteSms_TaOnOff_counterKey", 0)));

        // Summary for the second on/off group, from the keys that setPara3 writes.
        enaPmOnOff.setChecked(sharedpreferences.getBoolean("RemoteSms_enableBaOnOff1Key", false)    ||
                              sharedpreferences.getBoolean("RemoteSms_enableBaOnOff2Key", false)    ||
                              sharedpreferences.getBoolean("RemoteSms_enableBaOnOff3Key", false)    ||
                              sharedpreferences.getBoolean("RemoteSms_enableBaOnOffAllKey", false));
        lastPmOnOff.setText(sharedpreferences.getString("RemoteSms_last_BaOnOffKey", ""));
        pmOnOffCounter.setText(res.getString(R.string.Remote_number_controls) + String.valueOf(sharedpreferences.getInt("RemoteSms_BaOnOff_counterKey", 0)));

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the one-minute refresh while the activity is not visible; onResume starts a new
        // loop.
        stopRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second removal after onStop is harmless, because removeCallbacks with nothing pending
        // does nothing.
        stopRepeatingTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each handled item starts its activity on top of this one and returns true to consume the
        // click.
        switch (id){
            case R.id.action_main: {
                startActivity(new Intent(this, MainActivity.class));
                return true;
            }
            case R.id.action_remoteSMS: {
                // Starts a new instance of this same screen instead of leaving the current one in
                // place.
                startActivity(new Intent(this, RemoteSMSActivity.class));
                return true;
            }
            case R.id.action_feedback: {
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            }
            case R.id.action_help: {
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            }
            case R.id.action_terms: {
                startActivity(new Intent(this, TermsActivity.class));
                return true;
            }
            case R.id.action_flic: {
                startActivity(new Intent(this, FlicActivity.class));
                return true;
            }
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            case R.id.action_settings3: {
                startActivity(new Intent(this, Settings_3Activity.class));
                return true;
            }

            default: { }
        }

        // Items not matched above, such as the toolbar's up arrow, go to the base-class handling.
        return super.onOptionsItemSelected(item);
    }

}
