/*
 * Models the account list as a plain ArrayList of Account, so the response body is the list
 * itself.
 */
package ru.cynelin.yandex.domain;

import java.util.ArrayList;

public class AccountsListResponse extends ArrayList<Account> {

    private static final long serialVersionUID = 2773792515165531845L;
}
