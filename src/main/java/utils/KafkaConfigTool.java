/*
 * Builds RbacClusters configurations for test clusters whose metadata broker runs the Metadata
 * Service, layering broker property overrides on a base from metadataServer. The public builders
 * pick an authentication method: none, a hashed login file, LDAP or bearer tokens. ldapWithTokens
 * and cloudLdap start from justLDAPv1, which adds the LDAP settings from ldap. The void helpers
 * change a config that is already built, and createTokenPemFiles writes the RSA key files the
 * token settings point to.
 */
package utils;

import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.authorizer.ConfluentServerAuthorizer;
import io.confluent.security.test.utils.RbacClusters;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** Configurations of the Metadata Service and its clusters for the suite. */
public class KafkaConfigTool {
  private static final String MDS = "confluent.metadata.server.";
  private static final String DEFAULT_BROKER_USER = "kafka";
  /**
   * Set only by turnOnAuditLogs and turnOffAuditLogs; cloudLdap configures the exporter but leaves
   * this switch alone.
   */
  private static final String AUDIT_LOGS = "confluent.security.event.logger.enable";
  private static final String AUDIT_EXPORTER = "confluent.security.event.logger.exporter.kafka.";

  /** A Metadata Service that takes every caller as ANONYMOUS. */
  public static RbacClusters.Config noAuth() {
    return noAuth(DEFAULT_BROKER_USER);
  }

  public static RbacClusters.Config noAuth(String brokerUser) {
    // Only the authentication method is added to the base, so no user store is configured.
    return metadataServer(brokerUser, Collections.emptyList())
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "NONE");
  }

  /** A Metadata Service with BASIC logins from a FILE store: every user's password is its name. */
  public static RbacClusters.Config justHash(String brokerUser) {
    return justHash(brokerUser, Collections.emptyList());
  }

  public static RbacClusters.Config justHash(String brokerUser, List<String> users) {
    // The broker user is appended to a copy, so the caller's list stays unchanged and the login
    // file also covers the broker user.
    List<String> allUsers = new ArrayList<>(users);
    allUsers.add(brokerUser);
    return metadataServer(brokerUser, users)
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BASIC")
        .overrideMetadataBrokerConfig(MDS + "user.store", "FILE")
        .overrideMetadataBrokerConfig(MDS + "user.store.file.path",
            createHashLoginPropFile(allUsers).getPath());
  }

  /** A Metadata Service with BASIC logins checked against the LDAP server, and groups from it. */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser) {
    return ldap(metadataServer(brokerUser, Collections.emptyList()), ldapPort);
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, int mdsPort, String brokerUser,
                                               List<String> users) {
    // Overrides the base's port-0 Metadata Service listener with the given port.
    return ldap(metadataServer(brokerUser, users), ldapPort)
        .overrideMetadataBrokerConfig(MDS + "listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + mdsPort);
  }

  /** LDAP logins, and tokens issued and checked with a new key pair. */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String brokerUser) {
    // Only the key-pair file of the new pair is configured; its public-key-only file is not
    // referenced here.
    return justLDAPv1(ldapPort, brokerUser)
        .overrideMetadataBrokerConfig(MDS + "token.key.path", createTokenPemFiles().tokenKeyPair);
  }

  /** The Metadata Service as the cloud runs it: bearer tokens checked with a public key. */
  public static RbacClusters.Config actualCloudConfig(String brokerUser, int mdsPort,
                                                      String tokenPublicKeyPath) {
    // Unlike the LDAP builders, this sets no user store, only the BEARER method and the public key
    // path.
    return metadataServer(brokerUser, Collections.emptyList())
        .overrideMetadataBrokerConfig(MDS + "listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":" + mdsPort)
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BEARER")
        .overrideMetadataBrokerConfig(MDS + "public.key.path", tokenPublicKeyPath);
  }

  /**
   * The Metadata Service of the cloud, hosted by the broker: LDAP logins, the cloud policy in the
   * given mode, the flow service admin a super user as in the box, audit logs to the audit
   * cluster's EXTERNAL listener as the super user.
   */
  public static RbacClusters.Config cloudLdap(int ldapPort, int mdsPort, String superUser,
                                              String mode, int kafkaListenerPortBase,
                                              int auditLogKafkaPort) {
    String port = kafkaListenerPortBase < 0 ? "0" : Integer.toString(kafkaListenerPortBase);
    // The one audit topic is the only destination and receives both allowed and denied events,
    // with no principals excluded. It is reached through the broker at auditLogKafkaPort.
    String topic = "confluent-audit-log-events";
    // ANONYMOUS is a super user too, alongside the given user and the flow service admin. EXTERNAL
    // and CONTROLLER listen on free ports, and the audit exporter signs in with SCRAM-SHA-256 over
    // SASL_PLAINTEXT as the super user.
    return justLDAPv1(ldapPort, mdsPort, superUser, Collections.emptyList())
        .overrideMetadataBrokerConfig("super.users",
            "User:" + superUser + ";User:" + CCRbacInABox.FLOW_SERVICE_ADMIN + ";User:ANONYMOUS")
        .overrideMetadataBrokerConfig("listeners", "PLAINTEXT://localhost:" + port
            + ",EXTERNAL://localhost:0,CONTROLLER://localhost:0")
        .overrideMetadataBrokerConfig(MDS + "api.flavor", mode)
        .overrideMetadataBrokerConfig("confluent.security.event.router.config",
            "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + auditLogKafkaPort + "\"],"
                + "\"topics\":{\"" + topic + "\":{}}},\"default_topics\":{\"allowed\":\"" + topic
                + "\",\"denied\":\"" + topic + "\"},\"excluded_principals\":[]}")
        .overrideMetadataBrokerConfig(AUDIT_EXPORTER + "security.protocol", "SASL_PLAINTEXT")
        .overrideMetadataBrokerConfig(AUDIT_EXPORTER + "sasl.mechanism", "SCRAM-SHA-256")
        .overrideMetadataBrokerConfig(AUDIT_EXPORTER + "sasl.jaas.config",
            "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
                + superUser + "\" password=\"" + superUser + "-secret\";");
  }

  /** The metadata broker keeps role bindings in the test bed's PostgreSQL. */
  public static void applyCloudDbConfig(RbacClusters.Config config, PostgresDbTestBed testBed) {
    // Changes the given config in place, switching the access rule providers to the database
    // provider and pointing it at the test bed's URL, user and password.
    config.overrideMetadataBrokerConfig(ConfluentServerAuthorizer.ACCESS_RULE_PROVIDERS,
            ConfluentServerAuthorizer.DB_ACCESS_RULE_PROVIDER)
        .overrideMetadataBrokerConfig(ControlPlaneDBProvider.DB_URL_CONFIG, testBed.getDbUrl())
        .overrideMetadataBrokerConfig(ControlPlaneDBProvider.DB_USERNAME_CONFIG,
            PostgresDbTestBed.DB_USER)
        .overrideMetadataBrokerConfig(ControlPlaneDBProvider.DB_PASSWORD_CONFIG,
            PostgresDbTestBed.DB_PASSWORD);
  }

  /** PEM files of a new RSA key pair: the pair, and its public key alone. */
  public static TokenPemFiles createTokenPemFiles() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keyPair = generator.generateKeyPair();
      String publicKey = pem("PUBLIC KEY", keyPair.getPublic().getEncoded());
      // The key-pair file holds the PRIVATE KEY block followed by the PUBLIC KEY block. The second
      // file holds only the PUBLIC KEY block, the same text as the first file's tail.
      return new TokenPemFiles(
          tempFile("token-key-pair", pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()) + publicKey),
          tempFile("token-public-key", publicKey));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String pem(String type, byte[] der) {
    // Wraps standard Base64 of the DER bytes at 64 characters per line, between BEGIN and END
    // lines that name the type. Base64 never emits a dash, so the body cannot be mistaken for the
    // markers.
    return "-----BEGIN " + type + "-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }

  private static String tempFile(String prefix, String content) {
    try {
      File file = File.createTempFile(prefix, ".pem");
      // The file is removed when the JVM exits, so its path stays valid for the whole run.
      file.deleteOnExit();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
      return file.getPath();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;

    TokenPemFiles(String tokenKeyPair, String tokenPublicKey) {
      this.tokenKeyPair = tokenKeyPair;
      this.tokenPublicKey = tokenPublicKey;
    }
  }

  private static RbacClusters.Config ldap(RbacClusters.Config config, int ldapPort) {
    // The bind DN matches the extra account LdapServer adds, and the member pattern captures the
    // uid of member DNs written by ExampleComLdapCrud. The 1000 ms read timeout is shorter than
    // the 1500 ms delay LdapServer injects for naming_timeout users.
    return config
        .overrideMetadataBrokerConfig(MDS + "authentication.method", "BASIC")
        .overrideMetadataBrokerConfig(MDS + "user.store", "LDAP")
        .overrideMetadataBrokerConfig("ldap.java.naming.provider.url",
            "ldap://localhost:" + ldapPort + "/dc=example,dc=com")
        .overrideMetadataBrokerConfig("ldap.java.naming.security.principal", "uid=admin,ou=system")
        .overrideMetadataBrokerConfig("ldap.java.naming.security.credentials", "secret")
        .overrideMetadataBrokerConfig("ldap.java.naming.security.authentication", "simple")
        .overrideMetadataBrokerConfig("ldap.com.sun.jndi.ldap.read.timeout", "1000")
        .overrideMetadataBrokerConfig("ldap.refresh.interval.ms", "50")
        .overrideMetadataBrokerConfig("ldap.group.name.attribute", "cn")
        .overrideMetadataBrokerConfig("ldap.group.member.attribute.pattern",
            "uid=(.*),ou=users,dc=example,dc=com");
  }

  private static RbacClusters.Config metadataServer(String brokerUser, List<String> users) {
    // Every builder starts from this base, which passes the broker user and users to users() and
    // puts the Metadata Service listener on port 0.
    return new RbacClusters.Config()
        .users(brokerUser, users)
        .overrideMetadataBrokerConfig(MDS + "listeners", MdsTestUtil.DEFAULT_HTTP_HOST + ":0");
  }

  /** Fewer threads in the brokers, for tests that start clusters only to see them fail. */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    for (String key : new String[] {"num.network.threads", "num.io.threads", "background.threads",
        "num.recovery.threads.per.data.dir", "log.cleaner.threads"}) {
      // Each thread count is set to 1 on both the metadata broker and the other brokers.
      config.overrideMetadataBrokerConfig(key, "1").overrideBrokerConfig(key, "1");
    }
  }

  public static void turnOnAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig(AUDIT_LOGS, "true");
  }

  public static void turnOffAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig(AUDIT_LOGS, "false");
  }

  /** A FILE user store where each user's password is its name. */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      // Delegates to CCRbacInABox and turns its IOException into an unchecked one, so the config
      // builders can call it inline.
      return CCRbacInABox.createHashLoginPropFile(users);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
