/*
 * Spirits position with its own table, adding alcohol content, volume, alcohol codes and the
 * excise bottles, which are kept only in memory. It starts with the excise goods attribute,
 * refuses to merge when the excise bit is set, reports nomenclature type "2" and no product code,
 * and extends cloning and barcode clearing to its extra fields.
 */
package ru.vallera.pos.check;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.cynelin.start.catalog.GoodsAttribute;

@Entity
@Table(name = "CH_PositionSpirits")
@DiscriminatorValue("ProductSpiritsEntity")
public class PositionSpiritsEntity extends PositionEntity {
	private static final long serialVersionUID = 5289654193137807433L;

	@Column(name = "alcoholic_content")
	private Double alcoholicContent;

	@Column(name = "volume")
	private Double volume;

	@Column(name = "alc_type_code")
	private String alcTypeCode;

	@Column(name = "alc_code")
	private String alcCode;

	@Transient
	private List<PurchaseExciseBottleEntity> bottles;

	public PositionSpiritsEntity() {
		// Replaces the base PIECE_PRODUCT default; setProduct can still overwrite it with the
		// product's attribute.
		goodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
	}

	public PositionSpiritsEntity cloneSplitted() {
		// Adds the alcohol fields, barcode and bottles to the base copy, which comes from clone
		// and so keeps this runtime class for the cast.
		PositionSpiritsEntity positionEntity = (PositionSpiritsEntity) super.cloneSplitted();
		positionEntity.setAlcCode(getAlcCode());
		positionEntity.setAlcoholicContent(getAlcoholicContent());
		positionEntity.setAlcTypeCode(getAlcTypeCode());
		positionEntity.setVolume(getVolume());
		positionEntity.setExciseBarcode(getExciseBarcode());
		positionEntity.setBottles(getBottles());
		return positionEntity;
	}

	public PositionSpiritsEntity clearExciseBarcode() {
		// Clearing the barcode also empties the bottle list, so no bottles remain once the barcode
		// is gone.
		super.clearExciseBarcode();
		this.getBottles().clear();
		return this;
	}

	public List<PurchaseExciseBottleEntity> getBottles() {
		// Never returns null: a missing list is replaced by an empty one kept in the field.
		if (bottles == null) {
			bottles = new ArrayList<>();
		}
		return bottles;
	}

	public void setBottles(List<PurchaseExciseBottleEntity> bottles) {
		this.bottles = bottles;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public double getVolume() {
		return volume;
	}

	public void setAlcoholicContent(Double alcoholicContent) {
		this.alcoholicContent = alcoholicContent;
	}

	public Double getAlcoholicContent() {
		return alcoholicContent;
	}

	@Override
	public PositionSpiritsEntity cloneLight() throws CloneNotSupportedException {
		return (PositionSpiritsEntity) this.clone();
	}

	/**
	 * Запрещаем объединять акцизные алкопозиции
	 */
	@Override
	public boolean isCollapsible() {
		return !isExcise();
	}

	public void setAlcCode(String alcCode) {
		this.alcCode = alcCode;
	}

	public String getAlcCode() {
		return alcCode;
	}

	@Override
	public PositionSpiritsEntity setExciseBarcode(String exciseBarcode) {
		super.setExciseBarcode(exciseBarcode);
		return this;
	}

	public void setAlcTypeCode(String alcTypeCode) {
		this.alcTypeCode = alcTypeCode;
	}

	public String getAlcTypeCode() {
		return alcTypeCode;
	}
	
	@Override
	public String getNomenclatureType() {
		return "2";
	}
	
	@Override
	public String getProductCode(boolean optionInfoActivated) {
		// Spirits report no product code, whatever the flag.
		return null;
	}
}
