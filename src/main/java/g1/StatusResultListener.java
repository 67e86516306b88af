package g1;

import h1.TokenResponse;
import q0.ResultCallback;

/** Listener which completes a {@code ResultCallback} with the id once the status is 3, 4 or 5. */
public final class StatusResultListener implements ResultHandler {

  public final ResultCallback listener;

  public StatusResultListener(ResultCallback listener) {
    this.listener = listener;
  }

  @Override
  public boolean handleToken(TokenResponse response) {
    // Statuses other than 3, 4 and 5 return false without touching the listener.
    switch (response.status) {
      case 3:
      case 4:
      case 5:
        listener.trySetResult(response.id);
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean handleError(Exception e) {
    // Errors are never claimed here, so they stay unhandled.
    return false;
  }
}
