/*
 * A first start wizard page built from a greeting style and optional texts, with confirm and
 * decline buttons. The shorter constructors chain down to the five-argument one, passing null for
 * the texts not given, and that one fills the info. The two actions are set with chained setters
 * and registered with the shadow once, when the task is first built.
 */
package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingPageInfo;
import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingStyle;
import ru.vallera.viki.gwt.core.client.tasks.first_start.GreetingPageTask;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Page of the first start wizard: a picture of its kind, texts, and confirm and decline buttons.
 */
public class GreetingPageEntity extends Entity<GreetingPageTask, BaseShadow, GreetingPageInfo> {

	/**
	 * Both actions are read by generateTask only when getTask first builds the task, so they must
	 * be set before the page is shown.
	 */
	private DialogServerAction confirmAction;
	private DialogServerAction declineAction;

	/**
	 * Style only, so the title and description are null.
	 */
	public GreetingPageEntity(GreetingStyle style) {
		this(style, null, null);
	}

	/**
	 * The information and email are null here.
	 */
	public GreetingPageEntity(GreetingStyle style, String title, String description) {
		this(style, title, description, null, null);
	}

	public GreetingPageEntity(GreetingStyle style, String title, String description, String information, String email) {
		super(new GreetingPageInfo().setGreetingStyle(style).setTitle(title).setDescription(description)
				.setInformation(information).setEmail(email));
	}

	@Override
	protected GreetingPageTask generateTask(BaseShadow shadow) {
		// Confirm is registered before decline. Both go through the same shadow, which routes the
		// browser's clicks back to them.
		return new GreetingPageTask()
				.setConfirmAction(shadow.registerAction(confirmAction))
				.setDeclineAction(shadow.registerAction(declineAction));
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public GreetingPageEntity setConfirmAction(DialogServerAction confirmAction) {
		this.confirmAction = confirmAction;
		return this;
	}

	public GreetingPageEntity setDeclineAction(DialogServerAction declineAction) {
		this.declineAction = declineAction;
		return this;
	}
}
