/*
 * Builds, once per test class, a fixed tree of cloud role bindings over two organizations, and
 * gives subclasses those bindings, lists of the ones expected at each scope, and helpers that
 * check the API against them. setupRoleBindings creates the users and one REST client per user. It
 * then creates every binding through bind, which returns the server's copy with its id. Last, it
 * filters the org-1 bindings into lists by CRN. Subclasses call the API with retrofitClients and
 * compare results with checkListResponse. principalHasRole and resultCodeForDelete look bindings
 * up through suCloudClient first.
 */
package cloud.meldenia;

import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/** Two organizations of role bindings, made by the flow service admin, and one client per user. */
public abstract class V2CloudRbacRoleBindingTestBase extends ParityTestBase {
  /**
   * Static, so each value is computed once when the class loads and is shared by every subclass.
   * The environment and cluster ids further down are instance fields and get fresh values for each
   * test instance.
   */
  protected static final String ORG_ID = TestIndependenceUtil.uniquify("org");
  protected static final String ORG_2_ID = TestIndependenceUtil.uniquify("org");

  protected static final String ORG_ADMIN = TestIndependenceUtil.uniquify("org-admin");
  protected static final String ORG_2_ADMIN = TestIndependenceUtil.uniquify("org2-admin");
  protected static final String ORG_2_ENV_ADMIN = TestIndependenceUtil.uniquify("org2-env-admin");
  protected static final String REDUNDANT_ADMIN = TestIndependenceUtil.uniquify("redundant-admin");
  protected static final String MULTI_ADMIN = TestIndependenceUtil.uniquify("multi-admin");
  protected static final String ENV_ADMIN = TestIndependenceUtil.uniquify("env-admin");
  protected static final String ENV_2_ADMIN = TestIndependenceUtil.uniquify("env2-admin");
  protected static final String C_C_ADMIN = TestIndependenceUtil.uniquify("cc-admin");
  protected static final String CLUSTER_OWNER = TestIndependenceUtil.uniquify("cluster-owner");
  protected static final String TOPIC_OWNER = TestIndependenceUtil.uniquify("topic-owner");
  protected static final String TOPIC_OWNER_2 = TestIndependenceUtil.uniquify("topic-owner2");
  protected static final String TOPIC_WILDCARD_OWNER =
      TestIndependenceUtil.uniquify("topic-wildcard-owner");
  protected static final String TOPIC_PREFIX_OWNER =
      TestIndependenceUtil.uniquify("topic-prefix-owner");
  protected static final String GROUP_OWNER = TestIndependenceUtil.uniquify("group-owner");
  protected static final String GROUP_WILDCARD_OWNER =
      TestIndependenceUtil.uniquify("group-wildcard-owner");
  protected static final String GROUP_PREFIX_OWNER =
      TestIndependenceUtil.uniquify("group-prefix-owner");
  protected static final String DEVELOPER = TestIndependenceUtil.uniquify("developer");
  protected static final String CLUSTER_3_TOPIC_OWNER =
      TestIndependenceUtil.uniquify("cluster3-topic-owner");

  /**
   * TOPIC is "topic-1", so it falls under the "topic-*" prefix binding. OTHER_TOPIC,
   * "other-topic", starts with neither "topic-" nor "another-". GROUP is likewise "group-1" under
   * "group-*".
   */
  protected static final String TOPIC_PREFIX = "topic-";
  protected static final String TOPIC = TOPIC_PREFIX + "1";
  protected static final String OTHER_TOPIC = "other-topic";
  protected static final String OTHER_TOPIC_PREFIX = "another-";
  protected static final String GROUP_PREFIX = "group-";
  protected static final String GROUP = GROUP_PREFIX + "1";

  protected final String env1 = TestIndependenceUtil.uniquify("env");
  protected final String env2 = TestIndependenceUtil.uniquify("env");
  protected final String org2Env = TestIndependenceUtil.uniquify("env");
  protected final String cc1 = TestIndependenceUtil.uniquify("lkc");
  protected final String cc2 = TestIndependenceUtil.uniquify("lkc");
  protected final String cc3 = TestIndependenceUtil.uniquify("lkc");

  /**
   * CRNs are built by appending "/kind=id" segments to their parent. For example, topicCrn is
   * orgCrn + "/environment=" + env1 + "/cloud-cluster=" + cc1 + "/kafka=" + cc1 +
   * "/topic=topic-1". The prefix filter in org1BindingsAtOrBelow depends on this nesting.
   */
  protected final String orgCrn = "crn://confluent.cloud/organization=" + ORG_ID;
  protected final String envCrn = orgCrn + "/environment=" + env1;
  protected final String env2Crn = orgCrn + "/environment=" + env2;
  protected final String clusterCrn = envCrn + "/cloud-cluster=" + cc1;
  protected final String envCluster2Crn = envCrn + "/cloud-cluster=" + cc2;
  /**
   * This cluster-3 topic sits under envCrn but not under clusterCrn, because cc3 differs from cc1.
   * It therefore appears in org1RolebindingsEnvAndBelow but not in org1RolebindingsCCAndBelow.
   */
  protected final String envCluster3TopicCrn =
      envCrn + "/cloud-cluster=" + cc3 + "/kafka=" + cc3 + "/topic=" + TOPIC;
  protected final String kafkaCrn = clusterCrn + "/kafka=" + cc1;
  protected final String topicCrn = kafkaCrn + "/topic=" + TOPIC;
  /**
   * The "*" is part of the CRN text. The wildcard and prefix patterns are stored as separate
   * bindings and are matched here only by exact string equality.
   */
  protected final String topicWildcardCrn = kafkaCrn + "/topic=*";
  protected final String topicPrefixCrn = kafkaCrn + "/topic=" + TOPIC_PREFIX + "*";
  protected final String groupCrn = kafkaCrn + "/group=" + GROUP;
  protected final String groupWildcardCrn = kafkaCrn + "/group=*";
  protected final String groupPrefixCrn = kafkaCrn + "/group=" + GROUP_PREFIX + "*";
  protected final String org2Crn = "crn://confluent.cloud/organization=" + ORG_2_ID;
  protected final String org2EnvCrn = org2Crn + "/environment=" + org2Env;

  /**
   * Each field holds the binding as the server returned it from create, including its
   * server-assigned id. The fields stay null until setupRoleBindings has run.
   */
  protected V2RoleBinding orgAdminOrgAdminRb;
  protected V2RoleBinding orgAdminMetricsViewerRb;
  protected V2RoleBinding redundantAdminOrgAdminRb;
  protected V2RoleBinding redundantAdminEnvAdminRb;
  protected V2RoleBinding redundantAdminCCAdminRb;
  protected V2RoleBinding envAdminEnvAdminRb;
  protected V2RoleBinding envAdminMetricsViewerRb;
  protected V2RoleBinding env2AdminEnvAdminRb;
  protected V2RoleBinding multiAdminEnvAdminRb;
  protected V2RoleBinding multiAdminCCAdminRb;
  protected V2RoleBinding ccAdminCCAdminRb;
  protected V2RoleBinding ccAdminMetricsViewerRb;
  protected V2RoleBinding clusterOwnerResourceOwnerRb;
  protected V2RoleBinding topicOwnerResourceOwnerRb;
  protected V2RoleBinding topicWildcardOwnerResourceOwnerRb;
  protected V2RoleBinding topicPrefixOwnerResourceOwnerRb;
  protected V2RoleBinding topicOwner2ResourceOwnerRb;
  protected V2RoleBinding topicOwner2ResourceOwnerOtherTopicRb;
  protected V2RoleBinding topicOwner2TopicPrefixRb;
  protected V2RoleBinding topicOwner2OtherTopicPrefixRb;
  protected V2RoleBinding groupOwnerResourceOwnerRb;
  protected V2RoleBinding groupWildcardOwnerResourceOwnerRb;
  protected V2RoleBinding groupPrefixOwnerResourceOwnerRb;
  protected V2RoleBinding developerDeveloperReadRb;
  protected V2RoleBinding developerDeveloperWriteRb;
  protected V2RoleBinding developerDeveloperManageRb;
  protected V2RoleBinding cluster3TopicOwnerResourceOwnerRb;
  /**
   * These two org-2 bindings are kept out of org1Rolebindings, so no org-1 list below contains
   * them.
   */
  protected V2RoleBinding org2AdminOrgAdminRb;
  protected V2RoleBinding org2EnvAdminEnvAdminRb;

  /**
   * Every one of the 27 bindings created in organization 1. The scope lists that follow are
   * filtered from it, so a binding left out here is missing from all of them.
   */
  protected List<V2RoleBinding> org1Rolebindings;
  protected List<V2RoleBinding> expectedOrgBindings;
  protected List<V2RoleBinding> org1RolebindingsEnvAndBelow;
  protected List<V2RoleBinding> org1RolebindingsEnv2AndBelow;
  protected List<V2RoleBinding> org1RolebindingsCCAndBelow;
  protected List<V2RoleBinding> clusterBinding;
  protected List<V2RoleBinding> topicBindings;
  protected List<V2RoleBinding> topicWildcardBindings;
  protected List<V2RoleBinding> topicPrefixBindings;
  protected List<V2RoleBinding> groupBindings;
  protected List<V2RoleBinding> groupWildcardBindings;
  protected List<V2RoleBinding> groupPrefixBindings;
  protected List<V2RoleBinding> developerBindings;
  protected List<V2RoleBinding> cluster3TopicBinding;

  /**
   * Keyed by the plain user name. Only the 17 users in setupRoleBindings' users list get a client,
   * so TOPIC_OWNER_2 exists in LDAP but has none.
   */
  protected final Map<String, V2CloudRbacRoleBindingRestApi> retrofitClients = new HashMap<>();
  protected V2CloudRbacRoleBindingRestApi orgAdminClient;

  @BeforeClass
  public void setupRoleBindings() throws IOException {
    // TOPIC_OWNER_2 is added only to the LDAP list, so that user can hold bindings but never makes
    // calls through retrofitClients.
    List<String> users = List.of(ORG_ADMIN, ORG_2_ADMIN, ORG_2_ENV_ADMIN, REDUNDANT_ADMIN,
        MULTI_ADMIN, ENV_ADMIN, ENV_2_ADMIN, C_C_ADMIN, CLUSTER_OWNER, TOPIC_OWNER,
        TOPIC_WILDCARD_OWNER, TOPIC_PREFIX_OWNER, GROUP_OWNER, GROUP_WILDCARD_OWNER,
        GROUP_PREFIX_OWNER, DEVELOPER, CLUSTER_3_TOPIC_OWNER);
    List<String> ldapUsers = new ArrayList<>(users);
    ldapUsers.add(TOPIC_OWNER_2);
    ldapCrud.createUsers(ldapUsers);
    // Each client is built for its own user, so a call through it is made as that user against the
    // port stored in actualMdsPort.
    users.forEach(user -> retrofitClients.put(user, V2CloudRbacRoleBindingRestRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user)));
    orgAdminClient = retrofitClients.get(ORG_ADMIN);
    // The create steps must come before collectBindingLists. List.of throws NullPointerException
    // on any field that is still null.
    createOrg2Bindings();
    createOrgEnvAndClusterBindings();
    createResourceBindings();
    collectBindingLists();
  }

  private void createOrg2Bindings() throws IOException {
    org2AdminOrgAdminRb = bind(ORG_2_ADMIN, "OrganizationAdmin", org2Crn);
    org2EnvAdminEnvAdminRb = bind(ORG_2_ENV_ADMIN, "EnvironmentAdmin", org2EnvCrn);
  }

  private void createOrgEnvAndClusterBindings() throws IOException {
    orgAdminOrgAdminRb = bind(ORG_ADMIN, "OrganizationAdmin", orgCrn);
    orgAdminMetricsViewerRb = bind(ORG_ADMIN, "MetricsViewer", orgCrn);
    redundantAdminOrgAdminRb = bind(REDUNDANT_ADMIN, "OrganizationAdmin", orgCrn);
    redundantAdminEnvAdminRb = bind(REDUNDANT_ADMIN, "EnvironmentAdmin", envCrn);
    redundantAdminCCAdminRb = bind(REDUNDANT_ADMIN, "CloudClusterAdmin", clusterCrn);
    envAdminEnvAdminRb = bind(ENV_ADMIN, "EnvironmentAdmin", envCrn);
    envAdminMetricsViewerRb = bind(ENV_ADMIN, "MetricsViewer", envCrn);
    env2AdminEnvAdminRb = bind(ENV_2_ADMIN, "EnvironmentAdmin", env2Crn);
    multiAdminEnvAdminRb = bind(MULTI_ADMIN, "EnvironmentAdmin", envCrn);
    multiAdminCCAdminRb = bind(MULTI_ADMIN, "CloudClusterAdmin", clusterCrn);
    ccAdminCCAdminRb = bind(C_C_ADMIN, "CloudClusterAdmin", clusterCrn);
    ccAdminMetricsViewerRb = bind(C_C_ADMIN, "MetricsViewer", clusterCrn);
  }

  private void createResourceBindings() throws IOException {
    clusterOwnerResourceOwnerRb = bind(CLUSTER_OWNER, "ResourceOwner", kafkaCrn);
    topicOwnerResourceOwnerRb = bind(TOPIC_OWNER, "ResourceOwner", topicCrn);
    topicWildcardOwnerResourceOwnerRb =
        bind(TOPIC_WILDCARD_OWNER, "ResourceOwner", topicWildcardCrn);
    topicPrefixOwnerResourceOwnerRb = bind(TOPIC_PREFIX_OWNER, "ResourceOwner", topicPrefixCrn);
    topicOwner2ResourceOwnerRb = bind(TOPIC_OWNER_2, "ResourceOwner", topicCrn);
    topicOwner2ResourceOwnerOtherTopicRb =
        bind(TOPIC_OWNER_2, "ResourceOwner", kafkaCrn + "/topic=" + OTHER_TOPIC);
    topicOwner2TopicPrefixRb = bind(TOPIC_OWNER_2, "ResourceOwner", topicPrefixCrn);
    topicOwner2OtherTopicPrefixRb =
        bind(TOPIC_OWNER_2, "ResourceOwner", kafkaCrn + "/topic=" + OTHER_TOPIC_PREFIX + "*");
    groupOwnerResourceOwnerRb = bind(GROUP_OWNER, "ResourceOwner", groupCrn);
    groupWildcardOwnerResourceOwnerRb =
        bind(GROUP_WILDCARD_OWNER, "ResourceOwner", groupWildcardCrn);
    groupPrefixOwnerResourceOwnerRb = bind(GROUP_PREFIX_OWNER, "ResourceOwner", groupPrefixCrn);
    developerDeveloperReadRb = bind(DEVELOPER, "DeveloperRead", topicCrn);
    developerDeveloperWriteRb = bind(DEVELOPER, "DeveloperWrite", topicCrn);
    developerDeveloperManageRb = bind(DEVELOPER, "DeveloperManage", topicCrn);
    cluster3TopicOwnerResourceOwnerRb =
        bind(CLUSTER_3_TOPIC_OWNER, "ResourceOwner", envCluster3TopicCrn);
  }

  private void collectBindingLists() {
    // Lists the org-1 binding fields directly. A new org-1 binding must be added here, or the
    // scope lists will not expect it.
    org1Rolebindings = List.of(orgAdminOrgAdminRb, orgAdminMetricsViewerRb,
        redundantAdminOrgAdminRb, redundantAdminEnvAdminRb, redundantAdminCCAdminRb,
        envAdminEnvAdminRb, envAdminMetricsViewerRb, env2AdminEnvAdminRb, multiAdminEnvAdminRb,
        multiAdminCCAdminRb, ccAdminCCAdminRb, ccAdminMetricsViewerRb, clusterOwnerResourceOwnerRb,
        topicOwnerResourceOwnerRb, topicWildcardOwnerResourceOwnerRb,
        topicPrefixOwnerResourceOwnerRb, topicOwner2ResourceOwnerRb,
        topicOwner2ResourceOwnerOtherTopicRb, topicOwner2TopicPrefixRb,
        topicOwner2OtherTopicPrefixRb, groupOwnerResourceOwnerRb,
        groupWildcardOwnerResourceOwnerRb, groupPrefixOwnerResourceOwnerRb,
        developerDeveloperReadRb, developerDeveloperWriteRb, developerDeveloperManageRb,
        cluster3TopicOwnerResourceOwnerRb);
    // An exact CRN match keeps only bindings placed on the organization itself: orgAdmin's two and
    // redundantAdmin's OrganizationAdmin, three in all.
    expectedOrgBindings = org1BindingsAt(orgCrn);
    // The environment list holds envCrn's own bindings plus everything beneath it, including
    // cluster 3's topic. env2Crn's single binding stays out, because it does not start with envCrn
    // + "/".
    org1RolebindingsEnvAndBelow = org1BindingsAtOrBelow(envCrn);
    org1RolebindingsEnv2AndBelow = org1BindingsAtOrBelow(env2Crn);
    org1RolebindingsCCAndBelow = org1BindingsAtOrBelow(clusterCrn);
    clusterBinding = org1BindingsAt(kafkaCrn);
    // Exactly five bindings sit on topicCrn: TOPIC_OWNER's, TOPIC_OWNER_2's, and DEVELOPER's Read,
    // Write and Manage.
    topicBindings = org1BindingsAt(topicCrn);
    topicWildcardBindings = org1BindingsAt(topicWildcardCrn);
    // Two bindings use "topic-*": TOPIC_PREFIX_OWNER's and TOPIC_OWNER_2's. The "another-*"
    // binding has a different CRN and is not included.
    topicPrefixBindings = org1BindingsAt(topicPrefixCrn);
    groupBindings = org1BindingsAt(groupCrn);
    groupWildcardBindings = org1BindingsAt(groupWildcardCrn);
    groupPrefixBindings = org1BindingsAt(groupPrefixCrn);
    developerBindings =
        List.of(developerDeveloperReadRb, developerDeveloperWriteRb, developerDeveloperManageRb);
    cluster3TopicBinding = org1BindingsAt(envCluster3TopicCrn);
  }

  /** Creates the binding as the flow service admin and answers it with the id the server gave. */
  private V2RoleBinding bind(String user, String roleName, String crn) throws IOException {
    // The binding carries the principal string built by RoleCrudUtil, not the bare user name.
    // Lookups by principal in resultCodeForDelete must pass that same form.
    String principal = RoleCrudUtil.kafkaPrincipalString(user);
    // The id is passed as null so the server assigns one. The returned body, not this local
    // object, is what carries the id.
    V2RoleBinding binding = new V2RoleBinding(null, principal, roleName, crn);
    Response<V2SingleRoleBindingResponse> response =
        suCloudClient.createRoleBinding(binding).execute();
    // Any status other than 200 fails setup right away. The message names the role, principal, CRN
    // and server error text.
    Assert.assertEquals(response.code(), 200,
        "Creating " + roleName + " for " + principal + " at " + crn + ": " + errorText(response));
    return response.body().getV2RoleBinding();
  }

  private List<V2RoleBinding> org1BindingsAt(String crn) {
    // The filter compares the CRN pattern the server returned with the string built here. A
    // binding counts only if the text is exactly equal.
    return org1Rolebindings.stream()
        .filter(binding -> binding.getCrnPattern().equals(crn))
        .collect(Collectors.toList());
  }

  private List<V2RoleBinding> org1BindingsAtOrBelow(String crn) {
    // The "/" appended to crn stops a sibling whose id merely begins with the same text from
    // matching. For example, "…environment=env-1" would otherwise match "…environment=env-10/…".
    return org1Rolebindings.stream()
        .filter(binding -> binding.getCrnPattern().equals(crn)
            || binding.getCrnPattern().startsWith(crn + "/"))
        .collect(Collectors.toList());
  }

  protected void checkListResponse(Response<V2ListRoleBindingResponse> response,
                                   Integer expectedCode, List<V2RoleBinding> expected,
                                   String apiVersion) throws IOException {
    // The status code is checked first. When a non-200 code is expected and received, the body is
    // not inspected at all.
    Assert.assertEquals(response.code(), expectedCode.intValue(), errorText(response));
    if (response.code() != 200) {
      return;
    }
    V2ListRoleBindingResponse body = response.body();
    Assert.assertEquals(body.apiVersion, apiVersion);
    Assert.assertNotNull(body.data, "No data in the list response");
    // Comparing as sets ignores order. The size check that follows catches duplicates: a response
    // listing one expected binding twice gives equal sets but sizes 2 and 1.
    Assert.assertEquals(new HashSet<>(body.data), new HashSet<>(expected));
    Assert.assertEquals(body.data.size(), expected.size(), "Listed: " + body.data);
  }

  protected boolean principalHasRole(String principal, String roleName, String crn)
      throws Exception {
    // True when the listing by principal, role and CRN returns at least one binding. The listing
    // call itself must return 200.
    return !listAsSuperUser(principal, roleName, crn).isEmpty();
  }

  protected int resultCodeForDelete(String callingPrincipalKey, String principal, String roleName,
                                    String crn) throws Exception {
    // The listing result is filtered again for an exact match on principal, role and CRN pattern,
    // so anything else it returns is ignored. The first exact match is used, and an AssertionError
    // is raised if there is none.
    String id = listAsSuperUser(principal, roleName, crn).stream()
        .filter(binding -> principal.equals(binding.getPrincipal())
            && roleName.equals(binding.getRoleName()) && crn.equals(binding.getCrnPattern()))
        .findFirst()
        .orElseThrow(() -> new AssertionError("No " + roleName + " of " + principal + " at " + crn))
        .getId();
    // callingPrincipalKey must be a user name that has a client in retrofitClients. The call
    // returns the HTTP code of the delete made as that user.
    return retrofitClients.get(callingPrincipalKey).deleteRoleBindingById(id).execute().code();
  }

  private List<V2RoleBinding> listAsSuperUser(String principal, String roleName, String crn)
      throws IOException {
    Response<V2ListRoleBindingResponse> response =
        suCloudClient.listRoleBindings(principal, roleName, crn, null, null).execute();
    Assert.assertEquals(response.code(), 200, errorText(response));
    // A 200 response with no data is treated as an empty list.
    return response.body().data == null ? List.of() : response.body().data;
  }

  private static String errorText(Response<?> response) throws IOException {
    // Returns "" when there is no error body, so it can always be used as an assertion message.
    return response.errorBody() == null ? "" : response.errorBody().string();
  }
}
