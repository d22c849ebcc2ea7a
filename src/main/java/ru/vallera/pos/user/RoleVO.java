package ru.vallera.pos.user;

/**
 * The role of a user as read from an exchange file: only its guid, null when not given.
 */
public class RoleVO {

	private Long guid;

	public Long getGuid() {
		return guid;
	}

	public void setGuid(Long guid) {
		this.guid = guid;
	}
}
