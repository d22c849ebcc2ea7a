package ru.cynelin.start.server.hub.domain;

/**
 * The data of a task asking for an EGAIS form 1 (certificate of origin) by its number.
 */
public class Form1RequestMeta {
    private String form1Number;

    public String getForm1Number() {
        return form1Number;
    }
}
