/*
 * Requests the account list from the s1/accounts path and expects an AccountsListResponse.
 */
package ru.cynelin.yandex.domain;

public class AccountsListRequest extends BaseRequest<AccountsListResponse> {

    public AccountsListRequest() {
        super(AccountsListResponse.class, "s1/accounts");
    }
}
