/*
 * Builds a card for an EDO contact task: a status label above a raised wrapper holding the name
 * title, one requisite row per entry in the info's requisites map, and a footer of action links.
 * Each link is bound to its dialog action's enabled property and handler with the task's entity
 * id. construct must run before stylize, which reads info and restyles the labels it creates.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import java.util.List;
import java.util.Map;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.EdoContactInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.EdoContactTask;

public class VikiEdoContact extends MaterialPanel {

	private final EdoContactTask task;
	private MaterialLabel status;
	private MaterialLabel title;
	private EdoContactInfo info;

	public VikiEdoContact(EdoContactTask task) {
		this.task = task;
		construct();
		stylize();
	}

	private void construct() {
		info = task.getInfo();
		Map<String, String> requisites = info.getRequisites();
		Div wrapper = new Div("__wrapper z-depth-1");
		Div footer = new Div("__footer");
		Div footerButtons = new Div("__buttons");
		footer.add(footerButtons);
		status = new MaterialLabel(info.getStatus());
		title = new MaterialLabel(info.getName());
		footerButtons.clear();
		// With no footer actions the footer stays in the wrapper but is hidden.
		if (task.getFooterActions().isEmpty()) {
			footer.setVisible(false);
		}
		else {
			List<DialogAction> actions = task.getFooterActions();
			for (DialogAction dialogAction: actions) {
				MaterialLink action = new MaterialLink(((DialogActionInfo) dialogAction.getInfo()).getText());
				action.setWaves(WavesType.DEFAULT);
				action.addStyleName("__action");
				PropertyRegistrator.registerEnabledProperty(action, dialogAction.getEnabled());
				PropertyRegistrator.registerHandler(action, dialogAction, task.getEntityId());
				footerButtons.add(action);
			}
		}
		add(status);
		wrapper.add(title);
		// Rows appear in the map's own iteration order.
		for (Map.Entry<String, String> requisite: requisites.entrySet()) {
			wrapper.add(new VikiEdoContactRequisite(requisite.getKey(), requisite.getValue()));
		}
		wrapper.add(footer);
		add(wrapper);
	}

	private void stylize() {
		addStyleName("viki-edo-contact");
		// A failed contact gets an extra "failed" class on the whole card.
		if (info.isFailed()) {
			addStyleName("failed");
		}
		// setStyleName replaces every class the label had before with this one.
		status.setStyleName("__status");
		title.setStyleName("__title");
	}
}
