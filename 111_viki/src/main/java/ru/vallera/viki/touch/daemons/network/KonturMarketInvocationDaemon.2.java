package ru.vallera.viki.touch.daemons.network;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.replace;
import static ru.vallera.pos.fiscalprinter.LicenseInfo.CYNELIN_KEY_CODES;
import static ru.cynelin.start.services.comproxy.ServiceState.RUNNING;
import static ru.cynelin.start.services.comproxy.ServiceState.START_PENDING;
import static ru.cynelin.start.services.comproxy.ServiceState.STOPPED;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.core.AbstractJobDaemon;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.integration.CynelinIntegration;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.server.kontur_market.KonturMarketSettings;
import ru.cynelin.start.server.kontur_market.StatusListener;
import ru.cynelin.start.server.kontur_market.data.CatalogTask;
import ru.cynelin.start.server.kontur_market.data.KonturMarketData;
import ru.cynelin.start.server.kontur_market.data.RequestDataType;
import ru.cynelin.start.server.vnc.VNCRequestTaskData;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.vnc.VNCService;

/**
 * Polls the marketplace connector for catalog tasks, runs them, and acknowledges finished task ids
 * on the next poll. Status changes are shown in the ERP header indicator.
 */
public class KonturMarketInvocationDaemon extends AbstractJobDaemon implements StatusListener {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private KonturMarketConnector server;
	private StartCatalogService catalogService;
	private HubServerBridge hub;
	private VNCService vnc;
	private FiscalPrinter fp;
	private CynelinIntegration activator;
	private List<Long> taskResults = new ArrayList<>();
	private KonturMarketSettings settings;
	private StatusManager statusManager;

	@Override
	protected void initDaemon() {
		settings = SettingsManager.getSettings(KonturMarketSettings.class);
		// Beans arrive asynchronously, so any of these fields may still be null when a job runs.
		// The connector callback registers this listener first, then refreshes the indicator.
		VikiBundleManager.getBeanWhenAvailable(KonturMarketConnector.class, it -> {
			server = it;
			server.setStatusListener(this);
			onConnected();
		});
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalogService = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(VNCService.class, it -> vnc = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(CynelinIntegration.class, obj -> activator = obj);
	}

	@Override
	protected void doJob() throws HubServerException {
		if (!isEnable())
			return;
		boolean repeat;
		// Keeps polling while batches keep coming; the first empty batch ends the job.
		do {
			repeat = doJobInner();
		} while (repeat);
	}

	private boolean doJobInner() {
		try {
			// Ids completed in the previous batch go out with this poll. They are cleared only
			// after poll returns, so if it throws they are resent on the next attempt.
			List<CatalogTask> tasks = server.poll(taskResults);
			taskResults.clear();
			if (!CollectionUtils.isNotEmpty(tasks))
				return false;
			StatusManager.ERP.show(UISkins.STATUS_ERP_INCOMING);
			taskResults = processTasks(tasks);
			StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
			return true;
		} catch (Exception e) {
			log.error("Can't poll. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns the ids to acknowledge. Failed publish_log, request_vnc and key_activation tasks are
	 * acknowledged anyway after alerting the user. Failed clear_products and insert_products tasks
	 * are left out.
	 */
	private List<Long> processTasks(List<CatalogTask> tasks) {
		List<Long> completed = new ArrayList<>();
		if (tasks.isEmpty())
			return completed;
		Exception lastException = null;
		for (CatalogTask task : tasks) {
			RequestDataType taskDataType = task.getDataType();
			KonturMarketData data = task.getData();
			try {
				switch (taskDataType) {
					case clear_products:
						catalogService.deleteAllProducts();
						break;
					case insert_products:
						if (data != null) {
							catalogService.importKonturMarketProducts(data.getUpdatedProducts());
							// Each deleted id becomes a pattern with literal percent signs, e.g.
							// 42 becomes "42;%;%".
							catalogService.deleteKonturMarketProducts(data.getDeletedProductIds().stream().map(id -> String.format("%s;%%;%%", id.toString())).collect(Collectors.toSet()));
						}
						break;
					case publish_log:
						// Holder so the callback can hand back the URL.
						AtomicReference<String> logURL = new AtomicReference<>();
						String logNumber = hub.publishLog(logURL::set, this::showStatus);
						log.info("Log {} stored and available by URL: {}", logNumber, logURL.get());
						break;
					case key_activation:
						if (data != null) {
							String key = data.getKey();
							if (isNotBlank(key)) {
								// Takes a snapshot before activation, so only licenses that newly
								// appear and carry a key code are named. If none appear, the
								// generic "activated" text is used.
								Collection<LicenseInfo> oldLicenses = fp.getInfo().getLicenses().values();
								fp.keyActivation(key);
								Collection<LicenseInfo> licenses = fp.getInfo().getLicenses().values();
								String statusText = defaultIfBlank(licenses.stream()
										.filter(license -> CYNELIN_KEY_CODES.contains(license.getCode()) && !oldLicenses.contains(license))
										.map(license -> V.L("Settings.AboutDevice.Licenses.KeyActivated.WithName", license.getCynelinKeyDescription()))
										.collect(Collectors.joining(", ")), V.L("Settings.AboutDevice.Licenses.KeyActivated"));
								showStatus(InfoStatusItem.KEY_ACTIVATION, statusText);
								activator.activationNotification(data.getPin(), key, true, null);
							}
						}
						break;
					case request_vnc:
						if (data != null) {
							VNCRequestTaskData taskData = data.getVncRequestTaskData();
							if (taskData != null) {
								if (!vnc.isInstalled())
									throw new Exception("Сервис " + vnc.getName() + " не установлен");
								if (taskData.isConnect()) {
									// A running agent is stopped first so the new host, port and
									// mesh id take effect on start.
									if (vnc.getState(true) == RUNNING)
										vnc.stop();
									vnc.requestSettings(taskData.getHost(), taskData.getPort(), taskData.getMeshId());
									vnc.start();
									ServiceState state = vnc.getState(true);
									// A start that is still pending counts as success.
									if (state != RUNNING && state != START_PENDING)
										throw new Exception("Не удалось запустить VNC агент");
									showStatus(InfoStatusItem.VNC_CONNECTED);
								} else {
									vnc.stop();
									if (vnc.getState(true) != STOPPED)
										throw new Exception("Не удалось остановить VNC агент");
									showStatus(InfoStatusItem.VNC_DISCONNECTED);
								}
							}
						}
						break;
				}
				completed.add(task.getTaskId());
				log.info("Task '{}' (taskId: {}) completed", taskDataType, task.getTaskId());
			} catch (Exception e) {
				if (taskDataType == RequestDataType.publish_log) {
					completed.add(task.getTaskId());
					// Newlines become non-breaking spaces so the alert stays on one line.
					showStatus(AlertStatusItem.LOG_SAVING, replace(e.getMessage(), "\n", "\u00a0"));
				} else if (taskDataType == RequestDataType.request_vnc) {
					completed.add(task.getTaskId());
					showStatus(AlertStatusItem.VNC_ERROR, e.getMessage());
				} else if (taskDataType == RequestDataType.key_activation) {
					completed.add(task.getTaskId());
					showStatus(AlertStatusItem.KEY_ACTIVATION, "Ошибка активации ключа: " + e.getMessage());
					if (data != null && isNotBlank(data.getKey()))
						activator.activationNotification(data.getPin(), data.getKey(), false, "Ошибка активации ключа: " + e.getMessage());
				}
				lastException = e;
				log.error("Task '{}' (taskId: {}) failed. {}.message is '{}'",
						taskDataType, task.getTaskId(), e.getClass().getSimpleName(), e.getMessage());
			}
		}
		// Reached only when every task failed, so lastException is set here. Throwing sends the
		// job into the error path.
		if (completed.isEmpty())
			throw new CashException(lastException.getMessage());
		return completed;
	}

	/**
	 * Clears every earlier log, VNC and key status, so only the newest one is visible. Does
	 * nothing while no status manager is available.
	 */
	private void showStatus(StatusItem statusItem, String... message) {
		Optional.ofNullable(getStatusManager()).ifPresent(statusManager -> {
			statusManager.removeStatuses(
					InfoStatusItem.LOG_SAVING,
					InfoStatusItem.LOG_SAVING,
					AlertStatusItem.LOG_SAVING,
					InfoStatusItem.VNC_CONNECTED,
					InfoStatusItem.VNC_DISCONNECTED,
					AlertStatusItem.VNC_ERROR,
					InfoStatusItem.KEY_ACTIVATION,
					AlertStatusItem.KEY_ACTIVATION
			);
			statusManager.addTemporaryStatus(statusItem, message);
		});
	}

	/**
	 * Cached once obtained; asked again on each call while the UI still returns null.
	 */
	private StatusManager getStatusManager() {
		if (statusManager == null)
			statusManager = UIManager.getUISync().getStatusManager();
		return statusManager;
	}

	@Override
	protected Duration getOfflineInterval() {
		return settings.getOfflineInterval();
	}

	@Override
	protected Duration getOnlineInterval() {
		return settings.getOnlineInterval();
	}

	@Override
	protected void doStop() {
		StatusManager.ERP.hide();
	}

	@Override
	protected void doOffline(Exception e) {
		StatusManager.ERP.show(UISkins.STATUS_ERP_DISCONNECTED);
	}

	@Override
	protected void doOnline() {
		StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
	}

	@Override
	public boolean isEnable() {
		// Needs both the connector bean and a configured token.
		return server != null && settings.getToken() != null;
	}

	@Override
	public void onOutgoing() {
		StatusManager.ERP.show(UISkins.STATUS_ERP_OUTGOING);
	}

	@Override
	public void onConnected() {
		if (isEnable())
			StatusManager.ERP.show(UISkins.STATUS_ERP_CONNECTED);
	}

}
