/* Stand-in for the host SDK that loads this plug-in: not the real SDK, only the members the plug-in calls. */
package com.fenvitix.core.auth;

public interface TokenRefreshInterface {
    boolean isAutoRefreshTokenEnabled(String seqId);
}
