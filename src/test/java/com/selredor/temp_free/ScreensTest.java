/*
 * Robolectric tests for the contacts, help and feedback screens. The contacts test saves a contact
 * through its dialog and ticks its boxes, then checks that a badly filled dialog is rejected. It
 * reopens the screen to see the stored values and finally sends a power broadcast to show that the
 * saved contact is the one texted. The help and feedback screens are driven by position: a
 * recursive helper collects every Button under the content view in layout order, and the tests
 * click them by index.
 */
package com.selredor.temp_free;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts, help and feedback screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A depth-first walk in child order, so the list follows the layout from top to bottom.
     * CheckBox and other CompoundButtons extend Button, so they are collected too.
     */
    private static List<Button> buttons(View root) {
        List<Button> found = new ArrayList<>();
        if (root instanceof Button) {
            found.add((Button) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void contactsAreSavedShownAgainAndReachTheJobs() {
        Settings_3Activity contacts = Robolectric.buildActivity(Settings_3Activity.class).setup().get();
        // Opens contact 2's dialog, where a name and a number are typed before it is confirmed.
        contacts.findViewById(R.id.btnContact2).performClick();
        Dialog dialog = Phone.dialog();
        ((EditText) dialog.findViewById(R.id.Name)).setText("Bea");
        ((EditText) dialog.findViewById(R.id.Number)).setText("+358401112233");
        Phone.press(dialog, DialogInterface.BUTTON_POSITIVE);
        contacts.findViewById(R.id.ena2BatCheckBox).performClick();
        contacts.findViewById(R.id.ena3CallCheckBox).performClick();
        assertEquals("Bea", Phone.prefs().getString("Name2Key", ""));
        assertEquals("+358401112233", Phone.prefs().getString("Phone2Key", ""));
        assertTrue(Phone.prefs().getBoolean("Ena2BatKey", false));
        assertTrue(Phone.prefs().getBoolean("Ena3CallKey", false));

        contacts.findViewById(R.id.btnContact3).performClick();
        // Contact 3's dialog is confirmed without anything typed, and the screen must show the
        // wrong-format toast.
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(contacts.getString(R.string.Wrong_phone_number_format), ShadowToast.getTextOfLatestToast());

        // A new instance reads the stored values: the button shows the name and the number on two
        // lines, and the box is ticked again.
        Settings_3Activity again = Robolectric.buildActivity(Settings_3Activity.class).setup().get();
        assertEquals("Bea\n+358401112233", ((Button) again.findViewById(R.id.btnContact2)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.ena2BatCheckBox)).isChecked());

        Phone.grant(Manifest.permission.SEND_SMS);
        // Contacts 1 and 3 lose their battery flag, so contact 2 is the only one that can be
        // texted.
        Phone.prefs().edit().putBoolean("Ena1BatKey", false).putBoolean("Ena3BatKey", false).commit();
        // setPackage limits the implicit broadcast to this app's receivers; idling runs them
        // before the assert.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(Phone.app().getPackageName()));
        org.robolectric.shadows.ShadowLooper.shadowMainLooper().idle();
        assertEquals("+358401112233", Phone.sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void eachHelpButtonShowsItsOwnText() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        List<Button> all = buttons(help.findViewById(android.R.id.content));
        // The first two buttons open dialogs, the terms text and the long help. Every later button
        // shows a toast.
        all.get(0).performClick();
        assertEquals(help.getString(R.string.Terms_Info), shadowOf((android.app.AlertDialog) Phone.dialog()).getMessage());
        all.get(1).performClick();
        assertEquals(help.getString(R.string.Help_long), shadowOf((android.app.AlertDialog) Phone.dialog()).getMessage());
        int[] texts = {R.string.Help_clock, R.string.Help_remote, R.string.Help_max, R.string.Help_min, R.string.Help_alarmOnOff,
                R.string.Help_highLim, R.string.Help_lowLim, R.string.Help_flic, R.string.Help_burglarAlarmOnOff,
                R.string.Help_fahrenheit, R.string.Help_highAlarmDelay, R.string.Help_tempCorr, R.string.Help_disableCode,
                R.string.Help_trigger, R.string.Help_sendStatus, R.string.Help_notif, R.string.Help_perms,
                R.string.Help_bat_opt, R.string.Help_bat_low};
        // Pins the button count, so adding a help button to the layout also means adding its text
        // here in the same position.
        assertEquals(texts.length + 2, all.size());
        for (int i = 0; i < texts.length; i++) {
            all.get(i + 2).performClick();
            assertEquals(help.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void feedbackGoesToTheMailApp() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText("Works well");
        // The first button on the feedback screen sends the typed text.
        buttons(feedback.findViewById(android.R.id.content)).get(0).performClick();
        // getNextStartedActivity returns the intent passed to startActivity without launching
        // anything. It is an ACTION_SENDTO with a bare mailto: address, the typed text as body and
        // the app label as subject.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(feedback.getString(R.string.AppLabel), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
