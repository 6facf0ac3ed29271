/*
 * Lets the user edit up to three alarm contacts and the per-contact channel boxes, all in the
 * shared preferences file. Each contact button opens a dialog prefilled from the stored name and
 * number; Save checks the number, writes both keys, then redraws that button. The boxes are bound
 * once in onCreate by building each key from the contact number and a flag name.
 */
package com.selredor.temp_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Contacts screen. Name and number of contacts 1 to 3 are edited with the start_info dialog and
 * kept as NameNKey and PhoneNKey; each contact's SMS, call, location and battery boxes are stored
 * as EnaNSMSKey, EnaNCallKey, EnaNLocKey and EnaNBatKey as soon as they are clicked.
 */
public class Settings_3Activity extends AppCompatActivity {

    /**
     * The middle part of each box key; with contact 2 and "Loc" the key becomes "Ena2LocKey".
     */
    private static final String[] FLAGS = {"SMS", "Call", "Loc", "Bat"};
    /**
     * Indexed by contact number minus one, so contact 1 is btnContact1.
     */
    private static final int[] CONTACT_BUTTONS = {R.id.btnContact1, R.id.btnContact2, R.id.btnContact3};
    /**
     * Rows are contacts 1 to 3 and columns follow the order of FLAGS, so FLAG_BOXES[2][1] is
     * contact 3's call box.
     */
    private static final int[][] FLAG_BOXES = {
            {R.id.ena1SMSCheckBox, R.id.ena1CallCheckBox, R.id.ena1LocCheckBox, R.id.ena1BatCheckBox},
            {R.id.ena2SMSCheckBox, R.id.ena2CallCheckBox, R.id.ena2LocCheckBox, R.id.ena2BatCheckBox},
            {R.id.ena3SMSCheckBox, R.id.ena3CallCheckBox, R.id.ena3LocCheckBox, R.id.ena3BatCheckBox}};

    private SharedPreferences sharedpreferences;
    /**
     * Cached here because the dialog's click listener reads strings from it after onCreate.
     */
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings3);

        Toolbar toolbar = findViewById(R.id.settings3_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

        // Contacts are numbered from 1 to match the key names, and arrays are indexed with contact
        // - 1.
        for (int contact = 1; contact <= 3; contact++) {
            showContact(contact);
            for (int flag = 0; flag < FLAGS.length; flag++) {
                // For example, contact 3 and flag 1 bind ena3CallCheckBox to "Ena3CallKey".
                Sub.bindCheckBox(findViewById(FLAG_BOXES[contact - 1][flag]), "Ena" + contact + FLAGS[flag] + "Key");
            }
        }
    }

    private void showContact(int contact) {
        Button button = findViewById(CONTACT_BUTTONS[contact - 1]);
        // Two lines, name over number; an unset contact shows an empty string for each.
        button.setText(sharedpreferences.getString("Name" + contact + "Key", "") + "\n"
                + sharedpreferences.getString("Phone" + contact + "Key", ""));
    }

    /**
     * Handler of the three contact buttons; a button's tag is its contact number. The number is
     * checked as TermsActivity checks the first contact: an empty one only toasts, a short one is
     * saved with a warning.
     */
    public void editContact(View view) {
        // Each button's tag must be "1", "2" or "3". The number both builds the keys and indexes
        // CONTACT_BUTTONS in showContact.
        final int contact = Integer.parseInt((String) view.getTag());
        // Inflated with no parent because the dialog supplies its own container through setView.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.start_info, null);
        final EditText name = promptsView.findViewById(R.id.Name);
        final EditText number = promptsView.findViewById(R.id.Number);
        // Prefilled from storage, so Save with no edits writes the same values back.
        name.setText(sharedpreferences.getString("Name" + contact + "Key", ""));
        number.setText(sharedpreferences.getString("Phone" + contact + "Key", ""));

        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.Menu_contacts) + " " + contact)
                .setView(promptsView)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String phoneNumber = number.getText().toString();
                        // The dialog still closes on Save; with an empty number only the toast
                        // shows and nothing is stored.
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // For example, "1234" shows the format toast with "???" added, but
                        // execution falls through and the number is saved.
                        if (phoneNumber.length() < 5) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format) + "???", Toast.LENGTH_LONG).show();
                        }
                        // apply() writes asynchronously but updates the in-memory values at once,
                        // so showContact below already reads the new name and number.
                        sharedpreferences.edit()
                                .putString("Name" + contact + "Key", name.getText().toString())
                                .putString("Phone" + contact + "Key", phoneNumber)
                                .apply();
                        showContact(contact);
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that Sub.openMenuItem does not handle fall through to the activity's default
        // handling.
        return Sub.openMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
    }
}
