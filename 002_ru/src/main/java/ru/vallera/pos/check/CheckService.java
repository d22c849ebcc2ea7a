/*
 * Declares a checkout service contract covering purchase documents, shifts, cash sessions,
 * payments, stored-document searches and report export. Its only state is two derived sum limits,
 * and it has one empty default method. Every other behavior, any shared state and any required
 * call order belong to implementing classes. Because the interface extends PaymentTypeListener,
 * each implementation must also fulfil that listener's contract alongside the methods declared
 * here.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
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
import ru.vallera.pos.customerdisplay.PaymentTypeListener;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.reports.ReportRange;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.reports.ReportRangeLong;

public interface CheckService extends PaymentTypeListener {

    /**
     * Upper sum bound held as a whole number made of ten nines. MAX_CHECK_SUM below is derived
     * from it, so changing this constant changes both limits together.
     */
    long MAX_CHECK_AMOUNT = 9999999999L;
    /**
     * Divides MAX_CHECK_AMOUNT by 100 at scale 2 with HALF_UP rounding, so 9999999999 / 100 gives
     * 99999999.99. That decimal is then converted to the nearest double, which need not hold it
     * exactly. The value is computed once, when the interface is initialized.
     */
    double MAX_CHECK_SUM = BigDecimal.valueOf(MAX_CHECK_AMOUNT).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).doubleValue();

    void start();

    void stop();

    /**
     * Failure is reported only through the checked PositionAddingException. The fromPLU flag and
     * the InsertType are passed through for the implementation to interpret.
     */
    void addPosition(PositionEntity position, boolean fromPLU, InsertType insertType) throws PositionAddingException;

    /**
     * Despite the is-prefix this returns nothing. The position counts as accepted when the call
     * returns normally and as refused when PositionAddingException is thrown. It is checked
     * against the purchase passed in.
     */
    void isPossibleToAddPosition(PositionEntity position, PurchaseEntity purchase) throws PositionAddingException;

    /**
     * Reports its outcome as a boolean and declares no checked exception, unlike addPosition and
     * changePosition.
     */
    boolean deletePosition(PositionEntity position);

    /**
     * Declares four separate checked exception types, so a caller can handle each rejection reason
     * in its own catch block instead of one general failure.
     */
    void changePosition(PositionEntity position) throws InvalidPositionCountException, ChangeCountNotAvailableForProductTypeException, MaxGoodsCountException, CheckSumLimitException;

    /**
     * There are three addCheckReturn overloads. This one takes a flag and two identifier strings,
     * the next takes no arguments, and the third takes an existing PurchaseEntity and may throw
     * CashException.
     */
    PurchaseEntity addCheckReturn(boolean withCheck, String oldPoscheckId, String idFiscellaneousDeviceData);

    PurchaseEntity addCheckReturn();

    PurchaseEntity addCheckForDefer(@NotNull PurchaseEntity purchase) throws CashException;

    PurchaseEntity addCheckForSale(@NotNull PurchaseEntity purchase) throws CashException;

    PurchaseEntity addCheckReturn(@NotNull PurchaseEntity purchase) throws CashException;

    List<PositionEntity> getAvailablePositionsForReturn(PurchaseEntity returnPurchase);

    PurchaseEntity addCheckTareOpening();

    PurchaseEntity addCurrentReport();

    /**
     * Declares no checked exception. Among the fiscalization methods, only fiscalizeStart declares
     * one, CheckNotValidException.
     */
    void fiscalizeCheck(String idFiscellaneousDeviceData);

    void fiscalizeRecoveredCheck(PurchaseEntity currentCheck);

    void clearCheck(PurchaseEntity purchase);

    void deferCheck(PurchaseEntity purchase);

    PurchaseEntity deleteDefer(PurchaseEntity purchase);

    void saveDocument(DocumentEntity document);

    <T extends DocumentEntity> void updateSent(Class<T> docClass, long documentId, String receivedDocumentId, boolean isTranSent);

    void cancelCheck(PurchaseEntity purchase);

    /**
     * checkIsPresent and checkIsAbsent are declared independently. Nothing in the interface ties
     * one to the negation of the other.
     */
    boolean checkIsPresent();

    boolean checkIsAbsent();

    PurchaseEntity getCheck();

    List<PurchaseEntity> getPurchasesByDateCreate(LocalDate dateFrom, LocalDate dateTo);

    PurchaseEntity getCheckWithNumber();

    PurchaseEntity getCheckOrNextCheckStub();

    /**
     * searchPurchase has four overloads. One searches by DocumentNumber, one takes a single
     * purchase number string and returns one entity rather than a list, and two filter by date and
     * time. Their Long filter arguments are boxed, so null can be passed.
     */
    List<PurchaseEntity> searchPurchase(DocumentNumber documentNumber);

    List<PurchaseEntity> searchPurchase(LocalDate datefrom, LocalDate datetill, LocalTime timefrom, LocalTime timetill, Long docsum, Long docnum, String barcode);

    PurchaseEntity searchPurchase(String purchaseNumber);

    List<PurchaseEntity> searchPurchase(LocalDate dateFrom, LocalDate dateTo, LocalTime timeFrom, LocalTime timeTo, Long sumFrom, Long sumTo);

    /**
     * This and the following finders each take an int maxCount next to their filter. Most of them
     * take the filter value as a String.
     */
    List<PurchaseEntity> getOpenPurchases(int maxCount);

    List<PurchaseEntity> getDeferredPurchasesByDocumentNumber(DocumentNumber number, int maxCount);

    List<PurchaseEntity> getPurchasesByNumber(String docNum, int maxCount);

    List<PurchaseEntity> getPurchasesByShiftNumber(String shiftNum, int maxCount);

    List<PurchaseEntity> getPurchasesBySum(String docSum, int maxCount);

    List<PurchaseEntity> getPurchasesByBarcodeLike(String barcode, int maxCount);

    List<PurchaseEntity> getPurchasesByCommentLike(String comment, int maxCount);

    List<PurchaseEntity> getPurchasesByDateLike(String date, int maxCount);

    List<PurchaseEntity> getPurchasesByTimeLike(String time, int maxCount);

    /**
     * Builds a shift from raw identifiers plus status data and may throw CashException. By
     * contrast, openShift takes an already built ShiftEntity and declares no checked exception.
     */
    ShiftEntity openShiftNew(String cashierNumber, String posDeviceData, Long deviceNumber, Long changeNumber, ShiftStatusData statusData) throws CashException;

    void openShift(ShiftEntity shiftEntity, ShiftStatusData statusData);

    void closeShift(ShiftEntity shiftEntity);

    ShiftEntity getShift();

    ShiftEntity getShift(String shiftNumber, Long changeNumber);

    /**
     * Offers the same shift-over information in two shapes, a Duration and a long count named in
     * minutes. Implementations must keep the two consistent with isShiftOver.
     */
    Duration getShiftOverDuration();

    long getShiftOverInMinutes();

    boolean isShiftOver();

    boolean isShiftOpened();

    boolean isShiftClosed();

    ReportShiftEntity createReport(ReportShiftEntity reportShiftEntity);

    void fiscalizeStart() throws CheckNotValidException;

    void cancelCheckStart();

    DocumentEntity getLastDocument();

    void restoreNonFiscalChecks();

    void addIntroduction(IntroductionEntity introduction);

    void addWithdrawal(WithdrawalEntity withdrawal);

    void saveIntroduction(IntroductionEntity introduction);

    void saveRegistration(RegistrationEntity registrationEntity);

    void saveWithdrawal(WithdrawalEntity withdrawal);

    void saveReportShift(ReportShiftEntity reportShift);

    void updatePayment(PaymentEntity payment);

    /**
     * Declares two distinct checked rejections, one for an amount above the purchase sum and one
     * for a payment already present. updatePayment and removePayment declare none.
     */
    void addPayment(PaymentEntity entity) throws PaymentMoreThenCheckSumException, PaymentAlreadyAddedException;

    void removePayment(PaymentEntity payment);

    void addPaymentTransaction(PaymentTransactionEntity transaction);

    SessionEntity createSessionCash(UserEntity user);

    SessionEntity getSessionCash();

    SessionEntity closeSessionCash();

    long getSurchargeValue();

    /**
     * Returns a primitive long, so an implementation has no null to signal a missing sum.
     */
    long calcCheckSum(PurchaseEntity currentCheck, PositionEntity positionEntity);

    ShiftEntity getLastShift(String deviceNumber);

    void setCheckToWork(PurchaseEntity checkEntity, boolean toWork);

    /**
     * The purchase arrives as a Supplier, so the implementation decides whether and when to obtain
     * it, and may never call it.
     */
    void addCard(String cardId, Supplier<PurchaseEntity> forDefer);

    /**
     * Takes the fallback purchase as a Supplier for the same reason: the implementation controls
     * whether it is ever evaluated.
     */
    PurchaseEntity getExistCheckOrCreate(Supplier<PurchaseEntity> deferredPurchase);

    long getCurrentCheckTransNumber();

    long getTransNumber(DocumentEntity doc);

    ReportShiftEntity searchZReportByShift(ShiftEntity shift, boolean print);

    PurchaseEntity getPurchaseFullData(PurchaseEntity purchaseEntity);

    PurchaseEntity getPurchaseByID(long purchaseId);

    PurchaseEntity getFiscalStartedCheck(ShiftEntity currentShift);

    void deleteUncompletedDefer();

    void cancelCheckFinish(PurchaseEntity purchase);

    /**
     * This method and getFirstFiscalDocNum return a boxed Long, so their type allows a null result
     * that callers must be ready for.
     */
    Long getLastFiscalDocNum(ShiftEntity currentShift);

    Long getFirstFiscalDocNum(ShiftEntity currentShift);

    boolean hasPurchases(ShiftEntity shift);

    void setShiftToWork(ShiftEntity currentShift);

    ShiftStatusData getShiftStatusData(ShiftEntity shift);

    void updatePositionEntity(PositionEntity positionEntity);

    void updatePurchaseEntity(PurchaseEntity purchaseEntity);

    void deleteDocumentFromDB(DocumentEntity document);

    Long getCountCancelledPurchase(ShiftEntity shift);

    Long getCountIntroduction(ShiftEntity shift);

    Long getCountWithdrawal(ShiftEntity shift);

    void clearDiscounts();

    ShiftEntity getLastClosedShift(String paramDeviceNumber, String paramCashierNumber, Long paramChangeNumber);

    void fiscalizeCanceled(PurchaseEntity purchase);

    PurchaseEntry getCurrentPurchaseEntry();

    void updatePurchaseExtData(PurchaseEntity purchaseEntity);

    void updateExciseBottlesPrices(PurchaseEntity purchase);

    void makeShiftReportForExternalSystem(ReportShiftEntity report);

    DepartReport makeDepartReport(long shiftNum, String cashier, String shiftPrintValue);

    GoodsReport makeGoodsReport(Long key, LocalDate date, ReportRange<?> key1, String value);

    GoodsReport makeGoodsReport(long shiftNum, String eklzNum);

    void swapExciseMarks(PositionSpiritsEntity swap, PositionSpiritsEntity alreadyInCheck);

    /**
     * The only default method. Its empty body means any implementation that does not override it
     * does nothing when this is called.
     */
    default void deleteAllShifts() {}

    List<SaleAlcoholReportPosition> getSellingPositionsByShift(long shiftNum);

    List<SaleAlcoholReportPosition> getSellingPositionsByDateRange(LocalDate beginDate, LocalDate endDate);

    void addCorrection(Correction ret);

    void addEdoActivation(boolean result);

    boolean isAllowExcise(String barcode, boolean fromBuffer);

    boolean isAllowMarked(ParsedExciseBarcode parsed, boolean fromBuffer);

    /**
     * The wildcard element type lets callers read DocumentEntity values from the returned list. It
     * blocks adding any element except null.
     */
    List<? extends DocumentEntity> getUnsentDocuments(LocalDateTime begin, int limit);

    /**
     * Takes the same begin and limit parameters as getUnsentDocuments, plus the useIdFromEdoLink
     * flag.
     */
    List<? extends DocumentEntity> getUnsentDocuments1C(LocalDateTime begin, int limit, boolean useIdFromEdoLink);

    List<? extends DocumentEntity> getUnsentDocumentsKontur(LocalDateTime begin, int limit);

    void resetErpTryCount();

    DocumentEntity getDocumentByFD(Long fd, String fp);

    DocumentEntity getDocumentByNumber(String type, Long shiftNum, Long cashNum, String value);

    /**
     * resetWrongSentDocuments has three overloads. They select by fnNumber and a time, by fnNumber
     * with type, shift and cash numbers, or by a creation time with a maxCount cap.
     */
    void resetWrongSentDocuments(String fnNumber, LocalDateTime dateTime);

    void resetWrongSentDocuments(String fnNumber, String type, Long shiftNum, Long cashNum);

    void resetWrongSentDocuments(LocalDateTime createdAfter, int maxCount);

    boolean deletePurchaseIfEmpty(boolean setToWork);

    ShiftEntity getLastClosedShift();

    /**
     * Every file-producing method here takes a target Path, returns a Path and declares plain
     * Exception, so callers must catch Exception broadly.
     */
    Path exportNSPKStaticQR(Path path, byte[] data) throws Exception;

    Path makeWaybillForExternalSystem(Path path, EgaisWayBill waybill) throws Exception;

    /**
     * makeSaleReportToExcel has four overloads that take the range as a ReportRangeLong, boxed
     * Long bounds, LocalDate bounds or a ReportRangeDate. Each takes a Function from a collection
     * of strings to a single string.
     */
    Path makeSaleReportToExcel(Path path, Function<Collection<String>, String> fnSpecName, ReportRangeLong shiftRange) throws Exception;

    Path makeSaleReportToExcel(Path dir, Function<Collection<String>, String> barcodesToProductName, Long dateFrom, Long dateTo) throws Exception;

    Path makeSaleReportToExcel(Path dir, Function<Collection<String>, String> barcodesToProductName, LocalDate from, LocalDate to) throws Exception;

    Path makeOrdersReportToExcel(Path dir, Function<Collection<String>, String> codesToProductName, Long from, Long to) throws Exception;

    Path makeOrdersReportToExcel(Path dir, Function<Collection<String>, String> codesToProductName, LocalDate from, LocalDate to) throws Exception;

    Path makeAlcoJournalToExcel(Path dir, LocalDate dateFrom, LocalDate dateTo) throws Exception;

    Path makeWaybillsToExcel(Path dir, Map<String, EgaisWayBill> waybills, LocalDate dateFrom, LocalDate dateTo) throws Exception;

    Path makeRestActsToExcel(Path dir, Map<String, EgaisRestsAct> restsActs, LocalDate dateFrom, LocalDate dateTo) throws Exception;

    Path makeSaleReportToExcel(Path path, Function<Collection<String>, String> fnSpecName, ReportRangeDate dateRange) throws Exception;

    Path makeOrdersReportToExcel(Path path, Function<Collection<String>, String> fnSpecName, ReportRangeLong shiftRange) throws Exception;

    /**
     * The only report overload that also receives a list of purchases directly.
     */
    Path makeOrdersReportToExcel(Path path, Function<Collection<String>, String> fnSpecName, ReportRangeDate dateRange, List<PurchaseEntity> purchases) throws Exception;

    Path makeAlcoJournalToExcel(Path path, ReportRangeDate dateRange) throws Exception;

    Path makeWaybillsToExcel(Path outPath, Map<String, EgaisWayBill> discrepancy, ReportRangeDate dateRange) throws Exception;

    Path makeRestActsToExcel(Path outPath, Map<String, EgaisRestsAct> rests, ReportRangeDate dateRange) throws Exception;

    PurchaseEntity searchLastCheque();

    void updateSettlementType(SettlementType settlementType, long purchaseId);

    void saveLegalEntity(LegalEntity legalEntity);

    /**
     * Takes the legal entity fields as separate strings instead of a built LegalEntity.
     */
    void saveLegalEntity(String legalEntityName, String inn, String kpp, String shortName);

    void clearPayments();

    /**
     * Takes the amount as a primitive long, so null cannot be passed.
     */
    void applyPrePayment(long amount);

    void addCustomer(PurchaseCustomerEntity savedCustomer, Supplier<PurchaseEntity> check);

    void deleteCustomer();

    List<LegalEntity> searchLegalEntity(String name, int maxResult);

    LegalEntity getLegalEntityByInn(String inn);

    LegalEntity getLegalEntityById(Long legalEntityId);

    void clearPurchaseManualActions(PurchaseEntity purchaseEntity);

    Long getFirstShiftNum(String changeNumber);

    Long getLastShiftNum(String changeNumber);

    List<String> getUsedFnNumbers();

    List<PurchaseEntity> searchPurchasesWithWrongTax();
}
