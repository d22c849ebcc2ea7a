/*
 * Describes one ticket received for an EGAIS document: the URL comes in at construction, and the
 * doc type, conclusion, date, ids and comments are set afterwards through setters. Two static
 * lists classify doc types; a type such as waybillact appears in both, so it counts as a waybill
 * ticket and not as a rest-act ticket. Tickets are equal only by URL.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

public class EgaisTicket implements Serializable, Document {

    private static final List<String> WAYBILL_TICKET_TYPES = Arrays.asList("waybill", "waybill_v2", "waybill_v3", "waybillact", "waybillact_v2", "waybillact_v3", "confirm", "requestrepealwb", "confirmrepealwb", "queryresenddoc", "querynattn");

    /**
     * Anything not listed here, including a doc type never seen before, is treated as a rest-act
     * ticket: "ActWriteOff" gives true, while "WayBillAct_v2" lowercases to a listed entry and
     * gives false.
     */
    private static final List<String> NOT_REST_ACT_TICKET_TYPES = Arrays.asList("waybillact", "waybillact_v2", "waybillact_v3", "confirm");

    private static final long serialVersionUID = 1L;
    private String identity;
    private LocalDateTime date;
    private String transportId;
    private String wbRegId;
    private Conclusion conclusion;
    private String comments;

    private String docType;
    private DocId url;
    private boolean isConfirmTicket;
    private String operationName;

    public EgaisTicket(DocId url) {
        this.url = url;
    }

    /**
     * docType must be set first, because the static check calls toLowerCase on it and throws
     * NullPointerException on null.
     */
    boolean isWayBillTicket() {
        return isWaybillTicket(docType);
    }

    public String getIdentity() {
		return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public LocalDateTime getDate() {
        return date;
    }

    @Override
    public LocalDate getDocumentDate() {
        // Requires setDate to have been called; a null date throws here.
        return date.toLocalDate();
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    String getTransportId() {
        return transportId;
    }

    void setTransportId(String transportId) {
        this.transportId = transportId;
    }

    public String getWbRegId() {
        return wbRegId;
    }

    void setWbRegId(String wbRegId) {
        this.wbRegId = wbRegId;
    }

    public Conclusion getConclusion() {
        return conclusion;
    }

    /**
     * With no conclusion set, both this and isAcceped return false.
     */
    public boolean isRejected() {
    	return conclusion == Conclusion.REJECTED;
    }

    public boolean isAcceped() {
    	return conclusion == Conclusion.ACCEPTED;
    }

    public void setConclusion(Conclusion conclusion) {
        this.conclusion = conclusion;
    }

    public String getComments() {
        return comments;
    }

    void setComments(String comments) {
        this.comments = comments;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    @Override
    public DocId getUrl() {
        return url;
    }

    public boolean isConfirmTicket() {
        return isConfirmTicket;
    }

    void setConfirmTicket(boolean confirmTicket) {
        isConfirmTicket = confirmTicket;
    }

    /**
     * Only the URL counts, so two tickets for the same URL are equal whatever their other fields
     * hold, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EgaisTicket that = (EgaisTicket) o;

        return url.equals(that.url);

    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    /**
     * Matching ignores case, since the input is lowercased before it is compared with the
     * all-lowercase list.
     */
    static boolean isWaybillTicket(String docType) {
    	return WAYBILL_TICKET_TYPES.contains(docType.toLowerCase());
    }

    static boolean isRestActsTicket(String docType) {
    	return !NOT_REST_ACT_TICKET_TYPES.contains(docType.toLowerCase());
    }

    @Override
    public String toString()
    {
      return "EgaisTicket{" +
        "transportId='" + transportId + '\'' +
        ", wbRegId='" + wbRegId + '\'' +
        ", docType='" + docType + '\'' +
        ", url=" + url +
        '}';
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
      return operationName;
    }
}
