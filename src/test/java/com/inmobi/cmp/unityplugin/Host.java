package com.inmobi.cmp.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.inmobi.cmp.ChoiceCmpActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Unity's part under Robolectric: the game's activity, the main looper and the user's taps.
final class Host {
    /**
     * Clears messages so find sees only this test's, and gives Unity a fresh activity.
     */
    static void start() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // The last message for the method that reached Unity, or null.
    static String find(String method) {
        String found = null;
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    found = message[2];
                }
            }
        }
        return found;
    }

    // Runs the main looper until a message for one of the methods has reached Unity, and returns it.
    static String await(String... methods) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, for the background load to post its
        // results.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String method : methods) {
                if (find(method) != null) {
                    return find(method);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + String.join(" or ", methods));
    }

    // Opens the screen that was started last and taps its first (1) or second (2) button.
    static void tap(int button) {
        // The SDK only starts the activity; Robolectric does not create it, so it is built here
        // from the intent.
        Robolectric.buildActivity(ChoiceCmpActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
