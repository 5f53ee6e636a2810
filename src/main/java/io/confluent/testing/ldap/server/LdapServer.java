/*
 * Runs an in-memory UnboundID LDAP directory for dc=example,dc=com on the loopback address, loaded
 * from a classpath LDIF, with an extra admin bind account. start builds the directory through
 * loadedServer and listens, falling back to a free port if listening fails. actualPort reports the
 * port and stop shuts the server down, and both need start first. A search interceptor makes
 * searches for specially named users fail or stall.
 */
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The suite's in-memory LDAP directory on UnboundID for dc=example,dc=com, bound to by
 * uid=admin,ou=system with "secret", with fault injection by user name.
 */
public class LdapServer {
  private final LdapServerConfig config;
  private InMemoryDirectoryServer server;

  /** Where to listen (0 = any free port) and the classpath LDIF to load. */
  public static class LdapServerConfig {
    public int port;
    public String ldifClasspathFile;
  }

  public LdapServer(LdapServerConfig config) {
    this.config = config;
  }

  public static LdapServer defaultServerNoUsers() {
    LdapServerConfig config = new LdapServerConfig();
    config.port = 0;
    // Port 0 lets the listener pick any free port, which actualPort reads back.
    config.ldifClasspathFile = "/wedgeNoUsers.ldif";
    return new LdapServer(config);
  }

  /** Listens on the configured port or, if that is taken, on a free one. */
  public LdapServer start() {
    try {
      server = loadedServer(config.port);
      try {
        server.startListening();
      } catch (LDAPException portTaken) {
        // The fallback rebuilds the whole directory on port 0, with a fresh interceptor and its
        // own search counts.
        server = loadedServer(0);
        server.startListening();
      }
      return this;
    } catch (LDAPException e) {
      throw new IllegalStateException("Cannot start the LDAP server", e);
    }
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }

  private InMemoryDirectoryServer loadedServer(int port) throws LDAPException {
    InMemoryDirectoryServerConfig directoryConfig =
        new InMemoryDirectoryServerConfig("dc=example,dc=com");
    directoryConfig.addAdditionalBindCredentials("uid=admin,ou=system", "secret");
    // A null schema turns off schema checking, so entries are accepted whatever their object
    // classes and attributes.
    directoryConfig.setSchema(null);
    directoryConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "default", InetAddress.getLoopbackAddress(), port, null));
    directoryConfig.addInMemoryOperationInterceptor(new FaultInjector());
    InMemoryDirectoryServer directory = new InMemoryDirectoryServer(directoryConfig);
    try (InputStream ldif = LdapServer.class.getResourceAsStream(config.ldifClasspathFile)) {
      // The true flag clears the directory before the LDIF entries are added.
      directory.importFromLDIF(true, new LDIFReader(ldif));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return directory;
  }

  /** Fails searches for user-fail-once-N-KIND-* (first search only) and user-kaboom-KIND-*. */
  private static class FaultInjector extends InMemoryOperationInterceptor {
    /**
     * Group 1 is the whole user name, group 2 the mode and group 3 the fault kind; the name ends
     * at a comma, parenthesis or asterisk. For example, (uid=user-fail-once-1-schema-bob) gives
     * user-fail-once-1-schema-bob, fail-once-1 and schema.
     */
    private static final Pattern FAULT_USER = Pattern.compile("(?i:uid)=(user-"
        + "(fail-once-\\d+|kaboom)-"
        + "(naming_generic|schema|communication|naming_closed|naming_timeout)-[^,)*]*)");
    private static final long TIMEOUT_DELAY_MS = 1500;

    /**
     * Counts searches per matched user name. The counts are shared by all connection threads,
     * hence the concurrent map and atomic counters.
     */
    private final Map<String, AtomicInteger> searches = new ConcurrentHashMap<>();

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request)
        throws LDAPException {
      // The filter is matched as text, so the uid may appear anywhere in it and in any letter
      // case.
      Matcher user = FAULT_USER.matcher(request.getRequest().getFilter().toString());
      if (user.find() && fails(user.group(1), user.group(2))) {
        inject(user.group(3));
      }
    }

    private boolean fails(String user, String mode) {
      int search = searches.computeIfAbsent(user, name -> new AtomicInteger()).incrementAndGet();
      // kaboom fails every search, while fail-once fails only the first search for that name. The
      // number is part of the name, so fail-once-1-x and fail-once-2-x are counted separately.
      return mode.equals("kaboom") || search == 1;
    }

    /** Each kind as the JDK's JNDI LDAP client sees it: result codes, a closed socket, a delay. */
    private static void inject(String kind) throws LDAPException {
      switch (kind) {
        case "schema":
          throw injected(ResultCode.OBJECT_CLASS_VIOLATION);
        case "communication":
          throw injected(ResultCode.PROTOCOL_ERROR);
        case "naming_closed":
          closeConnection();
          break;
        case "naming_timeout":
          delay();
          break;
        default:
          // naming_generic, the only other kind the pattern admits, ends up here.
          throw injected(ResultCode.OPERATIONS_ERROR);
      }
    }

    private static LDAPException injected(ResultCode code) {
      return new LDAPException(code, "Injected fault");
    }

    /** Interceptors run on the client connection's own thread. */
    private static void closeConnection() throws LDAPException {
      try {
        ((LDAPListenerClientConnection) Thread.currentThread()).close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      // After the close, SERVER_DOWN is thrown so the search is not carried on.
      throw new LDAPException(ResultCode.SERVER_DOWN, "Injected close");
    }

    /** Holds only this connection's response; other connections have their own threads. */
    private static void delay() {
      try {
        // Once the delay is over, the search goes on normally.
        Thread.sleep(TIMEOUT_DELAY_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
