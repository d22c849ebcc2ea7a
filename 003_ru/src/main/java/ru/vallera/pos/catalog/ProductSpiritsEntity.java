package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.catalog.GoodsAttribute;

public class ProductSpiritsEntity extends ProductEntity implements Serializable {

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

	//Производитель
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "producer_regid")
	private ProductSpiritsProducerEntity producer;

	public ProductSpiritsEntity() {
		super();
		// Every spirits product starts as an excise product. Callers may still change the
		// attribute afterwards.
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
		// Follows the alcohol type, which must be set before calling this, isMarked or
		// canBeSentToEGAISAsSoftAlcoholic.
		return alcTypeCode.isExcise();
	}

	@Override
	public boolean isMarked() {
		// Spirits count as marked exactly when their alcohol type is excise.
		return isExcise();
	}

	public boolean canBeSentToEGAISAsSoftAlcoholic() {
		// Only non-excise types with a non-blank type code qualify.
		return !isExcise() && StringUtils.isNotBlank(alcTypeCode.getAlcTypeCode());
	}
	
	//Разлив
	public boolean isKeg() {
		// Only a volume of exactly zero means draught, while 0.5 does not. Comparing through
		// BigDecimal also treats -0.0 as zero.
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
	
}
