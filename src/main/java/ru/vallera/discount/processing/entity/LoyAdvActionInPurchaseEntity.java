/*
 * JPA entity for one advertising action in loy_adv_action_in_purchase: its guid, name and apply
 * mode, with the key inherited from PKGenerated. Discount positions point to these rows.
 */
package ru.vallera.discount.processing.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import ru.vallera.discounts.ApplyMode;
import ru.vallera.pos.PKGenerated;

/**
 * An advertising action as recorded in loyalty transactions (one row per action guid).
 */
@Entity
@Table(name = "loy_adv_action_in_purchase")
public class LoyAdvActionInPurchaseEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "guid")
	private String guid;

	@Column(name = "action_name")
	private String actionName;

	/**
	 * Stored as the enum constant's name, so renaming an ApplyMode constant leaves saved rows
	 * unreadable.
	 */
	@Column(name = "apply_mode")
	@Enumerated(EnumType.STRING)
	private ApplyMode applyMode;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public ApplyMode getApplyMode() {
		return applyMode;
	}

	public void setApplyMode(ApplyMode applyMode) {
		this.applyMode = applyMode;
	}

	@Override
	public String toString() {
		// applyMode is not printed.
		return "LoyAdvAction[guid=" + guid + ", name=" + actionName + "]";
	}
}
