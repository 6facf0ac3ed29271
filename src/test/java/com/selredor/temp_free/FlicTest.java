/*
 * Drives the Flic button support end to end under Robolectric. connect() asks FlicActivity to grab
 * a button and answers as the Flic app would, and flicEvent sends the button broadcasts that the
 * app's receiver turns into preference changes, alarm states, started screens and sounds. The
 * app's preferences (Phone.prefs) and the main looper are the shared state, and flicEvent idles
 * the looper so every assertion sees the receiver's work already done. The @Before step runs ahead
 * of each test to seed the preferences the screens expect, agree the terms and post a battery
 * reading.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class FlicTest {

    private static final String OWN_SOUND = "content://media/external/audio/media/7";

    @Before
    public void mainScreenRanFirst() {
        // Preferences are prepared by Sub.checkPrefs before the overrides below; battery(250)
        // posts 250 tenths of a degree, a 25.0 °C reading at 80 % and discharging.
        Sub.checkPrefs(Phone.app());
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        Phone.battery(250);
        FlicManager.setAppCredentials(null, null, null); // a fresh start: no Flic event has come yet
    }

    /** The Flic app connects button 2 when FlicActivity asks it to. */
    private static FlicActivity connect() {
        FlicActivity flic = Robolectric.buildActivity(FlicActivity.class).setup().get();
        flic.findViewById(R.id.btnFlicConnect).performClick();
        // The connect click must start the grab request for a result. receiveResult then answers
        // as the Flic app does on success, with the button's id, name and colour, which
        // FlicActivity stores as button 2.
        ShadowActivity.IntentForResult grab = shadowOf(flic).getNextStartedActivityForResult();
        assertEquals(FlicManager.ACTION_GRAB_BUTTON, grab.intent.getAction());
        assertEquals("[YOUR_FLIC_APP_ID]", grab.intent.getStringExtra(FlicManager.EXTRA_APP_ID));
        shadowOf(flic).receiveResult(grab.intent, Activity.RESULT_OK, new Intent().putExtra(FlicManager.EXTRA_BUTTON_ID, "80:e4:da:70:12:34")
                .putExtra(FlicManager.EXTRA_BUTTON_NAME, "Front door").putExtra(FlicManager.EXTRA_BUTTON_COLOR, "black"));
        return flic;
    }

    /** The Flic app's broadcast for a button event. */
    private static void flicEvent(String event, boolean wasQueued, boolean isUp) {
        // EXTRA_IS_DOWN is always the inverse of isUp, so every event is either an up or a down.
        // Broadcasts are delivered on the main looper, hence the idle() before returning.
        Phone.app().sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_FLIC_EVENT).putExtra(FlicBroadcastReceiver.EXTRA_EVENT, event)
                .putExtra(FlicBroadcastReceiver.EXTRA_WAS_QUEUED, wasQueued).putExtra(FlicBroadcastReceiver.EXTRA_IS_UP, isUp)
                .putExtra(FlicBroadcastReceiver.EXTRA_IS_DOWN, !isUp));
        shadowMainLooper().idle();
    }

    /**
     * isUp false is a press down and true a release; a wasQueued event is one the receiver must
     * ignore, as the last test shows.
     */
    private static void press(boolean wasQueued, boolean isUp) {
        flicEvent(FlicBroadcastReceiver.EVENT_UP_OR_DOWN, wasQueued, isUp);
    }

    @Test
    public void flicScreenStoresItsOptionsTheButtonAndTheOwnSound() {
        FlicActivity flic = connect();
        assertTrue(Phone.prefs().getBoolean("FlicButton2ConnectedKey", false));
        assertEquals("Front door", Phone.prefs().getString("FlicButton2NameKey", ""));
        assertEquals("black", Phone.prefs().getString("FlicButton2ColorKey", ""));
        assertEquals("Front door black", ((TextView) flic.findViewById(R.id.flicButtonInfo)).getText().toString());

        // One click on each box leaves On, Alarm and Up stored true but Down stored false, so the
        // down box ends opposite to the others after the same toggle.
        int[] boxes = {R.id.flicOnCheckBox, R.id.flicAlarmCheckBox, R.id.flicUpCheckBox, R.id.flicDownCheckBox};
        for (int box : boxes) {
            flic.findViewById(box).performClick();
        }
        assertTrue(Phone.prefs().getBoolean("FlicButtonOnKey", false));
        assertTrue(Phone.prefs().getBoolean("FlicButton2AlarmKey", false));
        assertTrue(Phone.prefs().getBoolean("FlicButton2UpClickKey", false));
        assertFalse(Phone.prefs().getBoolean("FlicButton2DownClickKey", true));

        // The sound choice is stored as an index, gong 4 and own sound 5; choosing the own sound
        // also opens a picker for a result, and the picked URI's text is what gets stored.
        flic.findViewById(R.id.soundGong).performClick();
        assertEquals(4, Phone.prefs().getInt("FlicButton2_outdoorSoundKey", 0));
        flic.findViewById(R.id.soundOwn).performClick();
        assertEquals(5, Phone.prefs().getInt("FlicButton2_outdoorSoundKey", 0));
        ShadowActivity.IntentForResult picker = shadowOf(flic).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.PICK_FLIC_SOUND, picker.requestCode);
        shadowOf(flic).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(OWN_SOUND)));
        assertEquals(OWN_SOUND, Phone.prefs().getString("FlicButtonOwnSoundUriKey", ""));

        // A freshly built screen must read the last click text and the counter from preferences
        // during setup, so counter 7 shows as "Clicks: 7".
        Phone.prefs().edit().putString("FlicButton2_last_clickKey", "Flic button down 15.12.2026, 12:00")
                .putInt("FlicButton2_click_counterKey", 7).commit();
        FlicActivity again = Robolectric.buildActivity(FlicActivity.class).setup().get();
        assertEquals("Flic button down 15.12.2026, 12:00", ((TextView) again.findViewById(R.id.flicLastClick)).getText().toString());
        assertEquals("Clicks: 7", ((TextView) again.findViewById(R.id.flicClickCounter)).getText().toString());
    }

    @Test
    public void aConnectedFlicLetsTheBurglarAlarmArmWithLimit999UntilItIsRemoved() {
        // 1234 serves as the stored code, the one MainActivityTest's alert accepts; arming with
        // trigger limit 999 works while a button is connected and is refused once it is removed.
        Phone.prefs().edit().putBoolean("FlicButtonOnKey", true).putInt("FallDetectionAnalyse1LimitKey", 1234)
                .putInt("FallDetectionTriggerLimitKey", 999).commit();
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewFlic).getVisibility());
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());

        // Toasts are counted before the removal so that exactly the two it shows can be checked,
        // the latest being the button 2 notice.
        int toasts = ShadowToast.shownToastCount();
        // A removal clears button 2's flag and name and also FlicButtonConnectedKey, after which
        // arming ends in the no-alarm toast.
        flicEvent(FlicBroadcastReceiver.EVENT_REMOVED, false, false);
        assertFalse(Phone.prefs().getBoolean("FlicButton2ConnectedKey", true));
        assertEquals("", Phone.prefs().getString("FlicButton2NameKey", "x"));
        assertFalse(Phone.prefs().getBoolean("FlicButtonConnectedKey", true));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.Flic_button2_removed), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnBurglarAlarmOnOff).performClick();
        assertEquals(main.getString(R.string.Temp_burglarAlarmNoAlarm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownPressRaisesTheAlarmAndPlaysTheChosenSoundLooping() {
        // Indexes 3, 4 and 5 of the sound key map to the raw alarm, the raw gong and the own URI,
        // so round i stores 3 + i and expects sounds[i]; for example i = 1 stores 4, the gong.
        String[] sounds = {"android.resource://com.selredor.temp_free/" + R.raw.alarm,
                "android.resource://com.selredor.temp_free/" + R.raw.gong, OWN_SOUND};
        for (String sound : sounds) {
            // Each source gets media info (1000 ms long, no preparation delay), since the shadow
            // player fails on a source that has none.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Phone.prefs().edit().putBoolean("FlicButtonOnKey", true).putBoolean("FallDetectionOnKey", true)
                .putBoolean("FlicButton2AlarmKey", true).putString("FlicButtonOwnSoundUriKey", OWN_SOUND).commit();
        for (int i = 0; i < sounds.length; i++) {
            // Status is reset to 1 in each round so the 14 asserted afterwards comes from this
            // press alone; each down press also raises the counter, giving 3 after the loop.
            Phone.prefs().edit().putInt("FlicButton2_outdoorSoundKey", 3 + i).putInt("FallDetectioStatusKey", 1).commit();
            press(false, false);
            assertEquals(14, Phone.prefs().getInt("FallDetectioStatusKey", 0));
            assertEquals(MainActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(DataSource.toDataSource(Phone.app(), Uri.parse(sounds[i])), shadowOf(FlicReceiver.mp).getDataSource());
            assertTrue(FlicReceiver.mp.isPlaying());
            assertTrue(FlicReceiver.mp.isLooping());
        }
        assertEquals(3, Phone.prefs().getInt("FlicButton2_click_counterKey", 0));
        assertTrue(Phone.prefs().getString("FlicButton2_last_clickKey", "").startsWith(Phone.app().getString(R.string.Flic_down)));

        // An up press stops playback and is counted too, taking the counter from 3 to 4.
        press(false, true);
        assertFalse(FlicReceiver.mp.isPlaying());
        assertEquals(4, Phone.prefs().getInt("FlicButton2_click_counterKey", 0));

        // With the alarm option off a down press still plays index 3. The second press must stop
        // the first player and start another, so first keeps the reference from before it.
        Phone.prefs().edit().putBoolean("FlicButton2AlarmKey", false).putInt("FlicButton2_outdoorSoundKey", 3).commit();
        press(false, false);
        MediaPlayer first = FlicReceiver.mp;
        press(false, false);
        assertFalse(first.isPlaying()); // without the alarm option the new sound still replaces the old one
        assertTrue(FlicReceiver.mp.isPlaying());
    }

    @Test
    public void queuedDownPressesAndPressesWithFlicOffAreIgnored() {
        Phone.prefs().edit().putBoolean("FlicButtonOnKey", true).putBoolean("FallDetectionOnKey", true)
                .putBoolean("FlicButton2AlarmKey", true).putInt("FallDetectioStatusKey", 1).commit();
        // The queued press arrives while Flic is on, so only its queued flag can make the receiver
        // ignore it; the next press is ignored because FlicButtonOnKey is false.
        press(true, false);
        Phone.prefs().edit().putBoolean("FlicButtonOnKey", false).commit();
        press(false, false);
        // The counter key holds 0 rather than the -1 default, so it exists and neither press
        // raised it; no screen was started either.
        assertEquals(1, Phone.prefs().getInt("FallDetectioStatusKey", 0));
        assertEquals(0, Phone.prefs().getInt("FlicButton2_click_counterKey", -1));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }
}
