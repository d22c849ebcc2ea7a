/*
 * Builds one banner widget from a ShiftBannerInfo and a click callback. The constructor binds the
 * template, then fills the widgets: the title comes from the banner type, the description and
 * additional text are set as HTML, and the button texts, visibility and colours are chosen. It
 * then picks an image and adds style names. The image is a bundled resource chosen by type or, for
 * MODIFIED_BANNER, the info's own image content. Both buttons run the same Runnable given at
 * construction.
 */
package ru.vallera.viki.gwt.client.ui.banner;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DirectionalTextHelper;

import gwt.material.design.client.constants.Display;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.core.client.dto.BannerType;
import ru.vallera.viki.gwt.core.client.dto.ShiftBannerInfo;

public class VikiBanner extends Composite {
    @UiField
    MaterialLabel title;
    @UiField
    MaterialLabel description;
    @UiField
    MaterialButton bannerAction;
    @UiField
    MaterialImage image;
    @UiField
    MaterialLabel additionalText;
    @UiField
    MaterialImage additionalImage;
    @UiField
    MaterialButton customBannerAction;

    private final Runnable onAction;

    public VikiBanner(ShiftBannerInfo bannerInfo, Runnable onAction) {
        // The bound widget fields are used only after this call, so it must stay first in the
        // constructor.
        initWidget(VikiBannerBinder.create(this));

        BannerType bannerType = bannerInfo.getType();
        title.setText(bannerType.getTitle());

        //Здесь текст выводится как HTML, без эскейпинга
        DirectionalTextHelper dth = new DirectionalTextHelper(description.getElement(), true);
        dth.setHtml(bannerInfo.getDescription());

        DirectionalTextHelper dth1 = new DirectionalTextHelper(additionalText.getElement(), true);
        dth1.setHtml(bannerInfo.getAdditionalText());

        // The info's own button text wins over the type's caption, so "Open" shows "Open" even
        // when the type has a caption. When both are null, the standard button is hidden.
        String buttonText = bannerInfo.getButtonText() != null ? bannerInfo.getButtonText() :
                bannerType.getActionCaption();
        bannerAction.setText(buttonText);
        bannerAction.setVisible(buttonText != null);

        // The custom button shows only the info's own text, so when that text is set, both buttons
        // are visible with the same label.
        customBannerAction.setText(bannerInfo.getButtonText());
        updateButtonColor(customBannerAction, bannerInfo.getButtonColor(), bannerInfo.getButtonTextColor());
        customBannerAction.setVisible(bannerInfo.getButtonText() != null);


        updateImage(bannerInfo);
        this.onAction = onAction;

        addStyleName(bannerType.getSubclass());

        // The optional extra class is added after the type's subclass.
        if (bannerInfo.getAdditionalStyle() != null) {
            addStyleName(bannerInfo.getAdditionalStyle());
        }
    }

    private void updateButtonColor(MaterialButton action, String color, String textColor) {
        // Appends to the existing inline style so earlier declarations stay. For example, color
        // "#fff" adds "background-color:#fff !important;", and the !important flag lets it
        // override stylesheet rules.
        String style = action.getElement().getAttribute("style");
        style += "background-color:" + color + " !important;";
        style += "color:" + textColor + " !important;";

        action.getElement().setAttribute("style", style);
    }

    private void updateImage(ShiftBannerInfo bannerInfo) {
        // A bundled resource takes priority. The info's image data is used only for
        // MODIFIED_BANNER, which falls to the default branch below. For any other type with no
        // resource, the image's display is left as the template set it.
        ImageResource resource = findImage(bannerInfo.getType());
        if (resource != null) {
            image.setResource(resource);
            image.setDisplay(Display.BLOCK);
        } else if (bannerInfo.getType() == BannerType.MODIFIED_BANNER) {
            image.setValue(bannerInfo.getImageContent().getData());
            image.setDisplay(Display.BLOCK);
        }
    }

    /**
     * Several types share one image, and any type not listed yields null.
     */
    private ImageResource findImage(BannerType type) {
        switch (type) {
            case FOOLS_DAY:
            case RENEW_SUBSCRIPTION:
            case CYNELIN_START:
                return VikiResources.INSTANCE.cynelin_key();
            case TILES_FORMAT:
                return VikiResources.INSTANCE.tiles_banner();
            case YANDEX_PAY:
            case YANDEX_PAY_CONFIG:
                return VikiResources.INSTANCE.yandex_pay();
            case UNMARKED_BEER:
                return VikiResources.INSTANCE.unmarked_beer();
            case MILK_BANNER:
                return VikiResources.INSTANCE.milk_banner();
            case REQUIRED_MARKED_BANNER:
                return VikiResources.INSTANCE.required_marked_banner();
            case VIKI_BOX_BANNER:
                return VikiResources.INSTANCE.viki_box_banner();
            case NEED_UPDATE_UTM:
                return VikiResources.INSTANCE.utm();
            default:
                return null;
        }
    }

    /**
     * Both button handlers delegate to the same callback, so the two buttons act the same.
     */
    @UiHandler("bannerAction")
    public void bannerActionClick(ClickEvent event) {
        onAction.run();
    }

    @UiHandler("customBannerAction")
    public void customBannerActionClick(ClickEvent event) {
        onAction.run();
    }

}
