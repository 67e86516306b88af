/*
 * Runs the work behind a pending broadcast and always finishes it. Kind 0 starts the engine
 * through App and resumes Mobile; any other kind checks reminders.
 */
package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.App;

/** Background work of the boot (kind 0) and reminder receivers; finishes the pending broadcast. */
public final class ReceiverTask implements Runnable {
  public final int kind;
  public final Context context;
  public final BroadcastReceiver.PendingResult result;

  public ReceiverTask(Context context, BroadcastReceiver.PendingResult result, int kind) {
    this.kind = kind;
    this.context = context;
    this.result = result;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        try {
          ((App) context).startEngine();
          Mobile.resume();
        } catch (Exception e) {
          Log.e("Skylark", "starting after boot failed", e);
        } finally {
          // Runs in finally so the broadcast ends even when starting fails, including when context
          // is not an App.
          result.finish();
        }
        break;

      default:
        try {
          AppUtils.checkReminders(context);
        } catch (Exception e2) {
          // Reminders are best effort.
        } finally {
          result.finish();
        }
        break;
    }
  }
}
