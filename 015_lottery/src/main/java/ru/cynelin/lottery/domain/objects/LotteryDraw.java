/*
 * Holds the details of one draw of a lottery product: its number, its start, end and
 * sales-deadline timestamps, and the final jackpot amount. Jackson fills the three timestamps
 * through the custom deserializer named on each of those fields, and maps the other fields in the
 * default way. Every setter returns the same instance, so a draw can be built in one chained
 * expression. LotteryProduct keeps a list of these objects.
 */
package ru.cynelin.lottery.domain.objects;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import ru.cynelin.start.server.EpochMillisLocalDateTimeDeserializer;

/**
 * Структура "Сведения о тираже товара"
 */
public class LotteryDraw {
    /**
     *  Номер тиража.
     *  Номер розыгрыша, в рамках которого планируется проводить игру
     */
    private String drawNumber;
    /**
     *  Дата и время окончания тиража
     */
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    private LocalDateTime drawDate;
    /**
     *  Итоговая сумма выигрыша
     */
    private BigDecimal jackpotFinal;
    /**
     * Дата и время начала тиража
     */
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    private LocalDateTime startDate;
    /**
     * Дата и время окончания продажи лотереи
     */
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    private LocalDateTime salesDeadline;

    public String getDrawNumber() {
        return drawNumber;
    }

    /**
     * Returns this instead of void so calls chain, e.g. new
     * LotteryDraw().setDrawNumber(n).setDrawDate(d). Every setter below works the same way.
     */
    public LotteryDraw setDrawNumber(String drawNumber) {
        this.drawNumber = drawNumber;
        return this;
    }

    public LocalDateTime getDrawDate() {
        return drawDate;
    }

    public LotteryDraw setDrawDate(LocalDateTime drawDate) {
        this.drawDate = drawDate;
        return this;
    }

    /**
     * Returns the amount exactly as stored, without the two-decimal rounding that LotteryProduct
     * applies to its amounts.
     */
    public BigDecimal getJackpotFinal() {
        return jackpotFinal;
    }

    public LotteryDraw setJackpotFinal(BigDecimal jackpotFinal) {
        this.jackpotFinal = jackpotFinal;
        return this;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LotteryDraw setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public LocalDateTime getSalesDeadline() {
        return salesDeadline;
    }

    public LotteryDraw setSalesDeadline(LocalDateTime salesDeadline) {
        this.salesDeadline = salesDeadline;
        return this;
    }
}
