/*
 * Payload of a delete-cashier task: the tab number of the cashier, null until the chained setter
 * sets it.
 */
package ru.cynelin.start.server.hub.task;

public class DeleteCashierTaskData implements BaseTaskData {
    private String tabNumber;

    public String getTabNumber() {
        return tabNumber;
    }

    public DeleteCashierTaskData setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
        return this;
    }
}
