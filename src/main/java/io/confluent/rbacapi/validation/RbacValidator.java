/*
 * Validates the parts of an RBAC request (principal, scope, role, resource patterns and actions)
 * against the loaded RbacRoles, turning each failure into a BadRequestException that carries the
 * reason. The static checks need no policy, while the instance methods consult rbacRoles for cloud
 * mode, role names, binding scopes, resource types and operations. resourcePatterns first checks
 * each pattern's own form. It then looks up the role's policy at the scope, which must allow
 * resource bindings and grant operations on each pattern's resource type.
 */
package io.confluent.rbacapi.validation;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.BadRequestException;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** Checks what a request names against the policy: 400 with the reason when it is not valid. */
public class RbacValidator {
  private static final ResourceType TOPIC = new ResourceType("Topic");
  private static final int MAX_TOPIC_NAME_LENGTH = 249;

  private final RbacRoles rbacRoles;

  public RbacValidator(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  public static KafkaPrincipal principal(String principal) {
    try {
      KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
      // Only User and Group principals with a non-empty name pass; a parse failure falls through
      // to the same error. "User:alice" passes, while "User:" and "Service:x" fail.
      if (!kafkaPrincipal.getName().isEmpty() && (KafkaPrincipal.USER_TYPE.equals(kafkaPrincipal.getPrincipalType())
          || "Group".equals(kafkaPrincipal.getPrincipalType()))) {
        return kafkaPrincipal;
      }
    } catch (IllegalArgumentException e) {
      // reported below
    }
    throw new BadRequestException("Invalid principal: " + principal);
  }

  /** A scope of the on-premises API names at least a Kafka cluster. */
  public static Scope scope(Scope scope) {
    // && binds tighter than ||: this fails on null, or when both the clusters map and the path are
    // empty.
    if (scope == null || scope.clusters().isEmpty() && scope.path().isEmpty()) {
      throw new BadRequestException("Invalid Scope : Scope is empty. Check format.");
    }
    // A scope holding only a path, or only non-Kafka clusters, fails here.
    if (scope.kafkaClusterId() == null) {
      throw new BadRequestException("Invalid Scope : Scope has no " + Scope.KAFKA_CLUSTER_TYPE
          + ". Check format.");
    }
    return scope;
  }

  /** A scope as the policy has them: the cloud's are checked by its API, the others here. */
  public Scope validScope(Scope scope) {
    // In cloud mode a non-null scope is returned unchecked. null always goes to scope(), which
    // rejects it.
    if (scope == null || !rbacRoles.isCloud()) {
      return scope(scope);
    }
    return scope;
  }

  public Role role(String roleName) {
    Role role = rbacRoles.role(roleName);
    if (role == null) {
      throw new BadRequestException("Invalid role name: " + roleName);
    }
    return role;
  }

  /** The policy of the role at the binding scope of the scope. */
  public AccessPolicy policy(Role role, Scope scope) {
    // The role's policy is looked up by the binding-scope string that rbacRoles derives from the
    // scope, not by the scope itself.
    String bindingScope = rbacRoles.bindingScope(scope);
    AccessPolicy policy = role.accessPolicy(bindingScope);
    if (policy == null) {
      throw new BadRequestException("No role " + role.name() + " at scope " + bindingScope);
    }
    return policy;
  }

  /** Resource patterns a resource role binding of the role may hold at the scope. */
  public void resourcePatterns(Role role, Scope scope, Collection<ResourcePattern> patterns) {
    for (ResourcePattern pattern : patterns) {
      // Null or empty names fail for every type; only Topic names are capped, at 249 characters.
      if (pattern.name() == null || pattern.name().isEmpty()
          || TOPIC.equals(pattern.resourceType()) && pattern.name().length() > MAX_TOPIC_NAME_LENGTH) {
        throw new BadRequestException("Invalid resource name: " + pattern.name());
      }
      // Only LITERAL and PREFIXED patterns are allowed; MATCH or ANY fail here.
      if (pattern.patternType() != PatternType.LITERAL && pattern.patternType() != PatternType.PREFIXED) {
        throw new BadRequestException("Invalid pattern type: " + pattern.patternType());
      }
      resourceType(pattern.resourceType());
    }
    // Every pattern's form is checked before the policy lookup, so a malformed pattern is reported
    // even where the role has no policy at the scope.
    AccessPolicy policy = policy(role, scope);
    if (!policy.bindWithResource()) {
      throw new BadRequestException("Cannot grant resource role bindings to a cluster scoped role: "
          + role.name());
    }
    for (ResourcePattern pattern : patterns) {
      // A pattern whose resource type the role grants no operation on fails.
      if (policy.allowedOperations(pattern.resourceType()).isEmpty()) {
        throw new BadRequestException("No role " + role.name() + " at scope "
            + policy.bindingScope() + " for resource type " + pattern.resourceType());
      }
    }
  }

  public void action(Action action) {
    if (action == null) {
      throw new BadRequestException("Invalid action: null");
    }
    validScope(action.scope());
    resourceType(action.resourceType());
    // The operation may be one the policy knows or any Kafka ACL operation mapped through
    // Operation.fromKafka.
    if (action.operation() == null || !rbacRoles.operations().contains(action.operation())
        && !isKafkaOperation(action.operation())) {
      throw new BadRequestException("Invalid operation: " + action.operation());
    }
  }

  private void resourceType(ResourceType resourceType) {
    // The same two sources apply to resource types: those of the policy or any Kafka resource
    // type.
    if (resourceType == null || !rbacRoles.resourceTypes().contains(resourceType)
        && !isKafkaResourceType(resourceType)) {
      throw new BadRequestException("Invalid resource type: " + resourceType);
    }
  }

  private static boolean isKafkaResourceType(ResourceType resourceType) {
    return Arrays.stream(org.apache.kafka.common.resource.ResourceType.values())
        .map(ResourceType::fromKafka)
        .anyMatch(resourceType::equals);
  }

  private static boolean isKafkaOperation(Operation operation) {
    return Arrays.stream(AclOperation.values()).map(Operation::fromKafka).anyMatch(operation::equals);
  }
}
