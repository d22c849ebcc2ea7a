/*
 * Result of one disaggregation: an id with its list of strings, or an error.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DisaggregatedData {

    private String id;
    private String error;
    private List<String> result;

    public DisaggregatedData() {
    }

    public DisaggregatedData(String id, List<String> result) {
        this.id = id;
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public String getError() {
        // A blank error with a non-empty result gives null. With a null or empty result it gives
        // the fixed list-is-empty message.
        return StringUtils.defaultIfBlank(error, result != null && !result.isEmpty() ? null : "Список пуст");
    }

    public List<String> getResult() {
        return result;
    }
}
