package ru.cynelin.start.remote.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a query run on the register for the remote test harness (over RMI): the column
 * names and the rows, each row holding the serializable column values (null for the others).
 */
public class RemoteData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> fieldNames = new ArrayList<>();
    private final List<List<Object>> data = new ArrayList<>();

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<List<Object>> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteData{fieldNames=" + fieldNames + ", data=" + data + '}';
    }
}
