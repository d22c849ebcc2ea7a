/*
 * Runs the shift-management screen. `init` collects service beans through callbacks, reads
 * settings and builds the kebab menu of reports, copies, document and payment actions. `onInitUI`
 * wires the open, close, cash-in and cash-out buttons to scenarios. Each activation or resume
 * calls `updateShiftState`, which picks at most one banner (only while `checkService` reports the
 * shift closed), pushes a `ShiftInfo` to the place manager and, for an open shift, loads counters
 * on a background executor. Banner choice runs through `getBannersToDisplay`, then
 * `chooseBannerToDisplay`, then `getBannerForType`, and the rotation point is kept in
 * `cashSettings`. Document-number barcodes are looked up and printed as copies.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.GoodsReport;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.UTMStatus;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Aligns;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.GoodsImportRootScenario;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.BannerUpdateListener;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.core.scenarios.common.InstructionsScenario;
import ru.vallera.viki.core.scenarios.common.SelectValueParams;
import ru.vallera.viki.core.scenarios.common.SelectValueScenario;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputNumberScenario;
import ru.vallera.viki.core.scenarios.common.input.InputRangeScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.PrintDetailedReceiptCopyScenario;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.core.scenarios.reports.AlcoReportScenario;
import ru.vallera.viki.core.scenarios.reports.InputDateParam;
import ru.vallera.viki.core.scenarios.reports.InputDateScenario;
import ru.vallera.viki.core.scenarios.reports.PaymentSystemReportScenario;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SaleReportScenario;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeParam;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsParams;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.AddPaymentSystemScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.yandex.YandexPayEditScenario;
import ru.vallera.viki.core.scenarios.settings.viki_server.KabinetSettingsScenario;
import ru.vallera.viki.core.scenarios.shifts.CloseShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderParams;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderScenario;
import ru.vallera.viki.core.scenarios.shifts.OpenShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintCopiesScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintFNDocumentScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintXReportScenario;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.core.scenarios.shifts.money.CashInScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashOutScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.BannerType;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.core.client.dto.ShiftBannerInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.ShiftBanner;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.reports.ReportRange;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.reports.ReportRangeLong;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.yandex.YandexPaySBP;

@ForbiddenStates({ForbiddenState.FN_NOT_REGISTERED, ForbiddenState.WRONG_FIRMWARE, ForbiddenState.ARCHIVE_FN_CLOSED,
		ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.NEED_RESTART_TO_SET_TIME,
		ForbiddenState.CYNELIN_START_KEY_INACTIVE, ForbiddenState.CYNELIN_START_KEY_EXPIRED})
public class ShiftManagementModeImpl implements ShiftManagementMode, BannerUpdateListener, ReceiptBarcodeEventListener, GoodsImportRootScenario {

	private static final Logger LOG = LoggerFactory.getLogger(ShiftManagementModeImpl.class);
	// Built once at class load from the pattern text under the `Shifts.ShiftIsOpenedOn` key, with
	// the `ru` locale. `DateTimeFormatter.ofPattern` throws `IllegalArgumentException` if that
	// text is not a valid pattern. Only `updateCountersInfo` uses it, to format the shift opening
	// time in the counters title.
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(V.L("Shifts.ShiftIsOpenedOn"), Locale.forLanguageTag("ru"));
	// Filled once in `init` and returned as the same list by `getKebabActions`, which only toggles
	// visibility on three of its entries. A second `init` call would append duplicate entries.
	private final List<MenuServerAction> kebabActions = new ArrayList<>();

	// These beans are assigned only from the callbacks registered in `init`. The methods below
	// dereference them without null checks, so they rely on the callbacks having run first.
	private FiscalPrinter fp;
	private CheckService checkService;
	private StartCatalogService cs;
	private TechProcessEvents tpe;
	// The settings objects are fetched synchronously in `init`. `cashSettings` is also written to:
	// it keeps the fools-day flag and the ordinal of the last banner shown.
	private CashSettings cashSettings;
	private EgaisSettings egaisSettings;
	private EdoSettings edoSettings;
	private CRPTSettings crptSettings;
	private HubServerBridge hubServer;
	private Bank bank;
	private PaymentSystem paymentSystem;
	private VikiUserService users;
	private EgaisBridge egaisBridge;
	// Kept as separate fields because `getKebabActions` recomputes their visibility on every call.
	// They are also entries of `kebabActions`.
	private MenuServerAction bankOperationsAction;
	private MenuServerAction internetOperationsAction;
	private MenuServerAction fnActions;

	// Null means no banner. It is reset by every `updateShiftBanner` call and read by
	// `updateShiftState` for the banner info and by `executeBannerAction` for the click handler.
	@Nullable
	private ShiftBanner shiftBanner;
	// The `@UI` and `@Use` fields are never assigned in this class; the code uses them from `init`
	// and `onInitUI` onward.
	@UI
	private ShiftsPlaceManager shiftManager;
	@UI
	private DialogManager dialogManager;
	@Use
	private ShutdownScenario shutdownScenario;
	@Use
	private PrintXReportScenario xReport;
	@Use
	private OpenShiftScenario openShift;
	@Use
	private CloseShiftScenario closeShift;
	@Use
	private CashInScenario cashIn;
	@Use
	private CashOutScenario cashOut;
	@Use
	private SaleReportScenario saleReport;
	@Use
	private AlcoReportScenario alcoReport;
	@Use
	private BankOperationsScenario bankOperations;
	@Use
	private PrintCopiesScenario printCopies;
	@Use
	private PrintFNDocumentScenario printFNDocument;
	@Use
	private KabinetSettingsScenario kabinetSettingsScenario;
	@Use
	private MakeOrderScenario makeOrderScenario;
	@Use
	private AddPaymentSystemScenario addPaymentSystemScenario;
	@Use
	private YandexPayEditScenario newPayEditScenario;
	@Use
	private SearchDocumentByNumberScenario searchDocumentByNumberScenario;
	@Use
	private PrintDetailedReceiptCopyScenario printDetailedReceiptCopyScenario;
	@Use
	private InputNumberScenario inputNumberScenario;
	@Use
	private PaymentSystemReportScenario paymentSystemReportScenario;
	@Use
	private UtmSettingsScenario utmSettingsScenario;
	@Use
	private InstructionsScenario instructionsScenario;
	@Use
	private SelectValueScenario selectValueScenario;
	@Use
	private SelectDateRangeScenario selectDateRangeScenario;
	@Use
	private InputRangeScenario inputRangeScenario;
	@Use
	private InputDateScenario inputDateScenario;

	@Override
	public void init() {
		// Each callback stores its bean into a field. The settings reads below happen directly,
		// whenever these beans arrive.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, service -> checkService = service);
		VikiBundleManager.getBeanWhenAvailable(Bank.class, bankModule -> bank = bankModule);
		VikiBundleManager.getBeanWhenAvailable(PaymentSystem.class, module -> paymentSystem = module);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, server -> hubServer = server);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, userService -> users = userService);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, catalog -> cs = catalog);
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, events -> tpe = events);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, bridge -> egaisBridge = bridge);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		crptSettings = SettingsManager.getSettings(CRPTSettings.class);

		bankOperationsAction = UIMapper.createKebabAction(V.L("Shifts.BankOperations"), this::bankOperation, UISkins.SETTINGS_BANKS);
		// A bound method reference such as `paymentSystemReportScenario::run` evaluates its
		// receiver right here. `paymentSystemReportScenario`, `printFNDocument`, `xReport` and
		// `alcoReport` must therefore be non-null when `init` runs, or a `NullPointerException` is
		// thrown.
		internetOperationsAction = UIMapper.createKebabAction(V.L("Shifts.PaymentSystems.Operations"), paymentSystemReportScenario::run, UISkins.SETTINGS_PAYMENT_SYSTEMS);
		fnActions = UIMapper.createKebabAction("Документы ФН", printFNDocument::run, UISkins.SHIFT_FN);

		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.PrintingXReportSpinner"), xReport::run, UISkins.SHIFT_XREPORT));
		// Uses a lambda rather than a method reference, so `fp` is read at click time and not at
		// `init`.
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.PrintCopy"), () -> {
			var fpInfo = fp.getInfo();
			// The flag passed is true when the printer model is not VikiPrint or the printer is in
			// training mode, and false only for a VikiPrint outside training mode.
			printCopies.runWith(!fpInfo.getFiscalModel().isVikiPrint() || fpInfo.isTrainingMode());
		}, UISkins.SHIFT_COPIES));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadSaleReport"), () -> saleReport.runWith(ReportType.SALES), UISkins.SHIFT_REPORT));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadOrderReport"), () -> saleReport.runWith(ReportType.ORDERS), UISkins.SHIFT_REPORT));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadAlcoReport"), alcoReport::run, UISkins.SHIFT_REPORT));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.PrintGoodsReport"), this::printGoodsReport, UISkins.SHIFT_PRINT_REPORT));
		// The order of additions is the menu order: X-report, copies, the two sale reports, the
		// alco report, the goods report, then the three actions whose visibility changes.
		kebabActions.add(fnActions);
		kebabActions.add(bankOperationsAction);
		kebabActions.add(internetOperationsAction);
	}

	private void bankOperation() {
		// Passes `true` together with the bank's current list of available operations, read at
		// click time.
		bankOperations.runWith(new BankOperationsParams(true, bank.getAvailableOperations()));
	}

	private void printGoodsReport() {
		// Read once before the dialogs open. It serves as both the upper bound and the initial
		// value of the single-shift input; for example, with current shift 42 the user may pick 1
		// through 42, starting at 42.
		final long shiftNumber = fp.getShiftNumber(true);
		selectValueScenario.runWith(new SelectValueParams(
				V.L("Export.SelectReportPeriod"),
				Arrays.asList(ReportFilterType.values()),
				rt -> ((ReportFilterType)rt).description)
		)
				.map(value -> (ReportFilterType)value)
				.ifPresent(reportType -> {
					// Each case passes exactly one non-null argument to `printReport`: a shift
					// number, a date or a range. Cancelling any input dialog yields an empty
					// `Optional` and nothing is printed.
					switch (reportType) {
						case BY_SHIFT:
							inputNumberScenario.runWith(new InputNumberParameter(V.L("Shifts.PrintGoodsReport.Shift"), 1L, shiftNumber).setInitValue(shiftNumber))
									.ifPresent(shift -> printReport(shift, null, null));
							break;
						case BY_SHIFT_RANGE:
							// The upper bound is `Integer.MAX_VALUE` widened to long, so the shift
							// range is effectively unbounded above and starts at 1.
							inputRangeScenario.<Long>runWith(new InputNumberParameter(V.L("Export.ShiftRange"), 1L, Integer.MAX_VALUE))
									.ifPresent(range -> printReport(null, null, new ReportRangeLong(range.getFrom(), range.getTo())));
							break;
						case BY_DATE:
							inputDateScenario.runWith(new InputDateParam(Now.localDate(), false))
									.ifPresent(date -> printReport(null, date, null));
							break;
						case BY_DATE_RANGE:
							// Uses an empty title string and converts the chosen dates into a
							// `ReportRangeDate`.
							selectDateRangeScenario.runWith(new SelectDateRangeParam("", false))
									.ifPresent(range -> printReport(null, null, ReportRangeDate.of(range.getFrom(), range.getTo())));
							break;
					}
				});
	}

	// Returns true only when `value` parses with the `DDMMYYYY_dots` formatter. Every exception,
	// including the `NullPointerException` from `LocalDate.parse` on null input, is turned into
	// false.
	private boolean validateDate(String value) {
		try {
			LocalDate.parse(value, Pattern.DDMMYYYY_dots.formatter());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Shows a spinner, builds the goods report for the given filter and prints it as a service
	// document. The spinner is hidden only on success. On any exception, the error dialog's repeat
	// button calls this method again with the same three arguments, so each retry rebuilds and
	// reprints the whole report.
	private void printReport(Long shift, LocalDate date, ReportRange<?> range) {
		try {
			dialogManager.showSpinner(V.L("Common.WaitPlease.Printing"));
			// The FN number is read from `fp.getInfo()` on every attempt, and the cashier is the
			// user who is current at print time.
			final GoodsReport goodsReport = checkService.makeGoodsReport(shift, date, range, fp.getInfo().getFnNumber());
			goodsReport.setCashier(new Cashier(users.getCurrentUser()));
			fp.printServiceDocument(goodsReport);
			dialogManager.hideSpinner();
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getSimpleErrorDialogAndRepeat(DialogImage.PRINTER, V.L("Dialogs.PrinterError"), e.getMessage(), dialogManager::closeDialog, () -> printReport(shift, date, range)));
		}
	}

	// The declaration order is the order of choices in the select dialog. Each description is
	// resolved once, when the enum is first initialised.
	private enum ReportFilterType {
		BY_SHIFT(V.L("Shifts.PrintGoodsReport.Type.ByShift")),
		BY_SHIFT_RANGE(V.L("Shifts.PrintGoodsReport.Type.ByShiftRange")),
		BY_DATE(V.L("Shifts.PrintGoodsReport.Type.ByDate")),
		BY_DATE_RANGE(V.L("Shifts.PrintGoodsReport.Type.ByDateRange"));

		final public String description;

		ReportFilterType(String description) {
			this.description = description;
		}

	}


	@Override
	public void onInitUI(GwtUIManager manager) {
		// Registers the handlers on the place manager's fluent builder. Cash-in and cash-out both
		// receive the `Common.Buttons.Cancel` label text.
		shiftManager.onOpen(openShift::run)
				.onClose(closeShift::run)
				.onCashIn(() -> cashIn.runWith(V.L("Common.Buttons.Cancel")))
				.onCashOut(() -> cashOut.runWith(V.L("Common.Buttons.Cancel")))
				.onBannerAction(this::executeBannerAction);
	}

	@Override
	public void onActivateMode() {
		// Fires the tech-process event, then refreshes state, then closes any open dialog, in that
		// order.
		tpe.eventServiceMode();
		updateShiftState();
		dialogManager.closeDialog();
	}

	@Override
	public void onResumeMode() {
		updateShiftState();
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Menu.Shifts");
	}

	@Override
	public void updateShiftState() {
		try {
			// The banner is refreshed first so that the `ShiftInfo` built next carries the current
			// banner, or null when no banner is shown.
			updateShiftBanner();
			final ShiftInfo info = new ShiftInfo()
					.setShiftOpened(fp.isShiftOpen())
					.setShiftBannerInfo(shiftBanner == null ? null : shiftBanner.getInfo());
			// Counters are requested only for an open shift and off the calling thread, so `show`
			// and `updateShiftInfo` do not wait on the printer. For a closed shift no counter
			// update is sent.
			if (info.isShiftOpened()) {
				CoreExecutor.runAsync(this::updateCountersInfo, "Get shift counters info");
			}
			shiftManager.show();
			shiftManager.updateShiftInfo(info);
		} catch (Exception e) {
			// `FiscalPrinterException` gets the printer image and title, and any other exception
			// gets the generic ones. The dialog offers an immediate restart, and its repeat action
			// runs this whole method again.
			dialogManager.showDialog(DialogsCommons.getSimpleErrorDialogAndRepeat(e instanceof FiscalPrinterException ? DialogImage.PRINTER : DialogImage.BAD,
					e instanceof FiscalPrinterException ? V.L("Dialogs.PrinterError") : V.L("Dialogs.Error"),
					e.getMessage(),
					V.L("Common.Buttons.Restart"),
					() -> shutdownScenario.restartNow(ExitReason.ERROR_DIALOG),
					this::updateShiftState));
		}
	}

	// Does nothing when no banner is shown or the banner has no action. For example, the
	// `NEED_UPDATE_UTM` banner has a null action when local UTM is off.
	private void executeBannerAction() {
		if (shiftBanner != null && shiftBanner.getAction() != null) {
			shiftBanner.getAction().run();
		}
	}

	private void updateShiftBanner() {
		// Cleared before anything else, so an open shift, or an exception thrown further down,
		// leaves no banner set.
		shiftBanner = null;
		if (!checkService.isShiftClosed()) return;
		final List<BannerType> bannersToDisplay = getBannersToDisplay();
		final BannerType chosenBanner = chooseBannerToDisplay(bannersToDisplay);
		shiftBanner = getBannerForType(chosenBanner);
	}

	@SuppressWarnings({"unchecked"})
	private List<BannerType> getBannersToDisplay() {
		final LocalDateTime now = Now.localDateTime();
		final List<BannerType> result = new ArrayList<>();
		// On 1 April the fools-day banner is a candidate until it is marked completed. On any
		// other day the completed flag is reset to false, so the banner can appear again on the
		// next 1 April; for example, a flag set on 1 April is cleared on 2 April.
		if (now.getMonth() == Month.APRIL && now.getDayOfMonth() == 1) {
			if (cashSettings.isFoolsDayNotCompleted()) result.add(BannerType.FOOLS_DAY);
		} else {
			cashSettings.setFoolsDayCompleted(false);
		}
		// Only checks for presence here; `getModifiedBanner` queries the same date again when the
		// banner is built.
		if (cs.getModifiedBanner(Now.localDateTime().toLocalDate()) != null) {
			result.add(BannerType.MODIFIED_BANNER);
		}
		// Any one of three conditions is enough: inactive, expired, or `isExpireSoon(30)`.
		// Standalone installations get the `CYNELIN_START` banner, and all others get
		// `RENEW_SUBSCRIPTION`.
		final LicenseState licenseState = fp.getLicenseState(8);
		if (!licenseState.isActive() || licenseState.isExpired() || licenseState.isExpireSoon(30)) {
			if (StartProductInfo.getInstance().isStandalone()) {
				result.add(BannerType.CYNELIN_START);
			} else {
				result.add(BannerType.RENEW_SUBSCRIPTION);
			}
		}
		if (DeviceInfo.getInfo().isShowBanner()) {
			result.add(BannerType.TILES_FORMAT);
		}
		if (hubServer.isNotRegistered()) {
			result.add(BannerType.KABINET);
		}
		// The first check looks at available processings and the second at active ones. An active
		// but unconfigured `YandexPaySBP` processing can therefore add both `YANDEX_PAY` and
		// `YANDEX_PAY_CONFIG`.
		if (paymentSystem.getAvailableProcessings().stream().anyMatch(a -> a instanceof YandexPaySBP)) {
			result.add(BannerType.YANDEX_PAY);
		}
		if (paymentSystem.getActiveProcessings().stream().anyMatch(p -> p instanceof YandexPaySBP && p.isUnConfigured())) {
			result.add(BannerType.YANDEX_PAY_CONFIG);
		}
		if (cs.hasUnmarkedBeer()) {
			result.add(BannerType.UNMARKED_BEER);
		}
		// Added whenever mark-code checking on sale is off, whatever the catalog contents are.
		if (!edoSettings.isCheckMarkCodeOnSale()) {
			result.add(BannerType.MILK_BANNER);
		}
		// Needs marked products in the catalog plus any one of: checking off, skipping allowed, or
		// a blank short token.
		if (cs.hasMarkedProduct() &&
				(!edoSettings.isCheckMarkCodeOnSale() || edoSettings.isCanSkipCheckMarkCodeOnSale() || StringUtils.isBlank(crptSettings.getShortToken()))) {
			result.add(BannerType.REQUIRED_MARKED_BANNER);
		}
		// The UTM status is refreshed only when acceptance or sale registration is in use. A null
		// status adds no banner.
		if (egaisBridge.isUseAcceptance() || egaisBridge.isUseSaleRegistration()) {
			final UTMStatus utmStatus = egaisBridge.updateAndGetUtmStatus();
			if (utmStatus != null && utmStatus.isNeedUpdateUTM()) {
				result.add(BannerType.NEED_UPDATE_UTM);
			}
		}
		// Added for every catalog with marked products, so it often competes with
		// `REQUIRED_MARKED_BANNER` in the rotation below.
		if (cs.hasMarkedProduct()) {
			result.add(BannerType.VIKI_BOX_BANNER);
		}

		return result;
	}

	@SuppressWarnings("ComparatorCombinators")
	private BannerType chooseBannerToDisplay(@NotNull List<BannerType> banners) {
		if (banners.isEmpty()) return null;

		final BannerType result;
		if (banners.size() == 1) {
			result = banners.iterator().next();
		} else {
			if (banners.contains(BannerType.FOOLS_DAY)) return BannerType.FOOLS_DAY;
			if (banners.contains(BannerType.RENEW_SUBSCRIPTION)) return BannerType.RENEW_SUBSCRIPTION;
			if (banners.contains(BannerType.CYNELIN_START)) return BannerType.CYNELIN_START;
			// Worked example: candidates with ordinals 2, 5 and 7 and a stored value of 5 give 7.
			// The next call, with 7 stored, finds nothing greater and wraps to the smallest, 2.
			final int lastBannerOrdinal = cashSettings.getLastBannerDisplayed();
			result = banners.stream()
					.filter(bannerType -> bannerType.ordinal() > lastBannerOrdinal)
					.min(Comparator.comparing(Enum::ordinal))
					.orElse(banners.stream().min(Comparator.comparing(Enum::ordinal)).orElse(null));
		}

		// Stores the chosen ordinal so the next rotation starts after it; the single-candidate
		// path records its choice too. An empty list returns earlier and leaves the stored value
		// unchanged.
		cashSettings.setLastBannerDisplayed(result == null ? -1 : result.ordinal());
		return result;
	}

	// Each case either returns a finished `ShiftBanner` or sets `info` and breaks to the shared
	// tail, which attaches a make-order action. An `AtomicReference` holds the user message
	// because the tail lambda can only capture effectively final variables. Only `VIKI_BOX_BANNER`
	// sets the message; every other type that reaches the tail passes null.
	private ShiftBanner getBannerForType(final BannerType chosenBanner) {
		if (chosenBanner == null) return null;
		final AtomicReference<String> userMessage = new AtomicReference<>();
		final ShiftBannerInfo info;
		switch (chosenBanner) {
			case MODIFIED_BANNER:
				// May return null if the modified-banner task has disappeared since
				// `getBannersToDisplay` checked for it; in that case no banner is shown.
				return getModifiedBanner();
			case FOOLS_DAY:
				// The dialog's confirm button marks the fools-day banner completed and refreshes,
				// so this banner is not a candidate again that day.
				return new ShiftBanner(() ->
					dialogManager.showDialog(DialogsCommons.getFoolsDayDialog(DialogImage.FOOLS_DAY,
							"С 1 апреля!",
							"А у Вас вся спина белая",
							V.L("Common.Buttons.GotIt"),
							() -> {
								cashSettings.setFoolsDayCompleted(true);
								updateShiftState();
							})
					),
						new ShiftBannerInfo(chosenBanner, "Только сегодня Вы можете бесплатно продлить свой\u00a0«Кассовый\u00a0Абонемент»")
				);
			case CYNELIN_START:
				info = new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.CynelinStart"));
				break;
			case KABINET:
				return new ShiftBanner(kabinetSettingsScenario::run, new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.Kabinet")));
			case RENEW_SUBSCRIPTION:
				info = new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.RenewSubscription"));
				break;
			case TILES_FORMAT:
				// The action hides the device banner and refreshes, so `TILES_FORMAT` stops being
				// a candidate.
				return new ShiftBanner(() -> {
					DeviceInfo.getInfo().hideBanner();
					updateShiftState();
				}, new ShiftBannerInfo(chosenBanner, DeviceInfo.getInfo().getSizesDescription())
				);
			case UNMARKED_BEER:
				// The three instruction banners differ only in the help page passed to
				// `instructionsScenario` and in their text key.
				return new ShiftBanner(
						() -> instructionsScenario.runWith("https://help.vendor.example/kb/f-a-q/novye-pravila-markirovki-piva-v-potrebitelskoy-tare-s-1-iyunya-2024-goda/?sphrase_id=40121"),
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.UnmarkedBeer")));
			case MILK_BANNER:
				return new ShiftBanner(
						() -> instructionsScenario.runWith("https://help.vendor.example/kb/start-i-kassy/markirovannoe-pivo/podgotovitsya-k-rezhimu-proverok/?sphrase_id=34774"),
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.UnmarkedMilk")));
			case REQUIRED_MARKED_BANNER:
				return new ShiftBanner(
						() -> instructionsScenario.runWith("https://help.vendor.example/kb/start-i-kassy/markirovannoe-pivo/podgotovitsya-k-rezhimu-proverok/?sphrase_id=50329"),
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.RequiredMarked")));
			case VIKI_BOX_BANNER:
				info = new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.VikiBox"));
				// Fills in the device model name for the order request that the shared tail sends.
				userMessage.set(String.format("Заявка от клиента с баннера «%s». Вики Бокс.", DeviceInfo.getInfo().getModelName()));
				break;
			case YANDEX_PAY:
				// Runs the add-plugin scenario first. Only if it returns a plugin is that plugin
				// cast to `YandexPaySBP` and opened for editing.
				return new ShiftBanner(() ->
						addPaymentSystemScenario.runWith(paymentSystem.getPlugin("YandexPaySBP"))
								.ifPresent(plugin -> newPayEditScenario.runWith((YandexPaySBP) plugin)),
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.YandexPay"))
				);
			case YANDEX_PAY_CONFIG:
				// Skips the add step and edits the existing plugin directly.
				return new ShiftBanner(() -> newPayEditScenario.runWith((YandexPaySBP) paymentSystem.getPlugin("YandexPaySBP")),
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.YandexPay"))
				);
			case NEED_UPDATE_UTM:
				// With local UTM the action opens the UTM settings and the button reads
				// "Reinstall". Without it, both the action and the button text are null, and only
				// a suffix is appended to the message.
				final ShiftBanner banner = new ShiftBanner(egaisSettings.isUseLocalUTM() ? utmSettingsScenario::run : null,
						new ShiftBannerInfo(chosenBanner, V.L("Shifts.Banner.NeedUpdateUTM", new Object[] {EgaisSettings.VERSION_EXPECTED.toComparableString()})
								+ (!egaisSettings.isUseLocalUTM() ? " или новее" : "")));
				banner.getInfo().setButtonText(egaisSettings.isUseLocalUTM() ? V.L("Common.Buttons.Reinstall") : null);
				return banner;
			// Any banner type without a case here produces no banner, even when it was chosen.
			default:
				return null;
		}
		// Reached only by `CYNELIN_START`, `RENEW_SUBSCRIPTION` and `VIKI_BOX_BANNER`. Clicking
		// sends an order carrying the banner type and the optional message.
		return new ShiftBanner(() -> makeOrderScenario.runWith(new MakeOrderParams(chosenBanner, userMessage.get())), info);
	}

	// Hands the given string to the desktop browser as a URI. An `IOException` or a malformed URI
	// is only logged, with the link text but without the exception.
	private void openLinkInBrowser(String qrCode) {
		try {
			Desktop.getDesktop().browse(new URI(qrCode));
		} catch (IOException | URISyntaxException e) {
			LOG.error("Ошибка открытия ссылки {} в браузере", qrCode);
		}
	}

	// Saves the current dialog before showing the spinner, so it can be shown again after printing
	// or after the error dialog is dismissed.
	private void printImage(String qrCode) {
		Entity<?, ?, ?> dialog = dialogManager.getCurrentDialog();
		dialogManager.showSpinner(V.L("Menu.Instructions.Print"));
		try {
			// Prints the QR code followed by the description text, split into centered rows that
			// fit `fp.getMaxCharRow()` characters, and then a single blank line.
			fp.printServiceDocument(SimpleServiceDocument.getQrCodeDocument(qrCode, 6, ListUtils.union(StringAlignFormatter.splitStringToRowList(V.L("Menu.Instructions.Print.Description"),fp.getMaxCharRow(), Aligns.CENTER), Collections.singletonList(new Text(" ")))));
			dialogManager.showDialog(dialog);
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), () -> dialogManager.showDialog(dialog)));
		}
	}

	// Re-reads today's task. The click sends an order carrying the whole task data, and the banner
	// takes its priority, button style and image from the task.
	private ShiftBanner getModifiedBanner() {
		final ModifyBannerTaskData bannerTaskData = cs.getModifiedBanner(Now.localDateTime().toLocalDate());
		if (bannerTaskData == null) return null;
		final ShiftBanner result = new ShiftBanner(() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.MODIFIED_BANNER, bannerTaskData)),
				new ShiftBannerInfo(BannerType.MODIFIED_BANNER, null));
		result.setPriority(bannerTaskData.getPriority());
		result.getInfo()
				.setButtonText(bannerTaskData.getButtonText())
				.setButtonColor(bannerTaskData.getButtonColor())
				.setButtonTextColor(bannerTaskData.getButtonTextColor())
				.setImageContent(new ImageContent("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bannerTaskData.getImageBinary())));
		return result;
	}

	// Runs on a `CoreExecutor` thread started by `updateShiftState`. The shift entity is fetched
	// through `ThreadUtils.waitObject` with 100 ms and one-minute durations, and only while the
	// shift is open.
	private void updateCountersInfo() {
		try {
			final ShiftCounters counters = fp.getShiftCounters();
			final ShiftEntity shift = !fp.isShiftOpen() ? null :
					ThreadUtils.waitObject(() -> checkService.getShift(), Duration.ofMillis(100), Duration.ofMinutes(1));
			// Uses the entity's shift number when it is non-zero and falls back to the counters
			// otherwise, with 0 if that is null. For example, an entity number of 0 with counters
			// at 17 gives shift 17.
			final String shiftNum = V.L("Shifts.ShiftNumber", Optional.ofNullable((shift != null && shift.getNumShift() != 0) ? shift.getNumShift() : counters.getShiftNum()).orElse(0L));
			// Without a shift entity, the title shows the current time as the opening time, and
			// the begin amount below falls back to 0.
			final LocalDateTime openTime = shift != null ? DateConverters.toLocalDateTime(shift.getShiftCreate()) : Now.localDateTime();
			final ShiftCountersInfo countersInfo = new ShiftCountersInfo()
					.setVisible(fp.isShowTotals())
					.setTitle(shiftNum + ' ' + formatter.format(openTime))
					.setAmount(Optional.ofNullable(counters.getSumCashEnd()).orElse(0L))
					.setSales(Optional.ofNullable(counters.getSumSale()).orElse(0L))
					.setReturns(Optional.ofNullable(counters.getSumReturn()).orElse(0L))
					.setCashIn(Optional.ofNullable(counters.getSumCashIn()).orElse(0L))
					.setCashOut(Optional.ofNullable(counters.getSumCashOut()).orElse(0L))
					.setBeginAmount(shift != null ? shift.getSumCashBegin() : 0L)
					.setHideAmount(!users.checkUserRight(VikiRight.VIEW_CASH))
					.setHideCashOperations(!users.checkUserRight(VikiRight.CASH_IN_CASH_OUT))
					.setDeferAmount(counters.getDeferAmount())
					;
			// The payment-method breakdowns are passed as they are, without the null-to-zero
			// mapping used for the totals above.
			countersInfo.setSalesTotals(
					counters.getSumCashPurchase(),
					counters.getSumCashlessPurchase(),
					counters.getSumPrePaymentPurchase(),
					counters.getSumPostPaymentPurchase(),
					counters.getSumBarterPurchase())
				.setReturnsTotals(
					counters.getSumCashReturn(),
					counters.getSumCashlessReturn(),
					counters.getSumPrePaymentReturn(),
					counters.getSumPostPaymentReturn(),
					counters.getSumBarterReturn()
			);
			shiftManager.updateShiftCounters(countersInfo);
		} catch (FiscalPrinterException ignore) {
			// ошибки принтера при обновлении счётчиков игнорируются
		}
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// The bank entry is visible when the bank is enabled and either keeps a daily log or has
		// at least one available operation.
		bankOperationsAction.setVisible(bank.isEnabled() && (bank.isDailyLog() || !bank.getAvailableOperations().isEmpty()));
		// Visible when any active processing offers at least one operation.
		internetOperationsAction.setVisible(paymentSystem.getActiveProcessings().stream().anyMatch(p -> !p.getAvailableOperations().isEmpty()));
		FiscalPrinterInfo info = fp.getInfo();
		// Requires the FN to be in use. On a model where `isMercury` is true, the entry is hidden
		// whenever `useFfd12` is also true.
		final boolean showFnActions = info.useFN() && (!info.getFiscalModel().isMercury() || !info.useFfd12());
		fnActions.setVisible(showFnActions);
		return kebabActions;
	}

	// Looks up the scanned document. If one is found and it is not deferred, a detailed copy is
	// printed with the purchase copy, receipt and refund types. Deferred documents and failed
	// lookups do nothing.
	@Override
	public void onDocumentNumberBarcode(ModeScenario modeScenario, DocumentNumber documentNumber) {
		searchDocumentByNumberScenario
				.runWith(new RefundSearchResult(documentNumber))
				.ifPresent(p -> {
					if (!p.isDeferred()) {
						printDetailedReceiptCopyScenario.runWith(
								new PrintDetailParams(modeScenario,
										p,
										documentNumber,
										Arrays.asList(PrintDocumentType.PURCHASE_COPY, PrintDocumentType.RECEIPT, PrintDocumentType.REFUND)
								)
						);
					}
				});
	}

}
