/*
 * Catalog service for the till's start module, built on the base catalog service. start() opens a
 * search connection, registers the instance in BundleManager and makes sure a base alcohol limit
 * exists. It then builds the DataSaver that most writes go through, so start() must run before any
 * method that uses dataSaver or connection. Text goods files are parsed one at a time on a
 * single-thread executor, and Excel imports are staged in the import catalog and then archived.
 * After each waybill or rests-act save, the document goes to the sendToKabinet and sendToErp
 * callbacks, which stay no-ops until their setters are called.
 */
package ru.vallera.pos.catalog.service.start;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.apache.commons.compress.archivers.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.internal.ZipHelper;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.ProductTileEntity;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.catalog.limits.BaseLimitEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.service.CatalogServiceImpl;
import ru.vallera.pos.catalog.service.finder.PostgreSQLForTransport;
import ru.vallera.pos.catalog.service.start.excel.ExcelExportProducts;
import ru.vallera.pos.catalog.service.start.excel.ExcelImportFileHandler;
import ru.vallera.pos.catalog.service.start.excel.ExportProductsRecord;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.kabinet.BannerTextDialogInfo;
import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.kabinet.MinRetailPriceItem;
import ru.vallera.pos.kabinet.MinRetailPriceMeta;
import ru.vallera.pos.kabinet.MinRetailPriceTable;
import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.pos.kabinet.PlannedTaskData;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.GoodsFileEventListener;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.catalog.ImportStatus;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.catalog.TileUpdateListener;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.utils.GuidUtils;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.utils.StartFileUtils;
import ru.vallera.viki.excel.ExcelImportResult;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.start.server.kontur_market.data.KonturMarketProduct;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.concurrent.executors.ExecutorUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

/**
 * @see StartCatalogService
 */
@Service
public class StartCatalogServiceImpl extends CatalogServiceImpl implements GoodsFileEventListener, StartCatalogService {

	private static final Logger log = LoggerFactory.getLogger(StartCatalogServiceImpl.class);

	/**
	 * Loaded once when the class loads and shared by every instance; the static needToSwitchTax22
	 * reads the switch time from it.
	 */
	private static final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
	/**
	 * The export file name is this prefix, a dash, today's date in the YYYYMMDD pattern and
	 * ".xlsx".
	 */
	private static final String EXPORT_FILE_PREFIX = "goods_exported";

	/** Запрос изображений для загрузки */
	private static final String IMAGES_TO_DOWNLOAD = "SELECT ci.url, cp.item " +
		//Из таблицы изображений
		"FROM cg_images ci " +
		//Соединяются изображения с продуктами
		"JOIN cg_images_to_products itp ON ci.url = itp.image_url " +
		"JOIN cg_product cp ON (itp.product_remote_id = cp.remote_id OR itp.product_remote_id = cp.erp_id) " +
		//И которые либо не имеют контента или не из интернета (https или http)
		"WHERE (ci.content is NULL) OR (NOT LOWER(ci.url) SIMILAR TO '(http://|https://)%') " +
		"LIMIT 50";
	/**
	 * Filled by String.format with the image content first and the url second; updateImage passes
	 * both through escapeSql.
	 */
	private static final String UPDATE_IMAGE =
		"UPDATE cg_images SET content = '%s' WHERE url = '%s'";
	/**
	 * The url is bound as a positional parameter.
	 */
	private static final String DELETE_IMAGE =
		"DELETE FROM cg_images WHERE url = ?";
	/** Сбрасывает удалённые идентификаторы у всех товаров каталога */
	private static final String DELETE_ALL_REMOTE_PRODUCTS =
		"UPDATE cg_product SET remote_id = NULL";

	/**
	 * Yields the item of the product with this remote id and the items of its child products,
	 * whose parent_item equals that item. Both placeholders take the same id, and the caller
	 * collects the rows into a set.
	 */
	private static final String GET_ITEMS_BY_REMOTE_ID =
		"SELECT item FROM cg_product WHERE remote_id = ?\n" +
		" UNION ALL\n" +
		" SELECT p2.item FROM cg_product p1 JOIN cg_product p2 ON (p1.item = p2.parent_item) WHERE p1.remote_id = ?";
	/**
	 * Same lookup as GET_ITEMS_BY_REMOTE_ID, but it matches the parent by erp_id.
	 */
	private static final String GET_ITEMS_BY_ERP_ID =
		"SELECT item FROM cg_product WHERE erp_id = ?\n" +
		" UNION ALL\n" +
		" SELECT p2.item FROM cg_product p1 JOIN cg_product p2 ON (p1.item = p2.parent_item) WHERE p1.erp_id = ?";

	/**
	 * True only when the current time is at or after the switch time and the open shift was opened
	 * at or after it. A shift opened before the switch keeps returning false until a new shift is
	 * opened. A null checkService, no shift or no open time also give false.
	 */
	public static boolean needToSwitchTax22(CheckService checkService) {
		LocalDateTime switchTime = cashSettings.getSwitchTax22Time();
		if (Now.localDateTime().isBefore(switchTime)) {
			return false;
		}
		if (checkService == null) {
			return false;
		}
		ShiftEntity shift = checkService.getShift();
		if (shift == null || shift.getShiftOpen() == null) {
			return false;
		}
		// Uses !isBefore, so a shift opened exactly at the switch time counts as switched.
		return !DateConverters.toLocalDateTime(shift.getShiftOpen()).isBefore(switchTime);
	}

	private final StartLoyalService loyalty;
	private final ProductLimitsService productLimitsService;
	/**
	 * Stays null until start() assigns it; every DB method below reaches the transport through it.
	 */
	private DataSaver dataSaver;

	/**
	 * One worker thread, so goods-file parse tasks run one at a time in the order they were
	 * queued. Both eventGoodsFileCreated and the text-file branch of importFromFiles submit here.
	 */
	private final ExecutorService singleExecutor = ExecutorUtils.named(
		Executors::newSingleThreadExecutor, StartCatalogServiceImpl.class,
		"eventGoodsFileCreated");

	/**
	 * Passed to every EgaisDocumentPositionHandler built in saveProductsEgais and saveProducts.
	 */
	private final EgaisSettings egaisSettings = SettingsManager.getSettings(EgaisSettings.class);

	/**
	 * The search connection opened in start() and exposed by getConnection.
	 */
	private Connection connection;

	/**
	 * May be null; every use is wrapped in Optional.ofNullable, so notifications are skipped when
	 * no listener is set.
	 */
	private TileUpdateListener tileUpdateListener;

	/**
	 * Both callbacks default to no-ops. They receive the saved document and the caller's onSent
	 * consumer, or (null, null) after a single-position save or a barcode removal, so replacements
	 * must accept nulls.
	 */
	private BiConsumer<ExpirableDocument, Consumer<HubSendingDocument>> sendToKabinet = (doc, runnable) -> {};
	private BiConsumer<HubSendingDocument, Consumer<HubSendingDocument>> sendToErp = (doc, runnable) -> {};
	/**
	 * Empty until setStatusConsumer supplies a consumer; importFromFiles reports its stages
	 * through it.
	 */
	private Optional<Consumer<ImportStatus>> importStatusConsumer = Optional.empty();

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Only stores the dependencies; no database work happens until start().
	 */
	public StartCatalogServiceImpl(DBService dbService, StartLoyalService loyalty,
			ProductLimitsService productLimitsService) {
		super(dbService);
		this.loyalty = loyalty;
		this.productLimitsService = productLimitsService;
	}

	/** Экранирует одинарные кавычки для подстановки значения в SQL-строку */
	private static String escapeSql(String value) {
		// Doubles each single quote, so a value such as O'Neil becomes O''Neil inside a quoted SQL
		// literal. A null value comes back as null from StringUtils.replace.
		return StringUtils.replace(value, "'", "''");
	}

	@Override
	public void start() {
		// The base start runs first, before this class opens its own connections.
		super.start();
		try {
			this.connection = getSearchConnection();
		} catch (SQLException e) {
			// A failure to get the search connection is rethrown unchecked, so startup stops
			// instead of leaving connection null.
			throw new RuntimeException(e);
		}
		// Registered under both interfaces so later lookups by either type find this instance.
		BundleManager.add(CatalogService.class, this);
		BundleManager.add(StartCatalogService.class, this);
		// Runs before dataSaver exists; it needs only productLimitsService.
		createAlcoholRestrictionIfNotExist();
		// From here on, dataSaver is non-null; methods called earlier would throw
		// NullPointerException on it.
		dataSaver = new DataSaver(loyalty);
		try {
			dataSaver.setDataTransport(dataTransport);
			//соединение для заливки данных в транспортную БД
			dataSaver.setTransportConnection(getTransportConnection());
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		// Called only after the transport and its connection have been set on the saver.
		dataSaver.getGoodsSaver().initMeasure();
	}

	@Override
	public boolean updateProductRemoteId(String item, String remoteId) {
		// Passes a null erpId, so a blank remoteId leaves no value and the call returns false
		// without touching the database.
		return updateProductRemoteId(item, remoteId, null);
	}

	public boolean updateProductRemoteId(String item, String remoteId, String erpId) {
		try {
			// Chooses the column from remoteId: remote_id when it is non-blank, otherwise erp_id.
			// For example, ("A1", "", "e7") runs UPDATE cg_product SET erp_id = 'e7' WHERE item =
			// 'A1'.
			String filed = StringUtils.isNotBlank(remoteId) ? "remote_id" : "erp_id";
			String value = StringUtils.defaultIfBlank(remoteId, erpId);
			if(value == null) {
				return false;
			}

			// True when execSQLAndReturn reports a non-zero result for the update.
			return dataSaver.getDataTransport().execSQLAndReturn(String.format(
				"UPDATE cg_product SET %s = '%s' WHERE item = '%s'", filed, escapeSql(value), escapeSql(item)
			)) != 0;
		} catch (SQLException e) {
			// SQL errors are logged and reported as false, like a missing value.
			log.error("Error on bound Kabinet product", e);
			return false;
		}
	}

	/**
	 * True when the query gives no row or a count of zero. On an SQL error it logs and returns
	 * false, so the tables are treated as not empty.
	 */
	public boolean isMinRetailPriceEmpty() {
		PostgreSQLForTransport transport = dataSaver.getDataTransport();
		try (ResultSet rs = transport.executeSQLAndGet("select count(id) from cg_min_retail_prices")) {
			return !rs.next() || rs.getLong(1) == 0;
		} catch (SQLException e) {
			log.warn("Error on detect min retail price tables is empty", e);
		}
		return false;
	}

	/**
	 * Calls the database function with today's date, the type's alc code, and the content and
	 * volume at three decimals. Locale.US keeps the decimal separator a dot, so 40 and 0.5 become
	 * 40.000 and 0.500 whatever the default locale. Returns null when the function gives null or
	 * the call fails.
	 */
	public BigDecimal getMinRetailPrice(@NotNull ProductSpiritsAlcoholTypeEntity vCode, double alcoholContent,
			double alcoholVolume) {
		String script = String.format(Locale.US, "SELECT fn_get_min_retail_price('%s', '%s', %.3f, %.3f)",
			Now.localDate().format(Pattern.YYYYMMDD_dash.formatter()),
			vCode.getAlcTypeCode(),
			alcoholContent, alcoholVolume);
		return getBigDecimalByScript(script, null);
	}

	/**
	 * Same lookup for tobacco, but it falls back to BigDecimal.ZERO rather than null.
	 */
	@NotNull
	public BigDecimal getMinRetailPriceTobacco() {
		String script = String.format("SELECT fn_get_min_retail_price_tobacco('%s')",
			Now.localDate().format(Pattern.YYYYMMDD_dash.formatter()));
		return getBigDecimalByScript(script, BigDecimal.ZERO);
	}

	/**
	 * Passes the simple class name of ProductTobaccoEntity as the function argument; errors are
	 * only logged.
	 */
	public void clearMinRetailPriceTobacco() {
		PostgreSQLForTransport transport = dataSaver.getDataTransport();
		try {
			transport.runStatement("select code.fn_clear_min_retail_price(?)", st -> {
				st.setString(1, ProductTobaccoEntity.class.getSimpleName());
			});
		} catch (SQLException e) {
			log.warn("Error on clearMinRetailPriceTobacco", e);
		}
	}

	/**
	 * Casts the raw value to Long before convertMoney. Any exception, including a
	 * ClassCastException when the function returns another type, is logged and yields
	 * defaultValue.
	 */
	private BigDecimal getBigDecimalByScript(String script, BigDecimal defaultValue) {
		try {
			return Optional.ofNullable(getValueBySQL(script))
				.map(value -> BigDecimalConverter.convertMoney((Long) value))
				.orElse(defaultValue);
		} catch (Exception e) {
			log.warn("Error on get min retail price from DB by script '{}'", script, e);
		}
		return defaultValue;
	}

	/**
	 * Returns the first column of the first row. It gives null when there is no row, when the
	 * value is SQL NULL, or after a logged SQL error.
	 */
	private Object getValueBySQL(String script) {
		PostgreSQLForTransport transport = dataSaver.getDataTransport();
		try (ResultSet rs = transport.executeSQLAndGet(script)) {
			if (rs.next()) {
				return rs.getObject(1);
			}
		} catch (SQLException e) {
			log.warn("Error on get value from DB by script '{}'", script, e);
		}
		return null;
	}

	/**
	 * For each table, deletes header rows with the same start date, inserts a new header to get
	 * its id, then inserts one value row per item. A failure inside a table deletes that header
	 * and rethrows, so earlier tables stay saved and later ones are skipped. Afterwards it prunes
	 * every table older than the latest one that started before today. With tables starting on
	 * days A < B < C and today between B and C, A is deleted and B and C are kept.
	 */
	public void upsertMinRetailPriceData(MinRetailPriceMeta minRetailPriceMeta) throws Exception {
		PostgreSQLForTransport transport = dataSaver.getDataTransport();
		// Checked before any change, so a missing tables list leaves the stored data untouched.
		if (minRetailPriceMeta.getTables() == null) {
			throw new Exception("Field 'tables' is empty");
		}
		for (MinRetailPriceTable table : minRetailPriceMeta.getTables()) {
			String startDate = table.getStartDate().format(Pattern.YYYYMMDD_dash.formatter());
			try {
				transport.execSQL(String.format("delete from cg_min_retail_prices where start_date = '%s'",
					startDate));
			} catch (Exception e) {
				log.error("Error delete from cg_min_retail_prices for start_date '{}'", startDate, e);
				throw e;
			}
			// An AtomicLong lets the statement lambda and the catch block share the id. It stays 0
			// if the header insert itself fails, and the cleanup delete then uses id 0.
			AtomicLong id = new AtomicLong(0);
			try {
				String insert = String.format("insert into cg_min_retail_prices (start_date) values ('%s')",
					startDate);
				id.set(transport.executeSQLAndGetId(insert));
				// Checked after the header insert, so a table without data throws and its
				// just-inserted header is removed by the catch below.
				if (table.getData() == null) {
					throw new Exception("Field 'data' is empty");
				}
				for (MinRetailPriceItem item : table.getData()) {
					if (item.getCond() == null) {
						throw new Exception("Field 'cond' is empty");
					}
					if (item.getPrice() == null) {
						throw new Exception("Field 'price' is empty");
					}
					String insRow = "insert into cg_min_retail_prices_values (id_mrp, min_alcohol_content, " +
						"max_alcohol_content, vodka_price, other_price,cognac_price,brandy_price,champagne_price,tobacco_price) " +
						"values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
					// cond.gt fills min_alcohol_content and cond.lte fills max_alcohol_content;
					// the liquor price goes to the other_price column.
					transport.execStatement(insRow, st -> {
						st.setLong(1, id.get());
						st.setObject(2, item.getCond().getGt());
						st.setObject(3, item.getCond().getLte());
						st.setObject(4, item.getPrice().getVodka());
						st.setObject(5, item.getPrice().getLiquor());
						st.setObject(6, item.getPrice().getCognac());
						st.setObject(7, item.getPrice().getBrandy());
						st.setObject(8, item.getPrice().getChampagne());
						st.setObject(9, item.getPrice().getTobacco());
					});
				}
			} catch (Exception e) {
				log.error("Error on insert into cg_min_retail_prices_values with id {} for '{}'. " +
					"Row in cg_min_retail_prices will be delete", id.get(), startDate, e);
				try {
					transport.execStatement("delete from cg_min_retail_prices where id = ?",
						st -> st.setLong(1, id.get()));
				} catch (Exception ex) {
					log.warn("Error delete from cg_min_retail_prices for id '{}'", id, ex);
				}
				// Rethrows the original exception, so the caller sees the failure even when the
				// cleanup delete also failed.
				throw e;
			}
		}
		// Pruning failures are only warned about; the new tables are already stored.
		try {
			String now = Now.localDate().format(Pattern.YYYYMMDD_dash.formatter());
			String delQuery = String.format("delete from cg_min_retail_prices where start_date < " +
				"(select max(start_date) from cg_min_retail_prices where start_date < '%s')", now);
			transport.execSQL(delQuery);
		} catch (Exception e) {
			log.warn("Error delete old data from cg_min_retail_prices", e);
		}
	}

	/**
	 * Keeps a sale restriction coded MINPRICE_<item> and its value row in line with the product's
	 * min retail price. If the restriction exists, it is marked deleted when the price is null;
	 * the value row is updated if it differs, deleted if the price is null, or inserted if
	 * missing. If there is no restriction, both rows are created only for a non-null price. For
	 * example, item 123 at 15000 first creates MINPRICE_123 with value 15000; a later null price
	 * flags it deleted and removes the value.
	 */
	public void upsertProductMinRetailPrice(ProductEntity product) {
		if (product == null) {
			log.warn("Can't upsert min retail for product. Product is null");
			return;
		}
		String item = product.getItem();
		Long minRetailPrice = product.getMinRetailPriceLong();
		if (item == null) {
			log.warn("Can't upsert min retail for product. Item is null");
			return;
		}
		// Default code for a new restriction; an existing row's code replaces it below.
		String code = "MINPRICE_" + item;
		PostgreSQLForTransport dataTransport = dataSaver.getDataTransport();
		try (ResultSet rsCode = dataTransport.executeSQLAndGet("SELECT code FROM loy_cg_sale_restrictions " +
				"WHERE code LIKE 'MINPRICE_%' AND product_marking = '" + escapeSql(item) + "'")) {
			if (rsCode.next()) {
				code = rsCode.getString("code");
				// The string concatenation yields "deleted = true" when the price is null and
				// "deleted = false" otherwise.
				dataTransport.execSQL("UPDATE loy_cg_sale_restrictions SET deleted = " +
					(minRetailPrice == null) + " WHERE code = '" + escapeSql(code) + "'");
				try (ResultSet rsValue = dataTransport.executeSQLAndGet("SELECT value " +
						"FROM loy_products_min_price_restriction WHERE code = '" + escapeSql(code) + "'")) {
					if (rsValue.next()) {
						// The stored long is compared with the unboxed price, and this branch is
						// reached only when the price is non-null.
						if (minRetailPrice == null || rsValue.getLong("value") != minRetailPrice) {
							if (minRetailPrice != null) {
								dataTransport.execSQL("UPDATE loy_products_min_price_restriction " +
									"SET value = " + minRetailPrice + " WHERE code = '" + escapeSql(code) + "'");
							} else {
								dataTransport.execSQL("DELETE FROM loy_products_min_price_restriction " +
									"WHERE code = '" + escapeSql(code) + "'");
							}
						}
					} else if (minRetailPrice != null) {
						dataTransport.execSQL("INSERT INTO loy_products_min_price_restriction" +
							"(value, code) VALUES (" + minRetailPrice + ", '" + escapeSql(code) + "')");
					}
				}
			} else if (minRetailPrice != null) {
				// The creation time is written as lastimporttime in the dash-and-colon pattern.
				String dateTime = Now.localDateTime().format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter());
				dataTransport.execSQL("INSERT INTO loy_cg_sale_restrictions" +
					" (code, deleted, lastimporttime, product_marking) VALUES (" +
					"'" + escapeSql(code) + "', false, '" + dateTime + "', '" + escapeSql(item) + "')");
				dataTransport.execSQL("INSERT INTO loy_products_min_price_restriction" +
					"(value, code) VALUES (" + minRetailPrice + ", '" + escapeSql(code) + "')");
			}
		} catch (SQLException e) {
			log.error("Error on upsert min retail price {} for product {}", minRetailPrice, product, e);
		}
	}

	/**
	 * Queues a parser task on the single-thread executor and returns at once; parse failures do
	 * not reach the caller.
	 */
	@Override
	public void eventGoodsFileCreated(File goodsFile, Path publishedProcessedFile) {
		log.trace("eventGoodsFileCreated {}", goodsFile.getAbsolutePath());
		singleExecutor.execute(new GoodsParserThread(goodsFile, publishedProcessedFile, dataSaver, loyalty));
	}

	/**
	 * Runs asynchronously with move set to true, so the source files leave their folder. The
	 * import result and any exception are only logged.
	 */
	@Override
	public void excelFilesCreatedEvent(Set<Path> files) {
		CoreExecutor.runAsync(() -> {
			try {
				StopTimer timer = new StopTimer();
				ExcelImportResult importResult = importFromFiles(files, true);
				log.debug(importResult
					+ "\nОперация выполнена за {}", timer.getElapsedTimeAsString());
			} catch (Exception e) {
				log.error("Exception on importing excel file", e);
			}
		}, "Goods Excel File parser");
	}

	/**
	 * True when the file opens as a zip archive, which an .xlsx file is. Any exception gives
	 * false, and try-with-resources closes the archive.
	 */
	@Override
	public boolean isValid(Path file) {
		try (ZipFile ignored = ZipHelper.openZipFile(file.toFile())) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies rather than moves, so the caller's files stay where they were.
	 */
	@Override
	public ExcelImportResult importFromExcel(Set<Path> files) throws Exception {
		return importFromFiles(files, false);
	}

	/**
	 * Turns each product from dataFinder into an ExportProductsRecord and writes them all to one
	 * dated .xlsx file in dest. An empty product list throws with the localized
	 * Export.EmptyProducts message instead of writing an empty file.
	 */
	@Override
	public Path excelExportProducts(Path dest) throws Exception {
		StopTimer timer = new StopTimer();
		log.trace("Start exporting products to excel");
		List<ExportProductsRecord> list = dataFinder.getExportProducts().stream()
			.map(ExportProductsRecord::parse)
			.collect(Collectors.toList());
		if (list.isEmpty()) {
			throw new Exception(V.L("Export.EmptyProducts"));
		}
		ExcelExportProducts report = new ExcelExportProducts();
		list.forEach(report::addRecord);

		String fileName = EXPORT_FILE_PREFIX + "-" + Now.localDate().format(Pattern.YYYYMMDD.formatter()) + ".xlsx";
		Path result = report.store(dest, fileName);

		log.trace("Finish exporting {} products to {} in {}", list.size(), result.getFileName(),
			timer.getElapsedTimeAsString());
		return result;
	}

	/**
	 * Stages each file in the import catalog and reports EXCEL. It processes goods*.xlsx inside
	 * the DataSaver import wrapper, then reports DB. Each goods*.txt is copied again and queued
	 * for the parser thread, and FINISH is reported. The finally block always archives the staged
	 * files, even on failure. Files matching neither pattern are only archived.
	 */
	private ExcelImportResult importFromFiles(Set<Path> files, boolean move) throws Exception {
		log.trace("importFromFiles({})", files);
		// перенос файлов в каталог импорта
		Set<Path> importFiles = new HashSet<>();
		for (Path source : files) {
			// Only the file name is kept, so two sources with the same name end up as one staged
			// path, and the later copy replaces the earlier.
			Path dest = StartConstants.IMPORTDATA_CATALOG.resolve(source.getFileName());
			// создаём каталог импорта, если его ещё нет
			StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);
			if (move) {
				Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
			}
			importFiles.add(dest);
		}
		try {
			ExcelImportFileHandler handler = new ExcelImportFileHandler(
				ImportProductsBatch.simple(dataSaver.getTransportConnection()));
			AtomicReference<ExcelImportResult> result = new AtomicReference<>();
			importStatusConsumer.ifPresent(c -> c.accept(ImportStatus.EXCEL));
			// импорт новых файлов
			Set<Path> excelFiles = importFiles.stream()
				.filter(p -> FilenameUtils.wildcardMatch(p.getFileName().toString(), "goods*.xlsx"))
				.collect(Collectors.toSet());
			dataSaver.importWithVoid(() -> {
				result.set(handler.processFiles(excelFiles));
				importStatusConsumer.ifPresent(c -> c.accept(ImportStatus.DB));
				return null;
			}, "import_products_excel");
			Set<Path> frontolFiles = importFiles.stream()
				.filter(p -> FilenameUtils.wildcardMatch(p.getFileName().toString(), "goods*.txt"))
				.collect(Collectors.toSet());
			// импорт текстовых файлов Frontol
			for (Path frontolFile : frontolFiles) {
				// Appends the current millis to the full name, for example goods.txt followed by
				// the millis. The queued parser gets its own copy because clearFiles moves the
				// staged file away, possibly before the parser runs.
				Path importedFile = StartConstants.IMPORTDATA_CATALOG.resolve(frontolFile.toFile().getName() +
					System.currentTimeMillis());
				// No REPLACE_EXISTING here, so an existing target with the same name makes the
				// copy throw.
				Files.copy(frontolFile, importedFile);
				importStatusConsumer.ifPresent(c -> c.accept(ImportStatus.DB));
				singleExecutor.execute(new GoodsParserThread(importedFile.toFile(), importedFile, dataSaver,
					loyalty));
			}
			// Reported before the queued text-file parsers have necessarily finished.
			importStatusConsumer.ifPresent(c -> c.accept(ImportStatus.FINISH));
			return result.get();
		} finally {
			clearFiles(importFiles);
		}
	}

	/**
	 * Moves each file into a subfolder of its own parent named for today, creating it if needed,
	 * then trims old import files. An IOException on one file is logged, and the loop goes on with
	 * the rest.
	 */
	private void clearFiles(Set<Path> files) {
		// помещаем файлы в папку с датой
		for (Path f : files) {
			try {
				Path destDir = Paths.get(f.getParent().toString(),
					Now.localDate().format(Pattern.YYYYMMDD.formatter()));
				Path dest = Paths.get(destDir.toString(), f.getFileName().toString());
				if (Files.notExists(destDir)) {
					Files.createDirectories(destDir);
				}
				Files.move(f, dest, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log.error("Exception on clear files", e);
			}
		}
		// в конце удаляем старые файлы импорта
		StartFileUtils.cutOffOldFilesInImport();
	}

	/**
	 * Builds a handler over a fresh batch on the transport connection and runs the consumer inside
	 * DataSaver.importFromEgais. Exceptions are logged and not rethrown.
	 */
	private void saveProductsEgais(Consumer<EgaisDocumentPositionHandler> consumer) {
		try {
			dataSaver.importFromEgais(() -> {
				EgaisDocumentPositionHandler handler = new EgaisDocumentPositionHandler(
					this, egaisSettings, ImportProductsBatch.simple(dataSaver.getTransportConnection()));
				consumer.accept(handler);
				return null;
			});
		} catch (Exception e) {
			log.error("Exception on saving products from egais document", e);
		}
	}

	/**
	 * Same as saveProductsEgais but uses importWithVoid with the "import_products_excel" label;
	 * the EDO waybill path uses this one.
	 */
	private void saveProducts(Consumer<EgaisDocumentPositionHandler> consumer) {
		try {
			dataSaver.importWithVoid(() -> {
				EgaisDocumentPositionHandler handler = new EgaisDocumentPositionHandler(
					this, egaisSettings, ImportProductsBatch.simple(dataSaver.getTransportConnection()));
				consumer.accept(handler);
				return null;
			}, "import_products_excel");
		} catch (Exception e) {
			log.error("Exception on saving products from egais document", e);
		}
	}

	@Override
	public void saveProduct(EgaisWayBillPosition position) {
		saveProductsEgais(handler -> {
			try {
				handler.processProduct(position);
			} catch (SQLException e) {
				log.error("Exception on saving products from egais waybillposition", e);
			}
		});
		// The callbacks get nulls here because a single position is not a sendable document.
		sendToKabinet.accept(null, null);
		sendToErp.accept(null, null);
	}

	@Override
	public void saveProducts(EdoWayBill wayBill, Consumer<HubSendingDocument> onSent) {
		saveProducts(handler -> {
			try {
				handler.processProduct(wayBill);
			} catch (SQLException e) {
				log.error("Exception on saving products from edo waybillposition", e);
			}
		});
		// The callbacks run even if saving failed, since save errors are only logged inside the
		// consumer.
		sendToKabinet.accept(wayBill, onSent);
		sendToErp.accept(wayBill, onSent);
	}

	@Override
	public void saveProducts(EgaisWayBill wayBill, Consumer<HubSendingDocument> onSent) {
		saveProductsEgais(handler -> {
			try {
				handler.processProduct(wayBill);
			} catch (SQLException e) {
				log.error("Exception on saving products from egais waybill", e);
			}
		});
		sendToKabinet.accept(wayBill, onSent);
		sendToErp.accept(wayBill, onSent);
	}

	@Override
	public void saveProducts(EgaisRestsAct restsAct, Consumer<HubSendingDocument> onSent) {
		// Products are saved only for charge-on act types, but both callbacks run for every act.
		if (restsAct.getActType().isChargeOn()) {
			saveProductsEgais(handler -> {
				try {
					handler.processProduct(restsAct);
				} catch (Exception e) {
					log.error("Exception on saving products from rests act", e);
				}
			});
		}
		sendToKabinet.accept(restsAct, onSent);
		sendToErp.accept(restsAct, onSent);
	}

	@Override
	public void removeBarcode(String barcode) {
		removeBarcode(barcode, true);
	}

	/**
	 * The callbacks fire only when sentToKabinet is true; the single-argument overload always
	 * passes true.
	 */
	public void removeBarcode(String barcode, boolean sentToKabinet) {
		dataSaver.removeBarcodes(barcode);
		if (sentToKabinet) {
			sendToKabinet.accept(null, null);
			sendToErp.accept(null, null);
		}
	}

	@Override
	public void removeProduct(String item) {
		// Unlike the delete methods below, this does not notify the tile listener.
		dataSaver.removeProduct(item);
	}

	/**
	 * В случае отсутствия в БД стандартного ограничения по алкоголю (23:00-08:00), оно принудительно записывается в
	 * БД.
	 */
	private void createAlcoholRestrictionIfNotExist() {
		// Counts as present if any stored alcohol limit is flagged as base; otherwise a base limit
		// with fixed id 1 is written.
		if (productLimitsService.getAllAlcoholLimits().stream().noneMatch(BaseLimitEntity::isBase)) {
			AlcoholLimitEntity limit = new AlcoholLimitEntity();
			limit.setId(1L);
			limit.setDayOfWeek(DayOfWeek.allDays());
			limit.setCreateDate(DateConverters.toDate(Now.localDate()));
			limit.setUpdateDate(DateConverters.toDate(Now.localDate()));
			limit.setDateFrom(null);
			limit.setDateTo(null);
			// makeTime puts these times on today's date; the limit keeps only the hours and
			// minutes set here.
			limit.setTimeFrom(makeTime(23, 0));
			limit.setTimeTo(makeTime(8, 0));
			limit.setGuid(String.valueOf(GuidUtils.generateGuid()));
			limit.setBase(true);
			limit.setAlcoholPercent(BigDecimal.ZERO);
			limit.setMinLiterPrice(0L);
			limit.setName("Федеральное ограничение");
			productLimitsService.updateLimits(Collections.singletonList(limit));
		}
	}

	/**
	 * Today's date in the default time zone with the given hour and minute; seconds and
	 * milliseconds are zeroed so only the time of day matters.
	 */
	private Date makeTime(int hours, int minutes) {
		Calendar result = Calendar.getInstance();
		result.set(Calendar.HOUR_OF_DAY, hours);
		result.set(Calendar.MINUTE, minutes);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result.getTime();
	}

	@Override
	public void importKabinetDiscounts(Set<StartDiscountActionVO> discounts) throws Exception {
		// An empty set returns early and never enters the discount import wrapper.
		if (discounts.isEmpty()) {
			return;
		}
		dataSaver.importDiscountsWithVoid(() -> {
			loyalty.saveDiscountActions(discounts);
			return null;
		});
	}

	@Override
	public List<KabinetProductMeta> importKabinetProducts(Collection<KabinetProductMeta> products)
			throws Exception {
		List<KabinetProductMeta> importedProducts = new ArrayList<>();
		// The import handler's returned products are collected inside the wrapper, and listeners
		// are notified only afterwards. If the import throws, no upsert is announced.
		dataSaver.importWithVoid(() -> {
			importedProducts.addAll(
				KabinetImportHandler.processProducts(products,
					ImportProductsBatch.simple(dataSaver.getTransportConnection())));
			return null;
		}, "import_products_kabinet");
		Optional.ofNullable(tileUpdateListener).ifPresent(
			listener -> importedProducts.forEach(listener::notifyUpsert));
		return importedProducts;
	}

	/**
	 * An empty collection is skipped. It uses the same "import_products_kabinet" label as
	 * importKabinetProducts and sends no tile notifications.
	 */
	public void importKonturMarketProducts(Collection<KonturMarketProduct> products) throws Exception {
		if (products.isEmpty()) {
			return;
		}
		dataSaver.importWithVoid(() -> {
			KonturMarketImportHandler.processProducts(products,
				ImportProductsBatch.simple(dataSaver.getTransportConnection()));
			return null;
		}, "import_products_kabinet");
	}

	public void deleteKonturMarketProducts(List<UUID> productIds) throws Exception {
		// Each UUID is deleted as an ERP id; the first failure stops the loop and leaves later ids
		// in place.
		for(UUID id : productIds) {
			deleteErpProduct(id.toString());
		}
	}

	public String importKabinetSearchProduct(KabinetProductMeta product)
			throws Exception {
		// Starts as an empty string and is replaced by the item the handler returns.
		AtomicReference<String> item = new AtomicReference<>("");
		dataSaver.importWithVoid(() -> {
			item.set(KabinetImportHandler.processProduct(product,
				ImportProductsBatch.simple(dataSaver.getTransportConnection())));
			return null;
		}, "import_products_kabinet_search");
		Optional.ofNullable(tileUpdateListener).ifPresent(l -> l.notifyUpsert(product));
		return item.get();
	}

	@Override
	public void deleteKabinetProduct(String remoteId)
			throws Exception {
		// Items are looked up before the delete, because afterwards the remote id no longer
		// matches any row and the listener would get nothing.
		Set<String> items = getProductItemsByRemoteId(remoteId);
		dataSaver.deleteKabinetProduct(remoteId);
		Optional.ofNullable(tileUpdateListener).ifPresent(l -> l.notifyDelete(items));
	}

	public void deleteErpProduct(String erpId) throws Exception {
		// Same ordering as deleteKabinetProduct: collect the items first, then delete, then
		// notify.
		Set<String> items = getProductItemsByErpId(erpId);
		dataSaver.deleteErpProduct(erpId);
		Optional.ofNullable(tileUpdateListener).ifPresent(l -> l.notifyDelete(items));
	}

	/**
	 * Maps each image url to the items of every product linked to it by remote_id or erp_id; one
	 * url shared by several products gathers several items. The query returns at most 50 rows per
	 * call, and on an SQL error the map holds what was read so far.
	 */
	public Map<String, List<String>> getImagesToDownload() {
		Map<String, List<String>> result = new HashMap<>();
		try {
			ResultSet rs = dataTransport.runStatement(IMAGES_TO_DOWNLOAD, st -> {});
			try {
				while (rs.next()) {
					result.computeIfAbsent(rs.getString("url"), pn -> new ArrayList<>()).add(rs.getString("item"));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} catch (SQLException e) {
			dataTransport.logSQLException("getImagesToDownload()", e);
		}
		return result;
	}

	public void updateImage(String url, String content) {
		try {
			dataTransport.execSQL(String.format(UPDATE_IMAGE, escapeSql(content), escapeSql(url)));
		} catch (SQLException e) {
			dataTransport.logSQLException("updateImage()", e);
		}
	}

	/** The product's tile data, or null when the item is not in the catalog. */
	@Override
	public ProductTileEntity searchTileProduct(String match) {
		ProductTileEntity tile = dataFinder.getTileProduct(match);
		// A found row with no item is treated the same as no match.
		return tile == null || tile.getItem() == null ? null : tile;
	}

	@Override
	public void deleteAllImages() {
		log.debug("Remove all images");
		try {
			dataTransport.execSQL("DELETE FROM cg_images");
		} catch (SQLException e) {
			dataTransport.logSQLException("deleteAllImages()", e);
		}
	}

	public void deleteImage(String url) {
		log.debug("Remove image {}", url);
		try {
			dataTransport.execStatement(DELETE_IMAGE, st -> st.setString(1, url));
		} catch (SQLException e) {
			dataTransport.logSQLException("deleteImage()", e);
		}	
	}

	/**
	 * Only clears remote_id on every product; the rows and their erp_id values stay.
	 */
	public void deleteAllKabinetProducts() {
		log.debug("Delete all kabinet products");
		try {
			dataTransport.execSQL(DELETE_ALL_REMOTE_PRODUCTS);
		} catch (SQLException e) {
			dataTransport.logSQLException("deleteAllRemoteIds()", e);
		}
	}

	public void deleteAllKabinetDiscounts() {
		log.debug("Delete all kabinet discounts");
		loyalty.deleteAllKabinetActions();
	}

	@Override
	public void deleteKabinetDiscountByRemId(String remId) {
		log.debug("Delete kabinet discount by remId {}", remId);
		loyalty.deleteActionByGuid(remId);
	}

	@NotNull
	private Set<String> getProductItemsByExternalId(String sql, String id) {
		Set<String> result = new HashSet<>();
		try {
			ResultSet rs = dataTransport.runStatement(sql, st -> {
				st.setString(1, id);
				st.setString(2, id);
			});
			try {
				while (rs.next()) {
					result.add(rs.getString("item"));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} catch (SQLException e) {
			dataTransport.logSQLException("getProductItemsByRemoteId()", e);
		}
		return result;
	}

	@Override
	public Set<String> getProductItemsByRemoteId(String remoteId) {
		return getProductItemsByExternalId(GET_ITEMS_BY_REMOTE_ID, remoteId);
	}

	@Override
	public Set<String> getProductItemsByErpId(String erpId) {
		return getProductItemsByExternalId(GET_ITEMS_BY_ERP_ID, erpId);
	}

	@Override
	public void setTilesUpdateListener(TileUpdateListener tileUpdateListener) {
		this.tileUpdateListener = tileUpdateListener;
	}

	@Override
	public List<ProductEntity> getUnsentEgaisProductsHub(LocalDateTime lastImportTime, int maxTryCount) {
		// A null import time gives an empty list rather than querying.
		if (lastImportTime == null) {
			return Collections.emptyList();
		}
		return dataFinder.getUnsentEgaisProductsHub(lastImportTime, maxTryCount);
	}

	@Override
	public List<ProductEntity> getUnsentEgaisProductsErp(int size, int maxTryCount) {
		return dataFinder.getUnsentEgaisProductsErp(size, maxTryCount);
	}

	/**
	 * Products imported since startDateTime that failed to reach the hub maxTryCount times get their
	 * try counter reset, so they are sent again.
	 */
	@Override
	public void resetWrongSentProducts(LocalDateTime startDateTime, int maxTryCount) {
		// A null start time returns without changing any rows.
		if (startDateTime == null) {
			return;
		}
		try {
			dataTransport.execStatement("UPDATE cg_product SET hub_try_count = 0 WHERE NOT hub_sent AND hub_try_count >= ? AND lastimporttime >= ?", st -> {
				st.setInt(1, maxTryCount);
				st.setTimestamp(2, Timestamp.valueOf(startDateTime));
			});
		} catch (SQLException e) {
			log.error("resetWrongSentProducts", e);
		}
	}

	@Override
	public List<ProductEntity> getUnsentEgaisProducts(LocalDateTime startDateTime, int maxTryCount) {
		// Same result as getUnsentEgaisProductsHub, including the empty list for a null time.
		return getUnsentEgaisProductsHub(startDateTime, maxTryCount);
	}

	@Override
	public void markProductsAsSent(List<String> productItems) {
		// These marker and counter methods hand the item lists straight to the transport.
		dataTransport.markProductsAsSent(productItems);
	}

	@Override
	public void markProductsAsSentToErp(List<String> productItems) {
		dataTransport.markProductsAsSentToErp(productItems);
	}

	@Override
	public void incProductsHubTryCount(List<String> productItems) {
		dataTransport.incProductsHubTryCount(productItems);
	}

	@Override
	public void incProductsErpTryCount(List<String> productItems) {
		dataTransport.incProductsErpTryCount(productItems);
	}

	/**
	 * Replaces the no-op default; it is called after saves and barcode removals.
	 */
	public void setSendToKabinet(BiConsumer<ExpirableDocument, Consumer<HubSendingDocument>> sendToKabinet) {
		this.sendToKabinet = sendToKabinet;
	}

	public void setSendToErp(BiConsumer<HubSendingDocument, Consumer<HubSendingDocument>> sendToErp) {
		this.sendToErp = sendToErp;
	}

	@Override
	public void setStatusConsumer(Consumer<ImportStatus> importStatusConsumer) {
		// Passing null switches status reporting off again.
		this.importStatusConsumer = Optional.ofNullable(importStatusConsumer);
	}

	/**
	 * Keeps one task per type by deleting that type's tasks first. A failed delete is only logged,
	 * so the insert still runs, while a failed insert is logged and rethrown.
	 */
	public void savePlannedTask(PlannedTaskData plannedTaskData) throws Exception {
		deletePlannedTasks(plannedTaskData.getType());
		try {
			dataSaver.getDataTransport().execStatement("INSERT INTO planned_tasks " +
				"(execution_date, type, data) VALUES(?, ?, ?)", st -> {
				st.setDate(1, java.sql.Date.valueOf(plannedTaskData.getExecuteDate()));
				st.setString(2, plannedTaskData.getType().name());
				st.setString(3, plannedTaskData.getData());
			});
		} catch (Exception e) {
			log.error("Error on insert planned tasks with type {}", plannedTaskData.getType(), e);
			throw e;
		}
	}

	public void deletePlannedTasks(PlannedTaskType taskType) {
		try {
			dataSaver.getDataTransport().execStatement("DELETE FROM planned_tasks WHERE type = ?", st -> {
				st.setString(1, taskType.name());
			});
		} catch (Exception e) {
			log.error("Error on delete planned tasks with type {}", taskType, e);
		}
	}

	/**
	 * Opens a new statement on a search connection and returns the data of the first row of this
	 * type whose execution date is on or before the given date. It returns null when there is no
	 * such row or on any error.
	 */
	public String getPlannedTask(PlannedTaskType taskType, LocalDate date) {
		try {
			Statement stmt = getSearchConnection().createStatement();
			try {
				ResultSet rs = stmt.executeQuery("SELECT data FROM planned_tasks WHERE type = '" +
					taskType.name() + "' AND execution_date <= '" +
					date.format(Pattern.YYYYMMDD_dash.formatter()) + "'");
				try {
					return rs.next() ? rs.getString("data") : null;
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (Exception e) {
			log.error("Error on get planned task with type {}", taskType, e);
			return null;
		}
	}

	/**
	 * Cuts colors, button text, tag and header to 32 characters and the promo code to 255, and
	 * StringUtils.substring passes nulls through. Null dates and a missing text dialog are stored
	 * as NULLs. Existing banners are kept; deleteModifiedBanner removes them.
	 */
	public void saveModifiedBanner(ModifyBannerTaskData banner) throws Exception {
		try {
			dataSaver.getDataTransport().execStatement("INSERT INTO modified_banners" +
					" (image_url, button_color, button_text, button_text_color, " +
					"priority, promo_code, tag, start_date, finish_date, image_content, header, text) " +
					"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", st -> {
				st.setString(1, banner.getImageUrl());
				st.setString(2, StringUtils.substring(banner.getButtonColor(), 0, 32));
				st.setString(3, StringUtils.substring(banner.getButtonText(), 0, 32));
				st.setString(4, StringUtils.substring(banner.getButtonTextColor(), 0, 32));
				st.setInt(5, banner.getPriority());
				st.setString(6, StringUtils.substring(banner.getPromoCode(), 0, 255));
				st.setString(7, StringUtils.substring(banner.getTag(), 0, 32));
				st.setDate(8, banner.getStartOnDate() == null ? null : java.sql.Date.valueOf(banner.getStartOnDate()));
				st.setDate(9, banner.getFinishOnDate() == null ? null : java.sql.Date.valueOf(banner.getFinishOnDate()));
				st.setBytes(10, banner.getImageBinary());
				BannerTextDialogInfo dialogInfo = banner.getBannerTextDialogInfo();
				st.setString(11, dialogInfo == null ? null : StringUtils.substring(dialogInfo.getHeader(), 0, 32));
				st.setString(12, dialogInfo == null ? null : dialogInfo.getText());
			});
		} catch (Exception e) {
			log.error("Error on insert modified banner", e);
			throw e;
		}
	}

	/**
	 * Empties the whole table; errors are only logged.
	 */
	public void deleteModifiedBanner() {
		try {
			dataSaver.getDataTransport().execStatement("TRUNCATE TABLE modified_banners", st -> {});
		} catch (Exception e) {
			log.error("Error on delete modified banner", e);
		}
	}

	/**
	 * Reads the first banner active on the given day: it has started, and its finish date is unset
	 * or not yet past. The text dialog is restored only when both header and text are non-null,
	 * and the image url is not read back. Returns null when nothing matches or on error.
	 */
	public ModifyBannerTaskData getModifiedBanner(LocalDate today) {
		try {
			ResultSet rs = dataSaver.getDataTransport().runStatement("SELECT * FROM modified_banners" +
					" WHERE start_date <= ? AND (finish_date IS NULL OR finish_date >= ?)",
				st -> {
					st.setDate(1, java.sql.Date.valueOf(today));
					st.setDate(2, java.sql.Date.valueOf(today));
				});
			try {
				if (rs.next()) {
					ModifyBannerTaskData result = new ModifyBannerTaskData()
						.setImageBinary(rs.getBytes("image_content"))
						.setButtonColor(rs.getString("button_color"))
						.setButtonText(rs.getString("button_text"))
						.setButtonTextColor(rs.getString("button_text_color"))
						.setPromoCode(rs.getString("promo_code"))
						.setTag(rs.getString("tag"))
						.setPriority(rs.getInt("priority"))
						.setStartOnDate(rs.getDate("start_date"))
						.setFinishOnDate(rs.getDate("finish_date"));
					String infoBannerHeader = rs.getString("header");
					String infoBannerText = rs.getString("text");
					if (ObjectUtils.allNotNull(infoBannerHeader, infoBannerText)) {
						result.setBannerTextDialogInfo(new BannerTextDialogInfo()
							.setText(infoBannerText)
							.setHeader(infoBannerHeader));
					}
					return result;
				} else {
					return null;
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Exception e) {
			log.error("Error on get modified_banner", e);
			return null;
		}
	}

	@Override
	public boolean hasUnmarkedBeer() {
		// These three checks delegate directly to dataFinder.
		return dataFinder.hasUnmarkedBeer();
	}

	@Override
	public boolean hasMarkedProduct() {
		return dataFinder.hasMarkedProducts();
	}

	@Override
	public boolean hasFrontolImportedGoods() {
		return dataFinder.hasFrontolImportedGoods();
	}
}
