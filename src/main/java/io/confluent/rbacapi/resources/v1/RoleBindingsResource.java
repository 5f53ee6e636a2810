/*
 * Maps the v1 role binding URLs onto RoleBindingService. Each handler takes the caller's principal
 * from the security context and turns the JSON body into a Scope, plus a resource pattern list for
 * bindings. Path parameters are passed through unchanged. A missing scope or an empty pattern list
 * is answered with 400 here, before the service is called.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Role bindings: cluster and resource roles of a principal, and the lookups of who holds what. */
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
    // The write handlers return void, so success is answered with 204 and no body.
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
    // scope(request) is evaluated before patterns(request), so a missing body fails in scope with
    // 400 before patterns would dereference it.
    service.addResources(caller(context), principal, roleName, scope(request), patterns(request));
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public void removeResources(@Context SecurityContext context,
                              @PathParam("principal") String principal,
                              @PathParam("roleName") String roleName, ResourcesRequest request) {
    // Relies on the same argument order as addResources when the body is missing.
    service.removeResources(caller(context), principal, roleName, scope(request),
        patterns(request));
  }

  /**
   * Lookups use POST because they carry the scope as a JSON body.
   */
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

  @POST
  @Path("lookup/principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> resourcesOf(
      @Context SecurityContext context, @PathParam("principal") String principal, MdsScope scope) {
    return service.resourcesOf(caller(context), principal, scope(scope));
  }

  @POST
  @Path("lookup/role/{roleName}")
  public List<String> principalsWithRole(@Context SecurityContext context,
                                         @PathParam("roleName") String roleName, MdsScope scope) {
    return service.principalsWithRole(caller(context), roleName, scope(scope));
  }

  /**
   * resourceType and resourceName arrive from the path as plain strings; any parsing or checking
   * of them is left to the service.
   */
  @POST
  @Path("lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(@Context SecurityContext context,
                                                   @PathParam("roleName") String roleName,
                                                   @PathParam("resourceType") String resourceType,
                                                   @PathParam("resourceName") String resourceName,
                                                   MdsScope scope) {
    return service.principalsWithRoleOnResource(caller(context), roleName, resourceType,
        resourceName, scope(scope));
  }

  @POST
  @Path("lookup/rolebindings/principal/{principal}")
  public ScopeRoleBindingMapping roleBindingsInScope(@Context SecurityContext context,
                                                     @PathParam("principal") String principal,
                                                     MdsScope scope) {
    return service.roleBindingsInScope(caller(context), principal, scope(scope));
  }

  /**
   * Unlike the other lookups this one is a GET. An absent clusterType arrives as null. A value
   * Jersey cannot convert raises ParamException, which MdsJerseyExceptionMapper answers with 400
   * "Invalid Parameter clusterType".
   */
  @GET
  @Path("lookup/managed/clusters/principal/{principal}")
  public List<ScopeRoleBindingMapping> roleBindingsOnClusters(
      @Context SecurityContext context, @PathParam("principal") String principal,
      @QueryParam("clusterType") ClusterType clusterType) {
    return service.roleBindingsOnClusters(caller(context), principal, clusterType);
  }

  /**
   * Overrides the class-level JSON type, so the id comes back as bare text rather than a quoted
   * JSON string.
   */
  @GET
  @Path("metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return service.metadataClusterId();
  }

  /**
   * Used by each resource in this package and by V2RbacResource. The cast expects authentication
   * to have stored a KafkaPrincipal, and a context with no user principal yields null.
   */
  public static KafkaPrincipal caller(SecurityContext context) {
    return (KafkaPrincipal) context.getUserPrincipal();
  }

  /**
   * Unwraps the body's scope; a request sent with no body gets 400 with this fixed message.
   */
  private static Scope scope(MdsScope scope) {
    if (scope == null) {
      throw new BadRequestException("Invalid Scope : Scope is empty. Check format.");
    }
    return scope.scope();
  }

  /**
   * A null request is passed on as a null scope, so it fails with the same message.
   */
  private static Scope scope(ResourcesRequest request) {
    return scope(request == null ? null : request.scope());
  }

  /**
   * Both null and an empty list are refused; e.g. "resourcePatterns":[] gets 400 and the service
   * is never called.
   */
  private static List<ResourcePattern> patterns(ResourcesRequest request) {
    if (request.resourcePatterns() == null || request.resourcePatterns().isEmpty()) {
      throw new BadRequestException("Invalid resource patterns : no resource pattern given.");
    }
    return request.resourcePatterns();
  }
}
