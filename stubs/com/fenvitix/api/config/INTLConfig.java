/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api.config;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Reads KEY = VALUE lines of the app's assets/INTLConfig.ini. */
public class INTLConfig {
    public static String getConfig(String key, String defaultValue) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                INTLSDK.getActivity().getAssets().open("INTLConfig.ini")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (IOException e) {
            INTLLog.e("INTLConfig.ini not read: " + e.getMessage());
        }
        return defaultValue;
    }

    public static boolean getConfig(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getConfig(key, String.valueOf(defaultValue)));
    }
}
