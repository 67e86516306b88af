/*
 * Completes a ResultCallback with a TokenResult for a status 4 response whose token TokenValidator
 * does not consider expired, and returns false for any other response. handleError fails the
 * callback with the reported exception and always returns true, so every error counts as handled.
 */
package g1;

import h1.TokenResponse;
import q0.ResultCallback;

/**
 * Forwards registered tokens that are not about to expire to a {@code ResultCallback}.
 */
public final class TokenResultForwarder implements ResultHandler {

  public final TokenValidator validator;
  public final ResultCallback listener;

  public TokenResultForwarder(TokenValidator validator, ResultCallback listener) {
    this.validator = validator;
    this.listener = listener;
  }

  @Override
  public boolean handleToken(TokenResponse response) {
    if (response.status != 4 || validator.isExpired(response)) {
      return false;
    }
    if (response.token == null) {
      throw new NullPointerException("Null token");
    }
    listener.setResult(
        new TokenResult(
            response.token,
            response.expiresInSeconds,
            response.createdAtSeconds
        )
    );
    return true;
  }

  @Override
  public boolean handleError(Exception e) {
    listener.trySetException(e);
    return true;
  }
}
