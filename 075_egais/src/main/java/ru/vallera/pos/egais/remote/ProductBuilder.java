/*
 * Collects one alcohol product's attributes and turns them into either a warehouse stock position
 * or a sales-room shop position for a rests reply document. The private constructor fills every
 * field with a default, so make() alone gives a complete product; the fluent setters replace
 * single values, some after checking them. RestsBuilder calls buildProductWareHouse or
 * buildProductSalesRoom on each builder it holds. Both read the same fields and create new
 * document objects on every call, so one builder can be built any number of times.
 */
package ru.vallera.pos.egais.remote;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.length;
import static org.apache.commons.lang3.StringUtils.substring;
import static ru.vallera.pos.egais.remote.BuilderUtils.EGAIS_BUILDER_FACTORY;

import java.io.Serializable;
import java.math.BigDecimal;

import ru.vallera.pos.egais.documents.ProductInfoReplyV2;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.documents.ShopPositionType;
import ru.vallera.pos.egais.documents.StockPositionType2;
import ru.vallera.pos.egais.documents.WbUnitType3;

/**
 * Билдер ЕГАИС продукции
 */
public class ProductBuilder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Алкокод продукции */
	private String alcCode;

	/** Код продукции по классификатору ЕГАИС */
	private String vCode;

	/** Количество */
	private BigDecimal quantity;

	/** Полное наименование продукции */
	private String fullName;

	/** Сокращенное наименование продукции */
	private String shortName;

	/** Содержание спирта */
	private BigDecimal alcVolume;

	/** Емкость, л */
	private BigDecimal capacity;

	/** Информация о производителе */
	private ProducerBuilder producerBuilder;

	/** Регистрационный № справки А */
	private String f1RegId;

	/** Регистрационный № партии */
	private String f2RegId;

	/**
	 * Lengths 19 and 3 for the codes match the checks in alcCode() and vCode(). Quantity and
	 * capacity default to 1 and strength to 40. The registration ids take the "FA" and "FB"
	 * prefixes.
	 */
	private ProductBuilder() {
		this.alcCode = BuilderUtils.getRandom(19);
		this.vCode = BuilderUtils.getRandom(3);
		this.quantity = BigDecimal.ONE;
		this.fullName = BuilderUtils.getRandomWords(5, 20);
		// shortName is the first 20 characters of fullName. StringUtils.substring clamps, so a
		// 12-character name is copied whole and a 35-character one is cut to 20.
		this.shortName = substring(fullName, 0, 20);
		this.alcVolume = BigDecimal.valueOf(40L);
		this.capacity = BigDecimal.ONE;
		this.producerBuilder = ProducerBuilder.make();
		this.f1RegId = BuilderUtils.getRandom("FA",15);
		this.f2RegId = BuilderUtils.getRandom("FB",15);
	}

	public static ProductBuilder make() {
		return new ProductBuilder();
	}

	public ProductBuilder withProducer(ProducerBuilder producerBuilder) {
		// Replaces the ProducerBuilder created in the constructor; this same instance is used by
		// every later build.
		this.producerBuilder = producerBuilder;
		return this;
	}

	public ProductBuilder alcCode(String alcCode) {
		// StringUtils.length returns 0 for null, so null is rejected like any string that is not
		// exactly 19 characters long; on failure the old value stays.
		if (length(alcCode) != 19) {
			throw new IllegalArgumentException("alcCode length must be 19 symbols");
		}
		this.alcCode = alcCode;
		return this;
	}

	public ProductBuilder vCode(String vCode) {
		if (length(vCode) != 3) {
			throw new IllegalArgumentException("vCode length must be 3 symbols");
		}
		this.vCode = vCode;
		return this;
	}

	public ProductBuilder fullName(String fullName) {
		// isBlank rejects null, empty and whitespace-only names.
		if (isBlank(fullName)) {
			throw new IllegalArgumentException("fullName must be not epmty");
		}
		this.fullName = fullName;
		// Re-deriving shortName here overwrites any value set earlier through shortName(), so a
		// custom short name must be set after fullName().
		this.shortName = substring(this.fullName, 0 , 20);
		return this;
	}

	public ProductBuilder shortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public ProductBuilder alcVolume(BigDecimal alcVolume) {
		// compareTo rejects zero and negative values. capacity() and quantity() apply the same
		// rule.
		if (alcVolume.compareTo(BigDecimal.ZERO) <= 0) {
			throw new IllegalArgumentException("alcVolume must be greater then zero");
		}
		this.alcVolume = alcVolume;
		return this;
	}

	public ProductBuilder capacity(BigDecimal capacity) {
		if (capacity.compareTo(BigDecimal.ZERO) <= 0) {
			throw new IllegalArgumentException("capacity must be greater then zero");
		}
		this.capacity = capacity;
		return this;
	}

	public ProductBuilder quantity(BigDecimal quantity) {
		if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
			throw new IllegalArgumentException("quantity must be greater then zero");
		}
		this.quantity = quantity;
		return this;
	}

	public ProductBuilder f1RegId(String f1RegId) {
		this.f1RegId = f1RegId;
		return this;
	}

	public ProductBuilder f2RegId(String f2RegId) {
		this.f2RegId = f2RegId;
		return this;
	}

	/**
	 * The stock position carries quantity plus both registration ids. It wraps a product info of
	 * type АП filled from the remaining fields.
	 */
	StockPositionType2 buildProductWareHouse() {
		StockPositionType2 position = EGAIS_BUILDER_FACTORY.createStockPositionType2();
		position.setQuantity(quantity);
		position.setInformF1RegId(f1RegId);
		position.setInformF2RegId(f2RegId);

		ProductInfoReplyV2 productInfo = EGAIS_BUILDER_FACTORY.createProductInfoReplyV2();
		productInfo.setType(ProductType2.АП);
		productInfo.setAlcCode(alcCode);
		productInfo.setProductVCode(vCode);
		productInfo.setFullName(fullName);
		productInfo.setShortName(shortName);
		productInfo.setAlcVolume(alcVolume);
		productInfo.setCapacity(capacity);
		// UNPACKED is chosen only when capacity compares equal to zero; compareTo ignores scale,
		// so 0.00 counts too. Any other capacity, such as the default 1, gives PACKED.
		productInfo.setUnitType(capacity.compareTo(BigDecimal.ZERO) == 0 ? WbUnitType3.UNPACKED : WbUnitType3.PACKED);
		productInfo.setProducer(producerBuilder.buildForRests());
		position.setProduct(productInfo);
		return position;
	}

	/**
	 * Same product info as buildProductWareHouse, but the position holds only quantity, without
	 * the two registration ids.
	 */
	ShopPositionType buildProductSalesRoom() {
		ShopPositionType position = EGAIS_BUILDER_FACTORY.createShopPositionType();
		position.setQuantity(quantity);

		ProductInfoReplyV2 productInfo = EGAIS_BUILDER_FACTORY.createProductInfoReplyV2();
		productInfo.setType(ProductType2.АП);
		productInfo.setAlcCode(alcCode);
		productInfo.setProductVCode(vCode);
		productInfo.setFullName(fullName);
		productInfo.setShortName(shortName);
		productInfo.setAlcVolume(alcVolume);
		productInfo.setCapacity(capacity);
		productInfo.setUnitType(capacity.compareTo(BigDecimal.ZERO) == 0 ? WbUnitType3.UNPACKED : WbUnitType3.PACKED);
		productInfo.setProducer(producerBuilder.buildForRests());
		position.setProduct(productInfo);
		return position;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ProductBuilder{");
		sb.append("alcCode='").append(alcCode).append('\'');
		sb.append(", vCode='").append(vCode).append('\'');
		sb.append(", quantity=").append(quantity);
		sb.append(", fullName='").append(fullName).append('\'');
		sb.append(", shortName='").append(shortName).append('\'');
		sb.append(", alcVolume=").append(alcVolume);
		sb.append(", capacity=").append(capacity);
		sb.append(", producerBuilder=").append(producerBuilder);
		sb.append(", f1RegId='").append(f1RegId).append('\'');
		sb.append(", f2RegId='").append(f2RegId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
