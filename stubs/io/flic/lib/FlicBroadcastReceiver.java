/*
 * Stand-in for the Flic SDK (io.flic.lib), which no package registry serves. The Flic app sends
 * ACTION_FLIC_EVENT for a button event; this receiver asks for the app's credentials, then hands
 * the event on as onButtonUpOrDown or onButtonRemoved.
 */
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_FLIC_EVENT = "io.flic.FLICLIB_EVENT";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_UP_OR_DOWN = "upOrDown";
    public static final String EVENT_REMOVED = "removed";
    public static final String EXTRA_WAS_QUEUED = "wasQueued";
    public static final String EXTRA_TIME_DIFF = "timeDiff";
    public static final String EXTRA_IS_UP = "isUp";
    public static final String EXTRA_IS_DOWN = "isDown";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_FLIC_EVENT.equals(intent.getAction())) {
            return;
        }
        onRequestAppCredentials(context);
        FlicButton button = new FlicButton(intent.getStringExtra(FlicManager.EXTRA_BUTTON_ID),
                intent.getStringExtra(FlicManager.EXTRA_BUTTON_NAME), intent.getStringExtra(FlicManager.EXTRA_BUTTON_COLOR));
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_UP_OR_DOWN.equals(event)) {
            onButtonUpOrDown(context, button, intent.getBooleanExtra(EXTRA_WAS_QUEUED, false),
                    intent.getIntExtra(EXTRA_TIME_DIFF, 0), intent.getBooleanExtra(EXTRA_IS_UP, false),
                    intent.getBooleanExtra(EXTRA_IS_DOWN, false));
        } else if (EVENT_REMOVED.equals(event)) {
            onButtonRemoved(context, button);
        }
    }

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonRemoved(Context context, FlicButton button) {
    }
}
