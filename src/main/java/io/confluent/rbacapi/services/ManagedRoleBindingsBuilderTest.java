/*
 * Unit tests for ManagedRoleBindingsBuilder, which takes the role bindings an AuthCache returns
 * for a scope and produces a ManagedRoleBindings for a requesting principal and resource type. The
 * result is split into cluster-level bindings and resource-level bindings, each a map from
 * principal to a list of entries. AuthCache is a Mockito mock: setUp registers seven roles under a
 * root > organization > environment > cloud-cluster > cluster scope hierarchy, and each test stubs
 * rbacRoleBindings for an exact set of scopes. The assertions check which principals a requester
 * sees, how many entries each has, and the boolean flag carried by each entry.
 */
package io.confluent.rbacapi.services;

import static io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedClusterBinding;
import static io.confluent.rbacapi.entities.ManagedRoleBindings.ManagedResourceBinding;
import static org.apache.kafka.common.utils.Utils.mkSet;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static utils.RolesTestUtils.CLUSTER_ADMIN_ROLE;
import static utils.RolesTestUtils.DEVELOPER_READ_ROLE;
import static utils.RolesTestUtils.ENV_RESOURCE_OWNER_ROLE;
import static utils.RolesTestUtils.ORG_RESOURCE_OWNER_ROLE;
import static utils.RolesTestUtils.RESOURCE_OWNER_ROLE;
import static utils.RolesTestUtils.SECURITY_ADMIN_ROLE;
import static utils.RolesTestUtils.SYSTEM_ADMIN_ROLE;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ManagedRoleBindings;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import utils.MdsJsonUtil;

@RunWith(MockitoJUnitRunner.class)
public class ManagedRoleBindingsBuilderTest {

  /**
   * "User:u1" parses to a principal of type User named u1. USER_2 and USER_3 follow the same
   * pattern, and the tests use all three both as requesters and as binding holders.
   */
  private static final KafkaPrincipal USER_1 = SecurityUtils.parseKafkaPrincipal("User:u1");
  private static final KafkaPrincipal USER_2 = SecurityUtils.parseKafkaPrincipal("User:u2");
  private static final KafkaPrincipal USER_3 = SecurityUtils.parseKafkaPrincipal("User:u3");
  /**
   * A Kafka cluster scope for cluster k1. It is the only scope the first four tests stub, so each
   * build call there must query the cache with exactly the set {SCOPE}.
   */
  private static final Scope SCOPE = Scope.kafkaClusterScope("k1");
  private static final ResourceType TOPIC = new ResourceType("Topic");
  /**
   * A nested JSON scope hierarchy, root containing organization, then environment, then
   * cloud-cluster, then cluster. setUp hands it to RbacRoles together with the roles.
   */
  private static final String DEFAULT_BINDING_SCOPES =
      "{\"root\": {\"organization\": {\"environment\": { \"cloud-cluster\": { \"cluster\": {}}}}}}";

  /**
   * Rebuilt in setUp for each test with both mocks. Several tests ignore it and construct their
   * own builder from authCache alone.
   */
  private ManagedRoleBindingsBuilder managedRoleBindingsBuilder;

  @Mock
  private AuthCache authCache;

  /**
   * Handed only to the builder created in setUp. Its build is stubbed to return the
   * clusterPermissions mock.
   */
  @Mock
  private ClusterPermissionsBuilder clusterPermissionsBuilder;

  @Mock
  private ClusterPermissions clusterPermissions;

  /**
   * Runs before each test, after the runner has created the mocks, so the stubs below exist before
   * any build call.
   */
  @Before
  public void setUp() {
    managedRoleBindingsBuilder = new ManagedRoleBindingsBuilder(authCache, clusterPermissionsBuilder);
    // Only these seven role names are known to the builder. A binding naming any other role falls
    // into the case covered by testSkipRoleBindingsWithUnknownRoleNames.
    when(authCache.rbacRoles())
        .thenReturn(new RbacRoles(Arrays.asList(
            SYSTEM_ADMIN_ROLE,
            SECURITY_ADMIN_ROLE,
            CLUSTER_ADMIN_ROLE,
            RESOURCE_OWNER_ROLE,
            DEVELOPER_READ_ROLE,
            ORG_RESOURCE_OWNER_ROLE,
            ENV_RESOURCE_OWNER_ROLE
        ), bindingScopes(DEFAULT_BINDING_SCOPES)));
    // Five any() matchers make the stub apply whatever arguments the builder passes, so it always
    // receives the clusterPermissions mock.
    when(clusterPermissionsBuilder.build(any(), any(), any(), any(), any()))
        .thenReturn(clusterPermissions);
  }

  /**
   * With no bindings for the scope, both result maps are empty rather than null.
   */
  @Test
  public void testReturnEmptyManagedRoleBindingsWhenRoleBindingsForScopeDoNotExist() {
    when(authCache.rbacRoleBindings(mkSet(SCOPE))).thenReturn(Collections.emptySet());
    ManagedRoleBindings managedRoleBindings = managedRoleBindingsBuilder.build(SCOPE, USER_1, TOPIC);
    assertEquals(0, managedRoleBindings.getClusterRoleBindings().size());
    assertEquals(0, managedRoleBindings.getResourceRoleBindings().size());
    // times(1) requires exactly one cache lookup per build, keyed by the single-scope set.
    verify(authCache, times(1)).rbacRoleBindings(mkSet(SCOPE));
  }

  /**
   * A binding whose role is not registered in RbacRoles is dropped without an error. The result
   * stays empty even though USER_1 is both the requester and the holder of that binding.
   */
  @Test
  public void testSkipRoleBindingsWithUnknownRoleNames() {
    when(authCache.rbacRoleBindings(mkSet(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, "UnknownRole", SCOPE, Collections.emptySet())
        )
    );
    ManagedRoleBindings managedRoleBindings = managedRoleBindingsBuilder.build(SCOPE, USER_1, TOPIC);
    assertEquals(0, managedRoleBindings.getClusterRoleBindings().size());
    assertEquals(0, managedRoleBindings.getResourceRoleBindings().size());
    verify(authCache, times(1)).rbacRoleBindings(mkSet(SCOPE));
  }

  /**
   * Worked expectation with ResourceType.ALL: system admin u1 sees all three cluster bindings
   * flagged true, security admin u2 sees the same three flagged false, and cluster admin u3 sees
   * nothing.
   */
  @Test
  public void testRoleWithResourceTypeAllCanViewAndModifyClusterRoleBindings() {
    // Built without a ClusterPermissionsBuilder, so the stub from setUp plays no part here.
    ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(authCache);
    when(authCache.rbacRoleBindings(mkSet(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, SYSTEM_ADMIN_ROLE.name(), SCOPE, Collections.emptySet()),
            new RoleBinding(USER_2, SECURITY_ADMIN_ROLE.name(), SCOPE, Collections.emptySet()),
            new RoleBinding(USER_3, CLUSTER_ADMIN_ROLE.name(), SCOPE, Collections.emptySet())
        )
    );

    ManagedRoleBindings user1RoleBindings = processor.build(SCOPE, USER_1, ResourceType.ALL);
    ManagedRoleBindings user2RoleBindings = processor.build(SCOPE, USER_2, ResourceType.ALL);
    ManagedRoleBindings user3RoleBindings = processor.build(SCOPE, USER_3, ResourceType.ALL);

    // The map holds three principal keys and no resource entries. Each key has exactly one entry,
    // so contains() below checks the whole list.
    assertEquals(3, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_1).size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_2).size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_3).size());
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_1).contains(
        new ManagedClusterBinding(SYSTEM_ADMIN_ROLE.name(), true)
    ));
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_2).contains(
        new ManagedClusterBinding(SECURITY_ADMIN_ROLE.name(), true)
    ));
    assertEquals(true, user1RoleBindings.getClusterRoleBindings().get(USER_3).contains(
        new ManagedClusterBinding(CLUSTER_ADMIN_ROLE.name(), true)
    ));

    assertEquals(3, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_1).size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_2).size());
    assertEquals(1, user2RoleBindings.getClusterRoleBindings().get(USER_3).size());
    // Same bindings as u1 sees, but each entry now carries false, so the flag depends on the
    // requester's role.
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_1).contains(
        new ManagedClusterBinding(SYSTEM_ADMIN_ROLE.name(), false)
    ));
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_2).contains(
        new ManagedClusterBinding(SECURITY_ADMIN_ROLE.name(), false)
    ));
    assertEquals(true, user2RoleBindings.getClusterRoleBindings().get(USER_3).contains(
        new ManagedClusterBinding(CLUSTER_ADMIN_ROLE.name(), false)
    ));

    // u3 holds a cluster admin binding in this scope yet gets no entries, not even its own.
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user3RoleBindings.getResourceRoleBindings().size());
  }

  /**
   * u1 owns literal topic t1 and u2 has developer read on t1. The owner sees both bindings flagged
   * true, while the developer-read holder sees nothing.
   */
  @Test
  public void testResourceOwnerOnLiteralTopicCanViewRoleBindingsWithSameLiteralTopic() {
    ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(authCache);
    when(authCache.rbacRoleBindings(mkSet(SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, RESOURCE_OWNER_ROLE.name(), SCOPE, Collections.singleton(literal("Topic", "t1"))),
            new RoleBinding(USER_2, DEVELOPER_READ_ROLE.name(), SCOPE, Collections.singleton(literal("Topic", "t1")))
        )
    );

    ManagedRoleBindings user1RoleBindings = processor.build(SCOPE, USER_1, ResourceType.ALL);
    ManagedRoleBindings user2RoleBindings = processor.build(SCOPE, USER_2, ResourceType.ALL);

    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    // Two principal keys, each with a single entry, which is why get(0) below is enough to check
    // each list.
    assertEquals(2, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user1RoleBindings.getResourceRoleBindings().get(USER_1).size());
    assertEquals(
        new ManagedResourceBinding(RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true),
        user1RoleBindings.getResourceRoleBindings().get(USER_1).get(0)
    );
    assertEquals(1, user1RoleBindings.getResourceRoleBindings().get(USER_2).size());
    assertEquals(
        new ManagedResourceBinding(DEVELOPER_READ_ROLE.name(), literal("Topic", "t1"), true),
        user1RoleBindings.getResourceRoleBindings().get(USER_2).get(0)
    );

    // u2's own binding is not returned to it, so the resource map is empty.
    assertEquals(0, user2RoleBindings.getResourceRoleBindings().size());
  }

  /**
   * Security admins are placed at three levels: u1 at the organization, u2 at the environment, u3
   * at the cloud cluster. Each principal then builds at each level in turn.
   */
  @Test
  public void testHierarchicalScopeCluster() {
    // Each deeper scope repeats its parents' path entries, which places it below them in the
    // hierarchy.
    Scope ORG_SCOPE = new Scope.Builder("organization=org").build();
    Scope ENV_SCOPE = new Scope.Builder("organization=org", "environment=env1").build();
    Scope CLOUD_CLUSTER_SCOPE = new Scope.Builder("organization=org",
        "environment=env1", "cloud-cluster=cluster1").build();

    ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(authCache);

    // Each stub key is the requested scope plus its ancestors. A build at a scope only finds
    // bindings if the builder queries exactly that set; any other set hits no stub.
    when(authCache.rbacRoleBindings(mkSet(ORG_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, SECURITY_ADMIN_ROLE.name(),
                ORG_SCOPE, Collections.emptyList())
        )
    );
    when(authCache.rbacRoleBindings(mkSet(ORG_SCOPE, ENV_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, SECURITY_ADMIN_ROLE.name(),
                ORG_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_2, SECURITY_ADMIN_ROLE.name(),
                ENV_SCOPE, Collections.emptyList())
        )
    );
    when(authCache.rbacRoleBindings(mkSet(ORG_SCOPE,
        ENV_SCOPE, CLOUD_CLUSTER_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, SECURITY_ADMIN_ROLE.name(),
                ORG_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_2, SECURITY_ADMIN_ROLE.name(),
                ENV_SCOPE, Collections.emptyList()),
            new RoleBinding(USER_3, SECURITY_ADMIN_ROLE.name(),
                CLOUD_CLUSTER_SCOPE, Collections.emptyList())
        )
    );

    ManagedRoleBindings user1RoleBindings = processor.build(ORG_SCOPE, USER_1, ResourceType.ALL);
    ManagedRoleBindings user2RoleBindings = processor.build(ORG_SCOPE, USER_2, ResourceType.ALL);
    ManagedRoleBindings user3RoleBindings = processor.build(ORG_SCOPE, USER_3, ResourceType.ALL);
    // At the organization level only u1's binding is in scope, so u1 sees one principal with one
    // entry.
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(1, user1RoleBindings.getClusterRoleBindings().get(USER_1).size());
    // The flag is false even though a security admin is viewing its own binding.
    ManagedClusterBinding expectedRoleBinding = new ManagedClusterBinding(SECURITY_ADMIN_ROLE.name(),
        false);
    ManagedClusterBinding actualRoleBinding = user1RoleBindings.getClusterRoleBindings()
        .get(USER_1).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    // u2 and u3 hold bindings only at deeper scopes, so at the organization level they see
    // nothing.
    assertEquals(0, user2RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());

    // At the environment level, u1's organization binding and u2's environment binding are both
    // visible to u1 and u2. u3 still sees none.
    user1RoleBindings = processor.build(ENV_SCOPE, USER_1, ResourceType.ALL);
    user2RoleBindings = processor.build(ENV_SCOPE, USER_2, ResourceType.ALL);
    user3RoleBindings = processor.build(ENV_SCOPE, USER_3, ResourceType.ALL);
    assertEquals(2, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(2, user2RoleBindings.getClusterRoleBindings().size());
    expectedRoleBinding = new ManagedClusterBinding(SECURITY_ADMIN_ROLE.name(), false);
    actualRoleBinding = user2RoleBindings.getClusterRoleBindings().get(USER_1).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    actualRoleBinding = user2RoleBindings.getClusterRoleBindings().get(USER_2).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    assertEquals(0, user3RoleBindings.getClusterRoleBindings().size());

    // At the cloud-cluster level the lookup covers all three scopes, so every requester sees all
    // three principals.
    user1RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_1, ResourceType.ALL);
    user2RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_2, ResourceType.ALL);
    user3RoleBindings = processor.build(CLOUD_CLUSTER_SCOPE, USER_3, ResourceType.ALL);
    assertEquals(3, user1RoleBindings.getClusterRoleBindings().size());
    assertEquals(0, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user2RoleBindings.getClusterRoleBindings().size());
    expectedRoleBinding = new ManagedClusterBinding(SECURITY_ADMIN_ROLE.name(), false);
    actualRoleBinding = user2RoleBindings.getClusterRoleBindings().get(USER_1).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    actualRoleBinding = user2RoleBindings.getClusterRoleBindings().get(USER_2).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    actualRoleBinding = user2RoleBindings.getClusterRoleBindings().get(USER_3).get(0);
    assertEquals(expectedRoleBinding, actualRoleBinding);
    assertEquals(3, user3RoleBindings.getClusterRoleBindings().size());
  }

  /**
   * Resource bindings on topic t1 at three depths: an organization owner u1, an environment owner
   * u2, and a resource owner u3 on the Kafka cluster scope. Each principal builds at the
   * environment and at the cluster scope with the Topic type.
   */
  @Test
  public void testHierarchicalScopeResources() {
    Scope ORG_SCOPE = new Scope.Builder("organization=org").build();
    Scope ENV_SCOPE = new Scope.Builder("organization=org", "environment=env1").build();
    Scope CLOUD_CLUSTER_SCOPE = new Scope.Builder("organization=org",
        "environment=env1", "cloud-cluster=lkc-1").build();
    // Same path as CLOUD_CLUSTER_SCOPE plus a Kafka cluster id. That makes it a distinct, deeper
    // scope and gives the four-scope stub below its fourth member.
    Scope CLUSTER_SCOPE = new Scope.Builder("organization=org",
        "environment=env1", "cloud-cluster=lkc-1").withKafkaCluster("lkc-1").build();

    ManagedRoleBindingsBuilder processor = new ManagedRoleBindingsBuilder(authCache);

    // Only the two sets used by the builds are stubbed: environment with its ancestor, and the
    // full four-level chain.
    when(authCache.rbacRoleBindings(mkSet(ORG_SCOPE, ENV_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, ORG_RESOURCE_OWNER_ROLE.name(),
                ORG_SCOPE, Collections.singleton(literal("Topic", "t1"))),
            new RoleBinding(USER_2, ENV_RESOURCE_OWNER_ROLE.name(),
                ENV_SCOPE, Collections.singleton(literal("Topic", "t1")))
        )
    );
    when(authCache.rbacRoleBindings(mkSet(ORG_SCOPE,
        ENV_SCOPE, CLOUD_CLUSTER_SCOPE, CLUSTER_SCOPE))).thenReturn(
        ImmutableSet.of(
            new RoleBinding(USER_1, ORG_RESOURCE_OWNER_ROLE.name(),
                ORG_SCOPE, Collections.singleton(literal("Topic", "t1"))),
            new RoleBinding(USER_2, ENV_RESOURCE_OWNER_ROLE.name(),
                ENV_SCOPE, Collections.singleton(literal("Topic", "t1"))),
            new RoleBinding(USER_3, RESOURCE_OWNER_ROLE.name(),
                CLUSTER_SCOPE, Collections.singleton(literal("Topic", "t1")))
        )
    );

    // Both expected entries carry true. They are reused for requesters at both levels.
    ManagedResourceBinding expectedOrgBinding = new ManagedResourceBinding(
        ORG_RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true);
    ManagedResourceBinding expectedEnvBinding = new ManagedResourceBinding(
        ENV_RESOURCE_OWNER_ROLE.name(), literal("Topic", "t1"), true);

    // A new ResourceType("Topic") is passed rather than ALL, matching the resource type of every
    // binding here.
    ManagedRoleBindings user1RoleBindings = processor.build(ENV_SCOPE, USER_1, new ResourceType("Topic"));
    ManagedRoleBindings user2RoleBindings = processor.build(ENV_SCOPE, USER_2, new ResourceType("Topic"));
    ManagedRoleBindings user3RoleBindings = processor.build(ENV_SCOPE, USER_3, new ResourceType("Topic"));
    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    // u1 sees two principals even though it holds only the organization-level binding.
    assertEquals(2, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(2, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(expectedOrgBinding,
        user2RoleBindings.getResourceRoleBindings().get(USER_1).get(0));
    assertEquals(expectedEnvBinding,
        user2RoleBindings.getResourceRoleBindings().get(USER_2).get(0));
    // u3's binding lives only in the four-scope stub, so at the environment level it sees no
    // resource bindings.
    assertEquals(0, user3RoleBindings.getResourceRoleBindings().size());

    user1RoleBindings = processor.build(CLUSTER_SCOPE, USER_1, new ResourceType("Topic"));
    user2RoleBindings = processor.build(CLUSTER_SCOPE, USER_2, new ResourceType("Topic"));
    user3RoleBindings = processor.build(CLUSTER_SCOPE, USER_3, new ResourceType("Topic"));
    assertEquals(0, user1RoleBindings.getClusterRoleBindings().size());
    // At the cluster scope all three bindings fall inside the queried chain, so each requester
    // sees three principals.
    assertEquals(3, user1RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user2RoleBindings.getResourceRoleBindings().size());
    assertEquals(3, user3RoleBindings.getResourceRoleBindings().size());
    assertEquals(expectedOrgBinding,
        user3RoleBindings.getResourceRoleBindings().get(USER_1).get(0));
    assertEquals(expectedEnvBinding,
        user3RoleBindings.getResourceRoleBindings().get(USER_2).get(0));
    assertEquals(new ManagedResourceBinding(RESOURCE_OWNER_ROLE.name(),
            literal("Topic", "t1"), true),
        user3RoleBindings.getResourceRoleBindings().get(USER_3).get(0));
  }

  /**
   * Builds a LITERAL pattern, so matching in the builder is by exact name, as with topic t1.
   */
  private ResourcePattern literal(String resourceType, String name) {
    return new ResourcePattern(resourceType, name, PatternType.LITERAL);
  }

  /**
   * Parses the hierarchy JSON into a LinkedHashMap, keeping the nested key order. If an
   * IOException occurs, it returns null.
   */
  private LinkedHashMap<String, Object> bindingScopes(String json) {
    try {
      return MdsJsonUtil.deserializeJson(json, new TypeReference<LinkedHashMap>() {});
    } catch (IOException e) {
      return null;
    }
  }
}
