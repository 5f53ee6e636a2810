/*
 * Role bindings and ACLs as the REST calls change and read them. Each public method first
 * validates the principal, role and scope, then checks the caller's access, and only then reads
 * from or writes to the AuthStore. Access checks build ClusterPermissions from the bindings of the
 * caller and its groups at the scope and every ancestor, and super users skip them. Methods that
 * change role bindings are synchronized on the service, so the read, merge and write of a resource
 * set is not interleaved; reads go to the AuthCache without the lock. Result lists are sorted into
 * a fixed order.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclBindings;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.ForbiddenException;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role bindings and ACLs as the REST API changes and reads them. A caller may change the bindings of a
 * scope if it is a super user or holds AlterAccess there through a cluster role binding of its
 * own or of its groups; those of some resources if it holds AlterAccess on patterns that cover
 * them; ACLs take cluster-wide access. Reading takes DescribeAccess the same way, except for the
 * caller's own bindings.
 */
public class RoleBindingService {
  static final Operation DESCRIBE_ACCESS = ManagedRoleBindingsBuilder.DESCRIBE_ACCESS;
  static final Operation ALTER_ACCESS = ManagedRoleBindingsBuilder.ALTER_ACCESS;
  /**
   * Patterns sort by type name, then resource name, then pattern type, so Group:a comes before
   * Topic:a, and two patterns on the same name sort by PatternType's enum order.
   */
  private static final Comparator<ResourcePattern> PATTERN_ORDER =
      Comparator.comparing((ResourcePattern p) -> p.resourceType().name())
          .thenComparing(ResourcePattern::name).thenComparing(ResourcePattern::patternType);

  private final AuthStore authStore;
  private final Set<KafkaPrincipal> superUsers;
  private final RbacValidator validator;
  private final ClusterPermissionsBuilder clusterPermissionsBuilder = new ClusterPermissionsBuilder();
  /**
   * The id is null until the setter is called; until then, roleBindingsOnClusters checks access at
   * the root scope.
   */
  private volatile String metadataClusterId;

  public RoleBindingService(AuthStore authStore, Set<KafkaPrincipal> superUsers) {
    this.authStore = authStore;
    this.superUsers = superUsers;
    // The validator is built once, from the roles the cache holds at construction.
    this.validator = new RbacValidator(authStore.authCache().rbacRoles());
  }

  public RbacValidator validator() {
    return validator;
  }

  public String metadataClusterId() {
    return metadataClusterId;
  }

  public void metadataClusterId(String metadataClusterId) {
    this.metadataClusterId = metadataClusterId;
  }

  public synchronized void addClusterRole(KafkaPrincipal caller, String principal, String roleName,
                                          Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    Role role = validator.role(roleName);
    // Validation runs before the access check, so a bad request fails with the validator's error
    // rather than Forbidden.
    validator.validScope(scope);
    validator.policy(role, scope);
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    // An empty resource set is the form that ManagedRoleBindingsBuilder and
    // CloudRoleBindingService treat as a cluster binding.
    authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, Collections.emptySet()));
  }

  public synchronized void removeRole(KafkaPrincipal caller, String principal, String roleName,
                                      Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    validator.validScope(scope);
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    // The whole binding goes, resources included, and the call needs only cluster-wide AlterAccess
    // at the scope.
    authStore.removeRoleBinding(kafkaPrincipal, roleName, scope);
  }

  /** Adds to the binding's resources; changes of a binding are made one at a time. */
  public synchronized void addResources(KafkaPrincipal caller, String principal, String roleName,
                                        Scope scope, List<ResourcePattern> patterns) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    Role role = validator.role(roleName);
    validator.validScope(scope);
    validator.resourcePatterns(role, scope, patterns);
    // The caller needs AlterAccess on every pattern. One pattern that fails rejects the whole
    // call, and nothing is written.
    checkResourceAccess(caller, scope, patterns, ALTER_ACCESS);
    Set<ResourcePattern> resources = new HashSet<>(patterns);
    // The new patterns are unioned with the existing ones, and duplicates collapse: existing {A}
    // plus [A, B] gives {A, B}.
    binding(kafkaPrincipal, roleName, scope).ifPresent(b -> resources.addAll(b.resources()));
    authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, resources));
  }

  public synchronized void removeResources(KafkaPrincipal caller, String principal, String roleName,
                                           Scope scope, List<ResourcePattern> patterns) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    validator.validScope(scope);
    checkResourceAccess(caller, scope, patterns, ALTER_ACCESS);
    Optional<RoleBinding> binding = binding(kafkaPrincipal, roleName, scope);
    // A missing binding or a resource-less one is left untouched without error, so this call never
    // alters a cluster binding.
    if (!binding.isPresent() || binding.get().resources().isEmpty()) {
      return;
    }
    Set<ResourcePattern> resources = new HashSet<>(binding.get().resources());
    resources.removeAll(patterns);
    // Removing the last resource deletes the binding instead of storing an empty set, which would
    // read as a cluster binding.
    if (resources.isEmpty()) {
      authStore.removeRoleBinding(kafkaPrincipal, roleName, scope);
    } else {
      authStore.putRoleBinding(new RoleBinding(kafkaPrincipal, roleName, scope, resources));
    }
  }

  /** The roles bound at exactly this scope to the principal and to its groups. */
  public List<String> roleNames(KafkaPrincipal caller, String principal, Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.validScope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    // distinct is needed because the principal and one of its groups may hold the same role.
    return bindingsOf(kafkaPrincipal, scope).map(RoleBinding::role).distinct().sorted()
        .collect(Collectors.toList());
  }

  public List<ResourcePattern> resources(KafkaPrincipal caller, String principal, String roleName,
                                         Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.role(roleName);
    validator.validScope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    // Unlike roleNames, this looks only at the principal's own binding and not at its groups.
    return binding(kafkaPrincipal, roleName, scope).map(RoleBinding::resources)
        .map(RoleBindingService::sorted).orElse(Collections.emptyList());
  }

  /** The principals bound to the role at exactly this scope. */
  public List<String> principalsWithRole(KafkaPrincipal caller, String roleName, Scope scope) {
    validator.role(roleName);
    validator.validScope(scope);
    // This needs cluster-wide DescribeAccess, with no exemption for callers asking about
    // themselves.
    checkClusterAccess(caller, scope, DESCRIBE_ACCESS);
    return principals(scope, b -> b.role().equals(roleName));
  }

  /** The principals bound to the role at this scope on a pattern that covers the resource. */
  public List<String> principalsWithRoleOnResource(KafkaPrincipal caller, String roleName,
                                                   String resourceType, String resourceName,
                                                   Scope scope) {
    validator.role(roleName);
    validator.validScope(scope);
    // The resource is taken as a literal name, and any bound pattern that matches it counts, so
    // Topic "orders-eu" is found through a PREFIXED "orders" binding.
    ResourcePattern resource = new ResourcePattern(resourceType, resourceName, PatternType.LITERAL);
    // The caller needs DescribeAccess on this one resource only, not cluster-wide.
    checkResourceAccess(caller, scope, Collections.singleton(resource), DESCRIBE_ACCESS);
    return principals(scope, b -> b.role().equals(roleName)
        && b.resources().stream().anyMatch(p -> p.matches(resource)));
  }

  /** The resource bindings at this scope of the principal and its groups, by principal and role. */
  public Map<String, Map<String, List<ResourcePattern>>> resourcesOf(KafkaPrincipal caller,
                                                                     String principal, Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.validScope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    return byPrincipalAndRole(bindingsOf(kafkaPrincipal, scope).filter(b -> !b.resources().isEmpty()));
  }

  /** The bindings of the principal and its groups at this scope; the empty scope if none. */
  public ScopeRoleBindingMapping roleBindingsInScope(KafkaPrincipal caller, String principal,
                                                     Scope scope) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    validator.validScope(scope);
    checkReadAccess(caller, kafkaPrincipal, scope);
    Map<String, Map<String, List<ResourcePattern>>> bindings =
        byPrincipalAndRole(bindingsOf(kafkaPrincipal, scope));
    // When nothing is bound, the result carries the root scope rather than the scope that was
    // asked for.
    return new ScopeRoleBindingMapping(MdsScope.of(bindings.isEmpty() ? Scope.ROOT_SCOPE : scope),
        bindings);
  }

  /** The bindings of the principal and its groups on every cluster (of one type) they hold. */
  public List<ScopeRoleBindingMapping> roleBindingsOnClusters(KafkaPrincipal caller, String principal,
                                                              ClusterType clusterType) {
    KafkaPrincipal kafkaPrincipal = RbacValidator.principal(principal);
    // Callers may list their own bindings. Anyone else needs DescribeAccess at the metadata
    // cluster's scope, or at the root scope while no id has been set.
    if (!caller.equals(kafkaPrincipal)) {
      checkClusterAccess(caller, metadataClusterId == null ? Scope.ROOT_SCOPE
          : Scope.kafkaClusterScope(metadataClusterId), DESCRIBE_ACCESS);
    }
    AuthCache authCache = authStore.authCache();
    Map<Scope, List<RoleBinding>> byScope =
        AuthCache.principalAndGroups(authCache, kafkaPrincipal).stream()
        .flatMap(p -> authCache.rbacRoleBindings(p).stream())
        .filter(b -> b.scope().kafkaClusterId() != null)
        .filter(b -> clusterType == null || ClusterType.of(b.scope()) == clusterType)
        .collect(Collectors.groupingBy(RoleBinding::scope));
    // There is one mapping per distinct scope, taken from a grouping map, so the list comes in no
    // set order.
    return byScope.entrySet().stream()
        .map(e -> new ScopeRoleBindingMapping(MdsScope.of(e.getKey()),
            byPrincipalAndRole(e.getValue().stream())))
        .collect(Collectors.toList());
  }

  public void createAcl(KafkaPrincipal caller, Scope scope, AclBinding binding) {
    validator.validScope(scope);
    // Creating an ACL needs cluster-wide AlterAccess at the scope. Resource rights are not enough.
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    AclBindings.create(authStore, scope, binding);
  }

  public synchronized List<AclBinding> deleteAcls(KafkaPrincipal caller, Scope scope,
                                                  AclBindingFilter filter) {
    validator.validScope(scope);
    checkClusterAccess(caller, scope, ALTER_ACCESS);
    return AclBindings.delete(authStore, scope, filter);
  }

  public List<AclBinding> describeAcls(KafkaPrincipal caller, Scope scope, AclBindingFilter filter) {
    validator.validScope(scope);
    checkClusterAccess(caller, scope, DESCRIBE_ACCESS);
    // Describing ACLs needs cluster-wide DescribeAccess at the scope.
    return AclBindings.describe(authStore.authCache(), scope, filter);
  }

  /** A caller may authorize its own actions, or those on resources it may describe access to. */
  public void checkAuthorizeAccess(KafkaPrincipal caller, KafkaPrincipal principal,
                                   List<Action> actions) {
    // A caller checking its own actions is not checked at all. Otherwise each action is checked at
    // its own scope, and the first one that fails throws.
    if (!caller.equals(principal)) {
      for (Action action : actions) {
        checkResourceAccess(caller, action.scope(), Collections.singleton(action.resourcePattern()),
            DESCRIBE_ACCESS);
      }
    }
  }

  private List<String> principals(Scope scope, Predicate<RoleBinding> filter) {
    // A principal with several matching bindings appears once, and the names are sorted as
    // strings.
    return bindings(scope).stream().filter(filter).map(b -> b.principal().toString()).distinct()
        .sorted().collect(Collectors.toList());
  }

  private static Map<String, Map<String, List<ResourcePattern>>> byPrincipalAndRole(
      Stream<RoleBinding> bindings) {
    // The TreeMap sorts principals by name, while roles keep the order in which they are met. A
    // second binding with the same principal and role would overwrite the first.
    Map<String, Map<String, List<ResourcePattern>>> result = new TreeMap<>();
    bindings.forEach(b -> result.computeIfAbsent(b.principal().toString(), p -> new LinkedHashMap<>())
        .put(b.role(), sorted(b.resources())));
    return result;
  }

  private static List<ResourcePattern> sorted(Collection<ResourcePattern> patterns) {
    return patterns.stream().sorted(PATTERN_ORDER).collect(Collectors.toList());
  }

  private Stream<RoleBinding> bindingsOf(KafkaPrincipal principal, Scope scope) {
    Set<KafkaPrincipal> principals = AuthCache.principalAndGroups(authStore.authCache(), principal);
    return bindings(scope).stream().filter(b -> principals.contains(b.principal()));
  }

  private Optional<RoleBinding> binding(KafkaPrincipal principal, String roleName, Scope scope) {
    return bindings(scope).stream()
        .filter(b -> b.principal().equals(principal) && b.role().equals(roleName))
        .findFirst();
  }

  /**
   * Only bindings at exactly this scope are returned, not those at its ancestors.
   */
  private Set<RoleBinding> bindings(Scope scope) {
    return authStore.authCache().rbacRoleBindings(Collections.singleton(scope));
  }

  private ClusterPermissions permissions(KafkaPrincipal caller, Scope scope) {
    AuthCache authCache = authStore.authCache();
    // Unlike ManagedRoleBindingsBuilder, this keeps root-scope bindings among the ancestors.
    // ResourceType.ALL is the type given for the wildcard patterns of cluster-level policies.
    return clusterPermissionsBuilder.build(authCache.rbacRoles(), scope,
        AuthCache.principalAndGroups(authCache, caller),
        ResourceType.ALL, authCache.rbacRoleBindings(scope.scopeAndAncestors()));
  }

  private void checkClusterAccess(KafkaPrincipal caller, Scope scope, Operation operation) {
    // Super users pass before any permissions are built.
    if (!superUsers.contains(caller) && !permissions(caller, scope).allowsOnCluster(operation)) {
      throw notPermitted(caller, operation, scope);
    }
  }

  private void checkResourceAccess(KafkaPrincipal caller, Scope scope,
                                   Collection<ResourcePattern> patterns, Operation operation) {
    if (superUsers.contains(caller)) {
      return;
    }
    // The permissions are built once and then reused for every pattern.
    ClusterPermissions permissions = permissions(caller, scope);
    for (ResourcePattern pattern : patterns) {
      if (!permissions.allows(pattern, operation)) {
        throw notPermitted(caller, operation, scope);
      }
    }
  }

  private void checkReadAccess(KafkaPrincipal caller, KafkaPrincipal principal, Scope scope) {
    // Reading one's own bindings needs no permission.
    if (!caller.equals(principal)) {
      checkClusterAccess(caller, scope, DESCRIBE_ACCESS);
    }
  }

  private static ForbiddenException notPermitted(KafkaPrincipal caller, Operation operation,
                                                 Scope scope) {
    return new ForbiddenException(caller + " is not permitted to " + operation + " at " + scope);
  }
}
