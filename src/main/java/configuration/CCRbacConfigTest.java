/*
 * Runs the RBAC API service under different authentication and user-store settings against one
 * Postgres database, one LDAP server and one Kafka audit-log cluster, all started once in setup
 * and stopped in teardown. Most tests build a property set and hand it to runAndCheckCCRbac. That
 * helper starts the service on its own thread, waits until the REST API answers, sends one
 * authorize request and checks whether an audit record reached the audit topic. The bearer test
 * without a user store expects a 401 instead. The config-file test loads its properties from a
 * temp file, and the last test drives the database store directly after its session is cut.
 */
package configuration;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import parity.coop.V2CloudAuthorizeAuditTest;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

@Test
public class CCRbacConfigTest {

  /**
   * Principal for every REST request the tests send; it is also in the user list, so LDAP and the
   * hashed login file both know it.
   */
  private static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";
  /**
   * Super user of the audit-log cluster; the exporter's SASL config logs in with this name and,
   * with "-secret" appended, the password.
   */
  private static final String U_BROKER_SUPER_USER = "mds";

  private PostgresDbTestBed postgresDbTestBed;
  RbacClusters auditLogCluster;
  /**
   * Fixed HTTP port; each test writes it into the listeners property and points the REST client at
   * it.
   */
  private int mdsPort = 8060;
  /**
   * Requested LDAP port; setup replaces it with the port the server actually bound, which the LDAP
   * provider URLs then use.
   */
  private int ldapPort = 3389;
  /**
   * Bound port of the audit broker's EXTERNAL listener; it is -1 until setup runs, and every
   * router config embeds it as the bootstrap server.
   */
  private int kafkaAuditLogPort = -1;
  private LdapServer ldapServer;
  /**
   * Users added to LDAP in setup and written to the hashed login file, so the LDAP and FILE stores
   * hold the same principals.
   */
  private List<String> users = Arrays.asList(U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN, "alice", "bob", "carol", "dave");
  /**
   * Builds admin and consumer clients for the audit-log cluster as the super user; it is set in
   * startKafkaAuditLogCluster and later used to read audit records.
   */
  private KafkaTestUtils.ClientBuilder clientBuilder;

  @BeforeClass
  public void setup() throws Exception {
    postgresDbTestBed = new PostgresDbTestBed();
    // The database must be ready before any test, because each one points the service's db.url at
    // this test bed.
    postgresDbTestBed.setupDBAndForcePort5432();
    ldapPort = startLdap(ldapPort);
    // The LDAP CRUD client connects to the port returned by startLdap, so the users can only be
    // created after the server is up.
    LdapCrud ldapCrud = new ExampleComLdapCrud(ldapPort);
    ldapCrud.createUsers(users);

    kafkaAuditLogPort = startKafkaAuditLogCluster();
  }

  /**
   * alwaysRun makes teardown run even when setup or tests fail, so the shared servers are stopped
   * in either case.
   */
  @AfterClass(alwaysRun = true)
  public void teardown() {
    postgresDbTestBed.teardownDb();
    ldapServer.stop();
    auditLogCluster.shutdown();
  }

  private int startLdap(int ldapConfigPort) {
    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.port = ldapConfigPort;
    // Directory entries are loaded from this classpath LDIF; the test users are added afterwards
    // by setup.
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";
    ldapServer = new LdapServer(ldapServerConfig).start();
    // Returns the port the server really bound, not the requested one.
    return ldapServer.actualPort();
  }

  private int startKafkaAuditLogCluster() throws Exception {
    // A no-auth cluster config with audit logging switched on backs the audit topic that every
    // test reads from.
    RbacClusters.Config noAuthConfig = KafkaConfigTool.noAuth(U_BROKER_SUPER_USER);
    KafkaConfigTool.turnOnAuditLogs(noAuthConfig);
    auditLogCluster = new RbacClusters(noAuthConfig);
    // The first metadata broker's EXTERNAL port is the bootstrap address the service's audit
    // exporter is given in each test.
    int kafkaAuditLogPort = auditLogCluster.metadataCluster.brokers().get(0).boundPort(
        new ListenerName("EXTERNAL"));
    clientBuilder = auditLogCluster.mdsClientBuilder(U_BROKER_SUPER_USER);

    AdminClient adminClient = clientBuilder.buildAdminClient();
    // Describing the topic fails when it does not exist, either as a runtime exception or as an
    // ExecutionException from get(); the catch then creates it with one partition and replication
    // factor 1, so the topic exists before any test consumes it.
    try {
      adminClient.describeTopics(Collections.singleton("confluent-audit-log-events"))
          .values().get("confluent-audit-log-events").get().name();
    } catch (RuntimeException | ExecutionException e) {
      adminClient.createTopics(Collections.singleton(new NewTopic("confluent-audit-log-events", 1, (short) 1))).all().get();
    } finally {
      // The admin client is closed whether the topic already existed or had to be created.
      adminClient.close();
    }
    return kafkaAuditLogPort;
  }

  /**
   * Shared check for one service configuration: it starts the service, waits for it to serve,
   * authorizes one action as the flow-service admin and asserts that an audit record is present
   * exactly when expectAuditLogs is true. The service is closed in every case.
   */
  private void runAndCheckCCRbac(CCRbacConfig config, boolean expectAuditLogs)
      throws IOException, InterruptedException {

    CCRbac ccRbac = new CCRbac();
    // The service runs on its own thread so the test can act as its client; an exception from run
    // is only printed, so a startup failure shows up as the wait below timing out.
    Thread ccRbacThread = new Thread(() -> {
      try {
        ccRbac.run(config);
      } catch (Exception e) {
        System.out.println("ccRbac.run exited");
        System.out.println(e);
      }
    });
    ccRbacThread.start();
    try {
      V2RbacRestApi suClient =
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, mdsPort, U_FLOW_SERVICE_ADMIN);

      // Connection refusals are ignored while the listener is not yet bound; the wait ends as soon
      // as getRoleNames succeeds, or fails after 10 seconds.
      Awaitility.given().ignoreException(ConnectException.class).await().atMost(10, TimeUnit.SECONDS).until(() ->
          suClient.getRoleNames().execute().isSuccessful());

      // A single Describe action on topic "test-topic" at root scope; the test only checks that
      // the call succeeds and whether it was audited, not what was decided.
      List<Action> actions =
          Collections
              .singletonList(
                  new Action(Scope.ROOT_SCOPE, new ResourceType("Topic"), "test-topic",
                      new Operation("Describe"))
              );

      AuthorizeRequest authorizeRequest =
          new AuthorizeRequest("User:" + U_FLOW_SERVICE_ADMIN, actions);

      // The authorizer field is read right below, so the test waits up to 5 seconds for the
      // service to assign it.
      Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() -> ccRbac.embeddedAuthorizer != null);

      // With auditing on, the request is sent only once the event logger reports ready, so the
      // decision can be written to the topic. With auditing off there is nothing to wait for, and
      // a one-second pause is used instead.
      if (expectAuditLogs) {
        Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() ->
            ccRbac.embeddedAuthorizer.auditLogProvider().isEventLoggerReady());
      } else {
        Thread.sleep(1000);
      }

      Response<List<AuthorizeResult>> response =
          suClient.authorize("request-id-test",authorizeRequest).execute();
      Assert.assertTrue(response.isSuccessful());
      Assert.assertEquals(response.code(), 200);

      KafkaConsumer<String, String> consumer = clientBuilder.buildConsumer("test-group");

      // Turns record presence into a boolean: with auditing on a record must be found, and with it
      // off getAuditLogRecord must return null.
      Assert.assertEquals(V2CloudAuthorizeAuditTest.getAuditLogRecord(consumer) != null, expectAuditLogs);
    } finally {
      // Closing the service first lets run return so join can finish; a thread still alive after 5
      // seconds is interrupted rather than left to hang the suite.
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException e) {
      }
      if (ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }
  }

  @Test
  public void testBasicAndLDAP() throws IOException, InterruptedException {
    Properties props = new Properties();
    // Auditing on with the binary codec. The router sends both allowed and denied events to the
    // audit topic on the audit broker, with no excluded principals; retention_ms 604800000 is 7
    // days.
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort +  "\"]," +
            "\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}}," +
            "\"default_topics\":{\"allowed\":\"confluent-audit-log-events\"," +
            "\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
    // The exporter reaches the audit broker over SASL_PLAINTEXT with SCRAM-SHA-256, logging in as
    // the broker super user.
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol","SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism","SCRAM-SHA-256");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config","org.apache.kafka.common.security.scram.ScramLoginModule required" +
        "     username=\"" + U_BROKER_SUPER_USER + "\"" +
        "    password=\"" + U_BROKER_SUPER_USER + "-secret\";");

    // All tests share one database and the same service credentials.
    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    // BASIC logins are checked against LDAP. The member pattern takes the uid from a member DN, so
    // "uid=someone,ou=users,dc=example,dc=com" yields "someone".
    props.put("authentication.method", "BASIC");
    props.put("user.store", "LDAP");
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    // Auditing is enabled above, so an audit record must appear.
    runAndCheckCCRbac(new CCRbacConfig(props), true);
  }

  @Test
  public void testBasicAndLDAPAndNoAudit() throws IOException, InterruptedException {
    Properties props = new Properties();
    // Same as the BASIC-plus-LDAP test except that auditing is disabled, so the helper must find
    // no audit record.
    props.put("confluent.security.event.logger.enable", "false");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort +  "\"]," +
            "\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}}," +
            "\"default_topics\":{\"allowed\":\"confluent-audit-log-events\"," +
            "\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol","SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism","SCRAM-SHA-256");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config","org.apache.kafka.common.security.scram.ScramLoginModule required" +
        "     username=\"" + U_BROKER_SUPER_USER + "\"" +
        "    password=\"" + U_BROKER_SUPER_USER + "-secret\";");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BASIC");
    props.put("user.store", "LDAP");
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    runAndCheckCCRbac(new CCRbacConfig(props), false);
  }

  @Test
  public void testBasicAndFile() throws IOException, InterruptedException {
    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort +  "\"]," +
            "\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}}," +
            "\"default_topics\":{\"allowed\":\"confluent-audit-log-events\"," +
            "\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol","SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism","SCRAM-SHA-256");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config","org.apache.kafka.common.security.scram.ScramLoginModule required" +
        "     username=\"" + U_BROKER_SUPER_USER + "\"" +
        "    password=\"" + U_BROKER_SUPER_USER + "-secret\";");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BASIC");
    // The FILE store reads credentials from a hashed login file generated for the same user list
    // as LDAP.
    props.put("user.store", "FILE");
    File hashLoginPropFile = CCRbacInABox.createHashLoginPropFile(users);
    props.put("user.store.file.path", hashLoginPropFile.getPath());

    runAndCheckCCRbac(new CCRbacConfig(props), true);
  }

  @Test
  public void testBearerAndLDAP() throws IOException, InterruptedException {
    // Generates the token key files; only the key-pair path is passed to the service.
    KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();

    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort +  "\"]," +
            "\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}}," +
            "\"default_topics\":{\"allowed\":\"confluent-audit-log-events\"," +
            "\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol","SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism","SCRAM-SHA-256");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config","org.apache.kafka.common.security.scram.ScramLoginModule required" +
        "     username=\"" + U_BROKER_SUPER_USER + "\"" +
        "    password=\"" + U_BROKER_SUPER_USER + "-secret\";");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    // Bearer authentication combined with the LDAP user store, audit expected.
    props.put("authentication.method", "BEARER");
    props.put("token.key.path", tokenPemFiles.tokenKeyPair);

    props.put("user.store", "LDAP");
    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    runAndCheckCCRbac(new CCRbacConfig(props), true);
  }

  @Test
  public void testBearerAndNone() {
    KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();

    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort +  "\"]," +
            "\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}}," +
            "\"default_topics\":{\"allowed\":\"confluent-audit-log-events\"," +
            "\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol","SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism","SCRAM-SHA-256");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config","org.apache.kafka.common.security.scram.ScramLoginModule required" +
        "     username=\"" + U_BROKER_SUPER_USER + "\"" +
        "    password=\"" + U_BROKER_SUPER_USER + "-secret\";");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BEARER");
    props.put("token.key.path", tokenPemFiles.tokenKeyPair);

    // No user store. The token verification keys come from the JWKS location through the "https"
    // resolver, and two audiences are accepted, given as a comma-separated list.
    props.put("user.store", "NONE");
    props.put("jwksLocation", "https://auth-static.example/jwks");
    props.put("verificationKeyResolver", "https");
    props.put("audience", "CONTROL_PLANE,CONNECT");

    System.out.println(props);

    CCRbac ccRbac = new CCRbac();
    Thread ccRbacThread = new Thread(() -> {
      try {
        ccRbac.run(new CCRbacConfig(props));
      } catch (Exception e) {
        System.out.println("ccRbac.run exited");
        System.out.println(e);
      }
    });
    ccRbacThread.start();
    try {
      V2RbacRestApi suClient =
          V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, mdsPort, U_FLOW_SERVICE_ADMIN);

      Awaitility.given().ignoreException(ConnectException.class).await().atMost(10, TimeUnit.SECONDS).until(() -> {
        Response<List<String>> response = suClient.getRoleNames().execute();
        // The wait ends only on an unsuccessful response with code 401; a successful response or
        // any other error code keeps it polling until the 10-second limit.
        return !response.isSuccessful() && response.code() == 401;
      });
    } finally {
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException e) {
      }
      if (ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }
  }

  @Test
  public void testCCRbacConfigFile() throws Exception {
    // The temp file is removed when the JVM exits, and TRUNCATE_EXISTING overwrites the empty file
    // that createTempFile already made.
    File propFile = File.createTempFile("test-CCRbac-config-file", ".properties");
    propFile.deleteOnExit();
    OutputStream os = Files.newOutputStream(propFile.toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    PrintStream printStream = new PrintStream(os);
    // Auditing is disabled in the file, which is why the helper is called with expectAuditLogs
    // false.
    printStream.println("confluent.security.event.logger.enable=false");
    printStream.println("confluent.metadata.server.db.url=" + postgresDbTestBed.getDbUrl());
    printStream.println("confluent.metadata.server.db.username=cc_rbac_api");
    printStream.println("confluent.metadata.server.db.password=cc_rbac_api");
    printStream.println("listeners=http://0.0.0.0:" + mdsPort);
    printStream.println("authentication.method=BASIC");
    printStream.println("user.store=FILE");
    File hashLoginPropFile = CCRbacInABox.createHashLoginPropFile(users);
    printStream.println("user.store.file.path=" + hashLoginPropFile.getPath());
    // Closing the stream flushes the lines before the config is read back from the same path.
    printStream.close();

    // The config is built from a file path here instead of a Properties object, and then runs
    // through the same helper.
    CCRbacConfig config = CCRbacConfig.loadFromFileAndEnvironment(propFile.getPath());

    runAndCheckCCRbac(config, false);
  }

  @Test
  public void testDbStoreWritesAfterLostConnection() throws Exception {
    String url = postgresDbTestBed.getDbUrl();
    Map<String, Object> configs = new HashMap<>();
    // Tagging the store's connections with an application name lets the terminate query below end
    // only its sessions and not the test's own connection.
    configs.put(ControlPlaneDBProvider.DB_URL_CONFIG, url + "?ApplicationName=lost-connection");
    configs.put(ControlPlaneDBProvider.DB_USERNAME_CONFIG, PostgresDbTestBed.DB_USER);
    configs.put(ControlPlaneDBProvider.DB_PASSWORD_CONFIG, PostgresDbTestBed.DB_PASSWORD);
    try (ControlPlaneDBProvider dbProvider = new ControlPlaneDBProvider()) {
      dbProvider.configure(configs);
      dbProvider.start(null, configs);
      // the server ends the store's session, as a restart of the database does
      try (Connection connection = DriverManager.getConnection(url, PostgresDbTestBed.DB_USER,
          PostgresDbTestBed.DB_PASSWORD); Statement statement = connection.createStatement()) {
        // Ends every server session whose application_name is "lost-connection", leaving the
        // provider with connections the server has closed.
        statement.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity"
            + " WHERE application_name = 'lost-connection'");
      }
      // A write issued after the sessions were killed; the test passes if it completes without an
      // exception before the provider is closed by try-with-resources.
      dbProvider.authStore().putRoleBinding(new RoleBinding(new KafkaPrincipal("User", "erin"),
          "CCloudRoleBindingAdmin", Scope.ROOT_SCOPE, Collections.emptySet()));
    }
  }

}
