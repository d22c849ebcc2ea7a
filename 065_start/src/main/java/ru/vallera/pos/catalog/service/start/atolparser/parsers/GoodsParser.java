/*
 * Converts one goods record into a GoodsParsed. It copies plain fields, decodes flags, maps the
 * attribute code, and classifies type and marking. It then derives precision, may rescale the
 * price, resolves the tax, and sets measure and CRPT group. Order matters: classification sets the
 * default attribute and beer's alcohol code, and the CRPT step can mark goods that every earlier
 * branch left unmarked. The caller supplies the taxes by group code.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.GoodsDataField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.GoodsType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

public class GoodsParser extends AtolParser<GoodsParsed> {

	/**
	 * Lower bound for an accepted precision or barcode ratio; zero and negatives fall below it.
	 */
	private static final BigDecimal MIN_PRECISION = BigDecimal.valueOf(0.001);

	private final Map<Integer, Tax> taxByTaxGroupCode;
	private final ERPSettings erpSettings;
	private final CheckService checkService;

	public GoodsParser(Map<Integer, Tax> taxByTaxGroupCode) {
		super(DataType.GOODS);
		this.taxByTaxGroupCode = taxByTaxGroupCode;
		erpSettings = SettingsManager.getSettings(ERPSettings.class);
		checkService = VikiBundleManager.getBean(CheckService.class);
	}

	@Override
	GoodsParsed newInstance(Map<AbstractField, Object> values) throws CatalogParserException {
		// Starts as piece product; classification may change it to excise or service, and it is
		// passed to GoodsAttribute.ofTag at the end.
		GoodsAttribute defaultGoodsAttribute = GoodsAttribute.PIECE_PRODUCT;
		GoodsParsed result = new GoodsParsed();
		result.setSource(DataSource.TXT);
		// A missing price becomes 0, which also skips the barcode-ratio rescale further down.
		result.setPrice(getLongOrDefault(values, GoodsDataField.PRICE, 0L));
		result.setMinPrice(getLong(values, GoodsDataField.MIN_PRICE));
		result.setMaxDiscountPercent(getLong(values, GoodsDataField.MAX_DISCOUNT_PERCENT));
		result.setName(getName(values, GoodsDataField.PRINTED_NAME, GoodsDataField.NAME));
		result.setBarcodes(new HashSet<>(getListOfStrings(values, GoodsDataField.BARCODES)));
		String article = getString(values, GoodsDataField.ARTICLE);
		result.setArticles(StringUtils.isNotBlank(article) ? Collections.singleton(article) : Collections.emptySet());
		result.setCode(getString(values, GoodsDataField.CODE));
		result.setParentGroupCode(getString(values, GoodsDataField.PARENT_GROUP_CODE));
		result.setGoods(getBoolean(values, GoodsDataField.IS_GOODS));
		result.setDiscountScheme(getLong(values, GoodsDataField.DISCOUNT_SCHEME_CODE));
		result.setDiscountType(getDiscountType(values, GoodsDataField.DISCOUNT_TYPE));
		result.setAlcoholTypeCode(getString(values, GoodsDataField.ALCOHOL_TYPE_CODE));
		result.setCapacity(getBigDecimal(values, GoodsDataField.CAPACITY, BigDecimal.ONE));
		// Capacity defaults to 1 and alcohol content to 0.1 (unscaled 1, scale 1).
		result.setAlcContent(getBigDecimal(values, GoodsDataField.VOLUME, BigDecimal.valueOf(1, 1)));

		// A blank or missing flag string yields an empty set, so the good is then not weighted.
		EnumSet<GoodsFlags> flags = GoodsFlags.parse(getString(values, GoodsDataField.FLAGS));
		boolean isWeight = flags.contains(GoodsFlags.WEIGHT);
		int goodsAttribute = GoodsAttribute.PIECE_PRODUCT.getTagValue();
		// Codes not listed, including the default 0, keep the piece-product tag; only code 2 also
		// sets excise here.
		switch (getInteger(values, GoodsDataField.GOOD_ATTRIBUTE, 0)) {
			case 2:
				goodsAttribute = GoodsAttribute.EXCISE_PRODUCT.getTagValue();
				result.setExcise(true);
				break;
			case 3:
				goodsAttribute = GoodsAttribute.JOB.getTagValue();
				break;
			case 4:
				goodsAttribute = GoodsAttribute.SERVICE_PRODUCT.getTagValue();
				break;
			case 6:
				goodsAttribute = GoodsAttribute.OTHER_SUBJECT.getTagValue();
				break;
			case 7:
				goodsAttribute = GoodsAttribute.PAYOUT.getTagValue();
				break;
			case 8:
				goodsAttribute = GoodsAttribute.AGENT_COMMISSION.getTagValue();
				break;
			case 9:
				goodsAttribute = GoodsAttribute.LOTTERY_VOTE.getTagValue();
				break;
			case 10:
				goodsAttribute = GoodsAttribute.RID.getTagValue();
				break;
			case 11:
				goodsAttribute = GoodsAttribute.COMPOSITE_SUBJECT.getTagValue();
				break;
			case 12:
				goodsAttribute = GoodsAttribute.SPA_TAX.getTagValue();
				break;
			case 13:
				goodsAttribute = GoodsAttribute.MONEY_AGENT_OUTFLOW.getTagValue();
				break;
		}

		int productTypeCode = getInteger(values, GoodsDataField.PRODUCT_TYPE, 0);
		GoodsType goodsType = GoodsType.ofValue(productTypeCode);
		// Alcohol is tested first, so a weighted alcoholic good is still typed ALCOHOL. Any
		// non-null alcohol type code read from the record is enough to enter this branch.
		if (flags.contains(GoodsFlags.ALCOHOLIC) || goodsType == GoodsType.ALCOHOL || goodsType == GoodsType.LOW_ALCOHOL_DRINKS || goodsType == GoodsType.PACKED_BEER
				|| goodsType == GoodsType.UNPACKED_BEER || result.getAlcoholTypeCode() != null) {
			result.setType(ProductType.ALCOHOL);
			result.setExcise(true);
			if (goodsType == GoodsType.PACKED_BEER || goodsType == GoodsType.UNPACKED_BEER) {
				result.setMarked(true);
				if (result.getAlcoholTypeCode() == null) {
					result.setAlcoholTypeCode("500");
				}

				if (goodsType == GoodsType.UNPACKED_BEER) {
					// Unpacked beer gets zero capacity and liter measure. The measure step below
					// repeats liter unless the good is also weighted with the other measure type.
					result.setCapacity(BigDecimal.ZERO);
					result.setMeasureCode(MeasureType.MEASURE_LITER.getFirstCode());
				}
			}
			defaultGoodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
		} else if (isWeight) {
			result.setType(ProductType.SCALABLE);
		} else if (GoodsAttribute.ofTag(goodsAttribute) == GoodsAttribute.SERVICE_PRODUCT) {
			result.setType(ProductType.SERVICE);
			defaultGoodsAttribute = GoodsAttribute.SERVICE_PRODUCT;
		} else if (goodsType == GoodsType.TOBACCO || goodsType == GoodsType.TOBACCO_OTHER || goodsType == GoodsType.TOBACCO_KAZAKHSTAN || goodsType == GoodsType.OTHER_TOBACCO) {
			result.setType(ProductType.TOBACCO);
			result.setMarked(true);
			result.setExcise(true);
			defaultGoodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
		} else if (goodsType == GoodsType.SHOES) {
			result.setType(ProductType.SHOES);
			result.setMarked(true);
		} else if (goodsType == GoodsType.FUR || goodsType == GoodsType.LIGHT_MANUFACTURE) {
			result.setType(ProductType.CLOTHES);
			result.setMarked(true);
		} else if (goodsType == GoodsType.MILK) {
			result.setType(ProductType.MILK);
			result.setMarked(true);
		} else if (goodsType == GoodsType.PHARMA || goodsType == GoodsType.OTHER_MARKED || goodsType == GoodsType.PHOTO || goodsType == GoodsType.PERFUMERY || goodsType == GoodsType.TYRES
				|| goodsType == GoodsType.WATER || goodsType == GoodsType.BIO || goodsType == GoodsType.ANTISEPTIC || goodsType == GoodsType.NABEER || goodsType == GoodsType.SEAFOOD
				|| goodsType == GoodsType.BICYCLE || goodsType == GoodsType.SOFTDRINKS || goodsType == GoodsType.VETPHARMA || goodsType == GoodsType.WHEELCHAIR || goodsType == GoodsType.PET_FOOD
				|| goodsType == GoodsType.VEGETABLEOIL || goodsType == GoodsType.CONSERVE) {
			// These product types are counted goods that must be marked; anything unmatched above
			// is a plain countable good.
			result.setType(ProductType.COUNTABLE);
			result.setMarked(true);
		} else {
			result.setType(ProductType.COUNTABLE);
		}

		// Precision is 1 unit by default, or 0.001 for weighted, unpacked beer or filling goods.
		double precision = 1d;
		if (isWeight || goodsType == GoodsType.UNPACKED_BEER || flags.contains(GoodsFlags.FILLING)) {
			precision = 0.001d;
		}

		BigDecimal bd = getBigDecimal(values, GoodsDataField.PRECISION);
		// An explicit PRECISION of at least 0.001 wins. Otherwise, for goods that are not
		// weighted, BARCODE_RATIO is tried as the precision.
		if (bd != null && isValidPrecision(bd)) {
			precision = bd.doubleValue();
		} else if (!isWeight) {
			bd = getBigDecimal(values, GoodsDataField.BARCODE_RATIO);
			if (bd != null && isValidPrecision(bd)) {
				precision = bd.doubleValue();
				if (result.getPrice() != 0l) {
					// Divides at the price's scale of zero, rounding half up: price 1000 with
					// ratio 0.5 becomes 2000, with 0.3 becomes 3333. The ratio is at least 0.001
					// here, so it is never zero.
					result.setPrice(BigDecimal.valueOf(result.getPrice()).divide(bd, RoundingMode.HALF_UP).longValue());
				}
			}
		}
		result.setPrecision(precision);

		// The 20 and 22 percent rates are swapped either way to the one this flag selects; the
		// calculated variants follow the same rule.
		boolean needToSwitchTax22 = StartCatalogServiceImpl.needToSwitchTax22(checkService);
		// A missing tax group code, or one not in the map, falls back to the ERP default tax,
		// which may be null.
		Tax tax = Optional.ofNullable(getInteger(values, GoodsDataField.TAX_GROUP_CODE))
				.filter(taxByTaxGroupCode::containsKey)
				.map(taxByTaxGroupCode::get)
				.orElse(erpSettings.getDefaultTax());
		if (tax == null) {
			result.setTax(null);
		} else {
			switch (tax) {
				case NDS_22:
				case NDS_20:
					result.setTax(needToSwitchTax22 ? Tax.NDS_22 : Tax.NDS_20);
					break;
				case NDS_22_CALCULATED:
				case NDS_20_CALCULATED:
					result.setTax(needToSwitchTax22 ? Tax.NDS_22_CALCULATED : Tax.NDS_20_CALCULATED);
					break;
				default:
					result.setTax(tax);
					break;
			}
		}

		result.setOriginCountryCode(getString(values, GoodsDataField.ORIGIN_COUNTRY_CODE));
		result.setCustomEntryNum(getString(values, GoodsDataField.CUSTOM_ENTRY_NUM));
		BigDecimal exciseDuty = getBigDecimal(values, GoodsDataField.EXCISE_DUTY);
		if (exciseDuty != null) {
			result.setExciseDuty(CurrencyUtil.convertMoney(exciseDuty));
		}
		// Stores the enum ordinal, resolved from the switch tag with the category default as the
		// second argument.
		result.setGoodsAttribute(GoodsAttribute.ofTag(goodsAttribute, defaultGoodsAttribute).ordinal());
		result.setAdditionalInfo(getString(values, GoodsDataField.ADDITIONAL_INFO));
		// Sets the measure only when the ATOL code maps to a type. A weighted good with the other
		// measure type gets kilogram first, unpacked beer otherwise gets liter, and everything
		// else gets the mapped type's first code.
		Optional.ofNullable(
				MeasureType.ofAtolCode(getInteger(values, GoodsDataField.MEASURE_TYPE)))
				.ifPresent(
						measureType -> result.setMeasureCode(
								(measureType == MeasureType.MEASURE_OTHER && isWeight)
										? MeasureType.MEASURE_KILOGRAM.getFirstCode()
										: ((goodsType == GoodsType.UNPACKED_BEER) ? MeasureType.MEASURE_LITER.getFirstCode() : measureType.getFirstCode())
						)
				);

		// Any product type code with a CRPT group marks the good, even if no branch above did.
		CRPTProductGroup crptProductGroup = CRPTProductGroup.ofAtolCode(productTypeCode);
		result.setCrptProductGroup(crptProductGroup);
		if (crptProductGroup != null) {
			result.setMarked(true);
		}

		result.fillCrptGroupCode();

		return result;
	}

	/**
	 * For example, 0.001 passes, while 0.0005 and 0 fail.
	 */
	private boolean isValidPrecision(BigDecimal bd) {
		return (bd.compareTo(MIN_PRECISION) >= 0);
	}

}
