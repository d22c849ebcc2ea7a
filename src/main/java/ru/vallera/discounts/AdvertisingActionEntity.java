/*
 * Stores one advertising action: identity, name, activity flag, mode, priority, work period and
 * its plugin rows. getPluginTypeSet creates each plugin by reflection, asks it for its registry
 * type and caches the resulting set until setPlugins replaces the plugins. isRoundDiscount reads
 * that cached set to tell the rounding action apart.
 */
package ru.vallera.discounts;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.vallera.pos.PKGenerated;
import ru.cynelin.start.catalog.DataSource;

/**
 * An advertising (discount) action: its conditions and results are its plugins.
 */
@Entity
@Table(name = "discounts_advertising_action")
public class AdvertisingActionEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(AdvertisingActionEntity.class);

	@Column(name = "guid")
	private String guid;

	@Column(name = "name")
	private String name;

	@Column(name = "active")
	private boolean active;

	/**
	 * Nullable. In the restriction pass of the discount calculation only an explicit FALSE keeps
	 * this action's discounts from being cut; null counts as using restrictions.
	 */
	@Column(name = "use_restrictions")
	private Boolean useRestrictions;

	@Column(name = "source")
	@Enumerated(EnumType.STRING)
	private DataSource source;

	@Column(name = "positional")
	private boolean positional;

	@Column(name = "mode")
	@Enumerated(EnumType.STRING)
	private ApplyMode mode;

	@Column(name = "priority")
	private double priority;

	@Column(name = "works_anytime")
	private boolean worksAnytime;

	/**
	 * The period's start and finish columns live in this action's own table.
	 */
	@Embedded
	private TimestampPeriodEntity workPeriod;

	/**
	 * The plugin rows, joined by action_id; they are saved and deleted with the action and loaded
	 * with it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "action_id")
	private Set<ActionPluginEntity> plugins;

	/**
	 * Cache of getPluginTypeSet; it is not stored or serialized, so it is rebuilt after loading.
	 */
	@Transient
	private transient Set<ActionPluginRegistry> pluginTypeSet;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Boolean getUseRestrictions() {
		return useRestrictions;
	}

	public void setUseRestrictions(Boolean useRestrictions) {
		this.useRestrictions = useRestrictions;
	}

	public DataSource getSource() {
		return source;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public boolean isPositional() {
		return positional;
	}

	public void setPositional(boolean positional) {
		this.positional = positional;
	}

	public ApplyMode getMode() {
		return mode;
	}

	public void setMode(ApplyMode mode) {
		this.mode = mode;
	}

	public double getPriority() {
		return priority;
	}

	public void setPriority(double priority) {
		this.priority = priority;
	}

	public boolean getWorksAnytime() {
		return worksAnytime;
	}

	public void setWorksAnytime(boolean worksAnytime) {
		this.worksAnytime = worksAnytime;
	}

	public TimestampPeriodEntity getWorkPeriod() {
		return workPeriod;
	}

	public void setWorkPeriod(TimestampPeriodEntity workPeriod) {
		this.workPeriod = workPeriod;
	}

	public Set<ActionPluginEntity> getPlugins() {
		return plugins;
	}

	public void setPlugins(Set<ActionPluginEntity> plugins) {
		this.plugins = plugins;
		// Drops the cache so the next getPluginTypeSet reflects the new plugins; changing the
		// returned Set in place does not drop it.
		pluginTypeSet = null;
	}

	/**
	 * The kinds of the action's plugins, as the plugin objects report them.
	 */
	public Set<ActionPluginRegistry> getPluginTypeSet() {
		// Computed once; each computation builds new plugin objects by reflection.
		if (pluginTypeSet == null) {
			Set<ActionPluginRegistry> result = EnumSet.noneOf(ActionPluginRegistry.class);
			if (plugins != null) {
				for (ActionPluginEntity plugin : plugins) {
					try {
						Object instance = plugin.newInstance();
						ActionPluginRegistry type = null;
						// A plugin implementing both interfaces reports its type through
						// IApplyObjectPlugin.
						if (instance instanceof IApplyObjectPlugin) {
							type = ((IApplyObjectPlugin) instance).getPluginType();
						} else if (instance instanceof IExternalConditionPlugin) {
							type = ((IExternalConditionPlugin) instance).getPluginType();
						}
						if (type != null) {
							result.add(type);
						}
					} catch (Exception e) {
						// A plugin that fails to build is logged and left out, and the set without
						// it is still cached.
						log.error("Can't create plugin {} of action {}", plugin.getClassName(), guid, e);
					}
				}
			}
			pluginTypeSet = result;
		}
		return pluginTypeSet;
	}

	/**
	 * True for the rounding action (its result rounds the purchase sum).
	 */
	public boolean isRoundDiscount() {
		// Builds the cached set on first use.
		return getPluginTypeSet().contains(ActionPluginRegistry.APPLY_OBJECT_ROUND);
	}

	public String toStringShort() {
		return "AdvertisingAction[guid=" + guid + ", name=" + name + "]";
	}

	@Override
	public String toString() {
		// The plugins print their class name and property tree, so this text can be long.
		return "AdvertisingAction[guid=" + guid + ", name=" + name + ", mode=" + mode + ", active=" + active
				+ ", priority=" + priority + ", plugins=" + plugins + "]";
	}
}
