package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.pos.PKGenerated;

/**
 * A manual advertising action applied by the cashier, to the whole check or to one position.
 */
@Entity
@Table(name = "CH_ManualAdvertisingAction")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class ManualAdvertisingActionEntity extends PKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Column(name = "action_guid")
	private String actionGuid;

	@Column(name = "action_name")
	private String actionName;

	/** the action itself, while offered to the cashier (not stored) */
	@Transient
	private transient AdvertisingActionEntity action;

	public AdvertisingActionEntity getAction() {
		return action;
	}

	public void setAction(AdvertisingActionEntity action) {
		this.action = action;
		actionGuid = action.getGuid();
		actionName = action.getName();
	}

	public String getActionGuid() {
		return actionGuid;
	}

	public String getActionName() {
		return actionName;
	}
}
