/*
 * Reads and writes the tile layout of a catalog, where each tile is addressed by group order
 * number, column and row. The SQL runs through the inherited runStatement, execStatement and
 * execSQL helpers. getCatalogTile and refreshTileName read one row of the v_catalog_tiles view.
 * updateOrInsertTileWithImage either deletes or updates a tile row, inserts it when no row was
 * affected, and can then upsert the product image and its product link the same way. The remaining
 * methods rename groups in bulk or remove tiles; deleteTile and clear log SQL failures instead of
 * throwing them.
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
	 * Set once in the constructor and handed out unchanged by getConnection.
	 */
	private final Connection connection;

	private static final String UPDATE_TILE = "UPDATE vs_catalog_tiles SET product_item = ?, name = ?, group_id = ?, " +
			"product_quantity = ?, product_price = ? WHERE tile_group_order_number = ? AND column_index = ? AND row_index = ?";

	private static final String DELETE_TILE = "DELETE FROM vs_catalog_tiles WHERE tile_group_order_number = ? AND " +
			"column_index = ? AND row_index = ?";

	private static final String INSERT_TILE = "INSERT INTO vs_catalog_tiles (product_item, group_id, name, product_quantity, product_price, " +
			"tile_group_order_number, column_index, row_index) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String UPDATE_TILE_IMAGE = "UPDATE cg_images SET content = ? WHERE url = ?";

	private static final String INSERT_TILE_IMAGE = "INSERT INTO cg_images (content, url) VALUES (?, ?)";

	private static final String UPDATE_TILE_IMAGE_RELATION = "UPDATE cg_images_to_products SET product_remote_id = ?, " +
			"product_item = ? WHERE image_url = ?";

	private static final String INSERT_TILE_IMAGE_RELATION = "INSERT INTO cg_images_to_products (product_remote_id, product_item, image_url) " +
			"VALUES (?, ?, ?)";

	private static final String SELECT_TILE = "SELECT * FROM v_catalog_tiles WHERE tile_group_order_number = ? AND column_index = ? AND row_index = ?";

	/**
	 * On an empty table MAX is null, so COALESCE gives 5 and the query returns 6; if the highest
	 * group_id is 12 it returns 13.
	 */
	private static final String NEXT_TILE_GROUP_ID = "SELECT COALESCE(MAX(group_id), 5) + 1 FROM vs_catalog_tiles";

	private static final String UPDATE_TILE_GROUPS = "UPDATE vs_catalog_tile_groups SET name = ? WHERE order_number = ?";
	private static final String UPDATE_TILES = "UPDATE vs_catalog_tiles SET name = ? WHERE group_id = ?";

	CatalogDAO(Connection connection) {
		super();
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public CatalogTile getCatalogTile(BaseTile<?> tile) throws SQLException {
		CatalogTile result = new CatalogTile(tile.getGroup(), tile.getRow(), tile.getColumn());
		// Parameters follow the WHERE clause order of group, column, row, not the tile's
		// row-then-column constructor order.
		try(ResultSet rs = runStatement(SELECT_TILE, st -> {
			st.setInt(1, tile.getGroup());
			st.setInt(2, tile.getColumn());
			st.setInt(3, tile.getRow());
		})) {
			// No row at this position yields an EMPTY tile carrying only its coordinates.
			if (!rs.next()) {

				return result.setType(TileType.EMPTY);
			}
			// The type depends only on product_item: non-null means PRODUCT, null means GROUP.
			// Price is read as a boxed Long so a SQL null stays null, while getLong turns a null
			// quantity into 0.
			return result.setShortName(rs.getString("short_name"))
						 .setProductName(rs.getString("product_name"))
						 .setProductItem(rs.getString("product_item"))
						 .setAmount(rs.getLong("product_quantity"))
						 .setPrice(rs.getObject("product_price", Long.class))
						 .setAmountReadonly(rs.getBoolean("product_quantity_readonly"))
						 .setPrecision(rs.getDouble("product_precision"))
						 .setGroupId(((Integer) rs.getObject("group_id")))
						 .setType(rs.getString("product_item") != null ? TileType.PRODUCT : TileType.GROUP)
						 .setImage(rs.getString("image_content"))
						 .setRemoteId(rs.getString("product_remote_id"))
						 .setURL(rs.getString("url"));
		}
	}

	/**
	 * Returns the query's value; if the query yields no row or throws, the exception is logged and
	 * 5 is returned.
	 */
	public Integer getNextGroupId() {
		try (ResultSet rs = runStatement(NEXT_TILE_GROUP_ID, st -> {})) {
			if (rs.next()) {
				return rs.getInt(1);
			}

		} catch (SQLException e) {
			log.error("Can't get next group id ", e);
		}

		return 5;
	}

	public void updateOrInsertTile(CatalogTile tile) throws SQLException {
		updateOrInsertTileWithImage(tile, false);
	}

	public void updateOrInsertTileWithImage(CatalogTile tile) throws SQLException {
		updateOrInsertTileWithImage(tile, true);
	}

	/**
	 * Upserts by trying the UPDATE or DELETE first and inserting when the affected-row count is 0.
	 * The public overloads choose whether the image tables are touched.
	 */
	private void updateOrInsertTileWithImage(CatalogTile tile, boolean insertOrUpdateImage) throws SQLException {
		int updateRows;
		if(tile.getType()==TileType.EMPTY){

			updateRows = execStatement(DELETE_TILE, st -> {
				st.setInt(1, tile.getTileGroupOrderNumber());
				st.setInt(2, tile.getColumnIndex());
				st.setInt(3, tile.getRowIndex());
			});

		}else{

			updateRows = execStatement(UPDATE_TILE, st -> {
				st.setString(1, tile.getProductItem());
				// The name is cut to at most 30 characters; StringUtils.left passes a null name
				// through as null.
				st.setString(2, StringUtils.left(tile.getShortName(), 30));
				// setObject lets a null group id, amount or price be written as SQL NULL.
				st.setObject(3, tile.getGroupId());
				st.setObject(4, tile.getAmount());
				st.setObject(5, tile.getPrice());

				st.setInt(6, tile.getTileGroupOrderNumber());
				st.setInt(7, tile.getColumnIndex());
				st.setInt(8, tile.getRowIndex());
			});
		}

		// Zero affected rows means no row existed at this group, column and row, so a new one is
		// inserted with the same values.
		if (updateRows == 0) {
			execStatement(INSERT_TILE, st -> {
				st.setString(1, tile.getProductItem());
				st.setObject(2, tile.getGroupId());
				st.setString(3, StringUtils.left(tile.getShortName(), 30));
				st.setObject(4, tile.getAmount());
				st.setObject(5, tile.getPrice());

				st.setInt(6, tile.getTileGroupOrderNumber());
				st.setInt(7, tile.getColumnIndex());
				st.setInt(8, tile.getRowIndex());
			});
		}

		// Image rows are written only by the image overload, and only for PRODUCT tiles that have
		// both image content and a URL.
		if(insertOrUpdateImage && tile.getType() == TileType.PRODUCT && tile.getImage() != null && tile.getURL() != null){
			// The image row is keyed by its URL: rewrite its content, or insert it if no row has
			// that URL.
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
			// The product link is also keyed by image URL, so one URL maps to the latest remote id
			// and product item written.
			updateRows = execStatement(UPDATE_TILE_IMAGE_RELATION, st -> {
				st.setString(1, tile.getRemoteId());
				st.setString(2, tile.getProductItem());
				st.setString(3, tile.getURL());
			});
			if (updateRows == 0) {
				execStatement(INSERT_TILE_IMAGE_RELATION, st -> {
					st.setString(1, tile.getRemoteId());
					st.setString(2, tile.getProductItem());
					st.setString(3, tile.getURL());
				});
			}
		}
	}

	public void updateTileGroup(CatalogTileGroup group) throws SQLException {
		execStatement(UPDATE_TILE_GROUPS, st -> {
			// A null name is bound explicitly as VARCHAR NULL, which clears the group name.
			if (group.getName() == null)
				st.setNull(1, Types.VARCHAR);
			else st.setString(1, group.getName());
			st.setInt(2, group.getOrderNumber());
		});
	}

	/**
	 * Renames every tile whose group_id equals the group's order number, not tiles positioned
	 * inside that group.
	 */
	public void updateTileSubGroup(CatalogTileGroup group) throws SQLException {
		execStatement(UPDATE_TILES, st -> {
			if (group.getName() == null)
				st.setNull(1, Types.VARCHAR);
			else st.setString(1, group.getName());
			st.setInt(2, group.getOrderNumber());
		});
	}

	public void refreshTileName(BaseTile<?> tile) throws SQLException {
		try (ResultSet rs = runStatement(SELECT_TILE, st -> {
			st.setInt(1, tile.getGroup());
			st.setInt(2, tile.getColumn());
			st.setInt(3, tile.getRow());
		})) {
			// With no row at that position the tile data is left untouched.
			if (rs.next()) {
				final String shortName = rs.getString("short_name");
				final String fullName = rs.getString("product_name");
				
				// A null quantity defaults to 1000, so a row with product_quantity NULL sets
				// amount 1000.
				final long product_quantity = (ObjectUtils.defaultIfNull(rs.getObject("product_quantity", Long.class), 1000L));
				
				// The displayed name prefers the short name and falls back to the full product
				// name when the short one is null or empty.
				tile.getTileData()
						.setName(StringUtils.isNotEmpty(shortName) ? shortName : fullName)
						.setAmount(product_quantity)
						.setAmountReadOnly(rs.getBoolean("product_quantity_readonly"))
						.setPrecision(rs.getDouble("product_precision"));
					
			}
		}
	}

	public void deleteTile(Integer groupId) {
		try {
			// Removes every tile placed in the group; the id is concatenated into the SQL text,
			// and a null id gives "= null", which matches no rows.
			execSQL("DELETE FROM vs_catalog_tiles WHERE tile_group_order_number = " + groupId);
		} catch (SQLException e) {
			log.warn("Can't delete children tiles of group {}", groupId, e);
		}
	}

	public void clear() {
		try {
			// Both statements share one try block, so if the truncate fails the group names are
			// not reset either.
			execSQL("TRUNCATE TABLE vs_catalog_tiles");
			execSQL("UPDATE vs_catalog_tile_groups SET name = null");
		} catch (SQLException e) {
			log.warn("Can't clear all tiles", e);
		}
	}
}
