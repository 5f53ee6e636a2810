/*
 * Answers an authorization question about a principal's actions in a fixed order. It checks the
 * body, validates each action and parses the user principal. It then has the service confirm the
 * caller may ask about that principal, and only after that does it call the authorizer.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Asks the authorizer about a principal's actions: its own, or those the caller oversees. */
@Path("/security/1.0/authorize")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AuthorizeResource {
  private final Authorizer authorizer;
  private final RoleBindingService service;

  public AuthorizeResource(Authorizer authorizer, RoleBindingService service) {
    this.authorizer = authorizer;
    this.service = service;
  }

  @PUT
  public List<AuthorizeResult> authorize(@Context SecurityContext context,
                                         AuthorizeRequest request) {
    if (request == null || request.actions() == null) {
      throw new BadRequestException("No actions to authorize");
    }
    // The validator is fetched once, when the method reference is built, then applied to each
    // action. All of this runs before the access check.
    request.actions().forEach(service.validator()::action);
    KafkaPrincipal principal = RbacValidator.principal(request.userPrincipal());
    service.checkAuthorizeAccess(RoleBindingsResource.caller(context), principal, request.actions());
    // Reached only after checkAuthorizeAccess returns normally.
    return authorizer.authorize(principal, request.host(), request.actions());
  }
}
