/*
 * Runs at authentication priority before the resources and replaces the request's security context
 * with one carrying the chosen KafkaPrincipal. filter keeps the original context's secure flag.
 * authenticate tries a bearer token first and then Basic credentials, and every failure becomes a
 * 401 carrying the Basic challenge. The new context reports the configured method as its scheme.
 */
package io.confluent.rbacapi.auth;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.annotation.Priority;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * Authenticates every call: NONE lets it through as ANONYMOUS; otherwise a bearer token is checked
 * by the token provider, and a BASIC login by the callback handler of the user store, which may
 * name the principal.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
  /**
   * The same challenge is sent for every rejection, bearer failures included, so clients are
   * invited to retry with Basic.
   */
  private static final String BASIC_CHALLENGE = "Basic realm=\"mds\"";
  private static final String BEARER = "Bearer ";

  private final String method;
  private final AuthenticateCallbackHandler callbackHandler;
  private final JwtProvider jwtProvider;

  public AuthenticationFilter(String method, AuthenticateCallbackHandler callbackHandler,
                              JwtProvider jwtProvider) {
    this.method = method;
    this.callbackHandler = callbackHandler;
    this.jwtProvider = jwtProvider;
  }

  @Override
  public void filter(ContainerRequestContext request) {
    KafkaPrincipal principal = "NONE".equals(method) ? KafkaPrincipal.ANONYMOUS
        : authenticate(request.getHeaderString(HttpHeaders.AUTHORIZATION));
    // Read before the context is replaced, because the anonymous context below reports it from
    // this local.
    boolean secure = request.getSecurityContext().isSecure();
    request.setSecurityContext(new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        // No roles are granted, so any isUserInRole check fails.
        return false;
      }

      @Override
      public boolean isSecure() {
        return secure;
      }

      @Override
      public String getAuthenticationScheme() {
        return method;
      }
    });
  }

  private KafkaPrincipal authenticate(String header) {
    // Bearer is matched case-insensitively. A bearer header is treated as a token only when the
    // provider can verify. Otherwise it falls through to the Basic check, which rejects it because
    // it does not start with "Basic ".
    if (header != null && header.regionMatches(true, 0, BEARER, 0, BEARER.length())
        && jwtProvider.canVerify()) {
      String subject = jwtProvider.verify(header.substring(BEARER.length()).trim());
      if (subject == null) {
        throw new NotAuthorizedException(BASIC_CHALLENGE);
      }
      return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, subject);
    }
    // Rejects a missing header, any other scheme, or a missing user store. "Basic " is compared
    // case-insensitively over its six characters, and the rest is trimmed before decoding.
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6) || callbackHandler == null) {
      throw new NotAuthorizedException(BASIC_CHALLENGE);
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
          StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new NotAuthorizedException(BASIC_CHALLENGE);
    }
    // Only the first colon splits, so passwords may hold colons: "bob:a:b" gives user bob and
    // password "a:b".
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      throw new NotAuthorizedException(BASIC_CHALLENGE);
    }
    String user = credentials.substring(0, colon);
    NameCallback name = new NameCallback("username: ", user);
    PlainAuthenticateCallback passwordCallback =
        new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      // Any exception from the handler, including an unsupported callback, becomes a 401 rather
      // than a server error.
      callbackHandler.handle(new Callback[] {name, passwordCallback});
    } catch (Exception e) {
      throw new NotAuthorizedException(BASIC_CHALLENGE);
    }
    if (!passwordCallback.authenticated()) {
      throw new NotAuthorizedException(BASIC_CHALLENGE);
    }
    // The handler sets the name only when the store maps the login to another principal. Otherwise
    // getName is null and the login name is used.
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, name.getName() != null ? name.getName() : user);
  }
}
