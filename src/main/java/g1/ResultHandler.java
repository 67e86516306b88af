package g1;

import h1.TokenResponse;

/** A handler which is notified of token responses and errors. */
public interface ResultHandler {

  /**
   * Handle a token response that was emitted.
   *
   * @return Whether the response was handled.
   */
  boolean handleToken(TokenResponse response);

  /**
   * Handle an error.
   *
   * @return Whether the error was handled.
   */
  boolean handleError(Exception e);
}
