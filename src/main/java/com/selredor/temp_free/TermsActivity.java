/*
 * Shows the terms screen and records whether the user has accepted. onCreate reads
 * "TermsAgreedKey" from the shared preferences to choose the buttons: agree and disagree before
 * acceptance, start info after. Agreeing stores the flag, calls Sub.checkSensors, then opens a
 * dialog that saves a first contact name and phone number under "Name1Key" and "Phone1Key" before
 * finishing the activity. The options menu starts the app's other screens.
 */
package com.selredor.temp_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class TermsActivity extends AppCompatActivity {
    private String text = "";
    private TextView demoTxt;

    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Toolbar toolbar = findViewById(R.id.terms_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        demoTxt = findViewById(R.id.demoTxt);
        Button btnAgree = findViewById(R.id.btnTermsAgree);
        Button btnNotAgree = findViewById(R.id.btnTermsNotAgree);
        Button btnStartInfo = findViewById(R.id.btnStartInfo);

        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1",Context.MODE_PRIVATE);

        // Hidden on every creation; nothing in this class shows it again.
        demoTxt.setVisibility(View.GONE);

        // if Terms have already been agreed keep only the start info button visible
        if (sharedpreferences.getBoolean("TermsAgreedKey",false)) {
            btnAgree.setVisibility(View.GONE);
            btnNotAgree.setVisibility(View.GONE);
        }
        else {
            // Before acceptance the start info button is hidden, so only agree or disagree can be
            // chosen.
            btnStartInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the page by device language. "fi" gets the Finnish page and every other language
     * code gets the default one. Any exception is printed and swallowed, such as
     * ActivityNotFoundException when no app can open the link, so the screen stays as it is.
     */
    public void openLegalNotice(View view) {
        try {
            String language = Locale.getDefault().getLanguage();
            Intent intent;
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (language.equals("fi")) {
                intent.setData(Uri.parse("http://www.vendor-site.example/kayttoehdot/"));
            } else {
                intent.setData(Uri.parse("http://www.vendor-site.example/legal_notice/"));
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is stored with apply() before the sensor check and the contact dialog. A later
     * onCreate of this screen then sees true and hides the agree buttons, even if the user cancels
     * the contact dialog.
     */
    public void TermsAgree(View view) {
        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("TermsAgreedKey", true);
        editor.apply();
        Sub.checkSensors(this);
        StartInfo();
    }

    /**
     * No preference is written, so "TermsAgreedKey" keeps its stored value and the next opening
     * shows the same choice again.
     */
    public void TermsNotAgree(View view) {
        setResult(RESULT_OK, null);
        this.finish();
    }

    /**
     * For users who already agreed: shows only the information dialog, without the contact form
     * that first acceptance opens.
     */
    public void StartInfo(View view) {
        StartInfo2();
    }

    protected void StartInfo2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        res = getResources();
        builder.setTitle(res.getString(R.string.Terms_StartInfo));
        builder.setMessage(res.getString(R.string.Terms_Info));
        // OK dismisses the dialog and ends this activity.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
            builder.show();
        }


    /**
     * Builds the first-contact dialog from the start_info layout with both fields empty. The
     * editor and res are final because the button listeners capture them.
     */
    protected void StartInfo() {
            SharedPreferences sharedpreferences;
            sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedpreferences.edit();

            final Resources res = getResources();
            LayoutInflater li = LayoutInflater.from(this);
            // Inflated with no parent because the dialog hosts the view through setView.
            View promptsView = li.inflate(R.layout.start_info, null);
            final EditText name = promptsView.findViewById(R.id.Name);
            final EditText number = promptsView.findViewById(R.id.Number);
            TextView infoText = promptsView.findViewById(R.id.StartInfo);
            name.setText("", TextView.BufferType.EDITABLE);
            number.setText("", TextView.BufferType.EDITABLE);
            infoText.setText(res.getString(R.string.Terms_Info));

            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(res.getString(R.string.Terms_StartInfo)).setView(promptsView)
                    .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String phoneNumber = number.getText().toString();
                            // An empty number shows a toast and returns without saving or
                            // finishing. The dialog button still dismisses the dialog, so the
                            // activity stays open with no contact stored.
                            if (TextUtils.isEmpty(phoneNumber)) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Example: "1234" (4 characters) shows the warning with "???"
                            // appended, then falls through and is saved; "12345" is saved with no
                            // warning.
                            if (phoneNumber.length() < 5) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format) + "???", Toast.LENGTH_LONG).show();
                            }
                            // The name is saved as typed, even when empty, and any earlier first
                            // contact is overwritten.
                            editor.putString("Name1Key", name.getText().toString());
                            editor.putString("Phone1Key", number.getText().toString());
                            editor.apply();
                            finish();
                        }
                    })
                    .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        // Cancel finishes without writing a contact; the acceptance flag was
                        // already stored before this dialog opened.
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            alertDialogBuilder.show();
        }

    @Override
    protected void onStop() {
        super.onStop();


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item starts a new instance of its screen. Choosing action_terms stacks
        // another TermsActivity over this one. Unknown items go to the superclass.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_main:
                Intent intent_main = new Intent(this, MainActivity.class);
                startActivity(intent_main);
                return true;
            case R.id.action_settings:
                Intent intent_settings = new Intent(this, SettingsActivity.class);
                startActivity(intent_settings);
                return true;
            case R.id.action_settings3:
                Intent intent_settings3 = new Intent(this, Settings_3Activity.class);
                startActivity(intent_settings3);
                return true;
            case R.id.action_terms:
                Intent intent_terms = new Intent(this, TermsActivity.class);
                startActivity(intent_terms);
                return true;
            case R.id.action_feedback:
                Intent intent_feedback = new Intent(this, FeedbackActivity.class);
                startActivity(intent_feedback);
                return true;
            case R.id.action_flic:
                Intent intent_flic = new Intent(this, FlicActivity.class);
                startActivity(intent_flic);
                return true;
            case R.id.action_help:
                Intent intent_help = new Intent(this, HelpActivity.class);
                startActivity(intent_help);
                return true;
            case R.id.action_remoteSMS:
                Intent intent_rsms = new Intent(this, RemoteSMSActivity.class);
                startActivity(intent_rsms);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
