/*
 * Runnable that makes one Mobile engine call chosen by the action code, so the call can run on its
 * own thread: 0 disconnects, 1 calls pushed, 3 switches server, and 2 or any other code does
 * nothing.
 */
package app.support;

import app.albatross.engine.mobile.Mobile;

public final class MobileAction implements Runnable {
    public final int action;

    public MobileAction(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                Mobile.disconnect();
                return;
            case 1:
                Mobile.pushed();
                return;
            case 2:
                // Empty callback.
                return;
            case 3:
                Mobile.switchServer();
                return;
            default:
                // Empty callback.
                return;
        }
    }
}
