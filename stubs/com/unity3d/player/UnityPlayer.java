// A stand-in for Unity's UnityPlayer, with only what the plug-in uses; a game's Unity build brings the real one.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    // Each message as {gameObject, method, message}.
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only recorded; Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
