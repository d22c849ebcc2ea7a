/*
 * Drives the shift-management screen. init binds services as they become available and builds the
 * kebab menu, and onInitUI wires the screen buttons to scenarios. Each activation or resume calls
 * updateShiftState, which first picks one banner for a closed shift and then pushes the shift
 * state to the screen. When the shift is open, it also fetches fiscal counters on a background
 * task that pushes them separately later. shiftBanner is shared between updateShiftBanner and the
 * banner button handler. Scanning a document-number barcode looks the document up and then either
 * continues a deferral or prints a detailed copy.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.kabinet.ModifyBannerTaskData;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.GoodsImportRootScenario;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.BannerUpdateListener;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.PrintDetailedReceiptCopyScenario;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferParams;
import ru.vallera.viki.core.scenarios.purchase.defer.MakeDeferScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.core.scenarios.reports.AlcoReportScenario;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SaleReportScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsParams;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsScenario;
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
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.core.client.dto.ShiftBannerInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.entities.ShiftBanner;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

@ForbiddenStates(value = {
	ForbiddenState.FN_NOT_REGISTERED,
	ForbiddenState.ARCHIVE_FN_CLOSED,
	ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE,
	ForbiddenState.NEED_RESTART_TO_SET_TIME,
	ForbiddenState.CYNELIN_START_KEY_INACTIVE,
	ForbiddenState.CYNELIN_START_KEY_EXPIRED
})
public class ShiftManagementModeImpl implements ShiftManagementMode, BannerUpdateListener, ReceiptBarcodeEventListener, GoodsImportRootScenario {
	// The pattern comes from a localization key, so it is built once at class load with the
	// Russian locale. updateCountersInfo uses it to append the shift opening time to the counters
	// title.
	private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(V.L("Shifts.ShiftIsOpenedOn"), Locale.forLanguageTag("ru"));
	// The same value is sent as the order parameter and inserted into the printer banner text, so
	// the offer shown and the offer ordered always match.
	private final static String PRINTER_PROMO = "OFD-START";

	// Filled once in init. getKebabActions returns this same list on every call and only toggles
	// the visibility of two entries instead of rebuilding it.
	private final List<MenuServerAction> kebabActions = new ArrayList<>();
	private FiscalPrinter fp;
	private CheckService checkService;
	private VikiCatalogService catalog;
	private HubServerBridge hubServer;
	private Bank bank;
	private VikiUserService users;
	// These two actions are kept in their own fields so getKebabActions can show or hide them on
	// each call.
	private MenuServerAction bankOperationsAction;
	private MenuServerAction fnActions;

	// Rebuilt on every updateShiftState. It stays null while the shift is not closed, or when no
	// banner condition matches.
	@Nullable
	private ShiftBanner shiftBanner;

	@UI private ShiftsPlaceManager shiftManager;

	@Use private PrintXReportScenario xReport;
	@Use private OpenShiftScenario openShift;
	@Use private CloseShiftScenario closeShift;
	@Use private CashInScenario cashIn;
	@Use private CashOutScenario cashOut;
	@Use private SaleReportScenario saleReport;
	@Use private AlcoReportScenario alcoReport;
	@Use private BankOperationsScenario bankOperations;
	@Use private PrintCopiesScenario printCopies;
	@Use private PrintFNDocumentScenario printFNDocument;
	@Use private KabinetSettingsScenario kabinetSettingsScenario;
	@Use private MakeOrderScenario makeOrderScenario;
	@Use private SearchDocumentByNumberScenario searchDocumentByNumberScenario;
	@Use private MakeDeferScenario makeDeferScenario;
	@Use private PrintDetailedReceiptCopyScenario printDetailedReceiptCopyScenario;

	// The lambda parameters named cs on the CheckService and VikiCatalogService lines shadow this
	// field, so those lines set checkService and catalog. Only the StartCatalogService line sets
	// cs.
	private StartCatalogService cs;

	@Override
	public void init() {
		// Each callback stores a service in a field once the bundle manager provides it. The other
		// methods use these fields without null checks, so the services must be bound before the
		// mode's screen or menu is used.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, cs -> checkService = cs);
		VikiBundleManager.getBeanWhenAvailable(Bank.class, vikiBankModule -> bank = vikiBankModule);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, FiscalPrinter -> fp = FiscalPrinter);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, server -> hubServer = server);
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, cs -> catalog = cs);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, u -> users = u);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> cs = it);

		// The lambda reads bank when clicked, not during init, so it sees a service bound later
		// and the operations available at that moment.
		bankOperationsAction = UIMapper.createKebabAction(V.L("Shifts.BankOperations"), () -> bankOperations.runWith(new BankOperationsParams(true, bank.getAvailableOperations())));
		fnActions = UIMapper.createKebabAction("Документы ФН", printFNDocument::run);
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.PrintingXReportSpinner"), xReport::run));
		// The printer info is read on each click. printCopies receives the negation of isVikiPrint
		// for the current fiscal model.
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.PrintCopy"), () -> printCopies.runWith(!fp.getInfo().getFiscalModel().isVikiPrint())));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadSaleReport"), () -> saleReport.runWith(ReportType.SALES)));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadOrderReport"), () -> saleReport.runWith(ReportType.ORDERS)));
		kebabActions.add(UIMapper.createKebabAction(V.L("Shifts.LoadAlcoReport"), alcoReport::run));
		// The order of the add calls fixes the menu order, so the FN documents and bank operations
		// entries come last.
		kebabActions.add(fnActions);
		kebabActions.add(bankOperationsAction);
	}

	@Override
	public void onInitUI(GwtUIManager manager) {
		// Cash-in and cash-out both receive the localized Cancel caption. The banner button is
		// routed through executeBannerAction, so it always acts on the banner current at click
		// time.
		shiftManager
				.onOpen(openShift::run)
				.onClose(closeShift::run)
				.onCashIn(() -> cashIn.runWith(V.L("Common.Buttons.Cancel")))
				.onCashOut(() -> cashOut.runWith(V.L("Common.Buttons.Cancel")))
				.onBannerAction(this::executeBannerAction)
		;
	}

	@Override
	public void onActivateMode() {
		updateShiftState();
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
		// The banner must be computed before ShiftInfo is built, because the info copies the
		// banner's info, or null when there is no banner.
		updateShiftBanner();
		ShiftInfo info = new ShiftInfo()
				.setShiftOpened(checkService.isShiftOpened())
				.setShiftBannerInfo(shiftBanner == null ? null : shiftBanner.getInfo());
		// Counters are requested only for an open shift and fetched asynchronously. The screen is
		// shown and updated at once, and the counters arrive later through updateShiftCounters.
		if (info.isShiftOpened())
			CoreExecutor.runAsync(this::updateCountersInfo, "Get shift counters info");
		shiftManager.show();
		shiftManager.updateShiftInfo(info);
	}

	private void executeBannerAction() {
		// Both the banner and its action may be null, and in either case a press does nothing.
		if (shiftBanner != null && shiftBanner.getAction() != null)
			shiftBanner.getAction().run();
	}

	private ShiftBanner getModifiedBanner() {
		// Asks for the banner task for today's date. A null result means no modified banner, and
		// updateShiftBanner then skips the first and last steps of its chain.
		ModifyBannerTaskData bannerTaskData = cs.getModifiedBanner(LocalDate.now());
		if (bannerTaskData == null)
			return null;

		// The info text is null. The button text falls back to the banner type's default caption
		// when the task data has none.
		ShiftBanner result = new ShiftBanner(
				() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.MODIFIED_BANNER, bannerTaskData)),
				new ShiftBannerInfo(BannerType.MODIFIED_BANNER, null)
		);

		// updateShiftBanner treats priority 0 as overriding every other banner. Any other priority
		// is used only as the last fallback.
		result.setPriority(bannerTaskData.getPriority());
		result.getInfo()
				.setButtonText(bannerTaskData.getButtonText() != null ? bannerTaskData.getButtonText() : BannerType.MODIFIED_BANNER.getActionCaption())
				.setButtonColor(bannerTaskData.getButtonColor())
				.setButtonTextColor(bannerTaskData.getButtonTextColor())
				.setImageContent(new ImageContent("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bannerTaskData.getImageBinary())));

		return result;
	}

	private void updateShiftBanner() {
		// Cleared first so that an open shift, or a closed one with no matching condition, shows
		// no banner.
		shiftBanner = null;
		if (!checkService.isShiftClosed())
			return;

		ShiftBanner modifiedBanner = getModifiedBanner();

		// The first matching step wins, in this order: modified banner with priority 0, printer
		// offer, license 8 state, tobacco, hub registration, then the modified banner at any
		// priority. For example, a modified banner with priority 3 and an unregistered hub yields
		// the KABINET banner, while priority 0 yields the modified one.
		if (modifiedBanner != null && modifiedBanner.getPriority() == 0) {
			shiftBanner = modifiedBanner;
			return;
		}

		// Applies only when the product runs standalone and the printer provider is an emulator.
		if (StartProductInfo.getInstance().isStandalone() && fp.getProvider().isEmulator()) {
			// предложение заказать принтер при работе на эмуляторе
			shiftBanner = new ShiftBanner(
					() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.PRINTER_ORDER, PRINTER_PROMO)),
					new ShiftBannerInfo(BannerType.PRINTER_ORDER, V.L("Shifts.Banner.Printer", new Object[]{PRINTER_PROMO})));
			return;
		}

		// isExpireSoon is called with 14. Standalone installs get the CYNELIN_START order banner,
		// and others get RENEW_SUBSCRIPTION.
		LicenseState licenseState = fp.getLicenseState(8);
		if (!licenseState.isActive() || licenseState.isExpired() || licenseState.isExpireSoon(14)) {
			// подписка неактивна, истекла или скоро истечёт
			if (StartProductInfo.getInstance().isStandalone())
				shiftBanner = new ShiftBanner(
						() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.CYNELIN_START)),
						new ShiftBannerInfo(BannerType.CYNELIN_START, V.L("Shifts.Banner.CynelinStart"))
				);
			else
				shiftBanner = new ShiftBanner(
						() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.RENEW_SUBSCRIPTION)),
						new ShiftBannerInfo(BannerType.RENEW_SUBSCRIPTION, V.L("Shifts.Banner.RenewSubscription"))
				);
			return;
		}

		// The catalog query for ProductTobaccoEntity runs first. License slot 5 is checked only
		// when that query returns at least one item.
		if (!catalog.getGoodsByClass(ProductTobaccoEntity.class, 1).isEmpty() && !fp.getLicenseState(5).isActive()) {
			// нет лицензии на табак
			ShiftBannerInfo bannerInfo = new ShiftBannerInfo(BannerType.TOBACCO, V.L("Shifts.Banner.Tobacco"));
			shiftBanner = new ShiftBanner(() -> makeOrderScenario.runWith(new MakeOrderParams(BannerType.TOBACCO)), bannerInfo);
			return;
		}

		if (hubServer.isNotRegistered()) {
			// Unlike the other banners, this one opens the kabinet settings scenario directly
			// rather than an order.
			shiftBanner = new ShiftBanner(kabinetSettingsScenario::run,
					new ShiftBannerInfo(BannerType.KABINET, V.L("Shifts.Banner.Kabinet")));
			return;
		}

		// Reached only when none of the earlier conditions matched, so a modified banner with
		// non-zero priority is shown last or not at all.
		if (modifiedBanner != null)
			shiftBanner = modifiedBanner;
	}

	// Runs on a CoreExecutor task started from updateShiftState, and reports to the screen only
	// through updateShiftCounters.
	private void updateCountersInfo() {
		try {
			ShiftCounters counters = fp.getShiftCounters();

			ShiftEntity shift = checkService.getShift();

			// Without a shift entity, the title uses number 0 and the current time, and the
			// beginning amount is 0.
			String shiftNum = V.L("Shifts.ShiftNumber", new Object[]{shift != null ? shift.getNumShift() : 0L});
			LocalDateTime openTime = shift != null ? DateConverters.toLocalDateTime(shift.getShiftCreate()) : Now.localDateTime();
			// Null sums from the printer become 0. The defer amount is passed through unchanged.
			// Users without the VIEW_CASH right get the amount hidden.
			ShiftCountersInfo countersInfo = new ShiftCountersInfo()
					.setVisible(fp.isShowTotals())
					.setTitle(shiftNum + ' ' + formatter.format(openTime))
					.setAmount(Optional.ofNullable(counters.getSumCashEnd()).orElse(0L))
					.setSales(Optional.ofNullable(counters.getSumSale()).orElse(0L))
					.setReturns(Optional.ofNullable(counters.getSumReturn()).orElse(0L))
					.setCashIn(Optional.ofNullable(counters.getSumCashIn()).orElse(0L))
					.setCashOut(Optional.ofNullable(counters.getSumCashOut()).orElse(0L))
					.setBeginAmount(shift != null ? shift.getSumCashBegin() : 0L)
					.setHideAmount(!users.checkUserRight(VikiRight.VIEW_CASH))
					.setDeferAmount(counters.getDeferAmount())
			;

			// The payment-type breakdown of sales and returns is added only while license slot 8
			// is active, and is left unset otherwise.
			if (fp.getLicenseState(8).isActive()) {
				countersInfo
						.setSalesTotals(counters.getSumCashPurchase(),
								counters.getSumCashlessPurchase(),
								counters.getSumPrePaymentPurchase(),
								counters.getSumPostPaymentPurchase(),
								counters.getSumBarterPurchase())
						.setReturnsTotals(counters.getSumCashReturn(),
								counters.getSumCashlessReturn(),
								counters.getSumPrePaymentReturn(),
								counters.getSumPostPaymentReturn(),
								counters.getSumBarterReturn())
				;
			}
			// A FiscalPrinterException skips this call, so the screen keeps whatever counters it
			// showed before.
			shiftManager.updateShiftCounters(countersInfo);
		} catch (FiscalPrinterException ignored) {
		}
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		// Recomputed on every call. Bank operations are visible when the bank is enabled and
		// either keeps a daily log or has at least one operation. FN documents are visible when
		// the printer info reports FN use.
		bankOperationsAction.setVisible(bank.isEnabled() && (bank.isDailyLog() || !bank.getAvailableOperations().isEmpty()));
		fnActions.setVisible(fp.getInfo().useFN());
		return kebabActions;
	}

	@Override
	public void onDocumentNumberBarcode(ModeScenario modeScenario, DocumentNumber documentNumber) {
		// An empty search result does nothing. A deferred document continues through the defer
		// scenario with the calling mode. Any other document prints a detailed copy offering
		// purchase copy, receipt and refund.
		searchDocumentByNumberScenario.runWith(new RefundSearchResult(documentNumber))
				.ifPresent(p -> {
					if (p.isDeferred())
						makeDeferScenario.runWith(new DeferParams(modeScenario, p));
					else
						printDetailedReceiptCopyScenario.runWith(
								new PrintDetailParams(modeScenario, p, documentNumber, Arrays.asList(PrintDocumentType.PURCHASE_COPY, PrintDocumentType.RECEIPT, PrintDocumentType.REFUND)));
				});
	}

}
