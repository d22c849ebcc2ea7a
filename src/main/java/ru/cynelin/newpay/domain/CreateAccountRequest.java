package ru.cynelin.newpay.domain;

/**
 * Creates an account (point of sale) with the given name and activity; the answer gives its key.
 */
public class CreateAccountRequest extends BaseRequest<CreateAccountResponse> {

    private final String key;
    private final String name;
    private final Integer active;

    public CreateAccountRequest(Account account) {
        super(CreateAccountResponse.class, "api/s1/account/create");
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
