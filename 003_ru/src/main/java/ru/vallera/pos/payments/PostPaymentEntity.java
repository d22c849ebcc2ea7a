/*
 * A payment whose payable sum is always 0, whatever sumPay holds; its descriptor has fiscal number
 * 14 and no cash drawer.
 */
package ru.vallera.pos.payments;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "CH_PostPayment")
public class PostPaymentEntity extends PaymentEntity {

	@Override
	public long getPayableSum() {
		return 0;
	}

	@Override
	protected PaymentType makePaymentSettings() {
		return new PaymentType(PostPaymentEntity.class,
				"Постоплата", 14, false);
	}

}
