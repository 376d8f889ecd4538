/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api.extend;

import com.fenvitix.api.INTLResult;

public class INTLExtendResult extends INTLResult {
    public String channel_;
    public String extend_method_name_;

    public INTLExtendResult(int methodId, int retCode, String channel, String extendMethodName) {
        super(methodId, retCode);
        channel_ = channel;
        extend_method_name_ = extendMethodName;
    }
}
