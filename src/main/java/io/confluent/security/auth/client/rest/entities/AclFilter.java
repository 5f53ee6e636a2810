/*
 * Argument of the Metadata Service's describe-ACLs call; Jackson builds it through the annotated
 * constructor from the JSON fields scope and aclBindingFilter.
 */
package io.confluent.security.auth.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBindingFilter;

/** The ACLs of a scope that match a Kafka ACL binding filter. */
public class AclFilter {
  @JsonProperty
  public final Scope scope;
  @JsonProperty
  public final AclBindingFilter aclBindingFilter;

  @JsonCreator
  public AclFilter(@JsonProperty("scope") Scope scope,
      @JsonProperty("aclBindingFilter") AclBindingFilter aclBindingFilter) {
    this.scope = scope;
    this.aclBindingFilter = aclBindingFilter;
  }
}
