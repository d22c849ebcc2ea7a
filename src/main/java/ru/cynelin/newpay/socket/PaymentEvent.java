package ru.cynelin.newpay.socket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.LoggerFactory;

import ru.cynelin.newpay.domain.BaseResponse;
import ru.cynelin.newpay.domain.DataPay;

/**
 * Result of an operation, pushed by the socket or answered to the status request: its sale token,
 * status (0 while unknown) and whether it was paid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentEvent extends BaseResponse {

    private String saleToken;
    private Integer status;
    private boolean result;
    private DataPay dataPay;

    /**
     * A payload that cannot be read gives an unpaid event carrying the reason as its error.
     */
    public static PaymentEvent parseEvent(ObjectMapper mapper, String event) {
        try {
            return mapper.readValue(event, PaymentEvent.class);
        } catch (Exception e) {
            LoggerFactory.getLogger(PaymentEvent.class).error("Unable to read payment event {}", event, e);
            PaymentEvent failed = new PaymentEvent();
            failed.setError(e.getMessage());
            return failed;
        }
    }

    public String getSaleToken() {
        return saleToken;
    }

    public void setSaleToken(String saleToken) {
        this.saleToken = saleToken;
    }

    public Integer getStatus() {
        return ObjectUtils.defaultIfNull(status, 0);
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public DataPay getDataPay() {
        return dataPay;
    }

    public void setDataPay(DataPay dataPay) {
        this.dataPay = dataPay;
    }
}
