/*
 * Decides whether a token response is unusable. A token that is null or empty counts as expired,
 * and so does one whose creation time plus lifetime is less than an hour away.
 */
package g1;

import a0.ConfigStore;
import android.text.TextUtils;

import h1.TokenResponse;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Validates tokens. */
public final class TokenValidator {
  public static TokenValidator instance;
  public final ConfigStore store;
  public static final long oneHourSeconds = TimeUnit.HOURS.toSeconds(1);
  public static final Pattern fidPattern = java.util.regex.Pattern.compile("\\AA[\\w-]{38}\\z");

  public TokenValidator(ConfigStore store) {
    this.store = store;
  }

  /** Whether the token is missing or expires within the next hour. */
  public boolean isExpired(TokenResponse response) {
    // For example, a token created at 1,000 s with a 7,200 s lifetime counts as expired once the
    // clock passes 1,000 + 7,200 − 3,600 = 4,600 s, an hour before its real end.
    if (TextUtils.isEmpty(response.token) ||
        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) > response.createdAtSeconds + response.expiresInSeconds - oneHourSeconds) {
      return true;
    }
    return false;
  }

}
