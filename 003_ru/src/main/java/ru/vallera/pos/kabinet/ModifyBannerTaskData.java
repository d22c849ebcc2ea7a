/*
 * Carries the settings for a banner: image as URL or raw bytes, button text and colours, priority,
 * promo code, tag, a date range and dialog info. Every setter returns the same object, so calls
 * can be chained. The date setters accept either LocalDate or java.sql.Date and convert the latter
 * to a LocalDate.
 */
package ru.vallera.pos.kabinet;

import java.sql.Date;
import java.time.LocalDate;

public class ModifyBannerTaskData {
    private String imageUrl;
    private String buttonText;
    /**
     * Both button colours start as hex colour strings and keep them unless a setter replaces them.
     */
    private String buttonColor = "#fad038";
    private String buttonTextColor = "#000000";
    private Integer priority;
    private String promoCode;
    private String tag;
    /**
     * Dates are held as LocalDate whichever setter overload filled them.
     */
    private LocalDate startOnDate;
    private LocalDate finishOnDate;
    private byte[] imageBinary;
    private BannerTextDialogInfo bannerTextDialogInfo;

    public String getImageUrl() {
        return imageUrl;
    }

    public ModifyBannerTaskData setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getButtonText() {
        return buttonText;
    }

    public ModifyBannerTaskData setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public ModifyBannerTaskData setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public ModifyBannerTaskData setPromoCode(String promoCode) {
        this.promoCode = promoCode;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public ModifyBannerTaskData setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public LocalDate getStartOnDate() {
        return startOnDate;
    }

    public ModifyBannerTaskData setStartOnDate(LocalDate startOnDate) {
        this.startOnDate = startOnDate;
        return this;
    }

    /**
     * Null maps to null, and any other value goes through toLocalDate. A literal null passed to
     * setStartOnDate needs a cast, because it matches both overloads.
     */
    public ModifyBannerTaskData setStartOnDate(java.sql.Date sqlDate) {
        this.startOnDate = sqlDate == null ? null : sqlDate.toLocalDate();
        return this;
    }

    public LocalDate getFinishOnDate() {
        return finishOnDate;
    }

    public ModifyBannerTaskData setFinishOnDate(LocalDate finishOnDate) {
        this.finishOnDate = finishOnDate;
        return this;
    }

    /**
     * Same conversion as for the start date, with the same need for a cast on a literal null.
     */
    public ModifyBannerTaskData setFinishOnDate(java.sql.Date sqlDate) {
        this.finishOnDate = sqlDate == null ? null : sqlDate.toLocalDate();
        return this;
    }

    public byte[] getImageBinary() {
        return imageBinary;
    }

    /**
     * Keeps the caller's array itself, with no copy made here, so later changes to that array show
     * through the getter.
     */
    public ModifyBannerTaskData setImageBinary(byte[] imageBinary) {
        this.imageBinary = imageBinary;
        return this;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public ModifyBannerTaskData setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public ModifyBannerTaskData setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        return this;
    }

    public BannerTextDialogInfo getBannerTextDialogInfo() {
        return bannerTextDialogInfo;
    }

    public ModifyBannerTaskData setBannerTextDialogInfo(BannerTextDialogInfo bannerTextDialogInfo) {
        this.bannerTextDialogInfo = bannerTextDialogInfo;
        return this;
    }
}
