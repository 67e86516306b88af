/*
 * Handles a dialog choice for one of three activities, with kind selecting which. Kinds 0 and 1
 * ignore the chosen index and ask for the notification or fine-location permission, with request
 * codes 2 and 1, which the activity's permission result handling has to match. Any other kind
 * treats the index as a list position in a ShortcutActivity dialog: the first three pause the
 * tunnel for the matching entry of VpnHelpers.intervals, the fourth connects using the last
 * setting, and any later one disconnects, each sent through TunnelService.startSafely.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.albatross.vpn.MainActivity;
import app.albatross.vpn.RulesActivity;
import app.albatross.vpn.ShortcutActivity;
import app.albatross.vpn.TunnelService;

public final class DialogChoiceListener implements DialogInterface.OnClickListener
{
    public final int kind;
    public final Activity activity;

    public DialogChoiceListener(Activity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index)
    {
        switch (kind) {
        case 0:
        {
            MainActivity owner = (MainActivity) activity;
            String[] permission = new String[]{"android.permission.POST_NOTIFICATIONS"};
            owner.requestPermissions(permission, 2);
            return;
        }
        case 1:
        {
            RulesActivity owner = (RulesActivity) activity;
            String[] permission = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
            owner.requestPermissions(permission, 1);
            return;
        }
        default:
        {
            ShortcutActivity owner = (ShortcutActivity) activity;
            int[] intervals = VpnHelpers.intervals;
            if (index < 3) {
                String action = "app.albatross.vpn.PAUSE";
                // Position 1, for example, sends intervals[1] as the minutes extra.
                Intent intent = new Intent(action).putExtra("minutes", intervals[index]);
                TunnelService.startSafely(owner, intent);
            } else if (index == 3) {
                String action = "app.albatross.vpn.CONNECT";
                Intent intent = new Intent(action).putExtra("last", true);
                TunnelService.startSafely(owner, intent);
            } else {
                String action = "app.albatross.vpn.DISCONNECT";
                Intent intent = new Intent(action);
                TunnelService.startSafely(owner, intent);
            }
        }
        }
    }
}
