/*
 * Classifies installed packages into one of two groups chosen by type. Type 0 matches apps that
 * handle viewing an https link or declare a service guarded by the VPN binding permission. Other
 * types match apps that handle an smsto: send, request the self-managed calls permission, or
 * declare a telecom connection or NFC service. The set of intent handlers is built on the first
 * matches call and reused afterwards. Package manager failures make matches return true, so
 * packages that cannot be classified land on the matching side.
 */
package app.support;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;

/**
 * Tells browsers and VPN apps (type 0) or messengers and calling apps (other types) apart from the rest.
 */
public final class PackageClassifier {
    /**
     * Any value other than 0 selects the messenger and calling branch.
     */
    public final int type;

    public final PackageManager packageManager;

    /**
     * Holds browser package names for type 0 and messenger package names otherwise. It stays null
     * until a query succeeds, so a query that threw is retried on the next call.
     */
    public HashSet packageNames;

    public PackageClassifier(PackageManager packageManager, int type) {
        this.type = type;
        this.packageManager = packageManager;
    }

    public boolean matches(String packageName) {
        final PackageManager pm = packageManager;
        switch (type) {
            case 0:
                if (packageNames == null) {

                    HashSet<String> browsers = new HashSet<>();
                    try {
                        for (ResolveInfo info : pm.queryIntentActivities(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")),
                                PackageManager.MATCH_ALL)) {
                            if (info.activityInfo != null) {
                                browsers.add(info.activityInfo.packageName);
                            }
                        }
                    } catch (RuntimeException problem) {
                        Log.w("Albatross", "could not tell the browsers apart", problem);
                        return true;
                    }
                    packageNames = browsers;
                }
                if (packageNames.contains(packageName)) {
                    return true;
                }
                // MATCH_DISABLED_COMPONENTS is added only from Android N on, so that disabled
                // services are inspected too.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_SERVICES :
                        PackageManager.GET_SERVICES;
                try {
                    ServiceInfo[] services = pm.getPackageInfo(packageName, flags).services;
                    if (services != null) {
                        for (ServiceInfo service : services) {
                            // A service that requires BIND_VPN_SERVICE marks the package as a VPN
                            // provider.
                            if (Manifest.permission.BIND_VPN_SERVICE.equals(service.permission)) {
                                return true;
                            }
                        }
                    }
                    // Reached for a package that neither handles links nor declares such a
                    // service, including one whose services array is null.
                    return false;
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                    // packages that cannot be inspected count as matching
                    return true;
                }
            default:
                if (packageNames == null) {

                    HashSet<String> messengers = new HashSet<>();
                    try {
                        for (ResolveInfo info : pm.queryIntentActivities(
                                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
                                PackageManager.MATCH_ALL)) {
                            if (info.activityInfo != null) {
                                messengers.add(info.activityInfo.packageName);
                            }
                        }
                    } catch (RuntimeException problem) {
                        Log.w("Albatross", "could not tell the messengers apart", problem);
                        return true;
                    }
                    packageNames = messengers;
                }
                if (packageNames.contains(packageName)) {
                    return true;
                }

                // Requesting permissions and services together lets one package lookup answer both
                // checks below.
                int callingFlags =
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                PackageManager.MATCH_DISABLED_COMPONENTS : 0) |
                                PackageManager.GET_PERMISSIONS |
                                PackageManager.GET_SERVICES;
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, callingFlags);

                    if (packageInfo.requestedPermissions != null) {
                        for (String permission : packageInfo.requestedPermissions) {
                            if (Manifest.permission.MANAGE_OWN_CALLS.equals(permission)) {
                                return true;
                            }
                        }
                    }

                    if (packageInfo.services != null) {
                        for (ServiceInfo service : packageInfo.services) {
                            // Either a telecom connection service or an NFC service is enough for
                            // a match.
                            if (Manifest.permission.BIND_TELECOM_CONNECTION_SERVICE.equals(service.permission) || Manifest.permission.BIND_NFC_SERVICE.equals(service.permission)) {
                                return true;
                            }
                        }
                    }
                    return false;
                } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                    // packages that cannot be inspected count as matching
                    return true;
                }
        }
    }
}
