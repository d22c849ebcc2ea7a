package ru.vallera.pos.scales;

import java.util.Collection;
import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.cynelin.semver.Version;

/**
 * Scales module: the chosen scales plugin, polled for weight.
 */
public interface Scales extends HardwareModule {

	@Override
	void start() throws ScalesException;

	@Override
	void stop() throws ScalesException;

	/**
	 * Applies the saved provider; reports progress to the consumer (null at start-up).
	 */
	void onSettingsChanged(Consumer<String> spinnerConsumer) throws ScalesException;

	ScalesParameters getParameters();

	void setZero();

	/**
	 * Takes the current weight as tare.
	 */
	void setTare();

	void setTare(int tareWeight);

	WeightInfo getWeight() throws ScalesException;

	void setWeightMode(WeightMode weightMode);

	/**
	 * @return true while the scales answer
	 */
	boolean moduleCheckState();

	void setCurrentProvider(ScalesPlugin provider);

	ScalesPlugin getCurrentProvider();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	String getPort();

	Collection<ScalesPlugin> getSupportedScales();

	boolean isInteractive();

	Version getPluginVersion();
}
