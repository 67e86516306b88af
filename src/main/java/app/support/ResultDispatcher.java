package app.support;

import java.util.function.Consumer;

/**
 * Runs one action for the results 0, 1 and 2 and the other for any other result.
 */
public final class ResultDispatcher implements Consumer {
  public final Runnable otherAction;
  public final Runnable matchAction;

  /**
   * target runs for any result outside 0 to 2, and accept runs for 0, 1 and 2.
   */
  public ResultDispatcher(Runnable target, Runnable accept) {
    otherAction = target;
    matchAction = accept;
  }

  @Override
  public final void accept(Object result) {
    final Runnable action = otherAction;
    final Runnable callback = matchAction;
    // A non-Integer result throws ClassCastException, and null throws NullPointerException.
    final Integer code = (Integer) result;

    if (code.intValue() != 2 && code.intValue() != 1 && code.intValue() != 0) {
      action.run();
    } else {
      callback.run();
    }
  }
}
