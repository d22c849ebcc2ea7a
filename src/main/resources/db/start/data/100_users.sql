-- Users, roles and rights (UsersDAO, 102_service). A role holds a set of rights; each user has one role.
-- The default roles, rights and users are created by UsersDAO.createRolesAndRightsIfNotExist.

CREATE TABLE us_right (
	id integer PRIMARY KEY,
	right_user varchar(64)
);

CREATE TABLE us_role (
	id bigserial PRIMARY KEY,
	guid bigint NOT NULL UNIQUE,
	name varchar(255)
);

CREATE TABLE us_role_us_right (
	role_id bigint NOT NULL REFERENCES us_role (id) ON DELETE CASCADE,
	right_id integer NOT NULL,
	PRIMARY KEY (role_id, right_id)
);

CREATE TABLE us_user (
	id bigserial PRIMARY KEY,
	guid bigint NOT NULL UNIQUE,
	id_role bigint REFERENCES us_role (id),
	tab_num varchar(40),
	name varchar(255),
	inn varchar(12),
	barcode varchar(255),
	set10_card varchar(255),
	password_unique varchar(255),
	blocked boolean NOT NULL DEFAULT false
);
