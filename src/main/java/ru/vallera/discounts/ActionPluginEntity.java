/*
 * Stores one plugin of an advertising action (a class name, a role and a tree of property rows)
 * and turns it into a live object by reflection. newInstance loads the class and hands it to
 * build, which creates it with its no-argument constructor and sets each named field from valueOf.
 * valueOf reads one property row in one of three ways: as a collection filled from child rows
 * ordered by their index suffix, as a nested object built again from child rows, or as a single
 * value parsed from its text.
 */
package ru.vallera.discounts;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * A plugin of an advertising action: the plugin class and the values of its fields.
 */
@Entity
@Table(name = "discounts_action_plugin")
public class ActionPluginEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "class_name")
	private String className;

	@Column(name = "type")
	@Enumerated(EnumType.STRING)
	private ActionPluginType type;

	/**
	 * Child property rows joined by plugin_id; they are saved and deleted with the plugin and
	 * loaded with it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "plugin_id")
	private Set<ActionPluginPropertyEntity> properties;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public ActionPluginType getType() {
		return type;
	}

	public void setType(ActionPluginType type) {
		this.type = type;
	}

	public Set<ActionPluginPropertyEntity> getProperties() {
		return properties;
	}

	public void setProperties(Set<ActionPluginPropertyEntity> properties) {
		this.properties = properties;
	}

	/**
	 * Creates the plugin object of className and fills its fields from the properties.
	 */
	public Object newInstance() throws ReflectiveOperationException {
		return build(Class.forName(className), properties);
	}

	/**
	 * The class needs an accessible no-argument constructor, or a ReflectiveOperationException is
	 * thrown; a property naming no field of the class or its superclasses is skipped without
	 * notice.
	 */
	private static Object build(Class<?> clazz, Set<ActionPluginPropertyEntity> properties) throws ReflectiveOperationException {
		Object result = clazz.getDeclaredConstructor().newInstance();
		if (properties != null) {
			for (ActionPluginPropertyEntity property : properties) {
				Field field = findField(clazz, property.getName());
				if (field != null) {
					// Needed because the target fields are usually private.
					field.setAccessible(true);
					field.set(result, valueOf(property));
				}
			}
		}
		return result;
	}

	private static Field findField(Class<?> clazz, String name) {
		// Walks up the superclass chain, so a field declared in the class itself wins over a
		// same-named one in a superclass.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object valueOf(ActionPluginPropertyEntity property) throws ReflectiveOperationException {
		// A property with no class name is read as a String.
		Class<?> clazz = Class.forName(property.getClassName() == null ? String.class.getName() : property.getClassName());
		// The collection class itself is instantiated, so it must be a concrete type with a
		// no-argument constructor (for example ArrayList, not List).
		if (Collection.class.isAssignableFrom(clazz)) {
			Collection result = (Collection) clazz.getDeclaredConstructor().newInstance();
			if (property.getProperties() != null) {
				List<ActionPluginPropertyEntity> elements = new ArrayList<>(property.getProperties());
				// The child rows sit in an unordered Set, so their index suffix restores the
				// element order.
				elements.sort(Comparator.comparingInt(ActionPluginEntity::indexOf));
				for (ActionPluginPropertyEntity element : elements) {
					result.add(valueOf(element));
				}
			}
			return result;
		}
		// Any other type with child rows is a nested object, built by the same rules as the
		// plugin.
		if (property.getProperties() != null && !property.getProperties().isEmpty()) {
			return build(clazz, property.getProperties());
		}
		String value = property.getValue();
		// A null value stays null whatever the class.
		if (value == null || clazz == String.class) {
			return value;
		}
		if (clazz.isEnum()) {
			// An unknown constant name throws IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) clazz, value);
		}
		if (clazz == Boolean.class) {
			// Any text other than "true" (in any case) gives false.
			return Boolean.valueOf(value);
		}
		// Other types need a public static valueOf(String), for example Long.valueOf("5") for
		// java.lang.Long.
		return clazz.getMethod("valueOf", String.class).invoke(null, value);
	}

	private static int indexOf(ActionPluginPropertyEntity element) {
		String name = element.getName();
		int start = name == null ? -1 : name.lastIndexOf('[');
		// For "rows[12]" the last '[' is at 4, and substring(5, 7) gives 12; a name with no '['
		// sorts as 0; the text between the last '[' and the final character must parse as an int,
		// or a NumberFormatException is thrown.
		return start < 0 ? 0 : Integer.parseInt(name.substring(start + 1, name.length() - 1));
	}

	@Override
	public String toString() {
		return className + properties;
	}
}
