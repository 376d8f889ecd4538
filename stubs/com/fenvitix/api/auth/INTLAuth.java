/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api.auth;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.tools.IT;

public class INTLAuth {
    /** The timeout set as AUTH_OVER_TIME_<package> in INTLConfig.ini, else the default. */
    public static int getPluginAuthOverTime(String packageName, int defaultValue) {
        String value = INTLConfig.getConfig("AUTH_OVER_TIME_" + packageName, "");
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    /** The game server that signs the QR request cannot be had: the request goes to the host's observer. */
    public static void RequestWXSignature(String paramsJson, String scope) {
        IT.observer.onWXSignatureRequest(paramsJson, scope);
    }
}
