/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

public interface AuthInterface {
    void login(INTLBaseParams params, String permissions);

    void logout(INTLBaseParams params);

    int getAuthOverTime();
}
