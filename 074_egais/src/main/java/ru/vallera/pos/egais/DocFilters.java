/*
 * Selects downloaded documents by the URL each came from and, optionally, by one element of the
 * parsed body, then maps the survivors into caller-chosen objects. The URL predicates below are
 * passed as the last argument to the filterDocs and filterDocsAsStream overloads. With them the
 * caller supplies a getter that picks one body element, an optional test on it and a mapper that
 * pairs it with the document id. Two further predicates match a rests act to a form-B or form-2
 * registration document by reply id or by registration id.
 */
package ru.vallera.pos.egais;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.documents.DocBody;
import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.WayBillInformF2RegType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;

class DocFilters {
    
    /**
     * Each marker keeps its surrounding slashes, so "/Ticket/" does not match a URL that contains
     * "/CryptoTicket/" or "/WayBillTicket/".
     */
    private static final String FORM_2_URL = "/FORM2REGINFO/";
    private static final String TICKET_URL = "/Ticket/";
    private static final String CRYPTO_TICKET_URL = "/CryptoTicket/";
    private static final String WAY_BILL_V2_URL = "/WayBill_v2/";
    private static final String WAY_BILL_V3_URL = "/WayBill_v3/";
    private static final String WAY_BILL_TICKET_URL = "/WayBillTicket/";
    private static final String WAYBILL_ACT_V2_URL = "/WayBillAct_v2/";
    private static final String WAYBILL_ACT_V3_URL = "/WayBillAct_v3/";
    private static final String CONFIRM_REPEAL_WB_URL = "/ConfirmRepealWB/";
    private static final String REPLY_NATTN_URL = "/ReplyNATTN/";
    
    /**
     * Matching ignores case, and a null URL yields false because containsIgnoreCase returns false
     * for null input.
     */
    static final Predicate<String> FORM_REGINFO = s -> StringUtils.containsIgnoreCase(s, FORM_2_URL);
    static final Predicate<String> TICKETS = s -> StringUtils.containsIgnoreCase(s, TICKET_URL);
    static final Predicate<String> CRYPTO_TICKETS = s -> StringUtils.containsIgnoreCase(s, CRYPTO_TICKET_URL);
    /**
     * Version 2 and version 3 waybills are accepted alike, and the same holds for waybill acts
     * below.
     */
    static final Predicate<String> WAY_BILLS = s -> StringUtils.containsIgnoreCase(s, WAY_BILL_V2_URL)
            || StringUtils.containsIgnoreCase(s, WAY_BILL_V3_URL);
    static final Predicate<String> WAY_BILL_ACTS = s -> StringUtils.containsIgnoreCase(s, WAYBILL_ACT_V2_URL)
            || StringUtils.containsIgnoreCase(s, WAYBILL_ACT_V3_URL);
    static final Predicate<String> WAY_BILL_TICKETS = s -> StringUtils.containsIgnoreCase(s, WAY_BILL_TICKET_URL);
    static final Predicate<String> CONFIRM_REPEAL_WB = s -> StringUtils.containsIgnoreCase(s, CONFIRM_REPEAL_WB_URL);
    static final Predicate<String> REPLY_NATTN = s -> StringUtils.containsIgnoreCase(s, REPLY_NATTN_URL);
    
    public DocFilters() {}
    
    private static boolean filterByUrl(final DocWithURL<Documents> doc, Predicate<String> urlFilter) {
        return urlFilter.test(doc.getUrl());
    }
    
    /**
     * A document is kept only when its URL passes urlFilter and the element picked by getter
     * passes filter. The getter runs a second time to feed the mapper, so it should be cheap and
     * free of side effects.
     */
    static <T, U> List<T> filterDocs(
            List<DocWithURL<Documents>> remoteDocs,
            Function<DocBody, U> getter,
            Predicate<U> filter,
            BiFunction<U, DocId, T> mapper,
            Predicate<String> urlFilter) {
        
        return remoteDocs.stream()
                .filter(e -> filterByUrl(e, urlFilter)
                        && filter.test(getter.apply(e.getDoc().getDocument())))
                .map(d -> mapper.apply(getter.apply(d.getDoc().getDocument()), d.getDocId()))
                .collect(Collectors.toList());
    }
    
    /**
     * Works like the overload above but has no body test: every document with a matching URL is
     * mapped, even when getter returns null for it.
     */
    static <T, U> List<T> filterDocs(
            List<DocWithURL<Documents>> remoteDocs,
            Function<DocBody, U> getter,
            BiFunction<U, DocId, T> mapper,
            Predicate<String> urlFilter) {
        
        return filterDocsAsStream(remoteDocs, getter, mapper, urlFilter)
                .collect(Collectors.toList());
    }
    
    /**
     * Returns the matching documents unmapped, for callers that need to read several body elements
     * of one document.
     */
    static Stream<DocWithURL<Documents>> filterDocsAsStream(
            List<DocWithURL<Documents>> remoteDocs,
            Predicate<String> urlFilter) {
        
        return remoteDocs.stream()
                .filter(e -> filterByUrl(e, urlFilter));
    }
    
    private static <T, U> Stream<T> filterDocsAsStream(
            List<DocWithURL<Documents>> remoteDocs,
            Function<DocBody, U> getter,
            BiFunction<U, DocId, T> mapper,
            Predicate<String> urlFilter) {
        
        return remoteDocs.stream()
                .filter(e -> filterByUrl(e, urlFilter))
                .map(d -> mapper.apply(getter.apply(d.getDoc().getDocument()), d.getDocId()));
    }
    
    /**
     * Фильтрация по reply id
     */
    static boolean filterByReplyId(EgaisRestsAct act, DocWithURL<Documents> doc) {
        // Both reply ids must be non-null and equal, and the document must carry a form-B or
        // form-2 registration, so a caller can rely on at least one of the two being present.
        return doc.getReplyId() != null && act.getReplyId() != null
                && doc.getReplyId().equals(act.getReplyId())
                && (doc.getDoc().getDocument().getTTNInformBReg() != null
                || doc.getDoc().getDocument().getTTNInformF2Reg() != null);
    }
    
    /**
     * Фильтрация по reg id
     */
    static boolean filterByRegId(EgaisRestsAct act, DocWithURL<Documents> doc) {
        
        final WayBillInformF2RegType form2 = doc.getDoc().getDocument().getTTNInformF2Reg();
        // A document without a form-2 registration never matches, and StringUtils.equals treats
        // two null ids as equal.
        return form2 != null && StringUtils.equals(act.getRegId(), form2.getHeader().getWBRegId());
    }
    
}
