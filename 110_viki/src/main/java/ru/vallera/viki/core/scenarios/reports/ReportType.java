package ru.vallera.viki.core.scenarios.reports;

import java.nio.file.Path;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.lang.V;

/**
 * <p>Тип выгрузки.</p>
 *
 */
public enum ReportType {

	/**
	 * Экспорт плиток.
	 */
	TILES(
			V.L("Export.Tiles.Complete"),
			V.L("Export.Tiles.InsertUSB"),
			V.L("Export.Tiles.CompleteToUSB"),
			V.L("Export.Tiles.Error"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт товаров.
	 */
	PRODUCTS(
			V.L("Export.Products.Complete"),
			V.L("Export.Products.InsertUSB"),
			V.L("Export.Products.CompleteToUSB"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт продаж.
	 */
	SALES(StartConstants.EXCHANGE_CATALOG),

	/**
	 * Экспорт продаж алкоголя (все сохраненные файлы).
	 */
	ORDERS(StartConstants.EXCHANGE_CATALOG),

	/**
	 * Экспорт продаж алкоголя (сохраненные файлы за период).
	 */
	ALCO(StartConstants.EXCHANGE_CATALOG),

	/**
	 * Экспорт актов снятия остатков.
	 */
	REST_ACTS(
			V.L("Export.RestActs.Complete"),
			V.L("Export.RestActs.InsertUSB"),
			V.L("Export.RestActs.CompleteToUSB"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт документов в формате ФН.
	 */
	FN_DOCUMENTS(
			V.L("Export.FNDocuments.Complete"),
			V.L("Export.FNDocuments.InsertUSB"),
			V.L("Export.FNDocuments.CompleteToUSB"),
			StartConstants.EXCHANGE_CATALOG),

	/**
	 * Подтверждение наличия ошибок в УПД при приемке.
	 */
	WAYBILLS_ERRORS(
			V.L("Edo.Acceptance.Saved"),
			V.L("Edo.Acceptance.Saving.InsertUsb"),
			V.L("Edo.Acceptance.Saving.Complete"),
			V.L("Edo.Acceptance.Saving.Error"),
			true,
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт актов инвентаризации.
	 */
	RESTS_INVENTORY(
			V.L("Export.Inventory.Complete"),
			V.L("Export.Inventory.InsertUSB"),
			V.L("Export.Inventory.CompleteToUSB"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт остатков товаров.
	 */
	RESTS(
			V.L("Export.Rests.Complete"),
			V.L("Export.Rests.InsertUSB"),
			V.L("Export.Rests.CompleteToUSB"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт УПД.
	 */
	WAYBILL_1C(
			V.L("Export.Waybill.Complete"),
			V.L("Export.Waybill.InsertUSB"),
			V.L("Export.Waybill.CompleteToUSB"),
			StartConstants.EXCHANGE_CATALOG),

	/**
	 * Экспорт УПД в EXCEL.
	 */
	WAYBILLS_EXCEL(
			V.L("Export.Waybills.Complete"),
			V.L("Export.Waybills.InsertUSB"),
			V.L("Export.Waybills.CompleteToUSB"),
			StartConstants.EXCHANGE_EXPORT_CATALOG),

	/**
	 * Экспорт логов.
	 */
	LOG(
			V.L("Log.LogSaved"),
			V.L("Log.SaveDebugLog.InsertUSB"),
			V.L("Log.LogSaved.USB"),
			V.L("Log.UnableToSaveLog"),
			StartConstants.EXCHANGE_CATALOG),

	/**
	 * Экспорт раскодированных реестров
	 */
	CRPT(
			V.L("Settings.MarkedGoods.Export.SaveComplete"),
			V.L("Settings.MarkedGoods.Export.InputUSBToCopy"),
			V.L("Settings.MarkedGoods.Export.FileCopied"),
			V.L("Settings.MarkedGoods.Export.SaveError"),
			StartConstants.EXCHANGE_CATALOG
	);

	/**
	 * Заголовок при удачном экспорте.
	 */
	private final String completeTitle;

	/**
	 * Заголовок для вставки носителя.
	 */
	private final String insertUsbTitle;

	/**
	 * Заголовок при завершении.
	 */
	private final String completeToUsbTitle;

    /**
	 * Заголовок при ошибке.
	 */
	private final String errorTitle;

	/**
	 * признак доступности отправки файла на email.
	 */
	private final boolean canSendToEmail;

    	/**
     * папка в которую будет произведено сохранение файла
     */
    private final Path pathToSave;

	/**
	 * @param completeTitle заголовок при удачном экспорте
	 * @param insertUsbTitle заголовок для вставки носителя
	 * @param completeToUsbTitle заголовок при удачном экспорте на USB-носитель
	 * @param errorTitle заголовок при ошибке
     * @param canSendToEmail признак доступности отправки файла на email
	 * @param pathToSave папка для сохранения файла
	 */
    ReportType(String completeTitle, String insertUsbTitle, String completeToUsbTitle,
               String errorTitle, boolean canSendToEmail, Path pathToSave) {
		// Each constant calls V.L once, when the enum is initialized, and keeps the strings it got
		// back then.
		this.completeTitle = completeTitle;
		this.insertUsbTitle = insertUsbTitle;
		this.completeToUsbTitle = completeToUsbTitle;
		this.errorTitle = errorTitle;
		this.canSendToEmail = canSendToEmail;
	    this.pathToSave = pathToSave;
	}

    /**
	 * @param completeTitle заголовок при удачном экспорте
	 * @param insertUsbTitle заголовок для вставки носителя
     * @param completeToUsbTitle заголовок при удачном экспорте на USB-носитель
     * @param errorTitle заголовок при ошибке
     * @param pathToSave папка для сохранения файла
	 */
    ReportType(String completeTitle, String insertUsbTitle, String completeToUsbTitle, String errorTitle, Path pathToSave) {
        // The five-argument form turns email sending off, so WAYBILLS_ERRORS is the only constant
        // that can send by email.
        this(completeTitle, insertUsbTitle, completeToUsbTitle, errorTitle, false, pathToSave);
    }

    /**
     * @param completeTitle заголовок при удачном экспорте
     * @param insertUsbTitle заголовок для вставки носителя
     * @param completeToUsbTitle заголовок при удачном экспорте на USB-носитель
     * @param pathToSave папка для сохранения файла
     */
	ReportType(String completeTitle, String insertUsbTitle, String completeToUsbTitle, Path pathToSave) {
        // The four-argument form falls back to the shared "Export.Error" title. For example,
        // PRODUCTS, REST_ACTS, RESTS and WAYBILL_1C all show that same error title.
        this(completeTitle, insertUsbTitle, completeToUsbTitle, V.L("Export.Error"), pathToSave);
	}

    /**
     * @param pathToSave папка для сохранения файла
     */
	ReportType(Path pathToSave) {
        // SALES, ORDERS and ALCO all go through this path-only form with EXCHANGE_CATALOG, so
        // their titles, email flag and folder are identical.
        this(V.L("Export.Report.Complete"), V.L("Export.Report.InsertUSB"), V.L("Export.Report.CompleteToUSB"), pathToSave);
	}

	/**
	 * @return заголовок успешного экспорта
	 */
	public String getCompleteTitle() {
		return completeTitle;
	}

	/**
	 * @return заголовок для вставки носителя
	 */
	public String getInsertUsbTitle() {
		return insertUsbTitle;
	}

    /**
     * @return заголовок успешного экспорта на USB-носитель
     */
    public String getCompleteToUsbTitle() {
        return completeToUsbTitle;
    }

    /**
     * @return заголовок при ошибке
     */
    public String getErrorTitle() {
        return errorTitle;
    }

	/**
	 * @return {@code true} если доступна отправка на email
	 */
	public boolean canSendToEmail() {
		return canSendToEmail;
	}

    /**
     * For the constants here this is always either EXCHANGE_EXPORT_CATALOG or EXCHANGE_CATALOG.
     */
    public Path getPathToSave() {
        return pathToSave;
    }

	/**
	 * @return {@code true} если это экспорт продаж
	 */
	public boolean isSales() {
		// The check is by constant identity. SALES, ORDERS and ALCO hold equal values, so checking
		// titles or the folder cannot tell them apart.
		return this.equals(SALES);
	}
}
