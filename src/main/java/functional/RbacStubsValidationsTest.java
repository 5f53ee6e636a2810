/*
 * Sends malformed requests to a stub of the RBAC REST API and checks that each is rejected with
 * HTTP 400 and an error message naming the problem. The stub server is started once for the whole
 * class, and a Retrofit client is pointed at the port it reports. Every test builds a single
 * request and executes it synchronously. It then reads the error body as text, deserializes it
 * into an ErrorResponse and matches a substring of its message. The stub is torn down once, after
 * all tests have run.
 */
package functional;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import functional.stubs.StubApplicationUtil;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsJsonUtil;

public class RbacStubsValidationsTest {

  /**
   * Shared by all tests. It is created in setUpBeforeClass and torn down once in
   * tearDownAfterClass.
   */
  private KafkaHttpServerImpl httpServer;
  private V1RbacRestApi rbacRestApi;

  @BeforeClass
  public void setUpBeforeClass() throws Exception {
    httpServer = StubApplicationUtil.createStubServer();
    StubApplicationUtil.startStubServer(httpServer);
    // The client URL is built from the port the started server reports, not from a fixed port.
    String actualPort = Integer.toString(httpServer.getPrimaryPort());
    System.out.println("Stub port is " + actualPort);
    rbacRestApi = V1RbacRetrofitFactory.build("http://localhost:" + actualPort);
  }

  @AfterClass
  public void tearDownAfterClass() throws Exception {
    StubApplicationUtil.tearDownStubServer(httpServer);
  }

  @Test
  public void verifyError_InvalidPrincipal_AddRoleForPrincipal() throws Throwable {
    Scope scope = Scope.kafkaClusterScope("StubMetadataClusterId");
    // Unlike the other tests, this principal lacks the User: type prefix, so the stub is expected
    // to reject it as an invalid principal.
    Response response =
        rbacRestApi.addClusterRoleForPrincipal("Bob", "DeveloperRead", new MdsScope(scope))
            .execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    // Retrofit fills errorBody only for unsuccessful responses, so it is read after the 400 status
    // has been asserted. string() consumes the body, so it can be read only once.
    String errorResponseString = response.errorBody().string();
    // The anonymous TypeReference subclass carries the generic target type through to the
    // deserializer.
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid principal"));
  }

  @Test
  public void verifyError_InvalidRole_AddRoleForPrincipal() throws Throwable {
    Scope scope = Scope.kafkaClusterScope("StubMetadataClusterId");
    // The principal is well-formed here. Only the role name Developer differs from DeveloperRead,
    // which the other tests use, and it is expected to fail as an invalid role.
    Response response =
        rbacRestApi.addClusterRoleForPrincipal("User:Bob", "Developer", new MdsScope(scope))
            .execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid role name"));
  }

  @Test
  public void verifyError_InvalidResourceType_AddResourceBinding() throws Throwable {
    // Only the resource type is unknown. The principal and role are the same as in the tests that
    // fail for other reasons.
    List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern("InvalidResourceType", "*", PatternType.PREFIXED)
    );
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps
    );

    Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidResourceType_Authorize() throws Throwable {
    // This uses the same unknown resource type as the binding test, but sends it through
    // authorize, so both endpoints are checked for the same message.
    Action action = new Action(
        Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("InvalidResourceType"), "*", new Operation("Alter")
    );
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:Bob", Lists.newArrayList(action)
    );

    Response response = rbacRestApi.authorize(authorizeRequest)
        .execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid resource type"));
  }

  @Test
  public void verifyError_InvalidOperation_Authorize() throws Throwable {
    // Here the resource type is Topic and only the operation name is unknown, so the expected
    // error concerns the operation.
    Action action = new Action(
        Scope.kafkaClusterScope("StubMetadataClusterId"),
        new ResourceType("Topic"), "*", new Operation("No Such Operation")
    );
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        "User:Bob", Lists.newArrayList(action)
    );

    Response response = rbacRestApi.authorize(authorizeRequest)
        .execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid operation"));
  }

  @Test
  public void verifyError_InvalidRoleResourceType_AddResourceBinding() throws Throwable {
    // Unlike the invalid type test, the expected message says DeveloperRead is not available at
    // the scope for this resource type, rather than saying the type is unknown.
    List<ResourcePattern> rps = Lists.newArrayList(
        new ResourcePattern("ControlCenterBrokerMetrics", "*", PatternType.PREFIXED)
    );
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps
    );

    Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("No role DeveloperRead at scope"));
  }

  @Test
  public void verifyError_InvalidPatternType_AddResourceBinding() throws Throwable {
    // In Kafka, MATCH is a pattern type meant for filters, not for stored patterns, so it is
    // expected to be refused for a binding.
    List<ResourcePattern> rps = Lists.newArrayList(new ResourcePattern(
        "Topic", "*", PatternType.MATCH
    ));
    ResourcesRequest resourcesRequest = new ResourcesRequest(
        new MdsScope(Scope.kafkaClusterScope("StubMetadataClusterId")),
        rps
    );

    Response response = rbacRestApi.addRoleResourcesForPrincipal(
        "User:Bob", "DeveloperRead", resourcesRequest).execute();

    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid pattern type"));
  }

  @Test
  public void verifyError_InvalidClusterIds_AddRoleForPrincipal() throws Throwable {
    // The root scope is sent instead of a Kafka cluster scope, and the expected message reports
    // the scope as empty.
    Scope scope = Scope.ROOT_SCOPE;
    Response response =
        rbacRestApi.addClusterRoleForPrincipal("User:Bob", "DeveloperRead", new MdsScope(scope))
            .execute();
    Assert.assertNotNull(response);
    Assert.assertEquals(400L, response.code());
    String errorResponseString = response.errorBody().string();
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(
        errorResponseString, new TypeReference<ErrorResponse>() {});
    Assert.assertTrue(errorResponse.message.contains("Invalid Scope : Scope is empty. Check format."));
  }

}
