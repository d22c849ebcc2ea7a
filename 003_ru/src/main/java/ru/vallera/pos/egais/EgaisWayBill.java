/*
 * Models one incoming waybill: its positions keyed by identity, an optional act that records the
 * store's answer, and the set of tickets that come back for the act and for any repeal request.
 * Every status question (isNotProcessed, isInProcess, isInArchive, hasFailedResult) is derived
 * from the broken reason, the act, the tickets, the repeal reply id and the NATTN reply.
 * getActions, getDescription and getWayBillTicketsComment turn those states into choices and text
 * for the screen. Positions must be filled before setWayBillAct, because it copies act quantities
 * and barcodes into them. setHubSent and setExcisesProcessed also copy their flag into the current
 * act.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;

public class EgaisWayBill implements Serializable, Document, ExpirableDocument, HubSendingDocument {

    private static final String OPT_IN = "/opt/in/";

    private static final String REPEAL_URL = OPT_IN + "RequestRepealWB";

    /**
     * The match is lazy and runs from "http" to the first "opt/out/", so toString keeps only the
     * tail: a URL whose path contains opt/out/WayBill_v3/5 is shown as WayBill_v3/5.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("http.+?opt/out/");

    private static final long serialVersionUID = 1L;

    private final int version;

    private final FullEgaisHead fullEgaisHead;

    /**
     * isWaybill looks for "WayBill" in this URL, ignoring case.
     */
    private final DocId url;

    private String number;

    private LocalDateTime date;

    /**
     * A non-null value makes the document mapped, serves as its unique id and is one of the keys
     * repealRejected matches tickets by.
     */
    private String wbRegId;

    private EgaisWayBillAct wayBillAct;

    /**
     * When set, it overrides every other state: isNotProcessed is true, isInProcess and
     * isInArchive are false, DELETE is the only action, and the comment text is this reason.
     */
    private String brokenReason;

    private boolean excisesProcessed;

    /**
     * A stored reply ends the in-process state and counts toward the archive state.
     */
    private EgaisReplyNATTN replyNATTN;

    private boolean hubSent;

    private boolean erpSent;

    private EgaisProducer shipper;

    private EgaisProducer consignee;

    /**
     * A HashSet has no order, so each ticket stream below sorts its result by document type.
     */
    private final Set<EgaisTicket> wayBillTickets = new HashSet<>();

    /**
     * Keys are ordered by sortByIdentity, so numeric identities come out in numeric order rather
     * than plain string order.
     */
    private final Map<String, EgaisWayBillPosition> positions = new TreeMap<>(this::sortByIdentity);

    private final Set<DocId> linkedUrls = new HashSet<>();

    public EgaisWayBill(int version, DocId url, FullEgaisHead fullEgaisHead) {
        this.version = version;
        this.url = url;
        this.fullEgaisHead = fullEgaisHead;
    }

    /**
     * Shorter strings sort first and equal lengths fall back to string order, so "9", "10", "11"
     * stay in that order, where plain compareTo would give "10", "11", "9". It returns 0 only for
     * equal strings, so distinct identities never overwrite each other in the map.
     */
    private int sortByIdentity(String identity1, String identity2) {
        int lengthCompared = Integer.compare(identity1.length(), identity2.length());
        return lengthCompared != 0 ? lengthCompared : identity1.compareTo(identity2);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public LocalDate getDocumentDate() {
        // date must have been set through setDate first.
        return date.toLocalDate();
    }

    @Override
    public boolean isMapped() {
        return wbRegId != null;
    }

    public LocalDateTime getDate() {
        return date;
    }

    /**
     * Failed means broken, any rejected ticket, or an act that has stayed in process for more than
     * a day.
     */
    public boolean hasFailedResult() {
        return brokenReason != null || hasRejectedTicket() || isInProcessExpired();
    }

    /**
     * Text is given only once a repeal has been requested, otherwise null. It reads in progress
     * while isInProcess holds, not done if any ticket was rejected, and done in every other case.
     */
    public String getDescription() {
        return wayBillAct != null && wayBillAct.getRepealReplyId() != null
                ? isInProcess()
                ? "Выполняется распроведение"
                : hasRejectedTicket()
                ? "Распроведение не выполнено"
                : "Распроведена"
                : null;
    }

    /**
     * The result follows a decision tree. If broken, only DELETE. With no tickets and no act, it
     * gives DECLINE, then CHANGE_DIFFERENCES if any position has differences or SET_DIFFERENCES if
     * none does, then ACCEPT or SEND depending on the scan setting. With an act but no tickets, it
     * gives ROLLBACK only when the act has expired in process. With tickets in the archive state,
     * it gives ROLLBACK for a rejection with no confirmation, WRITEOFF when nothing was rejected,
     * and always DELETE. With tickets outside the archive state, the list is empty.
     */
    public List<EgaisDocumentActionType> getActions() {
        if (brokenReason != null) {
            return Collections.singletonList(EgaisDocumentActionType.DELETE);
        }

        List<EgaisDocumentActionType> result = new ArrayList<>();
        if (!hasTickets()) {
            if (!hasAct()) {
                result.add(EgaisDocumentActionType.DECLINE);
                if (hasChangedPositions()) {
                    result.add(EgaisDocumentActionType.CHANGE_DIFFERENCES);
                } else {
                    result.add(EgaisDocumentActionType.SET_DIFFERENCES);
                }
                // The setting is read on every call, so a change takes effect the next time the
                // actions are built.
                if (SettingsManager.getSettings(EgaisSettings.class).isScanBarcodesOnAccept()) {
                    result.add(EgaisDocumentActionType.ACCEPT);
                } else {
                    result.add(EgaisDocumentActionType.SEND);
                }
            } else if (isInProcessExpired()) {
                result.add(EgaisDocumentActionType.ROLLBACK);
            }
        } else if (isInArchive()) {
            if (hasRejectedTicket() && !hasConfirmTicket()) {
                result.add(EgaisDocumentActionType.ROLLBACK);
            }
            if (!hasRejectedTicket() && !hasRejectedAct()) {
                result.add(EgaisDocumentActionType.WRITEOFF);
            }
            result.add(EgaisDocumentActionType.DELETE);
        }
        return result;
    }

    public EgaisWayBill setDate(LocalDateTime date) {
        this.date = date;
        return this;
    }

    public Map<String, EgaisWayBillPosition> getPositions() {
        return positions;
    }

    public String getWBRegId() {
        return wbRegId;
    }

    public EgaisWayBill setWBRegId(String wbRegId) {
        this.wbRegId = wbRegId;
        return this;
    }

    public EgaisWayBillAct getWayBillAct() {
        return wayBillAct;
    }

    /**
     * Each act position's real quantity, barcode and scanned excise barcodes are written into the
     * waybill position with the same identity. Every act identity must already be a key in
     * positions. Passing null drops the act but leaves the values already copied into the
     * positions.
     */
    public EgaisWayBill setWayBillAct(EgaisWayBillAct wayBillAct) {
        this.wayBillAct = wayBillAct;

        if (this.wayBillAct != null) {
            for (EgaisWayBillActPosition pos : wayBillAct.getPositions().values()) {
                EgaisWayBillPosition position = positions.get(pos.getIdentity());
                position.setRealQuantity(pos.getRealQuantity());
                position.setBarcode(pos.getBarcode());
                position.setScannedExciseBarcodes(pos.getExciseBarcodes());
            }
        }
        return this;
    }

    @Override
    public Set<? extends ExpirableDocument> getNestedDocuments() {
        return wayBillTickets;
    }

    public Set<EgaisTicket> getTickets() {
        return wayBillTickets;
    }

    public boolean hasTickets() {
        return !wayBillTickets.isEmpty();
    }

    public boolean hasReplayNATTN() {
        return replyNATTN != null;
    }

    @Override
    public DocId getUrl() {
        return url;
    }

    public boolean hasAct() {
        return wayBillAct != null;
    }

    public boolean hasConfirmTicket() {
        return wayBillTickets.stream().anyMatch(EgaisTicket::isConfirmTicket);
    }

    public boolean hasRejectedTicket() {
        return wayBillTickets.stream().anyMatch(EgaisTicket::isRejected);
    }

    /**
     * A ticket is kept if it is a ConfirmRepealWB or its transport id equals the repeal reply id.
     * StringUtils.equals treats two nulls as equal, so with no act or no repeal id, tickets whose
     * transport id is null also pass.
     */
    public Stream<EgaisTicket> getRepealTickets(Predicate<EgaisTicket> filter) {
        return wayBillTickets.stream()
                .filter(filter)
                .filter(t -> StringUtils.equals(t.getDocType(), "ConfirmRepealWB")
                        || StringUtils.equals(wayBillAct != null ? wayBillAct.getRepealReplyId() : null, t.getTransportId()))
                .sorted(Comparator.comparing(EgaisTicket::getDocType));
    }

    /**
     * Keeps the answers to the act itself: its transport id matches the act's reply id, and resend
     * requests and repeal confirmations are left out because getResendTickets and getRepealTickets
     * show those.
     */
    public Stream<EgaisTicket> getActTickets(Predicate<EgaisTicket> filter) {
        return wayBillTickets.stream()
                .filter(filter)
                .filter(t -> !StringUtils.equals(t.getDocType(), "QueryResendDoc")
                        && !StringUtils.equals(t.getDocType(), "ConfirmRepealWB")
                        && StringUtils.equals(wayBillAct != null ? wayBillAct.getReplyId() : null, t.getTransportId()))
                .sorted(Comparator.comparing(EgaisTicket::getDocType));
    }

    /**
     * Resend-request tickets tied to the act's reply id. With no act, a null transport id matches,
     * as in getRepealTickets.
     */
    public Stream<EgaisTicket> getResendTickets(Predicate<EgaisTicket> filter) {
        return wayBillTickets.stream()
                .filter(filter)
                .filter(t -> StringUtils.equals(t.getDocType(), "QueryResendDoc")
                        && StringUtils.equals(wayBillAct != null ? wayBillAct.getReplyId() : null, t.getTransportId()))
                .sorted(Comparator.comparing(EgaisTicket::getDocType));
    }

    public void setPositionInformBregId(String identity, String informBRegId) {
        // identity must already be a key in positions.
        positions.get(identity).setInformBRegId(informBRegId);
    }

    public boolean hasChangedPositions() {
        return positions.values().stream().anyMatch(EgaisWayBillPosition::hasDifferences);
    }

    public boolean hasActPositions() {
        // At least one act position must carry a real quantity. An act that only has position keys
        // does not count.
        return hasAct() && wayBillAct.getPositions().values().stream()
                .anyMatch(pos -> pos.getRealQuantity() != null);
    }

    public boolean hasRejectedAct() {
        return hasAct() && wayBillAct.getConclusion() == Conclusion.REJECTED;
    }

    /**
     * With no repeal requested, it returns true. Otherwise it needs an accepted ticket of type
     * WAYBILL whose transport id is the repeal reply id or whose operation is UnConfirm.
     */
    public boolean repealConfirmed() {
        if (wayBillAct == null || wayBillAct.getRepealReplyId() == null) {
            return true;
        }
        return wayBillTickets.stream()
                .anyMatch(t -> (StringUtils.equals(wayBillAct.getRepealReplyId(), t.getTransportId())
                        || StringUtils.equalsIgnoreCase(t.getOperationName(), "UnConfirm"))
                        && t.getDocType().equals("WAYBILL")
                        && t.isAcceped()
                );
    }

    /**
     * This also returns true when no repeal was requested, so isInArchive's repeal check passes
     * for ordinary documents. Otherwise a rejected ticket must match the repeal reply id, the
     * UnConfirm operation, or this waybill's reg id.
     */
    public boolean repealRejected() {
        if (wayBillAct == null || wayBillAct.getRepealReplyId() == null) {
            return true;
        }
        return wayBillTickets.stream()
                .anyMatch(t -> (StringUtils.equals(wayBillAct.getRepealReplyId(), t.getTransportId())
                        || StringUtils.equalsIgnoreCase(t.getOperationName(), "UnConfirm") || wbRegId.equals(t.getWbRegId()))
                        && t.isRejected()
                );
    }

    public boolean isNotProcessed() {
        return brokenReason != null
                || !hasAct() && !hasTickets();
    }

    /**
     * In process needs an act, no broken reason, no forced archive and no NATTN reply. On top of
     * that, it needs one of three cases: no ticket yet; real quantities set with neither a
     * rejected nor a confirm ticket; or a repeal that is neither rejected nor confirmed.
     */
    public boolean isInProcess() {
        return brokenReason == null
                && hasAct()
                && !isForceInArchive()
                && (!hasTickets()
                || hasActPositions() && !hasRejectedTicket() && !hasConfirmTicket()
                || wayBillAct.getRepealReplyId() != null && !repealRejected() && !repealConfirmed())
                && !hasReplayNATTN();
    }

    @Override
    public boolean isInArchive() {
        // The repeal must be settled. Then any one of these is enough: a forced archive, a confirm
        // ticket, a rejected ticket, tickets with no real quantities, or a NATTN reply (&& binds
        // before ||). For example, an act with no real quantities and a single ticket is archived.
        return brokenReason == null
                && (repealRejected() || repealConfirmed())
                && (isForceInArchive()
                || hasConfirmTicket()
                || hasRejectedTicket()
                || !hasActPositions()
                && hasTickets() || hasReplayNATTN());
    }

    private boolean isForceInArchive() {
        return wayBillAct != null && wayBillAct.isForceInArchive();
    }

    public static String toStringAll(List<EgaisWayBill> all) {
        // One document per line.
        return all.stream().map(EgaisWayBill::toString).collect(Collectors.joining("\n"));
    }

    @Override
    public String toString() {
        // Each linked URL is shortened by URL_PATTERN and ended with ';'.
        StringBuilder urlInfo = new StringBuilder("TTN{").append(wbRegId).append(' ').append(fullEgaisHead).append(", urls=[");
        for (DocId doc : getAllUrls()) {
            urlInfo.append(URL_PATTERN.matcher(doc.getUrl()).replaceAll("")).append(';');
        }
        return urlInfo.append("]}").toString();
    }

    public EgaisHead getHead() {
        return getFullEgaisHead().getHead();
    }

    public FullEgaisHead getFullEgaisHead() {
        return fullEgaisHead;
    }

    public void setBrokenReason(String brokenReason) {
        this.brokenReason = brokenReason;
    }

    public String getBrokenReason() {
        return brokenReason;
    }

    @Override
    public Set<DocId> getLinkedUrls() {
        return linkedUrls;
    }

    public String getTitle() {
        // Request acts get titles built from the reg id or from the date with time. Ordinary
        // waybills use the number and the date alone.
        if (isRequestWayBill()) {
            return V.L("Acceptance.RequestWayBill.Description", getWBRegId());
        } else if (isRequestNATTN()) {
            return V.L("Acceptance.RequestNATTN.Description",
                    getDate().format(ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
        } else {
            return V.L("Acceptance.WayBill.Description", getNumber(),
                    getDate().format(ru.cynelin.utils.formatters.Pattern.DDMMYYYY_dots.formatter()));
        }
    }

    public boolean hasEmptyBarcodes() {
        // A null barcode and an empty barcode both count as empty.
        return positions.values().stream().anyMatch(pos -> StringUtils.isEmpty(pos.getBarcode()));
    }

    public boolean isInProcessExpired() {
        // Expired means still in process with an act dated more than one day before now.
        return isInProcess() && wayBillAct != null && wayBillAct.isExpiredInProcess();
    }

    public String getWayBillActDate() {
        return hasAct() ? wayBillAct.getDateString() : "";
    }

    public int getVersion() {
        return version;
    }

    public boolean canRepeal() {
        // Repeal is offered only for ordinary acts with no earlier repeal request and no rejected
        // ticket.
        return !isRequestWayBill() && !isRequestNATTN()
                && (wayBillAct == null || wayBillAct.getRepealReplyId() == null)
                && !hasRejectedTicket();
    }

    /**
     * Действия с остатками доступны для принятого документа в архиве, если распроведение не запрашивалось
     * или пришёл отрицательный ответ на запрос распроведения.
     *
     * @return Можно ли проводить остатки для документа
     */
    public boolean canRestsActions() {
        return isInArchive() && wayBillAct != null && wayBillAct.getConclusion() == Conclusion.ACCEPTED
                && (wayBillAct.getRepealReplyId() == null || getRepealTickets(EgaisTicket::isRejected).count() > 0);
    }

    /**
     * Any failure to parse, including a null identity, gives 0. For example, "00123" gives 123.
     */
    public long getIdentity() {
        try {
            return Long.parseLong(fullEgaisHead.getIdentity());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An act must be set. Both slash characters become '-', so act number "12/3" gives
     * wayBillAct_12-3_ followed by the act date and .txt.
     */
    public String getFileNameFor1C() {
        return StringUtils.replaceChars("wayBillAct_" + wayBillAct.getNumber() + "_"
                + ru.cynelin.utils.formatters.Pattern.YYMMDDHHMM.formatter().format(wayBillAct.getDate()) + ".txt",
                "/\\", "--");
    }

    /**
     * Adds up price times shipped quantity as a double.
     */
    public double getSum() {
        return positions.values().stream()
                .mapToDouble(pos -> pos.getPrice().multiply(pos.getQuantity()).doubleValue())
                .sum();
    }

    /**
     * Works in hundredths: each position's price times real quantity times 100 is cut toward zero
     * by longValue before summing. Price 12.345 with real quantity 2 gives 2469, and 0.333 × 1
     * gives 33. Every position needs a real quantity.
     */
    public long getActSum() {
        return positions.values().stream()
                .mapToLong(pos -> pos.getPrice().multiply(pos.getRealQuantity())
                        .multiply(BigDecimal.valueOf(100)).longValue())
                .sum();
    }

    /**
     * Real quantities in thousandths, each cut toward zero: 1.5 gives 1500 and 0.0005 gives 0.
     * Every position needs a real quantity.
     */
    public long getPositionsCount() {
        return positions.values().stream()
                .mapToLong(p -> p.getRealQuantity().multiply(BigDecimal.valueOf(1000)).longValue())
                .sum();
    }

    public boolean hasNonExcisePositions() {
        return positions.values().stream().anyMatch(EgaisWayBillPosition::isNonExcise);
    }

    public void setExcisesProcessed(boolean excisesProcessed) {
        // The field covers documents with no act. The act keeps its own copy, which is set here
        // too.
        this.excisesProcessed = excisesProcessed;
        if (this.wayBillAct != null) {
            this.wayBillAct.setExcisesProcessed(excisesProcessed);
        }
    }

    public boolean needProcessExcises() {
        // Excises still need processing only for an archived document that has no act or an
        // accepted act, has not been marked processed, and has no rejected ticket.
        return isInArchive()
                && (wayBillAct == null || wayBillAct.getConclusion() == Conclusion.ACCEPTED)
                && !excisesProcessed && !hasRejectedTicket();
    }

    public boolean isErpSent() {
        return erpSent;
    }

    @Override
    public EgaisWayBill setErpSent(boolean erpSent) {
        this.erpSent = erpSent;
        return this;
    }

    @Override
    public boolean isEmpty() {
        return getPositions().isEmpty();
    }

    @Override
    public boolean isHubSent() {
        return hubSent;
    }

    @Override
    public EgaisWayBill setHubSent(boolean hubSent) {
        this.hubSent = hubSent;
        if (wayBillAct != null) {
            wayBillAct.setHubSent(hubSent);
        }
        return this;
    }

    @Override
    public boolean needHubSend() {
        // Sent only once: archived waybill-type documents that have an act, have not been sent,
        // and have no rejected ticket or act.
        return isInArchive() && isWaybill() && hasAct() && !hubSent && !hasRejectedTicket() && !hasRejectedAct();
    }

    public boolean hasAlertNote() {
        // Raised only before processing, when some position has new excises.
        return isNotProcessed() && positions.values().stream().anyMatch(EgaisWayBillPosition::hasNewExcises);
    }

    public String getRepealUrl() {
        return REPEAL_URL;
    }

    public boolean isRequestWayBill() {
        return hasAct() && "QueryResendDoc".equals(getWayBillAct().getActType());
    }

    public boolean isRequestNATTN() {
        return hasAct() && "QueryNATTN".equals(getWayBillAct().getActType());
    }

    public boolean isWaybill() {
        return url != null && StringUtils.containsIgnoreCase(url.getUrl(), "WayBill");
    }

    public String getTotalAmount() {
        // Sums shipped quantities.
        BigDecimal total = BigDecimal.ZERO;
        for (EgaisWayBillPosition pos : positions.values()) {
            total = total.add(pos.getQuantity());
        }
        String measure = "";
        // The unit is " дал" when every position is a keg and " шт" when none is. A mix gets no
        // unit. An empty map also passes allMatch, so it reads as zero with " дал".
        if (positions.values().stream().allMatch(EgaisWayBillPosition::isKeg)) {
            measure = " дал";
        } else if (positions.values().stream().noneMatch(EgaisWayBillPosition::isKeg)) {
            measure = " шт";
        }
        return BigDecimalConverter.toString(total) + measure;
    }

    public String getRealTotalAmount() {
        BigDecimal total = BigDecimal.ZERO;
        for (EgaisWayBillPosition pos : positions.values()) {
            // Every position must have a real quantity.
            total = total.add(pos.getRealQuantity());
        }
        return BigDecimalConverter.toString(total);
    }

    public String getIcon() {
        // An icon string is returned only for a rejected act, otherwise null.
        return hasRejectedAct() ? String.valueOf(Character.toChars(0x0F0512)) : null;
    }

    public EgaisReplyNATTN getReplyNATTN() {
        return replyNATTN;
    }

    public void setReplyNATTN(EgaisReplyNATTN replyNATTN) {
        this.replyNATTN = replyNATTN;
    }

    @Override
    public String getUniqueId() {
        return getWBRegId();
    }

    public LocalDateTime getActDate() {
        // Without an act, the current time stands in.
        return wayBillAct != null ? wayBillAct.getDate() : LocalDateTime.now();
    }

    public EgaisProducer getShipper() {
        return shipper;
    }

    public EgaisWayBill setShipper(EgaisProducer shipper) {
        this.shipper = shipper;
        return this;
    }

    public EgaisWayBill setConsignee(EgaisProducer consignee) {
        this.consignee = consignee;
        return this;
    }

    public EgaisProducer getConsignee() {
        return consignee;
    }

    /**
     * The first match wins: broken reason, missing-excise alert, expired process, then ticket
     * comments.
     */
    public String getWayBillTicketsComment() {
        if (getBrokenReason() != null) {
            return getBrokenReason();
        } else if (hasAlertNote()) {
            return V.L("Acceptance.AlertExcisesRequired");

        } else if (isInProcessExpired()) {
            // Request acts get one generic expiry message. An expired waybill's message names its
            // reg id and the shipper's reg id, so shipper must be set.
            return (isRequestWayBill() || isRequestNATTN())
                    ? V.L("Acceptance.Status.RequestExpired")
                    : V.L(hasTickets() ? "Acceptance.Status.ShipperExpired" : "Acceptance.Status.DocumentExpired",
                    getWBRegId(), getShipper().getClientRegId());
        } else {
            // Ticket comments come in groups: rejected act tickets, then all repeal tickets, then
            // resend tickets, each group sorted by doc type. They are joined by newlines, giving
            // an empty string when there are none.
            return Stream.concat(Stream.concat(
                    getActTickets(EgaisTicket::isRejected),
                    getRepealTickets(t -> true)),
                    getResendTickets(t -> true))
                    .map(EgaisTicket::getComments)
                    .collect(Collectors.joining("\n"));
        }
    }

}
