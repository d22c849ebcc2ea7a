/*
 * A weighed product that carries a transient weight stored as a long in thousandths. The
 * BigDecimal accessors convert it to and from a three-place decimal, and a transient flag tells
 * whether the weight is checked on scales.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Transient;

public class ProductWeightEntity extends ProductEntity implements Serializable {

	private static final long serialVersionUID = 1076586153564974858L;

	//Вес
	@Transient
	private Long weight;

	@Transient
	private boolean weightCheckOnScales;

	public Long getWeight() {
		return weight;
	}

	public void setWeight(Long weight) {
		this.weight = weight;
	}

	public BigDecimal getWeightBigDecimal() {
		// Shifts the value three decimal places, so 1250 gives 1.250; weight must be set first.
		return BigDecimal.valueOf(weight, 3);
	}

	public void setWeightBigDecimal(BigDecimal weight) {
		// Multiplies by 1000 and truncates the remainder, so 1.2345 gives 1234.
		this.weight = weight.multiply(BigDecimal.valueOf(1000, 0)).longValue();
	}

	public boolean isWeightCheckOnScales() {
		return weightCheckOnScales;
	}

	public void setWeightCheckOnScales(boolean weightCheckOnScales) {
		this.weightCheckOnScales = weightCheckOnScales;
	}
}
