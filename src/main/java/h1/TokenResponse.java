package h1;

/** A token request's outcome: its status, installation id, token and lifetime. */
public final class TokenResponse {
  public final int status;
  public final String id;
  public final String token;
  public final long expiresInSeconds;
  public final long createdAtSeconds;

  public TokenResponse(int status, String id, String token, long expiresInSeconds, long createdAtSeconds) {
    this.status = status;
    this.id = id;
    this.token = token;
    this.expiresInSeconds = expiresInSeconds;
    this.createdAtSeconds = createdAtSeconds;
  }
}
