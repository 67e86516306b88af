/*
 * Runs one tunnel service step chosen by type. Type 0 starts and resumes the engine, and asks the
 * service to stop when that fails. Type 1 stops the service if it is idle. Any other type
 * disconnects the engine and then posts a type 1 task, so the idle check runs after the
 * disconnect.
 */
package app.support;

import android.util.Log;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.App;
import app.albatross.vpn.TunnelService;

/**
 * Service task.
 */
public final class TunnelServiceTask implements Runnable {

    public final int type;

    public final TunnelService service;

    public TunnelServiceTask(TunnelService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                boolean engineStarted;
                try {
                    ((App) service.getApplication()).startEngine();
                    // Success is the boolean from Mobile.resume; an exception counts the same as
                    // false.
                    engineStarted = Mobile.resume();
                } catch (Exception e) {
                    Log.e("Albatross", "starting the engine failed", e);
                    engineStarted = false;
                }
                if (!engineStarted) {
                    TunnelService.requestStop(service);
                }

                break;
            case 1:
                service.stopIfIdle();
                break;
            case 2:
                Mobile.disconnect();
                service.handler.post(new TunnelServiceTask(service, 1));
                break;
            default:
                Mobile.disconnect();
                service.handler.post(new TunnelServiceTask(service, 1));
                break;
        }
    }
}
