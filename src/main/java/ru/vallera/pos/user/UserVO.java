/*
 * Holds one user's fields as read from an exchange file: identity, tab number, name, password,
 * blocked flag, barcode, card and INN, plus a nested RoleVO. Every field stays null, or false,
 * until the reader sets it. Nothing here checks or converts values; that happens when the object
 * is turned into a UserEntity.
 */
package ru.vallera.pos.user;

/**
 * A user as read from an exchange file, before it becomes a {@link UserEntity}.
 */
public class UserVO {

	/**
	 * Boxed, so a user given without a guid reads as null rather than 0.
	 */
	private Long guid;
	private String tabNumber;
	private String name;
	private String passwordUnique;
	private boolean blocked;
	private String barcode;
	private String set10Card;
	private String inn;
	/**
	 * May be null, and a present RoleVO may still carry a null guid.
	 */
	private RoleVO role;

	public Long getGuid() {
		return guid;
	}

	public String getTabNumber() {
		return tabNumber;
	}

	public void setTabNumber(String tabNumber) {
		this.tabNumber = tabNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPasswordUnique() {
		return passwordUnique;
	}

	public void setPasswordUnique(String passwordUnique) {
		this.passwordUnique = passwordUnique;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getSet10Card() {
		return set10Card;
	}

	public void setSet10Card(String set10Card) {
		this.set10Card = set10Card;
	}

	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	public RoleVO getRole() {
		return role;
	}

	public void setRole(RoleVO role) {
		this.role = role;
	}
}
