/*
 * Builds the shared card widget from a card reflex object: a caption, a body holding the display
 * text, and description and forbidden-text labels. The constructor runs fixed phases (build,
 * style, bind properties, bind the action to scroll events, subclass handlers), and each phase
 * calls a protected hook that subclasses fill in. Property callbacks store state in empty, invalid
 * and readOnly and all end in baseRefresh. A click fires a VikiScrollEvent until
 * activateScrollBehavior removes that handler.
 */
package ru.vallera.viki.gwt.client.ui.card;

import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardBaseTemplateReflex;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.HasVikiScrollHandlers;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollHandler;

/**
 * Базовый виджет для всех карт.
 *
 */
abstract class VikiCardBaseTemplate<T extends CardBaseTemplateReflex> extends VikiPanel implements IsVikiScrollWidget {

    /**
     * Kept so activateScrollBehavior can detach the click handler added in the constructor.
     */
    private final HandlerRegistration registrator;

    protected T cardReflex;
    protected int entityId;
    private MaterialLabel displayLabel;
    private MaterialLabel captionLabel;
    MaterialLabel descriptionLabel;
    MaterialLabel forbiddenLabel;
    MaterialPanel body;

    String displayString;

    protected boolean empty;
    boolean invalid;
    boolean readOnly;

    /**
     * Subclass hooks run inside this constructor, before subclass field initializers, so a field a
     * subclass assigns in a hook must have no initializer, or the initializer would overwrite it.
     */
    VikiCardBaseTemplate(T cardReflex, int entityId) {
        this.cardReflex = cardReflex;
        this.entityId = entityId;

        // Order matters: styling and every property callback use the labels and body created in
        // baseConstruct.
        baseConstruct();
        baseStylize();
        baseRegisterProperties();
        PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, (BaseAction) cardReflex.getAction(), entityId);
        registerHandlers();
        // A click suppresses the browser default and is re-fired as a VikiScrollEvent, which
        // reaches handlers added through addVikiScrollHandler.
        registrator = addClickHandler(event -> {
            event.preventDefault();
            fireEvent(new VikiScrollEvent());
        });
    }

    void baseConstruct() {
        displayLabel = new MaterialLabel();
        captionLabel = new MaterialLabel(cardReflex.getPlaceHolder());

        descriptionLabel = new MaterialLabel();
        forbiddenLabel = new MaterialLabel();
        body = new MaterialPanel();

        // displayLabel goes into body first, so whatever construct adds comes after the text; the
        // caption sits above body, and the description and forbidden labels sit below it.
        body.add(displayLabel);
        construct(body);
        add(captionLabel);
        add(body);
        add(descriptionLabel);
        add(forbiddenLabel);
    }

    void baseStylize() {
        setInitialClasses("viki-card-item", getCardStyleName());
        // On each new value, every class except viki-card-item and the card's own style is removed
        // first. A null or empty value adds nothing.
        PropertyRegistrator.registerProperty(cardReflex.getAdditionalStyle(), property -> {
            String style = property;
            // Example: with classes viki-card-item viki-card-dropdown red and the new value blue,
            // red is removed and blue is added.
            for (String s : getStyleName().split(" ")) {
                if (!s.equals("viki-card-item")
                        && !s.equals(getCardStyleName())) {
                    removeStyleName(s);
                }
            }
            if (GwtUtils.isNotEmpty(style)) {
                addStyleName(style);
            }
        });
        displayLabel.addStyleName("__text");
        captionLabel.addStyleName("__caption");
        descriptionLabel.addStyleName("__description");
        forbiddenLabel.addStyleName("__forbidden");
        body.addStyleName("__body");
        stylize();
    }

    void baseRegisterProperties() {
        PropertyRegistrator.registerProperty(cardReflex.getDisplayString(), property -> {
            String value = property;
            // Null or empty text marks the card empty, and refreshDisplayString then shows the
            // placeholder instead.
            empty = GwtUtils.isEmpty(value);
            displayString = value;
            baseRefresh();
        });
        PropertyRegistrator.registerProperty(cardReflex.getReadOnly(), property -> {
            Boolean value = property;
            readOnly = value;
            setEnabled(!readOnly);
            baseRefresh();
        });
        PropertyRegistrator.registerProperty(cardReflex.getInvalid(), property -> {
            Boolean value = property;
            invalid = value;
            baseRefresh();
        });
        PropertyRegistrator.registerProperty(cardReflex.getScrollTo(), property -> {
            scrollTo();
        });
        PropertyRegistrator.registerVisibleProperty(this, cardReflex.getVisible());
        PropertyRegistrator.registerTextProperty(forbiddenLabel, cardReflex.getForbiddenString());
        PropertyRegistrator.registerTextProperty(descriptionLabel, cardReflex.getDescriptionString());
        registerProperties();
    }

    /**
     * Every property callback ends here, so any change redraws the modifiers, the text and the
     * subclass part together.
     */
    void baseRefresh() {
        refreshStyle();
        refreshDisplayString();
        refresh();
    }

    void refreshDisplayString() {
        String value;
        if (empty) {
            value = cardReflex.getPlaceHolder();
        } else {
            // Non-empty text is passed to GwtUtils.getFirstLines with a newline separator and a
            // limit of 4.
            value = GwtUtils.getFirstLines(displayString, "\n", 4);
        }
        displayLabel.setText(value);
    }

    private void refreshStyle() {
        // setStyleName with a boolean adds the modifier class when the flag is true and removes it
        // when false.
        setStyleName("-empty", empty);
        setStyleName("-invalid", invalid);
        setStyleName("-readonly", readOnly);
    }

    public void scrollTo() {
        body.getElement().scrollIntoView();
    }

    protected void registerHandlers() {
    }

    protected abstract String getCardStyleName();

    protected void refresh() {
    }

    protected void registerProperties() {
    }

    protected void stylize() {
    }

    protected void construct(MaterialPanel body) {
    }

    @Override
    public void activateScrollBehavior() {
        // After this, clicks on the card no longer fire VikiScrollEvent.
        this.registrator.removeHandler();
    }

    @Override
    public HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler) {
        // Registered as a DOM handler, so it receives the VikiScrollEvent that the constructor's
        // click handler fires on this widget.
        return addDomHandler(handler, VikiScrollEvent.TYPE);
    }
}
