/*
 * Stages parsed catalog entries as JDBC batches for the start_import_* tables and sends them in
 * one pass. Each addToBatch overload binds every parameter of one reused prepared statement and
 * queues a row, so the values from one row never carry into the next. execute then runs the
 * batches in a fixed order and logs each count. The statements are prepared once on the caller's
 * connection in the constructor. Only an instance built with full prepares the alcohol-code
 * update, so the AlcCodesParsed overload needs one.
 */
package ru.vallera.pos.catalog.service.start;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.service.start.atolparser.types.AlcCodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.BarcodeParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.kabinet.ProductType;
import ru.cynelin.utils.time.Now;

public class ImportProductsBatch {
	private static final Logger log = LoggerFactory.getLogger(ImportProductsBatch.class);

	/**
	 * The 30 placeholders match the 30 columns by position, and addToBatch(GoodsParsed) binds them
	 * by index 1 to 30 in that order.
	 */
	private static final String INSERT_PRODUCTS = "INSERT INTO start_import_product "
			+ " (item, precision, discriminator, measure_code, lastimporttime, name, price, group_code, "
			+ " min_price, max_discount_percent, tax, remote_id, erp_id, "
			+ " image_url, image_content, deleted, source, short_name, sort_order, parent_remote_id, origin_country_code, custom_entry_num, excise_duty, goods_attribute, marked, "
			+ "partial_content, additional_info, crpt_product_group, excise, min_age) "
			+ " VALUES (?, ?, ?, ?, "
			+ " ?, ?, ?, ?, "
			+ " ?, ?, ?, ?, ?, "
			+ " ?, ?, ?, ?, "
			+ " ?, ?, ?, "
			+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String INSERT_PRODUCTS_SPIRITS = "INSERT INTO start_import_product_spirits "
			+ " (item, alcoholic_content, volume, alc_type_code, alc_code, "
			+ "producer_regid, producer_type, producer_inn, producer_kpp, producer_full_name, producer_short_name, "
			+ "producer_country, producer_region_code, producer_address) "
			+ " VALUES (?, ?, ?, ?, ?, "
			+ "?, ?, ?, ?, ?, ?, "
			+ "?, ?, ?)";

	/**
	 * Concatenates the bound text array onto the alc_code already stored for the item. It only
	 * changes spirits rows that exist by the time the update runs.
	 */
	private static final String UPDATE_ALCCODES =
			"UPDATE start_import_product_spirits SET alc_code = (alc_code || ?) WHERE item = ?";

	private static final String INSERT_PRODUCT_GROUPS = "INSERT INTO start_import_groups "
			+ "(code, parent_code, name) VALUES (?, ?, ?)";

	private static final String INSERT_BARCODES = "INSERT INTO start_import_barcode " +
			"(barcode, count, product_item) VALUES (?, ?, ?)";

	private final PreparedStatement insertProductSpirits;
	private final PreparedStatement insertProduct;
	private final PreparedStatement insertProductGroups;
	private final PreparedStatement insertBarcode;
	/**
	 * Decides both whether insertAlcCodes is prepared and whether execute runs it.
	 */
	private final boolean isFullImport;
	/**
	 * Stays null for instances built with simple.
	 */
	private PreparedStatement insertAlcCodes;

	/**
	 * Without the alcohol-code update statement, so addToBatch(AlcCodesParsed) must not be called
	 * on this instance.
	 */
	public static ImportProductsBatch simple(Connection connection) throws SQLException{
		return new ImportProductsBatch(connection, false);
	}

	public static ImportProductsBatch full(Connection connection) throws SQLException{
		return new ImportProductsBatch(connection, true);
	}

	private ImportProductsBatch(Connection connection, boolean isFullImport) throws SQLException {
		insertProduct = connection.prepareStatement(INSERT_PRODUCTS);
		insertProductGroups = connection.prepareStatement(INSERT_PRODUCT_GROUPS);
		insertProductSpirits = connection.prepareStatement(INSERT_PRODUCTS_SPIRITS);
		insertBarcode = connection.prepareStatement(INSERT_BARCODES);
		this.isFullImport = isFullImport;
		if (isFullImport) {
			insertAlcCodes = connection.prepareStatement(UPDATE_ALCCODES);
		}
	}

	/**
	 * The alcohol-code update runs last, after the spirits inserts from this same call. Because of
	 * that, the spirits rows it appends to are already in the table.
	 */
	public void execute() throws SQLException {
		executeAndLog("Products", insertProduct);
		executeAndLog("SpiritProducts", insertProductSpirits);
		executeAndLog("Barcodes", insertBarcode);
		executeAndLog("ProductGroups", insertProductGroups);

		if (isFullImport) {
			executeAndLog("AlcCodes", insertAlcCodes);
		}
	}

	private void executeAndLog(String tag, PreparedStatement statement) throws SQLException {
		// executeBatch returns one update count per queued command, so the logged number is the
		// count of queued rows, not of rows changed. JDBC empties the batch once it returns.
		log.info("{} processed {}", tag, statement.executeBatch().length);
	}

	public void addToBatch(BarcodeParsed barcode) throws SQLException {
		insertBarcode.setString(1, barcode.getBarcode());
		// The ratio goes into the count column. Barcodes queued from goods use NULL or -1 there
		// instead.
		insertBarcode.setLong(2, barcode.getBarcodeRatio());
		insertBarcode.setString(3, barcode.getCode());
		insertBarcode.addBatch();
	}

	public void addToBatch(AlcCodesParsed imported) throws SQLException {
		// Turns the code list into an SQL text array so it can be appended with the || operator.
		insertAlcCodes.setArray(1, insertAlcCodes.getConnection().createArrayOf("text", imported.getAlcoholCodes().toArray()));
		insertAlcCodes.setString(2, imported.getCode());
		insertAlcCodes.addBatch();
	}

	public void addToBatch(GoodsParsed imported) throws SQLException {
		String code = imported.getCode();
		// Entries not flagged as goods are stored as catalog groups instead of products.
		if (imported.isGoods()) {
			insertProduct.setString(1, code);
			insertProduct.setDouble(2, imported.getPrecision());
			insertProduct.setString(3, imported.getDiscriminator());
			insertProduct.setString(4, imported.getMeasureCode());
			// Stamps the time the row was queued, not the time the batch is executed.
			insertProduct.setTimestamp(5, Timestamp.valueOf(Now.localDateTime()));
			// Trims first and then cuts to 255 characters. A null name stays null because
			// StringUtils accepts null.
			insertProduct.setString(6, StringUtils.left(StringUtils.trim(imported.getName()), 255));
			insertProduct.setLong(7, imported.getPrice());
			insertProduct.setString(8, imported.getParentGroupCode());
			setLongOrNull(insertProduct, 9, imported.getMinPrice());
			// For example, a maximum discount of 15 is stored as 0.15.
			setDoubleOrNull(insertProduct, 10, imported.getMaxDiscountPercent() == null ?
					null : imported.getMaxDiscountPercent().doubleValue() / 100); // в БД проценты хранятся долями 0-1
			insertProduct.setInt(11, imported.getTax().getId());
			insertProduct.setString(12, imported.getRemoteId());
			insertProduct.setString(13, imported.getErpId());
			insertProduct.setString(14, imported.getImageUrl());
			insertProduct.setString(15, imported.getImageContent());
			insertProduct.setBoolean(16, imported.isDeleted());
			insertProduct.setInt(17, imported.getSource().getId());
			// The short name is cut to 30 characters but, unlike the name, is not trimmed.
			insertProduct.setString(18, StringUtils.left(imported.getShortName(), 30));
			setIntOrNull(insertProduct, 19, imported.getSortOrder());
			insertProduct.setString(20, imported.getParentRemoteId());
			insertProduct.setString(21, imported.getOriginCountryCode());
			insertProduct.setString(22, imported.getCustomEntryNum());
			setLongOrNull(insertProduct, 23, imported.getExciseDuty());
			setIntOrNull(insertProduct, 24, imported.getGoodsAttribute());
			insertProduct.setBoolean(25, imported.isMarked());
			insertProduct.setObject(26, imported.getPartialContent());
			insertProduct.setString(27, imported.getAdditionalInfo());
			// Stores the enum constant name, or NULL when there is no group.
			insertProduct.setString(28, Optional.ofNullable(imported.getCrptProductGroup()).map(Enum::name).orElse(null));
			insertProduct.setBoolean(29, imported.isExcise());
			insertProduct.setObject(30, imported.getMinAge());
			insertProduct.addBatch();

			// A spirits row is queued only for items that are not deleted and are either typed
			// ALCOHOL or carry a non-empty alcohol type code. A deleted alcohol item gets a
			// product row only.
			if (!imported.isDeleted() &&
					(imported.getType() == ProductType.ALCOHOL || StringUtils.isNotEmpty(imported.getAlcoholTypeCode()))) {
				insertProductSpirits.setString(1, code);
				// A missing alcohol content or capacity is stored as 0.0, not as NULL.
				setDoubleOrDefault(insertProductSpirits, 2, imported.getAlcContent(), 0.0);
				setDoubleOrDefault(insertProductSpirits, 3, imported.getCapacity(), 0.0);
				insertProductSpirits.setString(4, imported.getAlcoholTypeCode());
				insertProductSpirits.setArray(5, insertProductSpirits.getConnection()
						.createArrayOf("text", imported.getAlcoholCodes().toArray()));
				// Columns 6 to 14 are always set, either from the producer or to NULL.
				fillProducesFields(imported.getProducer());
				insertProductSpirits.addBatch();
			}

			// Barcodes are queued with a NULL count and articles with -1, which keeps the two
			// kinds apart in one table. A value that fails the length check is logged and skipped,
			// and the rest of the product is still queued.
			for (String barcode: imported.getBarcodes()) {
				try {
					BarcodeParsed.validateBarcodeLength(barcode);
					insertBarcode.setString(1, barcode);
					insertBarcode.setNull(2, Types.BIGINT);
					insertBarcode.setString(3, code);
					insertBarcode.addBatch();
				} catch (CatalogParserException e) {
					log.error("Invalid barcode {} ignored", barcode, e);
				}
			}
			for (String barcode: imported.getArticles()) {
				try {
					BarcodeParsed.validateBarcodeLength(barcode);
					insertBarcode.setString(1, barcode);
					insertBarcode.setLong(2, -1);
					insertBarcode.setString(3, code);
					insertBarcode.addBatch();
				} catch (CatalogParserException e) {
					log.error("Invalid barcode {} ignored", barcode, e);
				}
			}
		} else {
			// A group row holds code, parent code and name. The name is cut to 255 characters but
			// not trimmed.
			insertProductGroups.setString(1, code);
			insertProductGroups.setString(2, imported.getParentGroupCode());
			insertProductGroups.setString(3, StringUtils.left(imported.getName(), 255));
			insertProductGroups.addBatch();
		}
	}

	/**
	 * A SQLException here is logged and not rethrown, so the caller still queues the spirits row.
	 */
	private void fillProducesFields(EgaisProducer producer) {
		try {
			if(producer != null) {
				insertProductSpirits.setString(6, producer.getClientRegId());
				insertProductSpirits.setString(7, producer.getType().name());
				insertProductSpirits.setString(8, producer.getInn());
				insertProductSpirits.setString(9, producer.getKpp());
				insertProductSpirits.setString(10, producer.getFullName());
				insertProductSpirits.setString(11, producer.getShortName());
				insertProductSpirits.setString(12, producer.getCountry());
				insertProductSpirits.setString(13, producer.getRegionCode());
				insertProductSpirits.setString(14, producer.getAddress());
			} else {
				insertProductSpirits.setString(6, null);
				insertProductSpirits.setString(7, null);
				insertProductSpirits.setString(8, null);
				insertProductSpirits.setString(9, null);
				insertProductSpirits.setString(10, null);
				insertProductSpirits.setString(11, null);
				insertProductSpirits.setString(12, null);
				insertProductSpirits.setString(13, null);
				insertProductSpirits.setString(14, null);
			}
		} catch (SQLException e) {
			log.warn("Can't assign producers field to batch", e);
		}
	}

	/**
	 * A null value binds the given default instead of SQL NULL. The BigDecimal is converted to
	 * double before binding.
	 */
	private void setDoubleOrDefault(PreparedStatement st, int index, BigDecimal value, double defaultValue) throws SQLException {
		st.setDouble(index, value != null ? value.doubleValue() : defaultValue);
	}

	private void setDoubleOrNull(PreparedStatement st, int index, Double value) throws SQLException {
		if (value != null) {
			st.setDouble(index, value);
		} else {
			st.setNull(index, Types.DOUBLE);
		}
	}

	private void setLongOrNull(PreparedStatement st, int index, Long value) throws SQLException {
		if (value != null) {
			st.setLong(index, value);
		} else {
			st.setNull(index, Types.BIGINT);
		}
	}

	/**
	 * A null binds SQL NULL typed as BIGINT, the same as setLongOrNull.
	 */
	private void setIntOrNull(PreparedStatement st, int index, Integer value) throws SQLException {
		if (value != null) {
			st.setInt(index, value);
		} else {
			st.setNull(index, Types.BIGINT);
		}
	}
}
