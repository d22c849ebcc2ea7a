/*
 * Exports order positions to a spreadsheet with one row per position. The EXPORT_COLUMNS enum
 * fixes the column order, the captions, the widths and the number formats. The constructor writes
 * the header from the enum and applies widths and styles. addOrderReportRecord then appends rows
 * whose 18 values must follow the same enum order.
 */
package ru.vallera.pos.check.service.start;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class OrderReportExcel extends BaseExcelExport {

	/**
	 * A constant's ordinal is its column index. Adding or reordering constants needs the matching
	 * change to the addRow argument order in addOrderReportRecord.
	 */
	private enum EXPORT_COLUMNS {
		ORDER_TIME("Время", 100),
		ORDER_SHIFT_OPEN("Смена создания заказа", 70),
		ORDER_FN_OPEN("ФН создания заказа", 100),
		ORDER_SHIFT_CLOSE("Смена закрытия заказа", 70),
		ORDER_FN_CLOSE("ФН закрытия заказа", 100),
		ORDER_NUM("Заказ"),
		ORDER_NOTE("Примечание", 100),
		ORDER_STATUS("Статус", 120),
		POSITION_BARCODE("Штрихкод", 100),
		POSITION_NAME("Наименование товара", 230),
		POSITION_PRICE("Цена", 80, "0.00"),
		/**
		 * Negative values show in red. These are the quantities and sums of subtracted orders.
		 */
		POSITION_AMOUNT("Количество", 80, "0.00#;[Red]-0.00#"),
		POSITION_TOTAL("Сумма", 80, "0.00;[Red]-0.00"),
		POSITION_CATEGORY("Отдел", 200),
		POSITION_ALCO_CODE("Код алкогольной продукции", 115),
		/**
		 * The escaped percent sign is literal, so 12.5 displays as "12.5 %" instead of being
		 * multiplied by 100.
		 */
		POSITION_ALCO_PERCENT("Содержание алкоголя", 80, "0.0# \\%"),
		POSITION_ALCO_VOLUME("Объём", "0.0#"),
		POSITION_DISCOUNT_CARD("Дисконтная карта", 115);

		private final String name;
		private final int width;
		private final String style;

		EXPORT_COLUMNS(String name) {
			this(name, 0, null);
		}

		EXPORT_COLUMNS(String name, String style) {
			this(name, 0, style);
		}

		EXPORT_COLUMNS(String name, int width) {
			this(name, width, null);
		}

		/**
		 * A width of 0 keeps the default column width, and a null style applies no column format
		 * (see setColumnsWidthsAndStyles).
		 */
		EXPORT_COLUMNS(String name, int width, String style) {
			this.name = name;
			this.width = width;
			this.style = style;
		}

		public String getName() {
			return name;
		}

		public int getWidth() {
			return width;
		}

		public String getStyle() {
			return style;
		}

		public static List<String> getHeaders() {
			return Arrays.stream(EXPORT_COLUMNS.values()).map(EXPORT_COLUMNS::getName).collect(Collectors.toList());
		}

	}

	public OrderReportExcel() {
		super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);

		setAllBorders(BorderStyle.THIN);

		addHeader(EXPORT_COLUMNS.getHeaders());

		setColumnsWidthsAndStyles();
	}

	/** The shop named as the company of the document. */
	public void setDefaultShopName(String shopName) {
		workbook.getXSSFWorkbook().getProperties().getExtendedProperties().getUnderlyingProperties().setCompany(shopName);
	}

	private void setColumnsWidthsAndStyles() {
		for (int i = 0; i < columnCount; i++) {
			// Looks up the enum by column position, so columnCount must not exceed the 18
			// constants or this index fails.
			EXPORT_COLUMNS column = EXPORT_COLUMNS.values()[i];
			if (column.getWidth() > 0) {
				setColumnWidth(i, column.getWidth());
			}
			if (column.getStyle() != null) {
				setColumnStyle(column.getStyle(), i);
			}
		}
	}

	public void addOrderReportRecord(OrderReportRecord orderReportRecord) {
		orderReportRecord.getPurchaseEntityToAdd().getPositions().forEach(p -> {
			String alcoCode = null;
			Double alcoPercent = null;
			Double alcoVolume = null;
			// Only spirits positions fill the alcohol code, percent and volume columns. For other
			// positions these cells stay null.
			if (p instanceof PositionSpiritsEntity) {
				PositionSpiritsEntity positionSpiritsEntity = (PositionSpiritsEntity) p;
				alcoCode = positionSpiritsEntity.getAlcCode();
				alcoPercent = positionSpiritsEntity.getAlcoholicContent();
				alcoVolume = positionSpiritsEntity.getVolume();
			}
			// For a subtract record the quantity and sum are negated: a position with quantity 2
			// and sum 300 is written as -2 and -300.
			addRow(
				orderReportRecord.getDate(),
				orderReportRecord.getShiftNumberToAdd(),
				orderReportRecord.getFnNumberToAdd(),
				orderReportRecord.getShiftNumberToSubtract(),
				orderReportRecord.getFnNumberToSubtract(),
				orderReportRecord.getNumber(),
				orderReportRecord.getNumberComment(),
				orderReportRecord.getStatus(),
				p.getBarCode(),
				p.getName(),
				p.getPriceEndBigDecimal(),
				orderReportRecord.isNeedToAdd() ? p.getQntyBigDecimal() : p.getQntyBigDecimal().negate(),
				orderReportRecord.isNeedToAdd() ? p.getSumBigDecimal() : p.getSumBigDecimal().negate(),
				p.getRootGroupName("Без отдела"),
				alcoCode,
				alcoPercent,
				alcoVolume,
				orderReportRecord.getCardNumber()
			);
		});
	}

}
