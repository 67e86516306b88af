// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package z;

import y.TunnelLog;

public class VpnConnection {
    public TunnelLog client;

    public void runPending() {
    }
}
