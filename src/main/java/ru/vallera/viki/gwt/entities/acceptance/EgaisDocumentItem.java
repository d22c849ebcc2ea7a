/*
 * Entry of the document list that opens its document when clicked; its runnable is set through
 * setAction. The client copy takes title, description and failed as they are at creation, while
 * icon and selected are registered with the shadow as live properties.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentAction;
import ru.vallera.viki.gwt.entities.AbstractServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * One document in the list of documents; its action opens it.
 */
public class EgaisDocumentItem extends AbstractServerAction<Info, EgaisDocumentAction> {

	private final String identity;
	private final VikiStringProperty title;
	private final VikiStringProperty description;
	private final VikiStringProperty icon = VikiStringProperty.empty();
	/**
	 * Being boolean, its registration also gives the browser an action that flips it.
	 */
	private final VikiBooleanProperty selected = VikiBooleanProperty.of(false);
	private boolean failed;

	public EgaisDocumentItem(String identity, String title, String description) {
		super(new Info(), null, false);
		this.identity = identity;
		this.title = VikiStringProperty.of(title);
		this.description = VikiStringProperty.of(description);
	}

	@Override
	public EgaisDocumentAction createClientAction(Shadow shadow) {
		// Each call registers icon and selected again, under new ids.
		return new EgaisDocumentAction()
				.setTitle(title.get())
				.setDescription(description.get())
				.setIcon(shadow.registerClientProperty(icon))
				.setSelected(shadow.registerClientProperty(selected))
				.setFailed(failed);
	}

	public String getIdentity() {
		return identity;
	}

	public EgaisDocumentItem setAction(Runnable action) {
		setOnAction(action);
		return this;
	}

	public EgaisDocumentItem setIcon(String icon) {
		this.icon.set(icon);
		return this;
	}

	/**
	 * Takes effect in the browser only for client copies made after this call.
	 */
	public EgaisDocumentItem setFailed(boolean failed) {
		this.failed = failed;
		return this;
	}

	public boolean isFailed() {
		return failed;
	}

	public void select(boolean select) {
		selected.set(select);
	}
}
