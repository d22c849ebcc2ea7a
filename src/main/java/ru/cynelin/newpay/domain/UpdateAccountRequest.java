/*
 * Request to NewPay's account update path with the account's key, name and activity. These are
 * copied once at construction, so later changes to the Account are not sent.
 */
package ru.cynelin.newpay.domain;

/**
 * Changes the name and activity of an account, found by its key.
 */
public class UpdateAccountRequest extends BaseRequest<BaseResponse> {

    private final String key;
    private final String name;
    private final Integer active;

    public UpdateAccountRequest(Account account) {
        super(BaseResponse.class, "api/s1/account/update");
        key = account.getKey();
        name = account.getName();
        active = account.getActive();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Integer getActive() {
        return active;
    }
}
