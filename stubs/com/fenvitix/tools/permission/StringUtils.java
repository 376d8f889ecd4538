/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.tools.permission;

import com.fenvitix.foundation.EmptyUtils;

public class StringUtils {
    public static boolean checkIsEmpty(String s) {
        return EmptyUtils.isEmpty(s);
    }
}
