package ru.vallera.viki.touch.scenarios.acceptance.edo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.acceptance.edo.DisaggregationScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoDeclineScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoDeleteScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoMode;
import ru.vallera.viki.core.scenarios.acceptance.edo.SaveWaybillsErrorsScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.contact.EdoContactMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.EdoWaybillInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisTicketInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRunnable;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.EgaisUIMapper;
import ru.cynelin.edo.Certificate;
import ru.cynelin.edo.CertificateInfo;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.start.server.dadata.domain.AddressData;
import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;
import ru.cynelin.start.server.hub.domain.register_edx.Address;
import ru.cynelin.start.server.hub.domain.register_edx.Person;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequestData;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.PriceFormatter;

@ForbiddenStates({
		ForbiddenState.EDO_UNSUPPORTED, 
		ForbiddenState.EDO_INACTIVE, 
		ForbiddenState.EDO_EXPIRED 
})
public class EdoModeImpl implements EdoMode {
	
	private static final Logger log = LoggerFactory.getLogger(EdoModeImpl.class);
	private EdoModule edoModule;
	private HubServerBridge hub;
	private DaDataBridge dadataService;
	private final EdoSettings edoSettings = SettingsManager.getSettings( EdoSettings.class);
	private final PriceFormatter priceFormatter = new PriceFormatter();
	private Map<String, EdoWayBill> wayBills = new HashMap<>();
	private @Nullable EdoWayBill currentlyDisplayedWayBill;
	private final List<MenuServerAction> kebabActions = new ArrayList<>();
	
	@UI private AcceptancePlaceManager acceptanceManager;
	@UI private DialogManager dialogs;

	@Use private EdoDeleteScenario deleteScenario;
	@Use private EdoEditScenario editScenario;
	@Use private EdoDeclineScenario declineScenario;
	@Use private EdoContactMode edoContactMode;
	@Use private DisaggregationScenario disaggregation;
	@Use private SaveWaybillsErrorsScenario saveWaybillsErrors;

	@Override
	public void init() {
		// These beans are assigned through callbacks once they become available, so the fields
		// stay null until then.
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, obj -> hub = obj);
		VikiBundleManager.getBeanWhenAvailable(DaDataBridge.class, it -> dadataService = it);
		kebabActions.add(UIMapper.createKebabAction(V.L("Acceptance.Goods.Contact"), edoContactMode::activate));
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.Acceptance");
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.MENU;
	}

	@Override
	public void onActivateMode() {
		// The id of the open document is kept before clearing so the rebuilt list can select it
		// again; clearing also lets the next showDocument render even the same waybill object.
		String docId = resetCurrentDocument();
		acceptanceManager.showHint("");
		acceptanceManager.setPlaceName("edo");
		acceptanceManager.show();
		EgaisDocumentListEntity listPage = getAcceptanceListPage(true);
		updateAcceptanceList(listPage, docId);
	}
	
	@Override
	public AcceptancePlaceManager getAcceptancePlaceManager() {
		return acceptanceManager;
	}

	@Override
	public EdoWayBill getWayBills(String itemIdentity) {
		return wayBills.get(itemIdentity);
	}
	
	@Override
	public void showHint() {
		acceptanceManager.showHint(wayBills.isEmpty() ? V.L("Edo.Acceptance.Hint.Empty"): V.L("Edo.Acceptance.Hint"));
	}

	private EgaisDocumentListEntity getAcceptanceListPage(boolean refresh) {
		return getAcceptanceListPage(refresh, false);
	}

	private EgaisDocumentListEntity getAcceptanceListPage(boolean refresh, boolean forceRefresh) {
		SpinnerEntity spinner = new SpinnerEntity(new TextInfo(V.L("Edo.Acceptance.DocumentLoading")));
		if (refresh) {
			dialogs.showSpinner(spinner);
		}
		showHint();
		acceptanceManager.deselectItem();
		EgaisDocumentListGroup notProcessed = new EgaisDocumentListGroup(V.L("Acceptance.Unprocessed"));
		EgaisDocumentListGroup processed = new EgaisDocumentListGroup(V.L("Acceptance.Processed"));
		EgaisDocumentListGroup archive = new EgaisDocumentListGroup(V.L("Acceptance.Archive"));
		try {
			List<EdoWayBill> notProcessedList = new ArrayList<>();
			List<EdoWayBill> processedList = new ArrayList<>();
			List<EdoWayBill> archiveList = new ArrayList<>();
			// When refresh is false, the list is rebuilt only from the cached waybills, without
			// contacting the EDO module.
			if (refresh) {
				log.debug("getAcceptanceListPage synchronize");
				updateWayBills(edoModule.refreshDocuments(forceRefresh, spinner::setText, spinner::setPercent));
			}
			// A waybill that is in none of the three states appears in no group.
			if (!wayBills.isEmpty()) {
				for (EdoWayBill wayBill : wayBills.values()) {
					if (wayBill.isNotProcessed()) {
						notProcessedList.add(wayBill);
					} else if (wayBill.isInProcess()) {
						processedList.add(wayBill);
					} else if (wayBill.isInArchive()) {
						archiveList.add(wayBill);
					}
				}
				notProcessed.setItems(documentToItems(notProcessedList));
				processed.setItems(documentToItems(processedList));
				archive.setItems(documentToItems(archiveList));
			}
			dialogs.hideSpinner();
		} catch (EdoNeedRegisterException e) {
			dialogs.showDialog(DialogsCommons.warnConfirmation(DialogImage.BAD,
					"Зарегистрировать", "Регистрация в ЭДО", 
					"Выбранный сертификат не зарегистрирован в ЭДО\u00a0Такском",
					this::registration, dialogs::closeDialog));
			return null;
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(
					DialogsEdo.alertWithError(V.L("Acceptance.Error.GetListDescription"), e.getMessage(), dialogs::closeDialog)
			);
			return null;
		}
		return new EgaisDocumentListEntity(Arrays.asList(notProcessed, processed, archive));
	}
	
	private void registration() {
		SpinnerEntity spinner = new SpinnerEntity(new TextInfo("Запрос\u00a0данных по\u00a0ИНН"));
		dialogs.showSpinner(spinner);
		Certificate certificate = Rutoken.INSTANCE.getCertificate();
		CertificateInfo certInfo = certificate.getInfo();
		String inn = certInfo.getOwnINN();
		Suggestion suggestion;
		try {
			suggestion = dadataService.requestSuggestionByInn(inn);
		} catch (Exception e) {
			dialogs.showDialog(DialogsEdo.alertWithError("Ошибка запроса", e.getMessage(), dialogs::closeDialog));
			return;
		}
		AddressData address = suggestion.getAddressData();
		RegisterEdxRequestData requestData = new RegisterEdxRequestData()
				.setInn(inn)
				.setKpp(suggestion.getKpp())
				.setOgrn(suggestion.getOgrn())
				.setOrgName(suggestion.getShortName())
				.setPerson(new Person()
						.setFirstName(certInfo.getFirstName())
						.setMiddleName(certInfo.getSecondName())
						.setLastName(certInfo.getLastName()))
				.setCodeNo(address != null ? address.getTaxOfficeLegal() : null)
				.setAddress(address != null ? new Address()
						.setZipCode(address.getPostalCode())
						// region code is taken from the first two digits of the INN
						.setRegion(StringUtils.substring(inn,0,2))
						.setCity(address.getCityWithType())
						.setStreet(address.getStreet())
						.setHouse(address.getHouse())
						: null)
				.setCertificate(new ru.cynelin.start.server.hub.domain.register_edx.Certificate()
						.setThumbprint(certInfo.getThumbPrint())
						.setBody(Base64.encodeBase64String(certificate.getContent()))
				);
		try {
			spinner.setText("Регистрация в ЭДО");
			hub.registerEdx(requestData);
			// A fixed 10-second pause blocks this thread after the registration request, before
			// the success dialog appears. Its button runs onRefresh.
			ThreadUtils.sleep(Duration.ofSeconds(10));
			dialogs.showDialog(
					DialogsCommons.getOkThanks("Регистрация в ЭДО",
							"Регистрация в ЭДО Такском прошла успешно",
							this::onRefresh)
			);
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEdo.alertWithError("Регистрация в ЭДО", e.getMessage(), dialogs::closeDialog));
		}
	}

	// Merges local acceptance progress into freshly fetched waybills. For each document present in
	// both maps, every position already held locally copies its tax, real quantity and simple, box
	// and block barcodes onto the matching new position. Documents missing from the new map are
	// dropped, because the whole map is then replaced.
	private void updateWayBills(Map<String, EdoWayBill> newWayBills) {
		// On the first load there is nothing to merge and the new map is taken as is.
		if (!wayBills.isEmpty()) {
			for (Map.Entry<String, EdoWayBill> wayBillEntry : newWayBills.entrySet()) {
				EdoWayBill newWayBill = wayBillEntry.getValue();
				EdoWayBill currentWayBill = wayBills.get(wayBillEntry.getKey());
				if (currentWayBill != null) {
					for (Map.Entry<String, EdoWayBillPosition> posEntry : currentWayBill.getPositions().entrySet()) {	
						EdoWayBillPosition currentPos = posEntry.getValue();
						EdoWayBillPosition newPos = newWayBill.getPositions().get(posEntry.getKey())
								.setTax(currentPos.getTax())
								.setRealQuantity(currentPos.getRealQuantity() == null ? currentPos.getQuantity() : currentPos.getRealQuantity())
								.setSimpleBarcode(currentPos.getSimpleBarcode())
								.setBoxBarcode(currentPos.getBoxBarcode())
								.setBlockBarcode(currentPos.getBlockBarcode());
						// An empty local list is not copied, so scanned excise barcodes that
						// arrive with the fresh position are kept in that case.
						if (!currentPos.getScannedExciseBarcodes().isEmpty()) {
							newPos.setScannedExciseBarcodes(currentPos.getScannedExciseBarcodes());
						}
					}
				}
			}
		}
		wayBills = newWayBills;
	}

	private List<EgaisDocumentItem> documentToItems(List<EdoWayBill> documents) {
		return documents.stream()
				.sorted(Comparator.comparing(EdoWayBill::getDate).thenComparing(EdoWayBill::getNumber).reversed())
				.map(this::mapToItem)
				.collect(Collectors.toList());
	}

	private EgaisDocumentItem mapToItem(EdoWayBill wayBill) {
		return new EgaisDocumentItem(wayBill.getDocId(),
				wayBill.getTitle(),
				wayBill.getShipperName()
		).setIcon(wayBill.getIcon()
		).setAction(() -> documentSelected(wayBill));
	}

	// The check uses object identity, so selecting the waybill already on screen does nothing.
	// After a refresh the cached objects are replaced, so the same document id then counts as new.
	private synchronized void documentSelected(EdoWayBill wayBill) {
		if (currentlyDisplayedWayBill != wayBill) {
			acceptanceManager.deselectItem();
			acceptanceManager.selectItem(wayBill.getDocId());
			showDocument(wayBill);
		}
	}

	@Override
	public void onRefresh() {
		String docId = resetCurrentDocument();
		updateAcceptanceList(getAcceptanceListPage(true, true), docId);
	}

	@Override
	public boolean isAvailableToDisplay() {
		return edoSettings.isUseTobaccoAcceptance();
	}

	@Override
	public void showDocument(EdoWayBill wayBill) {
		// Same identity rule as documentSelected: the caller must clear currentlyDisplayedWayBill
		// first to force a redraw of the same object.
		if (currentlyDisplayedWayBill == wayBill) {
			return;
		}
		disaggregation.runWith(wayBill);
		editScenario.completeScenarioVoidResult();
		// Set before building the page, so a repeated selection during rendering returns early.
		currentlyDisplayedWayBill = wayBill;
		EdoWaybillInfo info = makeDocumentPage(wayBill);
		List<DialogServerAction> footerActions = fillFooter(wayBill);
		EgaisDocumentEntity documentEntity = new EgaisDocumentEntity(info);
		List<CardItem<?>> items = new ArrayList<>();
		items.add(new CardRunnable("Отправитель").init(wayBill.getShipperName()).setReadOnly(true));
		documentEntity.setCardItems(items);
		documentEntity.setFooterActions(footerActions);
		documentEntity.setSaveTicketsAction(new DialogServerAction(() -> saveWaybillsErrors.runWith(wayBill), V.L("Common.Buttons.FormReport")));
		documentEntity.setPositions(
				UIMapper.createEdoWaybillItems(wayBill.getPositions().values(), edoSettings.isCheckMarkCodeOnAccept())
		);
		acceptanceManager.showWaybill(documentEntity);
		EgaisDocumentUpdateEntity upd = new EgaisDocumentUpdateEntity(EgaisUIMapper.calculateStates(wayBill.hasChangedPositions(), true));
		upd.setFooterActions(footerActions);
		acceptanceManager.updateWaybill(upd);
	}

	private EdoWaybillInfo makeDocumentPage(EdoWayBill wayBill) {
		EdoWaybillInfo wi = new EdoWaybillInfo();
		wi.setTitle(
				"Документ " + wayBill.getTitle() + ' ' + V.L("Acceptance.HeaderSum", priceFormatter.format(wayBill.getSum()))
		);
		wi.setStatus(wayBill.getStatus());
		// The error text and the failed flag are shown only when mark code checking on acceptance
		// is enabled.
		wi.setTicket(new EgaisTicketInfo(edoSettings.isCheckMarkCodeOnAccept() && wayBill.hasFailedResult() ? wayBill.getErrorMessage() : null));
		wi.setFailed(edoSettings.isCheckMarkCodeOnAccept() && wayBill.hasFailedResult());
		wi.setAdditionalBarcodeVisible(wayBill.hasBlockBarcodes());
		wi.setBarcodeTitle(wayBill.hasNonTobacco() ? "Штрихкод" : "Штрихкод пачки");
		return wi;
	}
	
	// Unprocessed waybills get decline and accept, archived ones get delete, and in-process ones
	// get no footer actions.
	private List<DialogServerAction> fillFooter(EdoWayBill wayBill) {
		List<DialogServerAction> result = new ArrayList<>();
		if (wayBill.isNotProcessed()) {
			result.add(makeDeclineAction(wayBill));
			result.add(makeAcceptAction(wayBill));
		} else if (wayBill.isInArchive()) {
			result.add(makeDeleteAction(wayBill));
		}
		return result;
	}

	private DialogServerAction makeDeclineAction(EdoWayBill wayBill) {
		return new DialogServerAction(() -> decline(wayBill), V.L("Acceptance.Decline"));
	}

	private DialogServerAction makeAcceptAction(EdoWayBill wayBill) {
		return new DialogServerAction(() -> edit(wayBill), V.L("Acceptance.Accept"));
	}

	private DialogServerAction makeDeleteAction(EdoWayBill wayBill) {
		return new DialogServerAction(() -> delete(wayBill), V.L("Common.Buttons.Delete"));
	}

	private void edit(EdoWayBill wayBill) {
		// Cleared first so that complete() can redraw this same waybill through showDocument when
		// the scenario ends without COMPLETE or REFRESH.
		resetCurrentDocument();
		editScenario.runWith(wayBill)
				.ifPresent(result -> complete(result, wayBill));
	}

	// COMPLETE rebuilds the list from the cache and reselects this document. REFRESH forces a full
	// server reload. Any other result reopens the document.
	private void complete(EgaisScenarioResult result, EdoWayBill wayBill) {
		if (result == EgaisScenarioResult.COMPLETE) {
			updateAcceptanceList(getAcceptanceListPage(false), wayBill.getDocId());
		} else if (result == EgaisScenarioResult.REFRESH) {
			onRefresh();
		} else {
			showDocument(wayBill);
		}
	}

	private void delete(EdoWayBill wayBill) {
		resetCurrentDocument();
		deleteScenario.runWith(wayBill)
				.ifPresent(__ -> {
					// The cached entry is removed by hand because the list below is rebuilt
					// without a server refresh; the null id leaves nothing selected.
					wayBills.remove(wayBill.getDocId());
					updateAcceptanceList(getAcceptanceListPage(false), null);
				});
	}

	private String resetCurrentDocument() {
		String result = (currentlyDisplayedWayBill != null) ? currentlyDisplayedWayBill.getDocId() : null;
		currentlyDisplayedWayBill = null;
		return result;
	}
	
	private void decline(EdoWayBill wayBill) {
		resetCurrentDocument();
		declineScenario.runWith(wayBill)
				.ifPresent(__ -> updateAcceptanceList(getAcceptanceListPage(false), wayBill.getDocId()));
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// The live field is returned, not a copy, and it is filled once in init().
		return kebabActions;
	}
	
	@Override
	public List<HeaderTools> getHeaderTools() {
		return Collections.singletonList(HeaderTools.REFRESH);
	}

}
