/*
 * Switch listener whose action code picks the setting. Codes 0 to 2 save the "wifi", "mobile" or
 * "boot" flag in the "rules" preferences and call VpnHelpers.watchNetworks, and any other code
 * toggles system apps in AppsActivity. The host must be a RulesActivity for codes 0 to 2 and an
 * AppsActivity otherwise, or the cast fails.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.RulesActivity;

public final class RulesSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final Activity host;

    public RulesSwitchListener(Activity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Activity activity = this.host;
        switch (action) {
            case 0:
                RulesActivity wifiRules = (RulesActivity) activity;
                // apply updates the in-memory preferences before returning, so watchNetworks on
                // the next line sees the new value.
                wifiRules.getSharedPreferences("rules", Context.MODE_PRIVATE)
                        .edit().putBoolean("wifi", isChecked).apply();
                VpnHelpers.watchNetworks(wifiRules);
                // The battery-optimization exemption is requested only when the rule is turned on;
                // turning it off asks for nothing.
                if (isChecked) {
                    wifiRules.requestIgnoreBatteryOptimizations();
                    break;
                }
                break;
            case 1:
                RulesActivity mobileRules = (RulesActivity) activity;
                mobileRules.getSharedPreferences("rules", Context.MODE_PRIVATE)
                        .edit().putBoolean("mobile", isChecked).apply();
                VpnHelpers.watchNetworks(mobileRules);
                if (isChecked) {
                    mobileRules.requestIgnoreBatteryOptimizations();
                    break;
                }
                break;
            case 2:
                RulesActivity bootRules = (RulesActivity) activity;
                bootRules.getSharedPreferences("rules", Context.MODE_PRIVATE)
                        .edit().putBoolean("boot", isChecked).apply();
                VpnHelpers.watchNetworks(bootRules);
                break;
            default:
                AppsActivity appsActivity = (AppsActivity) activity;
                appsActivity.showSystemApps = isChecked;
                appsActivity.refreshList();
                break;
        }
    }
}
