/*
 * Persistent age-restriction limit kept in table cg_limits_age, in the BaseLimitEntity hierarchy
 * under discriminator AGE, so deletes on the base class also cover it.
 */
package ru.vallera.pos.catalog.limits;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.pos.catalog.ProductTags;

@Entity
@Table(name = "cg_limits_age")
@DiscriminatorValue(value="AGE")
public class AgeLimitEntity extends BaseLimitEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Product tag bitmask the limit applies to; new instances start with the energy tag mask.
     */
    @Column(name = "type")
    private short type = ProductTags.ENERGY_TAG_BITMASK;
    
    /**
     * Minimum buyer age, 18 until set otherwise.
     */
    @Column(name = "min_age")
    private short minAge = 18;
    

	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	public short getMinAge() {
		return minAge;
	}
	public void setMinAge(short minAge) {
		this.minAge = minAge;
	}
    
}
