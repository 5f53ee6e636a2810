/*
 * Issues a token for the authenticated caller's principal name through JwtProvider, and answers
 * 404 when the provider reports it cannot issue.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/** Issues a token to the authenticated caller, where the service has a key pair. */
@Path("/security/1.0/authenticate")
@Produces(MediaType.APPLICATION_JSON)
public class TokenResource {
  private final JwtProvider jwtProvider;

  public TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @GET
  public AuthenticationResponse issueToken(@Context SecurityContext context) {
    // Checked first, so issueToken runs only when canIssue is true.
    if (!jwtProvider.canIssue()) {
      throw new NotFoundException("This Metadata Service issues no tokens");
    }
    // Only getName() is passed, so the principal's type does not reach the token.
    return jwtProvider.issueToken(RoleBindingsResource.caller(context).getName());
  }
}
