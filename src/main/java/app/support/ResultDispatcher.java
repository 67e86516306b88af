package app.support;

import java.util.function.Consumer;

/**
 * Runs one action for the results 0, 1 and 2 and the other for any other result.
 */
public final class ResultDispatcher implements Consumer {
  public final Runnable fallback;
  public final Runnable answered;

  /**
   * fallback runs for any result outside 0 to 2, and answered runs for 0, 1 and 2.
   */
  public ResultDispatcher(Runnable fallback, Runnable answered) {
    this.fallback = fallback;
    this.answered = answered;
  }

  @Override
  public final void accept(Object result) {
    // A non-Integer result throws ClassCastException, and null throws NullPointerException.
    final Integer code = (Integer) result;

    if (code.intValue() != 2 && code.intValue() != 1 && code.intValue() != 0) {
      fallback.run();
    } else {
      answered.run();
    }
  }
}
