/*
 * Holds the result of a ticket registration together with the extra text fields needed to print a
 * slip. Jackson fills the fields, and registrationTime goes through
 * EpochMillisLocalDateTimeDeserializer. getSlip then puts the slip fields into printable lines for
 * a given line width. It returns null for products that get no slip.
 */
package ru.cynelin.lottery.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import ru.vallera.utils.CSStringUtils;
import ru.cynelin.lottery.domain.objects.LotteryProduct;
import ru.cynelin.lottery.domain.objects.LotteryProductSubType;
import ru.cynelin.lottery.domain.objects.LotteryProductType;
import ru.cynelin.start.server.EpochMillisLocalDateTimeDeserializer;

/**
 * Результат запрoса регистрации
 */
public class RegistrationResponse extends BaseResponse {
    // дата регистрации операции, unix time в миллисекундах
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    private LocalDateTime registrationTime;
    //  признак товара по классификатору ГС1
    private String productCode;
    // номер билета в лотерее
    private String ticketNumber;
    // номер тиража
    private String drawNumber;
    //  цена билета
    private String ticketPrice;

    // данные для формирования слипа
    private String productName;
    /**
     * The slip* fields are strings ready to print. getSlip puts them into the lines without
     * changing their content.
     */
    private String slipDrawData;
    private String slipNumbersFormatted;
    private String slipRegDate;
    private String slipPhoneNumber;
    private String slipJurInfo;

    public LocalDateTime getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(LocalDateTime registrationTime) {
        this.registrationTime = registrationTime;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getDrawNumber() {
        return drawNumber;
    }

    public void setDrawNumber(String drawNumber) {
        this.drawNumber = drawNumber;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(String ticketPrice) {
        this.ticketPrice = ticketPrice;
    }


    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSlipDrawData() {
        return slipDrawData;
    }

    public void setSlipDrawData(String slipDrawData) {
        this.slipDrawData = slipDrawData;
    }

    public String getSlipNumbersFormatted() {
        return slipNumbersFormatted;
    }

    public void setSlipNumbersFormatted(String slipNumbersFormatted) {
        this.slipNumbersFormatted = slipNumbersFormatted;
    }

    public String getSlipRegDate() {
        return slipRegDate;
    }

    public void setSlipRegDate(String slipRegDate) {
        this.slipRegDate = slipRegDate;
    }

    public String getSlipPhoneNumber() {
        return slipPhoneNumber;
    }

    public void setSlipPhoneNumber(String slipPhoneNumber) {
        this.slipPhoneNumber = slipPhoneNumber;
    }

    public String getSlipJurInfo() {
        return slipJurInfo;
    }

    public void setSlipJurInfo(String slipJurInfo) {
        this.slipJurInfo = slipJurInfo;
    }

    @JsonIgnore
    public List<String> getSlip(LotteryProduct product, int normalWidth, int smallWidth) {

        // Instant lotteries and typographic-draw products get null here, not an empty list, so
        // callers must check for null before they iterate.
        if (product.getProductType() == LotteryProductType.INSTANTLY_LOTTERY
                || product.getProductSubType() == LotteryProductSubType.TYPOGRAPHIC_DRAW) {
            return null;
        } else {
            // The fixed header is word-wrapped to normalWidth and centred. It may take several
            // lines, which form the start of the mutable list.
            List<String> slip = new ArrayList<>(CSStringUtils.wordWrap("Уведомление о приеме лотерейной ставки и регистрации электронного лотерейного билета", normalWidth, CSStringUtils.TextAlign.CENTER));
            slip.add("");
            // Tags such as <DOUBLEHEIGHT>, <BARCODE> and <SMALL> are put at the start of a line's
            // text, so whatever reads the list must handle them. StringUtils.center pads on both
            // sides, with the extra space on the right. For example, "abc" at width 10 becomes
            // three spaces, "abc", then four spaces.
            slip.add("<DOUBLEHEIGHT>" + StringUtils.center("Лотерея: \"" + productName + "\"", normalWidth));
            slip.add("");
            slip.add(StringUtils.center(slipDrawData, normalWidth));
            slip.add("");
            slip.add(StringUtils.center("Номер билета:", normalWidth));
            slip.add("<DOUBLEHEIGHT>" + StringUtils.center(ticketNumber, normalWidth));
            // The barcode line carries the raw ticket number with no centring or padding.
            slip.add("<BARCODE>" + ticketNumber);
            slip.add("");
            slip.add(StringUtils.center("Игровая(ые) комбинация(ии)", normalWidth));
            slip.addAll(CSStringUtils.wordWrap(slipNumbersFormatted, normalWidth, CSStringUtils.TextAlign.CENTER));
            slip.add("");
            // ticketPrice is already a string from the response. It is joined with " руб." and
            // placed on the line with the "ИТОГО:" label.
            slip.add("<DOUBLEHEIGHT>" + CSStringUtils.fill("ИТОГО:", ticketPrice + " руб.", normalWidth));
            slip.add("");
            slip.add(CSStringUtils.fill("Телефон:", slipPhoneNumber, normalWidth));
            slip.add("");
            // The legal-info text is wrapped at smallWidth rather than normalWidth. Every wrapped
            // line is prefixed with <SMALL>, so smallWidth should fit the smaller print.
            slip.addAll(CSStringUtils.wordWrap(slipJurInfo, smallWidth, CSStringUtils.TextAlign.CENTER).stream().map(str -> "<SMALL>" + str).collect(Collectors.toList()));
            slip.add("");
            slip.add(StringUtils.center(slipRegDate, normalWidth));
            slip.add("");
            return slip;
        }
    }

}
