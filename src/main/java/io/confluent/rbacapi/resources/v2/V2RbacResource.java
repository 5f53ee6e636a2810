/*
 * Serves role definitions from the AuthCache's role policy and cluster role grants with optional
 * per-scope limits. It also serves an authorize call carrying the client's request id, and the
 * cache's health. Scopes pass V2ValidMdsScope's validator before any limit check or service call,
 * and the caller comes from RoleBindingsResource.caller.
 */
package io.confluent.rbacapi.resources.v2;

import static io.confluent.rbacapi.resources.v1.RoleBindingsResource.caller;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** The v2 API: roles by namespace, role bindings at path scopes, audited authorization. */
@Path("/security/v2alpha1")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class V2RbacResource {
  /**
   * When present, its value goes to the authorizer with the actions; when absent, the authorizer
   * gets null.
   */
  public static final String REQUEST_ID_HEADER = "X-Request-ID";

  private final RoleBindingService service;
  private final AuthCache authCache;
  private final Authorizer authorizer;
  private final FeatureConfigurationService features;

  public V2RbacResource(RoleBindingService service, AuthCache authCache, Authorizer authorizer,
                        FeatureConfigurationService features) {
    this.service = service;
    this.authCache = authCache;
    this.authorizer = authorizer;
    this.features = features;
  }

  @GET
  @Path("roleNames")
  public List<String> roleNames(@QueryParam("namespace") @DefaultValue("public") String namespaces) {
    // Applies the namespace selection of roles, drops internal roles and keeps only names.
    return roles(namespaces).stream().filter(role -> !role.internal()).map(Role::name)
        .collect(Collectors.toList());
  }

  /** The roles of any of the namespaces, comma-separated, in the order of the policy. */
  @GET
  @Path("roles")
  public List<Role> roles(@QueryParam("namespace") @DefaultValue("public") String namespaces) {
    // Names are trimmed when matched, so "a, b" selects roles of a or b. A role in both still
    // appears once, because filtering keeps one pass over the policy's list.
    List<String> names = Arrays.asList(namespaces.split(","));
    return authCache.rbacRoles().roles().stream()
        .filter(role -> names.stream().anyMatch(name -> role.isInNamespace(name.trim())))
        .collect(Collectors.toList());
  }

  @GET
  @Path("roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    // Looked up by name alone, regardless of namespace or the internal flag; null becomes 404.
    Role role = authCache.rbacRoles().role(roleName);
    if (role == null) {
      throw new NotFoundException("No role " + roleName);
    }
    return role;
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}")
  public void addClusterRole(@Context SecurityContext context,
                             @PathParam("principal") String principal,
                             @PathParam("roleName") String roleName, MdsScope mdsScope) {
    // A missing body reaches the validator as a null scope. The validated scope feeds both the
    // limit check and the grant, and the check runs first so a refusal adds nothing.
    Scope scope = V2ValidMdsScope.MdsScopeValidator.validate(mdsScope == null ? null : mdsScope.scope());
    checkLimit(scope);
    service.addClusterRole(caller(context), principal, roleName, scope);
  }

  /** With limits on, a scope of the path holds at most its limit of role bindings. */
  private void checkLimit(Scope scope) {
    // The check applies only when limits are on and the scope is a non-empty path with no
    // clusters; any cluster in the scope skips it.
    if (!features.isRbacLimitsEnable() || scope.path().isEmpty() || !scope.clusters().isEmpty()) {
      return;
    }
    // The key is the text after the first '=' of the last path element, so [a=x, b=y] gives y. An
    // element with no '=' is used whole, since indexOf returns -1.
    String element = scope.path().get(scope.path().size() - 1);
    String value = element.substring(element.indexOf('=') + 1);
    int limit;
    // Path depth picks the limit source: one element, two elements, or three and more.
    switch (scope.path().size()) {
      case 1:
        limit = features.organizationRoleBindingLimit(value);
        break;
      case 2:
        limit = features.orgEnvRoleBindingLimits(value);
        break;
      default:
        limit = features.cloudClusterRoleBindingLimits(value);
    }
    // A count at or above the limit refuses the add: with a limit of 10 and 10 bindings already in
    // place, the eleventh gets 400.
    if (authCache.rbacRoleBindings(Collections.singleton(scope)).size() >= limit) {
      throw new BadRequestException("Role binding limit of " + limit + " reached at " + scope);
    }
  }

  @PUT
  @Path("authorize")
  public List<AuthorizeResult> authorize(@Context SecurityContext context,
                                         @HeaderParam(REQUEST_ID_HEADER) String requestId,
                                         AuthorizeRequest request) {
    if (request == null || request.actions() == null) {
      throw new BadRequestException("No actions to authorize");
    }
    // Each action passes the general validator and then the v2 scope check, both before the access
    // check and the authorizer call.
    request.actions().forEach(service.validator()::action);
    request.actions().forEach(action -> V2ValidMdsScope.MdsScopeValidator.validate(action.scope()));
    KafkaPrincipal principal = RbacValidator.principal(request.userPrincipal());
    service.checkAuthorizeAccess(caller(context), principal, request.actions());
    return authorizer.authorize(principal, request.host(), request.actions(), requestId);
  }

  @GET
  @Path("health")
  public AuthCache.Result health() {
    return authCache.health();
  }
}
