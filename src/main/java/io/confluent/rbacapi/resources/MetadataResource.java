/*
 * Serves facts about the metadata cluster and this service: the cluster id with its Kafka cluster
 * scope, the configured schema registry URLs, and an analytics map.
 */
package io.confluent.rbacapi.resources;

import io.confluent.metadataapi.entities.ClusterId;
import io.confluent.rbacapi.services.RoleBindingService;
import io.confluent.security.authorizer.Scope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/** What the Metadata Service tells about the metadata cluster. */
@Path("/v1/metadata")
@Produces(MediaType.APPLICATION_JSON)
public class MetadataResource {
  private final RoleBindingService service;
  private final List<String> schemaRegistryUrls;
  /**
   * Drawn once per MetadataResource object, so it stays fixed across the requests that object
   * serves, while a new object gets a new random id.
   */
  private final String instanceId = UUID.randomUUID().toString();

  public MetadataResource(RoleBindingService service, List<String> schemaRegistryUrls) {
    this.service = service;
    this.schemaRegistryUrls = schemaRegistryUrls;
  }

  @GET
  @Path("id")
  public ClusterId clusterId() {
    String id = service.metadataClusterId();
    return new ClusterId(id, Scope.kafkaClusterScope(id));
  }

  @GET
  @Path("schemaRegistryUrls")
  public List<String> schemaRegistryUrls() {
    return schemaRegistryUrls;
  }

  /** No licence is installed: the free tier, this service's id and the metadata cluster's. */
  @GET
  @Path("analyticsId")
  public Map<String, String> analyticsId() {
    // A fresh map is built on each call, and pid re-reads the cluster id from the service every
    // time.
    Map<String, String> analyticsId = new HashMap<>();
    analyticsId.put("audience", "free tier");
    analyticsId.put("lid", instanceId);
    analyticsId.put("pid", service.metadataClusterId());
    return analyticsId;
  }
}
