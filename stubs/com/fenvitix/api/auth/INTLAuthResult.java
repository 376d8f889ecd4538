/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

public class INTLAuthResult extends INTLResult {
    public int third_code_;
    public String third_msg_;
    public String channel_ = "";
    public int channelid_;

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode);
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }
}
