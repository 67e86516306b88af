/*
 * Registers the platform location providers as test providers and publishes a fix built from the
 * shared lat and lng on each of them. addProviders registers a provider on its first fix and
 * records it in providers, so later calls only publish new fixes. removeProviders unregisters
 * every recorded name and clears the set, so the next addProviders registers them again. Setting
 * lat and lng and then calling addProviders moves the published position.
 */
package app.support;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import compat.MockLocationCompat;
import compat31.TestProviderProperties;

import java.util.Collections;
import java.util.HashSet;

/**
 * Publishes mock location fixes through test providers.
 */
public abstract class MockLocations {
  /**
   * Names registered by this process; a name is added before registration and dropped again if the
   * platform rejects it.
   */
  public static final HashSet<String> providers = new HashSet<>();
  public static boolean active = false;

  public static void addProvider(LocationManager service, String provider) {
    // The pre-31 overload takes, in order, network, satellite and cell requirements, monetary
    // cost, altitude, speed and bearing support, then power and accuracy.
    if (Build.VERSION.SDK_INT >= 31) service.addTestProvider(provider,
              TestProviderProperties.withAccuracy(TestProviderProperties.withPowerUsage(TestProviderProperties.withBearing(
                  TestProviderProperties.withSpeed(TestProviderProperties.withAltitude(TestProviderProperties.newBuilder())))))
                  .build());
    else service.addTestProvider(provider,
        false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
}

  public static double lat = 0.0, lng = 0.0;   // coordinates of the mock fix, shared by all providers
  public static boolean initialized = false;

  /** Removes the mock providers. */
  public static void removeProviders(Context context) {
    active = false;
    if (!initialized || !providers.isEmpty()) {
      final LocationManager service = context.getSystemService(LocationManager.class);
      if (service != null) {
        // Before the first call the set is empty, so every standard name is tried, including test
        // providers that this process did not add; removal errors are ignored.
        if (!initialized) {
          initialized = true;
          Collections.addAll(providers,
              Build.VERSION.SDK_INT >= 31 ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}
                    : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER});
        }
        for (String provider : providers) {
          try { service.removeTestProvider(provider); } catch (Exception e) { /* not registered anymore */ }
        }
        providers.clear();
      }
    }
  }

  /** The synthetic fix for a given provider at the current coordinates. */
  public static Location createLocation(String provider) {
    final Location fix = new Location(provider);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    // Accuracy and both times are set because the platform rejects an incomplete mock fix with
    // IllegalArgumentException.
    fix.setAccuracy(10);
    fix.setAltitude(30);
    fix.setSpeed(0);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    if (Build.VERSION.SDK_INT >= 26) MockLocationCompat.setBearingAccuracy(fix);
    if (Build.VERSION.SDK_INT >= 26) MockLocationCompat.setVerticalAccuracy(fix);
    if (Build.VERSION.SDK_INT >= 26) MockLocationCompat.setSpeedAccuracy(fix);
    return fix;
  }

  /** Registers the mock providers where needed and publishes a fix at (lat, lng) on each. */
  public static void addProviders(Context context) {
    final HashSet<String> registered = providers;
    final LocationManager service = context.getSystemService(LocationManager.class);
    if (service != null) {
      final String[] names = Build.VERSION.SDK_INT >= 31
              ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}
              : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
      for (String provider : names) {
        try {
          if (registered.add(provider)) {   // first fix: register the provider and switch it on
            try { addProvider(service, provider);
            } catch (IllegalArgumentException e) { /* present already */ }
            service.setTestProviderEnabled(provider, true);
          }
          // An IllegalArgumentException here drops only this name and moves on to the next
          // provider.
          service.setTestProviderLocation(provider, createLocation(provider));
        } catch (SecurityException e) {
          // Not allowed to mock locations.
          registered.remove(provider);
          // Mocking is not allowed, so the remaining providers are skipped; the name is removed so
          // that a later call registers it again.
          return;
        } catch (IllegalArgumentException e) {
          // Provider rejected.
          registered.remove(provider);
        }
      }
    }
  }

}
