/*
 * Shows a string property as a link-styled field with a placeholder label. Property updates arrive
 * through onChange, and direct setText calls are routed there too. onChange prepends the optional
 * prefix and toggles the "not-empty" style class.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;

import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.properties.VikiPropertyListener;

public class VikiInputField extends MaterialLink implements VikiPropertyListener<String> {

    private final String prefix;

    public VikiInputField(VikiClientProperty<String> inputProperty, String placeHolder) {
        this(inputProperty, null, placeHolder);
    }

    public VikiInputField(VikiClientProperty<String> inputProperty, String prefix, String placeHolder) {
        this.prefix = prefix;
        MaterialLabel placeHolderLabel = new MaterialLabel(placeHolder);
        add(placeHolderLabel);
        addStyleName("viki-input-field");
        placeHolderLabel.addStyleName("place-holder");

        // After this registration, changes to the property reach the field through onChange.
        PropertyRegistrator.registerTextProperty(this, inputProperty);
    }

    @Override
    public void onChange(String value) {
        // With prefix "+7" and value "123", the text is "+7123". A null prefix leaves the value
        // unchanged.
        String text = prefix != null ? prefix + value : value;
        // The call goes to super.setText because the overridden setText calls back into onChange
        // and would loop forever.
        super.setText(text);
        if (text != null && !text.isEmpty()) {
            addStyleName("not-empty");
        } else {
            removeStyleName("not-empty");
        }
    }

    @Override
    public void setText(String text) {
        // Text passed in here also gets the prefix, so text that already carries the prefix would
        // show it twice.
        onChange(text);
    }


}
