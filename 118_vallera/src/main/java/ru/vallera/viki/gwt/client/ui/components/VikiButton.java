/*
 * Builds a material button from a dialog action's description and binds it to the action's
 * properties. The constructor applies the text, icon, image, ripple and colours from the action
 * info, then registers callbacks so the button's enabled state, shadow and visibility follow the
 * action's properties.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.resources.client.ImageResource;

import gwt.material.design.client.constants.Color;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialImage;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

public class VikiButton extends MaterialButton {

	/**
	 * A null action gives a null button instead of an exception, so callers must handle a missing
	 * button.
	 */
	public static VikiButton build(DialogAction action) {
		return action == null ? null : new VikiButton(action);
	}
	
	@SuppressWarnings("deprecation")
	private VikiButton(DialogAction action) {
		DialogActionInfo info = action.getInfo();
        setText(info.getText());
		if (info.getSkin().getIcon() != null) {
			// The icon name must exactly match an IconType constant, because enum valueOf throws
			// on any other name.
			setIconType(IconType.valueOf(info.getSkin().getIcon()));
			if (GwtUtils.isEmpty(info.getText())) {
				// A button with an icon and no text stretches the icon to its full width.
				getIcon().setWidth("100%");
			}
		}
		DialogImage image = info.getImage();
		if (image != null) {
			add(new MaterialImage((ImageResource) VikiResources.INSTANCE.getResource(image.getName())));
		}
        setWaves(WavesType.valueOf(info.getSkin().getWaves()));
        setTextColor(Color.fromStyleName(info.getSkin().getText()));
        setBackgroundColor(Color.fromStyleName(info.getSkin().getBackground()));
        addStyleName("viki-dialog-button");
		PropertyRegistrator.registerProperty(action.getEnabled(),
			value -> {
				setEnabled((boolean) value);
				setShadow((boolean) value ? 2 : 0);
			}
		);
		PropertyRegistrator.registerVisibleProperty(this, action.getVisible());
	}
}
