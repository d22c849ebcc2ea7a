/*
 * Common base for card-dialog input items. It holds observable properties: read-only, invalid,
 * visible, scroll trigger, and display, forbidden and description text. It also holds a main
 * action and a hide action. createClientInstance binds all of them to a client reflex through the
 * shadow. Subclasses supply the reflex, the result value, their own instance for fluent setters,
 * and the string to validate. validate() runs the validator on that string and stores the outcome
 * in the invalid property. Subclasses report value changes through notifyAboutChanges.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.card.CardBaseTemplateReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public abstract class CardBaseTemplate<T extends CardBaseTemplateReflex, R, I extends CardBaseTemplate<T, R, I>> implements
	CardItem<T>, ReadOnlyItem<I>, ValidationItem<I> {
	protected final DialogServerAction action;
	protected final DialogServerAction hideAction;
	private final VikiBooleanProperty readOnly = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty invalid = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);
	/**
	 * Its value carries no meaning. scrollTo() flips it and the change itself is the signal.
	 */
	private final VikiBooleanProperty scrollTo = VikiBooleanProperty.of(true);
	private final VikiStringProperty displayString = VikiStringProperty.of("");
	private final VikiStringProperty forbiddenString = VikiStringProperty.of("");
	private final VikiStringProperty descriptionString = VikiStringProperty.of("");
	private Consumer<R> onChangeListener;
	private Function<String, String> displayMapper;
	private String placeHolder;
	/**
	 * The validator is linked to the forbiddenString property, which is registered with the
	 * client.
	 */
	private final InputValidator validator = InputValidator.of().setForbiddenTextProperty(forbiddenString);
	private boolean forceValidation;

	protected abstract T createReflex(Shadow shadow);

	protected abstract R getResult();

	protected abstract I getThis();

	protected abstract String getStringForValidate();

	CardBaseTemplate(String placeHolder) {
		this.placeHolder = placeHolder;
		// Both actions start with no-op handlers. setOnAction replaces only the main action's
		// handler.
		this.action = new DialogServerAction(null, () -> {
		}, false);
		this.hideAction = new DialogServerAction(null, () -> {
		}, false);
	}

	@Override
	public boolean isForceValidation() {
		return forceValidation;
	}

	@Override
	public I setForceValidation(boolean forceValidation) {
		this.forceValidation = forceValidation;
		return getThis();
	}

	/**
	 * Unlike the other setters, this returns the base type, not I.
	 */
	public CardBaseTemplate<T, R, I> setOnAction(Runnable action) {
		this.action.setOnAction(action);
		return this;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly.get();
	}

	@Override
	public I setReadOnly(boolean value) {
		this.readOnly.set(value);
		return getThis();
	}

	@Override
	public T createClientInstance(Shadow shadow) {
		T reflex = createReflex(shadow);
		// The placeholder is copied as a plain value when the instance is created. A later
		// required() call does not change a reflex that already exists.
		reflex.setPlaceHolder(placeHolder);
		reflex.setAction(shadow.registerAction(action));
		reflex.setHideAction(shadow.registerAction(hideAction));
		reflex.setReadOnly(shadow.registerClientProperty(readOnly));
		reflex.setVisible(shadow.registerClientProperty(visible));
		reflex.setDisplayString(shadow.registerClientProperty(displayString));
		reflex.setForbiddenString(shadow.registerClientProperty(forbiddenString));
		reflex.setDescriptionString(shadow.registerClientProperty(descriptionString));
		reflex.setScrollTo(shadow.registerClientProperty(scrollTo));
		reflex.setInvalid(shadow.registerClientProperty(invalid));
		return reflex;
	}

	@Override
	public I setVisible(boolean visible) {
		this.visible.set(visible);
		return getThis();
	}

	@Override
	public boolean isVisible() {
		return visible.get();
	}

	@Override
	public VikiBooleanProperty getVisibleProperty() {
		return visible;
	}

	@Override
	public InputValidator getValidator() {
		return validator;
	}

	@Override
	public I required() {
		return required(null);
	}

	@Override
	public I required(String forbiddenString) {
		// Each call appends another " *" and adds another non-blank rule. Calling it twice gives a
		// placeholder ending in " * *".
		placeHolder = placeHolder + " *";
		this.validator.and(StringUtils::isNotBlank, forbiddenString);
		return getThis();
	}

	@Override
	public boolean validate() {
		boolean result = validator.validate(getStringForValidate());
		// invalid is set to the negated result, so a passing check also clears an earlier error
		// mark.
		setInvalid(!result);
		return result;
	}

	@Override
	public void scrollTo() {
		scrollTo.set(!scrollTo.get());
	}

	public I setOnChangeValue(Consumer<R> onChangeListener) {
		this.onChangeListener = onChangeListener;
		return getThis();
	}

	public void setDisplayMapper(Function<String, String> mapper) {
		this.displayMapper = mapper;
	}

	public void setInvalid(boolean value) {
		invalid.set(value);
	}

	public void setDisplayString(String value) {
		// The mapper, if set, is applied when the value is stored, so getDisplayString returns the
		// mapped text.
		this.displayString.set(displayMapper != null ? displayMapper.apply(value) : value);
	}

	void notifyAboutChanges(R result) {
		// Without a listener, changes are dropped silently.
		if (onChangeListener != null) {
			onChangeListener.accept(result);
		}
	}

	String getDisplayString() {
		return displayString.get();
	}

	public I setDescription(String value) {
		descriptionString.set(value);
		return getThis();
	}

	public String getDescription() {
		return descriptionString.get();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CardBase{");
		sb.append("action=").append(action);
		sb.append(", readOnly=").append(readOnly);
		sb.append(", invalid=").append(invalid);
		sb.append(", visible=").append(visible);
		sb.append(", displayString=").append(displayString);
		sb.append(", forbiddenString=").append(forbiddenString);
		sb.append(", descriptionString=").append(descriptionString);
		sb.append(", placeHolder='").append(placeHolder).append('\'');
		sb.append(", forceValidation=").append(forceValidation);
		sb.append('}');
		return sb.toString();
	}
}
