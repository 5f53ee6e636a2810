/*
 * An ACL rule is held by the store and read and written as JSON, with the principal in its string
 * form, such as User:alice. The authorizer calls matches to test a rule against a caller's
 * principal and groups, a host and an operation. from and toAccessControlEntry convert to and from
 * Kafka's AccessControlEntry, switching operation names between camel case and Kafka's enum
 * spelling.
 */
package io.confluent.security.authorizer.acl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** An ACL entry: a principal from a host is allowed or denied an operation. */
public class AclRule {
  /**
   * A rule host of * matches any host; any other rule host must be equal to the caller's host.
   */
  private static final String WILDCARD_HOST = "*";
  /**
   * Only the User-typed * is a wildcard principal.
   */
  private static final KafkaPrincipal WILDCARD_USER = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "*");
  /**
   * An ALLOW rule for any of these operations also grants Describe.
   */
  private static final Collection<Operation> IMPLY_DESCRIBE = Arrays.asList(new Operation("Read"),
      new Operation("Write"), new Operation("Delete"), new Operation("Alter"));

  private final KafkaPrincipal principal;
  private final PermissionType permissionType;
  private final String host;
  private final Operation operation;

  public AclRule(KafkaPrincipal principal, PermissionType permissionType, String host,
                 Operation operation) {
    this.principal = principal;
    this.permissionType = permissionType;
    this.host = host;
    this.operation = operation;
  }

  @JsonCreator
  static AclRule fromJson(@JsonProperty("principal") String principal,
                          @JsonProperty("permissionType") PermissionType permissionType,
                          @JsonProperty("host") String host,
                          @JsonProperty("operation") Operation operation) {
    // The JSON principal string is parsed here, so this method and principalName round-trip.
    return new AclRule(SecurityUtils.parseKafkaPrincipal(principal), permissionType, host, operation);
  }

  public static AclRule from(AccessControlEntry entry) {
    // Permission types are mapped by enum name, and Enum.valueOf throws IllegalArgumentException
    // for a Kafka name that PermissionType lacks.
    return new AclRule(SecurityUtils.parseKafkaPrincipal(entry.principal()),
        PermissionType.valueOf(entry.permissionType().name()), entry.host(),
        Operation.fromKafka(entry.operation()));
  }

  @JsonProperty("principal")
  public String principalName() {
    return principal.toString();
  }

  @JsonProperty
  public PermissionType permissionType() {
    return permissionType;
  }

  @JsonProperty
  public String host() {
    return host;
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  /**
   * True if the rule applies to one of the principals from the host and covers the operation:
   * All covers every operation; Read, Write, Delete and Alter cover Describe, AlterConfigs covers
   * DescribeConfigs, for ALLOW rules as Kafka has it.
   */
  public boolean matches(Collection<KafkaPrincipal> principals, String host, Operation op) {
    // principals holds the caller and its groups, so a rule that names a group matches the members
    // of that group.
    boolean principalMatches = principals.contains(principal) || principal.equals(WILDCARD_USER);
    boolean hostMatches = WILDCARD_HOST.equals(this.host) || this.host.equals(host);
    // An ALLOW Write rule asked for Describe fails operation.matches and then passes the implied
    // branch. A DENY Write rule gives false here, so a denial refuses only what it names, or
    // everything if it names All.
    return principalMatches && hostMatches && (operation.matches(op) || permissionType == PermissionType.ALLOW
        && (op.name().equals("Describe") && IMPLY_DESCRIBE.contains(operation)
        || op.name().equals("DescribeConfigs") && operation.name().equals("AlterConfigs")));
  }

  public AccessControlEntry toAccessControlEntry() {
    // AlterConfigs becomes Alter_Configs and then ALTER_CONFIGS for AclOperation.fromString, and
    // All becomes ALL.
    String kafkaOperation = operation.name().replaceAll("([a-z])([A-Z])", "$1_$2");
    return new AccessControlEntry(principal.toString(), host,
        AclOperation.fromString(kafkaOperation.toUpperCase(Locale.ROOT)),
        AclPermissionType.fromString(permissionType.name()));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AclRule)) {
      return false;
    }
    AclRule that = (AclRule) o;
    // All four fields count, so rules that are equal in each collapse into one element of a
    // Set<AclRule>.
    return Objects.equals(principal, that.principal) && permissionType == that.permissionType
        && Objects.equals(host, that.host) && Objects.equals(operation, that.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, permissionType, host, operation);
  }
}
