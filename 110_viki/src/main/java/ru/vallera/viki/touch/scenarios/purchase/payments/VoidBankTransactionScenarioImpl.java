/*
 * Voids a bank-card payment on the current check through the bank module and records an annulling
 * transaction for it. executeSynced acts only when the bank is enabled, and it completes the
 * scenario with true even if there is nothing to void. getActivePayment picks the payment.
 * voidPayment builds the reversal data and chooses reversal or refund by the purchase's shift.
 * completeCancelSale checks the bank's answer, stores it and stamps the current shift number
 * before makeAnnulledTransaction adds the annulling transaction.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BankCardPaymentTransactionEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.payments.VoidBankTransactionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;

public class VoidBankTransactionScenarioImpl implements VoidBankTransactionScenario {

	private final static Logger log = LoggerFactory.getLogger( VoidBankTransactionScenarioImpl.class );

	private Bank bank;
	@UI private DialogManager dialogManager;
	private CheckService checkService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable( Bank.class, vikiBankModule -> { bank = vikiBankModule; } );
		VikiBundleManager.getBeanWhenAvailable( CheckService.class, it -> { checkService = it; } );
	}

	@Override
	public void executeSynced( Void params ) {
		// bank is dereferenced without a null check, unlike checkService in getActivePayment.
		if( bank.isEnabled() ) {
			getActivePayment().ifPresent( this::voidPayment );
		}
		completeScenario( true );
	}

	/**
	 * Отменяем платеж, попутно проводим его на локальных данных.
	 */
	private void voidPayment( BankCardPaymentEntity payment ) throws ScenarioException {
		// Every failure, including a declined authorization from completeCancelSale, is rethrown
		// as a ScenarioException with the same message.
		try {
			dialogManager.showDialog( DialogsPayment.warnFollowBankTerminalInstructions() );
			// заполняем данные по карте
			BankCard bc = new BankCard();
			bc.setCardNumber( payment.getCardNumber() );
			bc.setCardNumberHash( payment.getCardHash() );
			bc.setCardType( payment.getCardType() );
			// заполняем данные возврата
			ReversalData rd = new ReversalData();
			rd.setCard( bc );
			rd.setAmount( payment.getAmount() );
			// Both amounts start from getAmount; the refund branch later replaces only the
			// requested amount.
			rd.setOriginalSaleTransactionAmount( payment.getAmount() );
			rd.setAuthCode( payment.getAuthCode() );
			rd.setCashTransId( payment.getCashTransId() );
			rd.setRefNumber( payment.getRefNumber() );
			rd.setTerminalId( payment.getTerminalId() );
			rd.setHostTransId( payment.getHostTransId() );
			rd.setMerchantId( payment.getMerchantId() );
			rd.setOriginalSaleTransactionDate( payment.getDate() );
			rd.setBankId( payment.getBankid() );
			// выбираем стратегию в зависимости от того, к чеку какой смены относится платеж
			if( payment.getPurchase().getShift() == null ) {
				// A purchase with no shift set is taken as a check of the current shift, so the
				// transaction is reversed with the original amount.
				log.info( "Чек из текущей смены - выполняем отмену" );
				// отменяем платеж
				completeCancelSale( bank.reversal( rd ), payment );
			} else {
				// For an earlier shift a refund is sent instead, using getSumPay as the amount
				// while the original sale amount stays getAmount.
				log.info( "Чек не из текущей смены - выполняем возврат" );
				// заменяем сумму возврата на сумму платежа
				rd.setAmount( payment.getSumPay() );
				// в этой ситуации в качестве номера транзакции передаем заглушечный номер транзакции
				rd.setCashTransId( 1L );
				// производим возврат транзакции предыдущей смены
				completeCancelSale( bank.refund( rd ), payment );
			}
		} catch( Exception e ) {
			throw new ScenarioException( e.getMessage(), e );
		}
	}

	private void completeCancelSale( AuthorizationData authData, BankCardPaymentEntity payment ) throws Exception {
		Exception ex;
		// A failed status throws with the bank's message before the payment or its transactions
		// are changed.
		if( !authData.isStatus() ) {
			ex = new Exception( authData.getMessage() );
			throw ex;
		}
		payment.setAuthorizationData( authData );
		// Existing transactions of the payment are restamped with the current shift number.
		for( PaymentTransactionEntity transaction : payment.getTransactions() ) {
			transaction.setNumShift( checkService.getShift().getNumShift() );
		}

		makeAnnulledTransaction( authData, payment );
	}

	/**
	 * Сделать аннулированную транзакцию
	 */
	private void makeAnnulledTransaction( AuthorizationData authData, BankCardPaymentEntity payment ) {
		// The annulling flag set below is what makes getActivePayment skip this payment on later
		// runs.
		BankCardPaymentTransactionEntity cancelTransaction = new BankCardPaymentTransactionEntity( payment, authData );
		cancelTransaction.setDiscriminator( payment.getClass().getSimpleName() );
		PurchaseEntity purchase = payment.getPurchase();
		cancelTransaction.setPurchase( purchase );
		cancelTransaction.setAnnulling( true );
		cancelTransaction.setNumShift( checkService.getShift().getNumShift() );
		cancelTransaction.setCashNum( checkService.getShift().getCashNum() );
		// The transaction is added to the payment's list before saving; a failed save is only
		// logged, so the list still holds it.
		payment.getTransactions().add( cancelTransaction );
		try {
			checkService.addPaymentTransaction( cancelTransaction );
		} catch( Exception e ) { //ошибку сохранения пишем в лог и продолжаем работу
			log.warn( e.getMessage(), e );
		}
	}

	/**
	 * Достаем платеж, транзакцию по которому можно/нужно будет отменить.
	 *
	 * @return платеж для отмены, либо пустое значение, если отмену выполнять не нужно или невозможно.
	 */
	private Optional<BankCardPaymentEntity> getActivePayment() {
		// The first card payment with no annulling transaction is returned, in the order
		// getPayments yields; checks that are not inflow or outflow refunds give nothing.
		if( checkService == null ) {
			return Optional.empty(); //если сервис чеков недоступен, отменять нечего
		}

		PurchaseEntity check = checkService.getCheck();
		if( check == null || !check.isInflowOrOutflowRefund() ) {
			// нет чека или чек неподходящего типа
			return Optional.empty();
		}

		return check.getPayments().stream()
			.filter( pay -> pay instanceof BankCardPaymentEntity )
			.map( pay -> (BankCardPaymentEntity) pay )
			.filter( pay -> pay.getTransactions().stream().noneMatch( PaymentTransactionEntity::getAnnulling ) )
			.findFirst();
	}
}
