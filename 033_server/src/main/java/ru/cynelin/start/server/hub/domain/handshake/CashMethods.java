/*
 * Holds two maps that Jackson writes under the keys "out" and "in". Each new instance fills them
 * from HubMethodMapping.toMap() and TaskType.toTypeVersionMap().
 */
package ru.cynelin.start.server.hub.domain.handshake;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.task.TaskType;

class CashMethods {

    @JsonProperty("out")
    private final Map<String, Integer> outMethods = HubMethodMapping.toMap();

    @JsonProperty("in")
    private final Map<String, Integer> inTasks = TaskType.toTypeVersionMap();

}
