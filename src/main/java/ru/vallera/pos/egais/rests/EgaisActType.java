package ru.vallera.pos.egais.rests;

/**
 * The kinds of rests acts: the register they work on (1 - warehouse, 2 - sales room) and how the
 * screens and exports name them.
 */
public enum EgaisActType {
	WRITE_OFF_WAREHOUSE("Списание со склада", "Акт списания со склада", "Склад (регистр 1)", null, true, true),
	WRITE_OFF_SALEROOM("Списание из торгового зала", "Акт списания из торгового зала", "Торговый зал (регистр 2)", null, false, true),
	CHARGE_ON_WAREHOUSE("Постановка на баланс на склад", "Акт постановки на баланс на склад", null, "Склад (регистр 1)", true, true),
	CHARGE_ON_SALEROOM("Постановка на баланс в торговый зал", "Акт постановки на баланс в торговый зал", null, "Торговый зал (регистр 2)", false, true),
	FIX_BARCODE("Фиксация марок на складе", "Акт фиксации штрихкодов", null, "Склад (регистр 1)", true, false),
	UNFIX_BARCODE("Отмена фиксации марок на складе", "Акт отмены фиксации штрихкодов", "Склад (регистр 1)", null, true, false),
	MOVE_TO_SALEROOM("Перемещение в торговый зал", "Акт перемещения в торговый зал", "Склад (регистр 1)", "Торговый зал (регистр 2)", true, false),
	MOVE_FROM_SALEROOM("Возврат из торгового зала на склад", "Акт возврата из торгового зала", "Торговый зал (регистр 2)", "Склад (регистр 1)", false, false),
	INVENTORY("Инвентаризация торгового зала", "Акт инвентаризации торгового зала", "Торговый зал (регистр 2)", null, false, false),
	INVENTORY_WAREHOUSE("Инвентаризация склада", "Акт инвентаризации склада", "Склад (регистр 1)", null, true, false),
	INVOICE_FROM_ME("Расходная накладная", "Расходная накладная", "Склад (регистр 1)", "Получатель", true, false),
	RETURN_TO_SHIPPER("Возврат поставщику", "Накладная возврата поставщику", "Склад (регистр 1)", "Поставщик", true, false);

	private final String description;
	private final String header;
	private final String source;
	private final String dest;
	private final boolean warehouse;
	private final boolean reasonRequired;

	EgaisActType(String description, String header, String source, String dest, boolean warehouse, boolean reasonRequired) {
		this.description = description;
		this.header = header;
		this.source = source;
		this.dest = dest;
		this.warehouse = warehouse;
		this.reasonRequired = reasonRequired;
	}

	/**
	 * The constant of a stored act type (its name); null for null or an unknown name.
	 */
	public static EgaisActType fromType(String type) {
		for (EgaisActType value : values()) {
			if (value.getType().equals(type)) {
				return value;
			}
		}
		return null;
	}

	/** The stored act type (vs_egais_rests_act.act_type). */
	public String getType() {
		return name();
	}

	/** The act type whose acts share one run of numbers. */
	public String getTypeForNumber() {
		return getType();
	}

	public String getDescription() {
		return description;
	}

	public String getSelectorDescription() {
		return description;
	}

	public String getHeader() {
		return header;
	}

	/** Where the goods come from; null where the act takes none away. */
	public String getSource() {
		return source;
	}

	/** Where the goods go; null where the act brings none. */
	public String getDest() {
		return dest;
	}

	/** The act works on the warehouse rests (register 1, with form 2 ids). */
	public boolean isWarehouse() {
		return warehouse;
	}

	public boolean isReasonRequired() {
		return reasonRequired;
	}

	/** A waybill to another organization (with a consignee). */
	public boolean isInvoice() {
		return this == INVOICE_FROM_ME || this == RETURN_TO_SHIPPER;
	}

	public boolean isInventory() {
		return this == INVENTORY || this == INVENTORY_WAREHOUSE;
	}

	/** Acts of the kinds the cabinet (hub) keeps as documents. */
	public boolean isNeedHubSend() {
		return isChargeOn() || isInvoice() || this == WRITE_OFF_WAREHOUSE || this == WRITE_OFF_SALEROOM;
	}

	public boolean isFixBarcodes() {
		return this == FIX_BARCODE || this == UNFIX_BARCODE;
	}

	public boolean isChargeOn() {
		return this == CHARGE_ON_WAREHOUSE || this == CHARGE_ON_SALEROOM;
	}

	/** Archived acts of this type go to the rests acts Excel export: all but the inventories. */
	public boolean isExportAccepted() {
		return !isInventory();
	}
}
