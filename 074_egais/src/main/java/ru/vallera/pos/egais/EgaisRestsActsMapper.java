/*
 * Builds in-memory rests acts from stored database entities and links each one to downloaded
 * documents. Tickets and crypto tickets are attached by transport id, form-B or form-2
 * registrations by registration or reply id, and waybill acts by form-B registration id. All of
 * this runs once in the constructor, which fills the maps and sets that the EgaisDocumentMapper
 * getters later return. Acts the cut-off checker judges expired go to a separate set, and tickets
 * attached to no act are split into expired and pending unmapped sets. For warehouse write-off
 * acts, per-position excise marks or error text are also stored through the DAO.
 */
package ru.vallera.pos.egais;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.documents.AMCforDocType;
import ru.vallera.pos.egais.documents.DocBody;
import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.ReplyRestBCode;
import ru.vallera.pos.egais.documents.TicketType;
import ru.vallera.pos.egais.documents.WayBillInformBRegType;
import ru.vallera.pos.egais.documents.WayBillInformF2RegType;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.RestsActEntity;
import ru.vallera.pos.expirable.ExpireDocumentChecker;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.utils.time.StopTimer;

public class EgaisRestsActsMapper implements EgaisDocumentMapper<EgaisRestsAct, Void> {
    
    private static final Logger log = LoggerFactory.getLogger(EgaisRestsActsMapper.class);
    
    private final List<RestsActEntity> allRestsActs;
    private final List<DocWithURL<Documents>> docs;
    private final EgaisRestsDAO restsDAO;
    
    /**
     * Holds the non-expired acts keyed by their string id; it is filled only at the end of
     * prepareRestsActs.
     */
    private final Map<String, EgaisRestsAct> restsActs = new HashMap<>();
    private final Set<EgaisRestsAct> expiredActs = new HashSet<>();
    /**
     * Built at the start of prepareRestsActs, before mapExcisesRests and groupTickets read it, so
     * the order of steps there matters.
     */
    private List<EgaisTicket> tickets;
    private List<EgaisWayBillAct> waybillActs;
    private final Set<DocId> unmappedDocuments = new HashSet<>();
    private final Set<DocId> expiredUnmappedDocuments = new HashSet<>();
    /**
     * Holds the ids of tickets and reply documents consumed while filling excise data for
     * positions.
     */
    private final Set<DocId> excisesRestsDocuments = new HashSet<>();
    /**
     * The cut-off period is read from settings once per mapper instance.
     */
    private final ExpireDocumentChecker expireChecker =
    		new ExpireDocumentChecker(SettingsManager.getSettings(EgaisSettings.class).getCutOffPeriod());
    
    EgaisRestsActsMapper(List<RestsActEntity> allRestsActs, List<DocWithURL<Documents>> docs, EgaisRestsDAO restsDAO) {
        this.allRestsActs = allRestsActs;
        this.docs = docs;
        this.restsDAO = restsDAO;

        // The whole mapping runs eagerly, so the getters return finished results right after
        // construction; they hand out these fields themselves, not copies.
        processDocs();
    }
    
    @Override
    public Map<String, EgaisRestsAct> getDocuments() {
        return restsActs;
    }
    
    @Override
    public Set<EgaisRestsAct> getExpiredDocuments() {
        return expiredActs;
    }
    
    @Override
    public Set<DocId> getUnmappedDocuments() {
        return unmappedDocuments;
    }
    
    @Override
    public Set<DocId> getExpiredUnmappedDocuments() {
        return expiredUnmappedDocuments;
    }
    
    @Override
    public Set<DocId> getExcisesRestsDocuments() {
        return excisesRestsDocuments;
    }
    
    private void processDocs() {
        
        StopTimer timer = new StopTimer();
        
        prepareRestsActs();
        
        log.debug("Rest acts prepared in {}", timer.getElapsedTimeAsString());
        
        logStatistics();
    }
    
    /**
     * Only non-empty sets are logged, each with its size followed by one URL per line.
     */
    private void logStatistics() {
        if (!expiredActs.isEmpty()) {
            log.info("Expired rest act tickets (will be deleted) ({}):\n{}",
                    expiredActs.size(),
                    expiredActs.stream()
                    .flatMap(act -> act.getTickets().stream())
                    .map(t -> t.getUrl().getUrl())
                    .collect(Collectors.joining("\n")));
        }
        
        if (!unmappedDocuments.isEmpty()) {
            log.info("Not mapped rest act tickets (will be deleted automatically in future releases) ({}):\n{}",
                    unmappedDocuments.size(),
                    unmappedDocuments.stream()
                    .map(DocId::getUrl)
                    .collect(Collectors.joining("\n")));
        }
        
        if (!expiredUnmappedDocuments.isEmpty()) {
            log.info("Expired unmapped rest act tickets (will be deleted) ({}):\n{}",
                    expiredUnmappedDocuments.size(),
                    expiredUnmappedDocuments.stream()
                    .map(DocId::getUrl)
                    .collect(Collectors.joining("\n")));
        }
    }
    
    private void prepareRestsActs() {
        StopTimer timer = new StopTimer();
        
        // Plain tickets are kept only when their document type belongs to rest acts, while every
        // crypto ticket below is added whatever its type.
        tickets = DocFilters.<EgaisTicket, TicketType>filterDocs(docs,
                DocBody::getTicket,
                t -> EgaisTicket.isRestActsTicket(t.getDocType()),
                DocumentConverters::convertToTicket,
                DocFilters.TICKETS);
        
        tickets.addAll(DocFilters.<EgaisTicket, TicketType>filterDocs(docs,
                DocBody::getTicket,
                t -> true,
                DocumentConverters::convertToTicket,
                DocFilters.CRYPTO_TICKETS));
        
        log.debug("Rest act tickets converted in {}", timer.getElapsedTimeAsStringAndRestart());
        
        // Each waybill act document carries a version 2 or a version 3 body, so the converter
        // receives both; any result it returns as null is dropped.
        waybillActs = DocFilters.filterDocsAsStream(docs,
                DocFilters.WAY_BILL_ACTS)
                .map(d -> DocumentConverters.convertToWayBillAct(
                        d.getDoc().getDocument().getWayBillActV2(),
                        d.getDoc().getDocument().getWayBillActV3(),
                        d.getDocId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        
        log.debug("Return waybills acts converted in {}", timer.getElapsedTimeAsStringAndRestart());
        
        // Entities that convert to null are skipped, and Collectors.toMap throws
        // IllegalStateException if two converted acts share a string id.
        Map<String, EgaisRestsAct> allRestActs = allRestsActs.stream()
                .map(DocumentConverters::convertToRestsAct)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(EgaisRestsAct::getStringId, act -> act));
        
        log.debug("Converting acts from DB entities to memory objects in {}", timer.getElapsedTimeAsStringAndRestart());
        
        // A ticket's transport id equals the reply id of the act it answers, which is how tickets
        // are attached below; tickets without a transport id are left out of the grouping.
        Map<String, List<EgaisTicket>> ticketsByReplyId = groupTickets(
                t -> t.getTransportId() != null,
                EgaisTicket::getTransportId);
        
        log.debug("Grouping tickets in {}", timer.getElapsedTimeAsStringAndRestart());
        
        Map<String, List<EgaisWayBillAct>> waybillActsByFormB = groupWaybillActs(
                a -> a.getWayBillRegId() != null,
                EgaisWayBillAct::getWayBillRegId);
        
        log.debug("Grouping tickets in {}", timer.getElapsedTimeAsStringAndRestart());
        
        // Every act, expired or not, is filled in here before the split into live and expired
        // acts.
        allRestActs.values().forEach((EgaisRestsAct act) -> {
            
            List<EgaisTicket> actTickets = ticketsByReplyId.get(act.getReplyId());
            
            if (actTickets != null) {
                act.getTickets().addAll(actTickets);
            }
            
            // Takes the first document in list order that matches either by form-2 registration id
            // or by reply id.
            docs.stream().filter(d -> DocFilters.filterByRegId(act, d) || DocFilters.filterByReplyId(act, d)).findFirst()
                    .ifPresent((DocWithURL<Documents> d) -> {
                        
                        final WayBillInformBRegType regB = d.getDoc().getDocument().getTTNInformBReg();
                        final WayBillInformF2RegType reg2 = d.getDoc().getDocument().getTTNInformF2Reg();
                        
                        // The form-B id is preferred; when regB is null, reg2 is set, because both
                        // filters above require a form-B or form-2 registration.
                        act.setFormBRegId(regB != null ? regB.getHeader().getWBRegId() : reg2.getHeader().getWBRegId());
                        act.setFormBUrl(d.getDocId());
                    });
            
            // Several waybill acts may share one form-B id, and only the first of them in list
            // order is attached.
            if (StringUtils.isNotBlank(act.getFormBRegId()) && waybillActsByFormB.containsKey(act.getFormBRegId())) {
                act.setWayBillAct(waybillActsByFormB.get(act.getFormBRegId()).stream().findFirst().orElse(null));
            }
            
            // Only warehouse write-off acts have their positions' excise requests resolved here.
            if (act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE) {
                mapExcisesRests(act.getPositions().values());
            }
        });
        
        log.debug("Fill tickets and waybillact for each acts in {}", timer.getElapsedTimeAsStringAndRestart());
        
        // Expired acts are left out of the returned map and reported separately through
        // getExpiredDocuments.
        allRestActs.forEach((s, act) -> {
            if (expireChecker.isExpired(act)) {
                expiredActs.add(act);
            } else {
                restsActs.put(s, act);
            }
        });
        
        // Tickets attached to expired acts also count as mapped, so they are never reported as
        // unmapped.
        Set<DocId> mappedTickets = allRestActs.values().stream()
                .flatMap(act -> act.getTickets().stream())
                .map(EgaisTicket::getUrl)
                .collect(Collectors.toSet());
        
        EgaisDocumentMapper.filterExpiredUnmapped(expireChecker.isExpired(), tickets.stream(), mappedTickets,
                expiredUnmappedDocuments, unmappedDocuments);
    }
    
    private void mapExcisesRests(Collection<EgaisRestsActPosition> positions) {
        // Without a DAO the excise results cannot be stored, so the positions are left untouched.
        if (restsDAO == null) {
            return;
        }
        
        positions.stream()
                .filter(p -> p.getExcisesRestsReplyId() != null)
                .forEach(pos -> {
                    // The comments of all tickets answering this position's request are joined by
                    // newlines, and trimToNull turns the result into null when there are no such
                    // tickets or only blank comments. Every matching ticket is recorded as
                    // consumed, even when its comment is blank.
                    String comment = StringUtils.trimToNull(tickets.stream()
                            .filter(t -> StringUtils.equals(t.getTransportId(), pos.getExcisesRestsReplyId()))
                            .peek(d -> excisesRestsDocuments.add(d.getUrl()))
                            .map(EgaisTicket::getComments)
                            .collect(Collectors.joining("\n")));
                    
                    // A non-empty comment means the request was answered with an error. The
                    // position is marked complete with that text and its reply id is cleared, so
                    // it is not selected again.
                    if (comment != null) {
                        restsDAO.updatePosition(pos
                                .setRestExciseBarcodes(null)
                                .setExcisesRestsComplete(true)
                                .setExcisesRestsError(comment)
                                .setExcisesRestsReplyId(null));
                    } else {
                        // Otherwise the reply with the marks is sought among reply documents that
                        // share the reply id and carry the position's form-2 registration id. The
                        // stream is lazy and stops at findFirst, so only documents up to and
                        // including the first match are recorded as consumed.
                        docs.stream()
                                .filter(d -> d.getDoc().getDocument().getReplyRestBCode() != null
                                        && StringUtils.equals(d.getReplyId(), pos.getExcisesRestsReplyId()))
                                .peek(d -> excisesRestsDocuments.add(d.getDocId()))
                                .map(d -> d.getDoc().getDocument().getReplyRestBCode())
                                .filter((ReplyRestBCode replyRestBCode)
                                        -> StringUtils.equals(replyRestBCode.getInform2RegId(), pos.getInformF2RegId()))
                                .findFirst()
                                .ifPresent((ReplyRestBCode replyRestBCode) -> {
                                    List<AMCforDocType> markInfo = replyRestBCode.getMarkInfo();
                                    // An empty mark list still completes the position, and an
                                    // empty excise list is saved for it.
                                    List<String> excises = Collections.emptyList();
                                    
                                    if (!markInfo.isEmpty()) {
                                        excises = markInfo.stream()
                                                .flatMap(b -> b.getAmc().stream())
                                                .collect(Collectors.toList());
                                    }
                                    
                                    // The marks are saved under the position's AlcCode and form-2
                                    // registration id before the position itself is updated.
                                    restsDAO.saveExcises(pos.getAlcCode(),
                                            pos.getInformF2RegId(),
                                            excises);
                                    
                                    restsDAO.updatePosition(pos
                                            .setRestExciseBarcodes(excises)
                                            .setExcisesRestsComplete(true)
                                            .setExcisesRestsError(null)
                                            .setExcisesRestsReplyId(null));
                                });
                    }
                });

    }
    
    /**
     * Groups the waybill acts that pass the filter by the given key, keeping list order within
     * each group.
     */
    private Map<String, List<EgaisWayBillAct>> groupWaybillActs(
            Predicate<EgaisWayBillAct> filter,
            Function<EgaisWayBillAct, String> groupingBy) {
        return waybillActs.stream()
                .filter(filter)
                .collect(Collectors.groupingBy(groupingBy));
    }
    
    /**
     * Applies the same grouping to the tickets built in prepareRestsActs, so it must not run
     * before that field is set.
     */
    private Map<String, List<EgaisTicket>> groupTickets(
            Predicate<EgaisTicket> filter,
            Function<EgaisTicket, String> groupingBy) {
        return tickets.stream()
                .filter(filter)
                .collect(Collectors.groupingBy(groupingBy));
    }
}
