/*
 * Flattens the store's role bindings, each of which holds a set of resources for one principal,
 * role and scope, into single-resource V2Binding entries. Their ids are hashes computed on demand,
 * so ids are never stored. list, get and delete read through visible and covers, which look up the
 * caller's bindings and those of its groups in the AuthCache. create and delete rebuild a stored
 * resource set while holding the lock on this service and write it back through the AuthStore.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.utils.CrnPattern;
import io.confluent.rbacapi.validation.RbacValidator;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.security.rbac.RoleBinding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The cloud's role bindings, one per principal, role and CRN, with ids derived from those. A caller
 * sees the bindings of the scopes it administers and below, those on the resources it holds
 * bindings on (all of them where it owns the resource) and its own; a query of a scope it does not
 * administer is refused, one of a resource answers what the caller sees on it.
 */
public class CloudRoleBindingService {
  /**
   * The operation names are shared with ManagedRoleBindingsBuilder, so both services check the
   * same operations.
   */
  private static final Operation DESCRIBE_ACCESS = ManagedRoleBindingsBuilder.DESCRIBE_ACCESS;
  private static final Operation ALTER_ACCESS = ManagedRoleBindingsBuilder.ALTER_ACCESS;
  private static final String ID_PREFIX = "rb-";

  private final AuthStore authStore;
  private final Set<KafkaPrincipal> superUsers;
  private final RbacValidator validator;

  public CloudRoleBindingService(AuthStore authStore, Set<KafkaPrincipal> superUsers,
                                 RbacValidator validator) {
    this.authStore = authStore;
    this.superUsers = superUsers;
    this.validator = validator;
  }

  /** The bindings the caller sees at the CRN pattern, filtered by principal and role. */
  public List<V2RoleBinding> list(KafkaPrincipal caller, String principal, String roleName,
                                  String crnPattern) {
    // An empty pattern is refused as well as a null one, even though the message names only null.
    if (crnPattern == null || crnPattern.isEmpty()) {
      throw new BadRequestException("crn_pattern must not be null");
    }
    CrnPattern query = CrnPattern.parse(crnPattern);
    // The principal is parsed and printed back so that it compares equal to
    // V2RoleBinding.getPrincipal, which is built from the principal's toString.
    String principalFilter = principal == null ? null : RbacValidator.principal(principal).toString();
    if (roleName != null) {
      validator.role(roleName);
    }
    // The query is checked against resourceOrCluster, so a CRN that names no resource is checked
    // against the cluster pattern.
    boolean covered = covers(caller, query.scope(), query.resourceOrCluster(), DESCRIBE_ACCESS);
    Stream<V2Binding> found;
    if (query.resource() == null && query.inclusive()) {
      found = visible(caller).filter(b -> query.scope().containsScope(b.scope));
    } else if (covered) {
      found = all().filter(b -> b.scope.equals(query.scope())
          && b.pattern().equals(query.resourceOrCluster()));
    } else if (query.resource() != null) {
      found = visible(caller).filter(b -> b.scope.equals(query.scope())
          && query.resource().matches(b.pattern()));
    } else {
      found = Stream.empty();
    }
    List<V2RoleBinding> bindings = found.map(V2Binding::v2RoleBinding).collect(Collectors.toList());
    if (!covered && bindings.isEmpty()) {
      throw new ForbiddenException(caller + " may not list role bindings at " + crnPattern);
    }
    // The principal and role filters run after the Forbidden check, so a caller that sees bindings
    // but none of the filtered ones gets an empty list, not a refusal.
    return bindings.stream()
        .filter(b -> principalFilter == null || principalFilter.equals(b.getPrincipal()))
        .filter(b -> roleName == null || roleName.equals(b.getRoleName()))
        .sorted(Comparator.comparing(V2RoleBinding::getId))
        .collect(Collectors.toList());
  }

  public V2RoleBinding get(KafkaPrincipal caller, String id) {
    // Reading a binding needs only that the caller can see it; no further operation is checked.
    return find(caller, id, b -> true).v2RoleBinding();
  }

  public V2RoleBinding create(KafkaPrincipal caller, V2RoleBinding request) {
    if (request == null) {
      throw new BadRequestException("No role binding");
    }
    KafkaPrincipal principal = RbacValidator.principal(request.getPrincipal());
    Role role = validator.role(request.getRoleName());
    CrnPattern crn = CrnPattern.parse(request.getCrnPattern());
    if (crn.inclusive()) {
      throw new BadRequestException("A role binding names one CRN, without '/*'");
    }
    AccessPolicy policy = validator.policy(role, crn.scope());
    // A role whose policy binds with resources stores the cluster pattern for a CRN that names no
    // resource. Otherwise resource is the CRN's own resource, and null means a cluster binding
    // with an empty resource set.
    ResourcePattern resource = policy.bindWithResource() ? crn.resourceOrCluster() : crn.resource();
    if (resource != null) {
      validator.resourcePatterns(role, crn.scope(), Collections.singletonList(resource));
    }
    // Access is checked after all validation, so a malformed request fails with 400 before any
    // 403.
    if (!covers(caller, crn.scope(), crn.resourceOrCluster(), ALTER_ACCESS)) {
      throw new ForbiddenException(caller + " may not bind roles at " + request.getCrnPattern());
    }
    // The lock makes the read, merge and write of the resource set atomic, but only against other
    // create and delete calls on this same instance.
    synchronized (this) {
      Set<ResourcePattern> resources = new HashSet<>();
      // Existing resources are merged in, so adding one resource keeps the binding's others. With
      // a null resource and no existing binding, the stored set is empty, which is the
      // cluster-binding form.
      binding(principal, role.name(), crn.scope()).ifPresent(b -> resources.addAll(b.resources()));
      if (resource != null) {
        resources.add(resource);
      }
      authStore.putRoleBinding(new RoleBinding(principal, role.name(), crn.scope(), resources));
    }
    // The response is built from the request values, not read back from the store.
    return new V2Binding(principal, role.name(), crn.scope(), resource).v2RoleBinding();
  }

  public V2RoleBinding delete(KafkaPrincipal caller, String id) {
    // Deleting needs AlterAccess at the binding's own scope and pattern. A visible binding without
    // that access is refused exactly like a missing one.
    V2Binding binding = find(caller, id,
        b -> covers(caller, b.scope, b.pattern(), ALTER_ACCESS));
    synchronized (this) {
      Optional<RoleBinding> stored = binding(binding.principal, binding.role, binding.scope);
      Set<ResourcePattern> resources = new HashSet<>(stored.map(RoleBinding::resources)
          .orElse(Collections.emptySet()));
      // Take a stored set {Topic A, Topic B}: deleting A's id leaves {B}, and the binding is
      // rewritten with that set. A cluster entry has a null resource; removing null leaves the
      // stored empty set empty, so the whole binding is removed.
      resources.remove(binding.resource);
      if (resources.isEmpty()) {
        authStore.removeRoleBinding(binding.principal, binding.role, binding.scope);
      } else {
        authStore.putRoleBinding(new RoleBinding(binding.principal, binding.role, binding.scope, resources));
      }
    }
    return binding.v2RoleBinding();
  }

  /** The visible binding of the id; a missing one and a hidden one are refused alike. */
  private V2Binding find(KafkaPrincipal caller, String id, Predicate<V2Binding> permitted) {
    validateId(id);
    return visible(caller).filter(b -> b.id().equals(id)).filter(permitted).findFirst()
        .orElseThrow(() -> new ForbiddenException("No role binding " + id + " may be read or changed"));
  }

  /**
   * Only the format is checked here. "rb-" alone fails, while "rb-Z" passes and is then refused by
   * find as not found.
   */
  private static void validateId(String id) {
    if (id == null || id.isEmpty()) {
      throw new BadRequestException("Invalid role binding id : Role binding id must not be null");
    }
    if (!id.startsWith(ID_PREFIX)) {
      throw new BadRequestException("Invalid role binding id : Role binding id must start with 'rb-'");
    }
    if (id.equals(ID_PREFIX)) {
      throw new BadRequestException("Invalid role binding id : Role binding id must not just be a 'rb-' prefix");
    }
    if (!id.substring(ID_PREFIX.length()).matches("[A-Za-z0-9]+")) {
      throw new BadRequestException("Invalid role binding id : Role binding id must be alphanumeric");
    }
  }

  /** Every binding, one per resource of a stored role binding. */
  private Stream<V2Binding> all() {
    // Bindings at the root scope, whose path is empty, are left out, so they can never be listed,
    // read or deleted through this service. A binding with no resources yields one entry with a
    // null resource.
    return authStore.authCache().rbacRoleBindings().stream().filter(b -> !b.scope().path().isEmpty())
        .flatMap(b -> b.resources().isEmpty()
            ? Stream.of(new V2Binding(b.principal(), b.role(), b.scope(), null))
            : b.resources().stream().map(r -> new V2Binding(b.principal(), b.role(), b.scope(), r)));
  }

  /**
   * The bindings a caller sees: at and below the scopes it administers, at the CRNs of its own
   * resource bindings (all there where it may describe access, else its own), and its own.
   */
  private Stream<V2Binding> visible(KafkaPrincipal caller) {
    // Super users see every binding, without any group lookup.
    if (superUsers.contains(caller)) {
      return all();
    }
    // The principal set holds the caller together with its groups, so group bindings grant
    // visibility too.
    Set<KafkaPrincipal> principals = AuthCache.principalAndGroups(authStore.authCache(), caller);
    List<RoleBinding> own = callerBindings(principals);
    RbacRoles rbacRoles = authStore.authCache().rbacRoles();
    // A binding is visible on any of three grounds. It belongs to the caller or one of its groups;
    // or the caller has a resource-less binding at a scope containing it whose role allows
    // DescribeAccess on its pattern; or the caller has a binding at exactly that scope that names
    // the identical pattern. Because contains tests equality, a binding on Topic:orders LITERAL
    // does not reveal one on a PREFIXED "ord" pattern.
    return all().filter(b -> principals.contains(b.principal)
        || own.stream().anyMatch(o -> o.resources().isEmpty() && o.scope().containsScope(b.scope)
            && rbacRoles.allows(o, b.pattern(), DESCRIBE_ACCESS))
        || own.stream().anyMatch(o -> o.scope().equals(b.scope) && o.resources().contains(b.pattern())
            && rbacRoles.allows(o, b.pattern(), DESCRIBE_ACCESS)));
  }

  /** True for super users and callers bound at the scope or above with the operation on the resource. */
  private boolean covers(KafkaPrincipal caller, Scope scope, ResourcePattern resource, Operation op) {
    RbacRoles rbacRoles = authStore.authCache().rbacRoles();
    // containsScope lets a binding at an ancestor scope count. Whether that binding's own
    // resources limit the grant is left to RbacRoles.allows.
    return superUsers.contains(caller)
        || callerBindings(AuthCache.principalAndGroups(authStore.authCache(), caller)).stream()
        .anyMatch(b -> b.scope().containsScope(scope) && rbacRoles.allows(b, resource, op));
  }

  private List<RoleBinding> callerBindings(Set<KafkaPrincipal> principals) {
    AuthCache authCache = authStore.authCache();
    return principals.stream().flatMap(p -> authCache.rbacRoleBindings(p).stream())
        .collect(Collectors.toList());
  }

  private Optional<RoleBinding> binding(KafkaPrincipal principal, String role, Scope scope) {
    // Only bindings at exactly this scope are searched, and the first one matching both principal
    // and role is returned.
    return authStore.authCache().rbacRoleBindings(Collections.singleton(scope)).stream()
        .filter(b -> b.principal().equals(principal) && b.role().equals(role)).findFirst();
  }

  /** One binding of the iam/v2 API. */
  private static class V2Binding {
    private final KafkaPrincipal principal;
    private final String role;
    private final Scope scope;
    private final ResourcePattern resource;

    V2Binding(KafkaPrincipal principal, String role, Scope scope, ResourcePattern resource) {
      this.principal = principal;
      this.role = role;
      this.scope = scope;
      this.resource = resource;
    }

    /**
     * A null resource is shown as CrnPattern.CLUSTER, so cluster entries compare against that
     * pattern in the list filters and in the access checks.
     */
    ResourcePattern pattern() {
      return resource != null ? resource : CrnPattern.CLUSTER;
    }

    String crn() {
      return CrnPattern.crn(scope, resource);
    }

    /** rb- and the hex of a hash of principal, role and CRN: the same binding, the same id. */
    String id() {
      try {
        // The newline separators keep the fields apart: principal "a" with role "bc" and principal
        // "ab" with role "c" hash differently.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            (principal + "\n" + role + "\n" + crn()).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder(ID_PREFIX);
        // Ten bytes of the hash become 20 lowercase hex characters, so every id is 23 characters
        // long and passes validateId.
        for (int i = 0; i < 10; i++) {
          id.append(String.format("%02x", hash[i]));
        }
        return id.toString();
      } catch (NoSuchAlgorithmException e) {
        // Every Java platform is required to provide SHA-256, so this branch is not reached in
        // practice.
        throw new IllegalStateException(e);
      }
    }

    V2RoleBinding v2RoleBinding() {
      return new V2RoleBinding(id(), principal.toString(), role, crn());
    }
  }
}
