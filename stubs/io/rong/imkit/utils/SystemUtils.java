package io.rong.imkit.utils;

import android.content.Context;

import io.rong.imlib.RongIMClient;

/**
 * Stand-in for the Rong Cloud IM kit's system helpers.
 */
public class SystemUtils {

    /**
     * True when no activity of the app is started, as counted by RongIMClient since its init.
     * Before init nothing is counted, so the app counts as in the background.
     */
    public static boolean isInBackground(Context context) {
        return RongIMClient.getStartedActivityCount() == 0;
    }
}
