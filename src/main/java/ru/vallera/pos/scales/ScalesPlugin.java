package ru.vallera.pos.scales;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import jssc.SerialPort;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.cynelin.semver.Version;

/**
 * Driver of one scales model (protocol).
 */
public interface ScalesPlugin {

	/**
	 * Tries the ports in order and keeps the first one where the scales answer.
	 *
	 * @return true if the scales were found
	 */
	boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts);

	void start() throws CashException;

	void stop() throws CashException;

	/**
	 * @return the current weight; ScalesErrorException when the scales report an error of their
	 * own, ScalesException when there is no answer
	 */
	WeightInfo getWeight() throws ScalesException;

	String getProvider();

	String getReadableName();

	String getPort();

	void setPort(String port);

	/**
	 * Scales without identification commands are described by their model name only.
	 */
	default ScalesParameters getParameters() {
		return new ScalesParameters(0, getReadableName());
	}

	default void setZero() {
		throw new ScalesException("Команда не поддерживается");
	}

	/**
	 * @param tareWeight вес тары в граммах, 0 - взять текущий вес как тару
	 */
	default void setTare(int tareWeight) {
		throw new ScalesException("Команда не поддерживается");
	}

	/**
	 * Polling interval of the mode.
	 */
	default Duration getInterval(WeightMode weightMode) {
		return weightMode.getInterval();
	}

	default ScalesPlugin setMode(WeightMode weightMode) {
		return this;
	}

	/**
	 * Whether the scales take tare and zero commands from the program.
	 */
	default boolean isInteractive() {
		return false;
	}

	default Version getVersion() {
		return null;
	}

	/**
	 * Replaces the port the plugin talks through (tests).
	 */
	default void setPortAdapter(SerialPort adapter) {
	}

	default void setBaudRate(int baudRate) {
	}

	default void setDataBits(int dataBits) {
	}

	default void setStopBits(int stopBits) {
	}

	default void setParity(int parity) {
	}
}
