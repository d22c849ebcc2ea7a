/*
 * Builds the card for one purchase line: a position row with the name and price, an advertising
 * text, and a discount row with its own name and sum. The constructor calls stylize before
 * construct. Most setters return this so calls can be chained. setName and setCount only store
 * strings, and the name label changes only when updateName runs.
 */
package ru.vallera.viki.gwt.client.ui.purchase.position;

import com.google.gwt.dom.client.Document;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HasText;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;

public class VikiPurchasePosition extends VikiScrollWidget implements HasText{

	//Части карточки
	private final MaterialLabel nameLabel = new MaterialLabel();
	private final MaterialLabel advertise = new MaterialLabel();
	private final VikiCurrency currency = new VikiCurrency(0,false);

	/**
	 * These hold values for updateName and are not shown until that method is called.
	 */
	private String name;
	private String count;

	//Скидка на позицию
	private final MaterialLabel discountName = new MaterialLabel();
	private final Div discountWrapper = new Div("discount-wrapper");
	private final VikiCurrency discountSum = new VikiCurrency(0,false);

	public VikiPurchasePosition() {
		super(Document.get().createDivElement(),"viki-purchase-position");
		stylize();
		construct();
	}

	public void construct(){
		setWaves(WavesType.DEFAULT);
		Div posWrapper = new Div("position-wrapper");
		posWrapper.add(nameLabel);
		posWrapper.add(currency);
		discountWrapper.add(discountName);
		discountWrapper.add(discountSum);
		add(posWrapper);
		add(advertise);
		add(discountWrapper);
	}

	public void stylize(){
		nameLabel.setStyleName("name");
		currency.addStyleName("currency");
		advertise.setStyleName("advertise-description");
		discountName.addStyleName("name");
		discountSum.addStyleName("currency");
	}

	public VikiPurchasePosition setName(String name){
		this.name = name;
		return this;
	}

	public VikiPurchasePosition setCount(String count){
		this.count = count;
		return this;
	}

	/**
	 * Escapes both the name and the count before setInnerHTML, so neither can add markup. The
	 * count is wrapped in a span with class "count" and appears only when it is non-null. Example:
	 * name "Milk" with count "2 pcs" gives Milk<span class = "count">2 pcs</span>.
	 */
	public void updateName(){
		StringBuilder sb = new StringBuilder(SafeHtmlUtils.htmlEscape(name));

		if(count != null)
			sb.append("<span class = \"count\">").append(SafeHtmlUtils.htmlEscape(count)).append("</span>");

		nameLabel.getElement().setInnerHTML(sb.toString());
	}

	public VikiPurchasePosition setAdvertise(String text){
		advertise.setText(text);
		return this;
	}

	public VikiPurchasePosition setPrice(long price){
		currency.setValue(price);
		return this;
	}

	/**
	 * Hides only the price widget; the name stays in the position row.
	 */
	public VikiPurchasePosition setHasPrice(boolean hasPrice){
		currency.setVisible(hasPrice);
		return this;
	}

	public void setDiscountName(String discountName) {
		this.discountName.setText(discountName);
	}

	public VikiPurchasePosition setDiscountSum(long discountSum){
		this.discountSum.setValue(discountSum);
		return this;
	}

	/**
	 * Hides or shows the whole discount row, both its name and its sum.
	 */
	public VikiPurchasePosition setHasDiscount(boolean hasDiscount){
		discountWrapper.setVisible(hasDiscount);
		return this;
	}

	/**
	 * Reads the rendered label, not the stored name. After updateName this text includes the
	 * count, and it is unchanged by setText until updateName runs again.
	 */
	@Override
	public String getText() {
		return nameLabel.getText();
	}

	@Override
	public void setText(String text) {
		// Only stores the name; updateName must follow for the label to change.
		setName(text);
	}
}
