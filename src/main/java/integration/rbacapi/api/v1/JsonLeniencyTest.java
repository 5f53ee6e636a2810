/*
 * Sends JSON requests described in a classpath fixture file to the running metadata service and
 * asserts the HTTP status of each response. setUp boots the clusters, finds the bound service port
 * and grants the "mds" principal two cluster roles. The data provider turns each fixture entry
 * into one argument row. The test method serializes the row's body and sends it with basic auth
 * through one shared JAX-RS client. tearDown closes that client, stops the clusters and frees the
 * port.
 */
package integration.rbacapi.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

@Test(groups = "classParallelTests")
public class JsonLeniencyTest {

  /**
   * One fixture entry as Jackson binds it through the annotated constructor; note that the body is
   * read from the JSON key "postBody".
   */
  public static class JsonLeniencyTestFixture {
    @JsonProperty public String testCaseName;
    @JsonProperty public String method;
    @JsonProperty public String path;
    @JsonProperty public int expectedHttpStatus;
    @JsonProperty public Object requestBody;

    public JsonLeniencyTestFixture(
        @JsonProperty("testCaseName")
        String testCaseName,
        @JsonProperty("method")
        String method,
        @JsonProperty("path")
        String path,
        @JsonProperty("expectedHttpStatus")
        int expectedHttpStatus,
        @JsonProperty("postBody")
        Object requestBody) {
      this.testCaseName = testCaseName;
      this.method = method;
      this.path = path;
      this.expectedHttpStatus = expectedHttpStatus;
      this.requestBody = requestBody;
    }

  }

  /**
   * Created once per test class instance and shared by every data-provider row; tearDown closes
   * it.
   */
  private final Client client = ClientBuilder.newClient();

  private RbacClusters rbacClusters;
  private int actualMdsPort;

  /**
   * Encoded once and reused as the basic-auth credential for every request.
   */
  private final String mdsUserBasicAuthStr = Base64.getEncoder().encodeToString(
      "mds:mds".getBytes());

  @BeforeClass
  public void setUp() throws Throwable {
    RbacClusters.Config config = KafkaConfigTool.justHash("mds");
    KafkaConfigTool.turnOnAuditLogs(config);
    rbacClusters = new RbacClusters(config);
    // Every request targets this looked-up port, and tearDown releases it.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    V1RbacRestApi brokerUserClient = V1RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "mds");
    MdsScope actualMdsCluster = ScopeBuilder.withKafka(rbacClusters.metadataClusterId()).build();
    // setUp fails here unless the grant on the metadata cluster's own scope succeeds, so no
    // fixture runs without it.
    Assert.assertTrue(
        brokerUserClient.addClusterRoleForPrincipal("User:mds", "AuditAdmin", actualMdsCluster)
            .execute().isSuccessful());

    // A second scope for a Kafka cluster whose id is "K_GUID", separate from the metadata cluster
    // above.
    MdsScope testCoupledKafkaCluster = ScopeBuilder.withKafka("K_GUID").build();
    Assert.assertTrue(brokerUserClient
        .addClusterRoleForPrincipal("User:mds", "UserAdmin", testCoupledKafkaCluster).execute()
        .isSuccessful());
  }

  @AfterClass
  public void tearDown() {
    client.close();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(actualMdsPort);
  }

  @DataProvider
  public Iterator<Object[]> jsonLeniencyTests() {

    // The fixture file is parsed each time the provider is called; the array order below must
    // match the test method's parameter order.
    List<JsonLeniencyTestFixture> fixtures = MdsJsonUtil.joltJsonUtil.classpathToType(
        "/testfixtures/mds-json-leniency-data.json",
        new TypeReference<List<JsonLeniencyTestFixture>>() {});

    return fixtures.stream().map(
        fix -> new Object[] {fix.testCaseName, fix.method, fix.path, fix.expectedHttpStatus,
            fix.requestBody}).collect(Collectors.toList()).iterator();
  }

  @Test(dataProvider = "jsonLeniencyTests")
  public void jsonLeniencyTest(String testCase, String method, String path, int expectedHttpStatus,
      Object postBodyObj) throws JsonProcessingException {
    String postBodyStr = MdsJsonUtil.toJson(postBodyObj);
    // Both the path and the HTTP verb come from the fixture, so one method covers every endpoint
    // and verb listed there.
    Response response = client
        .target(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort)
        .path(path)
        .request("application/json")
        .header("Authorization", "Basic " + mdsUserBasicAuthStr)
        .method(method, Entity.json(postBodyStr));
    // Closing frees the connection; only the status is read afterwards, and that does not need the
    // response entity.
    response.close();

    Assert.assertEquals(response.getStatus(), expectedHttpStatus);
  }

}
