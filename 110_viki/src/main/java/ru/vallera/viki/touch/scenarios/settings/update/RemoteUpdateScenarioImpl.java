/*
 * Shows the result of an update check as a dialog, given product, patch data and flags in
 * RemoteUpdateParameters. executeSynced sends an empty or null patch list to nothingToUpdate,
 * which hides the update indicator and shows a "no updates" or "no free updates" dialog; any other
 * list goes to doUpdate, which builds an install card. The card's install action hands the same
 * parameters to the download-and-update scenario and then completes this scenario, while cancel
 * just completes it. The fiscal printer is filled in asynchronously by init and read by
 * nothingToUpdate and, on embedded installations, by doUpdate.
 */
package ru.vallera.viki.touch.scenarios.settings.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.update.DownloadAndUpdateScenario;
import ru.vallera.viki.core.scenarios.settings.update.RemoteUpdateParameters;
import ru.vallera.viki.core.scenarios.settings.update.RemoteUpdateScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUpdate;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardRichText;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.update.UpdateUtils;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;

public class RemoteUpdateScenarioImpl implements RemoteUpdateScenario {
    /**
     * Both rich-text blocks are wrapped between this opening tag and FOOTER_TAG, giving a single
     * div the user cannot edit.
     */
    private static final String HEADER_TAG = "<div contenteditable=\"false\">";
    private static final String FOOTER_TAG = "</div>";
    @UI
    private DialogManager dialogManager;
    @UI
    private StatusManager statusManager;
    @Use
    private DownloadAndUpdateScenario updateScenario;

    /**
     * Set by the callback registered in init and stays null until the printer bean becomes
     * available.
     */
    private FiscalPrinter fp;

    @Override
    public void executeSynced(RemoteUpdateParameters params) {
        // CollectionUtils.isEmpty treats a null patch list the same as an empty one.
        if (CollectionUtils.isEmpty(params.getPatchData().getPatches())) {
            nothingToUpdate(params.isHasForbidden());
        } else {
            doUpdate(params);
        }
    }

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, p -> fp = p);
    }

    private void doUpdate(RemoteUpdateParameters params) {
        StatusManager.UPDATE.show();

        PatchResponseData patchData = params.getPatchData();
        // The notice is shown only when a description with non-blank text exists; otherwise it is
        // removed so a notice from an earlier check does not linger.
        if (patchData.getDescription() != null && StringUtils.isNotBlank(patchData.getDescription().getNotificationText())) {
            statusManager.addStatus(InfoStatusItem.REMOTE_UPDATE_AVAILABLE, patchData.getDescription().getNotificationText());
        } else {
            statusManager.removeStatus(InfoStatusItem.REMOTE_UPDATE_AVAILABLE);
        }

		// Already-downloaded updates get a different header and an "Install" button, and the size
		// line is left empty because nothing remains to fetch. The license warning block is shown
		// only on embedded installations whose license state 8 is inactive.
		CardDialogEntity dialog = new CardDialogEntity(
				new CardDialogInfo()
						.setHeader(V.L(params.isAlreadyDownloaded() ? "Settings.RemoteUpdate.Header.Downloaded" :
								"Settings.RemoteUpdate.Header.Available",
								params.getUpdateProduct().getDescription(), CheckUpdateDaemon.getMaxVersion(patchData)))
						.setAdditionalHeader(
								params.isAlreadyDownloaded() ?
										StringUtils.EMPTY :
										V.L("Settings.RemoteUpdate.SizeInfo", getTotalUpdateSize(patchData))
						).setAdditionalStyle("-update_info"))
				.setRightAction(new DialogServerAction(
						new DialogActionInfo().setSkin(UISkins.BUTTON_BLUE)
								.setText(
										params.isAlreadyDownloaded() ?
												V.L("Common.Buttons.Install") :
												V.L("Common.Buttons.DownloadAndInstall")

								),
						(Runnable) () -> {
							// The download-and-update scenario runs first, and the void result is
							// only reported after it returns.
							updateScenario.runWith(params);
							completeScenarioVoidResult();
						})
				)
				.setCloseAction(
						new DialogServerAction(this::completeScenario, V.L("Common.Buttons.Cancel"))
				)
				.addItems(
						new CardRichText(getWarning())
								.setVisible(StartProductInfo.getInstance().isEmbedded() && !fp.getLicenseState(8).isActive()),
						new CardRichText(getVersionInfo(patchData))
				);
        dialogManager.showDialog(dialog);
    }


    private void nothingToUpdate(boolean hasForbidden) {
        StatusManager.UPDATE.hide();
        statusManager.removeStatus(InfoStatusItem.REMOTE_UPDATE_AVAILABLE);
        // License state 8 is read here without a null check, so the printer bean must already be
        // set.
        LicenseState licenceState = fp.getLicenseState(8);

        // The "no free updates" dialog needs both an inactive license and the forbidden flag from
        // the server; any other case shows "no updates" with the current version.
        dialogManager.showDialog(
                !licenceState.isActive() && hasForbidden?
                DialogsUpdate.infoNoFreeUpdates(V.L("Settings.RemoteUpdate.NoFreeUpdates"), licenceState.getForbiddenText(), this::completeScenario) :
                DialogsUpdate.infoNoUpdates(V.L("Settings.RemoteUpdate.NoUpdates", StartProductInfo.getInstance().getVersion().toComparableString()), this::completeScenario)
        );
    }
    
    /**
     * Builds a fixed warning in red inside the wrapper div; the parts are joined with no
     * separator.
     */
    private String getWarning() {
        List<String> result = new ArrayList<>();
        result.add(HEADER_TAG);

		result.add("<h1 style=\"color: #ef5350; padding-bottom: 8px;\">Внимание!</h1>");
		result.add("<span style=\"color: #ef5350\">Без лицензии «Дримкас Ключ» вам может быть доступен не весь функционал кассы</span>");

		result.add(FOOTER_TAG);
        return String.join(StringUtils.EMPTY, result);
    }

    /**
     * For each non-null info entry it adds an h1 heading followed by one element per content line.
     * A null description leaves only the empty wrapper div.
     */
    private String getVersionInfo(PatchResponseData patchData) {
        List<String> result = new ArrayList<>();
        result.add(HEADER_TAG);

        if (patchData.getDescription() != null) {
            patchData.getDescription().getInfo().stream().filter(Objects::nonNull).forEach(d -> {
                result.add("<h1>" + d.getHeader() + "</h1>");
                d.getContent().forEach(c -> result.add(createItem(c)));
            });
        }

        result.add(FOOTER_TAG);
        return String.join(StringUtils.EMPTY, result);
    }

    /**
     * A line that starts with the sublist prefix becomes an li with the prefix stripped; any other
     * line becomes a paragraph as is.
     */
    private String createItem(String value) {
        return StringUtils.startsWithAny(value, CSStringUtils.SUBLIST_PREFIX) ?
                "<li>" + CSStringUtils.replaceEachToEmpty(value, CSStringUtils.SUBLIST_PREFIX) + "</li>" :
                "<p>" + value + "</p>";
    }

    /**
     * Sums the file sizes of all patches. For example, two files of 1000 and 2048 bytes give 3048,
     * which is then formatted as readable text.
     */
    private String getTotalUpdateSize(PatchResponseData patchData) {
        return UpdateUtils.getReadableSize(
                patchData.getPatches().stream()
                        .map(PatchData::getFile)
                        .collect(Collectors.summarizingLong(FileData::getSize)).getSum()
        );
    }
}
