package ru.vallera.pos.datasource.jdbc.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The mapping of an @Entity class to its table. A subclass of another @Entity has a table of its own
 * holding its own fields and the parent's key (joined inheritance).
 */
public class EntityDescriptor {
	private final Class<?> entityClass;
	private final String tableName;
	private final EntityDescriptor superClass;
	private final Map<String, FieldDescriptor> fields = new LinkedHashMap<>();
	private final List<FieldDescriptor> tableFields = new ArrayList<>();
	private final IDDescriptor id;
	private final DiscriminatorDescriptor discriminator;

	/**
	 * Registers itself (and a not yet registered @Entity parent) in the registry.
	 */
	public EntityDescriptor(Class<?> entityClass, Map<Class<?>, EntityDescriptor> registry) {
		this.entityClass = entityClass;
		Table table = entityClass.getAnnotation(Table.class);
		tableName = table != null && !table.name().isEmpty() ? table.name() : entityClass.getSimpleName();
		Class<?> parent = entityClass.getSuperclass();
		if (parent != null && parent.isAnnotationPresent(Entity.class)) {
			superClass = registry.containsKey(parent) ? registry.get(parent) : new EntityDescriptor(parent, registry);
		} else {
			superClass = null;
		}
		for (Class<?> c = entityClass; c != null && c != Object.class && (c == entityClass || !c.isAnnotationPresent(Entity.class));
			 c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (isMapped(f)) {
					FieldDescriptor fd = new FieldDescriptor(f);
					fields.putIfAbsent(fd.getColumn().toLowerCase(), fd);
				}
			}
		}
		if (superClass == null) {
			id = new IDDescriptor(fields.values().stream().filter(FieldDescriptor::isID).collect(Collectors.toList()));
			discriminator = null;
		} else {
			id = superClass.getID();
			tableFields.addAll(id.getFields());
			DiscriminatorColumn column = parent.getAnnotation(DiscriminatorColumn.class);
			DiscriminatorValue value = entityClass.getAnnotation(DiscriminatorValue.class);
			discriminator = new DiscriminatorDescriptor(superClass.getFieldDescriptor(column != null ? column.name() : "DTYPE"),
					value != null ? value.value() : entityClass.getSimpleName());
		}
		tableFields.addAll(fields.values());
		registry.put(entityClass, this);
	}

	private static boolean isMapped(Field f) {
		int m = f.getModifiers();
		return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !Modifier.isFinal(m) && !f.isSynthetic()
				&& !f.isAnnotationPresent(Transient.class) && !f.isAnnotationPresent(OneToMany.class)
				&& !f.isAnnotationPresent(ManyToMany.class);
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public String getTableName() {
		return tableName;
	}

	public EntityDescriptor getSuperClass() {
		return superClass;
	}

	public IDDescriptor getID() {
		return id;
	}

	public DiscriminatorDescriptor getDiscriminator() {
		return discriminator;
	}

	/**
	 * The field of a column of this entity or of its parent; null when there is none.
	 */
	public FieldDescriptor getFieldDescriptor(String column) {
		FieldDescriptor fd = fields.get(column.toLowerCase());
		return fd == null && superClass != null ? superClass.getFieldDescriptor(column) : fd;
	}

	/**
	 * Columns to read, the parent's first.
	 */
	public List<String> getFieldsOrder() {
		List<String> order = superClass == null ? new ArrayList<>() : superClass.getFieldsOrder();
		order.addAll(fields.keySet());
		return order;
	}

	/**
	 * The columns of this entity's own table (for a subclass: the key and its own fields).
	 */
	public List<FieldDescriptor> getTableFields() {
		return tableFields;
	}
}
