package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out free ports from a base port upwards, one holder at a time within this JVM, so that
 * servers started side by side do not race for the same port.
 */
public class DefaultPortMutex {
  private static final Set<Integer> HELD = new HashSet<>();

  private final int basePort;

  public DefaultPortMutex(int basePort) {
    this.basePort = basePort;
  }

  public int acquirePort() {
    synchronized (HELD) {
      for (int port = basePort; port < 65536; port++) {
        if (!HELD.contains(port) && isFree(port)) {
          HELD.add(port);
          return port;
        }
      }
    }
    throw new IllegalStateException("No free port from " + basePort);
  }

  public void releasePort(int port) {
    synchronized (HELD) {
      HELD.remove(port);
    }
  }

  private static boolean isFree(int port) {
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
