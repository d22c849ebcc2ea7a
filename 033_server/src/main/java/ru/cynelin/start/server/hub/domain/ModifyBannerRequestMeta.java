/*
 * Task data describing a banner to add, change or delete: image, button text and colors, priority,
 * promo code, tag, a date range and a delete flag. hasEnoughInfo tells whether image and tag are
 * both present. Setters return this for chaining.
 */
package ru.cynelin.start.server.hub.domain;

import java.time.LocalDate;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.start.server.hub.task.BaseTaskData;

public class ModifyBannerRequestMeta implements BaseTaskData {

    private static final long serialVersionUID = 5744843887157153066L;

    private String image;
    private String buttonText;
    /**
     * Both button colors start as hex values, so a banner without colors still has them; a setter
     * call with null replaces the default with null.
     */
    private String buttonColor = "#fad038";
    private String buttonTextColor = "#000000";
    /**
     * An Integer, so an unset priority is null rather than 0.
     */
    private Integer priority;
    private String promoCode;
    private String tag;
    /**
     * Dates without time or zone; either may be null.
     */
    private LocalDate startDate;
    private LocalDate finishDate;
    private boolean delete;

    /**
     * allNotNull checks only for null, so empty strings pass; text, colors, priority, dates and
     * promo code are not required.
     */
    public boolean hasEnoughInfo() {
        return ObjectUtils.allNotNull(image, tag);
    }

    /**
     * Returns the same flag as isDelete.
     */
    public boolean doDelete() {
        return delete;
    }

    /**
     * Static accessor for the serialization id; it reads no instance state.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getImage() {
        return image;
    }

    public ModifyBannerRequestMeta setImage(String image) {
        this.image = image;
        return this;
    }

    public String getButtonText() {
        return buttonText;
    }

    public ModifyBannerRequestMeta setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public ModifyBannerRequestMeta setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public ModifyBannerRequestMeta setPromoCode(String promoCode) {
        this.promoCode = promoCode;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public ModifyBannerRequestMeta setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public ModifyBannerRequestMeta setStartDate(LocalDate startDate) {
        this.startDate = startDate;
        return this;
    }

    public LocalDate getFinishDate() {
        return finishDate;
    }

    public ModifyBannerRequestMeta setFinishDate(LocalDate finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public boolean isDelete() {
        return delete;
    }

    public ModifyBannerRequestMeta setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public ModifyBannerRequestMeta setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public ModifyBannerRequestMeta setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field except tag.
        return "ModifyBannerRequestMeta{" + "image='" + image + '\'' + ", buttonText='" + buttonText + '\'' + ", buttonTextColor='"
                + buttonTextColor + '\'' + ", buttonColor='" + buttonColor + '\'' + ", priority=" + priority + ", promoCode='" + promoCode + '\''
                + ", startDate=" + startDate + ", finishDate=" + finishDate + ", delete=" + delete + '}';
    }
}
