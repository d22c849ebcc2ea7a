/*
 * Carries the key and name of a created account on top of the shared error fields of BaseResponse;
 * its setters return this for chaining.
 */
package ru.cynelin.newpay.domain;

public class CreateAccountResponse extends BaseResponse {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public CreateAccountResponse setKey(String key) {
        this.key = key;
        return this;
    }

    public String getName() {
        return name;
    }

    public CreateAccountResponse setName(String name) {
        this.name = name;
        return this;
    }
}
