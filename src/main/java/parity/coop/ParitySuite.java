/*
 * Starts, shares and stops the backend that the parity tests talk to. It runs an LDAP server, a
 * separate no-auth Kafka cluster that receives audit log events, and one of three authorization
 * backends chosen by the "backend" parameter. "box" runs CCRbac in-process over Postgres, "db"
 * starts a ControlPlaneMDSCluster over Postgres, and "topic" starts RbacClusters. Setup publishes
 * the bound ports and an audit-cluster client builder through static members guarded by the
 * started flag, and teardown stops whatever setup created.
 */
package parity.coop;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.network.ListenerName;
import org.awaitility.Awaitility;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import retrofit2.Response;

import utils.ControlPlaneMDSCluster;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

public class ParitySuite {
  public static final String DEFAULT_PARITY_BACKEND = "box";
  public static final String DEFAULT_PARITY_MDS_PORT = "8050";

  public static final String DEFAULT_PARITY_LDAP_PORT = "7389";
  private static final int DEFAULT_KAFKA_LISTENER_PORT_BASE = -1;

  public static final String U_BROKER_SUPER_USER = "mds";
  public static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";

  public static final String U_CDX_SERVICE_ADMIN = "cdxshareserviceadmin";

  /**
   * Scope at which the topic backend grants the flow service admin its initial
   * CCloudRoleBindingAdmin binding.
   */
  private static final MdsScope ROOT_SCOPE = MdsScope.of(Scope.ROOT_SCOPE);
  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private RbacClusters auditLogCluster;
  private ControlPlaneMDSCluster cloudMDSCluster;
  private PostgresDbTestBed postgresDbTestBed;

  private List<ConfluentAuditLogProvider> auditLogProviders;
  private Thread ccRbacThread;
  private CCRbac ccRbac;

  /**
   * Bound ports handed to tests. Each is -1 until setup fills it, and teardown resets the LDAP
   * one.
   */
  private static int actualMdsPort = -1;
  private static int actualLdapPort = -1;

  private static KafkaTestUtils.ClientBuilder clientBuilder;

  /**
   * Set at the very start of suiteSetup, before any server is up, and cleared at the end of
   * teardown. Being volatile, a write by one thread is visible to threads calling the port
   * getters.
   */
  private static volatile boolean started = false;

  /**
   * One static Mockito mock, shared by the in-process CCRbac and, through the getters, by tests.
   * configureFeatureService gives it its default answers before CCRbac is built with it.
   */
  private static FeatureConfigurationService featureConfigurationService =
      Mockito.mock(CloudFeatureConfigurationService.class);

  /**
   * Lets a test class run outside the TestNG suite. If setup has not happened yet, it builds a
   * separate instance and runs setup with the box backend and the default ports.
   */
  public static void startIfNeeded() throws Exception {
    if(!started) {
      System.out.println("\nNOTE : Parity Test being run w/out Suite, starting suite with box based backend.\n");
      ParitySuite paritySuite = new ParitySuite();
      paritySuite.suiteSetup(DEFAULT_PARITY_BACKEND, DEFAULT_PARITY_MDS_PORT, DEFAULT_PARITY_LDAP_PORT);
    }
  }

  /**
   * Prints an error and returns -1, instead of throwing, when asked before setup has begun.
   */
  public static int getActualLdapPort() {
    if(!started) {
      System.out.println("ERROR test asking for LdapPort before it is ready");
      return -1;
    } else {
      return actualLdapPort;
    }
  }

  public static int getActualMdsPort() {
    if(!started) {
      System.out.println("ERROR test asking for MDSPort before it is ready");
      return -1;
    } else {
      return actualMdsPort;
    }
  }

  /**
   * Runs once per suite, with the defaults box, 8050 and 7389 when the suite gives no parameters.
   * LDAP and the audit log cluster start first because their ports go into every backend's
   * configuration. The test users also exist in LDAP before any backend logs them in.
   */
  @BeforeSuite
  @Parameters({"backend", "mdsPort", "ldapPort"})
  public void suiteSetup(@Optional(DEFAULT_PARITY_BACKEND) String backendType,
                         @Optional(DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
                         @Optional(DEFAULT_PARITY_LDAP_PORT) String ldapConfigPortStr) throws Exception {
    // A second start fails here, so startIfNeeded and the suite annotation cannot both start
    // servers.
    Assert.assertFalse(started, "ERROR parity suite being started twice.");
    started = true;

    configureFeatureService();

    int mdsPort = Integer.parseInt(mdsPortStr);
    int ldapConfigPort = Integer.parseInt(ldapConfigPortStr);

    // The server reports the port it actually bound, which may differ from the configured one.
    // That bound port is what gets published and passed on.
    actualLdapPort = startLdap(ldapConfigPort);

    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    String[] users = {
        U_BROKER_SUPER_USER,
        U_FLOW_SERVICE_ADMIN,
        U_CDX_SERVICE_ADMIN
    };
    // Creates the three service users that the backends and tests log in as.
    ldapCrud.createUsers(users);

    int kafkaAuditLogPort = startKafkaAuditLogCluster();

    V2RbacRestApi suClient;
    if ("box".equals(backendType)) {
      System.out.println("starting db");
      postgresDbTestBed = new PostgresDbTestBed();
      // The box backend forces the database onto port 5432, whereas the db backend calls setupDb.
      postgresDbTestBed.setupDBAndForcePort5432();
      System.out.println("db started");

      System.out.println("starting cc-rbac");
      // The requested MDS port goes into this config, but the port actually served is read back
      // from ccRbac below.
      final Properties props = CCRbacInABox.setupTestConfig(false, true, postgresDbTestBed.getDbUrl(), mdsPort, actualLdapPort, kafkaAuditLogPort);
      System.out.println(props);


      ccRbac = new CCRbac(featureConfigurationService);

      // CCRbac.run blocks, so it runs on its own thread. An exception from it is only printed, so
      // a failed start shows up as one of the Awaitility timeouts below.
      ccRbacThread = new Thread(() -> {
        try {
          ccRbac.run(new CCRbacConfig(props));
        }catch (Exception e) {
          System.out.println("ccRbac.run exited");
          System.out.println(e);
        }
      });
      ccRbacThread.start();
      System.out.println("cc-rbac started");
      // embeddedAuthorizer must be set within 5 seconds before its audit log provider can be read.
      // The port must leave -1 within 15 seconds before a client can be built.
      Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() -> ccRbac.embeddedAuthorizer != null);
      Awaitility.await().atMost(15, TimeUnit.SECONDS).until(() -> ccRbac.getCCRbacPort() != -1);
      auditLogProviders = Collections.singletonList(ccRbac.embeddedAuthorizer.auditLogProvider());
      // The box and db backends turn the cloud check on in MdsScope validation, while topic turns
      // it off.
      V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
      actualMdsPort = ccRbac.getCCRbacPort();
      // Box uses the flow service admin for the setup client, while the other backends use the
      // broker super user.
      suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_FLOW_SERVICE_ADMIN);
    } else {

      if ("db".equals(backendType)) {
        postgresDbTestBed = new PostgresDbTestBed();
        postgresDbTestBed.setupDb();

        //cc style.
        RbacClusters.Config config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
            "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
        // db and topic build the same LDAP-backed cluster config with audit logs on. db then adds
        // the Postgres settings and starts a ControlPlaneMDSCluster.
        KafkaConfigTool.turnOnAuditLogs(config);
        KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);
        cloudMDSCluster = new ControlPlaneMDSCluster(config);
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(cloudMDSCluster);

        // Every metadata broker has its own audit log provider, and each one must become ready
        // below.
        auditLogProviders = cloudMDSCluster.metadataCluster.brokers()
            .stream().map(broker -> broker.auditLogProvider()).collect(Collectors.toList());
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
      } else if ("topic".equals(backendType)) {
        //onprem-style but with read topic
        RbacClusters.Config config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
            "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
        KafkaConfigTool.turnOnAuditLogs(config);
        rbacClusters = new RbacClusters(config);
        actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

        auditLogProviders = rbacClusters.metadataCluster.brokers()
            .stream().map(broker -> broker.auditLogProvider()).collect(Collectors.toList());
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);
      } else {
        throw new IllegalStateException("Unknown backend type : " + backendType);
      }

      // MDS may not accept connections yet, so role-name requests are retried for up to 30
      // seconds, ignoring ConnectException, until one succeeds.
      suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_BROKER_SUPER_USER);
      Awaitility.given().ignoreException(ConnectException.class)
          .await()
          .atMost(30, TimeUnit.SECONDS)
          .until(() -> suClient.getRoleNames().execute().isSuccessful());

      if ("topic".equals(backendType)) {
        // On the topic backend the flow service admin starts with no role. The super user
        // therefore grants it CCloudRoleBindingAdmin at root scope, and tests then act as that
        // user through ParityTestBase.
        Response response = suClient.addClusterRoleForPrincipal("User:"+U_FLOW_SERVICE_ADMIN, "CCloudRoleBindingAdmin", ROOT_SCOPE).execute();
        Assert.assertTrue(response.isSuccessful(), "Problem granting initial role to flowserviceadmin for Topic backed v2 Cloud MDS");
      }
    }

    // Waits up to 5 seconds per provider for its event logger to be ready before setup returns.
    auditLogProviders.forEach(auditLogProvider -> Awaitility.await().atMost(5, TimeUnit.SECONDS)
        .until(auditLogProvider::isEventLoggerReady));

    // Setup fails unless both the HTTP call succeeds and the AuthStore reported in its body is
    // healthy.
    Response<AuthCache.Result> healthCheckResponse = suClient.healthcheck().execute();
    Assert.assertTrue(healthCheckResponse.isSuccessful(), "Problem during healthcheck call");
    Assert.assertTrue(healthCheckResponse.body().isHealthy(), "AuthStore is not healthy");

    //Ok now verify that all is indeed well
    Awaitility.given().ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> suClient.getRoleNames().execute().isSuccessful());
  }

  /**
   * Loads a classpath LDIF that holds no users and returns the bound port, which can differ from
   * ldapConfigPort.
   */
  private int startLdap(int ldapConfigPort) {
    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.port = ldapConfigPort;
    //We don't have user, we will create the users we want in the tests.
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";

    this.ldapServer = new LdapServer(ldapServerConfig).start();

    return this.ldapServer.actualPort();
  }

  /**
   * Returns the port of the first broker's EXTERNAL listener, which goes into each backend's
   * config.
   */
  private int startKafkaAuditLogCluster() throws Exception {
    // Create a separate Kafka cluster for audit logs
    RbacClusters.Config noAuthConfig = KafkaConfigTool.noAuth(U_BROKER_SUPER_USER);
    KafkaConfigTool.turnOnAuditLogs(noAuthConfig);
    auditLogCluster = new RbacClusters(noAuthConfig);

    int kafkaAuditLogPort = auditLogCluster.metadataCluster.brokers().get(0).boundPort(new ListenerName("EXTERNAL"));
    // Kept statically so tests can build consumers that read audit events from this cluster.
    clientBuilder = auditLogCluster.mdsClientBuilder(U_BROKER_SUPER_USER);
    // trigger creation of the Kafka topic for AuditLogs
    AdminClient adminClient = clientBuilder.buildAdminClient();
    // Describing a missing topic throws a RuntimeException or ExecutionException. That is the
    // signal to create it with one partition and replication factor one. A failure in createTopics
    // propagates and fails setup.
    try {
      adminClient.describeTopics(Collections.singleton("confluent-audit-log-events"))
          .values().get("confluent-audit-log-events").get().name();
    } catch (RuntimeException | ExecutionException ex) {
      adminClient.createTopics(Collections.singleton(new NewTopic("confluent-audit-log-events", 1, (short) 1)))
          .all().get();
    } finally {
      // The admin client is closed on every path, including a failed create.
      adminClient.close();
    }
    return kafkaAuditLogPort;
  }

  /**
   * alwaysRun makes teardown run even when setup failed partway. Every resource is therefore
   * null-checked, because only those setup reached, and only those of the chosen backend, are set.
   */
  @AfterSuite(alwaysRun = true)
  public void teardownSuite() {

    if (null != ldapServer) {
      ldapServer.stop();
    }

    if(null != cloudMDSCluster) {
      cloudMDSCluster.shutdown();
    }

    if(null != postgresDbTestBed) {
      postgresDbTestBed.teardownDb();
    }

    if(null != rbacClusters) {
      this.rbacClusters.shutdown();
    }

    if(null != auditLogCluster) {
      auditLogCluster.shutdown();
    }

    // close asks CCRbac to stop. The thread running run() then gets up to 5 seconds to exit and is
    // interrupted if it is still alive.
    if(null != ccRbac) {
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException e) {}
      if(ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }

    // Clears the published state so a later setup can pass its started check, and hands the MDS
    // port back through MdsTestUtil.releasePort.
    actualLdapPort = -1;
    MdsTestUtil.releasePort(actualMdsPort);
    started = false;
  }

  public static KafkaTestUtils.ClientBuilder getClientBuilder() {
    return clientBuilder;
  }

  public static FeatureConfigurationService getFeatureConfigurationService() {
    return featureConfigurationService;
  }
  /**
   * Role binding limits are reported disabled, with limits of 1000 per organization, 1000 per org
   * environment and 500 per cloud cluster for any string argument.
   */
  private void configureFeatureService(){
    Mockito.doReturn(false).when(featureConfigurationService).isRbacLimitsEnable();
    Mockito.doReturn(1000).when(featureConfigurationService).organizationRoleBindingLimit(ArgumentMatchers.anyString());
    Mockito.doReturn(1000).when(getFeatureConfigurationService()).orgEnvRoleBindingLimits(ArgumentMatchers.anyString());
    Mockito.doReturn(500).when(getFeatureConfigurationService()).cloudClusterRoleBindingLimits(ArgumentMatchers.anyString());
  }
}
