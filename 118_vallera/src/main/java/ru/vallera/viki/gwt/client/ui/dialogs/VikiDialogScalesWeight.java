/*
 * Extends the price-dialog base with scales-specific parts. construct() adds a left header column
 * with a zero indicator and a "NET" tare indicator. createBody() builds the optional zero and tare
 * buttons, a scales image with a hint, and the inherited footer. registerProperties() binds
 * confirm and switch enablement, the image key, the hint, the total price, the input text and the
 * indicator visibility to task properties, then attaches click handlers. The zero and tare buttons
 * exist only when the task supplies those actions, and the same null checks guard their handlers.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogWithPrice;
import ru.vallera.viki.gwt.core.client.dto.ScalesDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowScalesWeightDialogTask;

/**
 * This component represents dialog for weight input.
 */
public class VikiDialogScalesWeight extends VikiDialogWithPrice<ShowScalesWeightDialogTask, ScalesDialogInfo> {

    private MaterialImage image;
    private Label hint;
    private MaterialButton zeroButton;
    private MaterialButton tareButton;
    private Div zeroElement;
    private Div tareElement;
    private Div leftColumn;
    private MaterialLabel zeroContent;
    private MaterialLabel tareContent;
    private MaterialImage zeroImage;

    /**
     * Constructs VikiDialogScalesWeight
     * @param task the task to execute considering GWT processing model
     */
    public VikiDialogScalesWeight(ShowScalesWeightDialogTask task) {
        super(task);
    }

    @Override
    protected void construct() {
        // leftColumn is appended to the inherited header only after super.construct() has run.
        super.construct();

        leftColumn = new Div();
        zeroElement = new Div();
        zeroContent = new MaterialLabel();
        // The zero indicator shows a small zero image and the tare indicator shows "NET". Their
        // visibility is driven by the zero and tare properties in registerProperties.
        zeroContent.add(new MaterialImage(VikiResources.INSTANCE.zero_little()));
        zeroElement.add(zeroContent);

        tareElement = new Div();
        tareContent = new MaterialLabel("NET");
        tareElement.add(tareContent);

        leftColumn.add(zeroElement);
        leftColumn.add(tareElement);

        // Add zero and tare
        header.add(leftColumn);
    }

    @Override
    protected Div createBody() {
        Div imageWrapper = new Div("image-wrapper");
        Div bodyWrapper = new Div("body-wrapper");
        Div buttonWrapper = new Div("scales-button-wrapper");

        image = new MaterialImage();
        image.setResource(VikiResources.INSTANCE.scales_empty());

        hint = new Label();
        // The zero button is created only when the task has a zero action. Its image follows its
        // enabled state and swaps to the disabled variant when the action is disabled.
        if (task.getZeroAction() != null) {
            zeroButton = VikiButton.build(task.getZeroAction());
            zeroImage = new MaterialImage(VikiResources.INSTANCE.zero());
            zeroButton.add(zeroImage);
            zeroButton.addStyleName("scales-button-zero");
            // The value is cast to Boolean and unboxed both for setEnabled and for the image
            // choice.
            PropertyRegistrator.registerProperty(task.getZeroAction().getEnabled(), value -> {
                Boolean enabled = (Boolean) value;
                zeroButton.setEnabled(enabled);
                zeroImage.setResource(enabled ? VikiResources.INSTANCE.zero() : VikiResources.INSTANCE.zero_disabled());
            });
            buttonWrapper.add(zeroButton);
        }
        // The tare button is created only when a tare action exists, which keeps tareButton null
        // otherwise.
        if (task.getTareAction() != null) {
            tareButton = VikiButton.build(task.getTareAction());
            buttonWrapper.add(tareButton);
            tareButton.addStyleName("scales-button-tare");
        }

        bodyWrapper.add(buttonWrapper);

        imageWrapper.add(image);
        imageWrapper.add(hint);
        bodyWrapper.add(imageWrapper);

        // The inherited footer goes last in the body, after the buttons and the image.
        bodyWrapper.add(footer);
        return bodyWrapper;
    }

    @Override
    protected void stylize() {
        super.stylize();
        addStyleName("input-weight");
        leftColumn.addStyleName("scales-interactive-left-column");
        zeroElement.addStyleName("left-column-zero-element");
        tareElement.addStyleName("left-column-tare-element");

        image.addStyleName("image");
        hint.addStyleName("image-hint");
        header.addStyleName("scales-dialog-header");
    }

    @Override
    protected void registerProperties(ShowScalesWeightDialogTask task) {
        PropertyRegistrator.registerProperty(task.getConfirmAction().getEnabled(), value -> {
            Boolean enabled = (Boolean) value;
            operationButton.setEnabled(enabled);
        });

        // Switch bindings are made only when the base created a switch button.
        if (switchButton != null) {
            PropertyRegistrator.registerProperty(task.getSwitchAction().getEnabled(), value -> {
                Boolean enabled = (Boolean) value;
                switchButton.setEnabled(enabled);
            });
            addHandler(switchButton, task.getSwitchAction());
        }

        // Maps an image key to a resource. "scales_empty" and "scales_error" have their own
        // images, and any other key shows the normal scales image.
        PropertyRegistrator.registerProperty(task.getImage(), value -> {
            String img = (String) value;
            switch (img) {
                case "scales_empty":
                    image.setResource(VikiResources.INSTANCE.scales_empty());
                    break;
                case "scales_error":
                    image.setResource(VikiResources.INSTANCE.scales_error());
                    break;
                default:
                    image.setResource(VikiResources.INSTANCE.scales());
                    break;
            }
        });
        PropertyRegistrator.registerTextProperty(hint, task.getHint());

        // The total price arrives as a Long and is passed to the base's
        // refreshPriceAndDescription.
        PropertyRegistrator.registerProperty(task.getTotalPrice(), price -> refreshPriceAndDescription((Long) price));

        PropertyRegistrator.registerProperty(task.getInput(), value -> {
            String text = (String) value;
            lblValue.setText(text);
        });
        addHandler(operationButton, task.getConfirmAction());

        // The tare and zero indicators appear or hide according to the task's tare and zero
        // properties.
        PropertyRegistrator.registerVisibleProperty(tareContent, task.getTare());
        PropertyRegistrator.registerVisibleProperty(zeroContent, task.getZero());

        // Same null checks as in createBody, because zeroButton and tareButton stay null when
        // their action is absent.
        if (task.getZeroAction() != null) {
            addHandler(zeroButton, task.getZeroAction());
        }
        if (task.getTareAction() != null) {
            addHandler(tareButton, task.getTareAction());
        }
    }

}
