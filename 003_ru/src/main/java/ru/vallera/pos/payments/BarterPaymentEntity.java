/*
 * Payment subtype in its own joined table that adds only its descriptor: fiscal number 15, no cash
 * drawer.
 */
package ru.vallera.pos.payments;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "CH_BarterPayment")
public class BarterPaymentEntity extends PaymentEntity {

	@Override
	protected PaymentType makePaymentSettings() {
		return new PaymentType(BarterPaymentEntity.class,
				"Встречное предоставление", 15, false);
	}

}
