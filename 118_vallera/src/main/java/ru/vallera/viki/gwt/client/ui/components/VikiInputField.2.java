package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;

import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.properties.VikiPropertyListener;

/**
 * Псевдополе ввода для полей, вводимых с помощью наемной клавиатуры. <br> Требует стилизации.
 */
public class VikiInputField extends MaterialLink implements VikiPropertyListener<String> {
	private final String prefix;
	
	public VikiInputField(VikiClientProperty<String> inputProperty, String prefix, String placeHolder) {
		this.prefix = prefix;
		
		MaterialLabel placeHolderLabel = new MaterialLabel(placeHolder);
		add(placeHolderLabel);
		
		addStyleName("viki-input-field");
		placeHolderLabel.addStyleName("place-holder");
		
		PropertyRegistrator.registerTextProperty(this, inputProperty);
	}
	
	@Override
	public void onChange(String value) {
		// A null prefix shows the value as is. With prefix "#" and value "12", the text becomes
		// "#12".
		String text = prefix != null ? prefix + value : value;
		super.setText(text);
		
		// Null and "" both count as empty, so "not-empty" is removed for either.
		if (text != null && !text.isEmpty()) {
			addStyleName("not-empty");
		} else {
			removeStyleName("not-empty");
		}
	}
	
	@Override
	public void setText(String text) {
		onChange(text);
	}
}
