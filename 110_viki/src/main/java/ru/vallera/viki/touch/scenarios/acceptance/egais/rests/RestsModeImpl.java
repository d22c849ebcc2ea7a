/*
 * Runs the touch-screen mode for EGAIS rests acts: it keeps the acts in a map keyed by string id,
 * builds a three-group document list, shows the selected act as a read-only card with footer
 * buttons, and starts creation, edit, export and state-change scenarios from kebab and footer
 * actions. Every change follows one pattern: update the map, clear the displayed act with
 * resetCurrentDocument, then rebuild the list with updateDocumentsList, which reselects an act and
 * can run a follow-up such as opening the editor. The list is pushed to the screen on a background
 * executor while the calling thread waits on a latch. The bridge and daemon fields are filled by
 * availability callbacks registered in init.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisDocumentFormat;
import ru.vallera.pos.egais.documents.TypeChargeOn;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.ExportRestActToExcelScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActDeleteScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActMoveToArchiveScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActRollbackScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsExcelExportScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryExportScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.register3.RestActFixBarCodesEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.InvoiceEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.transfer.RestsTransferEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsRequestExcisesScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffSellingScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentType;
import ru.vallera.viki.gwt.core.client.dto.EgaisRestsActInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisTicketInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRunnable;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.RestsEgaisDaemon;
import ru.cynelin.utils.time.Now;

/**
 * Besides the rests mode contract, it listens for the finish event, on which it switches back to
 * the acceptance mode.
 */
public class RestsModeImpl implements RestsMode, FinishEventListener {

  private static final Logger log = LoggerFactory.getLogger(RestsModeImpl.class);

  /**
   * Each kebab entry pairs a localized caption with the handler that runs when it is tapped.
   */
  private final MenuServerAction requestRests = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.RequestRests"), this::requestRests);
  private final MenuServerAction exportToExcel = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.Export"), this::exportToExcel);
  private final MenuServerAction fixBarcode = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.FixBarcode"), this::fixBarcode);
  /**
   * The kebab variant passes a null original act to the bridge, while the footer variant built in
   * makeVoidAction passes the displayed act.
   */
  private final MenuServerAction unfixBarcode = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.UnFixBarcode"), () -> unfixBarcode(null));
  private final MenuServerAction transfer = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.Transfer"), this::transfer);
  private final MenuServerAction chargeOn = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.ChargeOn"), this::chargeOn);
  private final MenuServerAction writeOff = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.WriteOff"), this::writeOff);
  private final MenuServerAction writeOffBeerSale = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.WriteOffSale"), this::writeOffSelling);
  private final MenuServerAction returnToShipper = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.ReturnToShipper"), this::returnToShipper);
  private final MenuServerAction invoiceFromMe = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.InvoiceFromMe"), this::invoiceFromMe);
  private final MenuServerAction inventory = UIMapper.createKebabAction(V.L("Egais.Rests.Kebab.Inventory"), this::inventory);

  /**
   * The plain MenuServerAction instances carry no caption or handler and sit between groups of
   * actions; init binds their enabled state along with the rest.
   */
  private final List<MenuServerAction> kebabActions = Arrays.asList(requestRests, exportToExcel,
          new MenuServerAction(), fixBarcode, unfixBarcode, new MenuServerAction(), transfer, chargeOn, writeOff, writeOffBeerSale,
          new MenuServerAction(), returnToShipper, invoiceFromMe, new MenuServerAction(), inventory);

  private EgaisBridge egais;
  /**
   * Holds the acts keyed by getStringId; synchronize replaces the whole content, delete removes
   * one entry and the add methods insert new ones. Callers of getActs receive this same map, not a
   * copy.
   */
  private final Map<String, EgaisRestsAct> acts = new HashMap<>();
  /**
   * Compared by identity in showDocument and actSelected to skip redrawing; resetCurrentDocument
   * sets it to null so that the next showDocument redraws even the same act.
   */
  @Nullable
  private EgaisRestsAct currentlyDisplayedAct;
  /**
   * Assigned only when the daemon callback delivers a non-null daemon; the request-rests
   * confirmation calls it.
   */
  private RestsEgaisDaemon restsDaemon;

  @Override
  public Map<String, EgaisRestsAct> getActs() {
    return acts;
  }

  /**
   * Offers two exports: the rests themselves through a scenario run without arguments, or the acts
   * in the current map.
   */
  private void exportToExcel() {
    ListBoxBuilder builder = ListBoxBuilder.of(V.L("Egais.Rests.Kebab.Export.Select"))
                                   .action(V.L("Egais.Rests.Kebab.ExportRests"), () -> restsExportScenario.run())
                                   .action(V.L("Egais.Rests.Kebab.ExportRestActs"), () -> exportRestActScenario.runWith(acts))
                                   .close(() -> dialogs.closeDialog());
    dialogs.showDialog(builder.build());
  }

  private final List<HeaderTools> headerTools = Collections.singletonList(HeaderTools.REFRESH);

  @UI
  private DialogManager dialogs;
  @UI
  private AcceptancePlaceManager egaisManager;

  @Use
  private EgaisMode acceptanceMode;
  @Use
  private RestsActDeleteScenario deleteScenario;
  @Use
  private RestsActRollbackScenario rollbackScenario;
  @Use
  private RestsActMoveToArchiveScenario moveToArchiveScenario;
  @Use
  private RestsWriteOffEditScenario writeOffEditScenario;
  @Use
  private RestsChargeOnEditScenario chargeOnEditScenario;
  @Use
  private RestsTransferEditScenario transferEditScenario;
  @Use
  private RestActFixBarCodesEditScenario fixBarcodeEditScenario;
  @Use
  private RestsInventoryEditScenario inventoryEditScenario;
  @Use
  private InvoiceEditScenario returnEditScenario;
  @Use
  private RestsWriteOffSellingScenario restsWriteOffSellingScenario;
  @Use
  private RestsInventoryScenario restsInventoryScenario;
  @Use
  private RestsExcelExportScenario restsExportScenario;
  @Use
  private RestsInventoryExportScenario inventoryExportScenario;
  @Use
  private RestsRequestExcisesScenario requestExcisesScenario;
  @Use
  private ExportRestActToExcelScenario exportRestActScenario;

  /**
   * Holds the last excise-request button built by fillFooter, so its callback can disable the
   * button it belongs to; each rebuild of a footer for an unprocessed warehouse write-off act
   * overwrites it.
   */
  private DialogServerAction syncAction;

  /**
   * Both assignments happen in callbacks, so egais and restsDaemon stay null until the bridge bean
   * and the daemon become available; methods that dereference them depend on that having happened.
   */
  @Override
  public void init() {
    VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);

    DaemonManager.getWhenAvailable(RestsEgaisDaemon.class, daemon -> {
      if (daemon == null)
        return;
      restsDaemon = daemon;
      // Binds the enabled state of every kebab entry, spacers included, to whether the daemon can
      // run now.
      kebabActions.forEach(i -> i.enabledProperty().bind(daemon.canExecute()));
      // The text shown when request-rests is unavailable follows the daemon's description of the
      // last sync.
      requestRests.getForbiddenText().bind(daemon.getLastSyncDescription());
    });
  }

  /**
   * Allows one rests request per clock hour: if the last sync is at or after the start of the
   * current hour, an error dialog gives the minutes until the next hour; otherwise a confirmation
   * dialog starts the request on the daemon.
   */
  private void requestRests() {
    LocalDateTime now = Now.localDateTime();
    LocalDateTime lastSyncTime = egais.getRestsLastSyncTime();
    LocalDateTime nowHour = now.truncatedTo(ChronoUnit.HOURS);
    if (lastSyncTime != null && lastSyncTime.compareTo(nowHour) >= 0) {
      LocalDateTime nextHour = now.plusHours(1).truncatedTo(ChronoUnit.HOURS);
      // For now = 14:37:00 and a sync at 14:05, nowHour is 14:00, so the request is refused;
      // nextHour is 15:00 and next = 23 + 1 = 24 minutes. The +1 counts the partial minute, and
      // the result is never below 1.
      long next = Math.max(1, ChronoUnit.MINUTES.between(now, nextHour) + 1);
      dialogs.showDialog(DialogsCommons.getErrorGotItBad(V.L("Egais.Rests.Request"), V.L("Egais.Rests.Request.Forbidden", next), () -> dialogs.closeDialog()));
    } else {
      dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.Request")
              , V.L("Egais.Rests.Request.Message"), dialogs::closeDialog, () -> restsDaemon.requestRests()));
    }
  }

  /**
   * The id of the act shown before the reset is kept, so after a full reload with spinner the same
   * act is selected again and redrawn.
   */
  @Override
  public void onActivateMode() {
    String docId = resetCurrentDocument();
    egaisManager.setPlaceName("rests");
    egaisManager.show();
    updateHead();
    updateDocumentsList(getDocumentsListPage(true), docId);
  }

  /**
   * Same flow as activation but with forceRefresh set, which is passed on to the bridge's getActs.
   */
  @Override
  public void onRefresh() {
    String docId = resetCurrentDocument();
    updateDocumentsList(getDocumentsListPage(true, true), docId);
  }

  /**
   * Convenience overload with no follow-up action.
   */
  private void updateDocumentsList(EgaisDocumentListEntity listPage, String itemIdentity) {
    updateDocumentsList(listPage, itemIdentity, null);
  }

  /**
   * Does nothing on a null page. Otherwise it hands the work to the executor and blocks the caller
   * for up to 10 seconds; await returns false on timeout without throwing, so the method just
   * continues, and the catch only sees exceptions such as interruption.
   */
  private void updateDocumentsList(EgaisDocumentListEntity listPage, String itemIdentity, Runnable actionAfter) {
    if (listPage == null) return;
    final CountDownLatch awaiter = new CountDownLatch(1);
    // список обновляется асинхронно после паузы 50 мс, ожидание завершения не дольше 10 секунд
    CoreExecutor.runAsync(() -> {
      TimeManager.sleep(Duration.ofMillis(50));
      egaisManager.updateWaybillItems(listPage);
      // With an id, the act is drawn and selected, then the optional follow-up runs after it,
      // which is how new acts open straight into their editor; without an id only the hint is
      // shown.
      if (itemIdentity != null) {
        showDocument(acts.get(itemIdentity));
        egaisManager.selectItem(itemIdentity);
        Optional.ofNullable(actionAfter).ifPresent(Runnable::run);
      } else {
        showHint();
      }
      // Counted down only after all steps above, so the caller resumes once the list, the document
      // and any follow-up are done or the wait times out.
      awaiter.countDown();
    }, getClass());

    try {
      awaiter.await(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      log.warn("Didn't await countDownLatch in 10 seconds while updateDocumentsList", e);
    }
  }

  /**
   * Redraws the card for an act unless that very instance is already displayed. Before drawing,
   * all seven edit scenarios are completed with a void result, so no editor stays open over the
   * newly shown act.
   */
  private void showDocument(EgaisRestsAct act) {
    if (currentlyDisplayedAct == act) return;

    egaisManager.deselectItem();
    egaisManager.selectItem(act.getStringId());
    restsWriteOffSellingScenario.completeScenarioVoidResult();
    writeOffEditScenario.completeScenarioVoidResult();
    chargeOnEditScenario.completeScenarioVoidResult();
    transferEditScenario.completeScenarioVoidResult();
    inventoryEditScenario.completeScenarioVoidResult();
    returnEditScenario.completeScenarioVoidResult();
    fixBarcodeEditScenario.completeScenarioVoidResult();

    // A spinner is shown only for acts with more than 100 positions, so 101 positions show it and
    // 100 do not; the closeDialog at the end removes it.
    if (act.getPositions().size() > 100) {
      dialogs.showSpinner(V.L("Common.WaitPlease"));
    }

    // The footer is built before the act is marked as displayed; for an unprocessed warehouse
    // write-off this also updates syncAction.
    List<DialogServerAction> footerActions = fillFooter(act);

    currentlyDisplayedAct = act;
    EgaisRestsActInfo wbi = new EgaisRestsActInfo();
    wbi.setFailed(act.hasFailedResult());
    wbi.setTitle(act.getTitle(true));
    wbi.setTicket(new EgaisTicketInfo(act.getTicketsInfo()));
    wbi.setEmptyHint(act.getEmptyHint());
    wbi.setUsePaginator(act.isUsePaginator());

    EgaisDocumentEntity w = new EgaisDocumentEntity(wbi, EnumSet.of(WaybillState.DEFAULT), false);

    List<CardItem<?>> items = new ArrayList<>();
    // The registration number card is placed in the source group if a source exists, or else in
    // the destination group; the exists flag stops the same CardInput from being added to both,
    // and with neither source nor destination it is not shown.
    CardInput regId = null;
    boolean exists = false;
    if (act.getRegId() != null) {
      regId = (CardInput) new CardInput(V.L("Egais.Rests.Act.RegId"))
              .init(act.getRegId())
              .setReadOnly(true);
    }
    if (StringUtils.isNotBlank(act.getSource())) {
      CardGroup group = new CardGroup(CardGroup.Type.FLOW);
      group.addItems(
              new CardRunnable(act.getActType().isInventory() ? "Где " : "Откуда ")
                      .init(act.getSource())
                      .setReadOnly(true)
      );
      if (regId != null) {
        group.addItems(regId);
        exists = true;
      }
      items.add(group);
    }
    if (StringUtils.isNotBlank(act.getDest())) {
      CardGroup group = new CardGroup(CardGroup.Type.FLOW);
      group.addItems(new CardRunnable("Куда")
              .init(act.getDest())
              .setReadOnly(true));
      if (!exists && regId != null) {
        group.addItems(regId);
      }
      items.add(group);
    }
    // Invoice-type acts also show the consignee, or a no-consignee text, and a read-only format
    // dropdown set to the act's version.
    if (act.getActType().isInvoice()) {
      items.add(
              new CardRunnable(V.L("Egais.Rests.Act.Consignee"))
                      .init(act.getConsignee() != null ? act.getConsigneeName() : V.L("Egais.Rests.Act.NoConsignee"))
                      .setReadOnly(true)
      );
      items.add(new CardDropdown(V.L("Egais.Rests.Act.DocumentFormat"), getDocumentFormats())
                    .init(act.getVersion())
                    .setReadOnly(true));
    }
    // The reason block appears only for charge-on and write-off types, the only ones with a
    // non-empty reason list; a missing reason is shown as a plain no-reason input instead of a
    // dropdown.
    if (!getReasonList(act).isEmpty()) {
      CardGroup group = new CardGroup(CardGroup.Type.FLOW);
      if (act.getReason() != null) {
        group.addItems(
                new CardDropdown(V.L("Egais.Rests.Act.Reason"), getReasonList(act))
                        .init(act.getReason())
                        .setReadOnly(true));

        // для пересортицы показывается регистрационный номер акта списания
        if ((act.isChargeOn()) && TypeChargeOn.fromValue(act.getReason()) == TypeChargeOn.ПЕРЕСОРТИЦА) {
          group.addItems(
                  new CardInput(V.L("Egais.Rests.Act.WriteOffRegId"))
                          .init(StringUtils.defaultString(act.getWriteOffRegId(), V.L("Egais.Rests.Act.NoReason")))
                          .setReadOnly(true));
        }
        items.add(group);
      } else {
        items.add(new CardInput(V.L("Egais.Rests.Act.Reason"))
                        .init(V.L("Egais.Rests.Act.NoReason"))
                        .setReadOnly(true));
      }

    }
    if (StringUtils.isNotEmpty(act.getNote())) {
      items.add(new CardInput(V.L("Egais.Rests.Act.Note"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU)).init(act.getNote()).setReadOnly(true));
    }
    w.setCardItems(items);
    w.setFooterActions(footerActions);

    // The first predicate marks no position; the second marks positions whose quantity exceeds the
    // rest quantity, so quantity 5 with rest 3 is marked and 3 with rest 3 is not.
    w.setPositions(UIMapper.createRestsActItems(false, act.getPositions().values(), pos -> false, pos -> pos.getQuantity().compareTo(pos.getRestQuantity()) > 0));


    wbi.setDocumentAmountCaption(act.getActType().isInvoice() ? V.L("Egais.Rests.Act.TTNAmount") : V.L("Egais.Rests.Act.ActAmount"));

    // Acts whose waybill has differences switch to the fact amount caption and are shown with the
    // return-waybill type and the change-quantity style.
    if (act.hasWayBillActWithDifferences()) {
      wbi.setAmountCaption(V.L("Egais.Rests.Act.FactAmount"));
      wbi.setType(EgaisDocumentType.RETURN_WAYBILL);
      wbi.setStyle(WaybillState.CHANGE_QUANTITY.getStyle());
    }

    egaisManager.showDocument(w);
    // Closes the current dialog, which includes the spinner shown above for large acts.
    dialogs.closeDialog();
  }

  /**
   * Options show the format description and carry its version number, matching the getVersion
   * value used to set the dropdown.
   */
  private List<CardDropdownOption<Integer>> getDocumentFormats() {
    return Arrays.stream(EgaisDocumentFormat.values())
                   .map(f -> new CardDropdownOption<>(f.getDescription(), f.getVersion()))
                   .collect(Collectors.toList());
  }

  /**
   * For charge-on and write-off types the options come from the matching enum, with the same value
   * string as label and value; every other type gets an empty list, which hides the reason block
   * in showDocument.
   */
  private List<CardDropdownOption<String>> getReasonList(EgaisRestsAct act) {
    switch (act.getActType()) {
      case CHARGE_ON_SALEROOM:
      case CHARGE_ON_WAREHOUSE:
        return Arrays.stream(TypeChargeOn.values())
                       .map(t -> new CardDropdownOption<>(t.value(), t.value()))
                       .collect(Collectors.toList());
      case WRITE_OFF_SALEROOM:
      case WRITE_OFF_WAREHOUSE:
        return Arrays.stream(TypeWriteOff.values())
                       .map(t -> new CardDropdownOption<>(t.value(), t.value()))
                       .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * @return список действий в подвале карточки ЕГАИС документа
   */
  private List<DialogServerAction> fillFooter(EgaisRestsAct act) {
    List<DialogServerAction> result = new ArrayList<>();
    if (act.isInProcess()) {
      if (act.isInProcessExpired()) {
        result.add(moveToArchiveAction(act));
        if (!act.hasTickets()) {
          result.add(makeRollbackAction(act));
        }
      }
    } else {
      if (act.getActType().isInventory()) {
        result.add(makeExportAction(act));
      }
      result.add(makeDeleteAction(act));
      if (act.hasFailedResult()) {
        result.add(makeRollbackAction(act));
      }
      if (act.isInArchive() && act.getActType() == EgaisActType.FIX_BARCODE && !act.hasFailedResult()) {
        result.add(makeVoidAction(act));
      }
      if (act.isNotProcessed()) {
        result.add(makeEditAction(act));
        if (act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE) {
          result.add(0, syncAction = makeRequestExciseRests(act));
        }
      }
    }
    return result;
  }

  /**
   * When the scenario reports true, the act's position icons and its list icon are copied to the
   * screen and the button is disabled with the in-process hint. Initially the button is enabled
   * only if the act allows sync; otherwise the hint says whether the act is empty or a sync is in
   * process.
   */
  private DialogServerAction makeRequestExciseRests(EgaisRestsAct act) {
    return new DialogServerAction(
            () -> {
              if (requestExcisesScenario.runWith(act).orElse(false)) {
                act.getPositions().values()
                        .forEach(pos -> egaisManager.getCurrentEntity().getPosition(pos.getIdentity()).setIcon(pos.getIcon()));
                egaisManager.getCurrentListEntity(act.getStringId()).ifPresent(item -> item.setIcon(act.getIcon()));
                syncAction.setEnabled(false).setHint(V.L("Acceptance.SyncExcisesRests.InProcess"));
              }
            },
            V.L("Acceptance.SyncExcisesRests"))
                    .setHint(act.isSyncEnabled() ? ""
                                     : act.isEmpty() ? V.L("Acceptance.SyncExcisesRests.isEmpty")
                                               : V.L("Acceptance.SyncExcisesRests.InProcess"))
                    .setEnabled(act.isSyncEnabled());
  }

  /**
   * Export is enabled only for acts that have positions.
   */
  private DialogServerAction makeExportAction(EgaisRestsAct act) {
    DialogServerAction result = new DialogServerAction(() -> inventoryExportScenario.runWith(act), V.L("Acceptance.Export"));
    result.setEnabledInner(!act.getPositions().isEmpty());
    return result;
  }

  private DialogServerAction makeEditAction(EgaisRestsAct act) {
    return new DialogServerAction(() -> edit(act), V.L("Common.Buttons.Edit"));
  }

  private DialogServerAction makeRollbackAction(EgaisRestsAct act) {
    return new DialogServerAction(() -> rollback(act), V.L("Acceptance.Rollback"));
  }

  private DialogServerAction makeVoidAction(EgaisRestsAct act) {
    return new DialogServerAction(() -> unfixBarcode(act), V.L("Acceptance.UnFix"));
  }

  private DialogServerAction moveToArchiveAction(EgaisRestsAct act) {
    return new DialogServerAction(() -> toArchive(act), V.L("Acceptance.MoveToArchive"));
  }

  private DialogServerAction makeDeleteAction(EgaisRestsAct act) {
    return new DialogServerAction(() -> delete(act), V.L("Common.Buttons.Delete"));
  }

  /**
   * On a result the reply id is cleared and the list is rebuilt from the map without a reload,
   * keeping the same act selected.
   */
  private void rollback(EgaisRestsAct act) {
    rollbackScenario.runWith(act)
            .ifPresent(result -> {
              act.setReplyId(null);
              resetCurrentDocument();
              updateDocumentsList(getDocumentsListPage(false), act.getStringId());
            });
  }

  /**
   * Same rebuild as rollback, but without changing the act.
   */
  private void toArchive(EgaisRestsAct act) {
    moveToArchiveScenario.runWith(act)
            .ifPresent(result -> {
              resetCurrentDocument();
              updateDocumentsList(getDocumentsListPage(false), act.getStringId());
            });
  }

  /**
   * The act leaves the map before the rebuild, and no id is passed, so the list shows the hint
   * instead of a document.
   */
  private void delete(EgaisRestsAct act) {
    deleteScenario.runWith(act)
            .ifPresent(result -> {
              acts.remove(act.getStringId());
              resetCurrentDocument();
              updateDocumentsList(getDocumentsListPage(false), null);
            });
  }

  /**
   * An empty result falls back to the rests request flow, with its own hourly limit; a non-empty
   * one adds all acts and opens the first.
   */
  private void writeOffSelling() {
    restsWriteOffSellingScenario.run()
            .ifPresent(newActs -> {
              if (newActs.isEmpty()) {
                requestRests();
              } else {
                addNewAct(newActs);
              }
            });
  }

  /**
   * The user picks the sales-room or warehouse write-off type from a list box.
   */
  private void writeOff() {
    makeRestsAct(V.L("Egais.Rests.Kebab.WriteOffSource"), EgaisActType.WRITE_OFF_SALEROOM, EgaisActType.WRITE_OFF_WAREHOUSE);
  }

  private void transfer() {
    makeRestsAct(V.L("Egais.Rests.Kebab.TransferSource"), EgaisActType.MOVE_FROM_SALEROOM, EgaisActType.MOVE_TO_SALEROOM);
  }

  /**
   * Creates the act through the bridge, stores it there, then adds it locally and opens its
   * editor; returnToShipper and invoiceFromMe follow the same steps.
   */
  private void fixBarcode() {
    EgaisRestsAct act = egais.makeRestsAct(EgaisActType.FIX_BARCODE);
    egais.insertRestAct(act);
    addNewAct(act);
  }

  private void unfixBarcode(EgaisRestsAct originalAct) {
    EgaisRestsAct act = egais.makeRestsAct(EgaisActType.UNFIX_BARCODE, originalAct);
    egais.insertRestAct(act);
    addNewAct(act);
  }

  private void chargeOn() {
    makeRestsAct(V.L("Egais.Rests.Kebab.ChargeOnDest"), EgaisActType.CHARGE_ON_SALEROOM, EgaisActType.CHARGE_ON_WAREHOUSE);
  }

  private void returnToShipper() {
    EgaisRestsAct act = egais.makeRestsAct(EgaisActType.RETURN_TO_SHIPPER);
    egais.insertRestAct(act);
    addNewAct(act);
  }

  private void invoiceFromMe() {
    EgaisRestsAct act = egais.makeRestsAct(EgaisActType.INVOICE_FROM_ME);
    egais.insertRestAct(act);
    addNewAct(act);
  }

  /**
   * After the scenario gives a result, two acts are created and stored, the warehouse inventory
   * first and then the general one. Only the general one is selected, and edit is called directly
   * after the list update rather than as its follow-up action.
   */
  private void inventory() {
    restsInventoryScenario.run()
            .ifPresent(result -> {
              EgaisRestsAct act = egais.makeRestsAct(EgaisActType.INVENTORY_WAREHOUSE);
              egais.insertRestAct(act);
              acts.put(act.getStringId(), act);
              act = egais.makeRestsAct(EgaisActType.INVENTORY);
              egais.insertRestAct(act);
              acts.put(act.getStringId(), act);
              resetCurrentDocument();
              updateDocumentsList(getDocumentsListPage(false), act.getStringId());
              edit(act);
            });
  }

  /**
   * Shows a list box of the given act types; picking one creates, stores and adds an act of that
   * type, which then opens in its editor.
   */
  private void makeRestsAct(String caption, EgaisActType... actTypes) {
    dialogs.showDialog(ListBoxBuilder.of(caption)
                               .close(dialogs::closeDialog)
                               .actions(Arrays.asList(actTypes), EgaisActType::getSelectorDescription, egaisActType -> {
                                 EgaisRestsAct act = egais.makeRestsAct(egaisActType);
                                 egais.insertRestAct(act);
                                 addNewAct(act);
                               })
                               .build());
  }

  /**
   * The list is rebuilt from the map without a reload, and edit runs as the follow-up, so the
   * editor opens only after the new act is drawn and selected.
   */
  private void addNewAct(EgaisRestsAct act) {
    acts.put(act.getStringId(), act);
    resetCurrentDocument();
    updateDocumentsList(getDocumentsListPage(false), act.getStringId(), () -> edit(act));
  }

  /**
   * Expects a non-empty list with distinct ids: toMap throws on duplicate keys and get(0) fails on
   * an empty list. The parameter hides the field, so the map is reached as this.acts. Only the
   * first act is opened.
   */
  private void addNewAct(List<EgaisRestsAct> acts) {
    resetCurrentDocument();
    this.acts.putAll(acts.stream().collect(Collectors.toMap(EgaisRestsAct::getStringId, Function.identity())));
    EgaisRestsAct act = acts.get(0);
    updateDocumentsList(getDocumentsListPage(false), act.getStringId(), () -> edit(act));
  }

  /**
   * Sends the act to the edit scenario for its type; the types not listed here open nothing. Only
   * a present result reaches ediComplete.
   */
  private void edit(EgaisRestsAct act) {
    switch (act.getActType()) {
      case CHARGE_ON_SALEROOM:
      case CHARGE_ON_WAREHOUSE:
        chargeOnEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
      case WRITE_OFF_SALEROOM:
      case WRITE_OFF_WAREHOUSE:
        writeOffEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
      case MOVE_FROM_SALEROOM:
      case MOVE_TO_SALEROOM:
        transferEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
      case INVENTORY:
      case INVENTORY_WAREHOUSE:
        inventoryEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
      case RETURN_TO_SHIPPER:
      case INVOICE_FROM_ME:
        returnEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
      case FIX_BARCODE:
      case UNFIX_BARCODE:
        fixBarcodeEditScenario.runWith(act).ifPresent(result -> ediComplete(result, act));
        break;
    }
  }

  /**
   * A completed, sent act rebuilds the list from the map; a completed inventory forces a reload
   * from the bridge; any other completion, and any other result except REFRESH, redraws the act.
   * The reset first makes sure showDocument redraws even the same act.
   */
  private void ediComplete(EgaisScenarioResult result, EgaisRestsAct act) {
    resetCurrentDocument();
    if (result == EgaisScenarioResult.COMPLETE) {
      if (act.isSent()) {
        updateDocumentsList(getDocumentsListPage(false), act.getStringId());
      } else if (act.getActType().isInventory()) {
        updateDocumentsList(getDocumentsListPage(true, true), act.getStringId());
      } else {
        showDocument(act);
      }
    } else if (result == EgaisScenarioResult.REFRESH) {
      onRefresh();
    } else {
      showDocument(act);
    }
  }

  /**
   * Returns the id of the act that was displayed, or null, so callers can reselect it after
   * rebuilding the list.
   */
  private String resetCurrentDocument() {
    String result = currentlyDisplayedAct != null ? currentlyDisplayedAct.getStringId() : null;
    currentlyDisplayedAct = null;
    return result;
  }

  /**
   * Uses the empty-list hint when the map has no acts.
   */
  private void showHint() {
    egaisManager.showHint(acts.isEmpty() ? V.L("Egais.Rests.Hint.Empty") : V.L("Egais.Rests.Hint"));
  }

  private EgaisDocumentListEntity getDocumentsListPage(boolean refresh) {
    return getDocumentsListPage(refresh, false);
  }

  /**
   * Shows a spinner and reloads acts from the bridge only when refresh is set; hideSpinner runs on
   * success either way. Acts are grouped as unprocessed, in process (the processed group) or
   * archived, in that order of checks, so an act matching none of them is not listed.
   */
  private EgaisDocumentListEntity getDocumentsListPage(boolean refresh, boolean forceRefresh) {
    if (refresh) {
      dialogs.showSpinner(V.L("Egais.Rests.DocumentLoading"));
    }
    showHint();
    egaisManager.deselectItem();

    EgaisDocumentListGroup notProcessed = new EgaisDocumentListGroup(V.L("Acceptance.Unprocessed"));
    EgaisDocumentListGroup processed = new EgaisDocumentListGroup(V.L("Acceptance.Processed"));
    EgaisDocumentListGroup archive = new EgaisDocumentListGroup(V.L("Acceptance.Archive"));

    try {
      if (refresh) {
        // Reloading goes through synchronize, which keeps locally entered quantities.
        synchronize(egais.getActs(forceRefresh));
      }
      if (!acts.isEmpty()) {
        List<EgaisRestsAct> notProcessedList = new ArrayList<>();
        List<EgaisRestsAct> processedList = new ArrayList<>();
        List<EgaisRestsAct> archiveList = new ArrayList<>();
        for (EgaisRestsAct act : acts.values()) {
          if (act.isNotProcessed()) {
            notProcessedList.add(act);
          } else if (act.isInProcess()) {
            processedList.add(act);
          } else if (act.isInArchive()) {
            archiveList.add(act);
          }
        }
        notProcessed.setItems(documentToItems(notProcessedList));
        processed.setItems(documentToItems(processedList));
        archive.setItems(documentToItems(archiveList));
      }
      dialogs.hideSpinner();
    } catch (Exception e) {
      log.error("", e);
      dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.Error.GetListDescription"), dialogs::closeDialog));
    }
    return new EgaisDocumentListEntity(Arrays.asList(notProcessed, processed, archive));
  }

  /**
   * Sorts by date, newest first, then maps each act to a list row.
   */
  private List<EgaisDocumentItem> documentToItems(List<EgaisRestsAct> documents) {
    return documents.stream()
                   .sorted(Comparator.comparing(EgaisRestsAct::getDate).reversed())
                   .map(this::mapToItem)
                   .collect(Collectors.toList());
  }

  /**
   * Rows always carry the failed flag and the tap action, but an icon only for unprocessed acts.
   */
  private EgaisDocumentItem mapToItem(EgaisRestsAct act) {
    EgaisDocumentItem item = new EgaisDocumentItem(act.getStringId(), act.getTitle(false), act.getNote());
    if (act.hasFailedResult()) {
      item.setFailed(true);
    }
    if (act.isNotProcessed()) {
      item.setIcon(act.getIcon());
    }
    item.setAction(() -> actSelected(act));
    return item;
  }

  /**
   * Synchronized on this mode, so taps are handled one at a time; tapping the act already shown
   * does nothing.
   */
  private synchronized void actSelected(EgaisRestsAct act) {
    if (currentlyDisplayedAct != act) {
      egaisManager.deselectItem();
      egaisManager.selectItem(act.getStringId());
      showDocument(act);
    }
  }

  /**
   * For each act present in both maps, every position found in both copies takes the locally held
   * quantity, so a local quantity of 3 replaces a reloaded 5. The map is then replaced entirely,
   * so acts missing from the reloaded set are dropped.
   */
  private void synchronize(Map<String, EgaisRestsAct> newActs) {
    if (!acts.isEmpty()) {
      for (Map.Entry<String, EgaisRestsAct> act : acts.entrySet()) {
        EgaisRestsAct newRestAct = newActs.get(act.getKey());
        EgaisRestsAct currentRestAct = act.getValue();
        if (currentRestAct == null || newRestAct == null) continue;
        for (Map.Entry<String, EgaisRestsActPosition> position : currentRestAct.getPositions().entrySet()) {
          EgaisRestsActPosition newPos = newRestAct.getPositions().get(position.getKey());
          if (newPos != null) {
            EgaisRestsActPosition currentPos = position.getValue();
            newPos.setQuantity(currentPos.getQuantity());
          }
        }
      }
    }
    acts.clear();
    acts.putAll(newActs);
  }

  @Override
  public List<HeaderTools> getHeaderTools() {
    return headerTools;
  }

  @Override
  public HeaderMenuTools getHeaderMenuButton() {
    return HeaderMenuTools.BACKWARD;
  }

  @Override
  public String getHeaderTitle() {
    return V.L("Egais.Rests.Title");
  }

  @Override
  public void onFinishEvent() {
    acceptanceMode.activate();
  }

  @Override
  public List<MenuServerAction> getKebabActions() {
    return kebabActions;
  }

  /**
   * Idle handling is passed on only when the bridge reports itself idle.
   */
  @Override
  public void onIdle() {
    if (egais.isIdle()) {
      RestsMode.super.onIdle();
    }
  }
}
