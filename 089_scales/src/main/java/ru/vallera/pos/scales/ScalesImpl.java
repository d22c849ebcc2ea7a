/*
 * Drives one scale plugin, picked from a map keyed by provider id, and turns its readings into
 * tech process events. Starting searches serial ports for the plugin, with the last used port
 * tried first. Once found, the module is marked STARTED and connected, and a polling worker is
 * handed to the scales time manager. On each tick the inner ScaleListener reads the weight and
 * reports changes, errors and online or offline transitions. Public getWeight and that poll share
 * the operationInProgress flag, so only one weight read runs at a time. The other device calls are
 * synchronized on this and require the connected flag.
 */
package ru.vallera.pos.scales;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.exception.ScalesConnectionException;
import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.ScalesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.USBDeviceType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.cynelin.semver.Version;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.time.Timer;

public class ScalesImpl implements Scales {

	private final static Logger LOG = LoggerFactory.getLogger(ScalesImpl.class);

	/**
	 * How long consecutive connection failures must last before the listener declares the scales
	 * offline.
	 */
	private final static Duration TIME_OUT = Duration.ofSeconds(3);

	private final ScalesSettings scaleSettings = SettingsManager.getSettings(ScalesSettings.class);
	private final Map<String, ScalesPlugin> plugins;
	@Nullable
	private ScalesPlugin currentProvider;
	private TechProcessEvents tpe;
	/**
	 * Becomes STARTED only in startProvider and returns to LOADED only at the end of a successful
	 * stop.
	 */
	private ModuleState state = ModuleState.LOADED;
	/**
	 * Accessed through the synchronized accessors below; parameters, zero, tare and getWeight act
	 * only while it is true.
	 */
	private boolean scaleConnected = false;

	//Флаг выставляется когда не получен ответ от предыдущей операции, что бы не плодить новые
	private final AtomicBoolean operationInProgress = new AtomicBoolean(false);

	/**
	 * Written by the listener on each failure; getWeight uses it as the message when the scales
	 * are disconnected.
	 */
	private String lastErrorMessage;

	private final ScaleListener scalesListener = new ScaleListener();
	/**
	 * Starts at the IDLE interval; setWeightMode later replaces the interval.
	 */
	private final TimeWorker scalesWorker = new TimeWorker(WeightMode.IDLE.getInterval(), ScalesImpl.class, scalesListener);

	public ScalesImpl(final Map<String, ScalesPlugin> plugins) {
		this.plugins = plugins;
	}

	@Override
	public void start() throws ScalesException {
		// innerStart runs on CoreExecutor, not on the caller's thread.
		CoreExecutor.runAsync(this::innerStart, getClass());
	}

	private void innerStart() {
		// tpe is filled in by callback once the bean exists, so it may still be null during the
		// first polls.
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);

		if (state == ModuleState.STARTED) {
			LOG.error("Module is already started");
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}

		try {
			// An unknown provider id yields null, and onSettingsChanged then returns without
			// searching.
			currentProvider = plugins.get(scaleSettings.getProvider());
			// Passing null selects silent mode, where a failed search does not throw.
			onSettingsChanged(null);
		} catch (final Exception e) {
			LOG.warn("Error on start scale module", e);
		}
	}

	@Override
	public void onSettingsChanged(Consumer<String> spinnerConsumer) throws ScalesException {
		if (!isEnabled() || currentProvider == null) {
			return;
		}
		// With a consumer, progress text is shown and a failed search throws; without one, a no-op
		// consumer is used and failure is tolerated.
		boolean throwException = true;
		if (spinnerConsumer != null) {
			spinnerConsumer.accept("Поиск весов");
		} else {
			spinnerConsumer = s -> {};
			throwException = false;
		}
		startProvider(spinnerConsumer, throwException);
	}

	private void startProvider(Consumer<String> spinnerConsumer, boolean throwException) throws ScalesException {
		//сначала пытаемся найти весы на сохраненном порту
		List<String> availablePorts = new ArrayList<>(SerialPortBridge.getAvailablePorts(Constants.SCALES));
		String lastUsedPort = currentProvider != null
				? StartModuleConfig.getProviderPort(Constants.SCALES, currentProvider.getProvider())
				: null;
		// Example: available [A, B, C] with saved B gives [B, A, C, B]. Available [B] stays [B],
		// because the size is 1 and no tail copy is added.
		if (lastUsedPort != null) {
			availablePorts.remove(lastUsedPort);
			availablePorts.add(0, lastUsedPort);
			if (availablePorts.size() > 1) {
				// если есть еще порты для поиска, добавляем порт и в конец
				availablePorts.add(lastUsedPort);
			}
		}
		if (currentProvider == null) {
			throw new ScalesException("Провайдер весов не найден");
		} else {
			try {
				// In silent mode a failed search is only logged, and the steps below still run.
				if (!currentProvider.search(spinnerConsumer, availablePorts)) {
					LOG.warn("Весы не найдены");
					if (throwException) {
						throw new ScalesException("Весы не найдены");
					}
				}

				//Уточняем USB-порт найденных весов
				String resolvedPort = NativeUtils.getInstance().resolveUSBPort(currentProvider.getPort(),
						currentProvider.getProvider().equals("shtrih_slim200") ? USBDeviceType.SCALES_SLIM : USBDeviceType.SCALES);
				currentProvider.setPort(resolvedPort);
				// State, settings and the connected flag are set before currentProvider.start(),
				// so they stay set if start throws a CashException that is only logged below.
				state = ModuleState.STARTED;
				scaleSettings.setUseScales(true);
				scaleSettings.setProvider(currentProvider.getProvider());
				scaleConnected = true;

				currentProvider.start();
				// Marking the port as used runs asynchronously and reads the port resolved above.
				CoreExecutor.runAsync(() -> SerialPortBridge.markPortAsUsed(getPort(), Constants.SCALES,
						currentProvider.getProvider()), getClass());
			} catch (final ScalesException e) {
				throw e;
			} catch (final CashException e) {
				LOG.warn(e.getMessage(), e);
			}

		}
		// Also reached after a logged CashException, so polling is registered in that case too.
		TimeManager.getScalesManager().setScalesWorker(scalesWorker);
	}

	@Override
	public void stop() throws ScalesException {
		try {
			// Settings are cleared before the plugin is stopped.
			scaleSettings.setUseScales(false);
			scaleSettings.setProvider(null);
			if (currentProvider != null) {
				currentProvider.stop();
				SerialPortBridge.releasePort(getPort(), Constants.SCALES, currentProvider.getProvider());
			}
		} catch (NullPointerException e) {
			LOG.error("Can't stop scales. {}.Message is «{}»", e.getClass().getSimpleName(), e.getMessage());
		} catch (final Exception e) {
			LOG.error("Can't stop scales. {}.Message is «{}»", e.getClass().getSimpleName(), e.getMessage());
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}
		// Unregistering the worker ends polling.
		TimeManager.getScalesManager().setScalesWorker(null);
		currentProvider = null;
		state = ModuleState.LOADED;
	}

	@Override
	public ScalesParameters getParameters() {
		return getParametersSynchronically();
	}

	@Override
	public void setZero() {
		setZeroSynchronically();
	}

	@Override
	public void setTare() {
		setTareSynchronicity(0);
	}

	@Override
	public void setTare(int tareWeight) {
		setTareSynchronicity(tareWeight);
	}

	/**
	 * Synchronized on this, like the other device calls, so tare, zero, parameters and weight
	 * reads never overlap.
	 */
	private synchronized void setTareSynchronicity(int tareWeight) {
		if (scaleIsConnected()) {
			Optional.ofNullable(currentProvider).ifPresent(plugin -> plugin.setTare(tareWeight));
		}
	}

	private synchronized ScalesParameters getParametersSynchronically() {
		// Returns null when disconnected or when no provider is set.
		return scaleIsConnected() ? Optional.ofNullable(currentProvider).map(ScalesPlugin::getParameters).orElse(null) : null;
	}

	private synchronized void setZeroSynchronically() {
		if (scaleIsConnected()) {
			Optional.ofNullable(currentProvider).ifPresent(ScalesPlugin::setZero);
		}
	}

	@NotNull
	private synchronized WeightInfo getWeightSynchronously() throws ScalesException {
		// With no provider, an empty WeightInfo is returned rather than null.
		return Optional.ofNullable(currentProvider)
				.map(ScalesPlugin::getWeight)
				.orElse(new WeightInfo());
	}

	public void setWeightMode(WeightMode weightMode) {
		// With no provider, the poll interval falls back to 10 seconds; expireNow makes the next
		// poll run at once instead of after the old interval.
		Duration interval = Optional.ofNullable(currentProvider)
				.map(p -> p.setMode(weightMode).getInterval(weightMode))
				.orElse(Duration.ofSeconds(10));
		scalesWorker.update(interval);
		scalesWorker.expireNow();
	}

	@Override
	public WeightInfo getWeight() throws ScalesException {
		// If the listener holds the flag, an empty result is returned and the listener's last
		// weight is cleared, so its next successful poll always fires a weight-change event.
		if (!tryToSwitchLock()){
			scalesListener.reset();
			return new WeightInfo();
		}

		if (state != ModuleState.STARTED) {
			LOG.error("Module is not started");
			// The finally below does not cover this branch, so the flag is released before
			// throwing.
			unlockOperationLocker();
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}

		try {
			if (!scaleIsConnected()) {
				// Thrown inside the try so that the finally releases the flag.
				throw new ScalesConnectionException(StringUtils.defaultString(lastErrorMessage, "Scales connection error"));
			}
			return getWeightSynchronously();

		} catch (Exception e) {
			LOG.error("Can't get weight. {}.Message is «{}»", e.getClass().getSimpleName(), e.getMessage());
			throw e;
		} finally {
			unlockOperationLocker();
		}
	}

	@Override
	public boolean moduleCheckState() {
		return scaleIsConnected();
	}

	private class ScaleListener implements Runnable {

		/**
		 * Starts true so that the first failure takes the "first failure" branch.
		 */
		private boolean isConnected = true;
		private boolean scaleError = false;
		@Nullable
		private WeightInfo newWeight;
		private final Timer timer = Timer.of(TIME_OUT);

		void reset() {
			newWeight = null;
		}

		@Override
		public void run() {
			if (!isEnabled()) {
				return;
			}
			if (state != ModuleState.STARTED) {
				// Any tick before start, or after stop, marks the scales disconnected.
				setScaleConnected(false);
				return;
			}

			// Skips this tick while getWeight holds the flag.
			if (!tryToSwitchLock()) {
				return;
			}
			try {
				WeightInfo w = getWeightSynchronously();
				// Reports when the reading differs from the last one reported, or after recovery
				// from a connection loss.
				if (!w.equals(newWeight) || !isConnected) {
					newWeight = w;
					LOG.info("Weight updated: {}", newWeight);
					if (tpe != null) {
						tpe.eventWeightChange(newWeight);
					}
				}
				// Online is announced after a connection loss or a device error.
				if ((!isConnected || scaleError) && tpe != null) {
					tpe.eventScaleModuleOnline();
				}
				setScaleConnected(true);
				scaleError = false;
				isConnected = true;
			} catch (ScalesErrorException e) {
				lastErrorMessage = e.getMessage();
				if (tpe != null) {
					tpe.eventScalesError(lastErrorMessage);
				}
				setScaleConnected(true);
				scaleError = true;
				isConnected = true;

			} catch (ScalesException e) {
				lastErrorMessage = e.getMessage();
				// On the first failure, an error is reported and the timer is restarted, but the
				// connected flag is kept. Example: failures at 0 s and 1 s send only the error
				// event; a failure at 3 s or later sends offline and clears the flag, and every
				// later failing tick repeats this.
				if (isConnected) {
					if (tpe != null) {
						tpe.eventScalesError(lastErrorMessage);
					}
					isConnected = false;
					timer.restart();
					LOG.error("Can't check scales. {}.Message is «{}»", e.getClass().getSimpleName(), e.getMessage());
				} else {
					if (timer.isExpired()) {
						if (tpe != null) {
							tpe.eventScaleModuleOffline();
						}
						setScaleConnected(false);
					}
				}
			} finally {
				unlockOperationLocker();
			}
		}

	}

	private synchronized boolean scaleIsConnected() {
		return scaleConnected;
	}

	private synchronized void setScaleConnected(boolean scaleConnected) {
		this.scaleConnected = scaleConnected;
	}

	@Override
	public void setCurrentProvider(ScalesPlugin provider) {
		// The old plugin is stopped and its port released; state and the connected flag are left
		// unchanged. provider must be non-null, because its id is saved in the settings.
		if (currentProvider != null) {
			currentProvider.stop();
			SerialPortBridge.releasePort(getPort(), Constants.SCALES, currentProvider.getProvider());
		}
		this.currentProvider = provider;
		scaleSettings.setProvider(provider.getProvider());
	}

	@Nullable
	@Override
	public ScalesPlugin getCurrentProvider() {
		return this.currentProvider;
	}

	/**
	 * Holds both this and the flag's monitor, so the check and the set happen as one step against
	 * other callers of this method.
	 */
	private synchronized boolean tryToSwitchLock(){
		synchronized (operationInProgress){
			if (operationInProgress.get()){
				return false;
			}else{
				operationInProgress.set(true);
				return true;
			}
		}
	}

	/**
	 * Not synchronized; the atomic set alone releases the flag.
	 */
	private void unlockOperationLocker(){
		operationInProgress.set(false);
	}

	@Override
	public boolean isEnabled() {
		return scaleSettings.isUseScales();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling only sets the setting and starts no provider, while disabling runs a full stop.
		if (enabled) {
			scaleSettings.setUseScales(true);
		} else {
			stop();
		}
	}

	@Override
	public String getPort() {
		// Null when no provider is set.
		return currentProvider != null ? currentProvider.getPort() : null;
	}

	@Override
	public Collection<ScalesPlugin> getSupportedScales() {
		return plugins.values();
	}

	@Override
	public boolean isInteractive() {
		return Optional.ofNullable(currentProvider)
				.map(ScalesPlugin::isInteractive)
				.orElse(false);
	}

	@Override
	public Version getPluginVersion() {
		// Null when no provider is set.
		return Optional.ofNullable(currentProvider)
				.map(ScalesPlugin::getVersion)
				.orElse(null);
	}

}
