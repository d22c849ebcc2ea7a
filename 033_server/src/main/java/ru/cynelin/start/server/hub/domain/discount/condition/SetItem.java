/*
 * One entry of a set condition. The discount factory turns its remId and count into a SetRow.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

public class SetItem {
    private SetType type;
    private String remId;
    private Long count;

    public SetType getType() {
        return type;
    }

    public String getRemId() {
        return remId;
    }

    public Long getCount() {
        return count;
    }
}
