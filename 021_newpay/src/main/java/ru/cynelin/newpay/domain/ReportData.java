/*
 * Top-level report reply: a count field and the list of report operations, with a one-line text
 * form.
 */
package ru.cynelin.newpay.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ReportData {

    @JsonProperty("paymentsNewpay")
    private Integer paymentsNewpay;

    /**
     * Final and created empty, so getOperations never returns null and returns the same list for
     * the life of the instance.
     */
    private final List<ReportOperation> operations = new ArrayList<>();

    public Integer getPaymentsNewpay() {
        return paymentsNewpay;
    }

    public void setPaymentsNewpay(Integer paymentsNewpay) {
        this.paymentsNewpay = paymentsNewpay;
    }

    public List<ReportOperation> getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ReportData.class.getSimpleName() + "[", "]")
                .add("paymentsNewpay=" + paymentsNewpay)
                .add("operations=" + operations)
                .toString();
    }
}
