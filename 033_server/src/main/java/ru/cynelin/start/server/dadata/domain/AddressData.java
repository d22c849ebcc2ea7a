/*
 * Holds the address parts of a party suggestion. getStreet is kept out of JSON by @JsonIgnore, and
 * getHouse joins the house, block and flat parts into one string.
 */
package ru.cynelin.start.server.dadata.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

public class AddressData {
    private String postalCode;
    private String taxOfficeLegal;
    private String cityWithType;

    private String streetWithType;

    private String houseType;
    private String house;

    private String blockType;
    private String block;

    private String flatType;
    private String flat;

    @JsonIgnore
    public String getStreet() {
        return streetWithType;
    }

    public String getHouse() {
        // Each null part becomes empty and only the outer ends are trimmed, so gaps inside keep
        // their spaces: house "5" and flat "3" alone give "5    3".
        return String.format("%s %s %s %s %s %s",
                StringUtils.trimToEmpty(houseType),
                StringUtils.trimToEmpty(house),
                StringUtils.trimToEmpty(blockType),
                StringUtils.trimToEmpty(block),
                StringUtils.trimToEmpty(flatType),
                StringUtils.trimToEmpty(flat)).trim();
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCityWithType() {
        return cityWithType;
    }

    public String getTaxOfficeLegal() {
        return taxOfficeLegal;
    }
}
