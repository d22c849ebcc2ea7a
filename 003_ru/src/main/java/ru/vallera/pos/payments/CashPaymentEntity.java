/*
 * Cash payment that records the change handed back and reports the amount net of it; its
 * descriptor opens the cash drawer and uses fiscal number 0.
 */
package ru.vallera.pos.payments;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "CH_CashPayment")
public class CashPaymentEntity extends PaymentEntity {

	private static final long serialVersionUID = 6577779793212881722L;
	
	@Column(name = "ChangeCash")
	private long change;
	
    public void setChange(long change) { this.change = change; }
    public long getChange() { return change; }
    
    @Override
	public long getEndSumPay() {
    	// With sumPay 1500 and change 500 the end sum is 1000; with no change or a non-positive
    	// sum, sumPay is returned as is.
    	if(getSumPay() > 0 && isContainsChange()) {
			return getSumPay() - change;
    	} else {
    		return getSumPay();
    	}
    }
    
    @Override
    public boolean isContainsChange() {
    	return change > 0;
    }
	
	@Override
	protected PaymentType makePaymentSettings() {
		return new PaymentType(CashPaymentEntity.class,
				"Наличные", 0, true);
	}
}
