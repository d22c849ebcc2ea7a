package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * Whether a marked product may be sold in the simple mode: its mark code is not checked online
 * before the sale. Only groups that allow it, and only under FFD 1.2.
 */
public interface SimpleModeDetector {

	default boolean isCanSimpleMode(PurchaseEntity check, FiscalPrinterInfo info, ProductEntity product) {
		CRPTProductGroup group = product != null ? product.getCrptProductGroup() : null;
		return group != null && group.isCanSimpleModeSale() && info != null && info.useFfd12();
	}
}
