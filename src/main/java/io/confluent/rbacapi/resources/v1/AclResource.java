/*
 * Creates, deletes and searches ACL bindings. Each handler answers 400 when the body lacks its
 * binding or filter. It then takes the caller from the security context and passes the caller, the
 * scope and the binding or filter to RoleBindingService, which decides the rest.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclRequest;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.acl.AclBinding;

/** The centralized ACLs of each scope. */
@Path("/security/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AclResource {
  private final RoleBindingService service;

  public AclResource(RoleBindingService service) {
    this.service = service;
  }

  /**
   * A void return makes JAX-RS answer 204 No Content on success.
   */
  @POST
  @Path("acls")
  public void create(@Context SecurityContext context, CreateAclRequest request) {
    if (request == null || request.aclBinding == null) {
      throw new BadRequestException("No ACL binding to create");
    }
    service.createAcl(RoleBindingsResource.caller(context), request.scope, request.aclBinding);
  }

  @DELETE
  @Path("acls")
  public List<AclBinding> delete(@Context SecurityContext context, AclFilter filter) {
    // check(filter) is an earlier argument, so Java evaluates it before filter.aclBindingFilter is
    // read. A missing body therefore ends in 400 before the field access, and describe relies on
    // the same order.
    return service.deleteAcls(RoleBindingsResource.caller(context), check(filter).scope,
        filter.aclBindingFilter);
  }

  @POST
  @Path("acls:search")
  public List<AclBinding> describe(@Context SecurityContext context, AclFilter filter) {
    return service.describeAcls(RoleBindingsResource.caller(context), check(filter).scope,
        filter.aclBindingFilter);
  }

  private static AclFilter check(AclFilter filter) {
    if (filter == null || filter.aclBindingFilter == null) {
      throw new BadRequestException("No ACL binding filter");
    }
    return filter;
  }
}
