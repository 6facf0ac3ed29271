/*
 * Help screen: each public handler that takes a View shows one help text from the string
 * resources, either in a dialog with an OK button or as a long toast. The toolbar menu opens the
 * app's other screens. onCreate must run first to inflate activity_help and install the toolbar as
 * the action bar, which the options menu and the up arrow rely on. The res and text fields are
 * scratch values that every handler overwrites before use, so no handler depends on an earlier
 * call.
 */
package com.selredor.temp_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class HelpActivity extends AppCompatActivity {
    private Resources res;
    private String text = "";
    /**
     * The View argument is ignored; this form only lets the dialog be used as a click handler, and
     * the no-argument version does the work.
     */
    public void StartInfo(View v)
    {
        StartInfo();
    }
    /**
     * Builds a new dialog on each call, titled from Terms_StartInfo with Terms_Info as the body.
     * The second getResources call only refreshes the field.
     */
    public void StartInfo()
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        res = getResources();
        text = res.getString(R.string.Terms_StartInfo);
        dlgAlert.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Terms_Info);
        dlgAlert.setMessage(text) ;
        // OK just cancels the dialog and changes no state.
        dlgAlert.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //  Actions when the user clicks OK;
                    dialog.cancel();
            }
        });
        dlgAlert.show();
    }
    /**
     * Same pattern as StartInfo with Help_info and Help_long, but only in the View form.
     */
    public void Info(View v)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        res = getResources();
        text = res.getString(R.string.Help_info);
        dlgAlert.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Help_long);
        dlgAlert.setMessage(text) ;
        dlgAlert.setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            //  Actions when the user clicks OK;
            dialog.cancel();
        }
        });
        dlgAlert.show();
    }
    /**
     * Each help_ handler below follows one pattern. It looks up its own string and shows it as a
     * long toast on the application context. The View argument is unused, so any view can trigger
     * it.
     */
    public void help_clock(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_clock);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_remote(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_remote);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_max(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_max);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_min(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_min);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_alarmOnOff(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_alarmOnOff);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_highLim(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_highLim);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_lowLim(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_lowLim);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_flic(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_flic);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_burglarAlarmOnOff(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_burglarAlarmOnOff);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_fahrenheit(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_fahrenheit);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_highAlarmDelay(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_highAlarmDelay);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_tempCorr(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_tempCorr);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_disableCode(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_disableCode);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_trigger(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_trigger);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_sendStatus(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_sendStatus);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_notif(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_notif);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    /**
     * From here on, the resource names differ from the handler names. help_openSettings uses
     * Help_perms, help_powerSave uses Help_bat_opt and help_batLow uses Help_bat_low, so a rename
     * must change both.
     */
    public void help_openSettings(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_perms);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_powerSave(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_bat_opt);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    public void help_batLow(View v)
    {
        res = getResources();
        text = res.getString(R.string.Help_bat_low);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass must run first, and the toolbar lookup below needs the activity_help
        // layout inflated here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.help_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The toolbar must be installed before getSupportActionBar, which would otherwise return
        // null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling up navigation so this white arrow replaces the default up indicator.
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        // Set here, but each handler reloads it before use.
        res = getResources();

        // Replaces the default overflow icon with ic_stat_menu.
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

    }

    @Override
    protected void onStop() {
        // onStop and onDestroy only defer to the superclass; the activity holds nothing that needs
        // releasing.
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    //toolbar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each listed item starts its screen with a plain Intent and returns true to mark the
        // click as handled. Any other id, including the up arrow, goes to the superclass.
        switch (id) {
            case R.id.action_main:
                Intent intent_a = new Intent(this, MainActivity.class);
                startActivity(intent_a); /////MainActivity
                return true;
            case R.id.action_settings:
                Intent intent_s2 = new Intent(this, SettingsActivity.class);
                startActivity(intent_s2); /////SettingsActivity
                return true;
            case R.id.action_settings3:
                Intent intent_s3 = new Intent(this, Settings_3Activity.class);
                startActivity(intent_s3); /////Settings_3Activity
                return true;
            // Help is also offered from this screen and still starts HelpActivity with a new
            // Intent.
            case R.id.action_help:
                Intent intent_h = new Intent(this, HelpActivity.class);
                startActivity(intent_h); /////HelpActivity
                return true;
            case R.id.action_flic:
                Intent intent_f = new Intent(this, FlicActivity.class);
                startActivity(intent_f); /////FlicActivity
                return true;
            case R.id.action_remoteSMS:
                Intent intent_r = new Intent(this, RemoteSMSActivity.class);
                startActivity(intent_r); /////RemoteSMSActivity
                return true;
            case R.id.action_terms:
                Intent intent_t = new Intent(this, TermsActivity.class);
                startActivity(intent_t); /////TermsActivity
                return true;
            case R.id.action_feedback:
                Intent intent_q = new Intent(this, FeedbackActivity.class);
                startActivity(intent_q); /////FeedbackActivity
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
