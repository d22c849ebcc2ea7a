package ru.vallera.pos.start.catalog;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.catalog.ProductTileEntity;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.kabinet.MinRetailPriceMeta;
import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.pos.kabinet.PlannedTaskData;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.viki.excel.ExcelImportResult;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.start.server.kontur_market.data.KonturMarketProduct;

/**
 * Adds EGAIS, UPD, Excel, cabinet, image, discount and planned-task operations on top of
 * CatalogService.
 */
public interface StartCatalogService extends CatalogService {

	String SUMMARIZE_MODE_PRODUCT_ITEM = "FREE";
	String CORRECTION_PRODUCT_ITEM = "CORRECTION";
	/**
	 * The length of this prefix sets how much of an alcohol code makeProductItem keeps: 30 minus
	 * 3, so 27 characters.
	 */
	String ALC_PRODUCT_CODE_PREFIX = "ALC";

	// код товара не длиннее 30 символов вместе с префиксом
	public static String makeProductItem(String productAlcCode) {
		// StringUtils.right keeps only the tail of a long code. A 40-character code keeps its last
		// 27 characters, giving 30 in all. A 10-character code is kept whole, giving 13.
		return ALC_PRODUCT_CODE_PREFIX + StringUtils.right(productAlcCode, 30 - ALC_PRODUCT_CODE_PREFIX.length());
	}

	/** Добавить или обновить алкогольные товары по накладной ЕГАИС **/
	void saveProducts(EgaisWayBill wayBill, Consumer<HubSendingDocument> cons);

	/** Обновить конкретную позицию в товарах **/
	void saveProduct(EgaisWayBillPosition p);

	/** Сохранить алкогольные товары по акту остатков ЕГАИС **/
	void saveProducts(EgaisRestsAct wayBill, Consumer<HubSendingDocument> cons);

	/** Обновить товары из УПД **/
	void saveProducts(EdoWayBill wayBill, Consumer<HubSendingDocument> cons);

	/**
	 * Импортировать товары из Excel документа
	 *
	 * @return ExcelImportResult
	 */
	ExcelImportResult importFromExcel(Set<Path> paths) throws Exception;

	/**
	 * Выгрузка списка товаров в файл Excel
	 *
	 * @param folder директория
	 * @return {@link Path} к файлу
	 */
	Path excelExportProducts(Path folder) throws Exception;

	/** Удалить штрихкод **/
	void removeBarcode(String barcode);

	/**
	 * Проставить товару код БО
	 *
	 * @param productCode - код товара
	 * @param remoteId    - код БО
	 */
	boolean updateProductRemoteId(String productCode, String remoteId);

	/** Сохранить данные о минимально разрешённой цене товара **/
	void upsertProductMinRetailPrice(ProductEntity product);

	/** Добавить, обновить МРЦ **/
	void upsertMinRetailPriceData(MinRetailPriceMeta minRetailPriceData) throws Exception;

	/** Минимальная цена розничной продажи **/
	BigDecimal getMinRetailPrice(@NotNull ProductSpiritsAlcoholTypeEntity alcType, double dose, double volume);

	/** Пуста ли таблица с данными о минимальных розничных ценах **/
	boolean isMinRetailPriceEmpty();

	/** Импорт скидок из кабинета */
	void importKabinetDiscounts(Set<StartDiscountActionVO> actions) throws Exception;

	/** Импортировать или обновить товары из кабинета **/
	List<KabinetProductMeta> importKabinetProducts(Collection<KabinetProductMeta> products) throws Exception;

	/** Импортировать или обновить товар из кабинета **/
	String importKabinetSearchProduct(KabinetProductMeta productMeta) throws Exception;

	/** Удалить товар из кабинета **/
	void deleteKabinetProduct(String productCode) throws Exception;

	/** Получить картинки для загрузки **/
	Map<String, List<String>> getImagesToDownload();

	/**
	 * Обновить картинку у существующего продукта.
	 *
	 * @param code - код продукта
	 * @param uri  - адрес хранения картинки
	 */
	void updateImage(String code, String uri);

	/**
	 * Найти плитку товара
	 *
	 * @param match - строка для поиска
	 * @return - плитка
	 */
	ProductTileEntity searchTileProduct(String match);

	/**
	 * Удалить картинку по адресу.
	 *
	 * @param uri - адрес хранения картинки
	 */
	void deleteImage(String uri);

	/**
	 * Удалить все данные из таблицы с адресами плиток.
	 */
	void deleteAllImages();

	/**
	 * Удалить все данные из таблицы с товарами из кабинета
	 */
	void deleteAllKabinetProducts();

	/** Удалить все данные из таблицы со скидками из кабинета **/
	void deleteAllKabinetDiscounts();

	/**
	 * Удалить скидку из кабинета и всё, что к ней привязано
	 *
	 * @param guid идентификатор скидки
	 */
	void deleteKabinetDiscountByRemId(String guid);

	/**
	 * Возвращает коды товаров по коду БО
	 */
	Set<String> getProductItemsByRemoteId(String remoteId);

	void setTilesUpdateListener(TileUpdateListener tileUpdateListener);

	/**
	 * Получить неотправленные алкогольные товары
	 */
	List<ProductEntity> getUnsentEgaisProducts(LocalDateTime startDateTime, int batchSize);

	/**
	 * Сбросить отправку ошибочно отправленных товаров.
	 *
	 * @param startDateTime - начальная дата проведения отправки, с которой производится сброс.
	 * @param batchSize     - кол-во загружаемых товаров за 1 раз.
	 */
	void resetWrongSentProducts(LocalDateTime startDateTime, int batchSize);

	/**
	 * Неотправленные в облако товары, загруженные не раньше lastImportTime, с числом попыток меньше maxTryCount
	 */
	List<ProductEntity> getUnsentEgaisProductsHub(LocalDateTime lastImportTime, int maxTryCount);

	/**
	 * Не более size неотправленных в ERP товаров с числом попыток меньше maxTryCount
	 */
	List<ProductEntity> getUnsentEgaisProductsErp(int size, int maxTryCount);

	void markProductsAsSentToErp(List<String> productItems);

	void incProductsErpTryCount(List<String> productItems);

	void removeProduct(String item);

	Set<String> getProductItemsByErpId(String erpId);

	void importKonturMarketProducts(Collection<KonturMarketProduct> products) throws Exception;

	void deleteKonturMarketProducts(List<UUID> productIds) throws Exception;

	boolean hasUnmarkedBeer();

	boolean hasMarkedProduct();

	boolean hasFrontolImportedGoods();

	/**
	 * Пометить товары как отправленные
	 */
	void markProductsAsSent(List<String> productItems);

	/**
	 * Увеличить счётчик попыток отправки для списка товаров
	 */
	void incProductsHubTryCount(List<String> productItems);

	/**
	 * Установить обработчик отправки документов в кабинет
	 */
	void setSendToKabinet(BiConsumer<ExpirableDocument, Consumer<HubSendingDocument>> sendToKabinet);

	void setSendToErp(BiConsumer<HubSendingDocument, Consumer<HubSendingDocument>> sendToErp);

	/**
	 * Выставить статус импорта
	 * Используется при импорте товаров
	 *
	 * @param importStatusConsumer - consumer
	 */
	void setStatusConsumer(Consumer<ImportStatus> importStatusConsumer);

	void savePlannedTask(PlannedTaskData taskData) throws Exception;

	/**
	 * Удалить данные о плановых заданиях.
	 *
	 * @param taskType - тип задания
	 */
	void deletePlannedTasks(final PlannedTaskType taskType);

	String getPlannedTask(PlannedTaskType type, LocalDate date);

	/**
	 * Only a null from getPlannedTask means there is no task for that type and date. Any other
	 * value counts as a planned task.
	 */
	default boolean hasPlannedTask(PlannedTaskType type, LocalDate date) {
		var task = getPlannedTask(type, date);
		return task != null;
	}

	void saveModifiedBanner(ModifyBannerTaskData taskData) throws Exception;

	void deleteModifiedBanner();

	ModifyBannerTaskData getModifiedBanner(LocalDate date);
}
