/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api;

import android.app.Activity;

public class INTLSDK {
    private static Activity sActivity;
    private static Activity sActivityCur;

    /** The host starts the SDK with its activity. */
    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivityCur(Activity activity) {
        sActivityCur = activity;
    }

    /** The page on top, or the host's activity while none is set. */
    public static Activity getActivityCur() {
        return sActivityCur != null ? sActivityCur : sActivity;
    }
}
