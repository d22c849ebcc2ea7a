/*
 * Holds a manager's full name and splits it on single spaces. The last name is part 0, the first
 * name part 1 and the middle name part 2, and these derived parts are kept out of JSON.
 */
package ru.cynelin.start.server.dadata.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Management {

    private String name;

    public String getName() {
        return name;
    }

    @JsonIgnore
    private String getNamePart(int index) {
        String[] nameItems = name.split(" ");
        // When the name has too few parts, the whole name is returned, so "A B" gives "A B" as its
        // middle name.
        return nameItems.length > index ? nameItems[index] : name;
    }

    @JsonIgnore
    public String getFirstName() {
        return getNamePart(1);
    }

    @JsonIgnore
    public String getMiddleName() {
        return getNamePart(2);
    }

    @JsonIgnore
    public String getLastName() {
        return getNamePart(0);
    }
}
