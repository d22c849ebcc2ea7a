/*
 * Holds one row of a plugin's property tree: a field name, its text value and the class the text
 * is read as. Rows that hold a collection or a nested object keep their elements or fields as
 * child rows of this same type, so the data forms a tree in one table. ActionPluginEntity reads
 * this tree to fill the fields of the plugin object.
 */
package ru.vallera.discounts;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * A property of an action plugin: the plugin's field "name" gets "value" read as class "className".
 * A collection or an object property holds its elements/fields as child properties
 * (elements named name[0], name[1], ...).
 */
@Entity
@Table(name = "discounts_action_plugin_property")
public class ActionPluginPropertyEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "name")
	private String name;

	@Column(name = "value")
	private String value;

	@Column(name = "class_name")
	private String className;

	/**
	 * Lazily loaded link to the owning action through action_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "action_id")
	private AdvertisingActionEntity action;

	/**
	 * Child rows of this same table, joined by parent_id; saving or deleting a row does the same
	 * to its whole subtree, and each level is loaded eagerly.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_id")
	private Set<ActionPluginPropertyEntity> properties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public AdvertisingActionEntity getAction() {
		return action;
	}

	public void setAction(AdvertisingActionEntity action) {
		this.action = action;
	}

	public Set<ActionPluginPropertyEntity> getProperties() {
		return properties;
	}

	public void setProperties(Set<ActionPluginPropertyEntity> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		// Children are printed only when there are any, so a leaf shows as name=value.
		return name + "=" + value + (properties == null || properties.isEmpty() ? "" : properties.toString());
	}
}
