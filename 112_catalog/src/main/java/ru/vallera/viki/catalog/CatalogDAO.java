/*
 * Reads and writes the tile grid held in PostgreSQL through the one connection given to the
 * constructor, using the statement helpers inherited from PostgreSQLDAO. Each tile is addressed by
 * three keys: tile_group_order_number, column_index and row_index. Reads go to the v_catalog_tiles
 * view. Writes go to vs_catalog_tiles and, for product images, to cg_images and
 * cg_images_to_products. Writes run an update first and follow it with an insert only when the
 * update returns a count of zero; group names live in vs_catalog_tile_groups, keyed by
 * order_number.
 */
package ru.vallera.viki.catalog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.service.finder.PostgreSQLDAO;
import ru.vallera.viki.catalog.tiles.CatalogTile;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.catalog.tiles.TileType;
import ru.vallera.viki.gwt.core.client.dto.BaseTile;

public class CatalogDAO extends PostgreSQLDAO {
    /**
     * Set once in the constructor and handed out by getConnection; nothing in this class closes
     * it.
     */
    private final Connection connection;

    private static final String UPDATE_TILE = "UPDATE vs_catalog_tiles SET product_item = ?, name = ?, group_id = ?, product_quantity = ? WHERE tile_group_order_number = ? AND column_index = ? AND row_index = ?";
    private static final String DELETE_TILE = "DELETE FROM vs_catalog_tiles WHERE tile_group_order_number = ? AND column_index = ? AND row_index = ?";
    private static final String INSERT_TILE = "INSERT INTO vs_catalog_tiles (product_item, group_id, name, product_quantity, tile_group_order_number, column_index, row_index) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String UPDATE_TILE_IMAGE = "UPDATE cg_images SET content = ? WHERE url = ?";
    private static final String INSERT_TILE_IMAGE = "INSERT INTO cg_images (content, url) VALUES (?, ?)";
    private static final String UPDATE_TILE_IMAGE_RELATION = "UPDATE cg_images_to_products SET product_remote_id = ? WHERE image_url = ?";
    private static final String INSERT_TILE_IMAGE_RELATION = "INSERT INTO cg_images_to_products (product_remote_id, image_url) VALUES (?, ?)";

    private static final String SELECT_TILE = "SELECT * FROM v_catalog_tiles WHERE tile_group_order_number = ? AND column_index = ? AND row_index = ?";

    /**
     * On an empty table MAX is NULL, so the query yields 6; otherwise it returns the largest
     * group_id plus one, e.g. a largest of 12 gives 13.
     */
    private static final String NEXT_TILE_GROUP_ID = "SELECT COALESCE(MAX(group_id), 5) + 1 FROM vs_catalog_tiles";

    private static final String UPDATE_TILE_GROUPS = "UPDATE vs_catalog_tile_groups SET name = ? WHERE order_number = ?";
    private static final String UPDATE_TILES = "UPDATE vs_catalog_tiles SET name = ? WHERE group_id = ?";

    /**
     * Package-private, so instances are created from within this package.
     */
    CatalogDAO(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Looks up one tile by group, column and row; when the view has no row the result is an EMPTY
     * tile with only its coordinates set. The CatalogTile constructor takes row before column,
     * while the query binds column before row.
     */
    public CatalogTile getCatalogTile(final BaseTile tile) throws SQLException {
        ResultSet rs = runStatement(SELECT_TILE,
                st -> {
                    st.setInt(1, tile.getGroup());
                    st.setInt(2, tile.getColumn());
                    st.setInt(3, tile.getRow());
                });
        final CatalogTile result = new CatalogTile(tile.getGroup(), tile.getRow(), tile.getColumn());
        if (!rs.next()) {
            return result.setType(TileType.EMPTY);
        }
        return result
                .setShortName(rs.getString("short_name"))
                .setProductName(rs.getString("product_name"))
                .setProductItem(rs.getString("product_item"))
                .setAmount(rs.getLong("product_quantity"))
                .setAmountReadonly(rs.getBoolean("product_quantity_readonly"))
                .setPrecision(rs.getDouble("product_precision"))
                .setGroupId((Integer) rs.getObject("group_id"))
                .setType(rs.getString("product_item") != null ? TileType.PRODUCT : TileType.GROUP)
                .setImage(rs.getString("image_content"))
                .setRemoteId(rs.getString("product_remote_id"))
                .setURL(rs.getString("url"));
    }

    /**
     * Returns the value from NEXT_TILE_GROUP_ID, or 5 when the query fails (the error is logged)
     * or returns no row.
     */
    public Integer getNextGroupId() {
        try {
            ResultSet rs = runStatement(NEXT_TILE_GROUP_ID, st -> {
            });
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("Can't get next group id ", e);
        }
        return 5;
    }

    public void updateOrInsertTile(final CatalogTile tile) throws SQLException {
        updateOrInsertTileWithImage(tile, false);
    }

    public void updateOrInsertTileWithImage(final CatalogTile tile) throws SQLException {
        updateOrInsertTileWithImage(tile, true);
    }

    /**
     * Persists one tile: EMPTY tiles are deleted, other tiles are updated by their grid keys, and
     * when that statement reports zero rows an insert with the tile's values follows. Image rows
     * are written only when the flag is set and the tile is a product with both image content and
     * a URL.
     */
    private void updateOrInsertTileWithImage(final CatalogTile tile, boolean insertOrUpdateImage) throws SQLException {
        int updateRows;
        if (tile.getType() == TileType.EMPTY) {
            updateRows = execStatement(DELETE_TILE, st -> {
                st.setInt(1, tile.getTileGroupOrderNumber());
                st.setInt(2, tile.getColumnIndex());
                st.setInt(3, tile.getRowIndex());
            });
        } else {
            updateRows = execStatement(UPDATE_TILE, st -> {
                st.setString(1, tile.getProductItem());
                // StringUtils.left cuts the name to its first 30 characters; a null name stays
                // null.
                st.setString(2, StringUtils.left(tile.getShortName(), 30));
                // setObject lets a null group id or amount be written as NULL.
                st.setObject(3, tile.getGroupId());
                st.setObject(4, tile.getAmount());
                st.setInt(5, tile.getTileGroupOrderNumber());
                st.setInt(6, tile.getColumnIndex());
                st.setInt(7, tile.getRowIndex());
            });
        }
        if (updateRows == 0) {
            execStatement(INSERT_TILE, st -> {
                st.setString(1, tile.getProductItem());
                st.setObject(2, tile.getGroupId());
                st.setString(3, StringUtils.left(tile.getShortName(), 30));
                st.setObject(4, tile.getAmount());
                st.setInt(5, tile.getTileGroupOrderNumber());
                st.setInt(6, tile.getColumnIndex());
                st.setInt(7, tile.getRowIndex());
            });
        }
        // Image content is upserted by URL first, then the link from that URL to the product's
        // remote id, each with the same update-then-insert step.
        if (insertOrUpdateImage && tile.getType() == TileType.PRODUCT && tile.getImage() != null && tile.getURL() != null) {
            updateRows = execStatement(UPDATE_TILE_IMAGE, st -> {
                st.setString(1, tile.getImage());
                st.setString(2, tile.getURL());
            });
            if (updateRows == 0) {
                execStatement(INSERT_TILE_IMAGE, st -> {
                    st.setString(1, tile.getImage());
                    st.setString(2, tile.getURL());
                });
            }
            updateRows = execStatement(UPDATE_TILE_IMAGE_RELATION, st -> {
                st.setString(1, tile.getRemoteId());
                st.setString(2, tile.getURL());
            });
            if (updateRows == 0) {
                execStatement(INSERT_TILE_IMAGE_RELATION, st -> {
                    st.setString(1, tile.getRemoteId());
                    st.setString(2, tile.getURL());
                });
            }
        }
    }

    /**
     * Sets the group name by order_number; when no row matches, nothing changes and no insert
     * follows.
     */
    public void updateTileGroup(final CatalogTileGroup group) throws SQLException {
        execStatement(UPDATE_TILE_GROUPS, st -> {
            if (group.getName() == null) {
                st.setNull(1, Types.VARCHAR);
            } else {
                st.setString(1, group.getName());
            }
            st.setInt(2, group.getOrderNumber());
        });
    }

    /**
     * Renames every tile whose group_id equals the group's order number; a null name is written as
     * NULL.
     */
    public void updateTileSubGroup(final CatalogTileGroup group) throws SQLException {
        execStatement(UPDATE_TILES, st -> {
            if (group.getName() == null) {
                st.setNull(1, Types.VARCHAR);
            } else {
                st.setString(1, group.getName());
            }
            st.setInt(2, group.getOrderNumber());
        });
    }

    /**
     * Copies display data from the view into the tile's data object; when no row exists the tile
     * is left unchanged.
     */
    public void refreshTileName(final BaseTile tile) throws SQLException {
        ResultSet rs = runStatement(SELECT_TILE,
                st -> {
                    st.setInt(1, tile.getGroup());
                    st.setInt(2, tile.getColumn());
                    st.setInt(3, tile.getRow());
                });

        if (rs.next()) {
            String shortName = rs.getString("short_name");
            String fullName = rs.getString("product_name");
            // A NULL quantity defaults to 1000.
            long product_quantity = ObjectUtils.defaultIfNull(rs.getObject("product_quantity", Long.class), 1000L);

            // The short name is used when it is non-empty; otherwise the full product name is
            // shown.
            tile.getTileData()
                    .setName(StringUtils.isNotEmpty(shortName) ? shortName : fullName)
                    .setAmount(product_quantity)
                    .setAmountReadOnly(rs.getBoolean("product_quantity_readonly"))
                    .setPrecision(rs.getDouble("product_precision"));
        }
    }

    /**
     * Removes every tile of one group order number; SQL errors are logged as warnings and
     * swallowed.
     */
    public void deleteTile(Integer groupId) {
        try {
            execSQL("DELETE FROM vs_catalog_tiles WHERE tile_group_order_number = " + groupId);
        } catch (SQLException e) {
            log.warn("Can't delete children tiles of group {}", groupId, e);
        }
    }

    /**
     * Both statements share one try block, so if the truncate fails the group names are not reset;
     * errors are only logged.
     */
    public void clear() {
        try {
            execSQL("TRUNCATE TABLE vs_catalog_tiles");
            execSQL("UPDATE vs_catalog_tile_groups SET name = null");
        } catch (SQLException e) {
            log.warn("Can't clear all tiles", e);
        }
    }

}
