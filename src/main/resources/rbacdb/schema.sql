CREATE TABLE IF NOT EXISTS role_bindings (
  principal TEXT NOT NULL,
  role TEXT NOT NULL,
  scope TEXT NOT NULL,
  resources TEXT NOT NULL,
  PRIMARY KEY (principal, role, scope)
);

CREATE TABLE IF NOT EXISTS acl_rules (
  scope TEXT NOT NULL,
  pattern TEXT NOT NULL,
  rule TEXT NOT NULL,
  PRIMARY KEY (scope, pattern, rule)
);

CREATE TABLE IF NOT EXISTS user_groups (
  principal TEXT NOT NULL,
  group_principal TEXT NOT NULL,
  PRIMARY KEY (principal, group_principal)
);
