/*
 * Checks that an authorize call sent with a request id leaves an audit log event with the expected
 * fields. Setup creates an org admin user in LDAP, builds one client per user, and has the flow
 * service admin grant that user OrganizationAdmin on a fresh organization. The test then
 * authorizes Describe on a topic nested under that organization as that user. Finally it reads the
 * suite's audit log topic until it finds the event carrying the request id.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test
public class V2CloudAuthorizeAuditTest extends ParityTestBase {

  /**
   * REST clients keyed by user id, each one authenticating as that user.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

  private final String flowServiceAdminUserId = ParitySuite.U_FLOW_SERVICE_ADMIN;
  private final String org1AdminUserId = TestIndependenceUtil.uniquify("org-admin-user");

  private final String org1Name = TestIndependenceUtil.uniquify("org1");
  private final String env1Name = TestIndependenceUtil.uniquify("env1");
  private final String cluster1Name = TestIndependenceUtil.uniquify("lkc-123");

  private final String org1PathElement = "organization=" + org1Name;
  private final String env1PathElement = "environment=" + env1Name;
  private final String cc1PathElement = "cloud-cluster=" + cluster1Name;

  private final MdsScope org1MdsScope = MdsScope.of(new Scope.Builder(org1PathElement).build());
  /**
   * The topic sits under organization, environment and cloud-cluster path elements, with
   * cluster1Name as its Kafka cluster. The assertions below expect the organization-level binding
   * to grant access down this path.
   */
  private final MdsScope topicScope =
      MdsScope.of(new Scope.Builder(org1PathElement, env1PathElement, cc1PathElement).withKafkaCluster(cluster1Name).build());

  private LdapCrud ldapCrud;
  private int actualMdsPort;

  @BeforeClass
  public void setup() throws Exception {
    ldapCrud = new ExampleComLdapCrud(ParitySuite.getActualLdapPort());
    actualMdsPort = ParitySuite.getActualMdsPort();

    List<String> users = Arrays.asList(ParitySuite.U_FLOW_SERVICE_ADMIN, org1AdminUserId);
    ldapCrud.createUsers(users);

    users.forEach(user -> retrofitClients.put(user,
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user)));

    V2RbacRestApi fsaClient = retrofitClients.get(flowServiceAdminUserId);

    // The only binding the class makes: OrganizationAdmin at the organization scope, granted by
    // the flow service admin.
    Assert.assertTrue(fsaClient.addClusterRoleForPrincipal("User:" + org1AdminUserId, "OrganizationAdmin", org1MdsScope).execute().isSuccessful());
  }


  /**
   * Checks that the request id and authorization details show up in the audit logs.
   */
  @Test
  public void testRequestIdInAuditLogs() throws IOException, InterruptedException {

    //a scope we have permissions for
    String testUserPrincipal = "User:" + org1AdminUserId;
    List<Action> actions = Collections.singletonList(new Action(topicScope.scope(), new ResourceType("Topic"),
        "test-topic", new Operation("Describe")));
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(testUserPrincipal, actions);

    // "request-id-test" is the request id, which getAuditLogRecord later uses to pick this event
    // out of the topic.
    Response<List<AuthorizeResult>> response = retrofitClients.get(org1AdminUserId)
        .authorize("request-id-test", authorizeRequest).execute();

    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(response.code(), 200);

    // Consumer in group "test-group" from the audit log cluster's client builder.
    // getAuditLogRecord closes it.
    KafkaConsumer<String, String> consumer = ParitySuite.getClientBuilder().buildConsumer("test-group");
    String auditLogRecord = getAuditLogRecord(consumer);

    Assert.assertNotNull(auditLogRecord);
    // check all the cloudEvent fields
    Assert.assertTrue(auditLogRecord.contains("\"source\":\"crn://confluent.cloud/\""));
    Assert.assertTrue(auditLogRecord.contains("\"type\":\"io.confluent.kafka.server/authorization\""));
    Assert.assertTrue(auditLogRecord.contains("\"datacontenttype\":\"application/json\""));
    Assert.assertTrue(auditLogRecord.contains("\"subject\":\"crn://confluent.cloud/organization=" + org1Name +
        "/environment=" + env1Name + "/cloud-cluster=" + cluster1Name +
        "/kafka=" + cluster1Name + "/topic=test-topic\""));

    //and now the cloudEvent.data block
    Assert.assertTrue(auditLogRecord.contains("\"route\":\"confluent-audit-log-events\""));
    Assert.assertTrue(auditLogRecord.contains("\"serviceName\":\"crn://confluent.cloud/\""));
    Assert.assertTrue(auditLogRecord.contains("\"methodName\":\"mds.Authorize\""));
    Assert.assertTrue(auditLogRecord.contains("\"resourceName\":\"crn://confluent.cloud/organization\\u003d" + org1Name +
        "/environment\\u003d" + env1Name + "/cloud-cluster\\u003d" + cluster1Name +
        "/kafka\\u003d" + cluster1Name + "/topic\\u003dtest-topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"principal\":\"User:"+org1AdminUserId+"\""));
    // Access must be granted and attributed to the OrganizationAdmin role found at the
    // organization scope, listed as outerScope.
    Assert.assertTrue(auditLogRecord.contains("\"granted\":true"));
    Assert.assertTrue(auditLogRecord.contains("\"operation\":\"Describe\""));

    Assert.assertTrue(auditLogRecord.contains("\"resourceType\":\"Topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"resourceName\":\"test-topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"patternType\":\"LITERAL\""));
    Assert.assertTrue(auditLogRecord.contains("\"role\":\"OrganizationAdmin\""));
    Assert.assertTrue(auditLogRecord.contains("\"outerScope\":[\"organization\\u003d" + org1Name + "\"]"));

    // The event must not carry a client_address field.
    Assert.assertFalse(auditLogRecord.contains("client_address"));
  }


  /**
   * Subscribes to the audit log topic and polls in 500 ms steps for about 10 seconds. It returns
   * the first record value containing "request-id-test", or null if none arrives in time. The
   * consumer is closed on every path.
   */
  public static String getAuditLogRecord(KafkaConsumer<String, String> consumer) {
    consumer.subscribe(Collections.singleton("confluent-audit-log-events"));
    String auditLogRecord = null;
    try {
      long endAt = System.currentTimeMillis() + 10000;
      // The deadline is checked before each poll, so a poll that starts just before it can still
      // run its full 500 ms.
      while (auditLogRecord == null && System.currentTimeMillis() < endAt) {
        ConsumerRecords<String, String> consumerRecords = consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<String, String> consumerRecord : consumerRecords.records("confluent-audit-log-events")) {
          if (consumerRecord.value().contains("request-id-test")) {
            auditLogRecord = consumerRecord.value();
            // break only leaves the inner loop, and the outer loop then ends because the record is
            // set.
            break;
          }
        }
      }
    } finally {
      consumer.close();
    }
    return auditLogRecord;
  }
}
