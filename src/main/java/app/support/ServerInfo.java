package app.support;

/**
 * An immutable snapshot of the tunnel state that the native surfaces
 * render: widgets, the quick-settings tile, shortcuts and the TV card.
 *
 * <p>Time fields are epoch milliseconds ({@code 0} when not applicable).
 * {@link #toKey} decides when the surfaces are refreshed.
 */
public final class ServerInfo {
    /**
     * EMPTY is off, with blank strings and unknown data left (-1).
     */
    public static final ServerInfo EMPTY = new ServerInfo(0, "", "", "", 0, -1, 0, 0, 0);

    public final int state;            /* 0 off, 1 connecting, 2 connected, 3 paused */
    public final String location;
    public final String city;
    public final String countryCode;   /* may be empty */
    public final long connectedAt;     /* epoch ms, 0 unless connected */
    public final long bytesLeft;       /* -1 = unknown */
    public final long upRate;
    public final long downRate;
    public final long pausedUntil;
    public ServerInfo(int state, String location, String city, String countryCode,
                      long connectedAt, long bytesLeft, long upRate, long downRate, long pausedUntil) {
        this.state = state;
        // Null strings become "", so renderers can call isEmpty and toUpperCase without checks.
        this.location = location != null ? location : "";
        this.city = city != null ? city : "";
        this.countryCode = countryCode != null ? countryCode : "";
        this.connectedAt = connectedAt; this.bytesLeft = bytesLeft;
        this.upRate = upRate; this.downRate = downRate; this.pausedUntil = pausedUntil;
    }
    /** Maps the core's status name onto a snapshot; {@code seconds} is the
     *  connect time in epoch seconds. */
    public static ServerInfo fromStatus(String status, boolean vpnLive, String location, String city,
            String countryCode, long seconds, long bytesLeft, long upRate, long downRate) {
        // "connected" wins over vpnLive; other states drop location and usage fields.
        if ("connected".equals(status))
            return new ServerInfo(2, location, city, countryCode,
                seconds * 1000L, bytesLeft, upRate, downRate, 0);
        // A live tunnel that has any other status still reads as connecting.
        if ("searching".equals(status) || "connecting".equals(status) || "reconnecting".equals(status) || vpnLive)
            return new ServerInfo(1, "", "", "", 0, bytesLeft, 0, 0, 0);
        return new ServerInfo(0, "", "", "", 0, bytesLeft, 0, 0, 0);
    }
    public static ServerInfo paused(long until) {
        // Paused snapshots carry unknown data left, so the data label stays hidden.
        return new ServerInfo(3, "", "", "", 0, -1, 0, 0, until);
    }
    public boolean isActive() {
        return state == 2 || state == 1;
    }
    /** The state as a short line of text. */
    public String label() {
        switch (state) {
            case 2: return city.isEmpty() ? "Connected" : city;
            case 1: return "Connecting…";
            case 3: return "Paused";
            default: return "Not connected";
        }
    }
    /** The side effects fire from THIS key, not from field comparisons. */
    public String toKey() {
        // City, country code and the rates are left out. Times are in whole seconds and data in
        // 100 MB buckets, so 250,000,000 and 299,999,999 bytes both give 2 and do not refresh.
        return state + "|" + location + "|" + (connectedAt / 1000) + "|"
            + (bytesLeft < 0 ? -1 : bytesLeft / (100L * 1000 * 1000)) + "|" + (pausedUntil / 1000);
    }
}
