/*
 * Builds the settings of a local RBAC service as Properties. setupTestConfig chooses exactly one
 * user store: a FILE store backed by a temporary login file from createHashLoginPropFile, or an
 * LDAP server at the given port. The audit router and exporter settings are written whether audit
 * logging is on or off, and both point at the local Kafka port.
 */
package io.confluent.rbacapi.box;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The cloud RBAC service in a box: the settings of a complete local service over the local
 * PostgreSQL, with users logging in through LDAP (or a FILE store) and audit logs to a local Kafka
 * whose SCRAM user is mds / mds-secret. The service users mds and flowserviceadmin are super users.
 */
public class CCRbacInABox {
  /**
   * This name is both the SCRAM user of the audit-log exporter and one of the two super users.
   */
  public static final String BROKER_SUPER_USER = "mds";
  public static final String FLOW_SERVICE_ADMIN = "flowserviceadmin";
  private static final String AUDIT_TOPIC = "confluent-audit-log-events";

  /**
   * Each call returns a new Properties. The three ports only go into URLs, so nothing here checks
   * that they are free or valid.
   */
  public static Properties setupTestConfig(boolean fileUserStore, boolean auditLogs, String dbUrl,
                                           int mdsPort, int ldapPort, int kafkaAuditLogPort)
      throws IOException {
    Properties props = new Properties();
    props.put("listeners", "http://0.0.0.0:" + mdsPort);
    // Super users are User:name entries joined by ';', giving "User:mds;User:flowserviceadmin".
    props.put("super.users", "User:" + BROKER_SUPER_USER + ";User:" + FLOW_SERVICE_ADMIN);
    props.put("confluent.metadata.server.db.url", dbUrl);
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");
    props.put("authentication.method", "BASIC");
    if (fileUserStore) {
      props.put("user.store", "FILE");
      // The FILE store holds just the two service users, each with its own name as its password.
      // The temporary file is deleted when the JVM exits.
      props.put("user.store.file.path",
          createHashLoginPropFile(Arrays.asList(BROKER_SUPER_USER, FLOW_SERVICE_ADMIN)).getPath());
    } else {
      props.put("user.store", "LDAP");
      props.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
      props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
      props.put("ldap.java.naming.security.credentials", "secret");
      props.put("ldap.java.naming.security.authentication", "simple");
      props.put("ldap.refresh.interval.ms", "50");
      props.put("ldap.group.name.attribute", "cn");
      // The single capture group of this pattern takes the uid part of a member DN under ou=users.
      props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    }
    // This flag only turns the event logger on or off. The router and exporter settings below are
    // set either way.
    props.put("confluent.security.event.logger.enable", Boolean.toString(auditLogs));
    // Allowed and denied events both go to the one audit topic on the Kafka at kafkaAuditLogPort,
    // and no principal is excluded.
    props.put("confluent.security.event.router.config", "{\"destinations\":{\"bootstrap_servers\":"
        + "[\"localhost:" + kafkaAuditLogPort + "\"],\"topics\":{\"" + AUDIT_TOPIC + "\":{}}},"
        + "\"default_topics\":{\"allowed\":\"" + AUDIT_TOPIC + "\",\"denied\":\"" + AUDIT_TOPIC + "\"},"
        + "\"excluded_principals\":[]}");
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    // The exporter logs in to that Kafka as the broker super user over SASL_PLAINTEXT with
    // SCRAM-SHA-256. The password is built from the user name.
    props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
            + BROKER_SUPER_USER + "\" password=\"" + BROKER_SUPER_USER + "-secret\";");
    return props;
  }

  /** A FILE user store where each user's password is its name: lines of "user: password". */
  public static File createHashLoginPropFile(List<String> users) throws IOException {
    File file = File.createTempFile("hash-login", ".properties");
    file.deleteOnExit();
    // Lines are joined by newlines, and the file also ends with one. The list [mds,
    // flowserviceadmin] gives "mds: mds\nflowserviceadmin: flowserviceadmin\n", and an empty list
    // gives a file holding one newline.
    String lines = users.stream().map(user -> user + ": " + user)
        .collect(Collectors.joining("\n", "", "\n"));
    Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
