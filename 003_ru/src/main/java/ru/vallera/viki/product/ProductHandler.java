/*
 * Holds the state of one product being added to a check: the product entity, how it was inserted,
 * refund, open-tare and packaging flags, quantity, and the mark-check and veterinary data gathered
 * for it. The one- and three-argument constructors both go through the two-argument one, which
 * locks quantity changes and collapsing when the product reports itself as marked. Later setters
 * can change those two flags freely. setTareOpen and setPackaging return the handler for chaining,
 * while the other setters return nothing.
 */
package ru.vallera.viki.product;

import java.time.Duration;
import java.time.LocalDateTime;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.InsertType;

public class ProductHandler {
	
	/** Обрабатываемый продукт <b>(обязательно)</b>*/
	private ProductEntity product;

	/** Действие с продуктом <b>(обязательно)</b>*/
	private InsertType insertType;
	
	/** Возврат продукта */
	private boolean refund;

	/** Признак открытой тары*/
	private	boolean tareOpen;
	
	/** Признак упаковки*/
	private boolean packaging;
	
	/** Количество*/
	private Long quantity;
	
	/** Является ли изменяемым параметр количество для продукта*/
	private boolean canChangeQuantity = true;
	
	/** Возможно ли изменять количество продукта при сведении чека */
	private boolean collapsible = true;

	/** Кран открытой тары */
	private Integer tap;

	/** Остаток во вскрытой таре, срок годности тары и срок хранения после вскрытия */
	private Long leftQuantity;
	private LocalDateTime tareExpirationDate;
	private Duration expirationDuration;

	/** Данные ответа на запрос проверки кода маркировки (для ФН) и ветеринарный документ */
	private String reqId;
	private String reqTimestamp;
	private String reqInst;
	private String reqVersion;
	private VeterinaryData veterinaryData;

	/**
	 * Products added without an explicit action get InsertType.Menu.
	 */
	public ProductHandler(ProductEntity product) {
		this(product, InsertType.Menu);
	}

	public ProductHandler(ProductEntity product, InsertType insertType) {
		this.product = product;
		this.insertType = insertType;
		
		// The product must not be null, because isMarked is called on it here. A marked product
		// gets both flags cleared, so its quantity can neither be edited nor merged when the check
		// is collapsed. Unmarked products keep the true defaults.
		if (this.product.isMarked()) {
			this.canChangeQuantity = false;
			this.collapsible = false;
		}
	}
	
	public ProductHandler(ProductEntity product, InsertType insertType, Long quantity) {
		this(product, insertType);
		// Runs after the marked-product check, and stores the quantity as given, null included.
		this.quantity = quantity;
	}
	
	public ProductEntity getProduct() {
		return this.product;
	}
		
	public void setProduct(ProductEntity itemProduct) {
		this.product = itemProduct;
	}
	
	public InsertType getInsertType() {
		return this.insertType;
	}
		
	public void setInsertType(InsertType insertType) {
		this.insertType = insertType;
	}
	
	public boolean isRefund() {
		return this.refund;
	}
	
	public void setRefund(boolean refund) {
		this.refund = refund;
	}
	
	public boolean isTareOpen() {
		return this.tareOpen;
	}
	
	/**
	 * Returns this handler so the call can be chained.
	 */
	public ProductHandler setTareOpen(boolean tareOpen) {
		this.tareOpen = tareOpen;
		return this;
	}
	
	public Long getQuantity() {
		return this.quantity;
	}
		
	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public boolean isCanChangeQuantity() {
		return this.canChangeQuantity;
	}

	public void setCanChangeQuantity(boolean canChangeQuantity) {
		this.canChangeQuantity = canChangeQuantity;
	}
	
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	public boolean isPackaging() {
		return packaging;
	}

	public ProductHandler setPackaging(boolean packaging) {
		this.packaging = packaging;
		return this;
	}

	public Integer getTap() {
		return tap;
	}

	/**
	 * Sets both flags to one value at once, so passing true undoes the lock the constructor puts
	 * on marked products.
	 */
	public void setCollapsableAndCanChangeQuantity(boolean value) {
		this.collapsible = value;
		this.canChangeQuantity = value;
	}

	/**
	 * Replaces the product found by its mark code; the flags already set stay.
	 */
	public void updateProduct(ProductEntity product, InsertType insertType) {
		// isMarked is not checked again, so a marked replacement does not lock quantity by itself.
		this.product = product;
		this.insertType = insertType;
	}

	public void setLeftQuantity(Long leftQuantity) {
		this.leftQuantity = leftQuantity;
	}

	public void setTareExpirationDate(LocalDateTime tareExpirationDate) {
		this.tareExpirationDate = tareExpirationDate;
	}

	public void setExpirationDuration(Duration expirationDuration) {
		this.expirationDuration = expirationDuration;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public void setReqTimestamp(String reqTimestamp) {
		this.reqTimestamp = reqTimestamp;
	}

	public void setReqInst(String reqInst) {
		this.reqInst = reqInst;
	}

	public void setReqVersion(String reqVersion) {
		this.reqVersion = reqVersion;
	}

	public void setVeterinaryData(VeterinaryData veterinaryData) {
		this.veterinaryData = veterinaryData;
	}
}
