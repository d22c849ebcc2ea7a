/*
 * Builds the remote-update settings page with an auto-download toggle, a check-updates action and
 * a change-log entry. checkUpdates asks the update server about the start product first. It asks
 * about FM16 firmware only if the start product has no patches, and about COM Proxy on Windows
 * only if the firmware also has none. The last product asked about, its patches and a combined
 * forbidden flag go to the remote-update scenario. The patches are marked as already downloaded
 * when they equal the check daemon's cached response. updateStart and updateComProxy are the
 * after-download handlers that apply the fetched files. All service references come from
 * asynchronous callbacks in init and are null until delivered.
 */
package ru.vallera.viki.touch.scenarios.settings.update;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.update.ChangeLogScenario;
import ru.vallera.viki.core.scenarios.settings.update.RemoteUpdateParameters;
import ru.vallera.viki.core.scenarios.settings.update.RemoteUpdateScenario;
import ru.vallera.viki.core.scenarios.settings.update.UpdateSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUpdate;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.update.AfterDownloadListener;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.start.updater.UpdateStatus;
import ru.cynelin.start.updater.UpdateStatusHelper;

public class UpdateSettingsScenarioImpl implements UpdateSettingsScenario, CommonSettingsScenario {
    private static final Logger log = LoggerFactory.getLogger(UpdateSettingsScenarioImpl.class);

    private UpdateServerBridge updateServer;
    private FiscalPrinter fp;

    @UI private DialogManager dialogManager;
    @UI private SettingsPlaceManager settingsManager;

    @Use private RemoteUpdateScenario remoteUpdate;
    @Use private ChangeLogScenario changeLogScenario;

    private CheckUpdateDaemon checkUpdateDaemon;
    /**
     * Read once when the object is created; the toggle writes back through this same instance.
     */
    private final ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
    private SettingsPageEntity page;
    private ComProxyService comProxy;
	
	/**
	 * Saves the background-download flag. Turning it on starts a check right away instead of
	 * waiting for the daemon's next run.
	 */
	private void switchAutoDownload(boolean value) {
		settings.setBackgroundDownload(value);
		if (value) {
			checkUpdateDaemon.checkNow();
		}
	}

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, u -> updateServer = u);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, p -> fp = p);
        VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, c -> comProxy = c);
        // Unlike the beans above, the daemon comes from DaemonManager, but it is likewise assigned
        // only once it is available.
        DaemonManager.getWhenAvailable(CheckUpdateDaemon.class, d -> checkUpdateDaemon = d);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.RemoteUpdate");
    }

    @Override
    public void executeSynced() {
		// The toggle's starting position comes from the saved setting.
		ToggleSettingsItem useBackgroundDownload = new ToggleSettingsItem(V.L("Settings.RemoteUpdate.AutoDownload"), 
				V.L("Settings.RemoteUpdate.AutoDownload.Hint"), this::switchAutoDownload, settings.isBackgroundDownload());

        RunnableSettingsItem checkUpdatesItem = new RunnableSettingsItem(V.L("Settings.RemoteUpdate.Check"), this::checkUpdates);
        RunnableSettingsItem showHistoryItem = new RunnableSettingsItem(V.L("Settings.RemoteUpdate.ChangeLog"), changeLogScenario::run);
        
        // Without the daemon the check item is not bound, so its enabled state, title and
        // description stay unlinked to the daemon's properties.
        if (checkUpdateDaemon != null) {            
        	checkUpdatesItem.getEnabled().bind(checkUpdateDaemon.getCanCheckUpdateProperty());
        	checkUpdatesItem.getDescription().bind(checkUpdateDaemon.getDescriptionProperty());
        	checkUpdatesItem.getTitle().bind(checkUpdateDaemon.getTitleProperty());
        }
        // Kept in a field so onResume and the check-update paths can show the same page again.
        page = new SettingsPageEntity(
        		useBackgroundDownload,
        		checkUpdatesItem,
        		showHistoryItem
        );
        settingsManager.showSettingPage(page);
    }

	@Override
	public void onResume() {
		// Relies on page having been built by an earlier executeSynced.
		updateHead();
		settingsManager.showSettingPage(page);
	}

    private void checkUpdates() {
        try {
            // The spinner is shown before any server request. Both the success path and the error
            // dialog's callback finish by showing the settings page.
            dialogManager.showSpinner(V.L("Settings.RemoteUpdate.RequestUpdate"));
            
            //Запрос обновлений старта
            PatchResponseData downloaded = checkUpdateDaemon.getPathResponseData();
            // The start product carries updateStart as its after-download handler.
            UpdateProduct product = UpdateProduct.getStartProduct(this::updateStart);
            Version version = StartProductInfo.getInstance().getVersion();
            PatchResponseData available = updateServer.requestUpdatesList(product, version);
            // The flag is OR-ed across all queries, so a forbidden result from any product keeps
            // it true.
            boolean hasForbidden = available.isHasForbidden();
            
            //Запрос обновления прошивки, только если обновлений старта нет!            
			if (available.getPatches().isEmpty() && fp != null && fp.getInfo().getFirmware().isFM16()) {
				// Firmware downloads get an empty handler, so nothing is applied after they are
				// fetched.
				product = UpdateProduct.getFM16Product(d->{});
				version = fp.getInfo().getFirmware().getVersion();
				available = updateServer.requestUpdatesList(product, version);
				if (!hasForbidden) hasForbidden = available.isHasForbidden();
				
				// Запрос обновлений ComProxy, только если обновлений старта и ФР нет!  
				if (available.getPatches().isEmpty() && SystemUtils.IS_OS_WINDOWS) {
					product = UpdateProduct.getComProxyProduct(this::updateComProxy);
					// The COM Proxy version is read from the printer's info, so this branch also
					// relies on fp.
					version = fp.getInfo().getComProxyVersion();
					available = updateServer.requestUpdatesList(product, version);
					if (!hasForbidden) hasForbidden = available.isHasForbidden();
				}
			}
            
            // If the daemon has already downloaded a response equal to this one, the dialog offers
            // plain install; otherwise it offers download and install. A cached start-product
            // response cannot match a firmware or COM Proxy result, so those are always treated as
            // not downloaded.
            RemoteUpdateParameters params = downloaded != null && downloaded.equals(available) ?
                    new RemoteUpdateParameters(product, version, downloaded, true, hasForbidden) :
                    new RemoteUpdateParameters(product, version, available, false, hasForbidden);
            remoteUpdate.runWith(params);
            settingsManager.showSettingPage(page);
        } catch (Exception e) {
            // Any failure, including a missing service, is logged and shown with its message in an
            // error dialog.
            log.error("Error on check updates", e);
            dialogManager.showDialog(
                    DialogsUpdate.alertUpdateError(V.L("Settings.RemoteUpdate.Error.RequestUpdates"), e.getMessage(),
                            () -> settingsManager.showSettingPage(page)));
        }
    }

    /**
     * Records the downloaded patch file paths and metadata, then sets the status to UNZIP_FILES
     * for the start updater to pick up.
     */
    private void updateStart(AfterDownloadListener listener) {
        UpdateStatusHelper status = StartSystemInfo.getUpdateStatusHelper();
        status.setPatches(listener.getPatchData().getPatches().stream()
                .map(PatchData::getFile)
                .map(FileData::getPath).collect(Collectors.toList()));

        status.saveUpdateInfo(listener.getPatchData().getMeta());
        status.setStatus(UpdateStatus.UNZIP_FILES);
    }


    /**
     * обработка загруженных файлов обновления Прокси
     */
    private void updateComProxy(AfterDownloadListener listener) {

		// Progress text is passed through the listener's consumer, as are the service's own
		// messages below.
		listener.getMessageConsumer().accept("Обновление службы маршрутизации COM Proxy");

		// For each patch, the service is updated first, then the downloaded file is deleted and
		// the printer's provider port is set to the port the service now reports.
		for (PatchData data : listener.getPatchData().getPatches()) {
			String file = data.getFile().getPath();
			Path path = listener.getProduct().getFilePath(file);
			
			// устанавливаем последнюю версию
			comProxy.update(path,(s) -> listener.getMessageConsumer().accept(s));
			// удаление загруженного файла
			FileUtils.deleteQuietly(path.toFile());
			// установка нового порта ComProxy
			StartModuleConfig.setProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, comProxy.getPorts().posPort);
		}		
    }

}
