package ru.vallera.pos.payments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;
import ru.vallera.pos.check.PurchaseEntity;

/**
 * A payment system operation (e.g. a bank card authorization) made for a payment of a check,
 * with the slips it printed. Each kind keeps its own fields in its own table.
 */
@Entity
@Table(name = "CH_Payment_Transaction")
@Inheritance(strategy = InheritanceType.JOINED)
public class PaymentTransactionEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "createTime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTime;

	@Column(name = "cashGuid")
	private Long cashGuid;

	@Column(name = "sumPay")
	private Long sumPay;

	@Column(name = "numShift")
	private Long numShift;

	@Column(name = "cashNum")
	private long cashNum;

	/**
	 * The simple class name of the payment the transaction was made for.
	 */
	@Column(name = "discriminator", length = 64)
	private String discriminator;

	@Column(name = "annulling")
	private boolean annulling;

	@ManyToOne
	@JoinColumn(name = "id_Payment")
	private PaymentEntity payment;

	@ManyToOne
	@JoinColumn(name = "id_Purchase")
	private PurchaseEntity purchase;

	@OneToMany(mappedBy = "paymentTransaction")
	private List<PaymentTransactionSlipEntity> slips = new ArrayList<>();

	/**
	 * Whether the check is printed a second time for this transaction; only the kinds that know
	 * it say so.
	 */
	public boolean shouldBeDoubled() {
		return false;
	}

	/**
	 * Adds each slip (its lines) after the slips already held, numbered on.
	 */
	public void addSlips(List<List<String>> slipsLines) {
		if (slipsLines != null) {
			for (List<String> lines : slipsLines) {
				slips.add(new PaymentTransactionSlipEntity(this, slips.size(), String.join("\n", lines)));
			}
		}
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Long getCashGuid() {
		return cashGuid;
	}

	public void setCashGuid(Long cashGuid) {
		this.cashGuid = cashGuid;
	}

	public Long getSumPay() {
		return sumPay;
	}

	public void setSumPay(Long sumPay) {
		this.sumPay = sumPay;
	}

	public void setNumShift(Long numShift) {
		this.numShift = numShift;
	}

	public void setCashNum(long cashNum) {
		this.cashNum = cashNum;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

	public boolean getAnnulling() {
		return annulling;
	}

	public void setAnnulling(boolean annulling) {
		this.annulling = annulling;
	}

	public PaymentEntity getPayment() {
		return payment;
	}

	public void setPayment(PaymentEntity payment) {
		this.payment = payment;
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public void setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public List<PaymentTransactionSlipEntity> getSlips() {
		return slips;
	}
}
