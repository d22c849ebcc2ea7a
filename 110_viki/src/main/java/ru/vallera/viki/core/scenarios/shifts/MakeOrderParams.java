/*
 * Holds the promo code, message and tag used when creating an order, immutable once built. The
 * banner-based constructors use the localized dialog description as the message and take the tag
 * from the banner type, while the plain-string constructors let the caller give the message and
 * tag. Every constructor delegates to the three-string one.
 */
package ru.vallera.viki.core.scenarios.shifts;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.viki.gwt.core.client.dto.BannerType;
import ru.vallera.viki.lang.V;

public class MakeOrderParams {
    private final String promoCode;
    private final String message;
    private final String tag;

    /**
     * No promo code here, so promoCode stays null.
     */
    public MakeOrderParams(BannerType bannerType) {
        this(null, V.L("OrderCreation.Dialog.Description"), bannerType.getTag());
    }

    public MakeOrderParams(BannerType bannerType, String promoCode) {
        this(promoCode, V.L("OrderCreation.Dialog.Description"), bannerType.getTag());
    }

    /**
     * The promo code comes from the task data as is; the task's tag is used unless it is null,
     * e.g. a null task tag with banner tag "x" gives "x".
     */
    public MakeOrderParams(BannerType bannerType, ModifyBannerTaskData taskData) {
        this(taskData.getPromoCode(),
                V.L("OrderCreation.Dialog.Description"),
                ObjectUtils.defaultIfNull(taskData.getTag(), bannerType.getTag()));
    }

    public MakeOrderParams(String message, String tag) {
        // Without a banner there is no promo code, and the message is given by the caller.
        this(null, message, tag);
    }

    public MakeOrderParams(String promoCode, String message, String tag) {
        this.promoCode = promoCode;
        this.message = message;
        this.tag = tag;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }
}
