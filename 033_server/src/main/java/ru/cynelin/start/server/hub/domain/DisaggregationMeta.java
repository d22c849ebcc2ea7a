/*
 * Task data holding a list of DisaggregatedData results.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.List;

import ru.cynelin.start.server.hub.task.BaseTaskData;

public class DisaggregationMeta implements BaseTaskData {

    private List<DisaggregatedData> ids;
}
