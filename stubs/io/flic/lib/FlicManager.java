/*
 * Stand-in for the Flic SDK (io.flic.lib), which no package registry serves. It keeps the app's
 * credentials and connects ("grabs") a button through the Flic app: the Flic app's grab screen is
 * started for a result, and its answer carries the button's id, name and colour.
 */
package io.flic.lib;

import android.app.Activity;
import android.content.Intent;

public final class FlicManager {
    /** The Flic app's screen that lets the user pick a button for this app. */
    public static final String ACTION_GRAB_BUTTON = "io.flic.app.GRAB_BUTTON";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_APP_NAME = "appName";
    public static final String EXTRA_BUTTON_ID = "buttonId";
    public static final String EXTRA_BUTTON_NAME = "buttonName";
    public static final String EXTRA_BUTTON_COLOR = "buttonColor";

    private static String appId;
    private static String appSecret;
    private static String appName;

    private FlicManager() {
    }

    public static void setAppCredentials(String id, String secret, String name) {
        appId = id;
        appSecret = secret;
        appName = name;
    }

    public static void initiateGrabButton(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_GRAB_BUTTON);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_APP_NAME, appName);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The grabbed button, or null when the Flic app gave none. */
    public static FlicButton completeGrabButton(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_BUTTON_ID) == null) {
            return null;
        }
        return new FlicButton(data.getStringExtra(EXTRA_BUTTON_ID),
                data.getStringExtra(EXTRA_BUTTON_NAME), data.getStringExtra(EXTRA_BUTTON_COLOR));
    }
}
