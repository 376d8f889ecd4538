/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api;

public class INTLBaseParams {
    public String seq_id_ = "";
    public int method_id_;
    public String channel_ = "";
    public String extra_json_ = "";
}
