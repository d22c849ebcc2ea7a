/*
 * Moves the current check from the subtotal into payment. execute first checks the start key, that
 * a check with positions exists and the alcohol restriction, then picks the tax mode, and may show
 * a planned re-registration dialog that closes and reopens the shift. doExecute can show an ENVD
 * warning. completeRegisterPurchase then checks the egais bridge, moves the tech process to
 * discounts and then payments, and registers prepayment and postpayment on FN printers. It picks
 * the purchase type and hands off to the payment scenario. The fields purchase and oldState are
 * shared between these steps, and cancelSubtotal and onFinishWithError use them to roll the check
 * back.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.kabinet.PlannedTaskType;
import ru.vallera.pos.payments.PostPaymentEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ForbiddenStateChecker;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.EgaisNotAvailableScenario;
import ru.vallera.viki.core.scenarios.common.TaxModeAbsentScenario;
import ru.vallera.viki.core.scenarios.loader.CynelinStartKeyValidatorScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PaymentErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.SelectPurchaseTypeScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.SubtotalScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.AlcoholTimeRestrictionInCheckScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.core.scenarios.shifts.CloseShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.OpenShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

@ForbiddenStates({ForbiddenState.SHIFT_IS_CLOSED, ForbiddenState.SHIFT_IS_OVER,
	ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.NEED_CLOSE_SHIFT_TO_SYNC_TIME})
public class SubtotalScenarioImpl implements SubtotalScenario {

	private final static Logger log = LoggerFactory.getLogger( SubtotalScenarioImpl.class );

	// Read only for the outflow flag in completeRegisterPurchase; every other settings access goes
	// through cashSettings, which init loads the same way.
	private final CashSettings settings = SettingsManager.getSettings( CashSettings.class );

	// These service references are filled by callbacks registered in init, so each stays null
	// until its callback runs; only egais is null-checked before use.
	private TechProcessInterface tpi;
	private TechProcessEvents tpe;
	private FiscalPrinter fp;
	private CheckService checkService;
	private EgaisBridge egais;
	private PurchaseEntity purchase;

	@UI private PurchaseManager purchaseManager;
	@UI private DialogManager dialogManager;

	@Use private PaymentScenario paymentScenario;
	@Use private SelectPurchaseTypeScenario selectPurchaseTypeScenario;
	@Use private EgaisNotAvailableScenario egaisNotAvailableScenario;
	@Use private TaxModeAbsentScenario taxModeAbsentScenario;
	@Use private PaymentErrorScenario paymentErrorScenario;
	@Use private CynelinStartKeyValidatorScenario cynelinStartKeyValidatorScenario;
	@Use private AlcoholTimeRestrictionInCheckScenario alcoholTimeRestrictionInCheckScenario;
	@Use private ChangeTaxModeScenario changeTaxModeScenario;
	@Use private CloseShiftScenario closeShift;
	@Use private OpenShiftScenario openShift;

	private CashSettings cashSettings;
	private VikiUserService us;
	// Tech-process state captured just before the move to payments; it chooses where
	// cancelSubtotal and onFinishWithError return, and keeps its previous run's value if a run
	// fails earlier.
	private StatePurchase oldState;
	private StartCatalogService catalogService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable( TechProcessInterface.class, (techProcessInterface)->{ tpi = techProcessInterface; } );
		VikiBundleManager.getBeanWhenAvailable( TechProcessEvents.class, (techProcessEvents)->{ tpe = techProcessEvents; } );
		VikiBundleManager.getBeanWhenAvailable( FiscalPrinter.class, e -> { fp = e; } );
		VikiBundleManager.getBeanWhenAvailable( VikiUserService.class, it -> us = it );
		VikiBundleManager.getBeanWhenAvailable( EgaisBridge.class, e -> egais = e );
		VikiBundleManager.getBeanWhenAvailable( CheckService.class, obj -> { checkService = obj; } );
		VikiBundleManager.getBeanWhenAvailable( StartCatalogService.class, it -> catalogService = it );
		cashSettings = SettingsManager.getSettings( CashSettings.class );
	}

	@Override
	public void execute() {
		// An empty result counts as a valid key; only an explicit false leaves the subtotal and
		// switches to the shift-management mode.
		if( !cynelinStartKeyValidatorScenario.run().orElse( true ) ) {
			ScenarioExecutionManager.switchMode( ScenarioExecutionManager.getModeScenario( ShiftManagementMode.class ) );
			return;
		}

		purchase = checkService.getCheck();
		if( purchase == null ) {
			log.warn( "tpi.getCheck() is NULL, unable to process payment" );
			return;
		}
		if( purchase.getPositions().isEmpty() ) {
			log.warn( "purchase is empty, unable to process payment" );
			return;
		}
		// The alcohol time restriction is consulted only for purchases that report
		// isAvailableForRefund.
		if( purchase.isAvailableForRefund() && !alcoholTimeRestrictionInCheckScenario.isAllowToSale() ) {
			log.warn( "purchase isn't allowed to sale" );
			return;
		}

		// For a refund the original sale supplies both the tax mode and, later, the purchase type,
		// so the user is not asked again.
		PurchaseEntity salePurchase = purchase.isRefund() ? purchase.getSalePurchase() : null;
		if( !setTaxMode( purchase, salePurchase, fp.getInfo(), cashSettings.getTaxModeSelectType() ) ) {
			return;
		}

		// If a registration task is planned for today, the subtotal waits on the dialog: one
		// action just closes it, the other closes and reopens the shift first.
		if( catalogService.hasPlannedTask( PlannedTaskType.REGISTRATION, Now.localDate() ) ) {
			dialogManager.showDialog( DialogsPurchase.warningPlannedReregistration(
				V.L( "Shifts.Reregistration.Attention" ),
				V.L( "Shifts.Reregistration.NeedReregister" ),
				() -> dialogManager.closeDialog(),
				() -> {
					closeShift.run();
					openShift.run();
					// After reopening, the printer's tax-mode list may have changed; if the
					// check's mode is no longer listed, it is chosen again with ON_SUBTOTAL
					// forced, whatever the configured select type.
					if( !fp.getInfo().getTaxModes().contains( purchase.getTaxMode() ) ) {
						if( !setTaxMode( purchase, salePurchase, fp.getInfo(), TaxModeSelectType.ON_SUBTOTAL ) ) {
							return;
						}
					}
					doExecute( salePurchase );
				} ) );
		} else {
			doExecute( salePurchase );
		}
	}

	private void doExecute( PurchaseEntity salePurchase ) {
		//Для режима ЕНВД есть пользовательская настройка, с помощью которой можно отключить уведомление
		//о скором окончании поддержки ЕНВД
		if(!purchase.isTareOpening() && purchase.getTaxMode().equals(TaxMode.ENVD) && !cashSettings.isSkipENVDCheck()) {
			// The callbacks let the user turn the check off, continue to registration, or only
			// close the dialog, which leaves the check at the subtotal.
			dialogManager.showDialog( DialogsPurchase.warningENVD(
					V.L( "Shifts.Reregistration.Attention" ),
					V.L( "Shifts.Reregistration.ENVDInformation", cashSettings.getEnvdExpiredDate().format( Pattern.D_MMMM_YYYY.formatter() )) + ". " + V.L("Shifts.Reregistration.Please"),
					cashSettings::setSkipENVDCheck,
					() -> completeRegisterPurchase(salePurchase),
					() -> dialogManager.closeDialog() ) );
			return;
		}
		completeRegisterPurchase( salePurchase );
	}


	/**
	 * Регистрируем чек и свести с ЕГАИС
	 */
	private void completeRegisterPurchase( PurchaseEntity salePurchase ) {

		FiscalPrinterInfo fpInfo = fp.getInfo();
		this.oldState = checkService.getCurrentPurchaseEntry().getState();
		// Tare openings are never sent; if an egais error is flagged, the unavailable-egais
		// scenario takes over before any state or payment is changed.
		boolean needSendPurchaseToEgais = !purchase.isTareOpening() && egais != null && egais.needSendPurchase( purchase );
		if( needSendPurchaseToEgais ) {
			dialogManager.showSpinner( VikiLang.getString( "Purchase.Payments.CheckUTMAvailable" ) );
			if( ForbiddenStateChecker.isEgaisError() ) {
				egaisNotAvailableScenario.run();
				return;
			}
		}

		if( purchase.getPurchaseType() == PurchaseType.OUTFLOW ) {
			// Reset so the type is chosen again below; when outflow selection does not run, the
			// check stays INFLOW.
			purchase.setPurchaseType( PurchaseType.INFLOW );//откатываем на приход
		}

		if( oldState != StatePurchase.DISCOUNT ) {
			//в случае перехода на оплату из другого состояния, нужно признать переход валидным.
			tpi.goToDiscounts();
		}
		// Payments are added only after this transition, so the order discounts, payments,
		// addPayment must be kept.
		tpi.goToPayments();

		if( fpInfo.useFN() ) { //регистрируем предоплату и постоплату, только на ККТ с ФН

			// Prepayment is capped at the total: total 1000 with prepayment 1500 registers 1000,
			// and a zero prepayment adds nothing.
			long prepaymentSum = Math.min( purchase.getTotalSum(), purchase.getPrepaymentSum() );
			if( prepaymentSum > 0 ) {
				PrePaymentEntity pre = new PrePaymentEntity();
				pre.setSumPay( prepaymentSum );
				try {
					tpi.addPayment( pre );
				} catch( Exception e ) {
					// Any failure while adding a payment leaves the scenario as a
					// ScenarioException.
					throw ScenarioException.wrap( e );
				}
			}
			long postPaymentSum = purchase.calculateTotalPostpaid();
			if( postPaymentSum > 0 ) {
				PostPaymentEntity post = new PostPaymentEntity();
				post.setSumPay( postPaymentSum );
				try {
					tpi.addPayment( post );
				} catch( Exception e ) {
					throw ScenarioException.wrap( e );
				}
			}
		}

		// Type selection only happens with outflow enabled, a non-tare check and an FN printer; an
		// empty choice from the user cancels the subtotal.
		if( settings.isUseOutflow() && !purchase.isTareOpening() && fpInfo.useFN() ) {
			Optional<PurchaseType> purchaseType = (salePurchase != null)
				? Optional.of( salePurchase.getPurchaseType() )
				: selectPurchaseTypeScenario.runWith( purchase );
			if( !purchaseType.isPresent() ) {
				cancelSubtotal();
				return;
			}

			purchase.setPurchaseType( purchaseType.get() );
		}

		paymentComplete();
	}

	// Starts from the default tax mode and changes it only for sale, refund or correction checks:
	// a refund takes the sale's mode. Otherwise the user is asked when ON_SUBTOTAL is set, the
	// firmware and printer allow more than one mode and the user holds TAX_SYSTEM_CHANGE. Returns
	// false if the user cancels or an FN printer lacks the mode; on true the mode is stored on the
	// check and shown in the summary caption.
	private boolean setTaxMode(
		PurchaseEntity purchase,
		PurchaseEntity salePurchase,
		FiscalPrinterInfo fpInfo,
		TaxModeSelectType taxModeSelectType ) {

		TaxMode taxMode = cashSettings.getDefaultTaxMode();
		if( purchase.isSaleOrRefund() || purchase.isCorrection() ) {
			if( salePurchase != null ) {
				taxMode = salePurchase.getTaxMode();
			} else if( taxModeSelectType == TaxModeSelectType.ON_SUBTOTAL
				&& fpInfo.getFirmware().isManyTaxModes()
				&& fpInfo.getTaxModes().size() > 1
				&& us.checkUserRight( VikiRight.TAX_SYSTEM_CHANGE ) ) {

				taxMode = changeTaxModeScenario.runWith( false ).orElse( null );
				if( taxMode == null ) {
					return false;
				}
			}

			if( fpInfo.useFN() && !fpInfo.getTaxModes().contains( taxMode ) ) {
				taxModeAbsentScenario.runWith( taxMode );
				return false;
			}
		}

		purchase.setTaxMode( taxMode );
		purchaseManager.getSummarizeEntity().setSelectedTaxModeCaption( taxMode.getShortLabel() );
		return true;
	}

	private void paymentComplete() {
		// An empty result is treated as failure; on success the new-check event fires even when
		// the check ended Cancelled, and only completion of the screen is skipped.
		if( paymentScenario.runWith( purchase ).orElse( false ) ) {
			if( purchase.getCheckStatus() != CheckStatus.Cancelled ) {
				purchaseManager.doPurchaseComplete();
			}
			tpe.eventReadyToStartNewCheck();
		} else {
			cancelSubtotal();
		}
	}

	// Undoes the subtotal: the type goes back to INFLOW and the tech process returns to discounts
	// or to waiting for goods, depending on oldState.
	private void cancelSubtotal() {
		purchase.setPurchaseType( PurchaseType.INFLOW );
		if( oldState == StatePurchase.DISCOUNT ) {
			tpi.goToDiscounts();
		} else {
			tpi.goToWaitGoods();
		}
	}

	@Override
	public void onFinishWithError( ScenarioException e ) {
		// The error can arise before a check was loaded, hence the null check.
		if( purchase != null ) {
			purchase.setPurchaseType( PurchaseType.INFLOW );
		}

		if( oldState == StatePurchase.DISCOUNT ) {
			// Here the DISCOUNT state is set on the entry directly instead of going through tpi as
			// cancelSubtotal does.
			checkService.getCurrentPurchaseEntry().setState( StatePurchase.DISCOUNT );
		} else {
			tpi.goToWaitGoods();
		}

		paymentErrorScenario.runWith( e );
	}
}
