/*
 * Holds the catalog tasks returned by a poll. setTasks returns this so calls can be chained, and
 * getTasks gives null until a list is set.
 */
package ru.cynelin.start.server.kontur_market.domain;

import java.util.List;

import ru.cynelin.start.server.kontur_market.data.CatalogTask;

public class PollResponse extends BaseResponse {

    private List<CatalogTask> tasks;

    public List<CatalogTask> getTasks() {
        return tasks;
    }

    public PollResponse setTasks(List<CatalogTask> tasks) {
        this.tasks = tasks;
        return this;
    }
}
