/*
 * One outcome per authorized action, which the Kafka-facing authorizer maps to ALLOWED or DENIED.
 */
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
