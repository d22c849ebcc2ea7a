/*
 * Manages one selected scales plugin at a time. It picks the plugin named by the provider in
 * settings, searches serial ports for the device, starts it, and hands a periodic worker to the
 * scales time manager. The worker's ScaleListener polls the weight, tracks connection and error
 * state, and reports changes, errors, and online and offline transitions to TechProcessEvents.
 * getWeight and the listener share an atomic flag, so a read attempted while the other holds it is
 * skipped. start must run before getWeight can succeed, and stop releases the port and returns the
 * module to LOADED.
 */
package ru.vallera.pos.scales;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.cynelin.semver.Version;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.time.Timer;

/**
 * Класс для работы с весами
 * 
 *
 */
public class ScalesImpl implements Scales {

	private static final Logger LOG = LoggerFactory.getLogger(ScalesImpl.class);
	/**
	 * How long the listener keeps the scales marked connected after the first failed read before
	 * it declares them offline.
	 */
	private static final java.time.Duration TIME_OUT = java.time.Duration.ofSeconds(3);

	private final ScalesSettings scaleSettings = SettingsManager.getSettings(ScalesSettings.class);

	/**
	 * Plugins keyed by provider name. Collectors.toMap throws IllegalStateException if two plugins
	 * share a provider name.
	 */
	private final Map<String, ScalesPlugin> pluginsByProvider;
	private final List<ScalesPlugin> plugins;
	@Nullable
	private ScalesPlugin currentProvider;
	/**
	 * Set asynchronously once the bean is available. Until then, listener events are dropped.
	 */
	private TechProcessEvents tpe;
	private ModuleState state;

	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private boolean scaleConnected;
	private final AtomicBoolean operationInProgress = new AtomicBoolean(false);
	/**
	 * Message of the last exception caught by the listener, reused by getWeight when the scales
	 * are disconnected.
	 */
	private String lastErrorMessage;

    private final ScaleListener scalesListener = new ScaleListener();
	/**
	 * Starts at the IDLE interval and is registered with the scales manager only after
	 * startProvider runs.
	 */
	private final TimeWorker scalesWorker = new TimeWorker(WeightMode.IDLE.getInterval(), ScalesImpl.class, scalesListener);
	
	public ScalesImpl(List<ScalesPlugin> plugins) {
		state = ModuleState.LOADED;
		processOldConfigs(plugins);
		this.plugins = plugins;
		pluginsByProvider = this.plugins.stream().collect(Collectors.toMap(ScalesPlugin::getProvider, Function.identity()));		
	}

	/**
	 * For each plugin that has an old "scale" config file, copies a non-blank port into the SCALES
	 * config and deletes the file. An IOException is logged and the loop continues.
	 */
	private void processOldConfigs(List<ScalesPlugin> plugins) {
		plugins.stream()
				.map(ScalesPlugin::getProvider)
				.forEach(pluginName -> {
					Path config = StartModuleConfig.makePluginConfigPath("scale", pluginName);
					if (Files.exists(config))
					{
						try
						{						
							String port = StartModuleConfig.getProviderPort("scale", pluginName);
							if (StringUtils.isNotBlank(port))
							{
								StartModuleConfig.setProviderPort(Constants.SCALES, pluginName, port);
							}
							Files.deleteIfExists(config);							
						} catch (IOException	exception)
						{
							LOG.warn("Can't delete old config file {}", config.toAbsolutePath(), exception);
						}						
					}					
				});		
	}

	/**
	 * @throws ScalesException
	 */
	public void start() throws ScalesException
	{
		// Registers a callback instead of waiting. It runs before the state check, so tpe may
		// still be null when polling begins.
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
		if (state == ModuleState.STARTED)
		{
			LOG.error("Module is already started");
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}
		try
		{
			// An unknown provider name leaves currentProvider null, and onSettingsChanged then
			// returns without searching.
			currentProvider = pluginsByProvider.get(scaleSettings.getProvider());
			// A null consumer makes the search silent and non-throwing. Any exception here is only
			// logged.
			onSettingsChanged(null);						
		} catch (Exception e)
		{
			LOG.warn("Error on start scale module", e);
		}
	}

	/**
	 * With a consumer, the consumer gets a progress text and a failed search throws. With null, a
	 * no-op consumer is used and a failure is only logged.
	 */
	public void onSettingsChanged(Consumer<String> spinnerConsumer) throws ScalesException
	{
		if (!isEnabled() || currentProvider == null)
		{
			return;
		}		
		boolean throwException = true;
		if (spinnerConsumer != null)
		{
			spinnerConsumer.accept("Поиск весов");
		} else
		{
			spinnerConsumer = t -> {};
			throwException = false;
		}
		startProvider(spinnerConsumer, throwException);				
	}

	private void startProvider(Consumer<String> spinnerConsumer, boolean throwException) throws ScalesException
	{
		List<String> availablePorts = new ArrayList<>(SerialPortBridge.getAvailablePorts(Constants.SCALES));
		String lastUsedPort = currentProvider != null ? StartModuleConfig.getProviderPort(Constants.SCALES, currentProvider.getProvider()) : null;
		// Puts the last-used port first and, if other ports exist, also last. For example, [COM1,
		// COM3] with COM3 last used becomes [COM3, COM1, COM3].
		if (lastUsedPort != null)
		{
			availablePorts.remove(lastUsedPort);
			availablePorts.add(0, lastUsedPort);
			if (availablePorts.size() > 1)
			{
				availablePorts.add(lastUsedPort);
			}
		}
		try
		{
			if (currentProvider == null)
			{
				throw new ScalesException("Провайдер весов не найден");
			}
			// When throwException is false, a failed search still falls through and marks the
			// module started below.
			if (!currentProvider.search(spinnerConsumer, availablePorts))
			{
				LOG.warn("Весы не найдены");
				if (throwException)
					throw new ScalesException("Весы не найдены");
			}
			// A CashException from these steps is only logged, and the worker is still registered
			// below.
			state = ModuleState.STARTED;
			scaleSettings.setUseScales(true);
			scaleSettings.setProvider(currentProvider.getProvider());
			scaleConnected = true;
			SerialPortBridge.markPortAsUsed(getPort(), Constants.SCALES, currentProvider.getProvider());
			currentProvider.start();
		} catch (ScalesException e)
		{
			throw e;
		} catch (CashException e)
		{
			LOG.warn(e.getMessage(), e);
		}
		TimeManager.getScalesManager().setScalesWorker(scalesWorker);		
	}

	/**
	 * @throws ScalesException в случае ошибки
	 */
	public void stop() throws ScalesException
	{
		// Settings are cleared first. Any failure is rethrown as ScalesException, leaving
		// currentProvider, state and the worker registration as they were.
		try
		{
			scaleSettings.setUseScales(false);
			scaleSettings.setProvider(null);
			if (currentProvider != null)
			{
				currentProvider.stop();
				// getPort reads currentProvider, so the port is released before that field is
				// cleared.
				SerialPortBridge.releasePort(getPort(), Constants.SCALES, currentProvider.getProvider());
			}
		} catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}
		TimeManager.getScalesManager().setScalesWorker(null);
		
		currentProvider = null;
		state = ModuleState.LOADED;
	}

	@Override
	public ScalesParameters getParameters()
	{
		// These calls go through synchronized helpers, so they never overlap a weight read, and
		// they do nothing or return null while the scales are disconnected.
		return getParametersSynchronically();
	}

	@Override
	public void setZero()
	{
		setZeroSynchronically();
	}

	@Override
	public void setTare()
	{
		setTareSynchronically(0);
	}

	@Override
	public void setTare(int tareWeight)
	{
		setTareSynchronically(tareWeight);
	}

	private synchronized void setTareSynchronically(int tareWeight)
	{
		if (scaleIsConnected())
		{
			Optional.ofNullable(currentProvider).ifPresent(d -> d.setTare(tareWeight));
		}		
	}

	private synchronized ScalesParameters getParametersSynchronically()
	{
		return scaleIsConnected() ? Optional.ofNullable(currentProvider).map(ScalesPlugin::getParameters).orElse(null) : null;
	}

	private synchronized void setZeroSynchronically()
	{
		if (scaleIsConnected())
		{
			Optional.ofNullable(currentProvider).ifPresent(ScalesPlugin::setZero);
		}
	}

	@NotNull
	private synchronized WeightInfo getWeightSynchronously() throws ScalesException
	{
		// Returns an empty WeightInfo when no provider is set. Unlike the other helpers, it does
		// not check the connection.
		return Optional.ofNullable(currentProvider).map(ScalesPlugin::getWeight).orElse(new WeightInfo());	
	}

	/**
	 * Изменяет расписание запроса веса с весов
	 * 
	 * @param weightMode - режим работы запроса веса
	 * см. {@link WeightMode}
	 */
	public void setWeightMode(WeightMode weightMode)
	{
		// Uses the plugin's interval for the mode, or 10 seconds when there is no provider, then
		// expires the worker's current wait.
		Duration interval = Optional.ofNullable(currentProvider).map(p -> p.getInterval(weightMode)).orElse(Duration.ofSeconds(10));
		scalesWorker.update(interval);
		scalesWorker.expireNow();
	}

	@Override
	public WeightInfo getWeight() throws ScalesException
	{
		// While the listener holds the flag, clearing its cached weight makes its next poll report
		// the weight as changed.
		if (!tryToSwitchLock())
		{
			scalesListener.reset();
			return new WeightInfo();
		}
		
		if (state != ModuleState.STARTED)
		{
			LOG.error("Module is not started");
			// Released here because this throw is outside the try whose finally would release it.
			unlockOperationLocker();
			throw new ScalesException(ResBundleScales.getString("ERROR_MODULE_STATE"));
		}
		try
		{
			if (!scaleIsConnected())
			{
				throw new ScalesConnectionException(StringUtils.defaultString(lastErrorMessage, "Scales connection error"));
			}
			return getWeightSynchronously();						
		} catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			throw e;
		} finally
		{
			unlockOperationLocker();
		}
	}

	@Override
	public boolean moduleCheckState()
	{
		return scaleIsConnected();
	}

	/**
	 * Polling task run by scalesWorker. Its fields persist between runs, so events fire only on
	 * transitions or changes.
	 */
	private class ScaleListener implements Runnable  {
		private boolean isConnected = true;
		private boolean scaleError = false;
		@Nullable
		private WeightInfo newWeight;
		private final Timer timer = Timer.of(TIME_OUT);

		void reset()
		{
			newWeight = null;
		}

		@Override
		public void run()
		{
			if (!isEnabled())
			{
				return;
			}
			if (state != ModuleState.STARTED)
			{
				setScaleConnected(false);
				return;
			}
			// Skips this tick while getWeight holds the flag.
			if (!tryToSwitchLock())
			{
				return;
			}
			try
			{
				WeightInfo w = getWeightSynchronously();
				// Reports the weight when it differs from the last one reported, or after a
				// disconnect.
				if (!w.equals(newWeight) || !isConnected)
				{
					newWeight = w;
					LOG.info("Weight updated: {}", newWeight);
					if (tpe != null)
					{
						tpe.eventWeightChange(newWeight);
					}
				}
				if (!isConnected || scaleError)
				{
					if (tpe != null)
					{
						tpe.eventScaleModuleOnline();
					}
				}
				setScaleConnected(true);
				scaleError = false;
				isConnected = true;
			} catch (ScalesErrorException e)
			{
				lastErrorMessage = e.getMessage();
				if (tpe != null)
				{
					tpe.eventScalesError(lastErrorMessage);
				}
				setScaleConnected(true);
				scaleError = true;
				isConnected = true;
			} catch (ScalesException e)
			{
				lastErrorMessage = e.getMessage();
				// First failure: report the error, start the timer and keep scaleConnected true.
				// Later failures, once 3 seconds have passed since the first: send offline and
				// mark disconnected, repeating this on each failed poll.
				if (isConnected)
				{
					if (tpe != null)
					{
						tpe.eventScalesError(lastErrorMessage);
					}
					isConnected = false;
					timer.restart();
					LOG.error(e.getMessage(), e);
				} else
				{
					if (timer.isExpired())
					{
						if (tpe != null)
						{
							tpe.eventScaleModuleOffline();
						}
						setScaleConnected(false);
					}
				}
			} finally
			{
				// Reached only after the flag was taken. The early returns above never hold it.
				unlockOperationLocker();
			}
		}
	}

	/**
	 * @return состояние весов
	 */
	private synchronized boolean scaleIsConnected()
	{
		return scaleConnected;
	}

	/**
	 * @param scaleConnected - подключенное состояние весов
	 */
	private synchronized void setScaleConnected(boolean scaleConnected)
	{
		this.scaleConnected = scaleConnected;
	}

	/**
	 * Stops the old plugin and releases its port, but does not start the new one. A null provider
	 * throws at getProvider after the field is already cleared.
	 */
	public void setCurrentProvider(ScalesPlugin provider)
	{
		if (currentProvider != null)
		{
			currentProvider.stop();
			SerialPortBridge.releasePort(getPort(), Constants.SCALES, currentProvider.getProvider());
		}
		currentProvider = provider;
		scaleSettings.setProvider(provider.getProvider());
	}

	@Override
	@Nullable
	public ScalesPlugin getCurrentProvider()
	{
		return currentProvider;
	}

	/**
	 * Locker для регулировки доступа к весам. Используется для выключения параллельного 
	 * доступа к весам из различных потоков.
	 * 
	 * @return true - блокировка захвачена этим вызовом
	 */
	private synchronized boolean tryToSwitchLock()
	{
		synchronized (operationInProgress)
		{
			if (operationInProgress.get())
			{
				return false;
			}
			operationInProgress.set(true);
			return true;
		}		
	}

	
	private void unlockOperationLocker()
	{
		operationInProgress.set(false);
	}

	public boolean isEnabled()
	{
		return scaleSettings.isUseScales();
	}

	/**
	 * Enabling only sets the flag and does not search or start the provider.
	 */
	public void setEnabled(boolean enabled)
	{
		if (enabled)
		{
			scaleSettings.setUseScales(true);
		} else
		{
			stop();
		}
	}

	public String getPort()
	{
		return currentProvider != null ? currentProvider.getPort() : null;
	}

	@Override
	public List<ScalesPlugin> getSupportedScales()
	{
		return plugins;
	}

	@Override
	public boolean isInteractive()
	{
		return Optional.ofNullable(currentProvider).map(ScalesPlugin::isInteractive).orElse(false);
	}

	@Override
	public Version getPluginVersion()
	{
		return Optional.ofNullable(currentProvider).map(ScalesPlugin::getVersion).orElse(null);
	}
}
