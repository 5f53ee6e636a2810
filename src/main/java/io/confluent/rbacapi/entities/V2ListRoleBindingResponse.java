/*
 * Jackson value for a list response. Its public final fields hold the version, kind, metadata map
 * and one page of V2RoleBinding entries, all set once by the creator.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/** A page of role bindings as the iam/v2 API answers it; metadata.next names the next page. */
public class V2ListRoleBindingResponse {
  @JsonProperty("api_version")
  public final String apiVersion;
  @JsonProperty("kind")
  public final String kind;
  /**
   * Each metadata value is a plain string read from the JSON object under "metadata".
   */
  @JsonProperty("metadata")
  public final Map<String, String> metadata;
  /**
   * The bindings of this page, in the order received. This is null when the JSON has no data.
   */
  @JsonProperty("data")
  public final List<V2RoleBinding> data;

  @JsonCreator
  public V2ListRoleBindingResponse(@JsonProperty("api_version") String apiVersion,
                                   @JsonProperty("kind") String kind,
                                   @JsonProperty("metadata") Map<String, String> metadata,
                                   @JsonProperty("data") List<V2RoleBinding> data) {
    this.apiVersion = apiVersion;
    this.kind = kind;
    this.metadata = metadata;
    this.data = data;
  }
}
