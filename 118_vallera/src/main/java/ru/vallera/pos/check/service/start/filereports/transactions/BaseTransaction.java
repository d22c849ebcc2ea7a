/*
 * Builds one semicolon-separated row of a transaction file. Subclasses store column values by
 * one-based position in a map, and toString writes positions 1 to 42 in order, leaving unset
 * columns empty. Each construction takes the next number from a counter shared by the whole
 * process; setTID resets it and getTID reads it. The constructors fill the columns that all rows
 * share, such as cash, shift and document numbers and the date. Subclass constructors then set the
 * type codes and their own columns, and a later add at the same position replaces the earlier
 * value.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.SessionEntity;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.filereports.fields.CommonField;
import ru.vallera.pos.check.service.start.filereports.fields.IField;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.AtolFormatterUtils;
import ru.cynelin.utils.time.DateConverters;

public class BaseTransaction {
    private static final Logger log = LoggerFactory.getLogger(BaseTransaction.class);
    /**
     * Number of columns in each emitted row; values stored at higher positions are never written.
     */
    private static final int TRANSACTION_FIELD_COUNTS = 42;
    /**
     * Multiplier that puts the shift number ahead of the document number when unique document
     * numbers are enabled.
     */
    private static final long SHIFT_NUMBER_OFFSET = 10000L;

    private static final ERPSettings erpSettings = SettingsManager.getSettings(ERPSettings.class);

    private final Map<Integer, String> values = new HashMap<>();
    /**
     * Next transaction number, shared by all instances.
     */
    private static long sequence = 1L;

    BaseTransaction(Long cashNumber, Long shiftNumber, Long documentNumber, Date date) {
        // The number is taken first, so rows are numbered in the order they are constructed.
        add(CommonField.TRANSACTION_NUMBER, getIncrementedTID());
        add(CommonField.CASH_NUMBER, cashNumber);
        add(CommonField.SHIFT_NUMBER, shiftNumber);
        // With unique numbers enabled, shift 12 and document 345 give 12 * 10000 + 345 = 120345;
        // otherwise the column holds 345.
        add(CommonField.DOC_NUMBER, erpSettings.isUniqueDocNumbers() ? shiftNumber * SHIFT_NUMBER_OFFSET + documentNumber : documentNumber);
        // The print group column is set to 1 for each row built through this constructor.
        add(CommonField.KKM_NUMBER_OR_PRINT_GROUP, 1L);
        setDate(date);
    }

    public static void setTID(long TID) {
        sequence =  TID;
    }

    /**
     * Uses the creation date when the document has no commit date.
     */
    BaseTransaction(DocumentEntity purchase) {
        this(purchase.getShift().getCashNum(), purchase.getShift().getNumShift(), purchase.getNumber(),
                ObjectUtils.defaultIfNull(purchase.getDateCommit(), purchase.getDateCreate()));
        add(CommonField.CASHIER_TAB_NUM, getCashierTabNumberFromSession(purchase.getSession()));
    }

    /**
     * A null value leaves the column unset. The String overload differs: it stores an empty string
     * instead.
     */
    public BaseTransaction add(IField field, Long value) {
        if (value != null) {
            add(field, value.toString());
        }
        return this;
    }

    void addUnsignedSum(IField field, Long sum) {
        if (sum != null) {
            add(field, CurrencyUtil.formatSum(sum));
        }
    }

    public BaseTransaction add(IField field, String value) {
        // Trims the value and turns null into an empty string, so a set column never holds null.
        values.put(field.getIndex(), StringUtils.trimToEmpty(value));
        return this;
    }

    /**
     * The value of the column, or null when it is not set.
     */
    public String get(IField field) {
        return values.get(field.getIndex());
    }

    protected void setDate(Date date) {
        LocalDateTime localDateTime = DateConverters.toLocalDateTime(date);
        add(CommonField.DATE, AtolFormatterUtils.formatDate(localDateTime));
        add(CommonField.TIME, AtolFormatterUtils.formatTime(localDateTime));
    }

    void setTransactionType(TransactionType transactionType) {
        add(CommonField.TRANSACTION_TYPE, Integer.toString(transactionType.getId()));
    }

    void setDocumentType(DocumentType documentType) {
        add(CommonField.DOCUMENT_TYPE, Integer.toString(documentType.getId()));
    }

    void setDocumentTypeCode(DocumentTypeCode documentTypeCode) {
        add(CommonField.DOCUMENT_TYPE_CODE, Integer.toString(documentTypeCode.getId()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Writes the columns in position order with a separator after each one except the last, so
        // a row always has 41 semicolons, even when every column is empty.
        for (int i = 1; i <= TRANSACTION_FIELD_COUNTS; i++) {
            if (values.containsKey(i)) {
                sb.append(values.get(i));
            }
            if (i != TRANSACTION_FIELD_COUNTS) {
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Numeric codes written to the DOCUMENT_TYPE column through getId.
     */
    public enum DocumentType {
        SALE(0),
        RETURN(1),
        MONEY_IN(4),
        MONEY_OUT(5),
        USER_OPERATION(6),
        SERVICE_OPERATION(13),
        CHARGE_ON(14),
        EXPENSE(15),
        INVENTORY(16),
        REPRICE(17),
        TARE_OPENING(18)
        ;

        private int id;
        DocumentType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Returns the current value and then advances it. After setTID(100), the next row gets number
     * 100 and getTID returns 101.
     */
    private static synchronized String getIncrementedTID() {
        return String.valueOf(sequence++);
    }

    public static long getTID() {
        return sequence;
    }

    /**
     * When the session or its user is missing, this logs an error with a stack trace and returns
     * the tab number of a new UserEntity instead of throwing.
     */
    static String getCashierTabNumberFromSession(SessionEntity session) {
        if (session != null && session.getUser() != null) {
            UserEntity user = session.getUser();
            return user.getNullSafeTabNumber();
        } else {
            log.error("Null user from session", new IllegalArgumentException());
            return new UserEntity().getNullSafeTabNumber();
        }
    }

}
