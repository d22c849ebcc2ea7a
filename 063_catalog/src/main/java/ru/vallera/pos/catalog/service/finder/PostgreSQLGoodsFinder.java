/*
 * Looks up goods in a PostgreSQL catalog database with SQL assembled from shared column lists,
 * binding parameters through runStatement and passing each result set to ProductEntityHandler or
 * ProductBaseInfoHandler. Single-product lookups build full ProductEntity objects, and the barcode
 * and item lookups also attach every product whose parent_item is the found item. Paged searches
 * return lighter ProductBaseInfo rows using LIMIT and OFFSET. Other queries pick products not yet
 * sent to the hub or ERP under a retry limit, build flat export rows, read tile and image data,
 * and test catalog-wide flags with EXISTS. Every public method except deleteAllProducts catches
 * SQLException and returns null, an empty list or false instead.
 */
package ru.vallera.pos.catalog.service.finder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.ProductBaseInfo;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTileEntity;
import ru.vallera.pos.catalog.handlers.ProductBaseInfoHandler;
import ru.vallera.pos.catalog.handlers.ProductEntityHandler;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.catalog.DataSource;

/**
 * Ищет товары в БД каталога, размещенной локально в Postgresql.
 */
public abstract class PostgreSQLGoodsFinder extends PostgreSQLDAO {
	
	/**
	 * Read once when the instance is built; only the name search uses it, to get the SQL prefix
	 * for its pattern.
	 */
	private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
	
	/**
	 * Fills gaps from cg_price rows so the handlers always get values: a missing begindate becomes
	 * now minus one year, currency becomes RUB, price_number becomes 1 and price becomes 0. With
	 * the LEFT JOIN, a product with no price row still gets price 0.
	 */
	private static final String PRICE_FIELDS = "p.id, (COALESCE((p.begindate)::timestamp with time zone, (now() - '1 year'::interval)))::timestamp without time zone AS begindate, (COALESCE(p.id_currency, 'RUB'::character varying))::character varying(3) AS id_currency, p.endDate, COALESCE(p.price_number, 1) AS price_number, COALESCE(p.price, (0)::bigint) AS price";
	/**
	 * Columns read from v_get_product for full entities; FIND_PRODUCT_BY_ITEM and the other view
	 * queries append the price, barcode and group lists after these, so the column order must stay
	 * in step with what ProductEntityHandler reads.
	 */
	private static final String PRODUCT_FIELDS_VIEW =
			"item, " +
					"discriminator, " +
					"measure_code, " +
					"product_name, " +
					"short_name, " +
					"sort_order, " +
					"tax, " +
					"precision, " +
					"status, " +
					"category_mask, " +
					"remote_id, " +
					"erp_id, " +
					"hub_sent, " +
					"hub_try_count, " +
					"erp_sent, " +
					"erp_try_count, " +
					"lastimporttime, " +
					"insert_source, " +
					"update_source, " +
					"parent_item, " +
					"min_retail_price, " +
					"origin_country_code, " +
					"custom_entry_num, " +
					"excise_duty, " +
					"goods_attribute, " +
					"marked, " +
					"partial_content, " +
					"additional_info, " +
					"crpt_product_group, " +
					"excise, " +
					"min_age";
	private static final String PRICE_FIELDS_VIEW =
			"id, " +
					"beginDate, " +
					"id_currency, " +
					"endDate, " +
					"price_number, " +
					"price";

	/**
	 * Columns for the tile query; the image content is aliased image_content.
	 */
	private static final String PRODUCT_TILE_FIELDS = "pr.item, pr.name, pr.precision, pr.remote_id, ci.content image_content, ci.url";
	private static final String BARCODE_FIELDS_VIEW =
			"barcode, " +
					"product_item, " +
					"count, " +
					"type";
	private static final String GROUP_FIELDS_VIEW = "group_name";
	/**
	 * Columns for the paged ProductBaseInfo searches, joined with PRICE_FIELDS; aliases such as
	 * product_name must match what ProductBaseInfoHandler reads.
	 */
	private static final String PRODUCT_BASE_FIELDS = "pr.item, pr.name product_name, b.barcode, b.type, COALESCE(p.price, (0)::bigint) AS price, pr.precision, pr.discriminator, pr.measure_code, pr.remote_id, pr.erp_id, spr.alc_code, spr.alc_type_code, spr.volume, spr.alcoholic_content, mrp.min_retail_price, pr.origin_country_code, pr.custom_entry_num, pr.excise_duty, pr.goods_attribute, pr.marked, pr.partial_content, pr.additional_info, pr.excise, pr.min_age";

	private static final String FIND_PRODUCT_BY_ITEM = "SELECT "
			+ PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW
			+ " FROM v_get_product WHERE item = ?";
	private static final String FIND_PRODUCT_BY_PARENT_ITEM = "SELECT " + PRODUCT_FIELDS_VIEW
			+ ", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW
			+ " FROM v_get_product WHERE parent_item = ?";
	/**
	 * The subquery must yield at most one product_item. If one barcode belongs to two products,
	 * PostgreSQL raises an error, which getProductByBarcode logs before returning null.
	 */
	private static final String FIND_PRODUCTS_BY_BARCODE = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW
			+ ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW
			+ " FROM v_get_product WHERE item = (SELECT product_item FROM cg_barcode WHERE barcode = ?)";
	/**
	 * ILIKE makes the match case-insensitive, and only barcodes of type SHORT_TYPE count as
	 * articles. Because of the LEFT JOINs, each product can give one row per price and barcode
	 * pair, and LIMIT/OFFSET count those joined rows.
	 */
	private static final String FIND_PRODUCTS_BY_ARTICLE_ILIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE b.barcode ILIKE ? AND b.type = 'SHORT_TYPE' ORDER BY pr.name LIMIT ? OFFSET ?";
	/**
	 * Exact match on a SHORT_TYPE barcode; sorting by product_name fixes the order in which the
	 * handler sees the rows.
	 */
	private static final String FIND_PRODUCT_BY_ARTICLE = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product " +
			" WHERE barcode = ? AND type = 'SHORT_TYPE' ORDER BY product_name";
	private static final String FIND_PRODUCTS_BY_NAME_ILIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE pr.name ILIKE ? ORDER BY pr.name LIMIT ? OFFSET ? ";
	/**
	 * Items whose length is exactly 30 are left out. LIKE is case-sensitive here, unlike the name
	 * and article searches.
	 */
	private static final String FIND_PRODUCTS_BY_ITEM_LIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE length(pr.item) != 30 AND pr.item LIKE ? ORDER BY pr.name LIMIT ? OFFSET ? ";
	private static final String FIND_PRODUCTS_BY_DISCRIMINATOR = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE discriminator = ? ORDER BY pr.name LIMIT ? OFFSET ?";
	private static final String FIND_PRODUCTS_BY_MARKED = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE marked = ? ORDER BY pr.name LIMIT ? OFFSET ?";
	/**
	 * The explicit type IS NULL test keeps barcodes with no type, because NULL != 'SHORT_TYPE' is
	 * not true in SQL and would drop them.
	 */
	private static final String FIND_PRODUCTS_BY_BARCODE_LIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE (b.barcode LIKE ?) AND (b.type IS NULL OR b.type != 'SHORT_TYPE') ORDER BY pr.name LIMIT ? OFFSET ?";
	/**
	 * Products without a price row compare as 0, so searching for price 0 also returns unpriced
	 * products.
	 */
	private static final String FIND_PRODUCTS_BY_PRICE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE COALESCE(p.price, (0)::bigint) = ? " +
			" ORDER BY pr.name " +
			" LIMIT ? " +
			" OFFSET ?";
	/**
	 * Parameter order: 1 is the import time, 2 to 4 are the insert_source ids, 5 to 7 are the
	 * update_source ids, and 8 is the retry limit. At most 100 rows come back per call.
	 */
	private static final String FIND_UNSENT_EGAIS_PRODUCTS_HUB =
			"SELECT " +
			PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " " +
					"FROM v_get_product  " +
					"WHERE lastimporttime >= ? AND " +
					" (insert_source = ? OR insert_source = ? OR insert_source = ? OR update_source = ? OR update_source = ? OR update_source = ?) " +
					" AND hub_sent = false " +
					" AND hub_try_count < ? " +
					" LIMIT 100";
	/**
	 * The row limit is formatted into the text as %d, not bound as a parameter. For example, size
	 * 50 gives LIMIT 50, and the only bound parameter is the retry limit.
	 */
	private static final String FIND_UNSENT_EGAIS_PRODUCTS_ERP =
			"SELECT " +
			PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " " +
					"FROM v_get_product  " +
					"WHERE erp_sent = false " +
					" AND erp_try_count < ? " +
					" LIMIT %d";
	private static final String GET_EXPORT_PRODUCTS = "SELECT * FROM v_get_export_products ORDER BY name, barcode";

	private static final String SEARCH_SPIRIT_PRODUCTS_FIELDS = "SELECT DISTINCT pr.item, pr.name, pr.alc_code, pr.alc_type_code, pr.alcoholic_content, pr.volume, pr.barcode, " +
			"pr.producer_regid, pr.producer_type, pr.producer_inn, pr.producer_kpp, pr.producer_fullname, pr.producer_shortname, pr.producer_country, pr.producer_regioncode, pr.producer_address";
	/**
	 * alc_code is an array column in the view, so = ANY matches a row when any of its codes equals
	 * the argument.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE = SEARCH_SPIRIT_PRODUCTS_FIELDS + " FROM v_search_spirit_product pr WHERE ? = ANY(alc_code) ";
	/**
	 * unnest gives one row per code of the array, so the LIKE test applies to each code
	 * separately, and LIMIT counts those expanded rows.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE_LIKE = SEARCH_SPIRIT_PRODUCTS_FIELDS + " FROM v_search_spirit_product pr, unnest(pr.alc_code) ac WHERE ac LIKE ? LIMIT ? ";
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_NAME_ILIKE = SEARCH_SPIRIT_PRODUCTS_FIELDS + " FROM v_search_spirit_product pr WHERE name ILIKE ? LIMIT ? ";

	/**
	 * Images are joined through either the product's remote_id or its erp_id; a product without an
	 * image still gives a row, with null image columns.
	 */
	private static final String SEARCH_TILE_PRODUCT = "SELECT " + PRODUCT_TILE_FIELDS + " FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_images_to_products cip ON (cip.product_remote_id = pr.remote_id OR cip.product_remote_id = pr.erp_id) " +
			" LEFT JOIN cg_images ci ON ci.url = cip.image_url" +
			" WHERE item = ?";

	/**
	 * True when at least one unmarked product has a spirits row whose alc_type_code starts with
	 * one of the listed prefixes. The match is by prefix through LIKE, so '261' also matches
	 * '2610'.
	 */
	private static final String HAS_UNMARKED_BEER = "SELECT EXISTS( " +
			"SELECT * FROM cg_product p " +
			" INNER JOIN cg_productspirits a ON (p.item = a.item) " +
			" INNER JOIN (" +
			"    SELECT * FROM (VALUES('2606'), ('2607'), ('2608'), ('261'), ('262'), ('263'), ('500'), ('510'), ('520')) AS lookup(acl_type_code)" +
			"  ) e ON (a.alc_type_code LIKE e.acl_type_code||'%')" +
			"  WHERE p.marked = FALSE)";

	private static final String HAS_MARKED_PRODUCTS = "SELECT EXISTS(SELECT * FROM cg_product WHERE marked=TRUE)";
	/**
	 * True when any product was inserted or updated with source id 2.
	 */
	private static final String HAS_FRONTOL_PRODUCTS = "SELECT EXISTS(SELECT * FROM cg_product WHERE insert_source=2 OR update_source=2)";

	/**
	 * Returns null when no product has the barcode or the query fails; child products are attached
	 * through getProductEntity.
	 */
	public ProductEntity getProductByBarcode(String barcode) {
		ProductEntity result = null;
		try {
			result = getProductEntity(barcode, FIND_PRODUCTS_BY_BARCODE);
		} catch (SQLException e) {
			logSQLException("getProductByBarcode " + barcode, e);
		}
		return result;
	}

	public ProductEntity getProductByItem(String item) {
		ProductEntity result = null;
		try {
			result = getProductEntity(item, FIND_PRODUCT_BY_ITEM);
		} catch (SQLException e) {
			logSQLException("getProductByItem " + item, e);
		}
		return result;
	}

	/**
	 * The remote id and the ERP id are both compared with product_remote_id, and the item with
	 * product_item. With no ORDER BY, the first non-blank image_url in whatever order the database
	 * returns wins. An SQLException ends the search, and null is returned.
	 */
	public String getImageUrlByIdentifiers(final String item, String remoteId, String erpId) {
		try {
			String query = "SELECT image_url FROM cg_images_to_products WHERE " +
					"(product_remote_id = ? OR product_remote_id = ? OR product_item = ?)";
			try (PreparedStatement st = getConnection().prepareStatement(query)) {
				st.setString(1, remoteId);
				st.setString(2, erpId);
				st.setString(3, item);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						String image = rs.getString("image_url");
						if (!StringUtils.isBlank(image)) {
							return image;
						}
					}
				}
			}
		} catch (SQLException e) {
		}
		return null;
	}


	/**
	 * The LEFT JOINs give a row even when the product has no image, with null content; blank
	 * content is skipped. The result is null when no non-blank content exists, the item is
	 * unknown, or the query fails.
	 */
	public String getImageByItem(final String item) {
		try {
			String query = "SELECT ci.content AS image_content " +
					"FROM cg_product p " +
					"LEFT JOIN cg_images_to_products cip ON (cip.product_remote_id = p.remote_id " +
					"OR cip.product_remote_id = p.erp_id OR cip.product_remote_id = p.erp_id) " +
					"LEFT JOIN cg_images ci ON ci.url = cip.image_url " +
					" WHERE p.item = ?";
			try (PreparedStatement st = getConnection().prepareStatement(query)) {
				st.setString(1, item);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						String image = rs.getString("image_content");
						if (!StringUtils.isBlank(image)) {
							return image;
						}
					}
				}
			}
		} catch (SQLException e) {
		}
		return null;
	}

	/**
	 * The handler gets getProductByItem as a lookup by item. When a product with an item is found,
	 * its children (rows whose parent_item equals that item) are added to its child list. Children
	 * are loaded without their own children, because getChildProducts calls processProductEntities
	 * directly.
	 */
	@Nullable
	private ProductEntity getProductEntity(String value, String sqlFindProductEntity) throws SQLException {
		ProductEntity result;
		ResultSet rs = runStatement(sqlFindProductEntity, st -> st.setString(1, value));
		result = ProductEntityHandler.processProductEntity(getConnection(), rs, this::getProductByItem);
		if (result != null && result.getItem() != null) {
			result.getChildProducts().addAll(getChildProducts(result.getItem()));
		}
		return result;
	}

	/**
	 * A failed query is logged and gives an empty collection, so the parent is still returned
	 * without children.
	 */
	private Collection<? extends ProductEntity> getChildProducts(String parentItem) {
		try {
			ResultSet rs = runStatement(FIND_PRODUCT_BY_PARENT_ITEM, st -> st.setString(1, parentItem));
			return ProductEntityHandler.processProductEntities(getConnection(), rs);
		} catch (SQLException e) {
			logSQLException("getProductsByParentItem " + parentItem, e);
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike the barcode and item lookups, this method does not attach child products.
	 */
	public ProductEntity getProductByArticle(String article) {
		ProductEntity result = null;
		try {
			ResultSet rs = runStatement(FIND_PRODUCT_BY_ARTICLE, st -> st.setString(1, article));

			result = ProductEntityHandler.processProductEntity(getConnection(), rs, this::getProductByItem);
		} catch (SQLException e) {
			logSQLException("getProductByArticle " + article, e);
		}
		return result;
	}

	/**
	 * Substring match on the item. For example, "12" becomes the pattern %12%.
	 */
	public List<ProductBaseInfo> getProductsByItemLike(String item, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			result = getProductBaseInfos(item, firstRow, rowCount, FIND_PRODUCTS_BY_ITEM_LIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByItemLike " + item, e);
		}
		return result;
	}

	public List<ProductBaseInfo> getProductsByBarcodeLike(String barcode, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			result = getProductBaseInfos(barcode, firstRow, rowCount, FIND_PRODUCTS_BY_BARCODE_LIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByBarcodeLike " + barcode, e);
		}
		return result;
	}

	/**
	 * Shared by the item, barcode and article searches: the value is wrapped as %value% and bound
	 * first, then the row count as LIMIT and the first row as OFFSET. For example, firstEntry 40
	 * and maxEntries 20 return joined rows 41 to 60 in name order.
	 */
	@NotNull
	private List<ProductBaseInfo> getProductBaseInfos(String barcode, int firstEntry, int maxEntries, String sql)
			throws SQLException {
		ResultSet rs = runStatement(sql, st -> {
            st.setString(1, '%' + barcode + '%');
            st.setInt(2, maxEntries);
            st.setInt(3, firstEntry);
        });
		return ProductBaseInfoHandler.processRow(rs);
	}

	public List<ProductBaseInfo> getProductsByArticleLike(String article, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			result = getProductBaseInfos(article, firstRow, rowCount, FIND_PRODUCTS_BY_ARTICLE_ILIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByArticleLike " + article, e);
		}
		return result;
	}

	/**
	 * The pattern is the configured prefix, then the trimmed name with each space turned into %,
	 * then a trailing %. For example, "  red wine " becomes the prefix followed by red%wine%, so
	 * the words match in order with anything between them. A null name trims to empty, which
	 * leaves the prefix followed by %.
	 */
	public List<ProductBaseInfo> getProductsByNameLike(String name, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(FIND_PRODUCTS_BY_NAME_ILIKE, st -> {
                st.setString(1, cashSettings.getCatalogSearchByNameType().getSqlPrefix() +
                        StringUtils.trimToEmpty(name).replace(' ', '%') + '%');
                st.setInt(2, rowCount);
                st.setInt(3, firstRow);
            });
			result = ProductBaseInfoHandler.processRow(rs);
		} catch (SQLException e) {
			logSQLException("getProductsByNameLike " + name, e);
		}
		return result;
	}

	/**
	 * price must be non-null, because setLong unboxes it.
	 */
	public List<ProductBaseInfo> getProductsByPrice(Long price, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(FIND_PRODUCTS_BY_PRICE, st -> {
                st.setLong(1, price);
                st.setInt(2, rowCount);
                st.setInt(3, firstRow);
            });
			result = ProductBaseInfoHandler.processRow(rs);
		} catch (SQLException e) {
			logSQLException("getProductsByPrice price = " + price, e);
		}
		return result;
	}

	/**
	 * The discriminator is compared with the simple class name; for example,
	 * ProductSpiritsEntity.class binds 'ProductSpiritsEntity'.
	 */
	public List<ProductBaseInfo> getProductsByClass(Class<?> clazz, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(FIND_PRODUCTS_BY_DISCRIMINATOR, st -> {
                st.setString(1, clazz.getSimpleName());
                st.setInt(2, rowCount);
                st.setInt(3, firstRow);
            });
			result = ProductBaseInfoHandler.processRow(rs);
		} catch (SQLException e) {
			logSQLException("getProductsByClass class = " + clazz.getSimpleName(), e);
		}
		return result;
	}

	public List<ProductBaseInfo> getProductsByMarked(boolean isMarked, int firstRow, int rowCount) {
		List<ProductBaseInfo> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(FIND_PRODUCTS_BY_MARKED, st -> {

				st.setBoolean(1, isMarked);
				st.setInt(2, rowCount);
				st.setInt(3, firstRow);
			});
			result = ProductBaseInfoHandler.processRow(rs);
		} catch (SQLException e) {
			logSQLException("getProductsByClass marked = " + isMarked, e);
		}
		return result;
	}

	/**
	 * Each row is a 25-slot array in a fixed column order. getLong, getInt, getDouble and
	 * getBoolean turn SQL NULL into 0 or false. The getObject calls keep null for partial_content,
	 * measure_code, crpt_product_group and min_age.
	 */
	@SuppressWarnings("ruleschecker:unused")
	public List<Object[]> getExportProducts() {
		List<Object[]> result = new ArrayList<>();
		try {
            try (ResultSet rs = executeSQLAndGet(GET_EXPORT_PRODUCTS)) {
				while (rs.next()) {
					Object[] row = new Object[25];
					row[0] = rs.getString("item");
					row[1] = rs.getString("discriminator");
					row[2] = rs.getString("barcode");
					row[3] = rs.getString("name");
					row[4] = rs.getLong("price");
					row[5] = rs.getString("alc_type_code");
					row[6] = rs.getDouble("volume");
					row[7] = rs.getDouble("alco_content");
					row[8] = rs.getDouble("precision");
					row[9] = rs.getString("group_name");
					row[10] = rs.getInt("tax");
					// The alc_code array is joined with commas; for example, {A,B} becomes "A,B".
					// A null array, or a failure to read it, leaves the cell null.
					row[11] = Optional.ofNullable(rs.getArray("alc_code"))
							.map(a -> {
								try {
									return String.join(",", (String[]) a.getArray());
								} catch (SQLException e) {
									return null;
								}
							})
							.orElse(null);
					row[12] = rs.getString("article");
					row[13] = rs.getLong("min_retail_price");
					row[14] = rs.getString("origin_country_code");
					row[15] = rs.getString("custom_entry_num");
					row[16] = rs.getLong("excise_duty");
					row[17] = rs.getInt("goods_attribute");
					row[18] = rs.getBoolean("marked");
					row[19] = rs.getBoolean("excise");
					row[20] = rs.getObject("partial_content", Integer.class);
					row[21] = rs.getString("additional_info");
					row[22] = rs.getObject("measure_code", String.class);
					row[23] = rs.getObject("crpt_product_group");
					row[24] = rs.getObject("min_age", Integer.class);
					result.add(row);
				}

            }
		} catch (SQLException e) {
			logSQLException("getExportProducts exception", e);
		}
		return result;
	}

	/**
	 * The SQL already matches the exact code; the Java filter checks it again on the mapped
	 * entities. The first hit is then reloaded as a full product through getProductByItem. If that
	 * reload finds nothing, map yields an empty Optional and the method returns null.
	 */
	public ProductEntity getSpiritsProductByAlcCode(String alcCode) {
		ProductEntity result = null;
		try {
			ResultSet rs = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE, st -> st.setString(1, alcCode));
			result = ProductEntityHandler.processProductSpirits(rs)
					.stream()
					.filter(p -> p.getAlcCodes().contains(alcCode))
					.findFirst()
					.map(a -> getProductByItem(a.getItem()))
					.orElse(null);
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByAlcCode " + alcCode, e);
		}
		return result;
	}

	/**
	 * SQL LIKE is case-sensitive, while the Java filter uses containsIgnoreCase, so only rows that
	 * pass both remain. Each survivor is reloaded by item, and results that are null or not
	 * ProductSpiritsEntity are dropped by the instanceof filter. The list can therefore be shorter
	 * than rowCount.
	 */
	public List<ProductSpiritsEntity> getSpiritsProductByAlcCodeLike(String alcCode, int rowCount) {
		List<ProductSpiritsEntity> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE_LIKE, st -> {
                st.setString(1, '%' + alcCode + '%');
                st.setInt(2, rowCount);
            });

			result = ProductEntityHandler.processProductSpirits(rs).stream()
									  .filter(p ->
											  p.getAlcCodes().stream()
											  .anyMatch(b -> StringUtils.containsIgnoreCase(b, alcCode)))
										.map(a -> getProductByItem(a.getItem()))
										.filter(p -> p instanceof ProductSpiritsEntity)
										.map(p -> (ProductSpiritsEntity) p)
									  .collect(Collectors.toList());
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByAlcCodeLike " + alcCode, e);
		}
		return result;
	}

	/**
	 * Returns the entities built straight from the view rows, without reloading each product by
	 * item.
	 */
	public List<ProductSpiritsEntity> getSpiritsProductByNameLike(String name, int rowCount) {
		List<ProductSpiritsEntity> result = Collections.emptyList();
		try {
			ResultSet rs = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_NAME_ILIKE, st -> {
                st.setString(1, '%' + name + '%');
                st.setInt(2, rowCount);
            });
			result = ProductEntityHandler.processProductSpirits(rs);
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByNameLike " + name, e);
		}
		return result;
	}

	/**
	 * Null when the item is unknown or the query fails.
	 */
	public ProductTileEntity getTileProduct(String item) {
		ProductTileEntity result = null;
		try {
			ResultSet rs = runStatement(SEARCH_TILE_PRODUCT, st -> st.setString(1, item));
			result = ProductEntityHandler.processTileProduct(rs);
		} catch (SQLException e) {
			logSQLException("getTileProduct " + item, e);
		}
		return result;
	}

	/**
	 * Возвращает неэкспортированные в хаб сущности товаров
	 * @param lastImportTime метка времени последнего поля lastimporttime
	 * @param maxTryCount конфигурационное значение максимального количества попыток
	 * @return список сущностей неэкспортированных товаров
	 */
	public List<ProductEntity> getUnsentEgaisProductsHub(final LocalDateTime lastImportTime,
														 final int maxTryCount) {
		List<ProductEntity> result = Collections.emptyList();
		try {
			// lastImportTime must be non-null, because Timestamp.valueOf throws on null. The same
			// three source ids are bound twice, once for insert_source and once for update_source.
			ResultSet rs = runStatement(FIND_UNSENT_EGAIS_PRODUCTS_HUB, st -> {
                    st.setTimestamp(1, Timestamp.valueOf(lastImportTime));
                    st.setInt(2, DataSource.MANUAL.getId());
                    st.setInt(3, DataSource.EGAIS.getId());
                    st.setInt(4, DataSource.EDO.getId());
                    st.setInt(5, DataSource.MANUAL.getId());
                    st.setInt(6, DataSource.EGAIS.getId());
                    st.setInt(7, DataSource.EDO.getId());
                    st.setInt(8, maxTryCount);
                }
			);
			result = ProductEntityHandler.processProducts(getConnection(), rs);
		} catch (SQLException e) {
			logSQLException("getUnsentEgaisProductsHub(" + lastImportTime + ", " + maxTryCount + ")", e);
		}
		return result;
	}

	/**
	 * Возвращает неэкспортированные в ERP НСИ сущности товаров
	 * @param size конфигурационное значение для задания max размера отправки товаров в erp
	 * @param maxTryCount конфигурационное значение для задания max количества попыток выгрузки
	 * @return список сущностей неэкспортированных товаров
	 */
	public List<ProductEntity> getUnsentEgaisProductsErp(int size, final int maxTryCount) {
		List<ProductEntity> result = Collections.emptyList();
		try {
			// The size goes into the SQL text through String.format, and maxTryCount is the only
			// bound parameter.
			ResultSet rs = runStatement(String.format(FIND_UNSENT_EGAIS_PRODUCTS_ERP, size), st -> {
                st.setInt(1, maxTryCount);
            });
			result = ProductEntityHandler.processProducts(getConnection(), rs);
		} catch (SQLException e) {
			logSQLException("getUnsentEgaisProductsErp(" + maxTryCount + ")", e);
		}
		return result;
	}

	/**
	 * Удаляет все товары из БД каталога
	 */
	public void deleteAllProducts() throws SQLException {
		// CASCADE also empties every table with a foreign key to these tables. Here, unlike the
		// finder methods, a failure propagates to the caller.
		execSQL("TRUNCATE cg_product CASCADE");
		execSQL("TRUNCATE cg_product_groups CASCADE");
	}


	/**
	 * Проверяет, есть ли в каталоге немаркированные пивные товары
	 */
	public boolean hasUnmarkedBeer() {
		// Returns false both when no row is read and when the query fails; a failure is only
		// logged as a warning.
		try (Statement st = getConnection().createStatement();
			 ResultSet rs = st.executeQuery(HAS_UNMARKED_BEER)) {
			if (rs.next()) {
				return rs.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect beer products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}

	/**
	 * Проверяет, используются ли вообще коды маркировки в товарах номенклатуры
	 */
	public boolean hasMarkedProducts() {
		// Same pattern as hasUnmarkedBeer: any SQLException is logged and the result is false.
		try (Statement st = getConnection().createStatement();
			 ResultSet rs = st.executeQuery(HAS_MARKED_PRODUCTS)) {
			if (rs.next()) {
				return rs.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect marked products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}

	/**
	 * Проверяет, есть ли в каталоге товары, загруженные из Frontol
	 */
	public boolean hasFrontolImportedGoods() {
		// Checks both insert_source and update_source for source id 2; errors are logged and give
		// false.
		try (Statement st = getConnection().createStatement();
			 ResultSet rs = st.executeQuery(HAS_FRONTOL_PRODUCTS)) {
			if (rs.next()) {
				return rs.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect Frontol imported products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}
}
