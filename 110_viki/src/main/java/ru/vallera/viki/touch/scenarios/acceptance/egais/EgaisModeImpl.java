/*
 * Drives the acceptance screen for incoming waybills: it loads them from the EgaisBridge, sorts
 * them into unprocessed, in-process and archive groups, and renders the chosen document with its
 * positions, status, tickets and footer actions. The wayBills map is the shared cache. It is
 * refilled by getAcceptanceListPage(true, ...) through synchronize, and the footer actions and
 * per-document scenarios read and change it. currentlyDisplayedWayBill and
 * selectedPositionIdentity hold what is on screen. Each action first calls resetCurrentDocument so
 * that the next showDocument call redraws the document instead of skipping it. Barcode scans and
 * position taps feed validate, which updates the position, the catalog and the bridge together.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.toList;
import static ru.vallera.viki.core.utils.UIMapper.createKebabAction;
import static ru.vallera.viki.core.utils.UIMapper.createReplyNATTNItems;
import static ru.vallera.viki.core.utils.UIMapper.createWaybillItems;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsEgais.acceptanceConfirmation;
import static ru.vallera.viki.lang.V.L;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisDeclineScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisDeleteScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMoveToArchiveScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMoveToShopScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisRepealScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisRollbackScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisWriteOffScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.ExportWaybillTo1CScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.ExportWaybillToExcelScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsMode;
import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.EgaisNATTNInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisTicketInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisWaybillInfo;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.keyboard.ShiftStates;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.cynelin.utils.formatters.PriceFormatter;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.validators.RegExpValidator;

/**
 * Режим "Приемка ЕГАИС" <br />
 * MVP.
 */
@ForbiddenStates({ ForbiddenState.EGAIS_ACCEPTANCE_INACTIVE, ForbiddenState.EGAIS_ACCEPTANCE_EXPIRED })
public class EgaisModeImpl implements EgaisMode, ValidBarcodeEventListener {

  private static final Logger log = LoggerFactory.getLogger(EgaisModeImpl.class);
  // Set asynchronously in init once the bean is available; isAvailableNow, isAvailableToDisplay
  // and onIdle dereference it without a null check.
  private EgaisBridge egais;
  private EgaisSettings egaisSettings;
  private ERPSettings erpSettings;
  private StartCatalogService catalogService;
  private FiscalPrinter fiscalPrinter;
  private final PriceFormatter priceFormatter = new PriceFormatter();
  // Cache of waybills keyed by the map keys the bridge returns. synchronize replaces it wholesale,
  // delete removes entries by getWBRegId, and the request methods look it up by the entered
  // form2RegId or by the owner id.
  private Map<String, EgaisWayBill> wayBills = new HashMap<>();
  // Compared by reference in showDocument and egaisDocumentSelected, so clearing it is what forces
  // a redraw of the same document.
  @Nullable
  private EgaisWayBill currentlyDisplayedWayBill;

  // Identity of the position highlighted in the displayed document; while it is null, scanned
  // barcodes are ignored.
  @Nullable
  private String selectedPositionIdentity;
  // Built once in init and returned as the same list on every getKebabActions call.
  private final List<MenuServerAction> kebabActions = new ArrayList<>();
  // Kept as a separate reference so onActivateMode can enable or disable this one menu entry from
  // the license state.
  private MenuServerAction requestNATTNAction;

  @UI
  private AcceptancePlaceManager egaisManager;
  @UI
  private DialogManager dialogs;
  @Use
  private EgaisDeleteScenario deleteScenario;
  @Use
  private EgaisRollbackScenario rollbackScenario;
  @Use
  private EgaisMoveToArchiveScenario moveToArchiveScenario;
  @Use
  private EgaisEditScenario acceptanceEditScenario;
  @Use
  private EgaisDeclineScenario declineScenario;
  @Use
  private EgaisWriteOffScenario writeOffScenario;
  @Use
  private EgaisMoveToShopScenario moveToShopScenario;
  @Use
  private RestsMode restsMode;
  @Use
  private InputStringScenario inputStringScenario;
  @Use
  private ExportWaybillToExcelScenario exportWaybillToExcelScenario;
  @Use
  private ExportWaybillTo1CScenario exportWaybillTo1C;

  @Use
  private EgaisRepealScenario repealScenario;

  // Service beans arrive through callbacks, possibly after init returns, while settings are read
  // synchronously. The kebab entries bind method references, so they call this instance's handlers
  // at click time.
  @Override
  public void init() {
    VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, obj -> {
      this.egais = obj;
    });
    VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, obj -> {
      this.catalogService = obj;
    });
    VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> {
      this.fiscalPrinter = obj;
    });
    this.kebabActions.add(createKebabAction(L("Acceptance.Kebab.Rests"), this.restsMode::activate));
    this.kebabActions.add(createKebabAction(L("Acceptance.Kebab.RequestWayBill"), this::requestWayBill));
    this.kebabActions.add(requestNATTNAction = createKebabAction(L("Acceptance.Kebab.QueryNATTN"), this::requestNATTN));
    // The lambda reads the wayBills field when clicked, so the export gets whatever map
    // synchronize has installed by then.
    this.kebabActions.add(createKebabAction(L("Acceptance.Kebab.ExportWaybills"), () -> this.exportWaybillToExcelScenario.runWith(wayBills)));
    this.egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
    this.erpSettings = SettingsManager.getSettings(ERPSettings.class);
  }

  @Override
  public ForbiddenStateResult isAvailableNow() {
    if (!egais.isUseAcceptance()) {
      return ForbiddenStateResult.notAvailable(null);
    }
    return EgaisMode.super.isAvailableNow();
  }

  @Override
  public boolean isAvailableToDisplay() {
    return egais.isUseAcceptance();
  }

  @Override
  public String getHeaderTitle() {
    return L("Acceptance.Title");
  }

  @Override
  public HeaderMenuTools getHeaderMenuButton() {
    return HeaderMenuTools.MENU;
  }

  @Override
  public void onActivateMode() {
    log.debug("onActivateMode started");
    this.selectedPositionIdentity = null;
    String regId = resetCurrentDocument();
    this.egaisManager.showHint(StringUtils.EMPTY);
    this.egaisManager.setPlaceName("acceptance");
    this.egaisManager.show();
    log.debug("onActivateMode ui initialized");
    final EgaisDocumentListEntity listPage = getAcceptanceListPage(true);
    log.debug("onActivateMode listPage {}", listPage);
    this.updateAcceptanceList(listPage, regId);
    log.debug("onActivateMode finished");
    LicenseState licenseState = this.fiscalPrinter.getLicenseState(10);
    // The NATTN menu entry follows the license state on every activation, and its forbidden text
    // comes from the same state.
    this.requestNATTNAction.setEnabled(licenseState.isActive()).setForbiddenText(licenseState.getForbiddenText());
  }

  @Override
  public AcceptancePlaceManager getAcceptancePlaceManager() {
    return egaisManager;
  }

  @Override
  public EgaisWayBill getWayBills(String itemIdentity) {
    return wayBills.get(itemIdentity);
  }

  @Override
  public void showHint() {
    // Picks the empty-list hint when no waybills are cached, and the general hint otherwise.
    egaisManager.showHint(wayBills.isEmpty() ? L("Acceptance.Hint.Empty") : L("Acceptance.Hint"));
  }

  // Shortcut that never forces a bridge-side refresh.
  private EgaisDocumentListEntity getAcceptanceListPage(boolean refresh) {
    return getAcceptanceListPage(refresh, false);
  }

  // Builds the three-group page from the cache. With refresh set it shows a spinner and pulls
  // fresh data first; without it, it regroups the current map as it is. A waybill that is in none
  // of the three states is left off the page but stays in the map. On any exception it logs and
  // shows an alert, then still returns the three groups, which may be empty.
  private EgaisDocumentListEntity getAcceptanceListPage(boolean refresh, boolean forceRefresh) {
    log.debug("getAcceptanceListPage({}, {})", refresh, forceRefresh);
    if (refresh) {
      dialogs.showSpinner(L("Acceptance.DocumentLoading"));
    }
    final EgaisDocumentListGroup notProcessed = new EgaisDocumentListGroup(L("Acceptance.Unprocessed"));
    final EgaisDocumentListGroup processed = new EgaisDocumentListGroup(L("Acceptance.Processed"));
    final EgaisDocumentListGroup archive = new EgaisDocumentListGroup(L("Acceptance.Archive"));
    try {
      if (refresh) {
        log.debug("getAcceptanceListPage synchronize");
        // forceRefresh is passed to the bridge unchanged; only onRefresh sets it.
        synchronize(this.egais.getWayBills(forceRefresh));
      }
      if (!wayBills.isEmpty()) {
        final List<EgaisWayBill> notProcessedList = new ArrayList<>();
        final List<EgaisWayBill> processedList = new ArrayList<>();
        final List<EgaisWayBill> archiveList = new ArrayList<>();
        for (EgaisWayBill wayBill : wayBills.values()) {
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
      // Covers both an empty cache and waybills that all fell outside the three states; either way
      // the hint replaces the document view and the list loses its selection.
      if (notProcessed.isEmpty() && processed.isEmpty() && archive.isEmpty()) {
        showHint();
        egaisManager.deselectItem();
      }
      dialogs.hideSpinner();
    } catch (Exception e) {
      log.error("", e);
      dialogs.showDialog(DialogsEgais.alertCantStartUTM(L("Acceptance.Error.GetListDescription"), dialogs::closeDialog));
    }
    return new EgaisDocumentListEntity(Arrays.asList(notProcessed, processed, archive));
  }

  // Carries local edits over from the cached waybills to the freshly loaded ones that have the
  // same waybill key and position key, then swaps in the new map. Waybills missing from the new
  // map are dropped with their edits. Positions missing on either side are logged and skipped.
  private void synchronize(Map<String, EgaisWayBill> newWayBills) {
    if (!wayBills.isEmpty()) {
      for (Map.Entry<String, EgaisWayBill> wayBillEntry : newWayBills.entrySet()) {
        EgaisWayBill newWayBill = wayBillEntry.getValue();
        EgaisWayBill currentWayBill = wayBills.get(wayBillEntry.getKey());
        if (currentWayBill != null) {
          for (Map.Entry<String, EgaisWayBillPosition> posEntry : currentWayBill.getPositions().entrySet()) {
            EgaisWayBillPosition currentPos = posEntry.getValue();
            if (currentPos == null) {
              log.warn("Position with key {} is null in currentWayBill {}", posEntry.getKey(), currentWayBill.toString());
              continue;
            }
            EgaisWayBillPosition newPos = newWayBill.getPositions().get(posEntry.getKey());
            if (newPos == null) {
              log.warn("Position with key {} not found in newWayBill {}", posEntry.getKey(), newWayBill.toString());
              continue;
            }
            // A missing real quantity falls back to the declared one. Example: a cached position
            // with quantity 10 and real quantity null gives the new position a real quantity of
            // 10.
            newPos.setRealQuantity(currentPos.getRealQuantity() == null ? currentPos.getQuantity() : currentPos.getRealQuantity());
            // Empty scan lists and blank barcodes do not overwrite whatever the fresh position
            // already has.
            if (!currentPos.getScannedExciseBarcodes().isEmpty()) {
              newPos.setScannedExciseBarcodes(currentPos.getScannedExciseBarcodes());
            }
            if (StringUtils.isNotBlank(currentPos.getBarcode())) {
              newPos.setBarcode(currentPos.getBarcode());
            }
          }
        }
      }
    }
    wayBills = newWayBills;
  }

  // Newest waybills first, by reversed date order.
  private List<EgaisDocumentItem> documentToItems(List<EgaisWayBill> documents) {
    return documents.stream()
            .sorted(comparing(EgaisWayBill::getDate).reversed())
            .map(this::mapToItem)
            .collect(toList());
  }

  // The list item takes the waybill's reg id as its identity; egaisDocumentSelected later selects
  // the item by that same id.
  private EgaisDocumentItem mapToItem(EgaisWayBill wayBill) {
    final EgaisDocumentItem item = new EgaisDocumentItem(wayBill.getWBRegId(), wayBill.getTitle(), wayBill.getDescription());
    if (wayBill.hasFailedResult()) {
      item.setFailed(true);
    }
    // The click handler captures this exact waybill instance, so after a resync it still points at
    // the object that was current when the item was built.
    item.setAction(() -> egaisDocumentSelected(wayBill));
    item.setIcon(wayBill.getIcon());
    return item;
  }

  // Clicking the document already on screen does nothing, because the check is by reference.
  private synchronized void egaisDocumentSelected(EgaisWayBill wayBill) {
    if (currentlyDisplayedWayBill != wayBill) {
      egaisManager.deselectItem();
      egaisManager.selectItem(wayBill.getWBRegId());
      showDocument(wayBill);
    }
  }

  @Override
  public void onRefresh() {
    String regId = resetCurrentDocument();
    updateAcceptanceList(getAcceptanceListPage(true, true), regId);
  }

  @Override
  public void showDocument(EgaisWayBill wayBill) {
    if (currentlyDisplayedWayBill == wayBill) {
      return;
    }
    this.acceptanceEditScenario.completeScenarioVoidResult();
    this.writeOffScenario.completeScenarioVoidResult();
    this.moveToShopScenario.completeScenarioVoidResult();
    this.currentlyDisplayedWayBill = wayBill;
    // NATTN-request documents use the NATTN info type and take their rows from the reply via the
    // rests DAO; all other documents list their own positions.
    EgaisWaybillInfo wbi = wayBill.isRequestNATTN() ? new EgaisNATTNInfo() : new EgaisWaybillInfo();
    makeDocumentPage(wbi, wayBill);
    final List<DialogServerAction> footerActions = fillFooter(wayBill);
    wbi.setFailed(wayBill.hasFailedResult());
    final EgaisDocumentEntity w = new EgaisDocumentEntity(wbi);
    w.setFooterActions(footerActions);
    if (wayBill.isRequestNATTN()) {
      w.setPositions(createReplyNATTNItems(wayBill.getReplyNATTN(), egais.getRestsDAO()));
    } else {
      // The predicate marks positions whose declared and real quantities differ by compareTo, so
      // only a numeric difference counts.
      w.setPositions(createWaybillItems(wayBill.getPositions().values(), position -> position.getQuantity().compareTo(position.getRealQuantity()) != 0));
    }
    egaisManager.showWaybill(w);

    // States are derived from changed positions, the scan-on-accept setting and the two request
    // flags; the declared and real totals go out in the same update.
    final EgaisDocumentUpdateEntity upd = new EgaisDocumentUpdateEntity(EgaisUIMapper.calculateStates(wayBill.hasChangedPositions(), egaisSettings.isScanBarcodesOnAccept(), wayBill.isRequestWayBill(), wayBill.isRequestNATTN()));
    upd.setFooterActions(footerActions);
    upd.setTotalAmount(wayBill.getTotalAmount());
    upd.setRealTotalAmount(wayBill.getRealTotalAmount());
    egaisManager.updateWaybill(upd);
  }

  // Request documents get a plain title and an empty shipper. Regular waybills get the formatted
  // sum in the title, a shipper line with name, client reg id and waybill reg id, and a computed
  // status. Both kinds get ticket info.
  private void makeDocumentPage(EgaisWaybillInfo wbi, EgaisWayBill wayBill) {
    if (wayBill.isRequestWayBill() || wayBill.isRequestNATTN()) {
      wbi.setTitle(wayBill.getTitle());
      wbi.setShipper(StringUtils.EMPTY);
      // Pagination depends only on the NATTN reply. Example: a reply with 21 positions is
      // paginated, one with 20 is not, and with no reply the flag is false.
      wbi.setUsePaginator(wayBill.getReplyNATTN() != null && wayBill.getReplyNATTN().getPositions().size() > 20);
    } else {
      wbi.setTitle(wayBill.getTitle() + ' ' + L("Acceptance.HeaderSum", priceFormatter.format(wayBill.getSum())));
      wbi.setShipper(L("Acceptance.WayBillShipperDescription", EgaisProducer.getReadableName(wayBill.getShipper().getFullName()), wayBill.getShipper().getClientRegId(), wayBill.getWBRegId()));
      wbi.setStatus(getWayBillStatus(wayBill));
    }
    wbi.setTicket(getWayBillTicketsInfo(wayBill));
  }

  // Applies a scanned or typed barcode to the selected position, then clears the selection. An
  // empty barcode swaps in another catalog barcode of the same product. A barcode already used by
  // other positions of the displayed waybill asks for confirmation first. Does nothing when the
  // barcode is unchanged or no editable position is selected.
  private void validate(final String barcode) {
    EgaisWayBillPosition selectedPosition = getSelectedPosition();
    if (selectedPosition != null) {
      String oldBarcode = selectedPosition.getBarcode();
      if (!StringUtils.equals(oldBarcode, barcode)) {
        if (StringUtils.isEmpty(barcode)) {
          this.setPositionBarcode(selectedPosition, oldBarcode, getLastBarcode(oldBarcode, selectedPosition));
        } else {
          List<EgaisWayBillPosition> repeated = currentlyDisplayedWayBill != null ? currentlyDisplayedWayBill.getPositions().values().stream()
                  .filter(p -> !p.equals(selectedPosition) && StringUtils.equals(p.getBarcode(), barcode))
                  .collect(toList()) : Collections.emptyList();
          // On confirm, each position that already holds the barcode is moved to another catalog
          // barcode different from the new one before the selected position takes it.
          if (!repeated.isEmpty()) {
            dialogs.showDialog(DialogsEgais.alertRepeatedBarcode(() -> {
              repeated.forEach(p -> setPositionBarcode(p, p.getBarcode(), getLastBarcode(barcode, p)));
              setPositionBarcode(selectedPosition, oldBarcode, barcode);
            }, dialogs::closeDialog));
          } else {
            setPositionBarcode(selectedPosition, oldBarcode, barcode);
          }
        }
      }
      // The selection is cleared right away, even while the confirmation dialog is open; the
      // dialog's callback works on the captured position objects, not on the identity.
      getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
      selectedPositionIdentity = null;
    }
  }

  // Returns the first catalog barcode of the product, looked up by alc code, that differs from the
  // given one. Returns null when the product is missing or has no other barcode, and in that case
  // setPositionBarcode only removes the old one.
  private String getLastBarcode(String barcode, EgaisWayBillPosition p) {
    final ProductSpiritsEntity byAlcCode = this.catalogService.getSpiritsProductByAlcCode(p.getProductAlcCode());
    if (byAlcCode == null) {
      return null;
    }
    return byAlcCode.getBarcodes().stream()
            .filter(b -> !StringUtils.equals(b.getBarCode(), barcode))
            .map(BarcodeEntity::getBarCode)
            .findFirst()
            .orElse(null);
  }

  // Keeps four places in step: the on-screen item, the position model, the catalog (old barcode
  // removed, product saved with the new one) and the bridge for the displayed waybill. A null old
  // barcode skips the removal, and a null new barcode skips the save.
  private void setPositionBarcode(EgaisWayBillPosition position, String oldBarcode, String newBarcode) {
    getPositionItem(position.getIdentity()).ifPresent(pos -> pos.setBarcode(newBarcode));
    position.setBarcode(newBarcode);
    if (oldBarcode != null) {
      this.catalogService.removeBarcode(oldBarcode);
    }
    if (newBarcode != null) {
      this.catalogService.saveProduct(position);
    }
    this.egais.updateBarcode(currentlyDisplayedWayBill, position);
  }

  private void requestWayBill() {
    // The keyboard opens in the English layout with caps on, and the input must pass the
    // RegExpValidator pattern before it is returned.
    final ShowKeyboardTask task = ShowKeyboardTask.stringTask(KeyboardLayout.ENG);
    ((KeyboardInfo) task.getInfo()).setShiftState(ShiftStates.CAPS);
    this.inputStringScenario.runWith(new InputStringParam(
            L("Egais.Rests.Kebab.InputF2RegId"),
            (String s) -> RegExpValidator.of("\\S+(.*\\S+)*").valid(s),
            task)
    ).ifPresent(this::requestWayBill);
  }

  // computeIfPresent is used only as a guard: it returns the same waybill, so the map is
  // unchanged, and it throws to block a new request while one with this id is still in process.
  // The thrown message reaches the error dialog through the catch below.
  private void requestWayBill(String form2RegId) {
    try {
      wayBills.computeIfPresent(form2RegId, (f2, wb) -> {
        if (wb.isRequestWayBill() && wb.isInProcess()) {
          throw new IllegalStateException(L("Acceptance.RequestTTN.Warning"));
        }
        return wb; // do nothing
      });
      dialogs.showSpinner(L("Acceptance.RequestTTN.Spinner"));
      egais.sendRequestWayBill(form2RegId);
      dialogs.showDialog(DialogsCommons.getOkThanks(L("Acceptance.RequestTTN.Sent"), () -> {
        dialogs.closeDialog();
        // After OK the list is reloaded from the bridge and the requested id is passed as the one
        // to reselect.
        updateAcceptanceList(getAcceptanceListPage(true, false), form2RegId);
      }));
    } catch (Exception e) {
      dialogs.showDialog(DialogsCommons.getErrorGotItBad(L("Acceptance.Error.Caption"), e.getMessage(), () -> dialogs.closeDialog()));
    }
  }

  // The previous NATTN request is cached under the owner id. A request still in process blocks a
  // new one; a recent one needs confirmation unless it got a rejected ticket.
  private void requestNATTN() {
    try {
      final String ownerId = egais.getOwnerId();
      EgaisWayBill wb = wayBills.get(ownerId);
      if (wb != null) {
        if (wb.isRequestNATTN() && wb.isInProcess()) {
          throw new IllegalStateException(L("Acceptance.RequestNATTN.Warning"));
        }
        // warn when the previous request was sent less than 12 hours ago
        if (Duration.between(wb.getDate(), Now.localDateTime()).toHours() < 12 && !wb.hasRejectedTicket()) {
          // Example of the 12-hour check: a request made at 08:00 gives 11 whole hours at 19:30,
          // so this confirmation appears; at 20:00 it gives 12 and the request is sent directly.
          dialogs.showDialog(DialogsCommons.warnConfirmation(DialogImage.BAD,
                  L("Common.Buttons.Continue"),
                  L("Acceptance.RequestNATTN.Sending"),
                  L("Acceptance.RequestNATTN.Notice"),
                  () -> requestNATTN(ownerId),
                  dialogs::closeDialog));
          return;
        }
      }
      requestNATTN(ownerId);
    } catch (Exception e) {
      dialogs.showDialog(DialogsCommons.getErrorGotItBad(L("Acceptance.Error.Caption"), e.getMessage(), () -> dialogs.closeDialog()));
    }
  }

  // Shows a spinner, sends the request, then on OK reloads the list from the bridge with the owner
  // id as the one to reselect.
  private void requestNATTN(String ownerId) {
    dialogs.showSpinner(L("Acceptance.RequestNATTN.Spinner"));
    egais.sendRequestNotAnswerWayBills();
    dialogs.showDialog(DialogsCommons.getOkThanks(L("Acceptance.RequestNATTN.Sent"), () -> {
      dialogs.closeDialog();
      updateAcceptanceList(getAcceptanceListPage(true, false), ownerId);
    }));
  }

  @Override
  public void eventValidBarcode(String barcode) {
    if (selectedPositionIdentity == null) {
      return;
    }
    dialogs.closeDialog();
    validate(barcode);
  }

  private EgaisWayBillPosition getSelectedPosition() {
    // Request documents never yield an editable position, so validate treats them as having no
    // selection.
    return currentlyDisplayedWayBill != null && selectedPositionIdentity != null && !currentlyDisplayedWayBill.isRequestWayBill() && !currentlyDisplayedWayBill.isRequestNATTN()
            ? currentlyDisplayedWayBill.getPositions().get(selectedPositionIdentity) : null;
  }

  private Optional<EgaisDocumentPositionItem> getSelectedPositionItem() {
    return getPositionItem(selectedPositionIdentity);
  }

  // Looks the position up in the entity currently shown by the place manager, not in the waybill
  // model; it is empty when nothing is shown or the identity is null.
  private Optional<EgaisDocumentPositionItem> getPositionItem(String identity) {
    if (identity == null) {
      return Optional.empty();
    }
    final EgaisDocumentEntity currentWaybillEntity = this.egaisManager.getCurrentEntity();
    return currentWaybillEntity != null ? Optional.ofNullable(currentWaybillEntity.getPosition(identity)) : Optional.empty();
  }

  @Override
  public void egaisDocumentPositionSelected(String newPositionIdentity) {
    if (currentlyDisplayedWayBill != null) {
      if (currentlyDisplayedWayBill.isInArchive() && StringUtils.equals(newPositionIdentity, selectedPositionIdentity)) {
        EgaisDocumentPositionItem selectedPositionItem = egaisManager.getCurrentEntity().getPosition(newPositionIdentity);
        if (StringUtils.equals(newPositionIdentity, selectedPositionIdentity)) {
          if (currentlyDisplayedWayBill.isRequestNATTN()) {
            String wbRegId = selectedPositionItem.getIdentity();
            dialogs.showDialog(acceptanceConfirmation("Запрос накладной",
                    "Будет отправлен запрос накладной\n" + wbRegId,
                    dialogs::closeDialog, () -> requestWayBill(wbRegId)));
            return;
          }
          if (egaisSettings.isScanBarcodesOnAccept()) {
            // The submitted text goes through validate, which also clears the selection
            // afterwards.
            InputDialogEntity content = DialogsEgais.inputBarcode(s -> {
              selectedPositionItem.deselect();
              dialogs.closeDialog();
              validate(s);
            }, selectedPositionItem.getBarcode(), dialogs::closeDialog);
            dialogs.showInputDialog(content, ShowKeyboardTask.integerTask());
            return;
          }
        }
      }
    }
    getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
    this.selectedPositionIdentity = newPositionIdentity;
    getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::select);
  }


  // Decision table for the footer buttons. A broken waybill offers only delete. An active waybill
  // with no act offers decline and accept; once an act exists, actions appear only after the
  // process has expired. Archived waybills get rollback or rests actions, then optional repeal,
  // and always delete last. A waybill in none of these states gets no buttons.
  private List<DialogServerAction> fillFooter(EgaisWayBill wayBill) {
    final List<DialogServerAction> result = new ArrayList<>();
    if (wayBill.getBrokenReason() != null) {
      result.add(makeDeleteAction(wayBill));
    } else if (wayBill.isInProcess() || wayBill.isNotProcessed()) {
      if (!wayBill.hasAct()) {
        Collections.addAll(result, makeDeclineAction(wayBill), makeAcceptAction(wayBill));
      } else if (wayBill.isInProcessExpired()) {
        // Expired request documents can only be deleted. Other expired waybills get archive, plus
        // rollback when no tickets have arrived.
        if (wayBill.isRequestWayBill() || wayBill.isRequestNATTN()) {
          result.add(makeDeleteAction(wayBill));
        } else {
          if (!wayBill.hasTickets()) {
            result.add(makeRollbackAction(wayBill));
          }
          result.add(moveToArchiveAction(wayBill));
        }
      }
    } else if (wayBill.isInArchive()) {
      // Rollback is offered for an archived waybill whose ticket was rejected, with no confirm
      // ticket and no repeal outcome either way; the rests actions are checked only when this does
      // not apply.
      if (wayBill.hasRejectedTicket() && !wayBill.hasConfirmTicket() && !wayBill.repealRejected() && !wayBill.repealConfirmed()) {
        result.add(makeRollbackAction(wayBill));
      } else if (wayBill.canRestsActions()) {
        // The export button depends on the ERP setting; move-to-shop needs at least one non-excise
        // position.
        if (erpSettings.isExportWaybills()) {
          result.add(make1CExportAction(wayBill));
        }
        if (wayBill.hasNonExcisePositions()) {
          result.add(makeMoveToShopAction(wayBill));
        }
      }
      if (wayBill.canRepeal()) {
        result.add(makeRepealAction(wayBill));
      }
      result.add(makeDeleteAction(wayBill));
    }
    return result;
  }

  // Each factory binds its handler to the waybill given when the footer was built.
  private DialogServerAction makeDeclineAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> decline(wayBill), L("Acceptance.Decline"));
  }

  private DialogServerAction makeAcceptAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> inputBarcodes(wayBill), L("Acceptance.Accept"));
  }

  private DialogServerAction makeRollbackAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> rollback(wayBill), L("Acceptance.Rollback"));
  }

  private DialogServerAction makeRepealAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> repeal(wayBill), L("Acceptance.Repeal"));
  }

  private DialogServerAction moveToArchiveAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> toArchive(wayBill), L("Acceptance.MoveToArchive"));
  }

  private DialogServerAction makeDeleteAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> delete(wayBill), L("Common.Buttons.Delete"));
  }

  private DialogServerAction makeMoveToShopAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> moveToShop(wayBill), L("Acceptance.TransferToShop"));
  }

  private DialogServerAction make1CExportAction(EgaisWayBill wayBill) {
    return new DialogServerAction(() -> exportTo1C(wayBill), L("Acceptance.1CExport"));
  }

  // A broken waybill keeps its ticket comment but never shows the alert flag.
  private EgaisTicketInfo getWayBillTicketsInfo(EgaisWayBill wayBill) {
    if (wayBill.getBrokenReason() != null) {
      return new EgaisTicketInfo(wayBill.getWayBillTicketsComment(), false);
    }
    return new EgaisTicketInfo(wayBill.getWayBillTicketsComment(), wayBill.hasAlertNote());
  }

  // Status text follows the waybill state. Broken waybills show a fixed text, in-process ones show
  // what was sent with the act date, and unprocessed ones show nothing. Archived ones check, in
  // order, changes (or a confirm ticket), a rejected act, any act and then tickets alone, and the
  // first match picks the text set passed to getTicketInfo. An archived waybill with none of these
  // gets an empty status.
  private String getWayBillStatus(EgaisWayBill wayBill) {
    if (wayBill.getBrokenReason() != null) {
      return L("Acceptance.Status.UnableToProcess");
    } else if (wayBill.isInProcess()) {
      if (wayBill.hasRejectedAct()) {
        return L("Acceptance.Status.DeclineSent", wayBill.getWayBillActDate());
      } else if (wayBill.hasActPositions()) {
        return L("Acceptance.Status.DifferencesSent", wayBill.getWayBillActDate());
      } else {
        return L("Acceptance.Status.AcceptingSent", wayBill.getWayBillActDate());
      }
    } else if (wayBill.isNotProcessed()) {
      return StringUtils.EMPTY;
    } else {
      // TODO сделать также для wayBill.repealRejected() и wayBill.repealConfirmed()
      String status = StringUtils.EMPTY;
      if (wayBill.hasConfirmTicket() || wayBill.hasAct() && wayBill.hasChangedPositions()) {
        status = getTicketInfo(wayBill,
                L("Acceptance.Status.DifferencesRejected"),
                L("Acceptance.Status.DifferencesConfirmed"),
                L("Acceptance.Status.DifferencesSent", wayBill.getWayBillActDate()));
      } else if (wayBill.hasRejectedAct()) {
        status = getTicketInfo(wayBill,
                L("Acceptance.Status.DeclineRejected"),
                L("Acceptance.Status.DeclineConfirmed"),
                L("Acceptance.Status.DeclineSent", wayBill.getWayBillActDate()));
      } else if (wayBill.hasAct()) {
        status = getTicketInfo(wayBill,
                L("Acceptance.Status.AcceptingRejected"),
                L("Acceptance.Status.AcceptingConfirmed"),
                L("Acceptance.Status.AcceptingSent", wayBill.getWayBillActDate()));
      } else if (wayBill.hasTickets()) {
        status = getTicketInfo(wayBill,
                L("Acceptance.Status.ActRejected"),
                L("Acceptance.Status.ActConfirmed"),
                L("Acceptance.Status.DeclineSent", wayBill.getWayBillActDate()));
      }
      return status;
    }
  }

  // A rejected ticket wins. Otherwise it is confirmed when there are tickets and no act positions,
  // or act positions with a confirm ticket. Example: act positions and tickets but no confirm or
  // reject ticket give onlySent.
  private String getTicketInfo(EgaisWayBill wayBill, String ifRejected, String ifConfirmed, String onlySent) {
    if (wayBill.hasRejectedTicket()) {
      return ifRejected;
    } else if (!wayBill.hasActPositions() && wayBill.hasTickets() || wayBill.hasActPositions() && wayBill.hasConfirmTicket()) {
      return ifConfirmed;
    } else {
      return onlySent;
    }
  }

  private void exportTo1C(EgaisWayBill wayBill) {
    this.exportWaybillTo1C.runWith(wayBill);
  }

  // Re-checks the non-excise rule because the footer may be stale. A resulting act with at least
  // one position is stored in the rests mode under its string id. The document is redrawn at the
  // end either way, since the reset cleared the displayed reference.
  private void moveToShop(EgaisWayBill wayBill) {
    if (!wayBill.hasNonExcisePositions()) {
      dialogs.showDialog(DialogsEgais.egaisError(L("Acceptance.Error.Caption"), L("Acceptance.Error.TransferForbidden"), dialogs::closeDialog));
      return;
    }
    this.resetCurrentDocument();
    final EgaisRestsAct act = moveToShopScenario.runWith(wayBill).orElse(null);
    if (act != null && act.getPositions().size() > 0) {
      this.restsMode.getActs().put(act.getStringId(), act);
    }
    showDocument(wayBill);
  }

  // The scenario's result, when present, decides in complete whether to reload the list or only
  // redraw this document.
  private void inputBarcodes(EgaisWayBill wayBill) {
    resetCurrentDocument();
    acceptanceEditScenario.runWith(wayBill).ifPresent(result -> complete(result, wayBill));
  }

  // A completed waybill with an act reloads the list from the cache, a REFRESH result reloads from
  // the bridge, and anything else redraws the same document.
  private void complete(EgaisScenarioResult result, EgaisWayBill wayBill) {
    if (result == EgaisScenarioResult.COMPLETE) {
      if (wayBill.hasAct()) { // документ снова может попасть в список необработанных, поэтому лучше обновить весь лист
        updateAcceptanceList(getAcceptanceListPage(false), wayBill.getWBRegId());
      } else {
        showDocument(wayBill);
      }
    } else if (result == EgaisScenarioResult.REFRESH) {
      onRefresh();
    } else { // оставляем в ячейке "обрабатываемые"
      showDocument(wayBill);
    }
  }

  // The list is regrouped from the cache without a bridge call, and only when the scenario returns
  // a result; the waybill's id is passed to be reselected.
  private void rollback(EgaisWayBill wayBill) {
    resetCurrentDocument();
    rollbackScenario.runWith(wayBill).ifPresent(result -> updateAcceptanceList(getAcceptanceListPage(false), wayBill.getWBRegId()));
  }

  private void repeal(EgaisWayBill wayBill) {
    resetCurrentDocument();
    this.repealScenario.runWith(wayBill).ifPresent(result -> updateAcceptanceList(getAcceptanceListPage(false), wayBill.getWBRegId()));
  }

  private void toArchive(EgaisWayBill wayBill) {
    resetCurrentDocument();
    this.moveToArchiveScenario.runWith(wayBill).ifPresent(result -> updateAcceptanceList(getAcceptanceListPage(false), wayBill.getWBRegId()));
  }

  // The waybill is removed from the cache locally before regrouping, and no id is passed for
  // reselection.
  private void delete(EgaisWayBill wayBill) {
    resetCurrentDocument();
    deleteScenario.runWith(wayBill).ifPresent(result -> {
      wayBills.remove(wayBill.getWBRegId());
      updateAcceptanceList(getAcceptanceListPage(false), null);
    });
  }

  // Returns the displayed reg id (or null) and clears the reference, so the next showDocument for
  // that waybill is not skipped.
  private String resetCurrentDocument() {
    final String result = currentlyDisplayedWayBill != null ? currentlyDisplayedWayBill.getWBRegId() : null;
    currentlyDisplayedWayBill = null;
    return result;
  }

  private void decline(EgaisWayBill wayBill) {
    resetCurrentDocument();
    declineScenario.runWith(wayBill).ifPresent(result -> updateAcceptanceList(getAcceptanceListPage(false), wayBill.getWBRegId()));
  }

  @Override
  public List<MenuServerAction> getKebabActions() {
    return this.kebabActions;
  }

  @Override
  public List<HeaderTools> getHeaderTools() {
    // The only header tool offered is the refresh button.
    return Collections.singletonList(HeaderTools.REFRESH);
  }

  @Override
  public void onIdle() {
    if (egais.isIdle()) {
      EgaisMode.super.onIdle();
    }
  }
}
