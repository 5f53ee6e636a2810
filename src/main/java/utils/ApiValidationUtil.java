/*
 * Wraps v1 RBAC REST calls made through Retrofit in JUnit assertions. Each call is executed
 * synchronously, its HTTP status must be 200, and its body is then returned or compared with the
 * expected value.
 */
package utils;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;

import retrofit2.Response;

/** Checks of what the v1 API tells about a principal. */
public class ApiValidationUtil {

  public static List<String> lookupRolesForPrincipal(V1RbacRestApi api, String principal,
                                                     String kafkaClusterId) {
    // The cluster id is turned into a Kafka cluster scope, and the scoped overload does the work.
    return lookupRolesForPrincipal(api, principal, MdsScope.of(Scope.kafkaClusterScope(kafkaClusterId)));
  }

  public static List<String> lookupRolesForPrincipal(V1RbacRestApi api, String principal,
                                                     MdsScope scope) {
    try {
      Response<List<String>> response = api.getRoleNamesForPrincipal(principal, scope).execute();
      // The status is checked before the body is read, so an error response fails here rather than
      // surfacing later as a null list.
      Assert.assertEquals(200, response.code());
      return response.body();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void verifyPrincipalHasNoRoles(V1RbacRestApi api, String principal,
                                               String kafkaClusterId) {
    // Any role at all, or a null body, fails this assertion.
    Assert.assertEquals(Collections.emptyList(), lookupRolesForPrincipal(api, principal, kafkaClusterId));
  }

  public static void verifyPrincipalHasNoRoles(V1RbacRestApi api, String principal, MdsScope scope) {
    Assert.assertEquals(Collections.emptyList(), lookupRolesForPrincipal(api, principal, scope));
  }

  public static void verifySingletonAuthorizeCall(V1RbacRestApi api, AuthorizeRequest request,
                                                  AuthorizeResult expected) throws IOException {
    Response<List<AuthorizeResult>> response = api.authorize(request).execute();
    Assert.assertEquals(200, response.code());
    // Exactly one result must come back, equal to expected. Here IOException is passed to the
    // caller instead of being wrapped.
    Assert.assertEquals(Collections.singletonList(expected), response.body());
  }
}
