package utils;

import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.DefaultPortMutex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Ports, hosts and headers for reaching a Metadata Service. */
public class MdsTestUtil {
  public static final String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

  public static int findUnusedPort() {
    // The port is free when returned, but the socket is closed by then, so something else may take
    // it first.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The preferred port if it is free, else the next free one above it. */
  public static String acquirePort(int preferredPort) {
    return Integer.toString(new DefaultPortMutex(preferredPort).acquirePort());
  }

  public static void releasePort(int port) {
    new DefaultPortMutex(port).releasePort(port);
  }

  /** The port the metadata cluster's Metadata Service is bound to. */
  public static int lookupActualMdsPort(RbacClusters rbacClusters) {
    // The metadata cluster must be started; RbacClusters starts one broker, at index 0.
    return rbacClusters.metadataCluster.brokers().get(0).httpServer().get().getPrimaryPort();
  }

  public static int lookupActualMdsPort(ControlPlaneMDSCluster cluster) {
    return cluster.metadataCluster.brokers().get(0).httpServer().get().getPrimaryPort();
  }

  public static String basicAuthHeader(String user, String password) {
    String credentials = user + ":" + password;
    // UTF-8 bytes of user:password in standard Base64. For example, user a with password b gives
    // "Basic YTpi".
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }
}
