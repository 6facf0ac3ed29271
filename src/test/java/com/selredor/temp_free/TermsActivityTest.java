/*
 * Robolectric tests that drive TermsActivity through its agree, decline and start-info buttons.
 * They check what the activity stores in the preferences that Phone.prefs() returns, which toast
 * it shows, whether it finishes, and which link its legal notice opens. Agreeing leads to the
 * contact dialog that enterContact fills and confirms, so every contact check first calls agree.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * Runs a fresh activity through its whole setup lifecycle before clicking agree; the tests
     * expect that click to open the contact dialog.
     */
    private TermsActivity agree() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.btnTermsAgree).performClick();
        return terms;
    }

    /**
     * Works on whichever dialog Phone.dialog() gives when called, so it must follow the click that
     * opens the contact dialog; the positive button is what triggers the save checked afterwards.
     */
    private static void enterContact(String name, String number) {
        Dialog dialog = Phone.dialog();
        ((EditText) dialog.findViewById(R.id.Name)).setText(name);
        ((EditText) dialog.findViewById(R.id.Number)).setText(number);
        Phone.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void agreeStoresTheTermsChecksSensorsAndSavesTheFirstContact() {
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is registered before the activity is built, so the sensor check made
        // on agreeing finds one and stores true under SensorAccAvail_Key.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TermsActivity terms = agree();
        assertTrue(Phone.prefs().getBoolean("TermsAgreedKey", false));
        assertTrue(Phone.prefs().getBoolean("SensorAccAvail_Key", false));

        enterContact("Anna", "+358401234567");
        assertEquals("Anna", Phone.prefs().getString("Name1Key", ""));
        assertEquals("+358401234567", Phone.prefs().getString("Phone1Key", ""));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void anEmptyNumberSavesNothingAndAShortOneIsSavedWithAWarning() {
        TermsActivity terms = agree();
        // An empty number only raises the wrong-format toast, stores no Phone1Key and leaves the
        // activity open.
        enterContact("Anna", "");
        String wrong = terms.getString(R.string.Wrong_phone_number_format);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.prefs().contains("Phone1Key"));
        assertFalse(terms.isFinishing());

        // A second activity is built so the short number goes through a fresh agree click.
        terms = agree();
        enterContact("Bo", "1234");
        // A four-digit number is still stored, but its toast appends "???" to the wrong-format
        // text, which tells it apart from the empty case.
        assertEquals(wrong + "???", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", Phone.prefs().getString("Phone1Key", ""));
    }

    @Test
    public void declineReturnsOkAndCloses() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.btnTermsNotAgree).performClick();
        // Declining still reports RESULT_OK before the activity closes.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void onceAgreedOnlyStartInfoIsLeftAndTheLegalNoticeFollowsTheLanguage() {
        // The flag is stored before the activity is built, so its setup already sees the terms as
        // agreed and hides both choice buttons.
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.btnTermsAgree).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.btnTermsNotAgree).getVisibility());
        terms.findViewById(R.id.btnStartInfo).performClick();
        // The cast is needed because getMessage exists on the AlertDialog shadow, not on the plain
        // Dialog one.
        assertEquals(terms.getString(R.string.Terms_Info), shadowOf((android.app.AlertDialog) Phone.dialog()).getMessage());
        Phone.press(Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isFinishing());

        // The default locale is shared by the whole process, so it is restored in finally even
        // when an assertion fails, keeping later tests on the starting language.
        Locale locale = Locale.getDefault();
        try {
            // Passes a null view, which openLegalNotice tolerates here; under the starting locale
            // it is expected to open the English path.
            terms.openLegalNotice(null);
            Intent english = shadowOf(terms).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, english.getAction());
            assertTrue(english.getDataString().endsWith("/legal_notice/"));
            // With a Finnish default locale the same call opens the /kayttoehdot/ path instead.
            Locale.setDefault(new Locale("fi"));
            terms.openLegalNotice(null);
            assertTrue(shadowOf(terms).getNextStartedActivity().getDataString().endsWith("/kayttoehdot/"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
