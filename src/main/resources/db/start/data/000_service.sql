-- Version of the program that last brought the database to its schema (one row, see VersionHandler).
CREATE TABLE version (
    version VARCHAR(100) NOT NULL,
    md5     VARCHAR(32)  NOT NULL
);

-- Migrations applied to the data schema (see MigrationsDAO).
CREATE TABLE migrations (
    id            SERIAL PRIMARY KEY,
    version       VARCHAR(100) NOT NULL,
    name          VARCHAR(255) NOT NULL UNIQUE,
    major_version INTEGER      NOT NULL,
    minor_version INTEGER      NOT NULL,
    patch_version INTEGER      NOT NULL,
    applied       TIMESTAMP    NOT NULL DEFAULT now()
);
