/*
 * Builds a check position from a catalog product and the purchase parameters. First it picks the
 * position subclass from the product's runtime type. Then it copies the catalog fields and fills
 * the alcohol, tobacco and excise data. Quantity and start price from the params are written last.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTags;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.MeasurePositionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionShoesEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PositionTobaccoEntity;
import ru.vallera.viki.core.scenarios.purchase.products.ProductToPurchaseParams;

public class ProductToPositionEntity {

	public static PositionEntity map(ProductEntity product, ProductToPurchaseParams params) {
		PositionEntity position;
		// The later casts to PositionSpiritsEntity and PositionTobaccoEntity depend on these
		// branches creating the matching subclass, so the two must change together.
		if(product instanceof ProductSpiritsEntity) position = new PositionSpiritsEntity();
		else if(product instanceof ProductTobaccoEntity) position = new PositionTobaccoEntity();
		else if(product instanceof ProductShoesEntity) position = new PositionShoesEntity();
		else position = new PositionEntity();
		
		position.setInsertType(params.getInsertType());
		position.setProduct(product);
		// type Long в ProductEntity
		position.setPriceStartBigDecimal(BigDecimal.valueOf(product.getFirstPrice().longValue(), 2));
		position.setProductType(product.getClass().getSimpleName());
		position.setTax(product.getTax());
		position.setPrecision(product.getPrecision());
		// Uses the product's own BarcodeEntity when there is one, otherwise the first barcode.
		// orElse evaluates getFirstBarcode even when it is not used.
		position.setBarCode(Optional.ofNullable(product.getBarCode()).map(BarcodeEntity::getBarCode).orElse(product.getFirstBarcode()));
		position.setArticle(product.getArticle());
		position.setItem(product.getItem());

		// Without a catalog measure, the position keeps whatever measure it was created with.
		if (product.getMeasure() != null) {
			position.setMeasure(new MeasurePositionEntity());
			position.getMeasure().setCode(product.getMeasure().getCode());
			position.getMeasure().setName(product.getMeasure().getName());
		}
		position.setName(product.getName());
		position.setProductSettings(product.getProductConfig());
		position.setCalculateDiscount(product.getIsDiscountApplicable());
		position.setRootGroupName(product.getRootGroupName());
		position.setRemoteId(product.getRemoteId());
		position.setCanChangeQnty(params.isCanChangeQuantity());
		position.setCollapsible(params.isCollapsible());
		// The minimum retail price goes through the same money conversion as the tobacco maximum
		// price below.
		position.setMinRetailPrice(BigDecimalConverter.convertMoney(product.getMinRetailPrice()));

		position.setPartialContent(product.getPartialContent());
		// Category mask: excise products get EXCISE_TAG_BITMASK ORed into the catalog mask, and
		// unmarked non-spirits copy the mask unchanged. The cast to short keeps only the low 16
		// bits of the int OR.
		if(product instanceof ProductSpiritsEntity) {
			ProductSpiritsEntity alcoProduct = (ProductSpiritsEntity)product;
			if(product.isExcise()) {
				position.setCategoryMask((short) (product.getCategoryMask() | ProductTags.EXCISE_TAG_BITMASK));
			}
			PositionSpiritsEntity alcoPosition = (PositionSpiritsEntity)position;
			alcoPosition.setAlcoholicContent(alcoProduct.getAlcoholicContent());
			// A keg always gets volume 0.0, whatever volume the catalog holds.
			alcoPosition.setVolume(alcoProduct.isKeg() ? 0.0 : alcoProduct.getVolume());
			// getAlcTypeCode() is dereferenced without a check, so spirits products must carry an
			// alcohol type code.
			alcoPosition.setAlcTypeCode(alcoProduct.getAlcTypeCode().getAlcTypeCode());
			alcoPosition.setAlcCode(alcoProduct.getAlcCode());
			if(params.getBottle() != null) {
				alcoPosition.setExciseBarcode(params.getBottle().getExciseBarcode());
				// The single bottle is wrapped in an ArrayList so the position's bottle list stays
				// modifiable; singletonList alone is immutable.
				alcoPosition.setBottles(new ArrayList<>(Collections.singletonList(params.getBottle())));
			}
		} else {
			// Only marked products take the catalog excise barcode, and only marked tobacco gets a
			// maximum retail price.
			if(product.isMarked()) {
				if(product.isExcise()) {
					position.setCategoryMask((short) (product.getCategoryMask() | ProductTags.EXCISE_TAG_BITMASK));
				}
				position.setExciseBarcode(product.getExciseBarcode());
				if(product instanceof ProductTobaccoEntity) {
					ProductTobaccoEntity tobaccoProduct = (ProductTobaccoEntity)product;
					PositionTobaccoEntity tobaccoPosition = (PositionTobaccoEntity)position;
					tobaccoPosition.setMaxRetailPrice(BigDecimalConverter.convertMoney(tobaccoProduct.getMaxRetailPrice()));
				}
			} else {
				position.setCategoryMask(product.getCategoryMask());
			}
		}
		// These params values are written after every catalog field, so the caller decides the
		// final quantity and start price.
		position.setQnty(params.getQuantity());
		position.setPriceStart(params.getPrice());
		return position;
	}
	
}
