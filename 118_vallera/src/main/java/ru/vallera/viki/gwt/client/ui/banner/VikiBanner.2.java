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

/**
 * Баннер.
 */
@SuppressWarnings({"PMD.CheckResultSet", "PMD.SignatureDeclareThrowsException", "PMD.MoreThanOneLogger",
        "PMD.ConstructorShouldDoInitialization"})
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
        // initWidget must run before any @UiField is touched, since binding the template is what
        // fills those fields.
        initWidget(VikiBannerBinder.create(this));
        BannerType bannerType = bannerInfo.getType();
        title.setText(bannerType.getTitle());
        DirectionalTextHelper dth = new DirectionalTextHelper(description.getElement(), true);
        dth.setHtml(bannerInfo.getDescription());
        DirectionalTextHelper additionalTextHelper = new DirectionalTextHelper(additionalText.getElement(), true);
        additionalTextHelper.setHtml(bannerInfo.getAdditionalText());

        // The banner's own button text takes precedence over the type's caption. When both are
        // null, the standard button is hidden.
        String buttonText = bannerInfo.getButtonText() != null ? bannerInfo.getButtonText() : bannerType.getActionCaption();
        bannerAction.setText(buttonText);
        bannerAction.setVisible(buttonText != null);

        // The custom button shows only the banner's own text. When that text is set, both buttons
        // are visible and both run onAction.
        customBannerAction.setText(bannerInfo.getButtonText());
        updateButtonColor(customBannerAction, bannerInfo.getButtonColor(), bannerInfo.getButtonTextColor());
        customBannerAction.setVisible(bannerInfo.getButtonText() != null);
        updateImage(bannerInfo);

        this.onAction = onAction;
        addStyleName(bannerType.getSubclass());
        if (bannerInfo.getAdditionalStyle() != null) {
            addStyleName(bannerInfo.getAdditionalStyle());
        }
    }

    // Appends to any inline style already present rather than replacing it. !important lets these
    // colours win over stylesheet rules.
    private void updateButtonColor(MaterialButton action, String color, String textColor) {
        String style = action.getElement().getAttribute("style");
        style += "background-color:" + color + " !important;";
        style += "color:" + textColor + " !important;";
        action.getElement().setAttribute("style", style);
    }

    // A bundled image for the type takes precedence. MODIFIED_BANNER falls back to the base64
    // content carried by the info. For other types the image's display is left unchanged.
    private void updateImage(ShiftBannerInfo bannerInfo) {
        ImageResource resource = findImage(bannerInfo.getType());
        if (resource != null) {
            image.setResource(resource);
            image.setDisplay(Display.BLOCK);
        } else if (bannerInfo.getType() == BannerType.MODIFIED_BANNER) {
            image.setValue(bannerInfo.getImageContent().getBase64());
            image.setDisplay(Display.BLOCK);
        }
    }

    // Returns null for types without a bundled image. A null type throws NullPointerException at
    // the switch.
    private ImageResource findImage(BannerType type) {
        switch (type) {
            case REQUIRED_MARKED_BANNER:
                return VikiResources.INSTANCE.required_marked_banner();
            case MILK_BANNER:
                return VikiResources.INSTANCE.milk_banner();
            case UNMARKED_BEER:
                return VikiResources.INSTANCE.unmarked_beer();
            case YANDEX_PAY:
            case YANDEX_PAY_CONFIG:
                return VikiResources.INSTANCE.yandex_pay();
            case TILES_FORMAT:
                return VikiResources.INSTANCE.tiles_banner();
            case FOOLS_DAY:
            case RENEW_SUBSCRIPTION:
            case CYNELIN_START:
                return VikiResources.INSTANCE.cynelin_key();
            case VIKI_BOX_BANNER:
                return VikiResources.INSTANCE.viki_box_banner();
            case NEED_UPDATE_UTM:
                return VikiResources.INSTANCE.utm();
            default:
                return null;
        }
    }

    @UiHandler("bannerAction")
    public void bannerActionClick(ClickEvent event) {
        onAction.run();
    }

    @UiHandler("customBannerAction")
    public void customBannerActionClick(ClickEvent event) {
        onAction.run();
    }

}
