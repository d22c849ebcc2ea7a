/*
 * Reads the product catalog from PostgreSQL: single products by item, barcode, remote id or
 * article, paged pattern searches, spirit-product lookups by alcohol code or name, image lookups,
 * export rows and batches of unsent products. Each lookup picks a fixed SQL string, binds
 * parameters through runStatement from the PostgreSQLDAO base, and passes the result set to
 * ProductEntityHandler or ProductBaseInfoHandler to build objects. Full single-product lookups go
 * through getProductEntity, which also attaches products whose parent_item is the found item. Most
 * readers catch SQLException and return null, false or an empty list, so a failure looks like an
 * empty result to callers. deleteAllProducts is the only method that passes the exception on.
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
 * Реализация DAO на PostgreSQL
 */
public abstract class PostgreSQLGoodsFinder extends PostgreSQLDAO {
	/**
	 * Settings are fetched once, when the finder is created. getProductsByNameLike reads the
	 * name-search prefix from them on each call.
	 */
	private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

	//@formatter:off
	private static final String PRICE_FIELDS =
			"p.id, " +
			"(COALESCE((p.begindate)::timestamp with time zone, (now() - '1 year'::interval)))::timestamp without time zone AS begindate, " +
			"(COALESCE(p.id_currency, 'RUB'::character varying))::character varying(3) AS id_currency, " +
			"p.endDate, " +
			"COALESCE(p.price_number, 1) AS price_number, " +
			"COALESCE(p.price, (0)::bigint) AS price";

	/**
	 * The full-entity queries read these columns from the v_get_product view, together with the
	 * price, barcode and group lists below. Any column added here must also exist in that view.
	 */
	private static final String PRODUCT_FIELDS_VIEW = "item, discriminator, measure_code, product_name, short_name, sort_order, tax, precision, status, category_mask, " +
			"remote_id, erp_id, hub_sent, hub_try_count, erp_sent, erp_try_count, lastimporttime, insert_source, update_source, parent_item, " +
			"min_retail_price, origin_country_code, custom_entry_num, excise_duty, goods_attribute, marked, partial_content, additional_info, " +
			"crpt_product_group, excise, min_age, cost";


	private static final String PRICE_FIELDS_VIEW = "id, beginDate, id_currency, endDate, price_number, price";
	private static final String PRODUCT_TILE_FIELDS = "pr.item, pr.name, pr.precision, pr.remote_id, ci.content image_content, ci.url";
	private static final String BARCODE_FIELDS_VIEW = "barcode, product_item, count, type";
	private static final String GROUP_FIELDS_VIEW = "group_name";

	//@formatter:on
	private static final String PRODUCT_BASE_FIELDS = "pr.item, pr.name product_name, b.barcode, b.type, " +
			"COALESCE(p.price, (0)::bigint) AS price, pr.precision, pr.discriminator, pr.measure_code, pr.remote_id, pr.erp_id, " + "spr.alc_code, spr.alc_type_code, spr.volume, spr.alcoholic_content, " +
			"mrp.min_retail_price, pr.origin_country_code, pr.custom_entry_num, pr.excise_duty, " +
			"pr.goods_attribute, pr.marked, pr.partial_content, pr.additional_info, pr.excise, pr.min_age, pr.cost";

	/**
	 * Exact item lookup. getProductByItem uses it, and through that method the spirit searches use
	 * it to re-fetch full products.
	 */
	private static final String FIND_PRODUCT_BY_ITEM = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product WHERE item = ?";

	/**
	 * The same value is bound to both placeholders, so a product is found whether the id is stored
	 * as remote_id or as erp_id.
	 */
	private static final String FIND_PRODUCT_BY_REMOTE_ID = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product WHERE remote_id = ? OR  erp_id = ?";

	/**
	 * Loads the children of a product. getChildProducts runs it only after the parent has been
	 * found.
	 */
	private static final String FIND_PRODUCT_BY_PARENT_ITEM = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product WHERE parent_item = ?";

	/**
	 * If the barcode belongs to more than one product, PostgreSQL rejects the scalar subquery with
	 * an error. getProductByBarcode logs that error and returns null. If the barcode belongs to no
	 * product, the subquery yields NULL and no row matches.
	 */
	private static final String FIND_PRODUCTS_BY_BARCODE = "SELECT " + PRODUCT_FIELDS_VIEW +
			", " + PRICE_FIELDS_VIEW + ", " + BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product WHERE item = (SELECT product_item FROM cg_barcode WHERE barcode = ?)";

	//@formatter: off
	private static final String FIND_PRODUCTS_BY_ARTICLE_ILIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", "
			+ PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE b.barcode ILIKE ? AND b.type = 'SHORT_TYPE' ORDER BY pr.name LIMIT ? OFFSET ?"; //TODO: разобраться с артикулом

	/**
	 * Exact article lookup: articles are kept as barcodes of type SHORT_TYPE.
	 */
	private static final String FIND_PRODUCT_BY_ARTICLE = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product " +
			" WHERE barcode = ? AND type = 'SHORT_TYPE' ORDER BY product_name"; //TODO: разобраться с артикулом
	//@formatter: on

	private static final String FIND_PRODUCTS_BY_NAME_ILIKE = "SELECT " + PRODUCT_BASE_FIELDS
			+ ", " + PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE pr.name ILIKE ? ORDER BY pr.name LIMIT ? OFFSET ? ";

	/**
	 * The paged base queries share one shape: a product LEFT JOINed with its prices, barcodes,
	 * spirit data and minimum-price restriction. PRICE_FIELDS fills gaps: a missing begin date
	 * becomes one year before now, currency RUB, price number 1 and price 0. These joins are
	 * one-to-many, so a product with two prices and three barcodes yields six rows before LIMIT
	 * and OFFSET apply. This query skips items exactly 30 characters long.
	 */
	private static final String FIND_PRODUCTS_BY_ITEM_LIKE =
			"SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS +
					" FROM cg_product pr " +
					" LEFT JOIN cg_price p ON pr.item = p.product_item " +
					" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
					" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
					" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
					" WHERE length(pr.item) != 30 AND pr.item LIKE ? ORDER BY pr.name LIMIT ? OFFSET ? ";

	/**
	 * The discriminator is compared to the class simple name supplied by getProductsByClass.
	 */
	private static final String FIND_PRODUCTS_BY_DISCRIMINATOR = "SELECT " + PRODUCT_BASE_FIELDS
			+ ", " + PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE discriminator = ? ORDER BY pr.name LIMIT ? OFFSET ?";

	private static final String FIND_PRODUCTS_BY_MARKED = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE marked = ? ORDER BY pr.name LIMIT ? OFFSET ?";

	/**
	 * Only barcodes whose type is null or not SHORT_TYPE are searched. Articles therefore stay out
	 * of barcode results and are reached through the article queries instead.
	 */
	private static final String FIND_PRODUCTS_BY_BARCODE_LIKE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE (b.barcode LIKE ?) AND (b.type IS NULL OR b.type != 'SHORT_TYPE') ORDER BY pr.name LIMIT ? OFFSET ?";

	/**
	 * The filter uses the coalesced price, so a product with no price row matches a search for 0.
	 */
	private static final String FIND_PRODUCTS_BY_PRICE = "SELECT " + PRODUCT_BASE_FIELDS + ", " + PRICE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_barcode b ON b.product_item = pr.item " +
			" LEFT JOIN cg_productspirits spr ON spr.item = pr.item " +
			" LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item " +
			" WHERE COALESCE(p.price, (0)::bigint) = ? " +
			" ORDER BY pr.name " +
			" LIMIT ? " +
			" OFFSET ?";

	/**
	 * Eight placeholders, in order: the import-time bound, three source ids checked against
	 * insert_source, the same three against update_source, and the retry ceiling. The batch is
	 * capped at 100 rows in the SQL text itself.
	 */
	private static final String FIND_UNSENT_EGAIS_PRODUCTS_HUB = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product " +
			" WHERE lastimporttime >= ? AND  (insert_source = ? OR insert_source = ? OR insert_source = ? OR update_source = ? OR update_source = ? OR update_source = ?) " +
			" AND hub_sent = false " +
			" AND hub_try_count < ? " +
			" LIMIT 100";

	/**
	 * Here the limit is a format placeholder. getUnsentEgaisProductsErp fills it with
	 * String.format before the statement is prepared, so size 50 gives LIMIT 50.
	 */
	private static final String FIND_UNSENT_EGAIS_PRODUCTS_ERP = "SELECT " + PRODUCT_FIELDS_VIEW + ", " + PRICE_FIELDS_VIEW + ", " +
			BARCODE_FIELDS_VIEW + ", " + GROUP_FIELDS_VIEW + " FROM v_get_product " +
			" WHERE erp_sent = false " +
			" AND erp_try_count < ? " +
			" LIMIT %d";

	/**
	 * getExportProducts reads this view's columns by name, so renaming a view column breaks the
	 * export.
	 */
	private static final String GET_EXPORT_PRODUCTS = "SELECT * FROM v_get_export_products ORDER BY name, barcode";

	/**
	 * DISTINCT collapses the duplicate rows that the alcohol-code LIKE search produces when it
	 * unnests one product into several codes.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_FIELDS = "SELECT DISTINCT " +
			"pr.item, " +
			"pr.name, " +
			"pr.alc_code, " +
			"pr.alc_type_code, " +
			"pr.alcoholic_content, " +
			"pr.volume, " +
			"pr.barcode, " +
			"pr.producer_regid, " +
			"pr.producer_type, " +
			"pr.producer_inn, " +
			"pr.producer_kpp, " +
			"pr.producer_fullname, " +
			"pr.producer_shortname, " +
			"pr.producer_country, " +
			"pr.producer_regioncode, " +
			"pr.producer_address";

	/**
	 * alc_code is an array column, and the bound code must equal one of its elements.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE =
			SEARCH_SPIRIT_PRODUCTS_FIELDS +
					" FROM v_search_spirit_product pr " +
					"WHERE ? = ANY(alc_code) ";

	/**
	 * Unnesting gives one row per code, and LIKE here is case-sensitive. LIMIT applies after
	 * DISTINCT, so it counts distinct products rather than codes.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE_LIKE =
			SEARCH_SPIRIT_PRODUCTS_FIELDS +
					" FROM v_search_spirit_product pr, unnest(pr.alc_code) ac " +
					"WHERE ac LIKE ? LIMIT ? ";

	/**
	 * ILIKE makes the name search case-insensitive. getSpiritsProductByNameLike wraps the name in
	 * % on both sides.
	 */
	private static final String SEARCH_SPIRIT_PRODUCTS_BY_NAME_ILIKE =
			SEARCH_SPIRIT_PRODUCTS_FIELDS +
					" FROM v_search_spirit_product pr " +
					"WHERE name ILIKE ? LIMIT ? ";

	/**
	 * Image links join on either remote_id or erp_id, so a product linked to several images
	 * produces several rows, and the tile handler receives all of them.
	 */
	private static final String SEARCH_TILE_PRODUCT = "SELECT " + PRODUCT_TILE_FIELDS +
			" FROM cg_product pr " +
			" LEFT JOIN cg_price p ON pr.item = p.product_item " +
			" LEFT JOIN cg_images_to_products cip ON (cip.product_remote_id = pr.remote_id OR cip.product_remote_id = pr.erp_id) " +
			" LEFT JOIN cg_images ci ON ci.url = cip.image_url" +
			" WHERE item = ?";

	/**
	 * True if any unmarked product has spirit data whose alc_type_code starts with one of the
	 * listed codes. LIKE with code||'%' makes it a prefix match, so a type code of 2606 followed
	 * by further digits still matches.
	 */
	private static final String HAS_UNMARKED_BEER = "SELECT EXISTS( " +
			"SELECT * FROM cg_product p " +
			" INNER JOIN cg_productspirits a ON (p.item = a.item) " +
			" INNER JOIN (" +
			"    SELECT * FROM (VALUES('2606'), ('2607'), ('2608'), ('261'), ('262'), ('263'), ('500'), ('510'), ('520')) AS lookup(acl_type_code)" +
			"  ) e ON (a.alc_type_code LIKE e.acl_type_code||'%')" +
			"  WHERE p.marked = FALSE)";

	/**
	 * EXISTS always yields exactly one boolean row, which the has-methods read with getBoolean(1).
	 */
	private static final String HAS_MARKED_PRODUCTS = "SELECT EXISTS(SELECT * FROM cg_product WHERE marked=TRUE)";

	/**
	 * Checks both insert_source and update_source against source id 2.
	 */
	private static final String HAS_FRONTOL_PRODUCTS = "SELECT EXISTS(SELECT * FROM cg_product WHERE insert_source=2 OR update_source=2)";

	/**
	 * Finds a single product by exact barcode, with its children attached. A database error is
	 * logged and reported as null, the same as not found.
	 */
	public ProductEntity getProductByBarcode(String barcode) {
		try {
			return getProductEntity(FIND_PRODUCTS_BY_BARCODE, barcode);
		} catch (SQLException e) {
			logSQLException("getProductByBarcode " + barcode, e);
		}
		return null;
	}

	/**
	 * A blank or null item returns null before any query runs.
	 */
	public ProductEntity getProductByItem(String item) {
		try {
			if (StringUtils.isBlank(item))
				return null;
			return getProductEntity(FIND_PRODUCT_BY_ITEM, item);
		} catch (SQLException e) {
			logSQLException("getProductByItem " + item, e);
		}
		return null;
	}

	/**
	 * Blank ids are rejected up front. Otherwise the id is passed twice to cover both sides of the
	 * OR in FIND_PRODUCT_BY_REMOTE_ID.
	 */
	public ProductEntity getProductByRemoteId(String remoteId) {
		try {
			if (StringUtils.isBlank(remoteId))
				return null;
			return getProductEntity(FIND_PRODUCT_BY_REMOTE_ID, remoteId, remoteId);
		} catch (SQLException e) {
			logSQLException("getProductByRemoteId " + remoteId, e);
		}
		return null;
	}

	/**
	 * Returns the first non-blank image_url among rows matching any of the three identifiers, in
	 * whatever order the database returns them. Database errors give null and are not logged.
	 */
	public String getImageUrlByIdentifiers(String item, String remoteId, String erpId) {
		try {
			String sql = "SELECT image_url" +
					" FROM cg_images_to_products" +
					" WHERE (product_remote_id = ? OR product_remote_id = ? OR product_item = ?)";
			try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
				statement.setString(1, remoteId);
				statement.setString(2, erpId);
				statement.setString(3, item);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						String imageUrl = resultSet.getString("image_url");
						if (!StringUtils.isBlank(imageUrl)) {
							return imageUrl;
						}
					}
				}
			}
		} catch (SQLException e) {
			return null;
		}
		return null;
	}

	/**
	 * Returns the first non-blank image content linked to the item through remote_id or erp_id. A
	 * product with no linked image still yields one row with null content, so the result is null.
	 */
	public String getImageByItem(String item) {
		try {
			String sql = "SELECT ci.content AS image_content" +
					" FROM cg_product p" +
					" LEFT JOIN cg_images_to_products cip ON (cip.product_remote_id = p.remote_id OR cip.product_remote_id = p.erp_id OR cip.product_remote_id = p.erp_id)" +
					" LEFT JOIN cg_images ci ON ci.url = cip.image_url " +
					" WHERE p.item = ?";
			try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
				statement.setString(1, item);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						String imageContent = resultSet.getString("image_content");
						if (!StringUtils.isBlank(imageContent)) {
							return imageContent;
						}
					}
				}
			}
		} catch (SQLException e) {
			return null;
		}
		return null;
	}

	@Nullable
	private ProductEntity getProductEntity(String query, String... values) throws SQLException {
		final ResultSet resultSet = runStatement(query, st -> {
			int i = 1;
			for (String value : values)
				st.setString(i++, value);
		});
		ProductEntity product = ProductEntityHandler.processProductEntity(getConnection(), resultSet, this::getProductByItem);
		// A failed child query is logged inside getChildProducts and gives an empty list, so the
		// parent is still returned.
		if (product != null && product.getItem() != null){
			product.getChildProducts().addAll(getChildProducts(product.getItem()));
		}
		return product;
	}

	private Collection<? extends ProductEntity> getChildProducts(String parentItem) {
		try {
			final ResultSet resultSet = runStatement(FIND_PRODUCT_BY_PARENT_ITEM, st -> st.setString(1, parentItem));
			return ProductEntityHandler.processProductEntities(getConnection(), resultSet);
		} catch (SQLException e) {
			logSQLException("getProductsByParentItem " + parentItem, e);
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike getProductEntity, this attaches no children and applies no blank check before
	 * querying.
	 */
	public ProductEntity getProductByArticle(String article) {
		try {
			final ResultSet resultSet = runStatement(FIND_PRODUCT_BY_ARTICLE, st -> st.setString(1, article));
			return ProductEntityHandler.processProductEntity(getConnection(), resultSet, this::getProductByItem);
		} catch (SQLException e) {
			logSQLException("getProductByArticle " + article, e);
		}
		return null;
	}

	/**
	 * firstRow becomes the OFFSET and rowCount the LIMIT. The item is wrapped as %item%, so
	 * matches can fall anywhere in the item.
	 */
	public List<ProductBaseInfo> getProductsByItemLike(String item, int firstRow, int rowCount) {
		try {
			return getProductBaseInfos(item, firstRow, rowCount, FIND_PRODUCTS_BY_ITEM_LIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByItemLike " + item, e);
		}
		return Collections.emptyList();
	}

	public List<ProductBaseInfo> getProductsByBarcodeLike(String barcode, int firstRow, int rowCount) {
		try {
			return getProductBaseInfos(barcode, firstRow, rowCount, FIND_PRODUCTS_BY_BARCODE_LIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByBarcodeLike " + barcode, e);
		}
		return Collections.emptyList();
	}

	@NotNull
	private List<ProductBaseInfo> getProductBaseInfos(String barcode, int firstRow, int rowCount, String query) throws SQLException {
		final ResultSet resultSet = runStatement(query, st -> {
			st.setString(1, '%' + barcode + '%');
			st.setInt(2, rowCount);
			st.setInt(3, firstRow);
		});
		return ProductBaseInfoHandler.processRow(resultSet);
	}

	/**
	 * Case-insensitive search among SHORT_TYPE barcodes, which is where articles are stored.
	 */
	public List<ProductBaseInfo> getProductsByArticleLike(String article, int firstRow, int rowCount) {
		try {
			return getProductBaseInfos(article, firstRow, rowCount, FIND_PRODUCTS_BY_ARTICLE_ILIKE);
		} catch (SQLException e) {
			logSQLException("getProductsByArticleLike " + article, e);
		}
		return Collections.emptyList();
	}

	public List<ProductBaseInfo> getProductsByNameLike(String name, int firstRow, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(PostgreSQLGoodsFinder.FIND_PRODUCTS_BY_NAME_ILIKE, st -> {
				// Trims the name, turns each space into %, adds a trailing % and puts the settings
				// prefix in front. Example: "  milk choc " becomes milk%choc% after the prefix, so
				// it matches names with milk followed anywhere later by choc.
				st.setString(1, cashSettings.getCatalogSearchByNameType().getSqlPrefix() +
						StringUtils.trimToEmpty(name).replace(' ', '%') + '%');
				st.setInt(2, rowCount);
				st.setInt(3, firstRow);
			});
			return ProductBaseInfoHandler.processRow(resultSet);
		} catch (SQLException e) {
			logSQLException("getProductsByNameLike " + name, e);
		}
		return Collections.emptyList();
	}

	/**
	 * price is unboxed when bound, so it must not be null. It is compared exactly with the stored
	 * integer price.
	 */
	public List<ProductBaseInfo> getProductsByPrice(Long price, int firstRow, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(PostgreSQLGoodsFinder.FIND_PRODUCTS_BY_PRICE, st -> {
				st.setLong(1, price);
				st.setInt(2, rowCount);
				st.setInt(3, firstRow);
			});
			return ProductBaseInfoHandler.processRow(resultSet);
		} catch (SQLException e) {
			logSQLException("getProductsByPrice price = " + price, e);
		}
		return Collections.emptyList();
	}

	/**
	 * Only the simple name is compared, so classes sharing a simple name in different packages
	 * match the same products.
	 */
	public List<ProductBaseInfo> getProductsByClass(Class<?> clazz, int firstRow, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(PostgreSQLGoodsFinder.FIND_PRODUCTS_BY_DISCRIMINATOR, st -> {
				st.setString(1, clazz.getSimpleName());
				st.setInt(2, rowCount);
				st.setInt(3, firstRow);
			});
			return ProductBaseInfoHandler.processRow(resultSet);
		} catch (SQLException e) {
			logSQLException("getProductsByClass class = " + clazz.getSimpleName(), e);
		}
		return Collections.emptyList();
	}

	public List<ProductBaseInfo> getProductsByMarked(boolean isMarked, int firstRow, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(PostgreSQLGoodsFinder.FIND_PRODUCTS_BY_MARKED, st -> {
				st.setBoolean(1, isMarked);
				st.setInt(2, rowCount);
				st.setInt(3, firstRow);
			});
			return ProductBaseInfoHandler.processRow(resultSet);
		} catch (SQLException e) {
			logSQLException("getProductsByClass marked = " + isMarked, e);
		}
		return Collections.emptyList();
	}

	// Выгрузка товаров из базы
	public List<Object[]> getExportProducts() {

		// Общий список товаров
		List<Object[]> result = new ArrayList<>();

		// If a later row fails, the error is logged and the rows already collected are returned as
		// a partial list.
		try {
			try (ResultSet resultSet = executeSQLAndGet(GET_EXPORT_PRODUCTS)) {
				while (resultSet.next()) {
					// Positions 0 to 24 form the row layout returned to callers. A new column
					// needs a larger array, and earlier indexes must keep their meaning.
					Object[] row = new Object[25];
					row[0] = resultSet.getString("item");
					row[1] = resultSet.getString("discriminator");
					row[2] = resultSet.getString("barcode");
					row[3] = resultSet.getString("name");
					// getLong, getDouble, getInt and getBoolean return 0 or false for SQL NULL,
					// whereas the getObject calls further down keep null.
					row[4] = resultSet.getLong("price");
					row[5] = resultSet.getString("alc_type_code");
					row[6] = resultSet.getDouble("volume");
					row[7] = resultSet.getDouble("alco_content");
					row[8] = resultSet.getDouble("precision");
					row[9] = resultSet.getString("group_name");
					row[10] = resultSet.getInt("tax");
					// The alc_code array is joined with commas, so two codes a and b become "a,b".
					// A null array, or a failure reading it, leaves null in this position.
					row[11] = Optional.ofNullable(resultSet.getArray("alc_code")).map(array -> {
						try {
							return String.join(",", (String[]) array.getArray());
						} catch (SQLException e) {
							return null;
						}
					}).orElse(null);
					row[12] = resultSet.getString("article");
					row[13] = resultSet.getLong("min_retail_price");
					row[14] = resultSet.getString("origin_country_code");
					row[15] = resultSet.getString("custom_entry_num");
					row[16] = resultSet.getLong("excise_duty");
					row[17] = resultSet.getInt("goods_attribute");
					row[18] = resultSet.getBoolean("marked");
					row[19] = resultSet.getBoolean("excise");
					row[20] = resultSet.getObject("partial_content", Integer.class);
					row[21] = resultSet.getString("additional_info");
					row[22] = resultSet.getObject("measure_code", String.class);
					row[23] = resultSet.getObject("crpt_product_group");
					row[24] = resultSet.getObject("min_age", Integer.class);
					result.add(row);
				}
			}
		} catch (SQLException e) {
			logSQLException("getExportProducts exception", e);
		}

		return result;
	}

	public ProductEntity getSpiritsProductByAlcCode(String alcCode) {
		try {
			final ResultSet resultSet = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE, st -> st.setString(1, alcCode));
			// Keeps only spirit rows whose code list holds the exact code, takes the first, and
			// re-fetches the full product through getProductByItem. The result is null if nothing
			// matches or the re-fetch returns null.
			return ProductEntityHandler.processProductSpirits(resultSet).stream()
					.filter(p -> p.getAlcCodes().contains(alcCode))
					.findFirst()
					.map(a -> getProductByItem(a.getItem()))
					.orElse(null);
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByAlcCode " + alcCode, e);
		}
		return null;
	}

	public List<ProductSpiritsEntity> getSpiritsProductByAlcCodeLike(String alcCode, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_ALC_CODE_LIKE, st -> {
				st.setString(1, '%' + alcCode + '%');
				st.setInt(2, rowCount);
			});
			// SQL LIKE picks rows case-sensitively, capped at rowCount, and this filter then keeps
			// those with a code containing the text, ignoring case. Each survivor is re-fetched as
			// a full product, and only ProductSpiritsEntity results are kept. Null re-fetches drop
			// out, so the list can be shorter than rowCount.
			return ProductEntityHandler.processProductSpirits(resultSet).stream()
					.filter(p -> p.getAlcCodes().stream().anyMatch(code -> StringUtils.containsIgnoreCase(code, alcCode)))
					.map(a -> getProductByItem(a.getItem()))
					.filter(p -> p instanceof ProductSpiritsEntity)
					.map(p -> (ProductSpiritsEntity) p)
					.collect(Collectors.toList());
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByAlcCodeLike " + alcCode, e);
		}
		return Collections.emptyList();
	}

	public List<ProductSpiritsEntity> getSpiritsProductByNameLike(String name, int rowCount) {
		try {
			final ResultSet resultSet = runStatement(SEARCH_SPIRIT_PRODUCTS_BY_NAME_ILIKE, st -> {
				st.setString(1, '%' + name + '%');
				st.setInt(2, rowCount);
			});
			// Returns the spirit rows as the handler builds them, without re-fetching full
			// products.
			return ProductEntityHandler.processProductSpirits(resultSet);
		} catch (SQLException e) {
			logSQLException("getSpiritsProductByNameLike " + name, e);
		}
		return Collections.emptyList();
	}

	public ProductTileEntity getTileProduct(String item) {
		try {
			final ResultSet resultSet = runStatement(SEARCH_TILE_PRODUCT, st -> st.setString(1, item));
			// Returns null on a database error as well as when nothing is found.
			return ProductEntityHandler.processTileProduct(resultSet);
		} catch (SQLException e) {
			logSQLException("getTileProduct " + item, e);
		}
		return null;
	}

	public List<ProductEntity> getUnsentEgaisProductsHub(LocalDateTime lastImportTime, int maxTryCount) {
		try {
			// Binds in the order of FIND_UNSENT_EGAIS_PRODUCTS_HUB's placeholders.
			// Timestamp.valueOf copies the LocalDateTime fields as they are, and lastImportTime
			// must not be null.
			final ResultSet resultSet = runStatement(FIND_UNSENT_EGAIS_PRODUCTS_HUB, st -> {
				st.setTimestamp(1, Timestamp.valueOf(lastImportTime));
				st.setInt(2, DataSource.MANUAL.getId());
				st.setInt(3, DataSource.EGAIS.getId());
				st.setInt(4, DataSource.EDO.getId());
				st.setInt(5, DataSource.MANUAL.getId());
				st.setInt(6, DataSource.EGAIS.getId());
				st.setInt(7, DataSource.EDO.getId());
				st.setInt(8, maxTryCount);
			});
			return ProductEntityHandler.processProducts(getConnection(), resultSet);
		} catch (SQLException e) {
			logSQLException("getUnsentEgaisProductsHub(" + lastImportTime + ", " + maxTryCount + ")", e);
		}
		return Collections.emptyList();
	}

	public List<ProductEntity> getUnsentEgaisProductsErp(int size, int maxTryCount) {
		try {
			// size is formatted into the SQL text, while maxTryCount is bound as a parameter.
			final ResultSet resultSet = runStatement(String.format(FIND_UNSENT_EGAIS_PRODUCTS_ERP, size), st -> st.setInt(1, maxTryCount));
			return ProductEntityHandler.processProducts(getConnection(), resultSet);
		} catch (SQLException e) {
			logSQLException("getUnsentEgaisProductsErp(" + maxTryCount + ")", e);
		}
		return Collections.emptyList();
	}

	public void deleteAllProducts() throws SQLException {
		// TRUNCATE with CASCADE also empties tables that reference these through foreign keys.
		// Errors go to the caller, and the first truncate has already run if the second one fails.
		execSQL("TRUNCATE cg_product CASCADE");
		execSQL("TRUNCATE cg_product_groups CASCADE");
	}

	/**
	 * Returns false both when no such product exists and when the query fails. The failure is only
	 * logged as a warning.
	 */
	public boolean hasUnmarkedBeer() {
		try (Statement statement = getConnection().createStatement();
				ResultSet result = statement.executeQuery(HAS_UNMARKED_BEER)) {
			if (result.next()) {
				return result.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect beer products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}

	/**
	 * False when no marked product exists or when the query fails.
	 */
	public boolean hasMarkedProducts() {
		try (Statement statement = getConnection().createStatement();
				ResultSet result = statement.executeQuery(HAS_MARKED_PRODUCTS)) {
			if (result.next()) {
				return result.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect marked products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}

	/**
	 * False when no product has source id 2 or when the query fails.
	 */
	public boolean hasFrontolImportedGoods() {
		try (Statement statement = getConnection().createStatement();
				ResultSet result = statement.executeQuery(HAS_FRONTOL_PRODUCTS)) {
			if (result.next()) {
				return result.getBoolean(1);
			}
		} catch (SQLException e) {
			log.warn("Can't detect Frontol imported products. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
		}
		return false;
	}
}
