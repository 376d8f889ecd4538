/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api;

public class INTLResult {
    public int method_id_;
    public int ret_code_;

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
    }
}
