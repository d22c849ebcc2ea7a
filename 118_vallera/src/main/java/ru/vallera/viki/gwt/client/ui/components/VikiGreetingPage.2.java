package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.resources.client.ImageResource;

import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingPageInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.first_start.GreetingPageTask;

/**
 * Приветственная страница мастера первого запуска с информационным текстом и изображением.
 */
public class VikiGreetingPage extends MaterialPanel {
	private final GreetingPageTask task;
	
	private final MaterialLabel title;
	private final MaterialLabel description;
	private final MaterialLabel information;
	private final MaterialLabel email;
	private final MaterialImage image;
	
	/**
	 * The greeting style's image name serves both as the image resource key and as a style class
	 * on this panel.
	 */
	public VikiGreetingPage(GreetingPageTask task) {
		super("first-start-wizard-wrapper");
		this.task = task;
		
		GreetingPageInfo info = task.getInfo();
		title = new MaterialLabel(info.getTitle());
		description = new MaterialLabel(info.getDescription());
		information = new MaterialLabel(info.getInformation());
		email = new MaterialLabel(info.getEmail());
		String imageName = info.getGreetingStyle().getImage();
		image = new MaterialImage();
		ImageResource resource = VikiResources.INSTANCE.getResource(imageName);
		image.setResource(resource);
		
		add(title);
		add(description);
		add(information);
		add(email);
		add(image);
		
		createButtons();
		stylize();
	}
	
	private void createButtons() {
		Div buttonsContainer = new Div("buttons-container");
		// Decline is added before confirm, so it comes first in the container. A null action
		// produces no button.
		addButton(task.getDeclineAction(), buttonsContainer);
		addButton(task.getConfirmAction(), buttonsContainer);
		add(buttonsContainer);
	}
	
	private void addButton(DialogAction action, Div buttonsContainer) {
		if (action != null) {
			VikiButton btn = VikiButton.build(action);
			registerProperty(btn, action);
			buttonsContainer.add(btn);
		}
	}
	
	private void registerProperty(VikiButton operationButton, DialogAction action) {
		PropertyRegistrator.registerEnabledProperty(operationButton, action.getEnabled());
		// The handler is bound to the task's entity id, so button presses are routed to that task.
		PropertyRegistrator.registerHandler(operationButton, (BaseAction) action, task.getEntityId());
	}
	
	private void stylize() {
		// Adding the image name as a class lets styling vary with the greeting style.
		addStyleName(task.getInfo().getGreetingStyle().getImage());
		title.setStyleName("first-start-wizard-title");
		// Each primary setStyleName must come before its "hidden" toggle, because it replaces all
		// classes. Null or empty text hides that label.
		title.setStyleName("hidden", GwtUtils.isEmpty(title.getText()));
		
		description.setStyleName("first-start-wizard-description");
		description.setStyleName("hidden", GwtUtils.isEmpty(description.getText()));
		
		information.setStyleName("first-start-wizard-information");
		information.setStyleName("hidden", GwtUtils.isEmpty(information.getText()));
		
		email.setStyleName("first-start-wizard-email");
		email.setStyleName("hidden", GwtUtils.isEmpty(email.getText()));
		
		image.setStyleName("first-start-wizard-image");
	}
}
