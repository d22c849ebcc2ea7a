/*
 * Lets a top-level array of accounts map straight onto a typed list.
 */
package ru.cynelin.newpay.domain;

import java.util.ArrayList;

public class AccountsListResponse extends ArrayList<Account> {

    private static final long serialVersionUID = 2773792515165531845L;
}
