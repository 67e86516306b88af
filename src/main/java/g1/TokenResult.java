package g1;

/** A valid token with its lifetime, as handed to whoever asked for it. */
public final class TokenResult {
  public final String token;
  public final long expiresInSeconds;
  public final long createdAtSeconds;

  public TokenResult(String token, long expiresInSeconds, long createdAtSeconds) {
    this.token = token;
    this.expiresInSeconds = expiresInSeconds;
    this.createdAtSeconds = createdAtSeconds;
  }
}
