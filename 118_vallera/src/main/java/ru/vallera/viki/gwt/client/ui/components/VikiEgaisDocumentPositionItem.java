/*
 * Renders one document position as a row of an icon, its number and a name with a hint. NATTN
 * positions then show TTN number, TTN date and identity. Other positions show the additional
 * barcode, the barcode with its placeholder, excises, real quantity and quantity. Child widgets
 * are created as field initializers; the constructor then sets the number, runs construct to
 * attach the layout for the position's kind, stylize to add classes and registerProperties to bind
 * each widget to its action property. The quantity text is built from two properties kept in
 * fields, and a style change or scroll event scrolls the row into view.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Document;

import gwt.material.design.client.constants.Color;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

class VikiEgaisDocumentPositionItem extends VikiScrollWidget {
    private final EgaisDocumentPositionAction action;

    /**
     * Last icon value, set by the icon property callback.
     */
    private String iconChar = null;
    /**
     * All children exist from construction whether or not construct attaches them, so every
     * binding in registerProperties has a target even for a NATTN row.
     */
    private Div nameWrapper = new Div("__name-wrapper");
    private MaterialLink icon = new MaterialLink();
    private Label number = new Label();
    private Label name = new Label();
    private Label quantity = new Label();
    private Label realQuantity = new Label();
    private Label excisesQuantity = new Label();
    private Label barcodeContainer = new Label();

    private MaterialLabel hint = new MaterialLabel();
    private MaterialLabel barcode = new MaterialLabel();
    private MaterialLabel additionalBarcode = new MaterialLabel();
    private MaterialLabel barcodePlaceHolder = new MaterialLabel();
    private MaterialLabel ttnNumber = new MaterialLabel();
    private MaterialLabel ttnDate = new MaterialLabel();
    private MaterialLabel form2RegId = new MaterialLabel();

    /**
     * amount and measure keep the latest values of the two properties so that a change to either
     * can rebuild the quantity text.
     */
    private String amount;
    private String measure;

    VikiEgaisDocumentPositionItem(EgaisDocumentPositionAction action) {
        super(Document.get().createDivElement());
        this.action = action;
        number.setText(action.getNumber());
        construct();
        stylize();
        registerProperties();
    }

    private void registerProperties() {
        PropertyRegistrator.registerTextProperty(barcode,           action.getBarcode());
        PropertyRegistrator.registerTextProperty(additionalBarcode, action.getAdditionalBarcode());
        PropertyRegistrator.registerTextProperty(name,              action.getName());
        PropertyRegistrator.registerProperty(action.getIcon(), value -> {
            // The icon colour depends on the value: the close-circle char gives red, the
            // marked-checkbox char gives green and any other value gives blue; a null value also
            // gives blue since equalsIgnoreCase(null) is false.
            iconChar = action.getIcon().getValue();
            icon.setText(value);
            icon.setTextColor(ExtendedIconType.CLOSE_CIRCLE_OUTLINE.getChar().equalsIgnoreCase(value) ? Color.RED :
                    ExtendedIconType.CHECKBOX_MARKED_CIRCLE_OUTLINE.getChar().equalsIgnoreCase(value) ? Color.GREEN : Color.BLUE);
        });
        PropertyRegistrator.registerProperty(action.getHint(), value -> {
            hint.setText(value);
            // The hint shows only for non-empty text.
            hint.setVisible(value != null && !value.isEmpty());
        });
        PropertyRegistrator.registerProperty(action.getQuantity(), value -> {
            amount = value;
            updateQuantity();
        });
        PropertyRegistrator.registerProperty(action.getMeasureUnit(), value -> {
            measure = value;
            updateQuantity();
        });
        PropertyRegistrator.registerTextProperty(realQuantity,      action.getRealQuantity());
        // Null excises show as empty text.
        PropertyRegistrator.registerProperty(action.getExcises(), value -> excisesQuantity.setText(value != null ? value : ""));
        PropertyRegistrator.registerProperty(action.getAdditionalStyleName(), value -> {
            // Replaces all classes of the row with the base class plus the given one, then scrolls
            // the row into view.
            setStyleName("viki-waybill-item " + value);
            fireSelected();
        });
        PropertyRegistrator.registerTextProperty(ttnNumber,         action.getTtnNumber());
        PropertyRegistrator.registerTextProperty(ttnDate,           action.getTtnDate());
        // The identity is set once, not bound, so it stays fixed for the row's life.
        form2RegId.setText(action.getIdentity());
        addVikiScrollHandler( event -> scrollIntoView());
    }

    // A dash amount is shown without the measure unit
    private void updateQuantity(){
        // Example: amount "12" and measure "pcs" give "12 pcs".
        quantity.setText(amount + ("—".equals(amount) ? ""  : " " + measure));
    };

    private void fireSelected() {
        scrollIntoView();
    }

    private void construct() {
        barcodePlaceHolder.setText(action.getBarcodeHint());
        nameWrapper.add(name);
        nameWrapper.add(hint);
        add(icon);
        add(number);
        add(nameWrapper);
        // NATTN positions show only the TTN columns; other rows show the barcode and quantity
        // columns, with the placeholder next to the barcode inside barcodeContainer.
        if (action.isNattn()){
            add(ttnNumber);
            add(ttnDate);
            add(form2RegId);
        } else {
            add(additionalBarcode);
            add(barcodeContainer);
            barcodeContainer.add(barcode);
            barcodeContainer.add(barcodePlaceHolder);
            add(excisesQuantity);
            add(realQuantity);
            add(quantity);
        }
    }

    private void stylize() {
        // addStyleName keeps existing classes, while the TTN labels use setStyleName, which
        // replaces theirs.
        icon.addStyleName("__icon");
        number.addStyleName("__number");
        number.setStyleName("-with-icon", iconChar != null);
        name.addStyleName("__name");
        hint.addStyleName("__hint");
        quantity.addStyleName("__quantity");
        barcodeContainer.addStyleName("__barcode-container");
        barcode.addStyleName("__barcode");
        additionalBarcode.addStyleName("__additional-barcode");
        barcodePlaceHolder.addStyleName("__barcode-placeholder");
        realQuantity.addStyleName("__real-quantity");
        excisesQuantity.addStyleName("__excises-quantity");
        ttnNumber.setStyleName("__ttn-number");
        ttnDate.setStyleName("__ttn-date");
        form2RegId.setStyleName("__form2-regid");

    }

    /**
     * Replaces the number the row got from its action at construction.
     */
    void setNumber(String number) {
        this.number.setText(number);
    }

    void setVisibleAdditionalBarcode(boolean visible) {
        this.additionalBarcode.setVisible(visible);
    }

    public EgaisDocumentPositionAction getAction() {
        return action;
    }

}
