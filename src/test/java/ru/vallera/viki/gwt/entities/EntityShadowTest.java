/*
 * Exercises a simple dialog entity and its shadow without a browser. Actions are fired by id
 * through onAction. Property values change on either side. A PropertyHandler written in the test
 * is put into Shadow's static slot to record what would be pushed to the browser copy.
 */
package ru.vallera.viki.gwt.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.eventsources.PropertyEventSource;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.properties.PropertyHandler;

/**
 * A dialog as the scenarios build it: what the browser sends back (a click, a changed value)
 * reaches the scenario, and what the scenario changes reaches the browser copy.
 */
class EntityShadowTest {

	@AfterEach
	void noHandler() {
		// Shadow holds the handler statically, so without this reset the recording handler from
		// one test would still be installed in later tests.
		Shadow.setPropertyHandler(null);
	}

	@Test
	void clickOfBrowserRunsScenarioActionOnlyWhileEnabled() {
		AtomicInteger runs = new AtomicInteger();
		DialogServerAction confirm = new DialogServerAction(new DialogActionInfo("OK"), runs::incrementAndGet);
		SimpleDialogEntity dialog = new SimpleDialogEntity(new SimpleDialogInfo()).setRightAction(confirm);
		// The id is read from the task, the browser copy, because that is what a click from the
		// page carries back.
		int actionId = dialog.getTask().getRightAction().getActionId();

		assertTrue(dialog.onAction(actionId));
		assertEquals(1, runs.get());

		// Disabling keeps the action's id known but must stop the runnable, so the counter stays
		// at 1 after the second click.
		confirm.setEnabled(false);
		dialog.onAction(actionId);
		assertEquals(1, runs.get());
		// An id that belongs to no action of this dialog makes onAction return false.
		assertFalse(dialog.onAction(actionId + 1000));
	}

	@Test
	void valuesGoBothWays() {
		VikiClientProperty<?>[] sent = new VikiClientProperty<?>[1];
		// Each server property registered while the dialog is built gets a listener that copies
		// its value to the client property and records which client property was sent.
		Shadow.setPropertyHandler(new PropertyHandler() {
			@Override
			public <P> void registerProperty(VikiProperty<P> serverProperty, VikiClientProperty<P> clientProperty) {
				serverProperty.setClientListener(v -> {
					clientProperty.setValue(v);
					sent[0] = clientProperty;
				});
			}

			@Override
			public void setEventSource(PropertyEventSource eventSource) {
			}

			@Override
			public void onEventSourceReady(Consumer<PropertyEventSource> consumer) {
			}

			@Override
			public PropertyEventSource getEventSourceSync() {
				return null;
			}
		});
		SimpleDialogEntity dialog = new SimpleDialogEntity(new SimpleDialogInfo());
		ShowSimpleDialogTask task = dialog.getTask();

		// A server-side set must pass through the listener: the task's caption takes the text and
		// sent names the caption's id.
		dialog.getCaption().set("Shift is closed");
		assertEquals("Shift is closed", task.getCaption().getValue());
		assertEquals(task.getCaption().getId(), sent[0].getId());

		// Cleared so the next step can show that a change coming from the browser is not sent back
		// through the listener.
		sent[0] = null;
		// onPropertyChange takes the browser copy's id and the new value, and must return true for
		// the check box's id.
		assertTrue(dialog.getShadow().onPropertyChange(task.getCheckBox().getId(), true));
		assertTrue(dialog.getCheckBox().get());
		assertEquals(null, sent[0]);

		// A click on the check box (the action its browser copy carries) flips it.
		assertTrue(dialog.onAction(task.getCheckBox().getActionId()));
		// The click inverts the value set just before, from true to false.
		assertFalse(dialog.getCheckBox().get());
	}
}
