/*
 * Shows a dialog for a running task: a blue spinner, a text label bound to the task's text, and a
 * progress bar that is hidden at first. When the task carries a confirm action with text, a footer
 * button is added and wired to that action. Its enabled state and the footer's visibility follow
 * the action's properties. A percent property decides whether the spinner or the progress bar is
 * shown, swapping them on every change.
 */
package ru.vallera.viki.gwt.client.ui;

import gwt.material.design.client.constants.LoaderSize;
import gwt.material.design.client.constants.ProgressType;
import gwt.material.design.client.constants.SpinnerColor;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPreLoader;
import gwt.material.design.client.ui.MaterialProgress;
import gwt.material.design.client.ui.MaterialSpinner;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowSpinnerTask;

public class VikiSpinner extends VikiDialogAbstract<ShowSpinnerTask, TextInfo> {

    public VikiSpinner(ShowSpinnerTask task) {
        super(task);
    }

    @Override
    protected void stylize() {
        addStyleName("viki-spinner z-depth-2");
    }

    @Override
    protected void construct() {
        MaterialSpinner spinner = new MaterialSpinner();
        spinner.setColor(SpinnerColor.BLUE_ONLY);

        MaterialPreLoader preloader = new MaterialPreLoader();
        preloader.add(spinner);
        preloader.setSize(LoaderSize.MEDIUM);

        // The label starts with the text from the task info and is then registered against the
        // task's text property.
        MaterialLabel text = new MaterialLabel(task.getInfo().getText());
        PropertyRegistrator.registerTextProperty(text, task.getText());

        // Determinate mode, so the bar shows an exact fill taken from the percent value.
        MaterialProgress progressBar = new MaterialProgress(ProgressType.DETERMINATE);
        progressBar.addStyleName("progress-bar");
        progressBar.setVisible(false);
        add(preloader);
        add(text);
        add(progressBar);

        Div footer = new Div("viki-dialog-input-footer");
        DialogAction confirmAction = task.getConfirmAction();

        // The footer is added to the dialog only when the action exists with displayable text;
        // otherwise the dialog has no button at all.
        if (isActionExists(confirmAction)) {
            MaterialLink interruptButton = new MaterialLink();
            interruptButton.addStyleName("viki-dialog-input-button");
            interruptButton.setText(((DialogActionInfo) confirmAction.getInfo()).getText());
            footer.add(interruptButton);
            addHandler(interruptButton, confirmAction);
            PropertyRegistrator.registerEnabledProperty(interruptButton, confirmAction.getEnabled());
            // The action's visible property drives two things together: the footer's visibility
            // and the "-with-hide" style on the dialog, which is added when the value is true and
            // removed when it is false.
            PropertyRegistrator.registerProperty(confirmAction.getVisible(), arg -> {
                boolean visible = (Boolean) arg;
                footer.setVisible(visible);
                setStyleName("-with-hide", visible);
            });
            add(footer);
        }
        // a percent above -1 switches from the spinner to the progress bar
        PropertyRegistrator.registerProperty(task.getPercent(), arg -> {
            Double percent = (Double) arg;
            // Null or any value at or below -1 falls back to the spinner. For example, 42.0 shows
            // the bar filled to 42 and hides the preloader, while -1.0 hides the bar and shows the
            // spinner again.
            if (percent != null && percent > -1d) {
                progressBar.setPercent(percent);
                progressBar.setVisible(true);
                preloader.setVisible(false);
                addStyleName("-progress");
            } else {
                progressBar.setVisible(false);
                preloader.setVisible(true);
                removeStyleName("-progress");
            }
        });
    }

    /**
     * The checks run left to right, so the cast only happens once info is known to be non-null.
     * The info must be a DialogActionInfo, or the cast fails.
     */
    private boolean isActionExists(DialogAction action) {
        return action != null && action.getInfo() != null
                && ((DialogActionInfo) action.getInfo()).getText() != null;
    }

    /**
     * Left empty; every binding this dialog needs is registered inside construct.
     */
    @Override
    protected void registerProperties(ShowSpinnerTask task) {}
}
