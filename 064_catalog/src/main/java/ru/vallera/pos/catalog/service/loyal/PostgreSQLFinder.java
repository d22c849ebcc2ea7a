/*
 * Loads loyalty products for a list of item codes from a PostgreSQL view, merging every row of the
 * same item into one product that collects that row's sale restriction. It also rebuilds each
 * product's group chain from a path string. After the product rows are read, a second query loads
 * restrictions for every group seen, and products are pointed at the group instances from the map.
 * Both maps and both prepared statements are instance state, so each call clears the maps and
 * overwrites what the previous call built.
 */
package ru.vallera.pos.catalog.service.loyal;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.product.LoyalBaseRestrictionEntity;
import ru.vallera.loyal.product.LoyalGroupEntity;
import ru.vallera.loyal.product.LoyalMaxDiscountPercentRestrictionEntity;
import ru.vallera.loyal.product.LoyalMinPriceRestrictionEntity;
import ru.vallera.loyal.product.LoyalProductEntity;

/**
 * Реализация {@link ProductsFinder} с помощью PostgreSQL
 *
 */
public class PostgreSQLFinder implements ProductsFinder {

    private final static Logger log = LoggerFactory.getLogger(PostgreSQLFinder.class);

    /**
     * The query can return several rows per item; processProductRow merges them by item.
     */
    private static final String SQL_SELECT_PRODUCTS_BY_ITEM_WITH_RESTRICTIONS_AND_GROUP_PATH = "SELECT * FROM v_search_loy_products WHERE item = ANY (?)";
    private static final String SQL_SELECT_GROUP_RESTRICTIONS = "SELECT * FROM v_search_loy_groups_restrictions WHERE group_code = ANY (?)";

    /**
     * Products keyed by item code, filled by processProductRow and returned as a new list.
     */
    private final Map<String, LoyalProductEntity> products = new HashMap<>();
    /**
     * Groups keyed by code, including ancestor groups created from paths; its key set drives the
     * group restriction query.
     */
    private final Map<String, LoyalGroupEntity> productGroups = new HashMap<>();
    /**
     * Kept between calls and prepared again only when a different connection is passed.
     */
    private PreparedStatement byItemsStatement;
    private PreparedStatement groupRestrictionStatement;

    /**
     * Builds a varchar SQL array so the whole collection binds to the single = ANY (?) parameter.
     */
    private Array createVarcharArray(Connection connection, Collection<String> collection) throws SQLException {
        return connection.createArrayOf("varchar", collection.toArray());
    }

    @Override
    public List<LoyalProductEntity> getLoyalProductsByItems(Connection connection, List<String> items) throws SQLException {
        // Clearing first keeps products and groups from an earlier call out of this result.
        products.clear();
        productGroups.clear();
        if (byItemsStatement == null || byItemsStatement.getConnection() != connection) {
            byItemsStatement = connection.prepareStatement(SQL_SELECT_PRODUCTS_BY_ITEM_WITH_RESTRICTIONS_AND_GROUP_PATH);
        }
        byItemsStatement.setArray(1, createVarcharArray(byItemsStatement.getConnection(), items));
        ResultSet rs = byItemsStatement.executeQuery();
        while (rs.next()) {
            processProductRow(rs);
        }
        // A failure here is only logged, so products are still returned, possibly without group
        // restrictions.
        try {
            initGroups(connection);
        } catch (Exception e) {
            log.error("Oh no.. Could not fill product groups!", e);
        }
        return new ArrayList<>(products.values());
    }

    /**
     * Runs after all product rows are read, so every group code is already in productGroups when
     * the restriction query is built.
     */
    private void initGroups(Connection connection) {
        try {
            initGroupRestrictions(connection);
        } catch (Exception e) {
            log.error("Hm.. Could not init group restrictions!", e);
        }
        // Sets each product's group to the instance stored under its code, so it is the same
        // object that received restrictions.
        for (LoyalProductEntity product : products.values()) {
            LoyalGroupEntity group = product.getGroup();
            if (group == null || StringUtils.isBlank(group.getCode())) {
                continue;
            }
            product.setGroup(productGroups.get(group.getCode()));
        }
    }

    private void initGroupRestrictions(Connection connection) throws SQLException {
        // With no groups there is nothing to query, so an empty array is never bound.
        if (productGroups.isEmpty()) {
            return;
        }
        if (groupRestrictionStatement == null || groupRestrictionStatement.getConnection() != connection) {
            groupRestrictionStatement = connection.prepareStatement(SQL_SELECT_GROUP_RESTRICTIONS);
        }
        // The key set includes supergroups from paths, so restrictions of ancestor groups are
        // loaded too.
        groupRestrictionStatement.setArray(1, createVarcharArray(connection, productGroups.keySet()));
        ResultSet rs = groupRestrictionStatement.executeQuery();
        while (rs.next()) {
            processGroupRestriction(rs);
        }
    }

    /**
     * Reads the group view, whose columns have no r_ prefix, and adds one restriction to an
     * already cached group.
     */
    private void processGroupRestriction(ResultSet rs) throws SQLException {
        String groupCode = rs.getString("group_code");
        LoyalGroupEntity group = productGroups.get(groupCode);
        if (group == null) {
            log.warn("Hmm.. Could not find group[{}] in the local cache.", groupCode);
            return;
        }
        // The casts expect boolean and integer column types; another SQL type throws
        // ClassCastException.
        Boolean deleted = (Boolean) rs.getObject("deleted");
        if (Boolean.TRUE.equals(deleted)) {
            return;
        }
        Integer typeObj = (Integer) rs.getObject("r_type");
        if (typeObj == null) {
            return;
        }
        int rType = typeObj.intValue();
        // 1 - max discount percent, 2 - min price
        if (rType != 1 && rType != 2) {
            return;
        }

        LoyalBaseRestrictionEntity<?> restriction = null;
        if (rType == 1) {
            Double maxValue = (Double) rs.getObject("r_max_value");
            if (maxValue != null) {
                restriction = new LoyalMaxDiscountPercentRestrictionEntity();
                ((LoyalMaxDiscountPercentRestrictionEntity)restriction).setValue(maxValue);
            }
        } else {
            // A null min value skips the restriction here, while addRestriction turns it into 0
            // through getLong.
            Long min_price = (Long) rs.getObject("r_min_value");
            if (min_price != null) {
                restriction = new LoyalMinPriceRestrictionEntity();
                ((LoyalMinPriceRestrictionEntity)restriction).setValue(min_price);
            }
        }
        if (restriction == null) {
            return;
        }
        restriction.setDeleted(false);
        restriction.setCode(rs.getString("code"));
        restriction.setSinceDate(rs.getTimestamp("sincedate"));
        restriction.setSinceTime(rs.getTime("sincetime"));
        restriction.setTillDate(rs.getTimestamp("tilldate"));
        restriction.setTillTime(rs.getTime("tilltime"));
        Integer daysMask = (Integer) rs.getObject("daysmask");
        if (daysMask != null) {
            // Narrowing to short wraps values above 32767, for example 40000 becomes -25536.
            restriction.setDaysMask(daysMask.shortValue());
        }
        restriction.setGroup(group);
        // The set is created lazily on the first restriction for the group.
        if (group.getSaleRestrictions() == null) {
            group.setSaleRestrictions(new HashSet<>());
        }
        group.getSaleRestrictions().add(restriction);
    }

    /**
     * Recursevly go up on group paths and add {@link LoyalGroupEntity} in the
     * local cache if needed.
     *
     * @param pathItems
     *            split of the group path string
     * @param index
     *            current index on the <code>pathItems</code> array
     * @return {@link LoyalGroupEntity} according to the group path on index
     *         <code>index</code>
     */
    private LoyalGroupEntity pathItemsToGroup(String[] pathItems, int index) {
        // Index -1 ends the recursion, so the root group of a path gets a null supergroup.
        if (index < 0 || pathItems == null || index > (pathItems.length - 1)) {
            return null;
        }
        String groupCode = pathItems[index];
        if (StringUtils.isBlank(groupCode)) {
            return null;
        }
        // An existing group stops the walk, because its ancestors were linked when it was first
        // created.
        LoyalGroupEntity lg = productGroups.get(groupCode);
        if (lg == null) {
            lg = new LoyalGroupEntity();
            lg.setCode(groupCode);
            // The parent is resolved before this group is stored. For "A>>>B>>>C" with index 1, B
            // is created, A comes from index 0 with no parent, and then B is put into the map.
            lg.setSuperGroup(pathItemsToGroup(pathItems, index - 1));
            productGroups.put(groupCode, lg);
        }
        return lg;
    }

    /**
     * Process product row in search results. Called in
     * {@link #getLoyalProductsByItems(Connection, List)}.
     *
     * @param rs
     *            {@link ResultSet} for the query
     * @return {@link LoyalProductEntity} for the row.
     * @throws SQLException
     *             on error
     */
    private LoyalProductEntity processProductRow(ResultSet rs) throws SQLException {
        String item = rs.getString("item");
        // A repeated item skips construction and only adds the restriction from this row.
        LoyalProductEntity lp = products.get(item);
        if (lp == null) {
            lp = new LoyalProductEntity();
            lp.setMarkingOfTheGood(item);
            lp.setName(rs.getString("name"));
            lp.setPluginFullClassName(rs.getString("discriminator"));
            lp.setRemoteId(rs.getString("remote_id"));
            lp.setPrecision(rs.getDouble("precision"));
            // The instanceof check skips rows whose group code is SQL NULL.
            if (rs.getObject("group_code") instanceof String) {
                String groupCode = rs.getString("group_code");
                if (StringUtils.isNotBlank(groupCode)) {
                    LoyalGroupEntity group = productGroups.get(groupCode);
                    if (group == null) {
                        group = new LoyalGroupEntity();
                        group.setCode(groupCode);
                        productGroups.put(groupCode, group);
                        String groupPath = rs.getString("path");
                        if (StringUtils.isNotBlank(groupPath)) {
                            // The last path element is taken as the product's own group, so the
                            // walk starts at its parent, length - 2.
                            String[] pathItems = groupPath.split(">>>");
                            if (pathItems.length > 1) {
                                group.setSuperGroup(pathItemsToGroup(pathItems, pathItems.length - 2));
                            }
                        }
                    }
                    lp.setGroup(group);
                }

            }
            products.put(item, lp);
        }
        addRestriction(lp, rs);
        return lp;
    }

    private void addRestriction(LoyalProductEntity product, ResultSet rs) throws SQLException {
        // Product restriction columns carry an r_ prefix; deleted restrictions are skipped.
        Boolean deleted = (Boolean) rs.getObject("r_deleted");
        if (Boolean.TRUE.equals(deleted)) {
            return;
        }
        Integer typeObj = (Integer) rs.getObject("r_type");
        if (typeObj == null) {
            return;
        }
        int rType = typeObj.intValue();
        // 1 - max discount percent, 2 - min price
        if (rType != 1 && rType != 2) {
            return;
        }

        // Stays null for an unknown type or a null max value, and then nothing is added.
        LoyalBaseRestrictionEntity<?> restriction = null;
        if (rType == 1) {
            Double maxValue = (Double) rs.getObject("r_max_value");
            if (maxValue != null) {
                restriction = new LoyalMaxDiscountPercentRestrictionEntity();
                ((LoyalMaxDiscountPercentRestrictionEntity)restriction).setValue(maxValue);
            }
        } else {
            // getLong returns 0 for SQL NULL, so a min price restriction with value 0 is still
            // created.
            restriction = new LoyalMinPriceRestrictionEntity();
            ((LoyalMinPriceRestrictionEntity)restriction).setValue(rs.getLong("r_min_value"));
        }
        if (restriction == null) {
            return;
        }
        restriction.setDeleted(false);
        restriction.setCode(rs.getString("r_code"));
        restriction.setSinceDate(rs.getTimestamp("r_sdate"));
        restriction.setSinceTime(rs.getTime("r_stime"));
        restriction.setTillDate(rs.getTimestamp("r_tdate"));
        restriction.setTillTime(rs.getTime("r_ttime"));
        Integer daysMask = (Integer) rs.getObject("r_daysmask");
        if (daysMask != null) {
            restriction.setDaysMask(daysMask.shortValue());
        }
        // The restriction is linked back to the product it belongs to, and the set is created on
        // first use.
        restriction.setProduct(product);
        if (product.getSaleRestrictions() == null) {
            product.setSaleRestrictions(new HashSet<>());
        }
        product.getSaleRestrictions().add(restriction);
    }

}
