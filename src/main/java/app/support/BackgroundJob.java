/*
 * Packs many small deferred actions into one Runnable: kind picks the branch, and target and
 * payload carry its two inputs, cast to whatever types that branch expects, so a caller must pair
 * each kind with matching objects or run fails with ClassCastException. Some branches feed others:
 * kind 1 calls App.startEngine and then posts either MainActivityTask or a kind 2 job onto the UI
 * thread, and DispatchTask kind 0 posts kind 0 here to replace AppsActivity.allApps. Other
 * branches open a screen, post a name to /api/count, show a stop reason and stop the service, and
 * finish scheduler jobs.
 */
package app.support;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.widget.Toast;

import app.albatross.vpn.App;
import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.R;
import app.albatross.vpn.TunnelService;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class BackgroundJob implements Runnable
{
    /**
     * Selects the branch in run; any value not matched, including numbers above 12, takes the same
     * branch as 12.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public BackgroundJob(Object first, Object second, int kind)
    {
        this.kind = kind;
        this.target = first;
        this.payload = second;
    }

    /**
     * Runs for kind 10; holding the target's monitor makes the null check and the add one step for
     * any other code synchronized on the same object.
     */
    private final void addResult()
    {
        u0.m_2 owner = (u0.m_2) target;
        f1.a_2 result = (f1.a_2) payload;
        synchronized (owner) {
            if (owner.b == null) {
                owner.a.add(result);
            } else {
                owner.b.add(result.get());
            }
        }
    }

    @Override
    public final void run()
    {
        switch (kind) {
        case 0:
        {
            AppsActivity owner = (AppsActivity) target;
            ArrayList<AppEntry> apps = (ArrayList<AppEntry>) payload;
            // The contents are replaced rather than the list object, so anything holding allApps
            // sees the new apps before refreshList is called.
            owner.allApps.clear();
            owner.allApps.addAll(apps);
            owner.refreshList();
            return;
        }
        case 1:
        {
            MainActivity owner = (MainActivity) target;
            App app = (App) payload;
            try {
                // startEngine may throw; on success its url goes to MainActivityTask kind 1 on the
                // UI thread, and any exception is wrapped in a kind 2 job and posted there too,
                // where the Toast is shown and the activity finished.
                String url = app.startEngine();
                owner.runOnUiThread(new MainActivityTask(owner, url, 1));
            } catch (Exception ex) {
                owner.runOnUiThread(new BackgroundJob(owner, ex, 2));
            }
            return;
        }
        case 2:
        {
            MainActivity owner = (MainActivity) target;
            Exception ex = (Exception) payload;
            Toast.makeText(owner, owner.getString(R.string.start_failed) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
            owner.finish();
            return;
        }
        case 3:
        {
            WebBridge owner = (WebBridge) target;
            Class<?> cls = (Class<?>) payload;
            Context context = owner.activity;
            // WebBridge.open passes AppsActivity or RulesActivity as cls and posts this branch
            // onto the UI thread.
            context.startActivity(new Intent(context, cls));
            return;
        }
        case 4:
        {
            String endpoint = (String) target;
            String name = (String) payload;
            HttpURLConnection connection = null;
            try {
                // the token travels after '#' in the endpoint
                int hash = endpoint.indexOf('#');
                String base = endpoint.substring(0, endpoint.indexOf('/', 8));
                URL url = new URL(base + "/api/count");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Token", hash < 0 ? "" : endpoint.substring(hash + 1));
                OutputStream output = connection.getOutputStream();
                try {
                    // Keeping only lowercase letters, digits and underscores keeps the name inside
                    // the JSON string; "open_Rules" is sent as "open_ules".
                    String clean = name.replaceAll("[^a-z0-9_]", "");
                    output.write(("{\"name\":\"" + clean + "\"}").getBytes(StandardCharsets.UTF_8));
                } finally {
                    if (output != null) output.close();
                }
                // Reading the response code waits for the server's reply; the code itself is
                // ignored, and any failure, a timeout included, is dropped silently.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            return;
        }
        case 5:
        {
            TunnelService owner = (TunnelService) target;
            String reason = (String) payload;
            // Empty reasons and those containing "cancelled" or "stale" are not shown; any
            // non-null reason, shown or not, still calls stopIfIdle, while a null reason does
            // nothing at all.
            boolean userReason = reason != null && !reason.isEmpty() && !reason.contains("cancelled") && !reason.contains("stale");
            if (userReason) {
                Toast.makeText(owner, reason, Toast.LENGTH_LONG).show();
            }
            if (reason != null) {
                owner.stopIfIdle();
            }
            return;
        }
        case 6:
        {
            m1.n_2 owner = (m1.n_2) target;
            owner.a((Intent) payload);
            return;
        }
        case 7:
        {
            m1.t_2 owner = (m1.t_2) target;
            q0.i_2 callback = (q0.i_2) payload;
            try {
                Object result = owner.a();
                callback.a(result);
            } catch (Exception ex) {
                callback.a.j(ex);
            }
            return;
        }
        case 8:
        {
            JobService owner = (JobInfoSchedulerService) target;
            JobParameters parameters = (JobParameters) payload;
            // The false argument tells the scheduler the job needs no reschedule.
            owner.jobFinished(parameters, false);
            return;
        }
        case 9:
        {
            u0.n_2 owner = (u0.n_2) target;
            f1.a_2 result = (f1.a_2) payload;
            if (owner.b != u0.n_2.d) {
                throw new IllegalStateException("provide() can be called only once.");
            }
            g1.g_2 listener;
            synchronized (owner) {
                listener = owner.a;
                owner.a = null;
                owner.b = result;
            }
            listener.getClass();
            return;
        }
        case 10:
        {
            addResult();
            return;
        }
        case 11:
        {
            v0.a_2 owner = (v0.a_2) target;
            Runnable runnable = (Runnable) payload;
            // The target's priority and, when present, its StrictMode policy are applied to the
            // current thread before the wrapped runnable runs, so both hold while it executes.
            android.os.Process.setThreadPriority(owner.c);
            StrictMode.ThreadPolicy policy = owner.d;
            if (policy != null) {
                StrictMode.setThreadPolicy(policy);
            }
            runnable.run();
            return;
        }
        case 12:
        default:
        {
            Callable task = (Callable)target;
            o1.c_2 completer = (o1.c_2)payload;
            try {
                Object result = task.call();
                v0.h_2 future = (v0.h_2)completer.b_3;
                Object value = result;
                if (result == null) {
                    value = b.h_2.g;
                }
                if (b.h_2.f.b(future, null, value)) {
                    b.h_2.c(future);
                    return;
                }
            } catch (Exception e) {
                completer.i(e);
            }
            return;
        }
        }
    }
}
