/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

public class INTLAuthPluginResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String channel_openid_ = "";
    public String plugin_data_ = "";

    public INTLAuthPluginResult(int methodId) {
        super(methodId, 0);
    }
}
