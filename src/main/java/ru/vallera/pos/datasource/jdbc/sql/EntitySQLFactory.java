package ru.vallera.pos.datasource.jdbc.sql;

import ru.vallera.pos.datasource.jdbc.model.EntityDescriptor;

public class EntitySQLFactory {
	private EntitySQLFactory() {
	}

	public static EntitySQLHandler makeSQLHandler(EntityDescriptor descriptor) {
		return new EntitySQLHandler(descriptor);
	}
}
