/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.foundation;

public class EmptyUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
