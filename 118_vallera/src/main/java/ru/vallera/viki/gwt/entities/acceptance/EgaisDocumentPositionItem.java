/*
 * Holds one row of an EGAIS document. It is either a goods position with expected and actual
 * quantities, excise stamps and barcodes, or, through the four-argument constructor, a waybill
 * reference with shipper, date and number. Every displayed value lives in a VikiProperty, and
 * createClientAction registers each one with the shadow. The BigDecimal fields keep the raw
 * quantities, while the string properties hold their display form. refreshStyle rebuilds the extra
 * style name from the selection flag and two suppliers, and each setter that changes those inputs
 * calls it.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.entities.HasAction;
import ru.vallera.viki.gwt.entities.ServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;

public class EgaisDocumentPositionItem implements ServerAction<EgaisDocumentPositionAction>, HasAction {

	private final String identity;
	private final VikiProperty<String> measureUnit = VikiStringProperty.of("");
	private final VikiProperty<String> name = VikiStringProperty.of("");
	private final VikiProperty<String> hint = VikiStringProperty.of("");
	private final VikiProperty<String> excises = VikiStringProperty.of("");
	private final VikiProperty<String> quantityProperty = VikiStringProperty.of("");
	private final VikiProperty<String> realQuantityProperty = VikiStringProperty.of("");
	private final VikiProperty<String> barcode = VikiStringProperty.of("");
	private final VikiProperty<String> additionalBarcode = VikiStringProperty.of("");
	private final VikiProperty<String> additionalStyleName = VikiStringProperty.of("");
	private final VikiProperty<String> icon = VikiStringProperty.of(null);
	private final VikiProperty<String> ttnDate = VikiStringProperty.of(null);
	private final VikiProperty<String> ttnNumber = VikiStringProperty.of(null);
	/**
	 * Evaluated only inside refreshStyle, so a change in what it returns shows up only after the
	 * next refresh.
	 */
	private Supplier<Boolean> alertSupplier = () -> false;
	private Supplier<Boolean> wrongSupplier = () -> false;

	private BigDecimal realQuantity;
	private BigDecimal quantity;

	private int number;

	private boolean select;
	private Runnable action = () -> {};

	private boolean nattn = false;

	/**
	 * quantity, realQuantity and alertSupplier must be non-null, because compareTo and
	 * refreshStyle use them straight away.
	 */
	public EgaisDocumentPositionItem(String name, BigDecimal quantity, BigDecimal realQuantity, String excises, String measureUnit,
									 String identity, String hint, Supplier<Boolean> alertSupplier) {
		super();
		this.realQuantity = realQuantity;
		this.quantity = quantity;
		this.identity = identity;
		this.alertSupplier = alertSupplier;
		this.name.set(name);
		this.hint.set(hint);
		// A zero quantity is shown as a dash and clears the measure unit: quantity 0 gives "—"
		// with an empty unit, while a negative quantity is still formatted.
		this.quantityProperty.set(quantity.compareTo(BigDecimal.ZERO) == 0 ? "—" : BigDecimalConverter.toString(quantity));
		this.measureUnit.set(quantity.compareTo(BigDecimal.ZERO) == 0 ? "" : measureUnit);
		this.realQuantityProperty.set(realQuantity.compareTo(BigDecimal.ZERO) == 0 ? "—" : BigDecimalConverter.toString(realQuantity));
		// A null excises string becomes a dash.
		this.excises.set(StringUtils.defaultString(excises, "—"));
		refreshStyle();
	}

	/**
	 * Waybill-reference row: both BigDecimal quantities stay null and no style is computed until a
	 * setter runs refreshStyle. ttnDate must be non-null because it is formatted right away.
	 */
	public EgaisDocumentPositionItem(String shipper, LocalDate ttnDate, String ttnNumber, String wbRegID) {
		this.identity = wbRegID;
		this.name.set(shipper);
		this.ttnDate.set(ttnDate.format(Pattern.DDMMYYYY_dots.formatter()));
		this.ttnNumber.set(ttnNumber);
	}
	
	public BigDecimal getQuantity() {
		return quantity;
	}

	public EgaisDocumentPositionItem(String name, BigDecimal quantity, BigDecimal realQuantity, String excises, String measureUnit, String identity, String hint) {

		// Same as the full constructor, with an alert supplier that always returns false.
		this(name, quantity,realQuantity, excises, measureUnit, identity, hint, () -> false);
	}

	@Override
	public EgaisDocumentPositionAction createClientAction(Shadow shadow) {
		// Number is sent as text, and identity and nattn as plain values; everything else goes as
		// a registered property. The barcode hint is a localized string looked up by key.
		EgaisDocumentPositionAction action = new EgaisDocumentPositionAction()
				.setName(shadow.registerClientProperty(name))
				.setHint(shadow.registerClientProperty(hint))
				.setMeasureUnit( shadow.registerClientProperty(measureUnit))
				.setBarcodeHint(V.L("Acceptance.ScanBarcodeHint"))
				.setQuantity( shadow.registerClientProperty(quantityProperty))
				.setRealQuantity(shadow.registerClientProperty(realQuantityProperty))
				.setExcises(shadow.registerClientProperty(excises))
				.setBarcode(shadow.registerClientProperty(barcode))
				.setAdditionalBarcode(shadow.registerClientProperty(additionalBarcode))
				.setAdditionalStyleName(shadow.registerClientProperty(additionalStyleName))
				.setTtnDate(shadow.registerClientProperty(ttnDate))
				.setTtnNumber(shadow.registerClientProperty(ttnNumber))
				.setIdentity(identity)
				.setNumber(String.valueOf(number))
				.setIcon(shadow.registerClientProperty(icon))
				.setNattn(nattn);

		// A handler is registered only when an action is set. The default is a no-op Runnable, so
		// this holds unless setAction(null) was called.
		if (getOnAction() != null) {
			action.setHandler(shadow.registerSimpleAction(this));
		}

		return action;
	}

	@Override
	public Runnable getOnAction() {
		return action;
	}

	public EgaisDocumentPositionItem setAction(Runnable action) {
		this.action = action;
		return this;
	}

	public void setRealQuantity(BigDecimal realQuantity) {
		this.realQuantity = realQuantity;
		// Unlike the constructor, a zero value is formatted here rather than replaced by a dash.
		this.realQuantityProperty.set(BigDecimalConverter.toString(realQuantity));
		refreshStyle();
	}

	public void setExcises(String excises) {
		this.excises.set(StringUtils.defaultString(excises, "—"));
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		// Here any quantity not above zero, negatives included, shows a dash, and the measure unit
		// is left unchanged.
		quantityProperty.set(quantity.compareTo(BigDecimal.ZERO) > 0 ? BigDecimalConverter.toString(quantity) : "—");
		refreshStyle();
	}

	public void setName(String name) {
		this.name.set(name);
		refreshStyle();
	}

	public EgaisDocumentPositionItem setAlertSupplier(Supplier<Boolean> alertSupplier) {
		this.alertSupplier = alertSupplier;
		refreshStyle();
		return this;
	}

	public void select() {
		this.select = true;
		refreshStyle();
	}

	public void deselect() {
		this.select = false;
		refreshStyle();
	}

	private void refreshStyle() {
		// Parts are joined in a fixed order. Selected with alert true and wrong false gives
		// "selected -alert"; unselected with both true gives " -alert -wrong", with a leading
		// space.
		this.additionalStyleName.set((select ? "selected" : "") + (alertSupplier.get() ? " -alert" : "") + (wrongSupplier.get() ? " -wrong" : ""));
	}

	public EgaisDocumentPositionItem setBarcode(String barcode) {
		this.barcode.set(barcode);
		return this;
	}

	public String getBarcode() {
		return this.barcode.get();
	}

	public String getName() {
		return name.get();
	}

	public String getIdentity() {
		return identity;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		// The new value is used by the next createClientAction and by
		// EgaisDocumentEntity.getDocumentItems; nothing is re-sorted here.
		this.number = number;
	}

	public BigDecimal getRealQuantity() {
		return realQuantity;
	}

	public EgaisDocumentPositionItem setWrongSupplier(Supplier<Boolean> wrongSupplier) {
		this.wrongSupplier = wrongSupplier;
		refreshStyle();
		return this;
	}

	public EgaisDocumentPositionItem setAdditionalBarcode(String additionalBarcode) {
		this.additionalBarcode.set(additionalBarcode);
		return this;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit.set(measureUnit);
	}

	public void setHint(String hint) {
		this.hint.set(hint);
	}

	public String getHint() {
		return hint.get();
	}

	public EgaisDocumentPositionItem setIcon(String icon) {
		this.icon.set(icon);
		return this;
	}

	public EgaisDocumentPositionItem setNattn(boolean nattn) {
		this.nattn = nattn;
		return this;
	}
}
