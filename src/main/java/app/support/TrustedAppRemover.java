/*
 * Click listener that removes one entry, given at construction, from the trusted set stored under
 * "trusted" in the "rules" preferences, then refreshes the list shown by RulesActivity.
 */
package app.support;

import android.content.Context;
import android.view.View;

import app.albatross.vpn.RulesActivity;

import java.util.HashSet;

public final class TrustedAppRemover implements View.OnClickListener {
    public final RulesActivity activity;
    public final String packageName;

    public TrustedAppRemover(RulesActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(View view) {
        RulesActivity rulesActivity = this.activity;
        HashSet set = VpnHelpers.getTrustedNetworks(rulesActivity);
        set.remove(this.packageName);
        rulesActivity.getSharedPreferences("rules", Context.MODE_PRIVATE)
                .edit().putStringSet("trusted", new HashSet(set)).apply();
        rulesActivity.refreshTrustedList();
    }
}
