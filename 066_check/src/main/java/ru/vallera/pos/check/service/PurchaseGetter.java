/*
 * Searches deferred purchases by number, fiscal document data, shift, barcode, comment, date, time
 * or sum. Each search method turns its input into an HQL join fragment, a WHERE fragment and named
 * parameters, all passed as suppliers to the central getPurchasesByCriteria. That method runs the
 * query in the session taken from the owning CheckServiceImpl. The suppliers are evaluated inside
 * its try block, so their failures end in an empty list. Results are capped by the limit, exclude
 * purchases that have certain refund purchases, and have their dependencies loaded before the
 * transaction is rolled back.
 */
package ru.vallera.pos.check.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.LazyInitUtils;
import ru.vallera.pos.check.PurchaseEntity;
import ru.cynelin.utils.formatters.PriceFormatter;

/**
 * Обработчик отложек
 */
class PurchaseGetter {

    private static final Logger log = LoggerFactory.getLogger(PurchaseGetter.class);
    /**
     * Used only by parsePrice to turn a typed sum into the stored value.
     */
    private final PriceFormatter formatter = new PriceFormatter();
    /**
     * Source of the Hibernate session for every query in this class.
     */
    private final CheckServiceImpl checkService;

    PurchaseGetter(CheckServiceImpl checkService) {
        this.checkService = checkService;
    }

    /**
     * Deferred-status search with no extra join and no named parameters.
     */
    private List<PurchaseEntity> getDeferredPurchasesByCriteria(Supplier<String> filter, int limit) {
        return getPurchasesByCriteria(CheckStatus.Deferred, () -> "", filter, limit);
    }

    private List<PurchaseEntity> getDeferredPurchasesByCriteria(Supplier<String> filter, Supplier<Map<String, Object>> params, int limit) {
        return getPurchasesByCriteria(CheckStatus.Deferred, () -> "", filter, params, limit);
    }

    /**
     * Runs the query with no named parameters; the filter may only refer to status.
     */
    public List<PurchaseEntity> getPurchasesByCriteria(CheckStatus status, Supplier<String> join, Supplier<String> filter, int limit) {
        return getPurchasesByCriteria(status, join, filter, Collections::emptyMap, limit);
    }

    /**
     * Параметры запроса вычисляются внутри транзакции, значения пользователя передаются только как параметры
     */
    List<PurchaseEntity> getPurchasesByCriteria(CheckStatus status, Supplier<String> join, Supplier<String> filter,
            Supplier<Map<String, Object>> params, int limit) {
        // Reuses an already active transaction or begins a new one, so the query always runs
        // inside a transaction.
        Transaction t = checkService.getSession().getTransaction();
        if (t == null || !t.isActive()) {
            t = checkService.getSession().beginTransaction();
        }
        try {
            // The LEFT JOIN together with "sp.id IS NULL" keeps only purchases with no refund
            // purchase whose status is 0, 2 or 3; the join fragment is appended after it and the
            // filter fragment after the WHERE, so fragments start with a space or AND.
            Query query = checkService.getSession().createQuery("select distinct p from PurchaseEntity p " +
                    "LEFT JOIN p.refundPurchases sp WITH sp.checkStatus IN (0, 2, 3)" +
                    join.get() +
                    " WHERE p.checkStatus = :status AND sp.id IS NULL " + filter.get())
                    .setParameter("status", status).setMaxResults(limit);
            // Every named placeholder used in the join or filter fragments must get a value here,
            // or the query fails and the method returns an empty list.
            for (Map.Entry<String, Object> param : params.get().entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }
            List<PurchaseEntity> list = query.list();
            // Dependencies are loaded while the session and transaction are still open, because
            // the finally block rolls the transaction back before callers use the entities.
            for (PurchaseEntity p : list) {
                LazyInitUtils.loadPurchaseWithDependencies(p);
            }
            return list;
        } catch (Throwable e) {
            log.error("Error on get purchases");
        } finally {
            // Any active transaction is rolled back here, including one that was already open when
            // the method was called, so this read never commits.
            if (t != null && t.isActive()) {
                t.rollback();
            }
        }
        return Collections.emptyList();
    }

    List<PurchaseEntity> getOpenPurchases(int limit) {
        return getDeferredPurchasesByCriteria(() -> "", limit);
    }

    List<PurchaseEntity> getPurchasesByNumber(String deferNumber, int limit) {
        try {
            // Only a value that parses as a long reaches the query text; anything else, including
            // null or empty input, gives an empty list.
            long value = Long.parseLong(deferNumber);
            return getDeferredPurchasesByCriteria(() -> "AND p.number = " + value, limit);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public List<PurchaseEntity> getDeferredPurchasesByDocumentNumber(DocumentNumber documentNumber, int limit) {
        try {
            return getPurchasesByCriteria(CheckStatus.Deferred,
                    () -> " JOIN p.shift s",
                    () -> "AND p.fiscalDocumentNumber = " + documentNumber.getFDNumber() +
                            " AND s.eklzNum = :fnNumber " +
                            "AND p.checkSumEnd = " + documentNumber.getSum() + " " +
                            "AND p.fiscalDocumentSign = :fp ",
                    () -> {
                        Map<String, Object> params = new HashMap<>();
                        // The FN number and fiscal sign are bound as strings, while the document
                        // number and sum are placed in the query text.
                        params.put("fnNumber", String.valueOf(documentNumber.getFnNumber()));
                        params.put("fp", String.valueOf(documentNumber.getFp()));
                        return params;
                    },
                    limit);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    List<PurchaseEntity> getPurchasesByShiftNumber(String shiftNumber, int limit) {
        // NumberUtils.isDigits is false for null, empty or signed input, so only plain digit
        // strings reach the query text.
        if (!NumberUtils.isDigits(shiftNumber)) {
            return Collections.emptyList();
        }
        return getPurchasesByCriteria(CheckStatus.Deferred, () -> " JOIN p.shift s", () -> "AND s.numShift = " + shiftNumber, limit);
    }

    List<PurchaseEntity> getPurchasesByBarcodeLike(String deferBarcode, int limit) {
        // Rebuilds a barcode-like string from cash number (3 digits), shift (4 digits), creation
        // date and purchase number (4 digits) joined by dots; trim removes the sign position
        // to_char leaves. For cash 5, shift 12 and number 7 the parts are "005", "0012" and
        // "0007".
        return getPurchasesByCriteria(CheckStatus.Deferred, () -> " JOIN p.shift s", () -> " AND (trim(to_char(s.cashNum, '000')) || '.' || trim(to_char(s.numShift, '0000')) || " +
                "'.' || to_char(p.dateCreate, 'DDMMYY') || '.' || trim(to_char(p.number, '0000'))) LIKE :barcode",
                () -> Collections.singletonMap("barcode", "%" + deferBarcode + "%"), limit);
    }

    List<PurchaseEntity> getPurchasesByCommentLike(String deferComment, int limit) {
        // Both the stored value and the input are lowercased, so the substring match ignores case.
        return getPurchasesByCriteria(CheckStatus.Deferred, () -> " JOIN p.extData extData", () -> "AND LOWER(extData.value) LIKE :comment",
                () -> Collections.singletonMap("comment", "%" + deferComment.toLowerCase() + "%"), limit);
    }

    List<PurchaseEntity> getPurchasesByDateLike(String deferDate, int limit) {
        return getDeferredPurchasesByCriteria(() -> "AND to_char(p.dateCreate, 'DD.MM.YYYY') LIKE :date",
                () -> Collections.singletonMap("date", "%" + deferDate + "%"), limit);
    }

    List<PurchaseEntity> getPurchasesByTimeLike(String deferTime, int limit) {
        return getDeferredPurchasesByCriteria(() -> "AND to_char(p.dateCreate, 'HH24:MI:SS') LIKE :time",
                () -> Collections.singletonMap("time", "%" + deferTime + "%"), limit);
    }

    List<PurchaseEntity> getPurchasesBySum(String deferSum, int limit) {
        try {
            // A parse failure gives an empty list.
            Long value = parsePrice(deferSum);
            return getDeferredPurchasesByCriteria(() -> "AND p.checkSumEnd = " + value, limit);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private Long parsePrice(String value) {
        // Input starting with "00" gives null instead of being parsed.
        return value.startsWith("00") ? null : formatter.parse(value);
    }
}
