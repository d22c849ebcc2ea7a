/*
 * Renders a card as a bordered text box whose label is the placeholder, in place of the caption
 * and display label. It replaces the base build, style and text-refresh phases, so the base text
 * and style logic never touches the labels this class does not create.
 */
package ru.vallera.viki.gwt.client.ui.card;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.MaterialTextBox;

import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardBorderInputReflex;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

/**
 * Widget для рисования карт с вводом строки.
 */
public class VikiCardBorderInput extends VikiCardInputBase<CardBorderInputReflex> {

    private MaterialTextBox input;

    public VikiCardBorderInput(CardBorderInputReflex cardAction, int entityId) {
        super(cardAction, entityId);
    }

    @Override
    void baseConstruct() {
        // displayLabel and captionLabel stay null here, which is why baseStylize and
        // refreshDisplayString are overridden too.
        descriptionLabel = new MaterialLabel();
        forbiddenLabel = new MaterialLabel();

        input = new MaterialTextBox();
        input.setLabel(cardReflex.getPlaceHolder());

        body = new MaterialPanel();
        body.add(input);

        construct(body);
        add(body);
        add(forbiddenLabel);
    }

    @Override
    void baseRegisterProperties() {
        super.baseRegisterProperties();
        PropertyRegistrator.registerProperty(cardReflex.getDisplayString(), property -> {
            String value = property;
            empty = GwtUtils.isEmpty(value);
            displayString = value;
            baseRefresh();
        });
    }

    @Override
    void refreshDisplayString() {
        // The text box shows the trimmed text even when it is empty; no placeholder swap is
        // needed, because the placeholder is the box's label.
        input.setValue(GwtUtils.getFirstLines(displayString, "\n", 4));
    }

    @Override
    void baseStylize() {
        // Only the base classes and the label part classes are applied; the additional-style
        // property is not registered for this card.
        setInitialClasses("viki-card-item", getCardStyleName());
        forbiddenLabel.addStyleName("__forbidden");
        descriptionLabel.addStyleName("__description");
        stylize();
    }

    @Override
    protected String getCardStyleName() {
        return "viki-card-border-input";
    }
}
