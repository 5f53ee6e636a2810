/*
 * Builds RbacApiApplication instances and HTTP servers for functional tests, wired to in-process
 * stubs in place of a Kafka cluster. Default params pass through createStubConfig, which picks a
 * listener port, and createStub then joins stub auth, authorizer, callback handler and admin
 * objects into a StubRbacApiApplication. createDBStub instead takes its auth store and authorizer
 * from a ControlPlaneDBProvider, which must get onUpdate, configure and start in that order.
 * createStubServer wraps one app in a KafkaHttpServerImpl and blocks until it has started, and
 * tearDownStubServer stops it. The port mutex and the parsed cluster registry map are static, so
 * every caller shares them.
 */
package functional.stubs;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.testing.ldap.DefaultPortMutex;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;

//CHECKSTYLE_OFF UseSpecificCatch

/**
 * StubApplication and other stub-related classes provide a streamlined way to create
 * RbacApiApplications without using actual Kafka.  Any application integration tests
 * using the `functional` package should use this class and the stub classes for best
 * performance, and are discouraged from running an actual KafkaServer.  If you need
 * a special case not covered by this package (as opposed to the RbacApiApplication itself
 * being special), please add it here so other devs can benefit as well :)
 */
public class StubApplicationUtil {
  /**
   * Keys read from the props in createStub; each value is a comma-separated list of user names,
   * and an absent or empty value gives an empty list.
   */
  public final static String VALID_USERS_PARAM = "stub.validusers";
  public final static String INVALID_USERS_PARAM = "stub.invalidusers";

  /**
   * Static, so every caller in the JVM shares this one mutex; releasePort hands a port back to it.
   */
  private static final DefaultPortMutex DEFAULT_PORT_MUTEX =
      new DefaultPortMutex(8090);

  public static void releasePort(int releasedPort) {
    DEFAULT_PORT_MUTEX.releasePort(releasedPort);
  }

  /**
   * Written with single quotes for readability; the replace turns every single quote into a double
   * quote, so no value here may contain an apostrophe. All four clusters share kafka-GUID, and
   * each scope adds at most one other cluster id, such as connect-cluster.
   */
  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB =
      ("[ "
          + "{    "
          + "'clusterName': 'theMdsConnectCluster',    "
          + "'scope': "
          + "{ "
          + "'clusters': { "
          + "'kafka-cluster': 'kafka-GUID', "
          + "'connect-cluster': 'connect-name' "
          + "} "
          + "},    "
          + "'hosts': "
          + "[ "
          + "{ 'host': '10.5.5.5', 'port': 9005 } "
          + "],    "
          + "'protocol': 'HTTPS'  "
          + "},"
          + "{    "
          + "'clusterName': 'theMdsKafkaCluster',    "
          + "'scope': "
          + "{ "
          + "'clusters': { "
          + "'kafka-cluster': 'kafka-GUID' "
          + "} "
          + "},    "
          + "'hosts': "
          + "[ "
          + "{ 'host': '10.10.10.10', 'port': 8090 },"
          + "{ 'host': 'mds.example.com', 'port': 8090 }"
          + " ],    "
          + "'protocol': 'SASL_PLAINTEXT'  "
          + "},"
          + "{    "
          + "'clusterName': 'theMdsKSQLCluster',    "
          + "'scope': "
          + "{ "
          + "'clusters': { "
          + "'kafka-cluster': 'kafka-GUID', "
          + "'ksql-cluster': 'ksql-name' "
          + "} "
          + "},    "
          + "'hosts': "
          + "[ "
          + "{ 'host': '10.4.4.4', 'port': 9004 } "
          + "],    "
          + "'protocol': 'HTTPS'  "
          + "},"
          + "{    "
          + "'clusterName': 'theMdsSchemaRegistryCluster',    "
          + "'scope': "
          + "{ "
          + "'clusters': { "
          + "'kafka-cluster': 'kafka-GUID',"
          + " 'schema-registry-cluster': 'schema-registry-name'"
          + " } "
          + "},    "
          + "'hosts': "
          + "[ "
          + "{ 'host': '10.3.3.3', 'port': 9003 } "
          + "],    "
          + "'protocol': 'HTTPS'"
          + "} "
          + "]").replace("'", "\"");

  // unit tests just use a default, no registry service (for simplicity and clarity, just use the json string instead to create a registry service)
  public static Map<ClusterType, ClusterInfo> TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS;
  static {
    // Runs once at class load; if deserialization throws IOException, the catch does nothing and
    // the map field stays null.
    try {
      List<ClusterInfo> clusterInfos =
          MdsJsonUtil.deserializeJson(TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB,
              new TypeReference<List<ClusterInfo>>() {});
      // Each entry is keyed by the ClusterType derived from its scope, and Collectors.toMap throws
      // IllegalStateException on a duplicate key, so every cluster in the blob must resolve to a
      // different type.
      TEST_DEFAULT_CLUSTER_REGISTRY_CLUSTERS = clusterInfos.stream()
          .collect(Collectors.toMap(ci -> ClusterType.of(ci.getScope()), ci -> ci));
    } catch (IOException e) {
      ;
    }
  }

  /**
   * Return a Map of RBAC MDS configs strings.  At time of writing,
   * these are the only parameters needed to successfully create
   * a SocketServer and stub AuthCache, AuthCallBackHandler, Admin, etc. for testing.
   * @return - RBAC MDS config as a Map.
   */
  public static Map<String, String> getDefaultParams() {
    // A mutable HashMap, so callers can add or override entries, and createStubConfig can later
    // write listeners into this same map.
    final Map<String, String> params = new HashMap<>();
    params.put("authentication.method", "NONE");
    params.put("openapi.enable", "true"); //enable OpenAPI documentation to make sure our swagger
    // endpoint works as expected end to end
    params.put("cluster.registry.clusters", TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);
    params.put("bootstrap.servers", "localhost:9092");
    params.put("advertised.listeners", "localhost:9092");
    params.put("event.logger.exporter.admin.kafka.bootstrap.servers", "localhost:9092");
    params.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    // 180000 ms is three minutes allowed for the HTTP server to start.
    params.put("confluent.http.server.start.timeout.ms", "180000");
    return params;
  }

  public static  RbacApiApplication createStub()  {
    return createStub(getDefaultParams(), LeaderConfig.I_AM_LEADER);
  }

  public static  RbacApiAppConfig createStubConfig() {
    return createStubConfig(getDefaultParams());
  }

  public static RbacApiAppConfig createStubConfig(Map<String, String> props) {
    String listenerConfig = props.get("listeners");
    if (StringUtils.isEmpty(listenerConfig)) {
      listenerConfig = "http://0.0.0.0:" + MdsTestUtil.findUnusedPort();
    }
    props.put("listeners", listenerConfig);
    return new RbacApiAppConfig(props);
  }

  /**
   * The leaderConfig is handed only to the stub auth store; every other collaborator is built
   * fresh on each call.
   */
  public static  RbacApiApplication createStub(Map<String, String> props,
      LeaderConfig leaderConfig) {
    RbacApiAppConfig config = createStubConfig(props);

    //Default RBAC roles by delegating to RbacRoles source of truth
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(false);

    // use a StubAuthCache.  Currently no-op.
    AuthCache stubAuthCache = new StubAuthCache(rbacRoles);

    AuthStore stubAuthStore = new StubAuthStore(stubAuthCache, leaderConfig);

    JwtProvider jwtProvider = new JwtProvider();

    //  use a StubAuthorizer.  No-op for now.
    Authorizer stubAuthorizer = new StubAuthorizer();

    //  use a StubAuthenticateCallbackHandler.  Currently no-op.
    String validUsers = props.getOrDefault(VALID_USERS_PARAM, "");
    // Splitting does not trim, so "alice, bob" yields "alice" and " bob"; the lists from
    // Arrays.asList are fixed-size.
    String invalidUsers = props.getOrDefault(INVALID_USERS_PARAM,"");
    List<String> validUserList =
        validUsers.isEmpty() ? Collections.emptyList() : Arrays.asList(validUsers.split(","));
    List<String> invalidUserList =
        invalidUsers.isEmpty() ? Collections.emptyList() : Arrays.asList(invalidUsers.split(","));
    AuthenticateCallbackHandler stubCallbackHandler;
    // With neither list set, the no-argument handler is used; otherwise the handler gets both
    // lists joined, valid users first, while the app still receives the two lists separately.
    if (validUserList.isEmpty() && invalidUserList.isEmpty()) {
      stubCallbackHandler = new StubAuthenticateCallbackHandler();
    } else {
      List<String> allUsers = new ArrayList<>();
      allUsers.addAll(validUserList);
      allUsers.addAll(invalidUserList);
      stubCallbackHandler = new StubAuthenticateCallbackHandler(allUsers);
    }

    //  use a StubAdmin.  Currently no-op.
    IncrementalAlterConfigsLambda incrementalAlterConfigsLambda =
        new IncrementalAlterConfigsLambda();
    // The admin stub needs the lambda before the app exists, so the lambda is created first and
    // only linked to the app after construction.
    ConfluentAdmin stubConfluentAdmin =
        StubConfluentAdmin.newConfluentAdminStub(
            StubConfluentAdmin.newMock(), incrementalAlterConfigsLambda);

    RbacApiApplication app = new StubRbacApiApplication(config, stubAuthorizer,
        stubAuthStore, jwtProvider, stubCallbackHandler, stubConfluentAdmin,
        validUserList, invalidUserList);

    // Closes the loop between admin and app; the app must already be built before it can be set
    // here.
    incrementalAlterConfigsLambda.setReconfigurable(app);
    // A 50 ms timeout for dynamic config updates in the cluster registry service.
    app.getClusterRegistryService().setDynamicConfigUpdateTimeoutMs(50);
    return app;
  }

  public static Map<String, String> getDbParams(String brokerUser,
      List<String> otherUsers,
      String dbUrl,
      String dbUser,
      String dbPass) {
    // Uses 8090 as the requested MDS port.
    return getDbParams(brokerUser, otherUsers, dbUrl, dbUser, dbPass, 8090);
  }

  public static Map<String, String> getDbParams(String brokerUser,
                                                List<String> otherUsers,
                                                String dbUrl,
                                                String dbUser,
                                                String dbPass,
                                                int mdsPort) {
    final Map<String, String> props  = new HashMap<>();
    props.put("super.users", "User:"+brokerUser);
    // The port returned may differ from mdsPort; whichever is returned is used for both listeners
    // and advertised.listeners so they always agree.
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("advertised.listeners", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("api.flavor", "CC");
    props.put("authentication.method", "BASIC");
    props.put("user.store", "FILE");
    // Copies otherUsers so the caller's list is left unchanged, then appends the broker user, so
    // the hash login file holds every user plus the broker.
    List<String> users = new ArrayList<>(otherUsers);
    users.add(brokerUser);
    File hashPropsFile = KafkaConfigTool.createHashLoginPropFile(users);
    props.put("user.store.file.path", hashPropsFile.getPath());
    props.put("confluent.metadata.server.db.url", dbUrl);
    props.put("confluent.metadata.server.db.username", dbUser);
    props.put("confluent.metadata.server.db.password", dbPass);
    return props;
  }

  public static  RbacApiApplication createDBStub(Map<String, String> props)  {
    // The config is built before the three entries below are added; they are read by the
    // provider's configure and start calls. The metadata listeners entry reuses the listener that
    // createStubConfig just chose.
    RbacApiAppConfig config = createStubConfig(props);

    props.put("confluent.authorizer.access.rule.providers", "CC_CONTROL_PLANE_MDS_DB");
    props.put("confluent.metadata.server.listeners", props.get("listeners"));
    props.put("bootstrap.servers", "localhost:9092");

    ControlPlaneDBProvider controlPlaneDBProvider = new ControlPlaneDBProvider();
    // The cluster id given here is the same one that serverInfo reports, so the provider sees one
    // consistent metadata cluster.
    controlPlaneDBProvider.onUpdate(new ClusterResource("StubMetadataClusterId"));
    controlPlaneDBProvider.configure(props);
    controlPlaneDBProvider.start(serverInfo(), props);

    AuthStore dbAuthStore = controlPlaneDBProvider.authStore();


    EmbeddedAuthorizer dbAuthorizer = controlPlaneDBProvider.createRbacAuthorizer();

    JwtProvider jwtProvider = new JwtProvider();

    //  use a StubAuthenticateCallbackHandler.  Currently no-op.
    AuthenticateCallbackHandler stubCallbackHandler = new StubAuthenticateCallbackHandler();

    //  use a StubAdmin.  Currently no-op.
    IncrementalAlterConfigsLambda incrementalAlterConfigsLambda =
        new IncrementalAlterConfigsLambda();
    ConfluentAdmin stubConfluentAdmin =
        StubConfluentAdmin.newConfluentAdminStub(
            StubConfluentAdmin.newMock(), incrementalAlterConfigsLambda);

    // Empty valid and invalid user lists, matching the no-argument callback handler above.
    RbacApiApplication app = new StubRbacApiApplication(config, dbAuthorizer, dbAuthStore,
        jwtProvider, stubCallbackHandler, stubConfluentAdmin,
        Collections.emptyList(), Collections.emptyList());
    incrementalAlterConfigsLambda.setReconfigurable(app);
    app.getClusterRegistryService().setDynamicConfigUpdateTimeoutMs(50);
    return app;
  }

  private static ConfluentAuthorizerServerInfo serverInfo() {
    Endpoint e = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092);
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource("StubMetadataClusterId");
      }

      @Override
      public int brokerId() {
        return 0;
      }

      @Override
      public Collection<String> earlyStartListeners() {
        return Collections.emptyList();
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.singleton(e);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return e;
      }

      @Override
      public Metrics metrics() {
        // Each call returns a new Metrics instance, not a shared one.
        return new Metrics();
      }
    };
  }

  public static KafkaHttpServerImpl createStubServer() throws InterruptedException {
    return createStubServer(getDefaultParams());
  }

  public static KafkaHttpServerImpl createStubServer(Map<String, String> props) throws InterruptedException {
    return createStubServer(props, LeaderConfig.I_AM_LEADER);
  }

  /**
   * Synchronized on the class, so only one thread at a time builds and starts a server through
   * this overload. createStubConfig runs here and again inside createStub, but by then
   * originalsStrings already holds listeners, so both the app and the HTTP server config use the
   * same port.
   */
  public synchronized static KafkaHttpServerImpl createStubServer(Map<String, String> props, LeaderConfig leaderConfig) throws InterruptedException {
    RbacApiAppConfig config = createStubConfig(props);
    KafkaHttpServerImpl httpServer =
        new KafkaHttpServerImpl(Collections.singletonList(createStub(config.originalsStrings(), leaderConfig)),
        new KafkaHttpServerConfig(config.originalsStrings()));
    httpServer.start();
    httpServer.awaitStarted();
    // A primary port of -1 after awaitStarted means no port was bound; the server's recorded error
    // goes into the exception message.
    if (httpServer.getPrimaryPort() == -1) {
      throw new RuntimeException("Failed to start HTTP Server with valid port: " + httpServer.getError());
    }
    return httpServer;
  }

  /**
   * Does the same start-and-wait as createStubServer, but without the port check.
   */
  public static void startStubServer(final KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.start();
    httpServer.awaitStarted();
  }

  /**
   * Blocks until the server reports that it has stopped.
   */
  public static void tearDownStubServer(final KafkaHttpServerImpl httpServer) throws InterruptedException {
    httpServer.stop();
    httpServer.awaitStopped();
  }
}
//CHECKSTYLE_ON UseSpecificCatch
