/* Stand-in for the ad SDK's Supersonic adapter configuration: holds the client-side-callbacks flag. */
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig {
    private static final SupersonicConfig config = new SupersonicConfig();
    public boolean clientSideCallbacks;
    public static SupersonicConfig getConfigObj() { return config; }
    public void setClientSideCallbacks(boolean on) { clientSideCallbacks = on; }
}
