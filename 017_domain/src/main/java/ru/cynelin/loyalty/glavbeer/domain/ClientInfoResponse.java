/*
 * Deserialized result of the client lookup. The numeric fields start at 0 or ZERO, so any that are
 * absent from the reply read as zero. The JsonIgnore getters derive values for callers and are
 * left out when this object is serialized.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.utils.PhoneUtils;

public class ClientInfoResponse extends BaseResponse {

    private int finded = 0;
    private String phone;
    private BigDecimal rangData = BigDecimal.ZERO;
    private BigDecimal surpriceTotal = BigDecimal.ZERO;
    private BigDecimal scores = BigDecimal.ZERO;

    public int getFinded() {
        return finded;
    }

    public String getPhone() {
        return phone;
    }

    public BigDecimal getRangData() {
        return rangData;
    }

    public BigDecimal getSurpriceTotal() {
        return surpriceTotal;
    }

    public BigDecimal getScores() {
        return scores;
    }

    @JsonIgnore public String getPhoneNumber() {
        // The raw phone string goes through PhoneUtils.extractPhoneNumber before callers see it.
        return PhoneUtils.extractPhoneNumber(phone);
    }
    @JsonIgnore public long getDiscount() {
        // Multiplies rangData by BigDecimalConverter.HUNDRED, and longValue then drops any
        // fractional part of the product.
        return rangData.multiply(BigDecimalConverter.HUNDRED).longValue();
    }
    /**
     * Returns the same value as getScores under the bonus balance name.
     */
    @JsonIgnore public BigDecimal getBonusBalance() {
        return scores;
    }
}
