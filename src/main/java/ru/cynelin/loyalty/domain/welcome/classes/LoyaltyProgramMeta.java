/*
 * Serves both as settings inside LoyaltyProgramData and as a request: the no-argument form has no
 * URL, while the copying constructor adds the target URL, a Bearer header and the cash UUID. The
 * copy takes settings field by field and shares the thresholds list with its source rather than
 * copying it. getUrl carries JsonIgnore so the URL stays out of the JSON of this object.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.loyalty.domain.welcome.BaseResponse;

/**
 * Settings of a loyalty program. Built with a token it is also the request that starts (POST) or
 * updates (PUT, with the program id) the program on the loyalty server.
 */
public class LoyaltyProgramMeta extends BaseRequest<BaseResponse> implements Serializable {
    private static final long serialVersionUID = 1L;

    private LoyaltyProgramType type;
    private BigDecimal incomeBonusForRubble;
    private BigDecimal outgoingBonusForRubble;
    private BigDecimal maxOutgoingPercentage;
    /**
     * Starts as an empty list; setThresholds and the copying constructor store the given list
     * object itself, so a change through one is seen through the other.
     */
    private List<Threshold> thresholds = new ArrayList<>();
    /**
     * Primitive int, so 0 when never set and never null.
     */
    private int receiptRound;

    public LoyaltyProgramMeta() {
        // Passes a null URL: this form holds settings only and has no target until copied with a
        // host.
        super(BaseResponse.class, null);
    }

    public LoyaltyProgramMeta(LoyaltyProgramMeta program, String token, UUID cashUUID, String host, String programId) {
        // A null programId gives host + loyalty-programs; an id of 7 gives host +
        // loyalty-programs/7, the path of that one program.
        super(BaseResponse.class, host + "loyalty-programs" + (programId != null ? "/" + programId : ""), cashUUID);
        // Header added by hand, as the class extends BaseRequest directly rather than
        // AuthorizedRequest.
        getHeaderParameters().put("Authorization", "Bearer " + token);
        // program is dereferenced here, so a null program throws NullPointerException.
        this.type = program.type;
        this.incomeBonusForRubble = program.incomeBonusForRubble;
        this.outgoingBonusForRubble = program.outgoingBonusForRubble;
        this.maxOutgoingPercentage = program.maxOutgoingPercentage;
        this.thresholds = program.thresholds;
        this.receiptRound = program.receiptRound;
    }

    public LoyaltyProgramType getType() {
        return type;
    }

    public LoyaltyProgramMeta setType(LoyaltyProgramType type) {
        this.type = type;
        return this;
    }

    public BigDecimal getIncomeBonusForRubble() {
        return incomeBonusForRubble;
    }

    public LoyaltyProgramMeta setIncomeBonusForRubble(BigDecimal value) {
        this.incomeBonusForRubble = value;
        return this;
    }

    public BigDecimal getOutgoingBonusForRubble() {
        return outgoingBonusForRubble;
    }

    public LoyaltyProgramMeta setOutgoingBonusForRubble(BigDecimal value) {
        this.outgoingBonusForRubble = value;
        return this;
    }

    public BigDecimal getMaxOutgoingPercentage() {
        return maxOutgoingPercentage;
    }

    public LoyaltyProgramMeta setMaxOutgoingPercentage(BigDecimal value) {
        this.maxOutgoingPercentage = value;
        return this;
    }

    public List<Threshold> getThresholds() {
        return thresholds;
    }

    public LoyaltyProgramMeta setThresholds(List<Threshold> thresholds) {
        this.thresholds = thresholds;
        return this;
    }

    public int getReceiptRound() {
        return receiptRound;
    }

    public LoyaltyProgramMeta setReceiptRound(int receiptRound) {
        this.receiptRound = receiptRound;
        return this;
    }

    /**
     * Overridden only to attach JsonIgnore, so Jackson leaves the URL out of this object's JSON.
     */
    @JsonIgnore
    @Override
    public String getUrl() {
        return super.getUrl();
    }

    /**
     * An accumulated total and the discount percent given from it.
     */
    public static class Threshold implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Total from which this threshold applies: value 10000 with discount 5 gives five percent
         * from 10000 on.
         */
        private BigDecimal value;
        private BigDecimal discount;

        public BigDecimal getValue() {
            return value;
        }

        public Threshold setValue(BigDecimal value) {
            this.value = value;
            return this;
        }

        public BigDecimal getDiscount() {
            return discount;
        }

        public Threshold setDiscount(BigDecimal discount) {
            this.discount = discount;
            return this;
        }
    }
}
