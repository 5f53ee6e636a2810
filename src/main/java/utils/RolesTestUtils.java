/*
 * Gives tests roles of the default RBAC policy as constants, builds two resource owner roles bound
 * at organization and environment scope, and fetches roles from a running Metadata Service or from
 * a policy file on the classpath. Each HTTP helper sends one GET with the given Authorization
 * header and asserts the status the test expects. It then parses the body with a plain Jackson
 * mapper.
 */
package utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Assert;

/**
 * Roles of the default policy, resource owners bound above the cluster, and roles as the roles
 * endpoints serve them, for role tests.
 */
public class RolesTestUtils {
  private static final RbacRoles DEFAULT_ROLES = RbacRoles.loadDefaultPolicy(false);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static final Role SYSTEM_ADMIN_ROLE = DEFAULT_ROLES.role("SystemAdmin");
  public static final Role SECURITY_ADMIN_ROLE = DEFAULT_ROLES.role("SecurityAdmin");
  public static final Role CLUSTER_ADMIN_ROLE = DEFAULT_ROLES.role("ClusterAdmin");
  public static final Role RESOURCE_OWNER_ROLE = DEFAULT_ROLES.role("ResourceOwner");
  public static final Role DEVELOPER_READ_ROLE = DEFAULT_ROLES.role("DeveloperRead");
  /**
   * Static fields initialize top to bottom, so DEFAULT_ROLES and RESOURCE_OWNER_ROLE are already
   * set when resourceOwnerAt reads them; declaring these two first would leave RESOURCE_OWNER_ROLE
   * null there.
   */
  public static final Role ORG_RESOURCE_OWNER_ROLE =
      resourceOwnerAt("OrganizationResourceOwner", "organization");
  public static final Role ENV_RESOURCE_OWNER_ROLE =
      resourceOwnerAt("EnvironmentResourceOwner", "environment");

  /** A role as the roles endpoint of the API version serves it; null when it answers 404. */
  public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String apiVersion,
                                                              int mdsPort, String authHeader,
                                                              int expectedStatus) {
    String body = get("/security/" + apiVersion + "/roles/" + roleName, mdsPort, authHeader,
        expectedStatus);
    try {
      // An expected 404 skips parsing and gives null; every other expected status, error codes
      // included, parses the body as a role map.
      return expectedStatus == 404 ? null
          : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Role roleFromRolesEndpoint(String roleName, String apiVersion, int mdsPort,
                                           String authHeader, int expectedStatus) {
    Map<String, Object> json =
        roleJsonFromRolesEndpoint(roleName, apiVersion, mdsPort, authHeader, expectedStatus);
    // convertValue maps the parsed map onto Role through Jackson's bindings, and the null from an
    // expected 404 passes straight through.
    return json == null ? null : MAPPER.convertValue(json, Role.class);
  }

  /** The roles of a namespace as the roles endpoint serves them. */
  public static JsonNode rolesJsonFromRolesEndpoint(String apiVersion, int mdsPort, String authHeader,
                                                    String namespace, int expectedStatus)
      throws JsonProcessingException {
    // The namespace is put into the query string as given, without URL encoding.
    return MAPPER.readTree(get("/security/" + apiVersion + "/roles?namespace=" + namespace, mdsPort,
        authHeader, expectedStatus));
  }

  /** A role of a policy file on the classpath. */
  public static JsonNode roleJsonNode(String resourceFile, String roleName) throws IOException {
    try (InputStream in = RolesTestUtils.class.getResourceAsStream("/" + resourceFile)) {
      // The file needs a top-level roles array of objects with a name field; the first name equal
      // to roleName wins, and null means none matched.
      for (JsonNode role : MAPPER.readTree(in).get("roles")) {
        if (roleName.equals(role.get("name").asText())) {
          return role;
        }
      }
      return null;
    }
  }

  private static String get(String path, int mdsPort, String authHeader, int expectedStatus) {
    // The URL is the advertised host constant, then a colon, the port and the path, so that
    // constant has to supply the scheme and host.
    HttpRequest request = HttpRequest.newBuilder(
        URI.create(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + mdsPort + path))
        .header("Authorization", authHeader).build();
    try {
      HttpResponse<String> response =
          HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      // An unexpected status fails the test here, before any caller parses the body.
      Assert.assertEquals(expectedStatus, response.statusCode());
      return response.body();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  private static Role resourceOwnerAt(String name, String bindingScope) {
    // The new role gets the operations ResourceOwner allows at cluster scope but is bound at the
    // given scope, and its name fills both of the first two constructor arguments.
    AccessPolicy policy = new AccessPolicy(bindingScope, true,
        RESOURCE_OWNER_ROLE.accessPolicy("cluster").allowedOperations());
    return new Role(name, name, "public", false, policy, null);
  }
}
