package ru.cynelin.newpay.domain;

/**
 * Answer of the finance report: the operations of the period.
 */
public class ReportResponse extends BaseResponse {
    private ReportData data;

    public ReportData getData() {
        return data;
    }

    public void setData(ReportData data) {
        this.data = data;
    }
}
