/*
 * Implements StatisticsServerBridge with empty methods, so no statistics are sent and the given
 * response consumer is never stored or called.
 */
package ru.cynelin.start.remote;

import java.util.function.Consumer;

import ru.cynelin.start.server.statistics.StatisticsServerBridge;
import ru.cynelin.start.server.statistics.domain.StatisticsResponse;

/**
 * Заглушка для моков
 */
public class StatisticsServerBridgeStub implements StatisticsServerBridge {

	@Override
	public void sendStatistics() {

	}

	@Override
	public void setResponseConsumer(Consumer<StatisticsResponse> responseConsumer) {

	}
}
