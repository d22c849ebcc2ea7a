/*
 * Turns product records from KabinetProductMeta into GoodsParsed entries, queues them on an
 * ImportProductsBatch, and then executes that batch. Both public entry points first read, through
 * the CheckService bean when one is registered, whether VAT 20 rates must become 22 rates;
 * otherwise that flag is false. processProducts keeps going past products that fail to convert and
 * flags them, while processProduct handles one product and returns its item code. Any failure
 * while reading that flag or executing the batch is wrapped in CatalogParserException.
 */
package ru.vallera.pos.catalog.service.start;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;
import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.kabinet.KabinetProductSpiritsMeta;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

class KabinetImportHandler {

	private static final Logger log = LoggerFactory.getLogger(KabinetImportHandler.class);

	private static final String KABINET_PRODUCT_PREFIX = "REM";
	private static final String ERP_PRODUCT_PREFIX = "ERP";

	/**
	 * Returns every input product in input order, with failed ones marked by setError and the
	 * exception message. The batch runs once after the loop, so successful products are written
	 * together.
	 */
	static List<KabinetProductMeta> processProducts(Collection<KabinetProductMeta> products, ImportProductsBatch batch) {
		List<KabinetProductMeta> result = new ArrayList<>();
		try {
			boolean needToSwitchTax22 = VikiBundleManager
					.getBeanOptional(CheckService.class)
					.map(StartCatalogServiceImpl::needToSwitchTax22)
					.orElse(false);

			for (KabinetProductMeta product : products) {
				try {
					addProductToBatch(needToSwitchTax22, product, batch);
					result.add(product);
				} catch (Exception e) {
					log.error("Error on add product (remId:{} and erpId:{}) to batch. {}.message is {}",
							product.getRemId(), product.getErpId(), e.getClass().getSimpleName(), e.getMessage());
					result.add(product
							.setError(true)
							.setErrorMessage(e.getMessage()));
				}
			}
			batch.execute();
			return result;
		} catch (Exception e) {
			String message = "Product processing error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			throw new CatalogParserException(message, e);
		}
	}

	/**
	 * Returns the item code chosen by generateCode. Any failure, including a validation error,
	 * becomes a CatalogParserException whose message falls back to the exception class name.
	 */
	static String processProduct(KabinetProductMeta product, ImportProductsBatch batch) {
		try {
			boolean needToSwitchTax22 = VikiBundleManager
					.getBeanOptional(CheckService.class)
					.map(StartCatalogServiceImpl::needToSwitchTax22)
					.orElse(false);

			String item = addProductToBatch(needToSwitchTax22, product, batch);
			batch.execute();
			return item;
		} catch (Exception e) {
			throw new CatalogParserException("Product processing error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
		}
	}

	private static String addProductToBatch(boolean needToSwitchTax22, KabinetProductMeta product, ImportProductsBatch batch) throws SQLException {
		// Products start as piece products, and alcohol and tobacco switch the default to excise.
		// An explicit tag from the product overrides this default further down.
		GoodsAttribute defaultGoodsAttribute = GoodsAttribute.PIECE_PRODUCT;
		GoodsParsed goods = new GoodsParsed();
		goods.setSource(product.createdManual() ? DataSource.MANUAL : DataSource.KABINET);
		goods.setGoods(true);
		goods.setMeasureCode(product.getMeasure());
		goods.setArticles(product.getArticles());
		goods.setBarcodes(product.getBarcodes());
		goods.setType(product.getType());
		if(product.getType() == ProductType.ALCOHOL) {
			KabinetProductSpiritsMeta alcoholMeta = product.getAlcoholMeta();

			if(alcoholMeta == null) {
				throw new CatalogParserException("У товара с типом «Алкоголь» отсутствуют обязательные алкогольные атрибуты");
			}

			double capacity = ObjectUtils.defaultIfNull(alcoholMeta.getCapacity(), 0.0);

			// Empty alcohol codes pass only when the sale step is not 1.0 and a capacity is set.
			// For example, step 0.5 with capacity 0.5 passes, while step 0.5 with capacity 0 (a
			// keg) is rejected.
			if(alcoholMeta.getAlcCodes().isEmpty()) {
				if(product.getPrecision() == 1.0) {
					throw new CatalogParserException("У товара с типом «Алкоголь» и шагом продажи 1.0 отсутствуют алкокоды");
				}
				if(capacity == 0.0) {
					throw new CatalogParserException("У товара с типом «Алкоголь» в кегах отсутствуют алкокоды");
				}
			}

			goods.setAlcoholCodes(alcoholMeta.getAlcCodes());
			goods.setAlcoholTypeCode(alcoholMeta.getAlcTypeCode());

			goods.setCapacity(BigDecimal.valueOf(capacity));

			// Объём не задан (кеги) - продаём в литрах
			if (capacity == 0.0) {
				goods.setMeasureCode(MeasureType.MEASURE_LITER.getFirstCode());
			}

			goods.setAlcContent(BigDecimal.valueOf(ObjectUtils.defaultIfNull(alcoholMeta.getAlcContent(), 0.0)));
			defaultGoodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
		}

		if(product.getType() == ProductType.TOBACCO) {
			defaultGoodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
		}

		goods.setCode(generateCode(product));
		goods.setName(StringUtils.left(product.getName(), 255));
		goods.setPrice(product.getPrice());
		goods.setMinPrice(product.getMinPrice());
		goods.setPrecision(product.getPrecision());
		Tax tax = product.getTax().toTax();
		// Both VAT 20 and VAT 22 are normalised by the flag. For example, NDS_22 with the flag
		// false is stored as NDS_20; other rates pass through unchanged.
		switch (tax) {
			case NDS_20:
			case NDS_22:
				goods.setTax(needToSwitchTax22 ? Tax.NDS_22 : Tax.NDS_20);
				break;
			case NDS_20_CALCULATED:
			case NDS_22_CALCULATED:
				goods.setTax(needToSwitchTax22 ? Tax.NDS_22_CALCULATED : Tax.NDS_20_CALCULATED);
				break;
			default:
				goods.setTax(tax);
		}
		goods.setRemoteId(product.getRemId());
		goods.setErpId(product.getErpId());
		goods.setImageUrl(null);
		goods.setImageContent(null);
		// An http or https link is kept as the URL. Otherwise, if the text after "base64," checks
		// as Base64, its last 255 characters become the URL and the content gets a JPEG data
		// prefix when it lacks "data:". Any other value leaves both fields null.
		String image = StringUtils.trimToNull(product.getImageUrl());
		if (image != null) {
			if (StringUtils.startsWithAny(image.toLowerCase(), "https://", "http://")) {
				goods.setImageUrl(image);
				goods.setImageContent(null);
			} else if (Base64.isBase64(StringUtils.substringAfter(image.toLowerCase(), "base64,"))) {
				goods.setImageUrl(StringUtils.right(image, 255));
				if (!StringUtils.startsWith(image.toLowerCase(), "data:")) {
					image = "data:image/jpeg;base64," + image;
				}
				goods.setImageContent(image);
			}
		}
		goods.setSortOrder(product.getSortOrder());

		goods.setShortName(product.getVarietyName());

		goods.setParentRemoteId(product.getParentRemId());
		goods.setOriginCountryCode(product.getOriginCountryCode());
		goods.setCustomEntryNum(product.getCustomEntryNum());
		goods.setExciseDuty(product.getExciseDuty());
		
		// The tag is resolved with the type-based default and stored as the enum ordinal.
		goods.setGoodsAttribute(GoodsAttribute.ofTag(product.getGoodsAttribute(), defaultGoodsAttribute).ordinal());
		
		// When the product does not say whether it is marked, tobacco and shoes are marked and
		// other types stay as GoodsParsed leaves them.
		if (product.isMarked() != null) {
			goods.setMarked(product.isMarked());
		} else {
			switch (product.getType()) {
				case TOBACCO:
				case SHOES:
					goods.setMarked(true);
					break;
				default:break;
			}
		}
		goods.setPartialContent(product.getPartialContent());
		goods.setAdditionalInfo(product.getAdditionalInfo());
		goods.setMinAge(ObjectUtils.defaultIfNull(product.getMinAge(), product.getType().getDefaultMinAge()));
		goods.setCrptProductGroup(product.getCrptProductGroup());
		goods.fillCrptGroupCode();
		goods.setExcise(product.isExcise());
		// An excise flag turns a piece product into an excise product, but leaves any other
		// attribute unchanged.
		if (goods.getGoodsAttribute() == GoodsAttribute.PIECE_PRODUCT.ordinal()
				&& goods.isExcise()) {
			goods.setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.ordinal());
		}
		// Validation runs before anything for this product is queued, so a rejected product adds
		// no group or goods row.
		goods.validate();

		if (StringUtils.isNotEmpty(product.getGroupName())) {
			String groupName = StringUtils.left(product.getGroupName(), 255);
			// The group code is the first 30 hex characters of the MD5 of the cut name, so the
			// same name always maps to the same code. The group's parent code is its own code, and
			// it is queued again for each product in it.
			String groupCode = DigestUtils.md5Hex(groupName).substring(0, 30);
			goods.setParentGroupCode(groupCode);
			GoodsParsed group = new GoodsParsed();
			group.setGoods(false);
			group.setName(groupName);
			group.setCode(groupCode);
			group.setParentGroupCode(groupCode);
			group.truncateOutOfRangeFields();
			batch.addToBatch(group);
		}
		batch.addToBatch(goods);
		return goods.getCode();
	}

	/**
	 * Picks the first available of: item, "REM" plus remote id, "ERP" plus ERP id (both cut to
	 * 30), first barcode, or the first 30 hex characters of the MD5 of the name. For example,
	 * remote id 12345 with no item gives "REM12345".
	 */
	private static String generateCode(KabinetProductMeta product) {
		if(StringUtils.isNotBlank(product.getItem())) {
			return product.getItem();
		} else if(product.getRemId() != null) {
			return StringUtils.left(KABINET_PRODUCT_PREFIX + product.getRemId(), 30);
		} else if(product.getErpId() != null) {
			return StringUtils.left(ERP_PRODUCT_PREFIX + product.getErpId(), 30);
		} else if( CollectionUtils.isNotEmpty(product.getBarcodes()) ) {
			return product.getBarcodes().iterator().next();
		}
		return DigestUtils.md5Hex(product.getName()).substring(0, 30);
	}


}
