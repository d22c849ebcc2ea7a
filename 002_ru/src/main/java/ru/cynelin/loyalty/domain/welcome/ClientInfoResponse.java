/*
 * Builds the reply to a client-data lookup: status, message, discount percent, bonus amounts and
 * the active loyalty programmes. Apart from setBonusToSave, only generate fills the fields. It
 * returns 404 with both amounts cleared when both inputs are null. Otherwise it returns 200 with
 * made-up contact data plus either bonus-programme meta or fixed accumulation steps. The
 * JsonIgnore getters derive values from the accumulation meta and stay out of the serialized body.
 */
package ru.cynelin.loyalty.domain.welcome;

import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;
import static java.util.Arrays.asList;
import static ru.vallera.utils.BigDecimalConverter.HUNDRED;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;

import ru.vallera.utils.PhoneUtils;
import ru.cynelin.loyalty.domain.welcome.classes.AccumulationsLoyaltyMeta;
import ru.cynelin.loyalty.domain.welcome.classes.AccumulationsStep;
import ru.cynelin.loyalty.domain.welcome.classes.BonusLoyaltyMeta;
import ru.cynelin.loyalty.domain.welcome.classes.ClientData;
import ru.cynelin.loyalty.domain.welcome.classes.SettingsAvailable;

@Schema(name = "ClientInfoResponse", description = "Результат запроса данных клиента")
public class ClientInfoResponse extends BaseResponse {
    @Schema(description = "Процент скидки", multipleOf = 0.01)
    @JsonProperty(index = 4)
    private BigDecimal discountPercent;

    /**
     * Starts at zero, so an instance built with the plain constructor reports a zero balance;
     * generate overwrites it, with null on its not-found path.
     */
    @Schema(description = "Баланс бонусов", multipleOf = 0.01)
    @JsonProperty(index = 5)
    private BigDecimal bonusBalance = BigDecimal.ZERO;

    /**
     * Stays null unless generate got a bonus balance; then it holds a random amount from 1.00 up
     * to just under that balance.
     */
    @Schema(description = "Доступная для списания сумма бонусов", multipleOf = 0.01)
    @JsonProperty(index = 6)
    private BigDecimal availableBonusBalance = null;

    @Schema(description = "Сумма бонусов, которая будет начислена", multipleOf = 0.01)
    @JsonProperty(index = 7)
    private BigDecimal bonusToSave = null;

    /**
     * Left null on the 404 path of generate, yet the JsonIgnore getters below read it without a
     * null check, so call them only on a response from the 200 path.
     */
    @Schema(name = "settingsAvailable", required = true, description = "Активные программы лояльности")
    @JsonProperty(index = 8)
    private SettingsAvailable settingsAvailable;

    public static ClientInfoResponse generate(BigDecimal discountPercent, BigDecimal bonusBalance) {
        ClientInfoResponse settingsResponse = new ClientInfoResponse();

        // Both inputs null means the client is unknown; clearing bonusBalance also drops its zero
        // default, and settingsAvailable is never set on this path.
        if (discountPercent == null && bonusBalance == null) {
            settingsResponse.setStatus(404);
            settingsResponse.setMessage("Данные о клиенте не найдены");

            settingsResponse.bonusBalance = null;
            settingsResponse.discountPercent = null;

            return settingsResponse;
        }

        settingsResponse.setStatus(200);
        settingsResponse.setMessage(null);

        settingsResponse.bonusBalance = bonusBalance;
        settingsResponse.discountPercent = discountPercent;

        // Contact data is invented on each call: a phone built from a fixed prefix plus seven
        // random digits, a fixed e-mail and a random ten-digit string.
        settingsResponse.settingsAvailable =
            new SettingsAvailable().setClientData(new ClientData(PhoneUtils.extractPhoneNumber("+7921" + RandomStringUtils.randomNumeric(7)),
                "customer@mail.example", RandomStringUtils.randomNumeric(10)));

        // A bonus balance takes precedence, so with both inputs given only bonus meta is attached
        // and no accumulation meta, which makes getDiscount return 0.
        if (settingsResponse.bonusBalance != null) {
            // Works in hundredths: 50.25 becomes 5025, nextLong picks from 100 to 5024, and
            // movePointLeft turns a pick such as 3117 back into 31.17; nextLong rejects an upper
            // bound below 100, so the balance must be at least 1.00.
            settingsResponse.availableBonusBalance = BigDecimal
                    .valueOf(RandomUtils.nextLong(100, bonusBalance.movePointRight(2).longValue()))
                .movePointLeft(2);

            settingsResponse.bonusToSave = BigDecimal
                .valueOf(RandomUtils.nextLong(100, bonusBalance.movePointRight(2).longValue()))
                .movePointLeft(2);

            // TODO все данные проставлены случайным образом
            settingsResponse.settingsAvailable.setBonusLoyaltyMeta(new BonusLoyaltyMeta()
                .setEntryBonus(valueOf(0.00))
                .setIncomeBonusRate(valueOf(0.10))
                .setOutgoingBonusRate(valueOf(0.10))
                .setSource("KABINET")
                .setMaxPaymentPercentage(valueOf(20.50)));
        } else if (settingsResponse.discountPercent != null) {
            // TODO все настраиваемые данные проставлены случайным образом
            settingsResponse.settingsAvailable.setAccumulationsLoyaltyMeta(
                new AccumulationsLoyaltyMeta()
                    .setAccumulatedTotal(valueOf(12345.59))
                    .setAccumulationsSteps(asList(
                            new AccumulationsStep()
                                .setStepTotal(valueOf(1000.00))
                                .setDiscount(valueOf(05.00)),
                            new AccumulationsStep()
                                .setStepTotal(valueOf(10000.00))
                                .setDiscount(valueOf(10.00)),
                            new AccumulationsStep()
                                .setStepTotal(valueOf(100000.00))
                                .setDiscount(valueOf(12.00))
                        )
                    )
            );
        }

        return settingsResponse;
    }

    public SettingsAvailable getSettingsAvailable() {
        return settingsAvailable;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    /**
     * Returns 0 at once when there is no accumulation meta, even if discountPercent is set.
     * Otherwise it uses discountPercent when present. Failing that, the step with the largest
     * stepTotal not above accumulatedTotal (null counted as zero) supplies the discount, or 0 if
     * none qualifies. The value is scaled by HUNDRED and truncated to a long.
     */
    @JsonIgnore
    public long getDiscount() {
        final AccumulationsLoyaltyMeta accumulationsLoyaltyMeta = settingsAvailable.getAccumulationsLoyaltyMeta();

        if (accumulationsLoyaltyMeta == null) {
            return 0;
        }

        final List<AccumulationsStep> accumulationsSteps = accumulationsLoyaltyMeta.getAccumulationsSteps();

        // With generate's steps and an accumulated total of 12345.59, the 1000 and 10000 steps
        // qualify, the 10000 step is the largest, and its discount of 10 is the one scaled.
        return Optional.ofNullable(discountPercent)
            .map(p -> p.multiply(HUNDRED).longValue())
            .orElseGet(
                () -> accumulationsSteps
                    .stream()
                    .filter(d -> d.getStepTotal().compareTo(
                        Optional.ofNullable(accumulationsLoyaltyMeta.getAccumulatedTotal()).orElse(ZERO)
                    ) <= 0)
                    .max(Comparator.comparing(AccumulationsStep::getStepTotal))
                    .map(d -> d.getDiscount().multiply(HUNDRED).longValue())
                    .orElse(0L)
            );
    }

    public BigDecimal getBonusBalance() {
        return bonusBalance;
    }

    public BigDecimal getAvailableBonusBalance() {
        return availableBonusBalance;
    }

    public BigDecimal getBonusToSave() {
        return bonusToSave;
    }

    /**
     * Lets a caller replace the random amount generate put in bonusToSave.
     */
    public void setBonusToSave(BigDecimal bonusToSave) {
        this.bonusToSave = bonusToSave;
    }

    /**
     * Passes straight through to the accumulation meta and gives null when there is none, as on a
     * bonus-programme response; getNextStepDiscount below works the same way.
     */
    @JsonIgnore
    public BigDecimal getNextStepReminder() {
        return Optional.ofNullable(this.settingsAvailable.getAccumulationsLoyaltyMeta())
            .map(AccumulationsLoyaltyMeta::getNextStepReminder)
            .orElse(null);
    }

    @JsonIgnore
    public BigDecimal getNextStepDiscount() {
        return Optional.ofNullable(this.settingsAvailable.getAccumulationsLoyaltyMeta())
            .map(AccumulationsLoyaltyMeta::getNextStepDiscount)
            .orElse(null);
    }
}
