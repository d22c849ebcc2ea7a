package ru.cynelin.yandex.domain;

/**
 * Cancels the account's operation that waits for payment (s1/operation/cancel).
 */
public class CancelRequest extends BaseRequest<BaseResponse> {

    private final String key = settings.getAccountKey();

    public CancelRequest() {
        super(BaseResponse.class, "s1/operation/cancel");
    }

    public String getKey() {
        return key;
    }
}
