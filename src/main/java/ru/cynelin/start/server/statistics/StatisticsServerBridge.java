package ru.cynelin.start.server.statistics;

import java.util.function.Consumer;

import ru.cynelin.start.server.statistics.domain.StatisticsResponse;

/**
 * Sends the register's statistics to the statistics server; its answers go to the response
 * consumer.
 */
public interface StatisticsServerBridge {

	void sendStatistics();

	void setResponseConsumer(Consumer<StatisticsResponse> responseConsumer);
}
