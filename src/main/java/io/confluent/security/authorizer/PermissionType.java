/*
 * Kinds of ACL rule; the authorizer refuses on any matching DENY first.
 */
package io.confluent.security.authorizer;

public enum PermissionType {
  ALLOW,
  DENY
}
