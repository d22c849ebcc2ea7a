/*
 * Produces an EGAIS rests reply document for either the warehouse or the sales room, chosen by the
 * RestsType given to make(). The builder holds a list of ProductBuilder objects, filled at
 * construction and replaceable through with(). build() turns each product into a stock or shop
 * position and wraps the reply in a DocBody inside Documents. The reply id and the type name also
 * depend on the RestsType, while the document id is shared by the class.
 */
package ru.vallera.pos.egais.remote;

import static ru.vallera.pos.egais.remote.BuilderUtils.EGAIS_BUILDER_FACTORY;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.DocBody;
import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.ReplyRestsShopV2;
import ru.vallera.pos.egais.documents.ReplyRestsV2;
import ru.cynelin.utils.time.DateConverters;

/**
 * Билдер документа ReplyRests
 */
public class RestsBuilder implements DocBuilder {

	private static final long serialVersionUID = 1L;

	/** Продукция */
	private List<ProductBuilder> products;

	/** Тип остатков */
	private final RestsType restsType;

	/**
	 * Static, so the value is drawn once per class load and getDocId returns the same number for
	 * every instance.
	 */
	private static final long docId = RandomUtils.nextInt(0, 10000) + 1;

	/** Ответный идентификатор для ReplyRests */
	private static final String RESTS_WAREHOUSE_REPLY_ID = UUID.randomUUID().toString();

	/** Ответный идентификатор для ReplyRestsShop */
	private static final String RESTS_SALESROOM_REPLY_ID = UUID.randomUUID().toString();

	private RestsBuilder(RestsType restsType) {
		this.products = initProducts();
		this.restsType = restsType;
	}

	private List<ProductBuilder> initProducts() {
		List<ProductBuilder> result = new ArrayList<>();
		// The bound is recomputed on every pass. Its first value is at least 1, so at least one
		// product is always added.
		for (int i = 0; i < RandomUtils.nextInt(0, 10) + 1; i++) {
			result.add(ProductBuilder.make());
		}
		return result;
	}

	public static RestsBuilder make(RestsType restsType) {
		return new RestsBuilder(restsType);
	}

	public RestsBuilder with(List<ProductBuilder> products) {
		// Clearing first makes with() replace the existing products rather than add to them; an
		// empty argument leaves no products.
		this.products.clear();
		this.products.addAll(products);
		return this;
	}

	public RestsBuilder with(ProductBuilder... products) {
		this.products.clear();
		if (products.length > 0) {
			Collections.addAll(this.products, products);
		}
		return this;
	}

	@Override
	public Documents build() {

		DocBody body = EGAIS_BUILDER_FACTORY.createDocBody();
		// Any type other than WAREHOUSE, null included, takes the sales-room branch.
		if (restsType == RestsType.WAREHOUSE) {
			ReplyRestsV2 rests = EGAIS_BUILDER_FACTORY.createReplyRestsV2();
			// The rests date is taken when build() runs, so repeated builds carry different dates.
			rests.setRestsDate( DateConverters.toXMLGregorianCalendar(ZonedDateTime.now()));
			ReplyRestsV2.Products products = EGAIS_BUILDER_FACTORY.createReplyRestsV2Products();
			products.getStockPosition().addAll(this.products.stream()
					.map(ProductBuilder::buildProductWareHouse).collect(Collectors.toList()));
			rests.setProducts(products);
			body.setReplyRestsV2(rests);
		} else {
			ReplyRestsShopV2 rests = EGAIS_BUILDER_FACTORY.createReplyRestsShopV2();
			rests.setRestsDate( DateConverters.toXMLGregorianCalendar(ZonedDateTime.now()));
			ReplyRestsShopV2.Products products = EGAIS_BUILDER_FACTORY.createReplyRestsShopV2Products();
			products.getShopPosition().addAll(this.products.stream()
					.map(ProductBuilder::buildProductSalesRoom).collect(Collectors.toList()));
			rests.setProducts(products);
			body.setReplyRestsShopV2(rests);
		}

		Documents doc = EGAIS_BUILDER_FACTORY.createDocuments();
		doc.setDocument(body);

		return doc;
	}

	public String getReplyId() {
		return restsType == RestsType.WAREHOUSE ? RESTS_WAREHOUSE_REPLY_ID : RESTS_SALESROOM_REPLY_ID;
	}

	public String getRestsType() {
		// Returns the reply document type name followed by a slash: one value for WAREHOUSE, the
		// other for any other type.
		return restsType == RestsType.WAREHOUSE ? "ReplyRests_v2/" : "ReplyRestsShop_v2/";
	}

	public long getDocId() {
		return docId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("RestsBuilder{");
		sb.append("products=").append(products);
		sb.append(", restsType=").append(restsType);
		sb.append('}');
		return sb.toString();
	}
}
