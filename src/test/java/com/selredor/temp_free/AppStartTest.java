/*
 * Robolectric tests of app start and navigation. One test follows the manifest's launcher intent
 * and checks the battery temperature shown on the first screen. The other opens every screen and,
 * from each one, fires every overflow item, checking that the item starts the expected activity.
 */
package com.selredor.temp_free;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Parallel to SCREENS: the item at index i must start the screen at the same index, so the two
     * lists share order and length.
     */
    private static final int[] ITEMS = {R.id.action_main, R.id.action_settings, R.id.action_settings3, R.id.action_remoteSMS,
            R.id.action_flic, R.id.action_help, R.id.action_terms, R.id.action_feedback};
    private static final Class<?>[] SCREENS = {MainActivity.class, SettingsActivity.class, Settings_3Activity.class,
            RemoteSMSActivity.class, FlicActivity.class, HelpActivity.class, TermsActivity.class, FeedbackActivity.class};

    @Test
    public void launcherShowsTheBatteryTemperature() throws Exception {
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        // The value 312 is expected to show as "31.2", one decimal place of the raw value.
        Phone.battery(312);
        // Taking the class from the launcher intent checks which activity the manifest really
        // starts, not just MainActivity.
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        assertEquals("31.2", ((TextView) main.findViewById(R.id.act_temp)).getText().toString());
        assertEquals("Celsius", ((TextView) main.findViewById(R.id.unit)).getText().toString());
    }

    @Test
    public void everyMenuItemOpensItsScreenFromEveryScreen() {
        Phone.prefs().edit().putBoolean("TermsAgreedKey", true).commit();
        Phone.battery(250);
        for (Class<?> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertNotNull(screen.getSimpleName(), activity.findViewById(android.R.id.content));
            // A real MenuBuilder lets onCreateOptionsMenu inflate menu_a so that findItem can
            // return the items.
            Menu menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < ITEMS.length; i++) {
                activity.onOptionsItemSelected(menu.findItem(ITEMS[i]));
                // getNextStartedActivity removes the intent it returns, so each check sees only
                // the start caused by that item. If nothing started, the next line fails on null.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(screen.getSimpleName() + " item " + i, SCREENS[i].getName(), started.getComponent().getClassName());
            }
        }
    }
}
