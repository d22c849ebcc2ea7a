/*
 * Models a payment notification read from JSON, adding a sale token, status, result flag, payment
 * data and an error text to the inherited response fields. parseEvent turns raw text into an
 * instance and does not throw. A parse failure yields an event that holds only the exception
 * message, and its result stays false.
 */
package ru.cynelin.yandex.socket;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.StringJoiner;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.yandex.domain.BaseResponse;
import ru.cynelin.yandex.domain.DataPay;

public class PaymentEvent extends BaseResponse
{
    @JsonIgnore private static final Logger logger = LoggerFactory.getLogger(PaymentEvent.class);

    private String saleToken;
    private Integer status;
    private boolean result;
    private DataPay dataPay;
    private String errorMessage;

    public PaymentEvent()
    {
    }

    public PaymentEvent(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Any Jackson failure on the text is logged and turned into an error event. Callers therefore
     * get an object back instead of an exception.
     */
    public static PaymentEvent parseEvent(ObjectMapper mapper, String event)
    {
        try
        {
            return mapper.readValue(event, PaymentEvent.class);
        }
        catch (Exception e)
        {
            logger.error("Exception on call notifyPayment({})", event, e);
            return new PaymentEvent(e.getMessage());
        }
    }

    public String getSaleToken()
    {
        return saleToken;
    }

    public void setSaleToken(String saleToken)
    {
        this.saleToken = saleToken;
    }

    public boolean isResult()
    {
        return result;
    }

    public void setResult(boolean result)
    {
        this.result = result;
    }

    public DataPay getDataPay()
    {
        return dataPay;
    }

    public void setDataPay(DataPay dataPay)
    {
        this.dataPay = dataPay;
    }

    public String getErrorMessage()
    {
        // A null, empty or whitespace-only local message falls back to the inherited getError()
        // value.
        return StringUtils.defaultIfBlank(errorMessage, this.getError());
    }

    public Integer getStatus()
    {
        // A missing status reads as 0, so callers can compare it without a null check.
        return ObjectUtils.defaultIfNull(status, 0);
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Status is not included in this output.
        return new StringJoiner(",\n", PaymentEvent.class.getSimpleName() + "[\n", "\n]")
                .add("\tsaleToken='" + saleToken + "'")
                .add("\tresult=" + result)
                .add("\tdataPay=" + dataPay)
                .add("\terrorMessage='" + errorMessage + "'")
                .toString();
    }
}
