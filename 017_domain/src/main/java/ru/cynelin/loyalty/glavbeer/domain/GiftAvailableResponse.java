package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GiftAvailableResponse {
    /*
    {"status":1, "howmuch": 1} - есть в наличии
    {"status":0, "howmuch": 1} - нет в наличии
    */

    private int status;

    @JsonProperty("howmuch")
    private int count;

    /**
     * Any status other than 1 means unavailable, including a missing status that stays 0.
     */
    @JsonIgnore public boolean isAvailable() {
        return status == 1;
    }

    public int getCount() {
        return count;
    }
}
