/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.tools;

import com.fenvitix.api.INTLResult;

public class IT {
    /** What the host registers to be handed the plug-in's results and requests. */
    public interface Observer {
        void onPluginRetCallback(int observerId, INTLResult result, String seqId);

        void onWXSignatureRequest(String paramsJson, String scope);
    }

    /** The one observer that the host registered. */
    public static Observer observer;

    public static void onPluginRetCallback(int observerId, INTLResult result, String seqId) {
        observer.onPluginRetCallback(observerId, result, seqId);
    }
}
