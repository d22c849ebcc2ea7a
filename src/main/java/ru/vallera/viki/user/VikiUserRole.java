package ru.vallera.viki.user;

import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.function.Predicate;

import ru.vallera.pos.HashUtil;
import ru.vallera.viki.lang.V;

/**
 * The predefined user roles, known by the guid of their us_role row. Any other guid is a role made
 * for one user: CUSTOM. As a predicate a role matches itself.
 */
public enum VikiUserRole implements Predicate<VikiUserRole> {

	ERP_CASHIER(-1L, "Users.Roles.Cashier", null),
	ERP_ADMINISTRATOR(-2L, "Users.Roles.Administrator", null),
	/**
	 * Default PIN 9999.
	 */
	SERVICE_ENGINEER(-3L, "Users.Roles.ServiceEngineer", "9999"),
	ANY_CARD_SUPER(-4L, "Users.Roles.AnyCardSuper", null),
	ANY_CARD_ADMIN(-5L, "Users.Roles.AnyCardAdmin", null),
	/**
	 * Default PIN 1234.
	 */
	OWNER(-6L, "Users.Roles.Owner", "1234"),
	CUSTOM(null, "Users.Roles.Custom", null);

	private final Long roleGuid;
	private final String nameKey;
	private final String defaultPin;

	VikiUserRole(Long roleGuid, String nameKey, String pin) {
		this.roleGuid = roleGuid;
		this.nameKey = nameKey;
		try {
			this.defaultPin = pin == null ? null : HashUtil.getHashStringGOST3411(pin);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public Long getRoleGuid() {
		return roleGuid;
	}

	public String getName() {
		return V.L(nameKey);
	}

	/**
	 * The hash of the role's default PIN as stored in us_user.password_unique, or null.
	 */
	public String getDefaultPin() {
		return defaultPin;
	}

	/**
	 * Predefined roles are fixed: not renamed, cloned, deleted or given other rights.
	 */
	public boolean isSpecialRole() {
		return this != CUSTOM;
	}

	@Override
	public boolean test(VikiUserRole role) {
		return this == role;
	}

	public static VikiUserRole getRoleByGuid(Long guid) {
		for (VikiUserRole role : values()) {
			if (role != CUSTOM && Objects.equals(role.roleGuid, guid)) {
				return role;
			}
		}
		return CUSTOM;
	}

	/**
	 * With users divided, a card of any user gives only the administrator's rights; otherwise the
	 * one common user has all rights.
	 */
	public static VikiUserRole getAnyCardUserRole(boolean isUserDivisionMode) {
		return isUserDivisionMode ? ANY_CARD_ADMIN : ANY_CARD_SUPER;
	}
}
