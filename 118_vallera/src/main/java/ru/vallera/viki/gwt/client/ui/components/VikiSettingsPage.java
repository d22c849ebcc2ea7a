/*
 * Builds a settings page card from a ShowSettingsPageTask. A wrapper div holds an optional hint
 * image, an optional title, one item per action and an optional description, in that order. A row
 * of link buttons goes below the wrapper when the task has any. A round FAB button is added last
 * when the task has a FAB action, and it is styled from the action's skin and wired to the task's
 * entity id.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;

import gwt.material.design.client.constants.Color;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconSize;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.TextAlign;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.client.utils.SettingsConstructor;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;

public class VikiSettingsPage extends MaterialPanel {
    /**
     * All four widgets are created in every case so that stylize can style them. Each one is added
     * only when the task supplies its content.
     */
    private final MaterialButton fabButton;
    private final MaterialLabel lblTitle;
    private final MaterialLabel lblDescription;
    private final MaterialImage hintImage;

    public VikiSettingsPage(ShowSettingsPageTask task, boolean scrollableSettings) {
        Div div = new Div("settings-page-wrapper", task.getInfo().getAdditionalStyle());
        lblDescription = new MaterialLabel();
        lblTitle = new MaterialLabel();
        hintImage = new MaterialImage();
        fabButton = new MaterialButton();

        DialogImage hint = task.getInfo().getHintImage();
        if (hint != null) {
            // The resource is looked up by name and must be an ImageResource, or the cast throws.
            hintImage.setResource((ImageResource) VikiResources.INSTANCE.getResource(hint.getName()));
            div.add(hintImage);
        }
        String title = task.getInfo().getTitle();
        if (title != null && !title.isEmpty()) {
            lblTitle.setText(title);
            div.add(lblTitle);
        }

        // Every item and button is bound to this entity id, so their actions report to the same
        // entity.
        final int entityId = task.getEntityId();
        // The action list must not be null. An empty list adds no items.
        for (BaseSettingsAction action : task.getActions()) {
            div.add(SettingsConstructor.createSettingItem(scrollableSettings, entityId, action));
        }
        add(div);

        String description = task.getInfo().getDescription();
        if (description != null && !description.isEmpty()) {
            lblDescription.setText(description);
            // The div is already on the page, so the description is appended at its end, below the
            // action items.
            div.add(lblDescription);
        }

        // The button list must not be null. An empty list skips the container entirely, so no
        // empty row appears.
        if (!task.getButtons().isEmpty()) {
            createButtons(task);
        }

        if (task.getFabAction() != null) { //создание FAB-кнопки
            createFabButton(task);
        }

        stylize();
    }

    private void createFabButton(ShowSettingsPageTask task) {
        // The skin drives the button's look. An icon, when given, takes the place of the text.
        ButtonSkin fabSkin = task.getFabAction().getInfo().getSkin();
        fabButton.setType(fabSkin.getType());
        if (fabSkin.getIcon() != null) {
            // The icon string must exactly match an IconType constant name, or valueOf throws
            // IllegalArgumentException.
            fabButton.setIconType(IconType.valueOf(fabSkin.getIcon()));
        } else {
            fabButton.setText(task.getFabAction().getInfo().getText());
        }
        fabButton.setTextColor(Color.fromStyleName(fabSkin.getText()));
        // The waves string must name a WavesType constant, for the same reason.
        fabButton.setWaves(WavesType.valueOf(fabSkin.getWaves()));
        fabButton.setBackgroundColor(Color.fromStyleName(fabSkin.getBackground()));
        fabButton.setCircle(true);
        fabButton.setTextAlign(TextAlign.CENTER);
        fabButton.setIconPosition(IconPosition.NONE);
        fabButton.setIconFontSize(18, Style.Unit.PT);
        fabButton.setIconSize(IconSize.MEDIUM);
        fabButton.setPaddingTop(0);
        // A click runs the FAB action for the entity, and the button's visibility follows the
        // action's visible property.
        PropertyRegistrator.registerHandler(fabButton, task.getFabAction(), task.getEntityId());
        PropertyRegistrator.registerVisibleProperty(fabButton, task.getFabAction().getVisible());
        add(fabButton);
    }

    private void createButtons(ShowSettingsPageTask task) {
        Div buttonContainer = new Div("settings-page-buttons-container");
        // Each button is a link labelled with its action's text and wired to that action for the
        // task's entity.
        for (DialogAction btnAction : task.getButtons()) {
            MaterialLink btn = new MaterialLink();
            btn.setWaves(WavesType.DEFAULT);
            btn.setText(btnAction.getInfo().getText());
            PropertyRegistrator.registerHandler(btn, btnAction, task.getEntityId());
            buttonContainer.add(btn);
        }
        add(buttonContainer);
    }

    private void stylize() {
        // setStyleName replaces every earlier class on the page. The title and description labels
        // get the same style.
        setStyleName("z-depth-1 settings-page");
        lblDescription.setStyleName("settings-page-description");
        lblTitle.setStyleName("settings-page-description");
        hintImage.addStyleName("hint-image");
        fabButton.addStyleName("fab-button");
    }
}
