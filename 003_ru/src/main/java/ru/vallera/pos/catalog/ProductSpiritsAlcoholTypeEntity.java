/*
 * Reference entry for an alcohol type, keyed by its type code, with a name and an excise flag that
 * is true by default on new instances. isVodka and isChampagne compare the code with fixed code
 * constants. ProductSpiritsEntity reads the excise flag for its excise and marking answers.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Тип алкоголя
 */

@Entity
@Table(name = "cg_productspirits_alcohol_types")
public class ProductSpiritsAlcoholTypeEntity implements Serializable {

	private static final long serialVersionUID = 1076586153564974858L;

	private static final String VODKA = "200";
    /**
     * isChampagne looks for an exact match in this array; a null code matches nothing.
     */
    private static final String[] CHAMPAGNE = new String[] {"440","441","442","443","450","451","452","453"};

	//Код ЕГАИС
	@Id
	@Column(name = "alc_type_code")
	private String alcTypeCode;

	//Название
	@Column(name = "name")
	private String name;

	//Признак акцизной пошлины 1/0
	@Column(name = "is_excise")
	private boolean isExcise = true;

	public boolean isExcise() {
		return isExcise;
	}

	public void setExcise(boolean isExcise) {
		this.isExcise = isExcise;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlcTypeCode() {
		return alcTypeCode;
	}

	public ProductSpiritsAlcoholTypeEntity setAlcTypeCode(String alcTypeCode) {
		this.alcTypeCode = alcTypeCode;
		return this;
	}

	public boolean isVodka() {
		// A null-safe exact string comparison, so a null code is never vodka.
		return StringUtils.equals(alcTypeCode, VODKA);
	}
	
	public boolean isChampagne() {
        return ArrayUtils.contains(CHAMPAGNE, alcTypeCode);
    }



}
