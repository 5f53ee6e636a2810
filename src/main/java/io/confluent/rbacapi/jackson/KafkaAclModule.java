/*
 * Lets Jackson read and write Kafka's ACL types by attaching mix-in annotations, since the Kafka
 * classes carry none. A binding is written as its pattern plus its entry, and a binding filter as
 * its patternFilter plus its entryFilter. Each nested part is written as its named properties,
 * with enums as constant names. Reading goes back through the Kafka constructors that the mix-ins'
 * @JsonCreator declarations point to.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

/** Kafka's ACL bindings and filters as JSON: {"pattern": {...}, "entry": {...}}. */
public class KafkaAclModule extends SimpleModule {

  /**
   * The mix-ins take effect only once this module is registered on an ObjectMapper.
   */
  public KafkaAclModule() {
    setMixInAnnotation(AclBinding.class, AclBindingJson.class);
    setMixInAnnotation(ResourcePattern.class, PatternJson.class);
    setMixInAnnotation(AccessControlEntry.class, EntryJson.class);
    setMixInAnnotation(AclBindingFilter.class, AclBindingFilterJson.class);
    setMixInAnnotation(ResourcePatternFilter.class, PatternFilterJson.class);
    setMixInAnnotation(AccessControlEntryFilter.class, EntryFilterJson.class);
  }

  /**
   * With get- and is-getter detection off, only the accessors annotated below become properties,
   * so no other public getter or is-method of the Kafka class appears in the JSON.
   */
  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  abstract static class AclBindingJson {
    /**
     * Jackson pairs a mix-in constructor with the target constructor of the same parameter types,
     * so this list must stay (ResourcePattern, AccessControlEntry) in that order. The body never
     * runs, because the abstract mix-in is never instantiated.
     */
    @JsonCreator
    AclBindingJson(@JsonProperty("pattern") ResourcePattern pattern,
                   @JsonProperty("entry") AccessControlEntry entry) {
    }

    @JsonProperty
    abstract ResourcePattern pattern();

    @JsonProperty
    abstract AccessControlEntry entry();
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  abstract static class AclBindingFilterJson {
    /**
     * Filters must be sent under the keys patternFilter and entryFilter, not under pattern and
     * entry.
     */
    @JsonCreator
    AclBindingFilterJson(@JsonProperty("patternFilter") ResourcePatternFilter patternFilter,
                         @JsonProperty("entryFilter") AccessControlEntryFilter entryFilter) {
    }

    @JsonProperty
    abstract ResourcePatternFilter patternFilter();

    @JsonProperty
    abstract AccessControlEntryFilter entryFilter();
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  abstract static class PatternJson {
    /**
     * Mirrors ResourcePattern(ResourceType, String, PatternType); e.g.
     * {"resourceType":"TOPIC","name":"t","patternType":"LITERAL"}.
     */
    @JsonCreator
    PatternJson(@JsonProperty("resourceType") ResourceType resourceType,
                @JsonProperty("name") String name,
                @JsonProperty("patternType") PatternType patternType) {
    }

    @JsonProperty
    abstract ResourceType resourceType();

    @JsonProperty
    abstract String name();

    @JsonProperty
    abstract PatternType patternType();
  }

  /**
   * Reuses PatternJson's accessor declarations, since ResourcePatternFilter has the same three
   * accessors. Only the creator is restated, because Java does not inherit constructors.
   */
  abstract static class PatternFilterJson extends PatternJson {
    @JsonCreator
    PatternFilterJson(@JsonProperty("resourceType") ResourceType resourceType,
                      @JsonProperty("name") String name,
                      @JsonProperty("patternType") PatternType patternType) {
      // This call exists only because PatternJson has no no-argument constructor.
      super(resourceType, name, patternType);
    }
  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
  abstract static class EntryJson {
    /**
     * Mirrors AccessControlEntry(String, String, AclOperation, AclPermissionType), parameter order
     * included.
     */
    @JsonCreator
    EntryJson(@JsonProperty("principal") String principal, @JsonProperty("host") String host,
              @JsonProperty("operation") AclOperation operation,
              @JsonProperty("permissionType") AclPermissionType permissionType) {
    }

    @JsonProperty
    abstract String principal();

    @JsonProperty
    abstract String host();

    @JsonProperty
    abstract AclOperation operation();

    @JsonProperty
    abstract AclPermissionType permissionType();
  }

  /**
   * Reuses EntryJson's four accessor declarations in the same way, restating only the creator.
   */
  abstract static class EntryFilterJson extends EntryJson {
    @JsonCreator
    EntryFilterJson(@JsonProperty("principal") String principal, @JsonProperty("host") String host,
                    @JsonProperty("operation") AclOperation operation,
                    @JsonProperty("permissionType") AclPermissionType permissionType) {
      super(principal, host, operation, permissionType);
    }
  }
}
