/*
 * Describes one entry of the account list, identified by its key. Equality and hashing use only
 * key, and active is kept as the integer 1 or 0. getDescription builds a localized line from the
 * key and an active or inactive word.
 */
package ru.cynelin.yandex.domain;

import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;

import ru.cynelin.yandex.ResBundleYandexPay;

public class Account {

    private String key;
    private String name;
    private Integer active;

    public String getKey() {
        return key;
    }

    public Account setKey(String key) {
        this.key = key;
        return this;
    }

    public String getName() {
        return name;
    }

    public Account setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        // Only the value 1 counts as active; null or any other number, e.g. 2, is inactive.
        return active != null && active == 1;
    }

    public Integer getActive() {
        return active;
    }

    public Account setActive(Boolean active) {
        // true maps to 1, while both false and null map to 0.
        this.active = BooleanUtils.toInteger(active, 1, 0, 0);
        return this;
    }

    public String getDescription() {
        // AccountDescription gets key as its first format argument and the localized ACTIVE or
        // INACTIVE word as its second.
        return ResBundleYandexPay.getString("AccountDescription", key,
                BooleanUtils.toString(isActive(), ResBundleYandexPay.getString("ACTIVE"),
                        ResBundleYandexPay.getString("INACTIVE")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Account account = (Account) o;
        // Accounts with equal keys are equal even if name or active differ. Two accounts whose
        // keys are both null are also equal.
        return Objects.equals(key, account.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
