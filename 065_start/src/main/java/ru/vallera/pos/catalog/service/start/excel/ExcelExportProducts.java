/*
 * Builds an Excel export of the product catalog. The constructor makes sure a sheet exists, writes
 * a header row from ExportColumn in declaration order, and sets each column's width and cell
 * comment. It then applies the number formats and borders. addRecord appends one row per product,
 * and its values must follow that same column order.
 */
package ru.vallera.pos.catalog.service.start.excel;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class ExcelExportProducts extends BaseExcelExport {

	/**
	 * Column widths are set in 1/256ths of a character, so a column width of 20 becomes 5120.
	 */
	private static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;

	public ExcelExportProducts() {
		super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_EXPORT_CATALOG);
		// The base class creates its sheet on first use; the header has to be its first row.
		if (sheet == null) {
			createAndSetCurrentSheet("Лист 1");
		}

		// Header, widths, comments and formats are applied only when a sheet exists.
		if (sheet != null) {
			addHeader(Stream.of(ExportColumn.values()).map(ExportColumn::getName).collect(Collectors.toList()));
	        int colNum = 0;
	        for (ExportColumn col : ExportColumn.values()) {
	        	sheet.setColumnWidth(colNum, EXCEL_COLUMN_WIDTH_FACTOR * col.getWidth());
	        	createCellComment(colNum, col.getDescription());
	            colNum++;
	        }
	        setDoubleFormat("0.000");
			setAllDefaultBorders();
		}
		// Columns are addressed by enum ordinal, so reordering ExportColumn moves these formats to
		// other columns.
		setColumnStyle("0.00##", ExportColumn.ALCO_CONTENT.ordinal(), ExportColumn.VOLUME.ordinal());
	}

	/**
	 * Cells get no border by default.
	 */
	@Override
	protected BorderStyle getDefaultBorder() {
		return BorderStyle.NONE;
	}

	/**
	 * Arguments must match ExportColumn order, because the header was built from values(). The
	 * scalable and alcohol flags become 1 or an empty cell. getProductType() must be non-null,
	 * since getIndex() is called on it.
	 */
	public void addRecord(ExportProductsRecord record) {
		addRow(
				record.getBarcodes(),
				record.getArticles(),
				record.getName(),
				record.getPrice(),
				record.getMinRetailPrice(),
				record.getProductType() == ProductType.SCALABLE ? 1 : null,
				record.getProductType() == ProductType.ALCOHOL ? 1 : null,
				record.getProductType().getIndex(),
				record.getAlcTypeCode(),
				record.getVolume(),
				record.getAlcoContent(),
				record.getPrecision(),
				record.getMeasureCode(),
				record.getGroupName(),
				record.getTaxValue(),
				record.getItem(),
				record.getAlcCode(),
				record.getOriginCountryCode(),
				record.getCustomEntryNum(),
				record.getExciseDuty(),
				record.getGoodsAttribute(),
				record.isMarked(),
				record.getPartialContent(),
				record.getAdditionalInfo(),
				record.getCrptProductGroup(),
				record.getMinAge()
        );
	}

}
