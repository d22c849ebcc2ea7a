/*
 * An alcohol product that adds strength, volume, an alcohol type, a producer and alcohol codes to
 * the base product. Its excise, marking and excise-mark answers all come from the linked alcohol
 * type, so alcTypeCode must be set before any of them is asked. The constructor marks the product
 * as an excise good, fillProducer builds the producer from a JDBC row, clone gives a shallow copy,
 * and withAlcoCode narrows a product to a single alcohol code.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.catalog.GoodsAttribute;
import ru.vallera.pos.egais.rests.EgaisProducerType;

public class ProductSpiritsEntity extends ProductEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = 1076586153564974858L;

	//Содержание спирта в % об.
	@Column(name = "alcoholic_content")
	private Double alcoholicContent;
	
	//Объем
	@Column(name = "volume")
	private double volume;
	
	//Тип алкоголя
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "alc_type_code")
	private ProductSpiritsAlcoholTypeEntity alcTypeCode;

	//Алкогольный код
	@Column(name = "alc_code")
	private String alcCode;

	//Все алкогольные коды товара
	@Transient
	private Set<String> alcCodes = new HashSet<>();

	//Производитель
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "producer_regid")
	private ProductSpiritsProducerEntity producer;

	public ProductSpiritsEntity() {
		super();
		// Runs after the base constructor and replaces its PIECE_PRODUCT default.
		super.setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT);
	}

	public Double getAlcoholicContent() {
		return alcoholicContent;
	}

	public ProductSpiritsEntity setAlcoholicContent(Double alcoholicContent) {
		this.alcoholicContent = alcoholicContent;
		return this;
	}

	public ProductSpiritsEntity setVolume(double volume) {
		this.volume = volume;
		return this;
	}
	
	public double getVolume() {
		return volume;
	}

	public ProductSpiritsAlcoholTypeEntity getAlcTypeCode() {
		return alcTypeCode;
	}

	public ProductSpiritsEntity setAlcTypeCode(ProductSpiritsAlcoholTypeEntity alcTypeCode) {
		this.alcTypeCode = alcTypeCode;
		return this;
	}

	@Override
	public boolean isExcise() {
		// Takes the alcohol type's flag, which is true unless it has been cleared.
		return alcTypeCode.isExcise();
	}

	@Override
	public boolean isMarked() {
		// Marked exactly when excise, so a non-excise alcohol type yields an unmarked product.
		return isExcise();
	}

	/**
	 * The first price in roubles (the stored price is in kopecks).
	 */
	public BigDecimal getFirstPriceBigDecimal() {
		// Treats the long as having two decimal places, so a stored 12345 gives 123.45.
		return BigDecimal.valueOf(getFirstPrice(), 2);
	}

	/**
	 * The bottle carries an excise stamp that is scanned and registered in EGAIS on sale.
	 */
	public boolean isNeedExciseMark() {
		return isExcise();
	}

	public boolean canBeSentToEGAISAsSoftAlcoholic() {
		// True only for a non-excise type that still has a non-blank type code.
		return !isExcise() && StringUtils.isNotBlank(alcTypeCode.getAlcTypeCode());
	}
	
	//Разлив
	public boolean isKeg() {
		// Zero volume marks draught sale; comparing as BigDecimal treats both 0.0 and -0.0 as
		// zero.
		BigDecimal v = BigDecimal.valueOf(volume);
		return v.compareTo(BigDecimal.ZERO) == 0;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public ProductSpiritsEntity setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	public ProductSpiritsProducerEntity getProducer() {
		return producer;
	}

	public ProductSpiritsEntity setProducer(ProductSpiritsProducerEntity producer) {
		this.producer = producer;
		return this;
	}
	

	public Set<String> getAlcCodes() {
		return alcCodes;
	}

	public ProductSpiritsEntity setAlcCodes(Set<String> alcCodes) {
		this.alcCodes = alcCodes;
		return this;
	}

	/**
	 * Takes the producer from the producer_* columns of the row; a blank producer_regid leaves none.
	 */
	public void fillProducer(ResultSet rs) throws SQLException {
		// The other producer columns are read only when regId is non-blank; the result set must be
		// positioned on a row that has all of these columns.
		String regId = rs.getString("producer_regid");
		if (StringUtils.isNotBlank(regId)) {
			setProducer(new ProductSpiritsProducerEntity()
					.setClientRegId(regId)
					.setType(EgaisProducerType.forName(rs.getString("producer_type")))
					.setInn(rs.getString("producer_inn"))
					.setKpp(rs.getString("producer_kpp"))
					.setFullName(rs.getString("producer_fullname"))
					.setShortName(rs.getString("producer_shortname"))
					.setCountry(rs.getString("producer_country"))
					.setRegionCode(rs.getString("producer_regioncode"))
					.setAddress(rs.getString("producer_address")));
		}
	}

	@Override
	public ProductSpiritsEntity setItem(String item) {
		// Covariant override, so a chain such as new
		// ProductSpiritsEntity().setItem(x).setAlcCode(y) keeps the spirits type.
		super.setItem(item);
		return this;
	}

	@Override
	public ProductSpiritsEntity setName(String name) {
		// Covariant override for the same chaining reason; truncation still happens in the base
		// setter.
		super.setName(name);
		return this;
	}

	/**
	 * Shallow copy: barcodes, prices and producer stay shared with this product.
	 */
	@Override
	public ProductSpiritsEntity clone() throws CloneNotSupportedException {
		// The child list and the alcCodes set are shared with the copy as well, until one of them
		// is replaced.
		return (ProductSpiritsEntity) super.clone();
	}

	/**
	 * Leaves the product with this one alcohol code.
	 */
	public ProductSpiritsEntity withAlcoCode(String alcCode) {
		this.alcCode = alcCode;
		// A new set is assigned, so a set shared with a clone or with a caller is left unchanged.
		this.alcCodes = new HashSet<>(Collections.singleton(alcCode));
		return this;
	}
}
