/*
 * Stores cashier users, their roles and the links between roles and rights in the us_user,
 * us_role, us_role_us_right and us_right tables, using Spring JDBC templates taken from one
 * DBService handler. Reads share one row mapper that builds a UserEntity with its RoleEntity and
 * the role's right ids, collected by an ARRAY subquery. Writes that touch several tables run
 * inside the handler's transaction template. updateUser first creates a user and a personal role
 * when the guid is 0, then copies fields onto the stored row and reconciles the role's rights.
 * Deletion removes the user, then its custom role once no one else holds it, and
 * createRolesAndRightsIfNotExist seeds the fixed roles, the rights and three built-in users with
 * negative guids.
 */
package ru.vallera.pos.user.service;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ru.vallera.pos.CashException;
import ru.vallera.pos.HashUtil;
import ru.vallera.pos.user.RoleEntity;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.utils.GuidUtils;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserRole;
import ru.cynelin.start.services.db.DBHandler;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.SimpleTransactionTemplate;

/**
 * Every private helper that writes is called only from inside a transactionTemplate block, so its
 * statements share the caller's transaction. The package-private methods are the entry points used
 * by the rest of the service package.
 */
@Repository
public class UsersDAO {

    private static final Logger log = LoggerFactory.getLogger(UsersDAO.class);

    /**
     * Guids of the three built-in users inserted by createRolesAndRightsIfNotExist: -1 for the
     * service engineer, -2 for the any-card user and -3 for the owner. getCountOfNonDefaultUsers
     * leaves all three out of its count.
     */
    private static final List<Long> DEFAULT_USER_GUIDS = Arrays.asList(-2L, -1L, -3L);

    /**
     * Only -2 and -1 are kept out of the mass blocking in setDisabledNonDefaultUsers, so the owner
     * user -3 is blocked and unblocked together with ordinary users when the division mode
     * changes.
     */
    private static final List<Long> NOT_DISABLED_DEFAULT_USER_GUIDS = Arrays.asList(-2L, -1L);

    /**
     * All four collaborators come from the same DBHandler, which is read once in the constructor.
     */
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedTemplate;
    private final RowMapper<UserEntity> userMapper;
    private final SimpleTransactionTemplate transactionTemplate;

    public UsersDAO(final DBService dbService) {
        DBHandler dbHandler = dbService.getHandler();
        jdbcTemplate = dbHandler.getJdbcTemplate();
        namedTemplate = dbHandler.getNamedTemplate();
        transactionTemplate = dbHandler.getTransactionTemplate();
        // The mapper is built once and reused by every query that selects the full user column
        // list with the rights array.
        userMapper = makeUserMapper();
    }

    /**
     * Returns true when at least one of the given role guids already exists, so a database that
     * holds only some of the fixed roles also counts as created.
     */
    private boolean rolesAlreadyCreated(Set<Long> toCreate) {
        Long count = namedTemplate.queryForObject(
                "SELECT COUNT(*) FROM us_role WHERE guid IN (:listOfValues)",
                Collections.singletonMap("listOfValues", toCreate),
                Long.class);
        return count != 0;
    }

    /**
     * Counts every us_user row except the three built-in ones; a freshly seeded database gives 0.
     */
    int getCountOfNonDefaultUsers() {
        return namedTemplate.queryForObject(
                "SELECT COUNT(*) FROM us_user WHERE guid NOT IN (:listOfValues)",
                Collections.singletonMap("listOfValues", DEFAULT_USER_GUIDS),
                Integer.class);
    }

    /**
     * Reads the role now attached to the any-card user (guid -2) and maps its guid back to the
     * enum. Because of the LEFT JOIN the guid is null if that user has no role row.
     */
    VikiUserRole getAnyCardUserRole() {
        Long guid = jdbcTemplate.queryForObject(
                "SELECT role.guid FROM us_user usr " +
                        "LEFT JOIN us_role role ON role.id = usr.id_role " +
                        "WHERE usr.guid = ?",
                Long.class, -2L);
        return VikiUserRole.getRoleByGuid(guid);
    }

    /**
     * Switching the mode changes two things in one transaction. The any-card user gets the role
     * chosen by VikiUserRole.getAnyCardUserRole, and every user except guids -2 and -1 is blocked
     * when the mode is off and unblocked when it is on.
     */
    void updateUserDivisionMode(boolean isUserDivisionMode) {
        transactionTemplate.inTransaction(status -> {
            updateRoleForAnyCardUser(VikiUserRole.getAnyCardUserRole(isUserDivisionMode));
            setDisabledNonDefaultUsers(!isUserDivisionMode);
        });
    }

    private void updateRoleForAnyCardUser(VikiUserRole anyCardUserRole) {
        // The role id is looked up by guid in a scalar subquery, so if no role has that guid the
        // user's id_role becomes NULL.
        jdbcTemplate.update("UPDATE us_user SET id_role = (SELECT id FROM us_role WHERE guid = ?) WHERE guid = ?",
                anyCardUserRole.getRoleGuid(), -2L);
    }

    private void setDisabledNonDefaultUsers(boolean disabled) {
        // The same blocked value is written to every row outside the list, overwriting any
        // per-user blocked state.
        namedTemplate.update("UPDATE us_user SET blocked = :disabled WHERE guid NOT IN (:defaultUserGuids)", new MapSqlParameterSource()
                .addValue("disabled", disabled)
                .addValue("defaultUserGuids", NOT_DISABLED_DEFAULT_USER_GUIDS));
    }

    /**
     * Returns whether a row was removed; an unknown guid gives false.
     */
    private boolean deleteUser(long guid) {
        int deleted = jdbcTemplate.update("DELETE FROM us_user WHERE guid = ?", guid);
        return deleted > 0;
    }

    /**
     * Only roles that map to VikiUserRole.CUSTOM are candidates, so the seeded fixed roles are
     * never deleted here, even when no user holds them.
     */
    private void deleteEmptyRole(long roleGuid) {
        if (VikiUserRole.getRoleByGuid(roleGuid) != VikiUserRole.CUSTOM) {
            return;
        }
        // Counts users still linked to the role. The role row is deleted only when that count is
        // 0, so a role shared by several users stays until the last of them is gone.
        int usersWithRole = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM us_user usr LEFT JOIN us_role role ON role.id = usr.id_role WHERE role.guid = ?",
                Integer.class, roleGuid);
        if (usersWithRole == 0) {
            jdbcTemplate.update("DELETE FROM us_role WHERE guid = ?", roleGuid);
        }
    }

    /**
     * The role is cleaned up only after the user delete succeeds, and in the same transaction, so
     * a missing user leaves every role untouched. The role guid comes from the passed UserInfo,
     * not from the database.
     */
    boolean deleteUserAndItsRole(UserInfo userToDelete) {
        return transactionTemplate.inTransaction(() -> {
            boolean deleted = deleteUser(userToDelete.getGuid());
            if (deleted) {
                deleteEmptyRole(userToDelete.getRoleGuid());
            }
            return deleted;
        });
    }

    /**
     * Proposes the next personnel number as the largest positive all-digit tab_num plus one.
     * Non-numeric values are skipped, and so are the built-in users' tab numbers such as -1,
     * because isNumeric rejects the minus sign. Example: stored 5, 12, abc and -2 give 13; with no
     * positive numeric value, orElse(1) makes the result 2.
     */
    String getNextTabNum() {
        List<String> tabNums = jdbcTemplate.queryForList("SELECT tab_num FROM us_user", String.class);
        long result = tabNums.stream()
                .filter(StringUtils::isNumeric)
                .mapToLong(Long::parseLong)
                .filter(value -> value > 0)
                .max()
                .orElse(1) + 1;
        return String.valueOf(result);
    }

    /**
     * Inserts a role with the given guid and name, reads back its generated id by guid, and links
     * every given right to that id in one batch. The returned entity carries the guid, name and
     * id.
     */
    private RoleEntity makeRole(long guid, String roleName, Set<VikiRight> rights) {
        jdbcTemplate.update("INSERT INTO us_role (guid, name) VALUES (?, ?)", guid, roleName);
        // Reading the id back by guid relies on guid being unique in us_role; queryForObject
        // throws if it finds no row or more than one.
        Long roleId = jdbcTemplate.queryForObject("SELECT id FROM us_role WHERE guid = ?", Long.class, guid);

        List<Object[]> batch = rights.stream()
                .map(right -> new Object[] { roleId, right.getGuid() })
                .collect(Collectors.toList());
        jdbcTemplate.batchUpdate("INSERT INTO us_role_us_right (role_id, right_id) VALUES (?, ?)", batch);
        RoleEntity role = new RoleEntity(guid, roleName);
        role.setId(roleId);
        return role;
    }

    /**
     * Saves a user described by UserInfo in one transaction and returns its guid. A guid of 0
     * means a new user: createUserIfNotExist inserts it with its own role and returns the stored
     * copy with the generated guid. If the user's role guid has no role row, a nameless role with
     * defaultRights is created. Every editable field is then overwritten from the input, so a null
     * pin, hashed pin or card number clears the stored value.
     */
    long updateUser(UserInfo userInfo, EnumSet<VikiRight> defaultRights) throws CashException {
        return transactionTemplate.inTransaction(() -> {
            UserInfo modifiedUser = createUserIfNotExist(userInfo, defaultRights);
            long roleGuid = modifiedUser.getRoleGuid();
            RoleEntity role = getRoleByGuid(roleGuid);
            if (role == null) {
                makeRole(roleGuid, null, defaultRights);
                role = getRoleByGuid(roleGuid);
                // A second miss right after makeRole means the inserted role could not be read
                // back; the exception leaves inTransaction and ends the whole update.
                if (role == null) {
                    throw new CashException(String.format("Роль (guid: %d) с правами пользователя не найдена в базе данных", roleGuid));
                }
            }
            // The user must exist by now. Nothing creates a user whose guid the caller supplied,
            // so an unknown non-zero guid ends in CashException.
            UserEntity userFromDB = getUserByGuid(modifiedUser.getGuid());
            if (userFromDB == null) {
                throw new CashException(String.format("Пользователь (guid: %d) не найден в базе данных", modifiedUser.getGuid()));
            }
            userFromDB.setName(modifiedUser.getName());
            userFromDB.setTabNum(modifiedUser.getTabNum());
            userFromDB.setInn(modifiedUser.getInn());
            userFromDB.setRole(role);

            // Password order: a plain pin is hashed, otherwise an already hashed pin is stored as
            // is, otherwise the password is removed. If hashPassword returns null the stored
            // password is cleared as well.
            if (modifiedUser.getPin() != null) {
                userFromDB.setPasswordUnique(hashPassword(modifiedUser.getPin()));
            } else if (modifiedUser.getHashedPin() != null) {
                userFromDB.setPasswordUnique(modifiedUser.getHashedPin());
            } else {
                userFromDB.setPasswordUnique(null);
            }

            // The card number is stored twice, raw in set10_card and with an X- prefix in barcode;
            // both become null when no card is given.
            userFromDB.setSet10Card(modifiedUser.getCardNumber());
            if (modifiedUser.getCardNumber() != null) {
                userFromDB.setBarcode("X-" + modifiedUser.getCardNumber());
            } else {
                userFromDB.setBarcode(null);
            }
            // Rights are reconciled before the user row is written, and both steps use the same
            // role id, so the user ends up linked to the role whose rights were just changed.
            updateRights(modifiedUser, role);
            mergeUser(userFromDB);
            return modifiedUser.getGuid();
        });
    }

    /**
     * Brings the role's links in us_role_us_right in line with the requested set: rights on the
     * role but not requested are deleted, and requested rights missing from the role are inserted.
     * Example: the role has {A, B} and the request is {B, C}, so A is deleted, currentRights
     * becomes {B} and C is inserted. The change is made on the role, so every user linked to it
     * gets the new rights.
     */
    private void updateRights(UserInfo modifiedUser, RoleEntity role) {
        Set<VikiRight> currentRights = role.getRights();
        Set<VikiRight> newRights = modifiedUser.getRights();
        Set<VikiRight> rightsToDelete = currentRights.stream()
                .filter(right -> !newRights.contains(right))
                .collect(Collectors.toSet());
        Predicate<VikiRight> containsInToDelete = rightsToDelete::contains;

        Long roleId = role.getId();
        // Holds the same rights as rightsToDelete, as a List for the batch helper.
        List<VikiRight> deleted = currentRights.stream()
                .filter(containsInToDelete)
                .collect(Collectors.toList());
        deleteRoleRights(roleId, deleted);
        currentRights.removeIf(containsInToDelete);

        List<VikiRight> rightsToAdd = newRights.stream()
                .filter(right -> !currentRights.contains(right))
                .collect(Collectors.toList());

        saveRoleRights(roleId, rightsToAdd);
    }

    /**
     * Overwrites every editable column of the row matched by guid, nulls included, and relinks it
     * to the role id. blocked is not written here, so the blocking state survives edits.
     */
    private void mergeUser(UserEntity user) {
        namedTemplate.update(
                "UPDATE us_user SET " +
                        "tab_num = :tab_num, " +
                        " name = :name, " +
                        " inn = :inn, " +
                        " barcode = :barcode, " +
                        " set10_card = :set10_card, " +
                        " password_unique = :password, " +
                        " id_role = :id_role " +
                        " WHERE guid = :guid",
                new MapSqlParameterSource()
                        .addValue("guid", user.getGuid())
                        .addValue("tab_num", user.getTabNum())
                        .addValue("name", user.getName())
                        .addValue("inn", user.getInn())
                        .addValue("barcode", user.getBarcode())
                        .addValue("set10_card", user.getSet10Card())
                        .addValue("password", user.getPasswordUnique())
                        .addValue("id_role", user.getRole().getId())
        );
    }

    /**
     * Each right's guid is written as right_id, the same value saveRights uses as the us_right id.
     */
    private void saveRoleRights(Long roleId, List<VikiRight> rightsToInsert) {
        jdbcTemplate.batchUpdate("INSERT INTO us_role_us_right (role_id, right_id) VALUES (?, ?)",
                rightsToInsert, rightsToInsert.size(),
                (ps, roleRight) -> {
                    ps.setLong(1, roleId);
                    ps.setInt(2, roleRight.getGuid());
                });
    }

    /**
     * Removes one link per listed right, matching on both role id and right guid.
     */
    private void deleteRoleRights(Long roleId, List<VikiRight> rightsToDelete) {
        jdbcTemplate.batchUpdate("DELETE FROM us_role_us_right WHERE role_id = ? AND right_id = ?",
                rightsToDelete, rightsToDelete.size(),
                (ps, roleRight) -> {
                    ps.setLong(1, roleId);
                    ps.setInt(2, roleRight.getGuid());
                });
    }

    /**
     * Writes a full new row, including blocked, which mergeUser never touches. The role must
     * already have an id, so callers create or read the role first.
     */
    private void insertUser(UserEntity user) {
        namedTemplate.update(
                "INSERT INTO us_user " +
                        " (guid, id_role, tab_num, name, inn, barcode, set10_card, password_unique, blocked) " +
                        " VALUES (:guid, :id_role, :tab_num, :name, :inn, :barcode, :set10_card, :password_unique, :blocked)",
                new MapSqlParameterSource()
                        .addValue("guid", user.getGuid())
                        .addValue("tab_num", user.getTabNum())
                        .addValue("name", user.getName())
                        .addValue("inn", user.getInn())
                        .addValue("barcode", user.getBarcode())
                        .addValue("set10_card", user.getSet10Card())
                        .addValue("password_unique", user.getPasswordUnique())
                        .addValue("blocked", user.getBlocked())
                        .addValue("id_role", user.getRole().getId())
        );
    }

    /**
     * A non-zero guid means the user already exists, and the input is returned unchanged.
     * Otherwise a fresh guid is generated and also used as the guid of a new unnamed role, so each
     * new user gets a personal role; an empty rights set falls back to defaultRights. The tab
     * number is the trimmed input or, when that is blank, getNextTabNum. The stored row is read
     * back so updateUser continues with the database values and the new guid.
     */
    private UserInfo createUserIfNotExist(UserInfo modifiedUser, Set<VikiRight> defaultRights) {
        if (modifiedUser.getGuid() != 0) {
            return modifiedUser;
        }
        long guid = GuidUtils.generateGuid();
        Set<VikiRight> rights = modifiedUser.getRights();
        Set<VikiRight> initialRights = rights.isEmpty() ? defaultRights : rights;

        RoleEntity userRole = makeRole(guid, null, initialRights);
        UserEntity newUser = new UserEntity(guid, false, false, null, null,
                Optional.ofNullable(StringUtils.trimToNull(modifiedUser.getTabNum())).orElseGet(this::getNextTabNum), userRole);
        if (modifiedUser.getCardNumber() != null) {
            newUser.setBarcode("X-" + modifiedUser.getCardNumber());
            newUser.setSet10Card(modifiedUser.getCardNumber());
        }
        if (modifiedUser.getPin() != null) {
            newUser.setPasswordUnique(hashPassword(modifiedUser.getPin()));
        } else if (modifiedUser.getHashedPin() != null) {
            newUser.setPasswordUnique(modifiedUser.getHashedPin());
        }

        if (modifiedUser.getInn() != null) {
            newUser.setInn(modifiedUser.getInn());
        }
        newUser.setName(modifiedUser.getName());
        insertUser(newUser);
        return new UserInfo(getUserByGuid(guid));
    }

    /**
     * Hashes the pin with HashUtil.getHashStringGOST3411. If the algorithm is not available it
     * returns null, which callers treat as having no password.
     */
    private String hashPassword(String pin) {
        try {
            return HashUtil.getHashStringGOST3411(pin);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Fetches the full user row where the given column equals the value, or null when none
     * matches. LIMIT 1 without ordering means any one of several duplicate matches may be
     * returned.
     */
    private <T> UserEntity getUserBy(String column, T value) {
        List<UserEntity> user = jdbcTemplate.query("SELECT " +
                "       usr.id AS user_id, usr.guid AS user_guid, usr.tab_num, usr.name AS user_name," +
                "       usr.barcode, usr.set10_card, usr.password_unique, usr.blocked, usr.inn," +
                "       role.id AS role_id, role.guid AS role_guid, role.name AS role_name," +
                "       ARRAY(SELECT right_id FROM us_role_us_right WHERE role_id = role.id) AS rights " +
                " FROM us_user usr " +
                " LEFT JOIN us_role role ON role.id = usr.id_role" +
                " WHERE usr." + column + " = ? LIMIT 1", userMapper, value);
        if (user.isEmpty()) {
            return null;
        }
        return user.get(0);
    }

    /**
     * Reads one role with its linked right ids as a SQL array and returns null when the guid is
     * absent. The cast to Integer[] expects right_id to be an integer column, and
     * filterValidRightsByGuid turns the ids into VikiRight values.
     */
    private RoleEntity getRoleByGuid(long guid) {
        List<RoleEntity> role = jdbcTemplate.query("SELECT " +
                "       role.id AS role_id, role.guid AS role_guid, role.name AS role_name," +
                "       ARRAY(SELECT right_id FROM us_role_us_right WHERE role_id = role.id) AS rights " +
                " FROM us_role role " +
                " WHERE role.guid = ? LIMIT 1", (rs, rowNum) -> {
                    RoleEntity result = new RoleEntity(rs.getLong("role_id"));
                    result.setName(rs.getString("role_name"));
                    result.setGuid(rs.getLong("role_guid"));
                    result.setRights(VikiRight.filterValidRightsByGuid((Integer[]) rs.getArray("rights").getArray()));
                    return result;
                }, guid);
        if (role.isEmpty()) {
            return null;
        }
        return role.get(0);
    }

    /**
     * Fills the us_right dictionary, using each right's guid as the id and its enum name as
     * right_user.
     */
    private void saveRights(Set<VikiRight> allRights) {
        jdbcTemplate.batchUpdate("INSERT INTO us_right (id, right_user) VALUES (?, ?)", allRights, allRights.size(),
                (ps, roleRight) -> {
                    ps.setLong(1, roleRight.getGuid());
                    ps.setString(2, roleRight.name());
                });
    }

    /**
     * Seeds a fixed role using the enum's own guid and name.
     */
    private void makeRole(VikiUserRole role, Set<VikiRight> rights) {
        makeRole(role.getRoleGuid(), role.getName(), rights);
    }

    /**
     * Returns no rights, so the unions with it below add nothing.
     */
    private Set<VikiRight> getCommonRights() {
        return Collections.emptySet();
    }

    private Set<VikiRight> getAdminRights() {
        return mapToRights(VikiRight.PRICE_CHANGE, VikiRight.TAX_SYSTEM_CHANGE, VikiRight.DEFER_DELETE,
                VikiRight.QUANTITY_DECREASE, VikiRight.CLEAR_PURCHASE, VikiRight.VIEW_CASH, VikiRight.MANUAL_INPUT_WEIGHT,
                VikiRight.CREATE_PRODUCTS, VikiRight.TAPS_VIEW, VikiRight.LOYALTY_PROGRAM);
    }

    private Set<VikiRight> getEngineerRights() {
        return mapToRights(VikiRight.SETTINGS);
    }

    private Set<VikiRight> mapToRights(VikiRight... rights) {
        return Arrays.stream(rights).collect(Collectors.toSet());
    }

    /**
     * Seeds the rights, the fixed roles and the built-in users once. The check runs before the
     * transaction and skips all work if the guid of any VikiUserRole except CUSTOM is already
     * present.
     */
    void createRolesAndRightsIfNotExist() {
        Set<Long> rolesToCreate = Arrays.stream(VikiUserRole.values())
                .filter(VikiUserRole.CUSTOM.negate())
                .map(VikiUserRole::getRoleGuid)
                .collect(Collectors.toSet());
        if (rolesAlreadyCreated(rolesToCreate)) {
            return;
        }
        log.info("Creating default roles");
        transactionTemplate.inTransaction(status -> {
            try {
                Set<VikiRight> commonRights = getCommonRights();
                Set<VikiRight> adminRights = getAdminRights();
                Set<VikiRight> engineerRights = getEngineerRights();
                // Right sets: cashier is the default cashier rights plus the common ones;
                // administrator is the admin rights plus the cashier set; engineer is the engineer
                // rights plus the common ones; allRights is the engineer rights plus the
                // administrator set, used for the any-card super role and the owner.
                Set<VikiRight> allCashierRights = new HashSet<>(VikiRight.getDefaultCashiersRights());
                allCashierRights.addAll(commonRights);
                Set<VikiRight> allAdminRights = new HashSet<>(adminRights);
                allAdminRights.addAll(allCashierRights);
                Set<VikiRight> allEngineerRights = new HashSet<>(engineerRights);
                allEngineerRights.addAll(commonRights);
                Set<VikiRight> allRights = new HashSet<>(engineerRights);
                allRights.addAll(allAdminRights);
                // Сохранение прав перед созданием ролей
                saveRights(allRights);

                // Сохранение ролей
                makeRole(VikiUserRole.ERP_CASHIER, allCashierRights);
                makeRole(VikiUserRole.ERP_ADMINISTRATOR, allAdminRights);
                makeRole(VikiUserRole.SERVICE_ENGINEER, allEngineerRights);

                // Each built-in user needs its role's id, so the role is read back by guid after
                // makeRole and before the user row is inserted.
                RoleEntity engineerRole = getRoleByGuid(VikiUserRole.SERVICE_ENGINEER.getRoleGuid());
                // The engineer user takes guid -1 and the same value as its tab number; the
                // any-card user (-2) and the owner (-3) below follow the same pattern.
                insertUser(new UserEntity(-1L, false, false, null, VikiUserRole.SERVICE_ENGINEER.getDefaultPin(), String.valueOf(-1L), engineerRole));

                makeRole(VikiUserRole.ANY_CARD_SUPER, allRights);
                RoleEntity anyCardSuperRole = getRoleByGuid(VikiUserRole.ANY_CARD_SUPER.getRoleGuid());
                // Unlike the engineer and owner, the any-card user gets null in the place where
                // they receive their role's default pin.
                UserEntity anyCardUser = new UserEntity(-2L, false, false, null, null, String.valueOf(-2L), anyCardSuperRole);
                insertUser(anyCardUser);

                // ANY_CARD_ADMIN is created as a role only, with no built-in user of its own.
                makeRole(VikiUserRole.ANY_CARD_ADMIN, allAdminRights);
                makeRole(VikiUserRole.OWNER, allRights);
                RoleEntity ownerRole = getRoleByGuid(VikiUserRole.OWNER.getRoleGuid());
                insertUser(new UserEntity(-3L, true, false, null, VikiUserRole.OWNER.getDefaultPin(), String.valueOf(-3L), ownerRole));
            } catch (Exception e) {
                log.error("Unable to create default roles", e);
                throw e;
            }
        });
    }

    /**
     * Finds a user by pin by hashing the entered value and comparing it with the stored hashes. If
     * hashing fails it returns null without querying.
     */
    UserEntity getUserByPassword(String passwordUnique) {
        String hashed = hashPassword(passwordUnique);
        if (hashed == null) {
            return null;
        }
        return getUserBy("password_unique", hashed);
    }

    /**
     * Matches the raw card number in set10_card, not the X- prefixed barcode.
     */
    UserEntity getUserByCard(String barcode) {
        return getUserBy("set10_card", barcode);
    }

    UserEntity getUserByGuid(long guid) {
        return getUserBy("guid", guid);
    }

    UserEntity getUserByTabNumber(String tabNumber) {
        return getUserBy("tab_num", tabNumber);
    }

    /**
     * A non-empty include list takes priority, and both exclusion lists are then ignored.
     */
    List<UserEntity> getVisibleUsers(List<Long> excludedUsers, List<Long> excludedRoles, List<Long> includeOnlyRoles) {
        if (includeOnlyRoles.isEmpty()) {
            return getUsersWithExclusion(excludedUsers, excludedRoles);
        }
        return getOnlyUsers(includeOnlyRoles);
    }

    /**
     * The role filter is appended only when excludedRoles is non-empty. When it is appended, users
     * without a role drop out, because a NULL role guid never satisfies NOT IN.
     */
    private List<UserEntity> getUsersWithExclusion(List<Long> excludedUsers, List<Long> excludedRoles) {
        return namedTemplate.query("SELECT " +
                "       usr.id AS user_id, usr.guid AS user_guid, usr.tab_num, usr.name AS user_name," +
                "       usr.barcode, usr.set10_card, usr.password_unique, usr.blocked, usr.inn, " +
                "       role.id AS role_id, role.guid AS role_guid, role.name AS role_name," +
                "       ARRAY(SELECT right_id FROM us_role_us_right WHERE role_id = role.id) AS rights " +
                " FROM us_user usr " +
                " LEFT JOIN us_role role ON role.id = usr.id_role" +
                " WHERE usr.guid NOT IN (:excludedUsers) " + (excludedRoles.isEmpty() ? "" : "AND role.guid NOT IN (:excludedRoles)"),
                new MapSqlParameterSource().addValue("excludedUsers", excludedUsers)
                        .addValue("excludedRoles", excludedRoles),
                userMapper);
    }

    /**
     * Returns only users whose role guid is in the list; users with no role row never match.
     */
    private List<UserEntity> getOnlyUsers(List<Long> includeOnlyRoles) {
        return namedTemplate.query("SELECT " +
                        "       usr.id AS user_id, usr.guid AS user_guid, usr.tab_num, usr.name AS user_name," +
                        "       usr.barcode, usr.set10_card, usr.password_unique, usr.blocked, usr.inn, " +
                        "       role.id AS role_id, role.guid AS role_guid, role.name AS role_name," +
                        "       ARRAY(SELECT right_id FROM us_role_us_right WHERE role_id = role.id) AS rights " +
                        " FROM us_user usr " +
                        " LEFT JOIN us_role role ON role.id = usr.id_role" +
                        " WHERE role.guid IN (:includeOnlyRoles)",
                new MapSqlParameterSource().addValue("includeOnlyRoles", includeOnlyRoles),
                userMapper);
    }

    /**
     * Maps the shared column aliases to a UserEntity that holds a RoleEntity, and filters the
     * rights array through VikiRight.filterValidRightsByGuid. For a user with no role the
     * RoleEntity gets id 0, because getLong returns 0 for SQL NULL.
     */
    private RowMapper<UserEntity> makeUserMapper() {
        return (rs, rowNum) -> {
            UserEntity result = new UserEntity();
            result.setId(rs.getLong("user_id"));
            result.setGuid(rs.getLong("user_guid"));
            result.setTabNum(rs.getString("tab_num"));
            result.setName(rs.getString("user_name"));
            result.setBarcode(rs.getString("barcode"));
            result.setSet10Card(rs.getString("set10_card"));
            result.setPasswordUnique(rs.getString("password_unique"));
            result.setBlocked(rs.getBoolean("blocked"));
            result.setInn(rs.getString("inn"));
            RoleEntity role = new RoleEntity(rs.getLong("role_id"));
            role.setName(rs.getString("role_name"));
            role.setGuid(rs.getLong("role_guid"));
            Integer[] rights = (Integer[]) rs.getArray("rights").getArray();
            role.setRights(VikiRight.filterValidRightsByGuid(rights));
            result.setRole(role);
            return result;
        };
    }

    /**
     * Builds the cashier set the same way createRolesAndRightsIfNotExist does: the common rights
     * plus the default cashier rights, in a new HashSet.
     */
    Set<VikiRight> getAllCashierRights() {
        Set<VikiRight> allAdminRights = new HashSet<>(getCommonRights());
        allAdminRights.addAll(VikiRight.getDefaultCashiersRights());
        return allAdminRights;
    }
}
