/*
 * Another Runnable switched on kind, carrying one target that each branch casts to its own type.
 * Kind 0 does its package queries on the calling thread: it lists installed apps, drops this app
 * itself, flags system apps without a launch intent as disabled, sorts by label, and posts the
 * result to the UI thread as BackgroundJob kind 0. Other kinds toggle the tile connection, commit
 * autofill after sign-in, run the reminder check, open the tile guide, write a PushQueue's entries
 * to preferences, and complete a timed-out messaging request with null.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.autofill.AutofillManager;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.ConnectTile;
import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.RulesActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public final class DispatchTask implements Runnable
{
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run()
    {
        switch (kind) {
        case 0:
        {
            AppsActivity owner = (AppsActivity) target;
            PackageManager pm = owner.getPackageManager();
            ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                if (app.packageName.equals(owner.getPackageName())) {
                    continue;
                }
                // Only system or updated-system apps with no launch intent count as disabled; a
                // user-installed app is never flagged here, even without a launcher entry.
                boolean disabled = (app.flags &
                        (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                        && pm.getLaunchIntentForPackage(app.packageName) == null;
                apps.add(new AppEntry(app.packageName, String.valueOf(app.loadLabel(pm)), disabled));
            }
            // Sorting is done before posting, so the UI thread only copies a finished list.
            Collections.sort(apps, new LabelComparator());
            owner.runOnUiThread(new BackgroundJob(owner, apps, 0));
            return;
        }
        case 1:
        {
            ConnectTile owner = (ConnectTile) target;
            owner.toggleConnection();
            return;
        }
        case 2:
        {
            WebBridge owner = (WebBridge) target;
            // WebBridge.signedIn posts this only on API 26 and up, where AutofillManager exists; a
            // null manager is skipped.
            AutofillManager manager = owner.activity.getSystemService(AutofillManager.class);
            if (manager != null) {
                manager.commit();
            }
            return;
        }
        case 3:
        {
            Context context = (Context) target;
            try {
                // Failures are logged and swallowed so a bad reminder check does not propagate out
                // of run.
                AppUtils.checkReminders(context);
            } catch (Exception e) {
                Log.w("Albatross", "the reminder check failed", e);
            }
            return;
        }
        case 4:
        {
            RulesActivity owner = (RulesActivity) target;
            owner.startActivity(new Intent(owner, GuideActivity.class).putExtra("topic", "tile"));
            return;
        }
        case 5:
        {
            PushQueue owner = (PushQueue) target;
            // The queue stays locked while it is read and written out, so code locking the same
            // deque cannot change it mid-walk.
            synchronized ((ArrayDeque<String>) owner.queue) {
                SharedPreferences.Editor edit = ((SharedPreferences) owner.prefixes).edit();
                String key = (String) owner.suffixes;
                StringBuilder builder = new StringBuilder();
                for (String entry : (ArrayDeque<String>) owner.queue) {
                    // Each entry is followed by the separator held in owner.exact: entries a and b
                    // with separator "\n" are saved as "a\nb\n" under the key in owner.suffixes.
                    builder.append(entry).append((String) owner.exact);
                }
                // commit writes synchronously and runs while the lock is held, so two saves cannot
                // interleave.
                edit.putString(key, builder.toString()).commit();
            }
            return;
        }
        case 6:
        {
            m1.l0_2 request = (m1.l0_2) target;
            Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.a.getAction() + " finishing.");
            request.b.c(null);
            return;
        }
        case 7:
        default:
        {
            m1.z_2 prompt = (m1.z_2)target;
            t.c_2 sink = (t.c_2)prompt.d;
            j.b_2 runnable = new j.b_2(7, prompt);
            ((s.i_2)sink).f(runnable);
            return;
        }
        }
    }
}
