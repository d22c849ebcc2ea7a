/*
 * Payment subtype in its own table that adds no fields; its descriptor has fiscal number 13 and no
 * cash drawer.
 */
package ru.vallera.pos.payments;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "CH_PrePayment")
public class PrePaymentEntity extends PaymentEntity {

	@Override
	protected PaymentType makePaymentSettings() {
		return new PaymentType(PrePaymentEntity.class,
				"Предоплата", 13, false);
	}

}
