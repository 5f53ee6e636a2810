package functional.stubs;

/** Whether the stub host's store is the writer of the role bindings; the in-memory one always is. */
public enum LeaderConfig {
  I_AM_LEADER
}
