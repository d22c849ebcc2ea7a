package ru.cynelin.payment_systems;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.techprocess.CloseShiftListener;

/**
 * The payment systems (QR/SBP processings) of the cash, reached by bank id. Implemented by
 * 011's PaymentSystemModule. The members typed with PaymentSystemPlugin, PaymentSystemSaleData and
 * ReportOperation (getActivePlugins, getSaleQRCode, initSale, waitOrderStatus, interrupt,
 * get*Processings, add/removeProcessing, getActivePlugin, getPlugin, getAvailableOperations)
 * join this interface together with those types.
 */
public interface PaymentSystem {

	AuthorizationData refund(RefundData refundData);

	List<BankTerminal> getActiveTerminals();

	List<String> dailyLog(String bankId, LocalDateTime day, CloseShiftListener closeShiftListener);

	String getPaymentInstructionForDialog(String bankId);

	String getPaymentInstructionForPrint(String bankId);

	String getPaymentHintForPrint(String bankId);

	Map<String, PaymentSystemPlugin> getActivePlugins();

	String getSaleQRCode(PaymentSystemSaleData saleData) throws BankException;

	AuthorizationData initSale(PaymentSystemSaleData saleData);

	AuthorizationData waitOrderStatus(PaymentSystemSaleData saleData);

	void interrupt(PaymentSystemSaleData saleData);

	Collection<PaymentSystemPlugin> getActiveProcessings();

	Collection<PaymentSystemPlugin> getAvailableProcessings();

	Collection<PaymentSystemPlugin> getSupportedProcessings();

	void addProcessing(PaymentSystemPlugin plugin) throws BankException;

	void removeProcessing(PaymentSystemPlugin plugin);

	PaymentSystemPlugin getActivePlugin(String provider);

	PaymentSystemPlugin getPlugin(String provider);

	List<? extends ReportOperation> getAvailableOperations(String bankId);
}
