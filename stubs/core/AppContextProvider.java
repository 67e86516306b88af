// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// hands out the default push app that r0.f_2.e set up.
package core;

import r0.f_2;

public final class AppContextProvider {
    public static f_2 getDefault() {
        synchronized (f_2.j) {
            f_2 app = f_2.k.get("[DEFAULT]");
            if (app == null) throw new IllegalStateException("the default push app is not set up");
            return app;
        }
    }
}
