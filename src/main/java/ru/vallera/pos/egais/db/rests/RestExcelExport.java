/*
 * Writes stock rests into a workbook one sheet at a time. Each add…Sheet call starts a sheet, sets
 * thin borders and writes that sheet's header row. The addRecord overload of the same kind then
 * adds one row per rest. A sheet call must come before its records, because rows go to whichever
 * sheet was started last.
 */
package ru.vallera.pos.egais.db.rests;

import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.egais.rests.ProducerEntity;
import ru.vallera.pos.egais.rests.SaleroomEntity;
import ru.vallera.pos.egais.rests.WarehouseEntity;
import ru.vallera.viki.excel.BaseExcelExport;

/**
 * The EGAIS rests as an Excel book: a sheet for the warehouse (register 1) and one for the sales room
 * (register 2), a row per rest.
 */
class RestExcelExport extends BaseExcelExport {

	RestExcelExport(String application, Path tempDir) {
		super(application, tempDir);
	}

	void addWarehouseSheet() {
		createAndSetCurrentSheet("Склад");
		// Resets the inherited row counter so the new sheet begins at row 0 and does not continue
		// from the previous sheet's count.
		rowIndex = 0;
		setAllBorders(BorderStyle.THIN);
		addHeader(Arrays.asList("Алкокод", "Наименование", "Количество", "Справка А", "Справка Б", "Объём",
				"Крепость", "Код вида", "Производитель"));
	}

	void addSaleroomSheet() {
		createAndSetCurrentSheet("Торговый зал");
		rowIndex = 0;
		setAllBorders(BorderStyle.THIN);
		addHeader(Arrays.asList("Алкокод", "Наименование", "Количество", "Объём", "Крепость", "Код вида", "Производитель"));
	}

	void addRecord(WarehouseEntity rest, ProducerEntity producer) {
		// Values follow header order, nine cells for nine columns, and the two InformF*RegId
		// values fill the extra warehouse columns after quantity. A null producer gives an empty
		// last cell instead of failing.
		addRow(rest.getAlcCode(), rest.getFullName(), rest.getQuantity(), rest.getInformF1RegId(), rest.getInformF2RegId(),
				rest.getCapacity(), rest.getAlcVolume(), rest.getProductVCode(), producer != null ? producer.getFullName() : "");
	}

	void addRecord(SaleroomEntity rest, ProducerEntity producer) {
		addRow(rest.getAlcCode(), rest.getFullName(), rest.getQuantity(), rest.getCapacity(), rest.getAlcVolume(),
				rest.getProductVCode(), producer != null ? producer.getFullName() : "");
	}
}
