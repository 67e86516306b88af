/*
 * Builds the properties of a mock location provider. newBuilder starts a builder, and each with
 * method sets one capability and returns the builder so the calls chain. Calling build on the
 * result gives the properties.
 */
package compat31;

import android.location.provider.ProviderProperties;

/** The properties of a mock location provider, API 31 (S) and up. */
public abstract class TestProviderProperties {
    public static ProviderProperties.Builder newBuilder() {
        return new ProviderProperties.Builder();
    }

    public static ProviderProperties.Builder withAltitude(ProviderProperties.Builder builder) {
        return builder.setHasAltitudeSupport(true);
    }

    public static ProviderProperties.Builder withSpeed(ProviderProperties.Builder builder) {
        return builder.setHasSpeedSupport(true);
    }

    public static ProviderProperties.Builder withBearing(ProviderProperties.Builder builder) {
        return builder.setHasBearingSupport(true);
    }

    public static ProviderProperties.Builder withPowerUsage(ProviderProperties.Builder builder) {
        return builder.setPowerUsage(ProviderProperties.POWER_USAGE_LOW);
    }

    /**
     * Fine accuracy, together with the support flags above, describes a provider that gives
     * precise fixes with altitude, speed and bearing.
     */
    public static ProviderProperties.Builder withAccuracy(ProviderProperties.Builder builder) {
        return builder.setAccuracy(ProviderProperties.ACCURACY_FINE);
    }
}
