/*
 * Holds one row of an acceptance document table along with the BaseAction attached to it. Most row
 * values are VikiClientProperty objects that a view can bind through PropertyRegistrator, while
 * identity, number, barcodeHint and nattn are plain values that no listener tracks. Every setter
 * returns this, so a row can be built as one chained expression, and rows order by identity.
 */
package ru.vallera.viki.gwt.core.client.places.acceptance;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

public class EgaisDocumentPositionAction implements Action, Comparable<EgaisDocumentPositionAction> {

    //Бизнеслогика
	private BaseAction handler;

    /**
     * A plain String, unlike barcode and additionalBarcode, so a later setBarcodeHint cannot reach
     * a widget the way a property update can.
     */
    private String barcodeHint;

    /**
     * Java default false; only setNattn changes it.
     */
    private boolean nattn;

    //Строка в таблице
	private String identity;
    private String number;

    /**
     * Each property field stays null until its setter runs, so code binding it must cope with a
     * missing value; PropertyRegistrator.registerProperty ignores a null property.
     */
    private VikiClientProperty<String> quantity;

    private VikiClientProperty<String> name;
    private VikiClientProperty<String> barcode;
    private VikiClientProperty<String> additionalBarcode;

    private VikiClientProperty<String> hint;
    private VikiClientProperty<String> measureUnit;
    private VikiClientProperty<String> additionalStyleName;
    private VikiClientProperty<String> excises;
    private VikiClientProperty<String> icon;

    private VikiClientProperty<String> realQuantity;

    private VikiClientProperty<String> ttnDate;
    private VikiClientProperty<String> ttnNumber;

	public VikiClientProperty<String> getRealQuantity() {
		return realQuantity;
	}

	/**
	 * Setters assign the given reference as is and return this, allowing chains such as new
	 * EgaisDocumentPositionAction().setIdentity(id).setNumber(n).
	 */
	public EgaisDocumentPositionAction setRealQuantity(
            VikiClientProperty<String> realQuantity) {
		this.realQuantity = realQuantity;
		return this;
	}

	public VikiClientProperty<String> getBarcode() {
		return barcode;
	}

	public EgaisDocumentPositionAction setBarcode(VikiClientProperty<String> barcode) {
		this.barcode = barcode;
		return this;
	}

    public VikiClientProperty<String> getAdditionalBarcode() {
        return additionalBarcode;
    }

    /**
     * Despite the parameter name, this fills additionalBarcode and leaves the primary barcode
     * field unchanged.
     */
    public EgaisDocumentPositionAction setAdditionalBarcode(VikiClientProperty<String> barcode) {
        this.additionalBarcode = barcode;
        return this;
    }

    public VikiClientProperty<String> getAdditionalStyleName() {
        return additionalStyleName;
    }

    public EgaisDocumentPositionAction setAdditionalStyleName(VikiClientProperty<String> additionalStyleName) {
        this.additionalStyleName = additionalStyleName;
        return this;
    }

    /**
     * Returns the attached action as stored; the row never runs it itself, so the caller decides
     * when it fires.
     */
    public BaseAction getHandler() {
		return handler;
	}

	public EgaisDocumentPositionAction setHandler(BaseAction handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * identity is the only field compareTo reads; rows with identities "A" and "B" sort A first.
	 */
	public String getIdentity() {
		return identity;
	}

	public EgaisDocumentPositionAction setIdentity(String identity) {
		this.identity = identity;
		return this;
	}

	public String getNumber() {
		return number;
	}

	public EgaisDocumentPositionAction setNumber(String number) {
		this.number = number;
		return this;
	}

	public VikiClientProperty<String> getMeasureUnit() {
		return measureUnit;
	}

	public EgaisDocumentPositionAction setMeasureUnit(VikiClientProperty<String> measureUnit) {
		this.measureUnit = measureUnit;
		return this;
	}

	public String getBarcodeHint() {
		return barcodeHint;
	}

	public EgaisDocumentPositionAction setBarcodeHint(String barcodeHint) {
		this.barcodeHint = barcodeHint;
		return this;
	}

	public VikiClientProperty<String> getHint() {
		return hint;
	}

	public EgaisDocumentPositionAction setHint(VikiClientProperty<String> hint) {
		this.hint = hint;
		return this;
	}

	public VikiClientProperty<String> getName() {
		return name;
	}

	public EgaisDocumentPositionAction setName(VikiClientProperty<String> name) {
		this.name = name;
		return this;
	}

	public VikiClientProperty<String> getQuantity() {
		return quantity;
	}

	public EgaisDocumentPositionAction setQuantity(VikiClientProperty<String> quantity) {
		this.quantity = quantity;
		return this;
	}

    public EgaisDocumentPositionAction setExcises(VikiClientProperty<String> excises) {
        this.excises = excises;
        return this;
    }

    public VikiClientProperty<String> getExcises() {
        return excises;
    }

    public EgaisDocumentPositionAction setIcon(VikiClientProperty<String> icon) {
        this.icon = icon;
        return this;
    }

    public VikiClientProperty<String> getIcon() {
        return icon;
    }

    /**
     * Orders by String.compareTo on identity, so "10" sorts before "9". When this identity, the
     * other row or its identity is null, the result is 0, leaving such rows where a stable sort
     * found them.
     */
    @Override
    public int compareTo(EgaisDocumentPositionAction o) {
        if (identity != null && o != null && o.getIdentity() != null)
            return identity.compareTo(o.getIdentity());
        return 0;
    }

    public VikiClientProperty<String> getTtnDate() {
        return ttnDate;
    }

    public EgaisDocumentPositionAction setTtnDate(VikiClientProperty<String> ttnDate) {
        this.ttnDate = ttnDate;
        return this;
    }

    public VikiClientProperty<String> getTtnNumber() {
        return ttnNumber;
    }

    public EgaisDocumentPositionAction setTtnNumber(VikiClientProperty<String> ttnNumber) {
        this.ttnNumber = ttnNumber;
        return this;
    }

    public boolean isNattn() {
        return nattn;
    }

    public EgaisDocumentPositionAction setNattn(boolean nattn) {
        this.nattn = nattn;
        return this;
    }
}
