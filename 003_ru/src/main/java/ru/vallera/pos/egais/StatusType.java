package ru.vallera.pos.egais;

import java.util.Set;

import org.jsoup.nodes.Element;

public enum StatusType {
    SUCCESS,
    WARNING,
    FAIL;

    /**
     * Maps a jsoup element's classes to a status. A null element, or one with neither class, gives
     * SUCCESS.
     */
    public static StatusType of(Element element) {
        if (element != null) {
            Set<String> classNames = element.classNames();
            // The remove class is checked first, so an element with both classes yields FAIL.
            if (classNames.contains("glyphicon-remove")) {
                return FAIL;
            } else if (classNames.contains("glyphicon-info-sign")) {
                return WARNING;
            }
        }
        return SUCCESS;
    }
}
