/*
 * Turns one 25-value row of product data into a flat record for Excel export and exposes each
 * value through a getter. parse maps the discriminator text to a ProductType and converts kopeck
 * amounts to rubles with two decimals. It also replaces a zero price, minimum price, volume,
 * alcohol content, precision or excise duty with null. The barcode and article getters shorten
 * their comma-separated lists to fit the Excel 2007 cell text limit, and they write the shortened
 * text back to the field.
 */
package ru.vallera.pos.catalog.service.start.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.kabinet.ProductType;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

public class ExportProductsRecord {
	private String item;
	/**
	 * Raw entity name from the row; parse reads it only to choose productType.
	 */
	private String discriminator;
	private String barcodes;
	private String articles;
	private String name;
	@Nullable
	private Double price;
	@Nullable
	private Double minRetailPrice;
	private ProductType productType;
	private String alcTypeCode;
	private String alcCode;
	@Nullable
	private Double volume;
	@Nullable
	private Double alcoContent;
	@Nullable
	private BigDecimal precision;
	private String groupName;
	private String taxValue;
	@Nullable
    private String originCountryCode;
	@Nullable
    private String customEntryNum;
	@Nullable
	private Double exciseDuty;
	private Integer goodsAttribute;
	/**
	 * Stays false when the row carries no marking flag.
	 */
	private boolean marked = false;
	private Integer partialContent;
    private String additionalInfo;
    private String measureCode;
    private String crptProductGroup;
    private Integer minAge;

	/**
	 * Matched case-insensitively against the discriminator in parse.
	 */
	private static final String PRODUCT_WEIGHT_ENTITY = "ProductWeightEntity";
	private static final String PRODUCT_SPIRITS_ENTITY  = "ProductSpiritsEntity";
	private static final String PRODUCT_CLOTHES_ENTITY  = "ProductClothesEntity";
	private static final String PRODUCT_SHOES_ENTITY  = "ProductShoesEntity";
	private static final String PRODUCT_SERVICE_ENTITY  = "ProductServiceEntity";
	private static final String PRODUCT_TOBACCO_ENTITY  = "ProductTobaccoEntity";
	private static final String PRODUCT_MILK_ENTITY  = "ProductMilkEntity";

	/**
	 * Every value is read by fixed position and cast to its expected type. A row of any other
	 * length throws before any field is read, and a value of the wrong type throws
	 * ClassCastException.
	 */
	public static ExportProductsRecord parse(final Object[] row) throws RuntimeException {
		ExportProductsRecord result = new ExportProductsRecord();
		if (row.length != 25) {
			throw new RuntimeException("Ошибка обработки товара для экспорта в Excel");
		}
		result.item = (String)row[0];
		result.discriminator = (String)row[1];
		if (PRODUCT_WEIGHT_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.SCALABLE;
		} else if (PRODUCT_SPIRITS_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.ALCOHOL;
		} else if (PRODUCT_CLOTHES_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.CLOTHES;
		} else if (PRODUCT_SHOES_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.SHOES;
		} else if (PRODUCT_SERVICE_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.SERVICE;
		} else if (PRODUCT_TOBACCO_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.TOBACCO;
		} else if (PRODUCT_MILK_ENTITY.equalsIgnoreCase(result.discriminator)) {
			result.productType = ProductType.MILK;
		} else {
			result.productType = ProductType.COUNTABLE;
		}
		result.barcodes = (String)row[2];
		result.name = (String)row[3];
		if (row[4] != null) {
			Long i = (Long) row[4];
			// преобразуем из копеек в рубли
			result.price = BigDecimal.valueOf(i).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).doubleValue();
			result.price = result.price.equals(0.0) ? null : result.price;
		}
		result.alcTypeCode = (String)row[5];
		// Unlike price, volume and alcohol content have no null check, so positions 6 and 7 must
		// be non-null because equals is called on them.
		result.volume = (Double)row[6];
		result.volume = result.volume.equals(0.0) ? null : result.volume;
		result.alcoContent = (Double)row[7];
		result.alcoContent = result.alcoContent.equals(0.0) ? null : result.alcoContent;
		if (row[8] != null) {
			Double i = (Double) row[8];
			// BigDecimal.valueOf goes through Double.toString, so 0.001 stays 0.001 and does not
			// carry the binary expansion of the double.
			result.precision = i.equals(0.0) ? null : BigDecimal.valueOf(i);
		}
		result.groupName = (String)row[9];
		// по коду ставки НДС получаем её строковое значение для Excel
		Tax tax = Tax.getById((Integer)row[10]);
		result.taxValue = tax.getStringRate();
		// A null alcohol code becomes an empty string, and non-string values are turned into text
		// instead of cast.
		result.alcCode = row[11] == null ? "" : String.valueOf(row[11]);
		result.articles = (String)row[12];
		if (row[13] != null) {
			Long i = (Long) row[13];
			// преобразуем из копеек в рубли
			result.minRetailPrice = BigDecimal.valueOf(i).divide(BigDecimal.valueOf(100.0), 2, RoundingMode.HALF_EVEN).doubleValue();
			result.minRetailPrice = result.minRetailPrice.equals(0.0) ? null : result.minRetailPrice;
		}
        result.originCountryCode = (String)row[14];
        result.customEntryNum = (String)row[15];
        if (row[16] != null) {
			Long i = (Long) row[16];
			// преобразуем из копеек в рубли
			result.exciseDuty = BigDecimal.valueOf(i).divide(BigDecimal.valueOf(100.0), 2, RoundingMode.HALF_EVEN).doubleValue();
			result.exciseDuty = result.exciseDuty.equals(0.0) ? null : result.exciseDuty;
        }
        if (row[17] != null) {
        	Integer i = (Integer)row[17];
			// Converts the stored attribute value into its tag value, which is the form the export
			// uses.
			result.goodsAttribute = GoodsAttribute.of(i).getTagValue();
		}
        if (row[18] != null) {
			result.marked = (Boolean)row[18];
		}
        // Must run after the attribute is read from position 17: a piece-product tag combined with
        // a true flag at position 19 becomes the excise-product tag.
        if (row[19] != null && result.goodsAttribute == GoodsAttribute.PIECE_PRODUCT.getTagValue() && (Boolean) row[19]) {
			result.goodsAttribute =GoodsAttribute.EXCISE_PRODUCT.getTagValue();
		}
        if (row[20] != null) {
        	result.partialContent = (Integer)row[20];
        }
		if (row[21] != null) {
			result.additionalInfo = (String)row[21];
		}
		if (row[22] != null) {
			result.measureCode = (String)row[22];
		}
		if (row[23] != null) {
			result.crptProductGroup = (String)row[23];
		}
		if (row[24] != null) {
			result.minAge = (Integer)row[24];
		}
		return result;
	}

	public String getItem() {
		return item;
	}

	public String getBarcodes() {
		// Each pass drops the last ", "-separated barcode, and the result is saved to the field,
		// so later calls return the already shortened list.
		while (StringUtils.length(barcodes) > SpreadsheetVersion.EXCEL2007.getMaxTextLength())
			// обрезаем по последней запятой
			barcodes = StringUtils.substringBeforeLast(barcodes, ", ");
		return barcodes;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public Double getPrice() {
		return price;
	}

	public String getAlcTypeCode() {
		return alcTypeCode;
	}

	@Nullable
	public Double getVolume() {
		return volume;
	}

	@Nullable
	public Double getAlcoContent() {
		return alcoContent;
	}

	@Nullable
	public BigDecimal getPrecision() {
		return precision;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getTaxValue() {
		return taxValue;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public String getArticles() {
		// Shortened the same way as the barcodes, and also saved back to the field.
		while (StringUtils.length(articles) > SpreadsheetVersion.EXCEL2007.getMaxTextLength())
			// обрезаем по последней запятой
			articles = StringUtils.substringBeforeLast(articles, ", ");
		return articles;
	}

	public ProductType getProductType() {
		return productType;
	}

	@Nullable
	public Double getMinRetailPrice() {
		return minRetailPrice;
	}

    @Nullable
    public String getOriginCountryCode() {
        return originCountryCode;
    }

    @Nullable
    public String getCustomEntryNum() {
        return customEntryNum;
    }

    @Nullable
    public Double getExciseDuty() {
        return exciseDuty;
    }

	public Integer getGoodsAttribute() {
		return goodsAttribute;
	}

	public boolean isMarked() {
		return marked;
	}

	public Integer getPartialContent() {
		return partialContent;
	}
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public String getMeasureCode() {
		return measureCode;
	}

	public String getCrptProductGroup() {
		return crptProductGroup;
	}

	public Integer getMinAge() {
		return minAge;
	}
}
