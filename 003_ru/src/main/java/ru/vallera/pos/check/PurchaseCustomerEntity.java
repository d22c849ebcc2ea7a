/*
 * Holds the customer details attached to one purchase (phone, email, card, loyalty flag and
 * discount) and persists them in their own joined-inheritance table. A customer is usually created
 * from one insert type and value; the constructor and getInsertValue use that type to route the
 * value to or from the matching field. The entity also derives the contact text printed on the
 * check and a formatted discount line; bonusRate is transient and is lost on reload.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.PKGenerated;
import ru.cynelin.utils.formatters.PriceFormatter;

/**
 * Информация о покупателе
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "ch_purchase_customers")
public class PurchaseCustomerEntity extends PKGenerated implements Cloneable {

	/**
	 * Чек, к которому относится покупатель
	 */
	@OneToOne
	@JoinColumn(name = "id_purchase")
	private PurchaseEntity purchase;


	/**
	 * Средство контакта - номер телефона
	 */
	@Column(name = "phone_number")
	private String phone;

	/**
	 * Средство контакта - Email адрес
	 */
	@Column(name = "email_address")
	private String email;

	/**
	 * Номер пластика (идентификатор покупателя)
	 */
	@Column(name = "card_number")
	private String card;

	/**
	 * Отправить электронную версию чека покупателю
	 */
	@Column(name = "send_purchase")
	private boolean sendPurchaseToCustomer;


	/**
	 * Flag for whether the customer is recognised by the loyalty system; it is stored as is, with
	 * no logic in this entity.
	 */
	@Column(name = "is_loyal")
	private boolean isLoyal;

	/**
	 * Amount in hundredths of a percent or of a rouble, depending on discountType; see
	 * getFormattedDiscount.
	 */
	@Column(name = "discount")
	private Long discount;

	/**
	 * Stored by ordinal, so reordering the DiscountType constants would change the meaning of rows
	 * already saved.
	 */
	@Column(name = "discount_type")
	@Enumerated(EnumType.ORDINAL)
	private DiscountType discountType;

	/**
	 * Also stored by ordinal; it selects which of phone, email or card holds the value entered by
	 * the customer.
	 */
	@Column(name = "insert_type")
	@Enumerated(EnumType.ORDINAL)
	private CustomerInsertType insertType;

	/**
	 * Roubles of purchase per bonus point when spending bonuses (from the loyalty system); not stored.
	 */
	@Transient
	private BigDecimal bonusRate;

	public PurchaseCustomerEntity() {
	}

	public PurchaseCustomerEntity(CustomerInsertType insertType, String value) {
		this.insertType = insertType;
		// Only the field matching insertType is filled and the others stay null. Switching on a
		// null insertType throws NullPointerException.
		switch (insertType) {
			case PHONE:
				phone = value;
				break;
			case EMAIL:
				email = value;
				break;
			case CARD:
				card = value;
				break;
		}
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public void setPurchase(PurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public String getPhone() {
		return phone;
	}

	public PurchaseCustomerEntity setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public PurchaseCustomerEntity setEmail(String email) {
		this.email = email;
		return this;
	}

	public boolean isSendPurchaseToCustomer() {
		return sendPurchaseToCustomer;
	}

	public PurchaseCustomerEntity setSendPurchaseToCustomer(boolean sendPurchaseToCustomer) {
		this.sendPurchaseToCustomer = sendPurchaseToCustomer;
		return this;
	}

	public boolean isLoyal() {
		return isLoyal;
	}

	public PurchaseCustomerEntity setLoyal(boolean loyal) {
		isLoyal = loyal;
		return this;
	}

	/**
	 * Данные из покупателя для чека
	 */
	public String getDataForCheck() {
		// Phone takes priority and gets a leading "+" if it lacks one. Without a phone, the email
		// is returned, and it may be null.
		return phone == null ? email : phone.startsWith("+") ? phone : "+" + phone;
	}

	public Long getDiscount() {
		return discount;
	}

	public PurchaseCustomerEntity setDiscount(Long discount) {
		this.discount = discount;
		return this;
	}

	public BigDecimal getBonusRate() {
		return bonusRate;
	}

	public PurchaseCustomerEntity setBonusRate(BigDecimal bonusRate) {
		this.bonusRate = bonusRate;
		return this;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}

	public String getFormattedDiscount() {
		// Gives no text for a null or zero discount, a missing type, or any type other than
		// PERCENT or SUM.
		if (discount == null || discount == 0 || discountType == null || (discountType != DiscountType.PERCENT && discountType != DiscountType.SUM)) {
			return null;
		}
		// Whole amounts print without decimals, e.g. 1500 with PERCENT gives "Скидка: 15%". Other
		// amounts, e.g. 1550, go through PriceFormatter on the raw hundredths value.
		long remainder = discount % 100;
		return "Скидка: " + (remainder == 0 ? (discount / 100) : new PriceFormatter().format(discount)) + (discountType == DiscountType.PERCENT ? '%' : '₽');
	}

	public PurchaseCustomerEntity setCard(String card) {
		this.card = card;
		return this;
	}

	public String getCard() {
		return card;
	}

	public CustomerInsertType getInsertType() {
		return insertType;
	}

	public PurchaseCustomerEntity setInsertType(CustomerInsertType insertType) {
		this.insertType = insertType;
		return this;
	}

	public String getInsertValue() {
		// Reads back the field chosen by insertType, mirroring the constructor. A null insertType
		// throws NullPointerException rather than reaching default.
		switch (insertType) {
			case PHONE:
				return phone;
			case EMAIL:
				return email;
			case CARD:
				return card;
			default:
				return null;
		}
	}
}
