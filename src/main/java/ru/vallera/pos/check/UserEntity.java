package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;
import ru.vallera.pos.user.CashierInterface;

/**
 * The cashier as written into the check documents: a copy of the user's name, tab number and INN
 * at the time of the session.
 */
@Entity
@Table(name = "CH_User")
public class UserEntity extends PKGenerated implements CashierInterface, Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "name")
	private String name;

	@Column(name = "tabNum")
	private String tabNum;

	@Column(name = "inn")
	private String inn;

	public UserEntity() {
	}

	public UserEntity(ru.vallera.pos.user.UserEntity user) {
		this.name = user.getName();
		this.tabNum = user.getTabNum();
		this.inn = user.getInn();
	}

	@Override
	public String getName() {
		return name;
	}

	public UserEntity setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getTabNum() {
		return tabNum;
	}

	@Override
	public String getInn() {
		return inn;
	}
}
