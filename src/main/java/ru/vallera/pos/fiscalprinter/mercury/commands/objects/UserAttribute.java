package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * Additional user requisite of a check (tag 1084: name 1085, value 1086).
 */
public class UserAttribute {
    private String attrName;
    private String attrValue;

    public UserAttribute(String attrName, String attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
    }
}
