package app.support;

/**
 * Byte counters with the time of the sample.
 */
public final class Counters {
  /**
   * Plain fields with no synchronization.
   */
  public long bytesIn;
  public long bytesOut;
  public long timestamp;
}
