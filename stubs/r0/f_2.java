// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the push client's app registry. e() sets up the default app once; k holds the apps by name.
package r0;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class f_2 {
    public static final Object j = new Object();
    public static final Map<String, f_2> k = new HashMap<>();

    public final Context context;
    public final h_2 options;

    private f_2(Context context, h_2 options) {
        this.context = context;
        this.options = options;
    }

    /** Sets up the default app; a second call for it fails as it would in the real client. */
    public static f_2 e(Context context, h_2 options) {
        synchronized (j) {
            if (k.containsKey("[DEFAULT]")) throw new IllegalStateException("the default app already exists");
            f_2 app = new f_2(context.getApplicationContext(), options);
            k.put("[DEFAULT]", app);
            return app;
        }
    }
}
