/*
 * Enumerates the banner kinds, each carrying a CSS subclass suffix, a title, a caption for its
 * action button and an optional tag. Constants declared with three arguments get a null tag
 * through the delegating constructor. The enum is both GWT-serializable and Java-serializable.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public enum BannerType implements IsSerializable, Serializable {
    KABINET("-kabinet_register", "Подключите кассу к «Кабинету Дримкас»", "ПОДКЛЮЧИТЬ"),
    PRINTER_ORDER("-printer_order", "Закажите онлайн-кассу «Вики Принт»", "ЗАКАЗАТЬ", "Старт_ФН"),
    TOBACCO("-tobacco", "Приёмка сигарет по закону с 1 июля", "КУПИТЬ ДРИМКАС УЧЕТ", "Приёмка_табака"),
    RENEW_SUBSCRIPTION("-renew_subscription", "Купите или обновите «Дримкас Ключ»", "Продлить подписку", "ЭЦП"),
    /**
     * Shares the -renew_subscription subclass with RENEW_SUBSCRIPTION, so styling keyed on the
     * subclass treats both alike, while their titles and tags differ.
     */
    CYNELIN_START("-renew_subscription", "Купите или обновите «Дримкас Старт»", "Продлить подписку", "Дримкас_Старт"),
    MODIFIED_BANNER("-modified_banner", null, "Заказать звонок", "Баннер_маркетологов"),
    // The shift screen's banners (ShiftManagementModeImpl): the text comes with ShiftBannerInfo.
    FOOLS_DAY("-fools_day", null, "ПРОДЛИТЬ"),
    TILES_FORMAT("-tiles_format", null, "ПОНЯТНО"),
    YANDEX_PAY("-yandex_pay", null, "ПОДКЛЮЧИТЬ"),
    /**
     * Shares its subclass with YANDEX_PAY and differs only in the button caption.
     */
    YANDEX_PAY_CONFIG("-yandex_pay", null, "НАСТРОИТЬ"),
    UNMARKED_BEER("-unmarked_beer", null, "ПОДРОБНЕЕ"),
    MILK_BANNER("-milk_banner", null, "ПОДРОБНЕЕ"),
    REQUIRED_MARKED_BANNER("-required_marked_banner", null, "ПОДРОБНЕЕ"),
    VIKI_BOX_BANNER("-viki_box_banner", null, "ЗАКАЗАТЬ"),
    NEED_UPDATE_UTM("-need_update_utm", null, "ОБНОВИТЬ");

    private final String subclass;
    private final String title;
    private final String actionCaption;
    private final String tag;

    /**
     * Delegates with a null tag, so getTag returns null for every constant declared with three
     * arguments.
     */
    BannerType(String subclass, String title, String actionCaption) {
        this(subclass, title, actionCaption, null);
    }

    BannerType(String subclass, String title, String actionCaption, String tag) {
        this.subclass = subclass;
        this.title = title;
        this.actionCaption = actionCaption;
        this.tag = tag;
    }

    public String getSubclass() {
        return subclass;
    }

    public String getTitle() {
        // Returns null for the constants declared with a null title.
        return title;
    }

    public String getActionCaption() {
        return actionCaption;
    }

    public String getTag() {
        return tag;
    }
}
