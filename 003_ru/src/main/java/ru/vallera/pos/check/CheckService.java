package ru.vallera.pos.check;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.exception.ChangeCountNotAvailableForProductTypeException;
import ru.vallera.pos.check.exception.CheckNotValidException;
import ru.vallera.pos.check.exception.CheckSumLimitException;
import ru.vallera.pos.check.exception.InvalidPositionCountException;
import ru.vallera.pos.check.exception.MaxGoodsCountException;
import ru.vallera.pos.check.exception.PaymentAlreadyAddedException;
import ru.vallera.pos.check.exception.PaymentMoreThenCheckSumException;
import ru.vallera.pos.check.exception.PositionAddingException;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.cynelin.edo.ParsedExciseBarcode;

/**
 * Общий интерфейс к открытому чеку в рамках смены
 */
public interface CheckService {

	/**
	 * Upper bound for check amounts. It is larger than Integer.MAX_VALUE, so every sum compared
	 * with it must stay long.
	 */
	long MAX_CHECK_AMOUNT = 9999999999L;

	void start();

	void stop();

	/**
	 * Добавить позицию в открытый чек. Если во время добавления позиция отсутствует в базе спиртной продукции, будет инициирован запрос в сервис ЕГАИС
	 * @param position позиция для добавления
	 * @throws PositionAddingException ошибка добавления позиции
	 */
	void addPosition(PositionEntity position, boolean isCheckRestrictions, InsertType insertType) throws PositionAddingException;

	/**
	 * Validation only. Rejection is signalled by PositionAddingException; nothing is returned on
	 * success.
	 */
	void isPossibleToAddPosition(PositionEntity position, PurchaseEntity purchase) throws PositionAddingException;

	boolean deletePosition(PositionEntity position);

	/**
	 * Each declared exception is a separate reason why the changed count or resulting sum is
	 * refused.
	 */
	void changePosition(PositionEntity position) throws InvalidPositionCountException, ChangeCountNotAvailableForProductTypeException, MaxGoodsCountException,
			CheckSumLimitException;

	PurchaseEntity addCheckReturn();

	/**
	 * Оформление чека для отложенной покупки. отложенная покупка становиться не отложенной 
	 * @param purchase покупка/возврат для оформления
	 * @throws CashException ошибка создания чека
	 */
	PurchaseEntity addCheckForDefer(@NotNull PurchaseEntity purchase) throws CashException;

	/**
	 * Unlike the no-argument overload, this takes a non-null purchase and may throw CashException.
	 */
	PurchaseEntity addCheckReturn(@NotNull PurchaseEntity purchase) throws CashException;

	List<PositionEntity> getAvailablePositionsForReturn(PurchaseEntity purchase);

	PurchaseEntity addCheckTareOpening();

	PurchaseEntity addCurrentReport();

	void fiscalizeCheck(String host);

	void fiscalizeRecoveredCheck(PurchaseEntity check);

	void clearCheck(PurchaseEntity check);

	void deferCheck(PurchaseEntity check);

	void deleteDefer(PurchaseEntity check);

	void saveDocument(DocumentEntity check);

	void cancelCheck(PurchaseEntity check);

	// Методы для работы с текущим чеком
	/**
	 *
	 * @return true - если чек уже был инициализирован
	 */
	boolean checkIsPresent();

	/**
	 *
	 * @return true - если чек еще не был инициализирован
	 */
	boolean checkIsAbsent();

	PurchaseEntity getCheck();

	PurchaseEntity getCheckWithNumber();
	
	PurchaseEntity getCheckOrNextCheckStub();

	List<PurchaseEntity> searchPurchase(DocumentNumber number);

	List<PurchaseEntity> searchPurchase(LocalDate dateFrom, LocalDate dateTo, LocalTime timeFrom, LocalTime timeTo, Long sumFrom, Long sumTo);

	/**
	 * maxLength caps the size of the returned list, as in the other search methods below.
	 */
	List<PurchaseEntity> getOpenPurchases(int maxLength);

	List<PurchaseEntity> getDeferredPurchasesByDocumentNumber(DocumentNumber number, int maxLength);

	/**
	 * Найти чеки по дневному номеру
	 * @param numberPattern - часть дневного номера для поиска
	 * @param maxLength - макимальное количество выводимых данных
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity> getPurchasesByNumber(String numberPattern, int maxLength);

	/**
	 * Same contract as getPurchasesByNumber, matched against the shift number pattern.
	 */
	List<PurchaseEntity> getPurchasesByShiftNumber(String shiftNumberPattern, int maxLength);
	
	/**
	 * Поиск чеков по сумме
	 * @param sumPattern - требуемая сумма
	 * @param maxLength - макимальное количество выводимых данных
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity> getPurchasesBySum(String sumPattern, int maxLength);
	
	/**
	 * Поиск чеков по штрихкоду
	 * @param barcodePattern - часть штрихкода для поиска
	 * @param maxLength - макимальное количество выводимых данных
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity>  getPurchasesByBarcodeLike(String barcodePattern, int maxLength);
	
	/**
	 * Поиск чеков по комментарию к чеку
	 * @param commentPattern - часть комментария для поиска
	 * @param maxLength - макимальное количество выводимых данных
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity>  getPurchasesByCommentLike(String commentPattern, int maxLength);
	
	/**
	 * Поиск чеков по части даты
	 * @param datePattern - часть даты для поиска
	 * @param maxLength - макимальное количество выводимых данных 
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity> getPurchasesByDateLike(String datePattern, int maxLength);
	
	/**
	 * Поиск чеков по части времени
	 * @param timePattern - часть времени для поиска
	 * @param maxLength - макимальное количество выводимых данных 
	 * @return - список найденных чеков
	 */
	List<PurchaseEntity> getPurchasesByTimeLike(String timePattern, int maxLength);	

	/**
	 * The KKT number is a Long here but a String in getLastShift. getLastClosedShift takes it in
	 * both forms.
	 */
	ShiftEntity openShiftNew(String cashierName, String cashierInn, Long kktNumber, Long initialShiftNumber, ShiftStatusData shiftStatusData)
			throws CashException;

	void openShift(ShiftEntity shift, ShiftStatusData shiftStatusData);

	/**
	 * Закрытие смены
	 * @param shift смена, которую нужно закрыть
	 */
	void closeShift(ShiftEntity shift);

	ShiftEntity getShift();

	long getShiftOverInMinutes();

	boolean isShiftOver();

	/**
	 * Проверка, открыта ли смена
	 * @return true - если смена открыта и false  во всех остальных случаях
	 */
	boolean isShiftOpened();

	/**
	 * Проверка, закрыта ли смена
	 * @return true - если смена закрыта и false  во всех остальных случаях
	 */
	boolean isShiftClosed();

	ReportShiftEntity createReport(ReportShiftEntity report);

	void fiscalizeStart() throws CheckNotValidException;

	void cancelCheckStart();

	DocumentEntity getLastDocument();

	void restoreNonFiscalChecks();

	void addIntroduction(IntroductionEntity introduction);

	void addWithdrawal(WithdrawalEntity withdrawal);

	void saveIntroduction(IntroductionEntity introduction);

	void saveRegistration(RegistrationEntity registration);

	void saveWithdrawal(WithdrawalEntity withdrawal);

	void saveReportShift(ReportShiftEntity reportShift);

	void updatePayment(PaymentEntity payment);

	/**
	 * Refuses a payment larger than the check sum, or one already added, through the two declared
	 * exceptions.
	 */
	void addPayment(PaymentEntity payment) throws PaymentMoreThenCheckSumException, PaymentAlreadyAddedException;

	/**
	 * Добавление транзакций по оплате
	 */
	void addPaymentTransaction(PaymentTransactionEntity transaction);

	SessionEntity createSessionCash(UserEntity user);

	SessionEntity getSessionCash();

	SessionEntity closeSessionCash();

	/**
	 * Возвращает значение наценки
	 */
	long getSurchargeValue();

	/**
	 * Подсчет суммы с использованием наценки
	 */
	long calcCheckSum(PurchaseEntity check, PositionEntity position);

	ShiftEntity getLastShift(String kktNumber);

	void setCheckToWork(PurchaseEntity checkEntity, boolean isToWork);

	/**
	 * The check comes as a Supplier, so it is obtained only if the implementation calls get().
	 */
	void addCard(String cardPan, Supplier<PurchaseEntity> checkSupplier);
	
	/**
	 * Получить номер транзакции для текущего чека
	 */
	long getCurrentCheckTransNumber();
	
	/**
	 * Получить номер транзакции документа
	 * @param document - документ, для которого требуется узнать номер транзакции
	 * @return номер транзакции
	 */
	long getTransNumber(DocumentEntity document);

	/**
	 * Поиск отчета по смене
	 */
	ReportShiftEntity searchZReportByShift(ShiftEntity shift, boolean isFinal);

	/**
	 * Загрузка полных данных у покупки
	 * @param purchase - покупка
	 */
	PurchaseEntity getPurchaseFullData(PurchaseEntity purchase);

	/**
	 * Получение покупки из БД по ID покупки
	 * @param idPurchase - ID покупки
	 * @return покупка
	 */
	PurchaseEntity getPurchaseByID(long idPurchase);

	/**
	 * Поиск в БД чека, для которого была начата фискализация, но не завершена
	 * @param shift смена
	 * @return чек
	 */
	PurchaseEntity getFiscalStartedCheck(ShiftEntity shift);

	void cancelCheckFinish(PurchaseEntity check);

	/**
	 * Возвращает последний фискальный номер в смене
	 */
	Long getLastFiscalDocNum(ShiftEntity shift);

	/**
	 * Возвращает первый фискальный номер в смене
	 */
	Long getFirstFiscalDocNum(ShiftEntity shift);

	/**
	 * В смене есть покупки
	 * @param shift смена
	 * @return - true, если в смене есть покупки. Иначе - false
	 */
	boolean hasPurchases(ShiftEntity shift);

	/**
	 * Установка смены на подмену
	 */
	void setShiftToWork(ShiftEntity shiftEntity);

	/**
	 * Получить текущие данные по смены
	 * @param shift смена
	 * @return данные
	 */
	ShiftStatusData getShiftStatusData(ShiftEntity shift);

	/**
	 * Сохранение покупки
	 * @param purchase покупка
	 */
	void updatePurchaseEntity(PurchaseEntity purchase);

	/**
	 * Удаление документа из БД
	 * @param document документ
	 */
	void deleteDocumentFromDB(DocumentEntity document);

    Long getCountCancelledPurchase(ShiftEntity shift);

    Long getCountIntroduction(ShiftEntity shift);

	Long getCountWithdrawal(ShiftEntity shift);
	/**
	 * Очистка всех атрибутов скидки и обнуление цены продукта
	 */
    void clearDiscounts();

    /**
     * Takes the KKT number twice, as the String kktNumber and the Long kktNumber2, together with
     * the cashier INN.
     */
    ShiftEntity getLastClosedShift(String kktNumber, String cashierInn, Long kktNumber2);

    void fiscalizeCanceled(PurchaseEntity checkEntity);

	PurchaseEntry getCurrentPurchaseEntry();

	void updatePurchaseExtData(PurchaseEntity purchase);

	void updateExciseBottlesPrices(PurchaseEntity purchase);

	void makeShiftReportForExternalSystem(ReportShiftEntity report);

	DepartReport makeDepartReport(long purchaseId, String kktNumber, String fnNumber);

	void swapExciseMarks(PositionSpiritsEntity firstPosition, PositionSpiritsEntity secondPosition);

	/**
	 * The default does nothing. Shifts are removed only by implementations that override it.
	 */
	default void deleteAllShifts() {}

	List<SaleAlcoholReportPosition> getSellingPositionsByShift(long idLastShift);

	List<SaleAlcoholReportPosition> getSellingPositionsByDateRange(LocalDate from, LocalDate to);

	void addCorrection(Correction correction);

	void addEdoActivation(boolean isManual);

	/**
	 * Может ли продавать такой алкоголь
	 * @param code код
	 * @param isWayBillOperation операция с ТТН
	 * @return true, если код не алкогольный или организация может согласно лицензии (подключено ЕГАИС тоже проверяется в этом методе)
	 * иначе false
	 */
	boolean isAllowExcise(String code, boolean isWayBillOperation);

	/**
	 * Может ли продавать такое МОТП
	 * @param extBarcode партия МОТП
	 * @return true, если код не алкогольный или организация может согласно лицензии (подключено ЕГАИС тоже проверяется в этом методе)
	 * иначе false
	 */
	boolean isAllowMarked(ParsedExciseBarcode extBarcode, boolean isWayBillOperation);

	/**
	 * The unsent-document lookup and the reset below share the same createdAfter and maxCount
	 * bounds.
	 */
	List<? extends DocumentEntity> getUnsentDocuments(LocalDateTime createdAfter, int maxCount);

	DocumentEntity getDocumentByFD(Long fiscalDocumentNumber, String fiscalDocumentSign);

	void resetWrongSentDocuments(LocalDateTime createdAfter, int maxCount);

	/**
	 * Удаление покупки, если к ней не были привязаны позиции
	 * @param overrideScannerCheckCreator - для розкома
	 * @return true, если покупка была удалена, иначе false
	 */
	boolean deletePurchaseIfEmpty(boolean overrideScannerCheckCreator);

	ShiftEntity getLastClosedShift();

	/**
	 * Export methods take a target directory and return a Path. Because they declare Exception,
	 * callers must handle any failure themselves.
	 */
	Path makeWaybillForExternalSystem(Path dir, EgaisWayBill egaisWayBill) throws Exception;

	/**
	 * Overloaded with Long and with LocalDate period bounds. The function maps a collection of
	 * barcodes to one product name.
	 */
	Path makeSaleReportToExcel(Path dir, Function<Collection<String>, String> barcodesToProductName, Long dateFrom, Long dateTo) throws Exception;

	Path makeSaleReportToExcel(Path dir, Function<Collection<String>, String> barcodesToProductName, LocalDate from, LocalDate to) throws Exception;

	/**
	 * Same pair of overloads as the sale report, with the function mapping codes instead of
	 * barcodes.
	 */
	Path makeOrdersReportToExcel(Path dir, Function<Collection<String>, String> codesToProductName, Long from, Long to) throws Exception;

	Path makeOrdersReportToExcel(Path dir, Function<Collection<String>, String> codesToProductName, LocalDate from, LocalDate to) throws Exception;

	Path makeAlcoJournalToExcel(Path dir, LocalDate dateFrom, LocalDate dateTo) throws Exception;
	
	Path makeWaybillsToExcel(Path dir, Map<String, EgaisWayBill> waybills, LocalDate dateFrom, LocalDate dateTo) throws Exception;

	Path makeRestActsToExcel(Path dir, Map<String, EgaisRestsAct> restsActs, LocalDate dateFrom, LocalDate dateTo) throws Exception;

	PurchaseEntity searchLastCheque();

	void updateSettlementType(SettlementType settlementType, long purchaseId);

	void clearPayments();
	/**
	 * Применяет аванс к текущей покупке.
	 *
	 * <p>При принтере BOS, можно использовать только в том случае,
	 * если на чеке нет других платежей. При принтерах, отличных от BOS, всегда можно.
	 */
	void applyPrePayment(long prePaymentAmount);

	void addCustomer(PurchaseCustomerEntity customer, Supplier<PurchaseEntity> checkSupplier);

	void deleteCustomer();

	List<LegalEntity> searchLegalEntity(String text, int maxCount);

	LegalEntity getLegalEntityByInn(String inn);

	void saveLegalEntity(String legalEntityName, String inn, String kpp, String shortName);

	void clearPurchaseManualActions(PurchaseEntity purchase);
}
