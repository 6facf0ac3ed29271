/*
 * Binds the Flic options to the preferences file that the rest of the app shares. It starts the
 * Flic app's button grab and stores the returned button, and it stores the chosen press sound,
 * taking a lasting read grant on a picked audio file. Both outside round trips come back through
 * onActivityResult, told apart by request code. onResume redraws the button name, the last click
 * and the click counter, so values written while this screen was away appear on return.
 */
package com.selredor.temp_free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

/**
 * Flic screen: Flic on/off, connecting Flic button 2 through the Flic app, the alarm, up and down
 * options that FlicReceiver reads, and the sound a press plays: none (0), alarm (3), gong (4) or
 * an own sound (5) picked with request code SettingsActivity.PICK_FLIC_SOUND.
 */
public class FlicActivity extends AppCompatActivity {

    /**
     * Request code for the grab; onActivityResult uses it to tell a grab result from a sound pick.
     */
    private static final int GRAB_FLIC_BUTTON = 4;
    /**
     * Parallel to BOXES: the box at index i is bound to the key at the same index, so both arrays
     * must keep the same order and length.
     */
    private static final String[] BOX_KEYS = {"FlicButtonOnKey", "FlicButton2AlarmKey", "FlicButton2UpClickKey", "FlicButton2DownClickKey"};
    private static final int[] BOXES = {R.id.flicOnCheckBox, R.id.flicAlarmCheckBox, R.id.flicUpCheckBox, R.id.flicDownCheckBox};
    /**
     * Parallel to SOUND_BUTTONS: the button at index i stores the value at index i, so tapping
     * soundGong stores 4.
     */
    private static final int[] SOUNDS = {0, 3, 4, 5};
    private static final int[] SOUND_BUTTONS = {R.id.soundNone, R.id.soundAlarm, R.id.soundGong, R.id.soundOwn};

    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flic);

        Toolbar toolbar = findViewById(R.id.flic_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        // The same file name as in Settings_3Activity, so every screen reads and writes one shared
        // store.
        sharedpreferences = getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

        for (int i = 0; i < BOXES.length; i++) {
            Sub.bindCheckBox(findViewById(BOXES[i]), BOX_KEYS[i]);
        }
        // With the default 0, "none" is checked on first use. A stored value that is not in SOUNDS
        // leaves all four buttons unchecked.
        int sound = sharedpreferences.getInt("FlicButton2_outdoorSoundKey", 0);
        for (int i = 0; i < SOUNDS.length; i++) {
            ((RadioButton) findViewById(SOUND_BUTTONS[i])).setChecked(SOUNDS[i] == sound);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this in onResume rather than onCreate means the values are refreshed every time
        // the screen comes back into view.
        showButton();
    }

    private void showButton() {
        TextView info = findViewById(R.id.flicButtonInfo);
        if (sharedpreferences.getBoolean("FlicButton2ConnectedKey", false)) {
            // Name and color are joined by one space; either part is empty if it was never stored.
            info.setText(sharedpreferences.getString("FlicButton2NameKey", "") + " " + sharedpreferences.getString("FlicButton2ColorKey", ""));
        } else {
            info.setText("-");
        }
        ((TextView) findViewById(R.id.flicLastClick)).setText(sharedpreferences.getString("FlicButton2_last_clickKey", ""));
        ((TextView) findViewById(R.id.flicClickCounter)).setText(getString(R.string.Flic_clicks) + sharedpreferences.getInt("FlicButton2_click_counterKey", 0));
    }

    /**
     * Opens the Flic app's screen that grabs a button; without the Flic app the failure is printed
     * and the tap does nothing.
     */
    public void connectFlic(View view) {
        // FlicReceiver's credential hook runs first so that FlicManager has the app credentials
        // when the grab starts.
        new FlicReceiver().onRequestAppCredentials(this);
        try {
            // The grabbed button comes back later in onActivityResult under GRAB_FLIC_BUTTON.
            FlicManager.initiateGrabButton(this, GRAB_FLIC_BUTTON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler of the four sound buttons. The own sound is stored when the picker returns it.
     */
    public void selectSound(View view) {
        // Stores the code of whichever button was tapped. For the own sound, 5 is stored right
        // away, before any file is picked, and a cancelled pick leaves 5 with whatever URI was
        // stored before.
        for (int i = 0; i < SOUND_BUTTONS.length; i++) {
            if (SOUND_BUTTONS[i] == view.getId()) {
                sharedpreferences.edit().putInt("FlicButton2_outdoorSoundKey", SOUNDS[i]).apply();
            }
        }
        if (view.getId() == R.id.soundOwn) {
            // ACTION_OPEN_DOCUMENT is used because only document URIs from it can take the
            // persistable grant requested in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            startActivityForResult(intent, SettingsActivity.PICK_FLIC_SOUND);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GRAB_FLIC_BUTTON) {
            // A null button means no button came back, and then nothing is stored or redrawn.
            FlicButton button = FlicManager.completeGrabButton(resultCode, data);
            if (button != null) {
                sharedpreferences.edit()
                        .putBoolean("FlicButton2ConnectedKey", true)
                        .putString("FlicButton2NameKey", button.getName())
                        .putString("FlicButton2ColorKey", button.getColor())
                        .apply();
                // Redrawn here because onResume may already have run with the old values when this
                // result arrives.
                showButton();
            }
        } else if (requestCode == SettingsActivity.PICK_FLIC_SOUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri sound = data.getData();
            // FlicReceiver plays the sound later, so the read grant has to outlive this screen.
            try {
                // If the grant fails, the error is printed and the URI is still stored below.
                getContentResolver().takePersistableUriPermission(sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sharedpreferences.edit().putString("FlicButtonOwnSoundUriKey", sound.toString()).apply();
        }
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
