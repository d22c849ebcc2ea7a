/*
 * Binds the accounts endpoint path to a list-of-accounts response type.
 */
package ru.cynelin.newpay.domain;

public class AccountsListRequest extends BaseRequest<AccountsListResponse> {

    public AccountsListRequest() {
        super(AccountsListResponse.class, "api/s1/accounts");
    }
}
