package io.confluent.security.authorizer.acl;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;

import java.util.Locale;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** An ACL entry: a principal from a host is allowed or denied an operation. */
public class AclRule {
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

  public AccessControlEntry toAccessControlEntry() {
    String kafkaOperation = operation.name().replaceAll("([a-z])([A-Z])", "$1_$2");
    return new AccessControlEntry(principal.toString(), host,
        AclOperation.fromString(kafkaOperation.toUpperCase(Locale.ROOT)),
        AclPermissionType.fromString(permissionType.name()));
  }
}
