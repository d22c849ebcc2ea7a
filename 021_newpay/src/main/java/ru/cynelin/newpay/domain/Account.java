/*
 * Models one NewPay account: a key, a name, and an activity flag kept as the integer 1 or 0, with
 * fluent setters and a localized description.
 */
package ru.cynelin.newpay.domain;

import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;

import ru.cynelin.newpay.ResBundleNewPay;

public class Account {

    private String key;
    private String name;
    private Integer active;
    private boolean isNew = false;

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
        // Only the value 1 counts as active; null or any other number does not.
        return active != null && active == 1;
    }

    public Integer getActive() {
        return active;
    }

    public Account setActive(Boolean active) {
        // True maps to 1, while false and null both map to 0.
        this.active = BooleanUtils.toInteger(active, 1, 0, 0);
        return this;
    }

    public String getDescription() {
        return ResBundleNewPay.getString("AccountDescription", key, BooleanUtils.toString(isActive(),
                ResBundleNewPay.getString("ACTIVE"), ResBundleNewPay.getString("INACTIVE")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Account account = (Account) o;
        // Identity rests on the key alone, so two accounts with the same key are equal even if
        // their name, active value or new flag differ.
        return Objects.equals(key, account.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    public boolean isNew() {
        return isNew;
    }

    public Account setNew() {
        isNew = true;
        return this;
    }
}
