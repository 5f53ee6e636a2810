package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Role bindings of one principal: cluster roles, resource roles and what it holds at a scope. */
@Path("/security/1.0")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RoleBindingsResource {
  private final RoleBindingService service;

  public RoleBindingsResource(RoleBindingService service) {
    this.service = service;
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}")
  public void addClusterRole(@Context SecurityContext context,
                             @PathParam("principal") String principal,
                             @PathParam("roleName") String roleName, MdsScope scope) {
    service.addClusterRole(caller(context), principal, roleName, scope(scope));
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}")
  public void removeRole(@Context SecurityContext context,
                         @PathParam("principal") String principal,
                         @PathParam("roleName") String roleName, MdsScope scope) {
    service.removeRole(caller(context), principal, roleName, scope(scope));
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public void addResources(@Context SecurityContext context,
                           @PathParam("principal") String principal,
                           @PathParam("roleName") String roleName, ResourcesRequest request) {
    service.addResources(caller(context), principal, roleName, scope(request), patterns(request));
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public void removeResources(@Context SecurityContext context,
                              @PathParam("principal") String principal,
                              @PathParam("roleName") String roleName, ResourcesRequest request) {
    service.removeResources(caller(context), principal, roleName, scope(request),
        patterns(request));
  }

  @POST
  @Path("lookup/principals/{principal}/roleNames")
  public List<String> roleNames(@Context SecurityContext context,
                                @PathParam("principal") String principal, MdsScope scope) {
    return service.roleNames(caller(context), principal, scope(scope));
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/resources")
  public List<ResourcePattern> resources(@Context SecurityContext context,
                                         @PathParam("principal") String principal,
                                         @PathParam("roleName") String roleName, MdsScope scope) {
    return service.resources(caller(context), principal, roleName, scope(scope));
  }

  static KafkaPrincipal caller(SecurityContext context) {
    return (KafkaPrincipal) context.getUserPrincipal();
  }

  private static Scope scope(MdsScope scope) {
    if (scope == null) {
      throw new BadRequestException("Invalid Scope : Scope is empty. Check format.");
    }
    return scope.scope();
  }

  private static Scope scope(ResourcesRequest request) {
    return scope(request == null ? null : request.scope());
  }

  private static List<ResourcePattern> patterns(ResourcesRequest request) {
    return request.resourcePatterns() == null ? Collections.emptyList() : request.resourcePatterns();
  }
}
