/*
 * Integration tests for the RBAC lookup endpoints of the MDS REST API, run against a real LDAP
 * server and RbacClusters. Class setup starts LDAP with no users, starts the clusters configured
 * for that LDAP port, and creates users and groups and their memberships. It then assigns role
 * bindings on a Kafka cluster scope "kafka1" and on ksql, connect and schema-registry sub-scopes
 * under it, and waits until the REST API answers. Each test sends requests either through the
 * shared administrator client or through a client built for a chosen caller, and compares status
 * codes and returned principals, scopes and bindings with what setup assigned. All tests read the
 * same static fixture concurrently; test_FieldsEscaped also adds bindings, for names no other
 * expectation uses.
 */
package integration.rbacapi.api.v1;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

import static io.confluent.rbacapi.utils.ClusterType.CONNECT_CLUSTER;
import static io.confluent.rbacapi.utils.ClusterType.KAFKA_CLUSTER;
import static io.confluent.rbacapi.utils.ClusterType.KSQL_CLUSTER;
import static io.confluent.rbacapi.utils.ClusterType.SCHEMA_REGISTRY_CLUSTER;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static org.apache.kafka.common.resource.PatternType.LITERAL;
import static org.apache.kafka.common.resource.PatternType.PREFIXED;
import static org.apache.kafka.common.utils.Utils.mkSet;
import static org.awaitility.Awaitility.given;
import static utils.MdsTestUtil.lookupActualMdsPort;
import static utils.MdsTestUtil.releasePort;

/**
 * Puts the class's tests in the "classParallelTests" group; the parallel data providers below also
 * run their rows concurrently, so no test may depend on another having run first.
 */
@Test(groups = { "classParallelTests" })
public class LookupTest {
  // Bare Kafka cluster scope with id "kafka1"; most lookups and resource-scoped bindings use it,
  // and the three scopes below nest under the same Kafka id.
  private static final Scope EXTERNAL_KAFKA_CLUSTER_SCOPE = newScope("kafka1").build();
  // Each sub-cluster scope is a separate scope for lookups: a binding made here shows up only when
  // this scope is queried, not under EXTERNAL_KAFKA_CLUSTER_SCOPE.
  private static final Scope EXTERNAL_KSQL_CLUSTER_SCOPE = newScope("kafka1").withCluster("ksql-cluster", "ksql1").build();
  private static final Scope EXTERNAL_CONNECT_CLUSTER_SCOPE = newScope("kafka1").withCluster("connect-cluster", "connect1").build();
  private static final Scope EXTERNAL_SR_CLUSTER_SCOPE = newScope("kafka1").withCluster("schema-registry-cluster", "sr1").build();
  // Kafka cluster id that setup never binds any role to, so lookups on it by a superuser are
  // expected to return an empty scope with no bindings rather than a 403.
  private static final Scope NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE = newScope("kafka_should_not_have_any_roles_assigned_to_this_cluster").build();

  // Shared fixture, set once in setupClass and read by every test; the data providers run in
  // parallel, so tests must not reassign these fields.
  private static LdapServer ldapServer;
  private static LdapCrud ldapCrud;
  private static RbacClusters rbacClusters;

  // Port the MDS listener actually bound, read from rbacClusters; every client in this class
  // connects to it and teardown hands it back.
  private static int actualMdsPort;
  // Client logged in as USER_ADMINISTRATOR, used for the admin-only lookups and for the
  // cross-check calls inside the getResources tests.
  private static V1RbacRestApi userAdminRbacRestApi;

  // Order matters: LDAP must be running before its port goes into the cluster config, and ldapCrud
  // and actualMdsPort must both be set before setupUsersAndGroups, which reads them.
  @BeforeClass
  public static void setupClass() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();

    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    // Builds the broker configuration from the LDAP port and BROKER_USER; the data providers use
    // that user as a superuser caller even though it is never given a role.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER));
    actualMdsPort = lookupActualMdsPort(rbacClusters);

    userAdminRbacRestApi = setupUsersAndGroups(rbacClusters);
    // Polls for up to 30 seconds, treating a refused connection as "not yet", until getRoleNames
    // returns a 2xx; without this, the first tests can fail with connection errors while MDS is
    // still starting.
    given().ignoreException(ConnectException.class).await().atMost(30, TimeUnit.SECONDS)
        .until(() -> userAdminRbacRestApi.getRoleNames().execute().isSuccessful());
  }

  // Compile-time constant, so setupClass can use it even though it is declared further down.
  private static final String BROKER_USER = "kafka";

  // alwaysRun makes cleanup run even when setup or tests fail, so the LDAP server, clusters and
  // port are not left behind.
  @AfterClass(alwaysRun = true)
  public static void teardownClass() {
    ldapServer.stop();
    rbacClusters.shutdown();

    releasePort(actualMdsPort);
  }

  // KafkaPrincipal.toString gives "type:name", e.g. "investing_developer" becomes
  // "User:investing_developer"; expected sets must use this exact form to equal the principal keys
  // the server returns.
  private static String userPrincipalName(String username) {
    return new KafkaPrincipal("User", username).toString();
  }

  // Same form for groups: GROUP_PAYROLL_DEVS becomes "Group:payroll_devs".
  private static String groupPrincipalName(String groupName) {
    return new KafkaPrincipal(GROUP_TYPE, groupName).toString();
  }

  // Returns the builder rather than a Scope so callers can add a sub-cluster with withCluster
  // before calling build().
  private static Scope.Builder newScope(String kafkaId) {
    return new Scope.Builder().withKafkaCluster(kafkaId);
  }

  public static final String GROUP_TYPE = "Group";
  // Each name is both an LDAP user and, in the Retrofit clients, both the user name and the
  // password.
  public static final String USER_MDS_ADMINISTRATOR =  "mdsUserAdministrator";
  public static final String USER_SR_ADMINISTRATOR =  "schemaRegUserAdministrator";
  public static final String USER_ADMINISTRATOR = "administrator";
  public static final String USER_SECURITY_ADMIN = "sec_admin";

  // Single JSON syntax characters used by test_FieldsEscaped as a user name and a topic name.
  public static final String PARTIAL_JSON_L_CURLY_BRACKET =  "{";
  public static final String PARTIAL_JSON_L_SQ_BRACKET =  "[";
  public static final String PARTIAL_JSON_QUOTE =  "\"";


  // Creates the LDAP users and groups, assigns every role binding the tests expect, and returns
  // the client for USER_ADMINISTRATOR. It reads the static ldapCrud and actualMdsPort, so it must
  // run after those are set.
  public static V1RbacRestApi setupUsersAndGroups(RbacClusters rbacClusters) throws Exception {
    // LDAP
    List<String> usernames = Arrays.asList(USER_MDS_ADMINISTRATOR, USER_ADMINISTRATOR, USER_ADMINISTRATOR_IN_GROUP, USER_SR_ADMINISTRATOR, BROKER_USER, USER_SECURITY_ADMIN, // uber-elevated
        // resource-scoped roles
        USER_INVESTING_RESOURCE_OWNER, USER_BILLING_RESOURCE_OWNER, USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER, USER_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
        USER_NO_ROLE);
    // USER_NO_ROLE and BROKER_USER are created here but never given a binding, so they can log in
    // while holding no role of their own.
    ldapCrud.createUsers(usernames);
    // Group membership drives most expectations: USER_INVESTING_PAYROLL_DEVELOPER is in both
    // developer groups, and USER_ADMINISTRATOR_IN_GROUP gets its rights only through GROUP_ADMINS.
    List<String> groupNames = Arrays.asList(GROUP_ADMINS, GROUP_INVESTING_DEVS, GROUP_PAYROLL_DEVS);
    ldapCrud.createGroups(groupNames);
    ldapCrud.groupUsers(GROUP_ADMINS, USER_ADMINISTRATOR_IN_GROUP);
    ldapCrud.groupUsers(GROUP_INVESTING_DEVS, USER_INVESTING_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER);
    ldapCrud.groupUsers(GROUP_PAYROLL_DEVS, USER_PAYROLL_DEVELOPER, USER_INVESTING_PAYROLL_DEVELOPER);

    // RBAC
    Scope mdsKafkaScope = Scope.kafkaClusterScope(rbacClusters.metadataClusterId());

    // Superuser 1: mdsAdministrator
    rbacClusters.assignRole("User", USER_MDS_ADMINISTRATOR, "UserAdmin", mdsKafkaScope, emptySet());

    // Superuser 2: administrator
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, emptySet());
    // UserAdmin is granted separately on each sub-cluster scope. On kafka1 itself,
    // USER_ADMINISTRATOR is the only UserAdmin principal, which test_noResourceLookups expects.
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_KSQL_CLUSTER_SCOPE, emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_CONNECT_CLUSTER_SCOPE, emptySet());
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, emptySet());

    // SecurityAdmin on kafka1 only; allowedRolebindingsForFullyQualifiedCluster expects this user
    // to look up USER_ADMINISTRATOR's bindings on that scope.
    rbacClusters.assignRole("User", USER_SECURITY_ADMIN, "SecurityAdmin", EXTERNAL_KAFKA_CLUSTER_SCOPE, emptySet());

    // Superuser 3: schemaRegistryAdministrator
    rbacClusters.assignRole("User", USER_SR_ADMINISTRATOR, "UserAdmin", EXTERNAL_SR_CLUSTER_SCOPE, emptySet());

    // Building the client needs only host, port and credentials; the readiness wait in setupClass
    // runs after this method returns.
    V1RbacRestApi rbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR, USER_ADMINISTRATOR);

    // Resource-scoped role examples
    // ==============

    // administrator, admins are owners of everything
    rbacClusters.assignRole("User", USER_ADMINISTRATOR, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "*", LITERAL)));
    // The literal "*" topic name acts as a match for every topic in the lookups below, so members
    // of GROUP_ADMINS become owners of, for example, "billing-paid" and "investing-stocks".
    rbacClusters.assignRole(GROUP_TYPE, GROUP_ADMINS, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "*", LITERAL)));

    // Investing developers
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "investing-", PREFIXED)));
    // This KsqlCluster binding is why investing developers' all-cluster lookups return the ksql
    // scope as well as kafka1.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_INVESTING_DEVS, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("KsqlCluster", "*", LITERAL)));

    // Payroll developers
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "payroll-", PREFIXED)));
    // The Connector binding lives on the connect scope only, so the group's kafka1 resources in
    // test_getResourcesForGroupAllowedForAdmin list just the "payroll-" topic prefix.
    rbacClusters.assignRole(GROUP_TYPE, GROUP_PAYROLL_DEVS, "DeveloperRead", EXTERNAL_CONNECT_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Connector", "*", LITERAL)));

    // Investing resource owner
    rbacClusters.assignRole("User", USER_INVESTING_RESOURCE_OWNER, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "investing-", PREFIXED)));

    // Billing resource owner
    rbacClusters.assignRole("User", USER_BILLING_RESOURCE_OWNER, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", "billing-", PREFIXED)));

    // Special developer
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE, Stream.of(
        new ResourcePattern("Topic", "billing-invoices", LITERAL),
        new ResourcePattern("Topic", "payroll-texas", LITERAL),
        new ResourcePattern("Topic", "investing-stocks", LITERAL),
        new ResourcePattern("Topic", "investing-bonds", LITERAL)).collect(Collectors.toSet()));
    // The four literal topics above are the 4 kafka1 leaves that resourcesForPrincipal expects for
    // USER_SPECIAL_DEVELOPER; this Subject binding is on the schema-registry scope and is not
    // counted there.
    rbacClusters.assignRole("User", USER_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Subject", "*", LITERAL)));

    // Special investing developer
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KAFKA_CLUSTER_SCOPE, Stream.of(new ResourcePattern("Topic", "billing-invoices", LITERAL)).collect(Collectors.toSet()));
    // This user's kafka1 leaves are its own "billing-invoices" plus the group's "investing-"
    // prefix: 2 in total, as resourcesForPrincipal expects.
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_KSQL_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("KsqlCluster", "*", LITERAL)));
    rbacClusters.assignRole("User", USER_INVESTING_SPECIAL_DEVELOPER, "DeveloperRead", EXTERNAL_SR_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Subject", "*", LITERAL)));

    return rbacRestApi;
  }

  // Compile-time constants, so the earlier methods and static initializers that use them see their
  // values despite the declaration order.
  public static final String USER_ADMINISTRATOR_IN_GROUP = "administrator_in_group";
  public static final String USER_BILLING_RESOURCE_OWNER = "billing_resource_owner";
  public static final String USER_INVESTING_RESOURCE_OWNER = "investing_resource_owner";
  public static final String GROUP_INVESTING_DEVS = "investing_devs";
  public static final String USER_INVESTING_DEVELOPER = "investing_developer";
  public static final String GROUP_PAYROLL_DEVS = "payroll_devs";
  public static final String USER_PAYROLL_DEVELOPER = "payroll_developer";
  public static final String USER_INVESTING_PAYROLL_DEVELOPER = "investing_payroll_developer";
  public static final String USER_NO_ROLE = "no_role_user";
  public static final String USER_SPECIAL_DEVELOPER = "special_developer";
  public static final String USER_INVESTING_SPECIAL_DEVELOPER = "investing_special_developer";
  public static final String GROUP_ADMINS = "admins";

  // test-cases
  // ==========

  private void verifyLookupReturnedPrincipalNames(Call<List<String>> request, Set<String> expected) throws Exception {
    // execute() runs the call synchronously on the test thread.
    Response<List<String>> response = request.execute();
    // The status is checked first because Retrofit's body() is null for a non-2xx response, and
    // the set conversion would then throw instead of reporting the code.
    Assert.assertEquals(response.code(), 200);
    List<String> results = response.body();
    // Comparing as sets ignores the order and any repeats in the server's list.
    Set<String> resultSet = new HashSet<>(results);
    Assert.assertEquals(resultSet, expected);
  }

  // most of these are superuser or bust; not much normal-user behavior to be tested
  //
  @DataProvider(parallel = true)
  public static Object[][] noResourceLookups() {
    // Rows are (role name, expected principals) for role lookups on kafka1 with no resource.
    // DeveloperWrite is never assigned, so it expects an empty set. The DeveloperRead row lists
    // every principal with any DeveloperRead binding on kafka1; GROUP_INVESTING_DEVS is included
    // because of its "investing-" topic binding, not its ksql one.
    return new Object[][]{
        new Object[]{"UserAdmin", mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        new Object[]{"DeveloperWrite", mkSet()},
        // all DeveloperRead assignments on this cluster
        new Object[]{"DeveloperRead", mkSet(
            userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER),
            groupPrincipalName(GROUP_PAYROLL_DEVS), groupPrincipalName(GROUP_INVESTING_DEVS) )},
    };
  }

  @Test(dataProvider = "noResourceLookups")
  public void test_noResourceLookups(String roleName, Set<String> expected) throws Exception {
    // Runs as USER_ADMINISTRATOR, whose UserAdmin role on kafka1 permits these cluster-wide
    // lookups.
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRole(roleName,
            new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expected);
  }

  @DataProvider(parallel = true)
  public static Object[][] topicLookups() {
    // Rows are (role, topic, expected principals) and exercise pattern matching.
    // "investing-stocks" matches both the literal binding of USER_SPECIAL_DEVELOPER and the
    // "investing-" prefix of GROUP_INVESTING_DEVS. "investing" is shorter than that prefix, so
    // nothing matches. For "billing-paid", ResourceOwner is held by USER_ADMINISTRATOR and
    // GROUP_ADMINS through "*" and by USER_BILLING_RESOURCE_OWNER through "billing-".
    return new Object[][]{
        // literal rolebindings of both special developers
        new Object[]{"DeveloperRead", "billing-invoices", mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},

        // prefixed match
        new Object[]{"DeveloperRead", "investing-gold", mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},

        // literal and prefixed rolebindings both match
        new Object[]{"DeveloperRead", "investing-stocks", mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS))},

        // prefixed
        new Object[]{"DeveloperRead", "investing-", mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // a partial match of the prefix 'investing-' does not match
        new Object[]{"DeveloperRead", "investing", mkSet()},

        // resource-owner
        new Object[]{"ResourceOwner", "billing-paid", mkSet(
            userPrincipalName(USER_ADMINISTRATOR), groupPrincipalName(GROUP_ADMINS),
            userPrincipalName(USER_BILLING_RESOURCE_OWNER))},

        new Object[]{"DeveloperRead", "billing-paid", mkSet()},
    };
  }

  @Test(dataProvider = "topicLookups")
  public void test_topicLookups(String roleName, String topicName, Set<String> expected) throws Exception {
    // The resource type is fixed to "Topic"; only topic bindings are set up on kafka1.
    verifyLookupReturnedPrincipalNames(
        userAdminRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expected
    );
  }

  @DataProvider(parallel = true)
  public static Object[][] resourcesForPrincipal() {
    // Rows are (user, principal keys expected in the response, total patterns across them).
    // USER_INVESTING_PAYROLL_DEVELOPER has no direct binding, so only its two groups appear, each
    // with one prefixed topic: 2 leaves.
    return new Object[][]{
        new Object[]{USER_INVESTING_PAYROLL_DEVELOPER, mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS) ,groupPrincipalName(GROUP_INVESTING_DEVS)), 2},
        new Object[]{USER_SPECIAL_DEVELOPER, mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)), 4},
        new Object[]{USER_INVESTING_SPECIAL_DEVELOPER, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)), 2},
    };
  }

  // Looks up a user's kafka1 resources as the administrator. The response maps each principal that
  // grants the user something (the user or one of its groups) to role name and then to patterns.
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForPrincipal(String principal, Set<String> principalsWithResources, Integer expectedLeafs) throws Exception {
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        userAdminRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal), new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 200);

    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    // Checks that exactly the expected principals appear, so a missing or extra group membership
    // fails here.
    Assert.assertEquals(results.keySet(), principalsWithResources);

    // sanity check - the roles and rolebindings of each principal match the response
    for (String principalWithResources : results.keySet()) {
      // Cross-checks each principal's entry against two other endpoints: its role names on kafka1,
      // then the patterns for each role. The patterns are compared as lists, so both endpoints
      // must return them in the same order.
      List<String> roleNames = userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE))
          .execute().body();

      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(principalWithResources, roleName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE))
            .execute().body();
        Assert.assertEquals(results.get(principalWithResources).get(roleName), bindings);
      }
    }

    // Adds up list sizes over every principal and role, e.g. {"User:special_developer":
    // {"DeveloperRead": 4 patterns}} gives 4. Each sum is an int, and the total is widened to long
    // to compare with expectedLeafs.
    long actualLeafs = results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum();
    Assert.assertEquals(actualLeafs, (long) expectedLeafs);
  }

  @DataProvider(parallel = true)
  public static Object[][] allowedLookupRolebindingsForAllKnownClusters() {
    // Rows are (caller, target, expected map from scope to the principals whose bindings apply
    // there). Each self row lists every scope where the target or one of its groups has a binding;
    // USER_NO_ROLE expects an empty map.
    Object[][] selfCalls = {
        // rolebindings for self
        new Object[]{USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER,
            ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_INVESTING_DEVS)))},
        new Object[]{USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_CONNECT_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS)))},
        new Object[]{USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER)))},
        new Object[]{USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER,
            ImmutableMap.of(EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)),
                EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER)),
                EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS)))},

        // user without any rolebindings
        new Object[]{USER_NO_ROLE, USER_NO_ROLE, emptyMap()},
    };
    // we want:
    // <CALLER,...> all self-calls
    // the same calls made by each superuser
    //
    // test-cases exercising superuser rights
    List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    // Adds two copies of each self row with the caller replaced by BROKER_USER and
    // USER_MDS_ADMINISTRATOR, so 5 rows become 15. Arrays.copyOf is shallow, and the copies share
    // the immutable expected maps.
    for (Object[] template : selfCalls) {
      for (String uberAdmin : new String[] {BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        Object[] suCopy = Arrays.copyOf(template, template.length);
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }

    // A zero-length Object[][] prototype makes toArray return the Object[][] type TestNG needs.
    return testData.toArray(new Object[0][]);
  }

  @Test(dataProvider = "allowedLookupRolebindingsForAllKnownClusters")
  public void test_allowedLookupRolebindingsForAllKnownClusters(
      String callingUser, String targetUser,
      Map<Scope, Set<String>> expectedScopesAndPrincipals) throws Exception
  {
    // The caller logs in with its own name as both user and password, so authorization is decided
    // for that caller rather than for the administrator.
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingUser, callingUser);
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();
    Assert.assertEquals(response.code(), 200);
    List<ScopeRoleBindingMapping> results = response.body();

    // a target without any rolebindings yields an empty list
    Set<Scope> expectedScopes = new HashSet<>(expectedScopesAndPrincipals.keySet());
    // A target with no bindings gets a 200 with an empty list, which this size check accepts
    // against an empty expected map.
    Assert.assertEquals(results.size(), expectedScopes.size());

    // every returned scope must be expected, with the expected principals
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      // The mapping wraps an MdsScope; scope() on it unwraps the Scope used as the key in the
      // expected map.
      Scope actualScope = scopeRoleBindingMapping.scope().scope();
      Assert.assertTrue(
          expectedScopes.contains(actualScope),
          String.format("Returned %s scope not expected for '%s' principal", actualScope, callingUser)
      );

      Set<String> expectedUsers = expectedScopesAndPrincipals.get(actualScope);
      // The rolebindings map is keyed by principal strings in the same "type:name" form as the
      // expected sets.
      Set<String> actualUsers = scopeRoleBindingMapping.rolebindings().keySet();
      Assert.assertEquals(actualUsers, expectedUsers);
    }
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedLookupRolebindingsForAllKnownClusters() {
    // Rows are (caller, target) where the caller may not list another user's bindings on all known
    // clusters. USER_SR_ADMINISTRATOR is UserAdmin on the schema-registry scope only, and
    // USER_ADMINISTRATOR_IN_GROUP holds only a kafka1 ResourceOwner role through its group; both
    // are expected to get 403.
    return new Object[][]{
        // <CALLER,TARGET> rolebindings denied for non-superusers looking up other users
        new Object[]{USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER},
        // this one has role on kafka1, but not kafka1-connect1
        new Object[]{USER_ADMINISTRATOR_IN_GROUP, USER_PAYROLL_DEVELOPER},

        new Object[]{USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER},

        new Object[]{USER_NO_ROLE, USER_PAYROLL_DEVELOPER},
    };
  }

  @Test(dataProvider = "deniedLookupRolebindingsForAllKnownClusters")
  public void test_deniedLookupRolebindingsForAllKnownClusters(
      String callingUser, String targetUser) throws Exception
  {
    // calling with no cluster type asks for rolebindings on all known clusters; looking up another user is forbidden
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingUser, callingUser);
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetUser), null).execute();
    Assert.assertEquals(response.code(), 403);
  }

  @DataProvider(parallel = true)
  public static Object[][] positiveRolebindingsForSpecificClusterType() {
    // Same layout as the all-cluster rows, but with a cluster type filter and only the scopes
    // expected to be returned. USER_INVESTING_DEVELOPER filtered by KSQL_CLUSTER expects only the
    // ksql scope, although it also has kafka1 bindings. With KAFKA_CLUSTER, only kafka1 is
    // expected and none of its sub-scopes.
    Object[][] selfCalls = {
        // rolebindings for self
        new Object[]{USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER, KSQL_CLUSTER,
            ImmutableSet.of(EXTERNAL_KSQL_CLUSTER_SCOPE)},
        new Object[]{USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER, CONNECT_CLUSTER,
            ImmutableSet.of(EXTERNAL_CONNECT_CLUSTER_SCOPE)},
        new Object[]{USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER, SCHEMA_REGISTRY_CLUSTER,
            ImmutableSet.of(EXTERNAL_SR_CLUSTER_SCOPE)},
        new Object[]{USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER, KAFKA_CLUSTER,
            ImmutableSet.of(EXTERNAL_KAFKA_CLUSTER_SCOPE)},
        // user without any rolebindings

        new Object[]{USER_NO_ROLE, USER_NO_ROLE, KAFKA_CLUSTER, emptySet()},
    };

    // Same superuser duplication as in allowedLookupRolebindingsForAllKnownClusters: 5 rows become
    // 15.
    List<Object[]> testData = Arrays.stream(selfCalls).collect(Collectors.toList());
    for (Object[] template : selfCalls) {
      for (String uberAdmin : new String[] {BROKER_USER, USER_MDS_ADMINISTRATOR}) {
        Object[] suCopy = Arrays.copyOf(template, template.length);
        suCopy[0] = uberAdmin;
        testData.add(suCopy);
      }
    }

    return testData.toArray(new Object[0][]);
  }

  @Test(dataProvider = "positiveRolebindingsForSpecificClusterType")
  public void test_rolebindingsForSpecificClusterType(
      String callingPrincipal, String targetPrincipal, ClusterType clusterType, Set<Scope> expectedScopes) throws Exception {
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingPrincipal, callingPrincipal);
    // Passes the cluster type instead of null to narrow the result to scopes of that type.
    Response<List<ScopeRoleBindingMapping>> response = selfRbacRestApi.rolebindingsForKnownClusters(userPrincipalName(targetPrincipal), clusterType).execute();
    Assert.assertEquals(response.code(), 200);
    List<ScopeRoleBindingMapping> results = response.body();
    Assert.assertEquals(results.size(), expectedScopes.size());

    // Only the returned scopes are checked here; the principals inside each scope are not
    // compared.
    for (ScopeRoleBindingMapping scopeRoleBindingMapping : results) {
      Scope scope = scopeRoleBindingMapping.scope().scope();
      Assert.assertTrue(expectedScopes.contains(scope), String.format("Returned %s scope not expected for '%s' principal", scope, callingPrincipal));
    }
  }

  // (callingPrincipal, targetPrincipal, targetScope, expectedScope, usersOnTargetScope)
  @DataProvider(parallel = true)
  public static Object[][] allowedRolebindingsForFullyQualifiedCluster() {
    // When the target has no bindings in the requested scope, the call is still expected to
    // succeed, with an empty built Scope and no principals. This covers BROKER_USER and
    // USER_MDS_ADMINISTRATOR looking at themselves, and superuser lookups on
    // NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE. In the sec_admin row, the result is
    // User:administrator only, because that user is not a member of GROUP_ADMINS.
    return new Object[][]{
        // rolebindings for self, one per cluster type
        new Object[]{USER_INVESTING_DEVELOPER, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE, EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        new Object[]{USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE, EXTERNAL_CONNECT_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_PAYROLL_DEVS))},
        // schema registry as well
        new Object[]{USER_SPECIAL_DEVELOPER, USER_SPECIAL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER))},
        // kafka should work as well
        new Object[]{USER_INVESTING_SPECIAL_DEVELOPER, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_KAFKA_CLUSTER_SCOPE, EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_INVESTING_DEVS), userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},

        // sec_admin
        new Object[]{USER_SECURITY_ADMIN, USER_SECURITY_ADMIN, EXTERNAL_KAFKA_CLUSTER_SCOPE, EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_SECURITY_ADMIN))},

        // users without rolebindings on the requested cluster get an empty scope and no rolebindings
        new Object[]{USER_NO_ROLE, USER_NO_ROLE, EXTERNAL_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},
        new Object[]{BROKER_USER, BROKER_USER, EXTERNAL_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},
        new Object[]{USER_MDS_ADMINISTRATOR, USER_MDS_ADMINISTRATOR, EXTERNAL_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},

        // superuser looking up other users
        new Object[]{BROKER_USER, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE, EXTERNAL_KSQL_CLUSTER_SCOPE, mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        // sec_admin looking up administrator
        new Object[]{USER_SECURITY_ADMIN, USER_ADMINISTRATOR, EXTERNAL_KAFKA_CLUSTER_SCOPE, EXTERNAL_KAFKA_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_ADMINISTRATOR))},
        new Object[]{BROKER_USER, USER_NO_ROLE, EXTERNAL_KSQL_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},
        new Object[]{BROKER_USER, USER_NO_ROLE, NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},
        new Object[]{BROKER_USER, USER_INVESTING_DEVELOPER, NO_ROLE_BUT_EXISTING_KAFKA_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},

        // schemaRegAdmin applied
        new Object[]{USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, EXTERNAL_SR_CLUSTER_SCOPE, mkSet(userPrincipalName(USER_INVESTING_SPECIAL_DEVELOPER))},
        // target has no rolebindings on the schema registry cluster
        new Object[]{USER_SR_ADMINISTRATOR, USER_PAYROLL_DEVELOPER, EXTERNAL_SR_CLUSTER_SCOPE, new Scope.Builder().build(), emptySet()},

    };
  }

  @Test(dataProvider = "allowedRolebindingsForFullyQualifiedCluster")
  public void test_allowedRolebindingsForFullyQualifiedCluster(
      String callingPrincipal,
      String targetPrincipal,
      Scope targetScope,
      Scope expectedScope,
      Set<String> expectedPrincipals) throws Exception
  {
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingPrincipal, callingPrincipal);
    // Queries one fully qualified scope for the target, returning a single mapping rather than a
    // list.
    Response<ScopeRoleBindingMapping> response = selfRbacRestApi.rolebindingsForPrincipalInScope(userPrincipalName(targetPrincipal), new MdsScope(targetScope)).execute();
    Assert.assertEquals(response.code(), 200);
    ScopeRoleBindingMapping result = response.body();
    // Compares the scope the server echoes back, which is the empty Scope in the rows where the
    // target has nothing there.
    Assert.assertEquals(result.scope().scope(), expectedScope);

    Set<String> actualUsers = result.rolebindings().keySet();
    Assert.assertEquals(actualUsers, expectedPrincipals);
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedChecksRolebindingsForFullyQualifiedCluster() {
    // Rows are (caller, target, scope) expected to return 403. The USER_MDS_ADMINISTRATOR row is
    // refused on the ksql scope, even though the all-cluster lookups above expect the same caller
    // to get that scope back.
    return new Object[][]{
        // all of these 403

        // no role in any cluster
        new Object[]{USER_NO_ROLE, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE},
        // no rolebindings on the cluster
        new Object[]{USER_INVESTING_DEVELOPER, USER_PAYROLL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE},

        // mds admin on a ksql cluster
        new Object[]{USER_MDS_ADMINISTRATOR, USER_INVESTING_DEVELOPER, EXTERNAL_KSQL_CLUSTER_SCOPE},

        // schemaRegAdmin on a connect cluster
        new Object[]{USER_SR_ADMINISTRATOR, USER_INVESTING_SPECIAL_DEVELOPER, EXTERNAL_CONNECT_CLUSTER_SCOPE},

    };
  }

  @Test(dataProvider = "deniedChecksRolebindingsForFullyQualifiedCluster")
  public void test_deniedChecksRolebindingsForFullyQualifiedCluster(
      String callingPrincipal,
      String targetPrincipal,
      Scope targetScope) throws Exception
  {
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingPrincipal, callingPrincipal);
    Response<ScopeRoleBindingMapping> response = selfRbacRestApi.rolebindingsForPrincipalInScope(userPrincipalName(targetPrincipal), new MdsScope(targetScope)).execute();
    Assert.assertEquals(response.code(), 403);
  }

  // Same rows as test_getResourcesForPrincipal, but each user asks about itself; a 200 shows that
  // self-lookups need no admin role. The cross-checks still go through the administrator client.
  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForSelf(String principal, Set<String> principalsWithResources, Integer expectedLeafs) throws Exception {
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, principal, principal);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response =
        selfRbacRestApi.getResourcesForPrincipal(userPrincipalName(principal), new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(200, response.code());

    Map<String, Map<String, List<ResourcePattern>>> results = response.body();
    Assert.assertEquals(results.keySet(), principalsWithResources);

    // sanity check - all the roles, and the rolebindings, that the principal has make up the exact top-level response that was received
    for (String principalWithResources : results.keySet()) {
      List<String> roleNames = userAdminRbacRestApi.getRoleNamesForPrincipal(principalWithResources, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE))
          .execute().body();

      for (String roleName : roleNames) {
        List<ResourcePattern> bindings = userAdminRbacRestApi.getRoleResourcesForPrincipal(principalWithResources, roleName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE))
            .execute().body();
        Assert.assertEquals(results.get(principalWithResources).get(roleName), bindings);
      }
    }

    // Same leaf count as in test_getResourcesForPrincipal, summed over principals and roles.
    long acutalLeafs = results.values().stream().mapToInt(m -> m.values().stream().mapToInt(List::size).sum()).sum();
    Assert.assertEquals(acutalLeafs,(long) expectedLeafs);
  }

  @Test(dataProvider = "resourcesForPrincipal")
  public void test_getResourcesForOthersBlocked(String principal, Set<String> principalsWithResources, Integer leaves) throws Exception {
    // USER_PAYROLL_DEVELOPER is not any of the provider's principals, so every row is a lookup of
    // another user and is expected to return 403.
    V1RbacRestApi blockedRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi
        .getResourcesForPrincipal(userPrincipalName(principal), new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 403);
  }

  @Test()
  public void test_getResourcesForGroupBlocked() throws Exception {
    // Even a group the caller belongs to (GROUP_PAYROLL_DEVS) is expected to return 403 for this
    // caller.
    V1RbacRestApi blockedRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_PAYROLL_DEVELOPER, USER_PAYROLL_DEVELOPER);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = blockedRbacRestApi
        .getResourcesForPrincipal(groupPrincipalName(GROUP_PAYROLL_DEVS), new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 403);
  }

  @Test()
  public void test_getResourcesForGroupAllowedForAdmin() throws Exception {
    // With UserAdmin on kafka1, the administrator may read a group's resources. The result holds
    // only the kafka1 "payroll-" prefix, because the group's Connector binding is on the connect
    // scope.
    V1RbacRestApi adminRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    String group = groupPrincipalName(GROUP_PAYROLL_DEVS);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = adminRbacRestApi
        .getResourcesForPrincipal(group, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 200);
    Assert.assertEquals(response.body(),
        ImmutableMap.of(group,
            ImmutableMap.of("DeveloperRead", ImmutableList.of(new ResourcePattern("Topic", "payroll-", PREFIXED)))));
  }

  @DataProvider(parallel = true)
  public static Object[][] adversarialNames() {
    // Each row runs in parallel and adds a binding for a different name, so rows do not see each
    // other's bindings.
    return new Object[][]{
        new Object[]{PARTIAL_JSON_L_CURLY_BRACKET},
        new Object[]{PARTIAL_JSON_L_SQ_BRACKET},
        new Object[]{PARTIAL_JSON_QUOTE},
    };
  }

  // names containing JSON syntax characters must come back unchanged
  @Test(dataProvider = "adversarialNames")
  public void test_FieldsEscaped(String name) throws Exception {
    // Assigns the binding directly through rbacClusters, for a user that was never created in
    // LDAP; the lookup below names the principal by string and needs no login as it.
    rbacClusters.assignRole("User", name, "ResourceOwner", EXTERNAL_KAFKA_CLUSTER_SCOPE, Collections.singleton(new ResourcePattern("Topic", name, LITERAL)));

    V1RbacRestApi adminRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER_ADMINISTRATOR, USER_ADMINISTRATOR);
    String user = userPrincipalName(name);
    Response<Map<String, Map<String, List<ResourcePattern>>>> response = adminRbacRestApi
        .getResourcesForPrincipal(user, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 200);
    // Exact equality of the whole body shows that the name came back unchanged, both as the
    // principal key and inside the pattern.
    Assert.assertEquals(response.body(),
        ImmutableMap.of(user,
            ImmutableMap.of("ResourceOwner", ImmutableList.of(new ResourcePattern("Topic", name, LITERAL)))));
  }

  @DataProvider(parallel = true)
  public static Object[][] allowedTopicLookups() {
    // Rows are (caller, role, topic, expected principals) for callers who are not admins but own
    // the topic being asked about: the "investing-" prefix for USER_INVESTING_RESOURCE_OWNER and
    // the "billing-" prefix for USER_BILLING_RESOURCE_OWNER.
    return new Object[][]{
        new Object[]{USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-stocks", mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS) )},
        new Object[]{USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing-", mkSet(groupPrincipalName(GROUP_INVESTING_DEVS))},
        new Object[]{USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "billing-paid", mkSet(userPrincipalName(USER_ADMINISTRATOR), groupPrincipalName(GROUP_ADMINS), userPrincipalName(USER_BILLING_RESOURCE_OWNER))},
        new Object[]{USER_BILLING_RESOURCE_OWNER, "DeveloperRead", "billing-paid", mkSet()},

        // resource owner through group membership
        new Object[]{USER_ADMINISTRATOR_IN_GROUP, "DeveloperRead", "investing-stocks", mkSet(userPrincipalName(USER_SPECIAL_DEVELOPER), groupPrincipalName(GROUP_INVESTING_DEVS) )},
    };
  }

  @Test(dataProvider = "allowedTopicLookups")
  public void test_allowedTopicLookups(String callingUser, String roleName, String topicName, Set<String> expected) throws Exception {
    // Runs as the owner; the results match the administrator's results for the same topics in
    // topicLookups.
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingUser, callingUser);
    verifyLookupReturnedPrincipalNames(
        selfRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)),
        expected
    );
  }

  @DataProvider(parallel = true)
  public static Object[][] deniedTopicLookups() {
    // Rows are (caller, role, topic) where the caller owns no pattern covering the topic.
    // "billing-" is outside the "investing-" prefix, "investing" is shorter than that prefix, and
    // USER_SPECIAL_DEVELOPER's DeveloperRead on "billing-invoices" does not make it an owner.
    return new Object[][]{
        // asking about resources the caller does not own

        new Object[]{USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-paid"},
        new Object[]{USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "billing-"},

        // not covered by the caller's prefix
        new Object[]{USER_INVESTING_RESOURCE_OWNER, "DeveloperRead", "investing"},
        new Object[]{USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-"},
        new Object[]{USER_BILLING_RESOURCE_OWNER, "ResourceOwner", "investing-stocks"},
        // a developer role on the topic is not enough for lookups
        new Object[]{USER_SPECIAL_DEVELOPER, "ResourceOwner", "billing-invoices"},

        new Object[]{USER_SPECIAL_DEVELOPER, "DeveloperRead", "billing-invoices"},

    };
  }

  @Test(dataProvider = "deniedTopicLookups")
  public void test_deniedTopicLookups(String callingUser, String roleName, String topicName) throws Exception {
    V1RbacRestApi selfRbacRestApi = V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, callingUser, callingUser);
  // The body is not read; only the expected 403 is checked.
  Response<List<String>> response = selfRbacRestApi.getPrincipalsWithRoleOnResource(roleName, "Topic", topicName, new MdsScope(EXTERNAL_KAFKA_CLUSTER_SCOPE)).execute();
    Assert.assertEquals(response.code(), 403);
  }
}
