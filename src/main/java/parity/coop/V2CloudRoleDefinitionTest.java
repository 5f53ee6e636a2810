/*
 * Checks over HTTP that the metadata service's cloud RBAC role definitions have the expected
 * contents: single-role lookups, per-namespace role lists and name lists, and the order in which
 * roles are returned. Most tests call the inherited superuser client suClient and assert on the
 * deserialized response body. The endpoint helpers instead go through RolesTestUtils with the
 * inherited actualMdsPort, a fixed "v2alpha1" API version and a basic auth header built from fixed
 * credentials. The shared bindingScopes set is the allowed range for every flattened access
 * policy's binding scope in the namespace tests. Role ordering is checked both directly against
 * ConfluentCloudRoles.comparator with in-memory roles and against the order of the server's
 * default role list.
 */
package parity.coop;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ConfluentCloudRoles;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

@Test
public class V2CloudRoleDefinitionTest extends ParityTestBase {

  /**
   * Header value the endpoint helpers send; it is built once per test instance from the fixed
   * credential pair.
   */
  private final String suBasicAuthHeaderValue = MdsTestUtil.basicAuthHeader("mds", "mds");

  /**
   * Allowed binding scopes: each namespace test asserts that every policy of every role, after
   * flattening, names one of these seven scopes, so a role definition that uses a new scope needs
   * it added here.
   */
  private final Set<String> bindingScopes = Utils.mkSet(
      "schema-registry-cluster", "cluster", "cloud-cluster", "environment", "organization",
      "ksql-cluster", "root");

  @Test
  public void testRole() throws Exception {
    // EnvironmentAdmin must carry exactly two access policies, and their flattened scopes must be
    // exactly environment and organization; both sides are sets, so repeated scopes collapse
    // before comparing.
    Response<Role> response = suClient.getRole("EnvironmentAdmin").execute();
    Role role = response.body();
    assertNotNull(role.accessPolicies());
    assertEquals(role.accessPolicies().size(), 2);
    assertEquals(role.flatAccessPolicies().stream().map(a -> a.bindingScope()).collect(Collectors.toSet()),
        Utils.mkSet("environment", "organization"));
  }

  /**
   * Returns the raw role JSON as a map; for an unknown role requested with expectedStatus 404,
   * testUnknownRole asserts that the result is null.
   */
  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    String apiVersion = "v2alpha1";
    return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, apiVersion, actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  /**
   * Same lookup deserialized into a Role, with the caller stating the HTTP status the call must
   * produce.
   */
  private Role roleFromRolesEndpoint(String roleName, int expectedStatus) {
    String apiVersion = "v2alpha1";
    return RolesTestUtils.roleFromRolesEndpoint(roleName, apiVersion, actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  /**
   * Returns the Role definitions of the given namespace from the roles endpoint.
   */
  private JsonNode rolesJsonFromRolesEndpoint(String namespace, int expectedStatus) throws JsonProcessingException {
    String apiVersion = "v2alpha1";
    return RolesTestUtils.rolesJsonFromRolesEndpoint(apiVersion, actualMdsPort, suBasicAuthHeaderValue, namespace, expectedStatus);
  }


  @Test
  public void testUnknownRole() {
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    assertNull(roleJson);
  }

  /**
   * Reads one role's definition from cloud_rbac_roles.json through RolesTestUtils; the cast
   * requires the node to be a JSON object, and a missing role fails the test at assertNotNull
   * instead of returning null.
   */
  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    assertNotNull(role);
    return role;

  }

  @Test
  public void testRolesEndPoint() throws Exception {
    // Assert we get all the roles we expect and that they look somewhat sane
    Role role = roleFromRolesEndpoint("EnvironmentAdmin", 200);
    // The policy count matches the one testRole gets through suClient, so both routes must agree
    // on EnvironmentAdmin.
    assertEquals(role.name(), "EnvironmentAdmin");
    assertEquals(role.accessPolicies().size(), 2);
  }

  @Test
  public void testPublicRoles() throws Exception {
    // Assert we get all the public roles we expect and that they look somewhat sane
    List<Role> roles = suClient.getRoles().execute().body();
    // The default listing must hold six roles, each with at least one policy and each reporting
    // the public namespace.
    assertEquals(roles.size(), 6);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("public"));
    }
  }

  /**
   * parallel = true lets TestNG run rows concurrently, which works because each row builds its own
   * Role objects. The rows expect listed roles to sort by position in ORDERED_ROLES, a listed role
   * to precede an unlisted one, and unlisted roles to fall back to name order. Expected values are
   * exactly -1, 0 or 1, so the comparator must return these signs, not arbitrary differences; for
   * example OrganizationAdmin against EnvironmentAdmin must give -1.
   */
  @DataProvider(parallel = true)
  public static Object[][] comparatorTests() {
    return new Object[][] {
        // Ordered roles
        {"OrganizationAdmin", "EnvironmentAdmin", -1},
        {"OrganizationAdmin", "OrganizationAdmin", 0},
        {"EnvironmentAdmin", "OrganizationAdmin", 1},

        // Ordered then alphabetical
        {"OrganizationAdmin", "NoSuchRole", -1},
        {"NoSuchRole", "NoSuchRole", 0},
        {"NoSuchRole", "OrganizationAdmin", 1},

        // Alphabetical
        {"NoSuchRoleA", "NoSuchRoleB", -1},
        {"NoSuchRoleA", "NoSuchRoleA", 0},
        {"NoSuchRoleB", "NoSuchRoleA", 1},
    };
  }

  @Test(dataProvider = "comparatorTests")
  public void testRoleComparator(String name1, String name2, int expected) {
    // Both roles are built identically apart from the name, used as both name and display name, so
    // only the name can decide the comparison.
    Role role1 = new Role(name1, name1, "public", false,
        new AccessPolicy("organization", false, Collections.emptyList()), null);
    Role role2 = new Role(name2, name2, "public", false,
        new AccessPolicy("organization", false, Collections.emptyList()), null);

    assertEquals(ConfluentCloudRoles.comparator.compare(role1, role2), expected);
  }

  @Test
  public void testRoleOrder() throws Exception {
    List<Role> roles = suClient.getRoles().execute().body();

    // Maps each returned role's display name to its position in ConfluentCloudRoles.ORDERED_ROLES,
    // keeping the server's order.
    List<Integer> indexes = roles.stream()
        .map(Role::displayName)
        .map(ConfluentCloudRoles.ORDERED_ROLES::indexOf)
        .collect(Collectors.toList());

    // Requires the first role to sit strictly before the last, so a list whose positions are all
    // equal, including a list of one role, fails here.
    assertTrue(indexes.get(0) < indexes.get(indexes.size() - 1));

    // Adjacent positions must be non-decreasing and equal neighbours are allowed; for example
    // positions 0, 1, 1, 3 pass while 0, 2, 1 fails at the second pair.
    for (int i = 0; i < indexes.size() - 1; i++) {
      assertTrue(indexes.get(i) <= indexes.get(i + 1),
          String.format("Role %s should be before %s", roles.get(i), roles.get(i + 1)));
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    // Assert we get all the confluent roles we expect and that they look somewhat sane
    List<Role> roles = suClient.getRoles("confluent").execute().body();
    // The confluent namespace must return six roles, each with at least one policy in an allowed
    // scope.
    assertEquals(roles.size(), 6);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testDataPlaneRoles() throws Exception {
    // Assert we get all the dataplane roles we expect and that they look somewhat sane
    List<Role> roles = suClient.getRoles("dataplane").execute().body();
    // The dataplane namespace must return seven roles under the same per-role checks.
    assertEquals(roles.size(), 7);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("dataplane"));
    }
  }

  @Test
  public void testKsqlRoles() throws Exception {
    // Assert we get all the ksql roles we expect and that they look somewhat sane
    List<Role> roles = suClient.getRoles("ksql").execute().body();
    assertEquals(roles.size(), 2);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("ksql"));
    }
  }

  @Test
  public void testDataGovernanceRoles() throws Exception {
    // Assert we get all the data governance roles we expect and that they look somewhat sane
    List<Role> roles = suClient.getRoles("datagovernance").execute().body();
    assertEquals(roles.size(), 6);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("datagovernance"));
    }
  }

  @Test
  public void testMultipleNamespaceRoles() throws Exception {
    // Assert we get all the roles for multiple namespaces
    String namespaces = "public,confluent";
    List<Role> roles = suClient.getRoles(namespaces).execute().body();
    // Twelve is six public plus six confluent roles, so the comma-separated namespaces are
    // combined, and every returned role must belong to one of the two.
    assertEquals(roles.size(), 12);
    for (Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent") ||
          role.isInNamespace("public"));
    }
  }

  @Test
  public void testPublicRoleNames() throws Exception {
    // Asserts we get back an array of public role names
    List<String> roleNames = suClient.getRoleNames().execute().body();
    // Comparing as sets ignores order and collapses duplicate names, so only which names appear is
    // checked.
    assertEquals(
        Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testDataPlaneRoleNames() throws Exception {
    // Asserts we get back an array of dataplane role names
    List<String> roleNames = suClient.getRoleNames("dataplane").execute().body();
    assertEquals(
        Utils.mkSet("Operator", "ResourceOwner", "DeveloperRead", "DeveloperManage", "DeveloperWrite"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testKsqlRoleNames() throws Exception {
    // Asserts we get back an array of ksql role names
    List<String> roleNames = suClient.getRoleNames("ksql").execute().body();
    // These names also appear in the dataplane and datagovernance lists, so one role name can be
    // reported under several namespaces.
    assertEquals(
        Utils.mkSet("DeveloperWrite", "ResourceOwner"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testDataGovernanceRoleNames() throws Exception {
    // Asserts we get back an array of data governance role names
    List<String> roleNames = suClient.getRoleNames("datagovernance").execute().body();
    assertEquals(
        Utils.mkSet("DataDiscovery", "DataSteward", "DeveloperWrite", "ResourceOwner", "DeveloperRead", "DeveloperManage"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testCDXRoleNames() throws Exception{
    // Asserts we get back an array of cdx role names
    List<String> roleNames = suClient.getRoleNames("cdx").execute().body();
    // The cdx namespace must yield exactly one role name.
    assertEquals(
        Utils.mkSet("StreamShareRead"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testConfluentRoleNames() throws Exception {
    // Asserts we get back an array of confluent role names
    List<String> roleNames = suClient.getRoleNames("confluent").execute().body();
    assertEquals(
        Utils.mkSet("CCloudRoleBindingAdmin", "CCloudTopicRoleBindingAdmin", "CCloudGroupRoleBindingAdmin",
            "CCloudInternalRoleBindingAdmin", "CCloudRoleBindingViewer", "CCloudHealthChecker"),
        new HashSet<String>(roleNames));
  }

  @Test
  public void testMultipleNamespaceRoleNames() throws Exception {
    // Asserts we get back an array of public and confluent role names
    String namespaces = "public,confluent";
    List<String> roleNames = suClient.getRoleNames(namespaces).execute().body();
    // The expected set is the union of the four public names and the six confluent names, ten in
    // all.
    assertEquals(
        Utils.mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer",
            "CCloudRoleBindingAdmin", "CCloudTopicRoleBindingAdmin", "CCloudGroupRoleBindingAdmin",
            "CCloudInternalRoleBindingAdmin", "CCloudRoleBindingViewer", "CCloudHealthChecker"),
        new HashSet<String>(roleNames));
  }
}
