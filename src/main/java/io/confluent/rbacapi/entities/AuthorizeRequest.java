/*
 * Immutable JSON body of an authorize call. Jackson reads it through the annotated constructor and
 * writes it through the annotated accessors.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/** The actions to authorize for a principal connecting from a host. */
public class AuthorizeRequest {
  private final String userPrincipal;
  private final String host;
  private final List<Action> actions;

  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    // Shorthand for callers that have no host; it passes the empty string.
    this(userPrincipal, "", actions);
  }

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("host") String host,
                          @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    // A missing or null host becomes "", so host() never returns null. userPrincipal and actions
    // are kept exactly as given, null included.
    this.host = host == null ? "" : host;
    this.actions = actions;
  }

  @JsonProperty
  public String userPrincipal() {
    return userPrincipal;
  }

  @JsonProperty
  public String host() {
    return host;
  }

  @JsonProperty
  public List<Action> actions() {
    return actions;
  }
}
