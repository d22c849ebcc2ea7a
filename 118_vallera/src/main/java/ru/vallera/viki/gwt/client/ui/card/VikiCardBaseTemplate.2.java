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

/*
 * Base class for card widgets implements some methods mainly for body widget
 */
abstract class VikiCardBaseTemplate<T extends CardBaseTemplateReflex> extends VikiPanel implements IsVikiScrollWidget {

	// fields requires explicit initialization
	private final HandlerRegistration registrator;

	protected T cardReflex;
	protected int entityId;

	private MaterialLabel displayLabel;
	private MaterialLabel captionLabel;
	MaterialLabel descriptionLabel;
	MaterialLabel forbiddenLabel;
	MaterialPanel body;
	String displayString;

	protected boolean empty = false;
	boolean invalid = false;
	boolean readOnly = false;

	/**
	 * Runs inside subclass constructors before their field initializers, so subclass fields
	 * assigned in the hooks (construct, stylize, registerHandlers) must not have initializers or
	 * they will be reset afterwards.
	 */
	VikiCardBaseTemplate(T cardReflex, int entityId) {
		this.cardReflex = cardReflex;
		this.entityId = entityId;
		// Order matters: labels and body must exist before styling, and property callbacks call
		// baseRefresh, which writes to displayLabel.
		baseConstruct();

		baseStylize();

		baseRegisterProperties();
		PropertyRegistrator.registerHandler((HasVikiScrollHandlers) this, (BaseAction) cardReflex.getAction(), entityId);
		registerHandlers();
		// Until activateScrollBehavior removes it, every click fires a VikiScrollEvent on this
		// card instead of the default click action.
		registrator = addClickHandler(event -> {
			event.preventDefault();
			fireEvent(new VikiScrollEvent());
		});
	}

	/**
	 * Construct card with captionLabel, body (displayLabel and specific part), descriptionLabel and forbiddenLabel
	 */
	void baseConstruct() {
		displayLabel = new MaterialLabel();
		captionLabel = new MaterialLabel(cardReflex.getPlaceHolder());
		descriptionLabel = new MaterialLabel();
		forbiddenLabel = new MaterialLabel();
		body = new MaterialPanel();
		body.add(displayLabel);
		construct(body);

		add(captionLabel);
		add(body);
		add(descriptionLabel);
		add(forbiddenLabel);
	}

	/**
	 * Construct card styles, all classes to structured elements
	 */
	void baseStylize() {
		// set base and card specific style classes
		setInitialClasses("viki-card-item", getCardStyleName());

		// register in base class *only* property that sets additional style, it holds custom style for component
		PropertyRegistrator.registerProperty(cardReflex.getAdditionalStyle(), (String additionalStyle) -> {
			// Drops every class except the two base ones, so a new additional style replaces the
			// previous one. State classes are dropped as well until the next baseRefresh.
			String[] curStyleArray = getStyleName().split(" ");
			for (String curStyle : curStyleArray) {
				if (!curStyle.equals("viki-card-item") && !curStyle.equals(getCardStyleName())) {
					removeStyleName(curStyle);
				}
			}

			if (GwtUtils.isNotEmpty(additionalStyle)) {
				addStyleName(additionalStyle);
			}
		});

		// add style to base componnets
		displayLabel.addStyleName("__text");
		captionLabel.addStyleName("__caption");
		descriptionLabel.addStyleName("__description");
		forbiddenLabel.addStyleName("__forbidden");
		body.addStyleName("__body");

		// add specific implementation
		stylize();
	}

	/**
	 * Register *only* base important properties for all cards editor types
	 */
	void baseRegisterProperties() {
		PropertyRegistrator.registerProperty(cardReflex.getDisplayString(), (String dispString) -> {
			// An empty or null display string makes the card show its placeholder and get the
			// "-empty" class.
			empty = GwtUtils.isEmpty(dispString);
			displayString = dispString;
			baseRefresh();
		});
		
		PropertyRegistrator.registerProperty(cardReflex.getReadOnly(), (Boolean readOnlyValue) -> {
			readOnly = readOnlyValue;
			// Read-only disables the whole card, not only the body.
			setEnabled(!readOnly);
			baseRefresh();
		});

		PropertyRegistrator.registerProperty(cardReflex.getInvalid(), (Boolean invalidValue) -> {
			invalid = invalidValue;
			baseRefresh();
		});
		
		// The value itself is ignored; each update scrolls the body into view.
		PropertyRegistrator.registerProperty(cardReflex.getScrollTo(), (Boolean some) -> scrollTo());

		PropertyRegistrator.registerVisibleProperty(this, cardReflex.getVisible());
		PropertyRegistrator.registerTextProperty(forbiddenLabel, cardReflex.getForbiddenString());
		PropertyRegistrator.registerTextProperty(descriptionLabel, cardReflex.getDescriptionString());

		registerProperties();
	}

	/**
	 * Refresh card view
	 */
	void baseRefresh() {
		refreshStyle();
		refreshDisplayString();
		refresh();
	}

	/**
	 * Refresh edit body view
	 */
	void refreshDisplayString() {
		String labelString = null;
		if (empty) {
			labelString = cardReflex.getPlaceHolder();
		} else {
			// Non-empty text goes through getFirstLines with "\n" and 4 before display; the
			// placeholder is used as is.
			labelString = GwtUtils.getFirstLines(displayString, "\n", 4);
		}
		displayLabel.setText(labelString);
	}

	/**
	 * Toggle state classes of the card: empty, invalid and read-only
	 */
	private void refreshStyle() {
		// Each class is added when its flag is true and removed otherwise, so repeated refreshes
		// leave the classes consistent.
		setStyleName("-empty", empty);
		setStyleName("-invalid", invalid);
		setStyleName("-readonly", readOnly);
	}
	
	public void scrollTo(){
		body.getElement().scrollIntoView();
	}

	/**
	 * for subclasses
	 */
	protected void registerHandlers() {
	};

	/**
	 * for subclasses
	 */
	protected abstract String getCardStyleName();

	/**
	 * for subclasses
	 */
	protected void refresh() {
	}

	/**
	 * for subclasses
	 */
	protected void registerProperties() {
	}

	/**
	 * for subclasses
	 */
	protected void stylize() {
	}
	
	/**
	 * for subclasses
	 */
	protected void construct(MaterialPanel body) {
	}

	@Override
	public void activateScrollBehavior() {
		// After this call, clicks no longer produce VikiScrollEvent from this card.
		registrator.removeHandler();
	}

	@Override
	public HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler) {
		// Registered as a DOM handler, so it receives the event fired from the click handler in
		// the constructor.
		return addDomHandler(handler, VikiScrollEvent.TYPE);
	}
}
