package app.support;

/**
 * Connection bookkeeping: flags, times and byte counts.
 */
public final class ConnectionState {
  /**
   * All times and counts start at zero.
   */
  public long lastUpdate = 0;
  public boolean running = false;
  public long startTime = 0;
  public long txBytes = 0;
  public long rxBytes = 0;
  public boolean connected = false;
}
