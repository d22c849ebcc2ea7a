/*
 * Builds the per-position payload of a purchase request from a PositionEntity. The constructor
 * copies identifiers, amounts, tax, goods attribute, settlement type and product data, and adds
 * FFD tags when the position's agent id resolves to a configured agent. A no-arg constructor and
 * chainable setters let the same payload be filled by hand. The paymentType and settlementType
 * fields hold the same value, and each of their setters updates the other.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.ProductDataFactory;

public class PurchasePositionData implements BaseRequestData {

	private static final long serialVersionUID = 3018720034243407884L;

	/**
	 * Fetched once when the class loads and shared by every instance; the constructor resolves
	 * agent ids against it.
	 */
	private static final PaymentAgentsSettings agentsSettings = SettingsManager.getSettings(PaymentAgentsSettings.class);

	private long number;
	private String barcode;
	private String article;
	private long quantity = 1000;
	private long price;
	private long totalSum;
	private TaxMeta tax = TaxMeta.DEFAULT;
	private long discount;
	private String exciseBarcode;
	private String productCode;
	private int goodsAttribute = GoodsAttribute.PIECE_PRODUCT.getTagValue();
	/**
	 * @deprecated Use {@link #settlementType} instead
	 */
	@Deprecated
	private int paymentType = SettlementType.FULL.getValue();
	private SettlementType settlementType = SettlementType.FULL;
	private ProductData product;
	private List<PositionDiscountData> discounts;
	private List<FFDTag> tags;

	/**
	 * optionInfoActivated is passed only to getProductCode and decides which product code the
	 * position reports.
	 */
	PurchasePositionData(PositionEntity position, boolean optionInfoActivated) {
		this.number = position.getNumber();
		// The barcode and article checks are independent, so either, both or neither may be
		// copied; a field that is skipped stays null.
		if (position.getInsertType().isByBarcode()) {
			this.barcode = position.getBarCode();
		}
		if (position.getInsertType().isByArticle()) {
			this.article = position.getArticle();
		}
		this.quantity = position.getQnty();
		this.price = position.getPriceEnd();
		this.totalSum = position.getSum();
		this.discount = position.getSumDiscount();
		this.tax = TaxMeta.of(position.getTax());
		this.goodsAttribute = position.getGoodsAttribute().getTagValue();
		this.settlementType = position.getPurchase().getSettlementType();
		// Taken from settlementType so the two fields match, as the setters also keep them.
		this.paymentType = settlementType.getValue();
		this.exciseBarcode = position.getExciseBarcode();
		this.productCode = position.getProductCode(optionInfoActivated);
		this.product = ProductDataFactory.INSTANCE.createDataFromPositionEntity(position);

		// When no agent is found, tags stays null rather than an empty list.
		Agent agent = agentsSettings.getAgentById(position.getAgentId());
		if (agent != null) {
			// The agent tag goes first and carries the agent type id; the agent's requisite
			// entries follow, one tag per key and value, in the map's iteration order.
			Stream<FFDTag> tag = Stream.of(new FFDTag(OfdRequisite.AGENT.getTag(), agent.getType().getId()));

			Stream<FFDTag> tags = agent.getRequisites().entrySet().stream()
					.map(e -> new FFDTag(e.getKey().getTag(), e.getValue()));

			this.tags = Stream.concat(tag, tags).collect(Collectors.toList());
		}
	}

	/**
	 * Leaves the field defaults in place: quantity 1000, TaxMeta.DEFAULT, the piece-product
	 * attribute and full settlement.
	 */
	public PurchasePositionData() {
	}

	public long getNumber() {
		return number;
	}

	public PurchasePositionData setNumber(long number) {
		this.number = number;
		return this;
	}

	@SuppressWarnings("unused")
	public void addDiscount(PositionDiscountData discountData) {
		// The list is created on the first add; after setDiscounts, entries are appended to the
		// list that was passed in.
		if (discounts == null) {
			discounts = new ArrayList<>();
		}
		discounts.add(discountData);
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setDiscounts(List<PositionDiscountData> discounts) {
		this.discounts = discounts;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setQuantity(long quantity) {
		this.quantity = quantity;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setPrice(long price) {
		this.price = price;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setTotalSum(long totalSum) {
		this.totalSum = totalSum;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setTax(TaxMeta tax) {
		this.tax = tax;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setDiscount(long discount) {
		this.discount = discount;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setExciseBarcode(String exciseBarcode) {
		this.exciseBarcode = exciseBarcode;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setProductCode(String productCode) {
		this.productCode = productCode;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setGoodsAttribute(int goodsAttribute) {
		this.goodsAttribute = goodsAttribute;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setPaymentType(int paymentType) {
		this.paymentType = paymentType;
		// Resolves settlementType from the raw value so both fields stay in step.
		this.settlementType = SettlementType.OfType(this.paymentType);
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setSettlementType(SettlementType settlementType) {
		this.settlementType = settlementType;
		// Stores the enum's raw value in paymentType, the reverse of setPaymentType.
		this.paymentType = this.settlementType.getValue();
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setProduct(ProductData product) {
		this.product = product;
		return this;
	}

	@SuppressWarnings("unused")
	public PurchasePositionData setTags(List<FFDTag> tags) {
		this.tags = tags;
		return this;
	}
}
