/*
 * Lists groupOfNames entries below the context's base at a set interval and turns them into a map
 * from each user to its groups for DefaultAuthCache. A single daemon thread runs refresh right
 * after start, then again each interval after the previous run ends. Each run opens a context with
 * the configured credentials, builds a fresh map and swaps it into the cache whole. A failed
 * listing only logs a warning, so the cache keeps the previous listing.
 */
package io.confluent.security.auth.provider.ldap;

import io.confluent.security.auth.metadata.DefaultAuthCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the directory's groups (groupOfNames) every refresh interval and hands the cache the
 * groups of each user: the group's name attribute, its members' names taken from their DNs.
 */
public class LdapGroupManager implements AutoCloseable {
  public static final String REFRESH_INTERVAL_MS = "refresh.interval.ms";
  public static final String GROUP_NAME_ATTRIBUTE = "group.name.attribute";
  public static final String GROUP_MEMBER_ATTRIBUTE_PATTERN = "group.member.attribute.pattern";
  private static final Logger log = LoggerFactory.getLogger(LdapGroupManager.class);

  private final LdapContexts contexts;
  private final DefaultAuthCache authCache;
  private final long refreshIntervalMs;
  private final String groupNameAttribute;
  private final Pattern memberPattern;
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "ldap-group-manager");
    thread.setDaemon(true);
    return thread;
  });

  /** The ldap.* configs, without their prefix. */
  public LdapGroupManager(Map<String, ?> ldapConfigs, DefaultAuthCache authCache) {
    this.contexts = new LdapContexts(ldapConfigs);
    this.authCache = authCache;
    // Unset keys fall back to 60000 ms, the cn attribute and a pattern that captures the first RDN
    // value; a non-numeric interval fails here with NumberFormatException.
    this.refreshIntervalMs = Long.parseLong(config(ldapConfigs, REFRESH_INTERVAL_MS, "60000"));
    this.groupNameAttribute = config(ldapConfigs, GROUP_NAME_ATTRIBUTE, "cn");
    this.memberPattern =
        Pattern.compile(config(ldapConfigs, GROUP_MEMBER_ATTRIBUTE_PATTERN, "[^=,]+=([^,]+),.*"));
  }

  private static String config(Map<String, ?> configs, String key, String defaultValue) {
    Object value = configs.get(key);
    return value == null ? defaultValue : value.toString();
  }

  public void start() {
    // Fixed delay rather than fixed rate, so a slow listing never overlaps the next one.
    executor.scheduleWithFixedDelay(this::refresh, 0, refreshIntervalMs, TimeUnit.MILLISECONDS);
  }

  private void refresh() {
    try {
      authCache.directoryGroups(groups());
    } catch (NamingException e) {
      log.warn("Listing LDAP groups failed: {}", e.toString());
    }
  }

  private Map<KafkaPrincipal, Set<KafkaPrincipal>> groups() throws NamingException {
    Map<KafkaPrincipal, Set<KafkaPrincipal>> groups = new HashMap<>();
    DirContext context = contexts.context();
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[] {groupNameAttribute, "member"});
      // An empty name searches from the context's own base, and SUBTREE_SCOPE finds groups at any
      // depth below it.
      NamingEnumeration<SearchResult> results = context.search("", "(objectClass=groupOfNames)", controls);
      while (results.hasMore()) {
        SearchResult result = results.next();
        Attribute name = result.getAttributes().get(groupNameAttribute);
        Attribute members = result.getAttributes().get("member");
        // A group lacking either attribute is skipped rather than failing the whole listing.
        if (name == null || members == null) {
          continue;
        }
        KafkaPrincipal group = new KafkaPrincipal("Group", name.get().toString());
        for (NamingEnumeration<?> e = members.getAll(); e.hasMore(); ) {
          // With the default pattern, uid=alice,ou=people,dc=example,dc=com yields user alice; a
          // DN with a single RDN and no comma does not match, and that member is skipped.
          Matcher matcher = memberPattern.matcher(e.next().toString());
          if (matcher.matches()) {
            // A user listed in several groups collects all of them in one set.
            groups.computeIfAbsent(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, matcher.group(1)),
                user -> new HashSet<>()).add(group);
          }
        }
      }
    } finally {
      LdapContexts.close(context);
    }
    return groups;
  }

  @Override
  public void close() {
    // Cancels later runs and interrupts a run in progress.
    executor.shutdownNow();
  }
}
