package q0;

/**
 * Completes once, with a result or an exception; later attempts are refused.
 */
public final class ResultCallback {
  private boolean complete;
  public Object result;
  public Exception exception;

  /** Completes with the result; throws if already complete. */
  public void setResult(Object value) {
    if (!trySetResult(value)) throw new IllegalStateException("already complete");
  }

  public synchronized boolean trySetResult(Object value) {
    if (complete) return false;
    complete = true;
    result = value;
    return true;
  }

  public synchronized boolean trySetException(Exception e) {
    if (complete) return false;
    complete = true;
    exception = e;
    return true;
  }
}
