/*
 * Turns one purchase position into a registration row: free-price registration when the position
 * was inserted by price, plain registration otherwise. It writes barcode, prices, sums and signed
 * quantity. For spirits positions it adds the alcohol code and excise barcode, and for marked
 * positions the formatted marking code. It ends with nomenclature type, goods code and article.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionMarkedEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.PositionField;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;

public class PositionTransaction extends BasePurchaseTransaction {

	public PositionTransaction(PurchaseEntity purchaseEntity, PositionEntity position, boolean articleAlwaysReport) {
		super(purchaseEntity);

		setDate(position.getDateTime());
		setTransactionType(position.getInsertType() == InsertType.ByPrice ? TransactionType.REGISTRATION_FREE_PRICE : TransactionType.REGISTRATION);

		add(PositionField.BARCODE, position.getBarCode());
		addUnsignedSum(PositionField.PRICE_START, position.getPriceStart());
		addUnsignedSum(PositionField.PRICE_END, position.getPriceEnd());

		Long startSum = position.calculateStartPositionSum();
		addSignSum(PositionField.SUM_START, startSum);
		// The same start sum fills both SUM_START and SUM_START_WITHOUT_DISC.
		addSignSum(PositionField.SUM_START_WITHOUT_DISC, startSum);
		addSignSum(PositionField.SUM_END, position.getSum());

		addSignQuantity(PositionField.QUANTITY, position.getQnty());

        if (position instanceof PositionSpiritsEntity) {
            PositionSpiritsEntity spiritsEntity = (PositionSpiritsEntity) position;
            // The ERP setting picks the field's source: the alcohol type code when
            // isAlcTypeCodeInSaleReport is true, the alcohol code otherwise.
            add(PositionField.EGAIS_ALC_CODE, SettingsManager.getSettings(ERPSettings.class).isAlcTypeCodeInSaleReport() ? spiritsEntity.getAlcTypeCode() : spiritsEntity.getAlcCode());
            add(PositionField.EGAIS_EXCISE_BARCODE, spiritsEntity.getExciseBarcode());
        }

        if (position instanceof PositionMarkedEntity) {
            PositionMarkedEntity positionMarkedEntity = (PositionMarkedEntity) position;
            // With no excise barcode the MARKED_BARCODE field is left out rather than written
            // empty.
            if (positionMarkedEntity.getExciseBarcode() != null) {
                add(PositionField.MARKED_BARCODE, CSStringUtils.formatFrontolLine(positionMarkedEntity.getExciseBarcode()));
            }
        }

        add(PositionField.NOMENCLATURE_TYPE, position.getNomenclatureType());

		// By-price entries carry no item, so the goods code is written as an empty string.
		String goodsCode = position.getInsertType() == InsertType.ByPrice ? "" : position.getItem();
		Long sum = position.getSum();
		add(PositionField.GOODS_CODE, goodsCode);
		addSignSum(PositionField.SUM_END, sum);
		// The article is reported for by-article entries or when articleAlwaysReport is set. For
		// example, a by-price entry with articleAlwaysReport false gets "" for both goods code and
		// article.
		boolean shouldIncludeArticleByWorkMode = position.getInsertType().isByArticle() || articleAlwaysReport;
		add(PositionField.ARTICLE, shouldIncludeArticleByWorkMode ? position.getArticle() : "");
	}
}
