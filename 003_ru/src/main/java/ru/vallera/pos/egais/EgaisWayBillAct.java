/*
 * Holds the store's answer to a waybill: conclusion, note, positions keyed by the same identities
 * as the waybill, and the reply ids that link incoming tickets to it. replyId ties ordinary
 * tickets to the act, and a non-null repealReplyId marks a requested repeal. The version picks
 * which post path is used, and the date drives the one-day expiry check.
 */
package ru.vallera.pos.egais;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class EgaisWayBillAct {

    private static final String OPT_IN = "/opt/in/";
    /**
     * The v2 and v3 post paths, chosen by getPostURL.
     */
    private static final String postURLV2 = OPT_IN + "WayBillAct_v2";
    private static final String postURLV3 = OPT_IN + "WayBillAct_v3";

    private Long id;
    private final int version;
    private String ownerRegId;
    private String wayBillNumber;
    private String wayBillRegId;
    private String number;
    private LocalDateTime date;
    private Conclusion conclusion;
    private String note;
    /**
     * Tickets whose transport id equals this value are treated as answers to the act.
     */
    private String replyId;
    /**
     * A non-null value means a repeal of the waybill has been requested.
     */
    private String repealReplyId;
    /**
     * Identities here must also exist in the waybill's positions, because the waybill copies
     * values into them by key.
     */
    private Map<String, EgaisWayBillActPosition> positions = new HashMap<>();
    private DocId url;
    /**
     * When true, the waybill leaves the in-process state and counts as archived.
     */
    private boolean forceInArchive;
    private boolean excisesProcessed;
    /**
     * "QueryResendDoc" and "QueryNATTN" mark request acts rather than a real answer.
     */
    private String actType;
    private boolean hubSent;

    public EgaisWayBillAct(int version, DocId url) {
        this.version = version;
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public Conclusion getConclusion() {
        return conclusion;
    }

    public void setConclusion(Conclusion conclusion) {
        this.conclusion = conclusion;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Map<String, EgaisWayBillActPosition> getPositions() {
        return positions;
    }

    public String getWayBillNumber() {
        return wayBillNumber;
    }

    void setWayBillNumber(String wayBillNumber) {
        this.wayBillNumber = wayBillNumber;
    }

    public String getWayBillRegId() {
        return wayBillRegId;
    }

    void setWayBillRegId(String wayBillRegId) {
        this.wayBillRegId = wayBillRegId;
    }

    String getOwnerRegId() {
        return ownerRegId;
    }

    void setOwnerRegId(String ownerRegId) {
        this.ownerRegId = ownerRegId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setForceInArchive(boolean forceInArchive) {
        this.forceInArchive = forceInArchive;
    }

    public boolean isForceInArchive() {
        return forceInArchive;
    }

    @Override
    public String toString() {
        // Positions, url, actType and hubSent are not included.
        return "EgaisWayBillAct{" +
                "id=" + id +
                ", version='" + version + '\'' +
                ", ownerRegId='" + ownerRegId + '\'' +
                ", wayBillNumber='" + wayBillNumber + '\'' +
                ", wayBillRegId='" + wayBillRegId + '\'' +
                ", number='" + number + '\'' +
                ", date=" + date +
                ", conclusion=" + conclusion +
                ", note='" + note + '\'' +
                ", replyId='" + replyId + '\'' +
                ", repealReplyId='" + repealReplyId + '\'' +
                ", forceInArchive=" + forceInArchive +
                ", excisesProcessed=" + excisesProcessed +
                '}';
    }

    public String getDateString() {
        // date must be set.
        return Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(date);
    }

    public boolean isExpiredInProcess() {
        // Only strictly older than one day before Now.localDateTime() counts, so an act exactly 24
        // hours old is not expired yet.
        return getDate().isBefore(Now.localDateTime().minusDays(1));
    }

    public DocId getUrl() {
        return url;
    }

    public EgaisWayBillAct setUrl(DocId url) {
        this.url = url;
        return this;
    }

    public int getVersion() {
        return version;
    }

    String getPostURL() {
        // Version 2 gets the v2 path, and any other value gets v3.
        return this.version == 2 ? postURLV2 : postURLV3;
    }

    public boolean isExcisesProcessed() {
        return excisesProcessed;
    }

    public EgaisWayBillAct setExcisesProcessed(boolean excisesProcessed) {
        this.excisesProcessed = excisesProcessed;
        return this;
    }

    public boolean isHubSent() {
        return hubSent;
    }

    public EgaisWayBillAct setHubSent(boolean hubSent) {
        this.hubSent = hubSent;
        return this;
    }

    public String getRepealReplyId() {
        return repealReplyId;
    }

    public EgaisWayBillAct setRepealReplyId(String repealReplyId) {
        this.repealReplyId = repealReplyId;
        return this;
    }

    public String getActType() {
        return actType;
    }

    public EgaisWayBillAct setActType(String actType) {
        this.actType = actType;
        return this;
    }
}
