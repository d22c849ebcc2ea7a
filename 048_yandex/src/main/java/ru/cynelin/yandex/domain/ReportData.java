/*
 * Holds one finance report: its list of operations and a paymentsNewpay counter.
 */
package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ReportData {

    /**
     * Final and created up front, so the list is never null, even when no operations are present.
     * getOperations returns this same mutable list, so changes made through it alter the report
     * itself.
     */
    private final List<ReportOperation> operations = new ArrayList<>();
    @JsonProperty(value = "paymentsNewpay")
    private Integer paymentsNewpay;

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
