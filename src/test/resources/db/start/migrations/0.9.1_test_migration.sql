-- Test migration of DBServiceImplTest: applied when a database of version 0.9.0 is brought to the current version.
CREATE TABLE test_migration (id INTEGER);
