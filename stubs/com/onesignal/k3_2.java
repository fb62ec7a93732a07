/*
 * Stand-in for the OneSignal push SDK, which no registry here serves. There is no push server
 * here: the device's push id stays null unless a test sets it, and a registered activity is
 * only kept.
 */
package com.onesignal;

import android.app.Activity;

public final class k3_2 {

    /** The push state, as q() gives it. */
    public static final k3_2 state = new k3_2();

    /** The activity registered by e(...), to be handed the push id once one comes. */
    public static Activity observer;

    /** This device's push id; null while not registered. */
    public String a;

    public static k3_2 q() {
        return state;
    }

    public static void e(Activity activity) {
        observer = activity;
    }
}
