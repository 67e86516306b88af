package app.support;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.TesterService;

/**
 * The tester's work: kind 0 keeps the service, and so its wake lock, while the engine has the
 * tester on, and stops it on the main thread once the engine turns it off. Any other kind stops
 * the service.
 */
public final class TesterTask implements Runnable {
    public final TesterService service;
    public final int kind;

    public TesterTask(TesterService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            try {
                while (Mobile.testerOn()) Thread.sleep(2000L);
            } catch (InterruptedException ignored) {
            }
            service.mainHandler.post(new TesterTask(service, 1));
            return;
        }
        service.stopSelf();
    }
}
