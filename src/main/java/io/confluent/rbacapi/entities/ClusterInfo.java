/*
 * Immutable value that Jackson reads through the annotated constructors: a cluster's name, its
 * scope, a list of host and port pairs, and a protocol string. HostInfo is one entry of that list.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;

/** An entry of the cluster registry: a named cluster, its scope and where it is served. */
public class ClusterInfo {
  private final String clusterName;
  private final Scope scope;
  /**
   * The list passed in is kept as is. It is null when the JSON leaves out hosts.
   */
  private final List<HostInfo> hosts;
  private final String protocol;

  @JsonCreator
  public ClusterInfo(@JsonProperty("clusterName") String clusterName,
                     @JsonProperty("scope") Scope scope,
                     @JsonProperty("hosts") List<HostInfo> hosts,
                     @JsonProperty("protocol") String protocol) {
    this.clusterName = clusterName;
    this.scope = scope;
    this.hosts = hosts;
    this.protocol = protocol;
  }

  /**
   * These are plain bean getters, so Jackson writes the same property names that the constructor
   * reads.
   */
  public String getClusterName() {
    return clusterName;
  }

  public Scope getScope() {
    return scope;
  }

  public List<HostInfo> getHosts() {
    return hosts;
  }

  public String getProtocol() {
    return protocol;
  }

  public static class HostInfo {
    private final String host;
    /**
     * The port is a primitive int, so a port missing from the JSON is read as 0.
     */
    private final int port;

    @JsonCreator
    public HostInfo(@JsonProperty("host") String host, @JsonProperty("port") int port) {
      this.host = host;
      this.port = port;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }
  }
}
