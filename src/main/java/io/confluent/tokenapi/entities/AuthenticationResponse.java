/*
 * Token response that Jackson reads and writes under the names auth_token, token_type and
 * expires_in; JwtProvider.issueToken fills it with a compact signed JWT, "Bearer" and 3600.
 */
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A token issued to an authenticated caller. */
public class AuthenticationResponse {
  private final String authenticationToken;
  private final String tokenType;
  /**
   * Lifetime in seconds as issueToken passes it, not an absolute expiry time.
   */
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authenticationToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    this.authenticationToken = authenticationToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("auth_token")
  public String authenticationToken() {
    return authenticationToken;
  }

  @JsonProperty("token_type")
  public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }
}
