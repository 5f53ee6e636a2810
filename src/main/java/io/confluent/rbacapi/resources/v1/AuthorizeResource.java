package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** Asks the authorizer about the actions of any principal. */
@Path("/security/1.0/authorize")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AuthorizeResource {
  private final Authorizer authorizer;
  private final RbacValidator validator;

  public AuthorizeResource(Authorizer authorizer, RbacValidator validator) {
    this.authorizer = authorizer;
    this.validator = validator;
  }

  @PUT
  public List<AuthorizeResult> authorize(AuthorizeRequest request) {
    if (request == null || request.actions() == null) {
      throw new BadRequestException("No actions to authorize");
    }
    request.actions().forEach(validator::action);
    return authorizer.authorize(RbacValidator.principal(request.userPrincipal()), request.host(),
        request.actions());
  }
}
