/*
 * JPA entity mapped to table CH_Introduction, declaring no fields beyond those inherited from
 * MoneyEntity.
 */
package ru.vallera.pos.check;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "CH_Introduction")
public class IntroductionEntity extends MoneyEntity {

	private static final long	serialVersionUID	= -18608433282723649L;

}
