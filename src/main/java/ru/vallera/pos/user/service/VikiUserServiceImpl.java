/*
 * Keeps the logged-in user of the cash and answers right checks for it, reading users and roles
 * through a UsersDAO built on the given DBService. The login methods all pass through the
 * synchronized login, which sets the current user and the any-card number together; logout clears
 * both. Methods that change users or the division mode re-read the current user afterwards, so its
 * rights follow the database. Readers copy the volatile fields into locals first, so a concurrent
 * logout cannot empty them half-way through.
 */
package ru.vallera.pos.user.service;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.db.DBService;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.exception.UserException;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.UserLoginResult;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserRole;
import ru.vallera.viki.user.VikiUserService;

/**
 * Users of the cash kept in the database (us_user, us_role): login, the current user and his rights.
 */
public class VikiUserServiceImpl implements VikiUserService {

	private static final Logger log = LoggerFactory.getLogger(VikiUserServiceImpl.class);

	private static final long ANY_CARD_USER_GUID = -2L;
	private static final long OWNER_GUID = -3L;

	private final UsersDAO dao;
	private volatile UserEntity currentUser;
	private volatile String anyCardNumber;

	public VikiUserServiceImpl(DBService dbService) {
		// Roles and rights are made sure to exist before any login can ask for them.
		this.dao = new UsersDAO(dbService);
		dao.createRolesAndRightsIfNotExist();
	}

	@Override
	public UserInfo loginByPin(String pin) {
		return login(dao.getUserByPassword(pin), null, true);
	}

	@Override
	public UserInfo loginByCard(String cardNumber) {
		UserEntity user = dao.getUserByCard(cardNumber);
		// An unknown or blocked card is not refused here: it logs in as the any-card user, and the
		// card number is kept in anyCardNumber.
		if (user == null || user.getBlocked()) {
			return login(dao.getUserByGuid(ANY_CARD_USER_GUID), cardNumber, true);
		}
		return login(user, null, true);
	}

	@Override
	public UserInfo loginByBarcode(String cardNumber) {
		return loginByCard(cardNumber);
	}

	/**
	 * Without a lock screen the owner works, also when he is blocked for users not being divided.
	 */
	@Override
	public UserInfo loginAsOwner() {
		// checkBlocked is false, so only a missing owner record gives DENIED.
		return login(dao.getUserByGuid(OWNER_GUID), null, false);
	}

	/**
	 * A missing (or, when checked, blocked) user is DENIED; the user logged in already logs in again
	 * (RELOGGED). anyCard is the card number the any-card user came with.
	 */
	private synchronized UserInfo login(UserEntity user, String anyCard, boolean checkBlocked) {
		if (user == null || (checkBlocked && user.getBlocked())) {
			log.info("Login denied");
			return new UserInfo(null, UserLoginResult.DENIED, null);
		}
		// Same guid as the current user gives RELOGGED: user 42 logged in who enters his PIN again
		// gets RELOGGED, while any other user gets LOGGED.
		UserLoginResult result = currentUser != null && currentUser.getGuid() == user.getGuid()
				? UserLoginResult.RELOGGED : UserLoginResult.LOGGED;
		UserInfo info = new UserInfo(user, result, null);
		if (anyCard != null) {
			info.setAnyCardUser(anyCard);
		}
		currentUser = user;
		// Also overwrites anyCardNumber with null on an ordinary login, so no card number from an
		// earlier any-card login lingers.
		anyCardNumber = anyCard;
		log.info("User {} (tab {}) logged in: {}", user.getName(), user.getTabNum(), result);
		return info;
	}

	@Override
	public synchronized void logout() {
		currentUser = null;
		anyCardNumber = null;
	}

	@Override
	public UserEntity getCurrentUser() {
		return currentUser;
	}

	@Override
	public UserInfo getCurrentUserInfo() {
		// Both fields are read once into locals, so a logout running at the same time cannot leave
		// a user with a cleared card, or null, in the middle of this method.
		UserEntity user = currentUser;
		String card = anyCardNumber;
		if (user == null) {
			return null;
		}
		UserInfo info = new UserInfo(user, user.getGuid());
		return card != null ? info.setAnyCardUser(card) : info;
	}

	@Override
	public boolean checkUserRight(VikiRight right) {
		return checkUserRights(Collections.singleton(right));
	}

	@Override
	public boolean checkUserRights(Set<VikiRight> rights) {
		UserEntity user = currentUser;
		// No user, no role or null rights gives false; an empty rights set gives true for any user
		// whose role has a rights set.
		return user != null && user.getRole() != null && user.getRole().getRights() != null
				&& user.getRole().getRights().containsAll(rights);
	}

	@Override
	public boolean isUserDivisionMode() {
		// Division mode is on when the role stored for the any-card user is the one VikiUserRole
		// gives for division mode true.
		return dao.getAnyCardUserRole() == VikiUserRole.getAnyCardUserRole(true);
	}

	@Override
	public void setUserDivisionMode(boolean userDivisionMode) {
		dao.updateUserDivisionMode(userDivisionMode);
		// The current user's role may have changed with the mode, so it is read again.
		refreshCurrentUser();
	}

	@Override
	public List<UserInfo> getVisibleUsers() {
		UserEntity user = currentUser;
		// Service engineers are listed only when the current user is one of them; otherwise their
		// role guid is passed as excluded.
		boolean engineer = user != null && VikiUserRole.getRoleByGuid(user.getRole().getGuid()) == VikiUserRole.SERVICE_ENGINEER;
		return getUsers(engineer ? Collections.emptyList() : Collections.singletonList(VikiUserRole.SERVICE_ENGINEER.getRoleGuid()));
	}

	@Override
	public List<UserInfo> getAllVisibleUsers() {
		return getUsers(Collections.emptyList());
	}

	private List<UserInfo> getUsers(List<Long> excludedRoles) {
		// The first list excludes the any-card user by guid, the second excludes roles; the result
		// is ordered by UserInfo's own ordering.
		return dao.getVisibleUsers(Collections.singletonList(ANY_CARD_USER_GUID), excludedRoles, Collections.emptyList()).stream()
				.map(this::toInfo)
				.sorted()
				.collect(Collectors.toList());
	}

	@Override
	public UserInfo findUserInfoByTabNumber(String tabNumber) {
		return toInfo(dao.getUserByTabNumber(tabNumber));
	}

	@Override
	public UserInfo getUserInfo(UserInfo user) {
		return toInfo(dao.getUserByGuid(user.getGuid()));
	}

	private UserInfo toInfo(UserEntity user) {
		UserEntity current = currentUser;
		// Marks each user against the current user's guid, or 0 when nobody is logged in.
		return user == null ? null : new UserInfo(user, current == null ? 0 : current.getGuid());
	}

	@Override
	public Map<VikiRight, Boolean> getAllRightsForUser(UserInfo user) {
		Map<VikiRight, Boolean> result = new EnumMap<>(VikiRight.class);
		// Every assignable right gets an entry, true where the user holds it, so the map always
		// covers the full list.
		VikiRight.getAllAssignableRights().forEach(right -> result.put(right, user.getRights().contains(right)));
		return result;
	}

	@Override
	public UserInfo updateUser(UserInfo user, EnumSet<VikiRight> defaultRights) throws UserException {
		// A DAO failure becomes a UserException with the fixed message and the cause's message;
		// the current user is re-read only after a successful store.
		long guid = call("Не удалось сохранить пользователя", () -> dao.updateUser(user, defaultRights));
		refreshCurrentUser();
		// Reads the stored user back by the guid the DAO returned, so the caller sees what was
		// saved.
		return toInfo(dao.getUserByGuid(guid));
	}

	@Override
	public UserInfo createUser(UserInfo user) throws UserException {
		return updateUser(user, VikiRight.getDefaultCashiersRights());
	}

	@Override
	public UserInfo duplicateUser(UserInfo user) throws UserException {
		EnumSet<VikiRight> rights = EnumSet.noneOf(VikiRight.class);
		rights.addAll(user.getRights());
		// Passes a fresh UserInfo with only the name and a copy of the rights, so no guid or other
		// field of the source user goes along.
		return updateUser(new UserInfo().setName(user.getName()).setRights(rights), VikiRight.getDefaultCashiersRights());
	}

	@Override
	public boolean deleteUser(UserInfo user) throws UserException {
		return call("Не удалось удалить пользователя", () -> dao.deleteUserAndItsRole(user));
	}

	private <T> T call(String message, Callable<T> action) throws UserException {
		try {
			return action.call();
		} catch (Exception e) {
			log.error(message, e);
			// Any exception, checked or not, leaves here as a UserException whose message starts
			// with the given text.
			throw new UserException(message + ": " + e.getMessage(), e);
		}
	}

	/** Reads the current user again, so that changed rights and blocking take effect at once. */
	private void refreshCurrentUser() {
		UserEntity user = currentUser;
		if (user != null) {
			currentUser = dao.getUserByGuid(user.getGuid());
		}
	}
}
