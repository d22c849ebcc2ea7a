/*
 * Holds a user account record with ids, barcode, card, password, role and INN, and serves the
 * name, tab number and INN through CashierInterface. Equality and hashing go by id alone, so
 * records with the same id match whatever their other fields.
 */
package ru.vallera.pos.user;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class UserEntity implements CashierInterface, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stripped from card values by setSet10Card.
	 */
	public static final String SET10_CARD_PREFIX = "SRXCASH-KEY-";
	private Long id;
	private boolean deleted;
	private long guid;
	private String barcode;
	private boolean blocked;
	private String name;
	private String set10Card;
	private String passwordUnique;
	private String tabNum;
	private RoleEntity role;
	private String inn;

	public UserEntity() {
	}

	public UserEntity(Long id) {
		this.id = id;
	}

	public UserEntity(Long id, boolean deleted, long guid) {
		this.id = id;
		this.deleted = deleted;
		this.guid = guid;
	}

	/**
	 * id stays null here, and barcode, set10Card and inn are not set.
	 */
	public UserEntity(long guid, boolean blocked, boolean deleted, String name, String passwordUnique, String tabNum,
					  RoleEntity role) {
		this.setGuid(guid);
		this.tabNum = tabNum;
		this.name = name;
		this.passwordUnique = passwordUnique;
		this.blocked = blocked;
		this.deleted = deleted;
		this.role = role;
	}

	/**
	 * A null guid from the value object becomes 0. set10Card is taken as given, without
	 * setSet10Card's prefix removal, and id, deleted and inn stay at their defaults.
	 */
	public UserEntity(UserVO vo, RoleEntity roleEntity) {
		this.setGuid(vo.getGuid() == null ? 0L : vo.getGuid());
		this.tabNum = vo.getTabNumber();
		this.name = vo.getName();
		this.passwordUnique = vo.getPasswordUnique();
		this.blocked = vo.isBlocked();
		this.barcode = vo.getBarcode();
		this.set10Card = vo.getSet10Card();
		this.role = roleEntity;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean getDeleted() {
		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public boolean getBlocked() {
		return this.blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSet10Card() {
		return this.set10Card;
	}

	public void setSet10Card(final String set10Card) {
		// Removes every occurrence of the prefix, so "SRXCASH-KEY-123" is stored as "123"; a null
		// argument stays null.
		this.set10Card = StringUtils.replace(set10Card, UserEntity.SET10_CARD_PREFIX, "");
	}

	public String getPasswordUnique() {
		return passwordUnique;
	}

	public void setPasswordUnique(String passwordUnique) {
		this.passwordUnique = passwordUnique;
	}

	@Override
	public String getTabNum() {
		return tabNum;
	}

	public void setTabNum(String tabNum) {
		this.tabNum = tabNum;
	}

	public RoleEntity getRole() {
		return role;
	}

	public void setRole(RoleEntity role) {
		this.role = role;
	}

	/**
	 * Задаёт ИНН продавца.
	 */
	public void setInn(final String inn) {
		this.inn = inn;
	}

	/**
	 * Возвращает ИНН продавца.
	 *
	 * @return ИНН продавца или null, если он не задан.
	 */
	@Override
	public String getInn() {
		return inn;
	}

	@Override
	public int hashCode() {
		// Uses only id, matching equals; a null id hashes to 0.
		int hash = 0;
		hash += id != null ? id.hashCode() : 0;
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof UserEntity)) {
			return false;
		}
		UserEntity other = (UserEntity) object;
		// Two null ids are equal, and a null and a non-null id are not; otherwise Long.equals
		// decides, so ids 5 and 5 match even if the names differ.
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}

	@Override
	public String toString() {
		// Lists every field except deleted.
		return "UserEntity{" +
				"id=" + id +
				", guid=" + guid +
				", barcode='" + barcode + '\'' +
				", blocked=" + blocked +
				", name='" + name + '\'' +
				", set10Card='" + set10Card + '\'' +
				", passwordUnique='" + passwordUnique + '\'' +
				", tabNum='" + tabNum + '\'' +
				", role=" + role +
				", inn=" + inn +
				'}';
	}
}
