package ru.cynelin.newpay.domain;

/**
 * Cancels the account's operation that waits for payment.
 */
public class CancelRequest extends BaseRequest<BaseResponse> {

    private final String key = settings.getAccountKey();

    public CancelRequest() {
        super(BaseResponse.class, "api/s1/operation/cancel");
    }

    public String getKey() {
        return key;
    }
}
