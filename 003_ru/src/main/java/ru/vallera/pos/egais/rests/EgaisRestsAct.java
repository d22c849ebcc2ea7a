/*
 * Models an EGAIS rests act: header fields, positions keyed by string, reply tickets and an
 * optional waybill act, with lifecycle state derived from them rather than stored. A non-empty
 * replyId alone marks the act as sent. Archive state depends on the act type, the force flag, the
 * tickets and the waybill act, and it in turn drives the failure, expiry, hub-send and
 * excise-processing checks. Display helpers build localized titles, status text and sync icons.
 * getUniqueId hashes identifying fields with MD5 and falls back to the plain id.
 */
package ru.vallera.pos.egais.rests;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.Conclusion;
import ru.vallera.pos.egais.DocId;
import ru.vallera.pos.egais.EgaisTicket;
import ru.vallera.pos.egais.EgaisWayBillAct;
import ru.vallera.pos.egais.documents.WbChangeOwnershipType;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class EgaisRestsAct implements ExpirableDocument, HubSendingDocument {

	// The %s is filled by getPostWayBillURL with "_v2" or "_v3".
	private static final String urlWaybillFromMe = "/opt/in/WayBill%s";
	private Long id;
	// Defaults to 2; any other value, not just 3, selects the _v3 URL.
	private int version = 2;
	private String number;
	private LocalDateTime date;
	private String reason;
	private String note;
	private EgaisActType actType;
	private String replyId;
	private boolean forceInArchive;
	// Created lazily by getPositions; setWayBillAct matches its keys against the waybill act's
	// position keys.
	private Map<String, EgaisRestsActPosition> positions;

	// Returned live by getTickets and getNestedDocuments, so tickets that callers add immediately
	// change archive, failure and status results.
	private final Set<EgaisTicket> tickets = new HashSet<>();

	private String formBRegId;
	private DocId formBUrl;

	private EgaisWayBillAct wayBillAct;

	private EgaisProducer consignee;

	private boolean returnCompleted;

	private String writeOffRegId;

	private boolean excisesProcessed;

	private boolean hubSent;

	private boolean erpSent;

	private ExcisesRestRequestStatus excisesRestRequestStatus;

	private WbChangeOwnershipType changeOwnerShip;

	public String getNumber() {
		// Truncated to 50 characters only on read; the stored value and toString keep the full
		// text, and null stays null.
		return StringUtils.left(number, 50);
	}

	public EgaisRestsAct setNumber(String number) {
		this.number = number;
		return this;
	}

	public LocalDateTime getDate() {
		return date;
	}

	@Override
	public LocalDate getDocumentDate() {
		// Requires date to be set, otherwise this throws NullPointerException.
		return date.toLocalDate();
	}

	public EgaisRestsAct setDate(LocalDateTime date) {
		this.date = date;
		return this;
	}

	public String getReason() {
		return StringUtils.left(reason, 50);
	}

	public EgaisRestsAct setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public String getNote() {
		return StringUtils.left(note, 500);
	}

	public EgaisRestsAct setNote(String note) {
		this.note = note;
		return this;
	}

	public EgaisActType getActType() {
		return actType;
	}

	public EgaisRestsAct setActType(EgaisActType actType) {
		this.actType = actType;
		return this;
	}

	public String getReplyId() {
		return replyId;
	}

	public EgaisRestsAct setReplyId(String replyId) {
		this.replyId = replyId;
		return this;
	}

	public Map<String, EgaisRestsActPosition> getPositions() {
		if (positions == null) {
			// Lazy creation lets callers add positions through the returned map without any
			// setter.
			positions = new HashMap<>();
		}
		return positions;
	}

	public String getTitle(boolean withFormBId) {
		return VikiLang.getString("Egais.Rests.ActDescription", getActTypeDescription(),
				getNumber()
						+ ((withFormBId && StringUtils.isNotBlank(formBRegId)) ? "\u00A0(" + formBRegId + ")" : ""),
						getDate().format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
	}

	public String getHeader() {
		return VikiLang.getString("Egais.Rests.ActHeader", getActType().getHeader(), getNumber());
	}

	public String getHeaderTitle() {
		return "Редактирование " + getHeader();
	}

	private String getActTypeDescription() {
		return getActType().getDescription();
	}

	public boolean hasFailedResult() {
		// Non-invoice acts fail only once sent, either by expiring while still in process or by
		// having a rejected ticket. Invoice acts fail on a rejected waybill conclusion or any
		// difference positions, or, without a waybill act, on a rejected ticket. actType must be
		// set.
		if (!actType.isInvoice()) {
			return !isNotProcessed() && (isInProcessExpired() && isInProcess() || getTickets().stream().anyMatch(
					EgaisTicket::isRejected));
		} else if (hasWayBillAct()) {
			return getWayBillAct().getConclusion() == Conclusion.REJECTED || (getWayBillAct().getPositions().size() > 0);
		} else {
			return getTickets().stream().anyMatch(EgaisTicket::isRejected);
		}
	}

	public boolean hasTickets() {
		return !tickets.isEmpty();
	}

	private boolean hasRejectTickets() {
		return tickets.stream().anyMatch(EgaisTicket::isRejected);
	}

	public boolean isNotProcessed() {
		// Only replyId decides this; tickets and the waybill act play no part.
		return !isSent();
	}

	public boolean isInProcess() {
		return !isInArchive() && !isNotProcessed();
	}

	@Override
	public boolean isInArchive() {
		// A forced archive overrides every type-specific rule below.
		if (isForceInArchive()) {
			return true;
		}
		if (this.actType != null && actType.isInvoice()) {
			// Reduces to: archived once a waybill act has arrived, or, without one, once any
			// ticket is rejected.
			return hasWayBillAct() || (!hasWayBillAct() && hasRejectTickets());
		} else if (this.actType != null && actType.isFixBarcodes()) {
			// Barcode-fix acts archive on a rejected ticket or on any ticket that carries a
			// non-blank identity.
			return hasRejectTickets() || tickets.stream().anyMatch(t -> StringUtils.isNoneBlank(t.getIdentity()));
		} else {
			// Every other type, including a null actType, archives as soon as any ticket exists.
			return hasTickets();
		}
	}

	public boolean hasWayBillAct() {
		return wayBillAct != null;
	}

	public boolean hasWayBillActWithDifferences() {
		// Needs the act to have been sent and a waybill act with at least one difference position.
		return isSent() && wayBillAct != null && !wayBillAct.getPositions().isEmpty();
	}

	public boolean needToSendConfirmTicket() {
		// Stays true until setReturnCompleted(true) is called.
		return hasWayBillActWithDifferences() && !returnCompleted;
	}

	public boolean isSent() {
		return StringUtils.isNotEmpty(replyId);
	}

	@Override
	public Set<? extends ExpirableDocument> getNestedDocuments() {
		return tickets;
	}

	public Set<EgaisTicket> getTickets() {
		return tickets;
	}

	public String getTicketsInfo() {
		// Invoice acts show the waybill note or the ticket comments; for other types the expiry
		// message takes priority over archive text.
		if (actType.isInvoice()) {
			return hasWayBillAct() ? getWayBillActNote() : getTicketsComments();
		} else if (isInProcess() && isInProcessExpired()) {
			return VikiLang.getString("Egais.Rests.Status.DocumentExpired");
		} else if (isInArchive()) {
			// For non-invoice acts, being archived without tickets is only possible through
			// forceInArchive, hence that message.
			return hasTickets() ? getTicketsComments() : VikiLang.getString("Egais.Rests.Status.ForceInArchive");
		} else {
			return "";
		}
	}

	private String getWayBillActNote() {
		// With no difference positions, uses the act's note, or the conclusion's notes when the
		// note is blank; otherwise returns a fixed rejection text.
		return wayBillAct.getPositions().isEmpty() ? StringUtils.defaultIfBlank(wayBillAct.getNote(),
				wayBillAct.getConclusion().getNotes()) : "Полученный акт разногласий отклонен";
	}

	private String getTicketsComments() {
		// Ordered by ticket date with duplicates dropped, so a repeated comment appears once, at
		// its earliest position.
		return getTickets().stream().sorted(Comparator.comparing(EgaisTicket::getDate)).map(EgaisTicket::getComments)
				.distinct().collect(Collectors.joining("\n"));
	}

	public Long getId() {
		return id;
	}

	public EgaisRestsAct setId(Long id) {
		this.id = id;
		return this;
	}

	public String getStringId() {
		// Yields the text "null" when id is unset.
		return String.valueOf(id);
	}

	public String getSource() {
		return StringUtils.trimToNull(actType.getSource());
	}

	public String getDest() {
		return StringUtils.trimToNull(actType.getDest());
	}

	public Double getLastIdentity() {
		// Largest position identity, or 0 when there are no positions.
		return getPositions().values().stream().map(EgaisRestsActPosition::getIdentityAsDouble).max(Double::compareTo)
				.orElse(0D);
	}

	public boolean isUsePaginator() {
		return true;
	}

	public String getDeleteActionText() {
		return actType.isInventory() ? VikiLang.getString("Egais.Rests.Inventory.DeleteAction") : VikiLang.getString(
				"Egais.Rests.DeleteAction");
	}

	public String getEmptyHint() {
		return actType.isInventory() ? VikiLang.getString("Egais.Rests.Inventory.Hint") : VikiLang.getString(
				"Egais.Rests.Act.Hint");
	}

	@Override
	public String toString() {
		return "EgaisRestsAct{" +
				"id=" + id +
				", number='" + number + '\'' +
				", date=" + date +
				", actType=" + actType +
				", replyId='" + replyId + '\'' +
				", forceInArchive='" + forceInArchive + '\'' +
				", returnCompleted='" + returnCompleted + '\'' +
				'}';
	}

	boolean isForceInArchive() {
		return forceInArchive;
	}

	public EgaisRestsAct setForceInArchive(boolean forceInArchive) {
		this.forceInArchive = forceInArchive;
		return this;
	}

	public boolean isInProcessExpired() {
		// Example: dated D 10:00 and sent, with now at D+1 10:01, the date is before now minus one
		// day, so the act counts as expired.
		return !isNotProcessed() && getDate().isBefore(Now.localDateTime().minusDays(1));
	}

	public EgaisProducer getConsignee() {
		return consignee;
	}

	public void setConsignee(EgaisProducer consignee) {
		this.consignee = consignee;
	}

	public String getConsigneeName() {
		// Null when no consignee is set; otherwise the readable name followed by the reg id in
		// parentheses.
		return consignee != null ? EgaisProducer.getReadableName(consignee.getFullName()) + "\u00A0("
				+ consignee.getClientRegId() + ")" : null;
	}

	public EgaisWayBillAct getWayBillAct() {
		return wayBillAct;
	}

	public void setWayBillAct(EgaisWayBillAct wayBillAct) {
		this.wayBillAct = wayBillAct;
		// Also copies each matching waybill position's real quantity into this act's position as
		// its rest quantity; keys missing from this act are skipped. Passing null throws after the
		// field is assigned.
		this.wayBillAct.getPositions().forEach((key, value) -> {
			if (getPositions().containsKey(key)) {
				getPositions().get(key).setRestQuantity(value.getRealQuantity());
			}
		});
	}

	public String getFormBRegId() {
		return formBRegId;
	}

	public void setFormBRegId(String formBRegId) {
		this.formBRegId = formBRegId;
	}

	boolean isReturnCompleted() {
		return returnCompleted;
	}

	public EgaisRestsAct setReturnCompleted(boolean returnCompleted) {
		this.returnCompleted = returnCompleted;
		return this;
	}

	public DocId getFormBUrl() {
		return formBUrl;
	}

	public void setFormBUrl(DocId formBUrl) {
		this.formBUrl = formBUrl;
	}

	public int getVersion() {
		return version;
	}

	public EgaisRestsAct setVersion(int version) {
		this.version = version;
		return this;
	}

	public String getPostWayBillURL() {
		return String.format(urlWaybillFromMe, version == 2 ? "_v2" : "_v3");
	}

	public String getRegId() {
		// Tickets live in a HashSet, so if several carry different waybill reg ids, which one is
		// returned is not defined.
		return getTickets().stream().filter(t -> StringUtils.isNotBlank(t.getWbRegId())).map(EgaisTicket::getWbRegId)
				.findAny().orElse(null);
	}

	public EgaisRestsAct setWriteOffRegId(String writeOffRegId) {
		this.writeOffRegId = writeOffRegId;
		return this;
	}

	public String getWriteOffRegId() {
		// A blank value is returned as null.
		return StringUtils.trimToNull(writeOffRegId);
	}

	public boolean isChargeOn() {
		return actType == EgaisActType.CHARGE_ON_SALEROOM || actType == EgaisActType.CHARGE_ON_WAREHOUSE || actType == EgaisActType.FIX_BARCODE;
	}

	public String getNextIdentity(double identity) {
		// Returns the midpoint between identity and the next larger existing identity, otherwise
		// identity + 1. Example: existing 1.0 and 2.0; identity 1.0 gives "1.5", identity 2.0
		// gives "3.0".
		double next = getPositions().values().stream().map(EgaisRestsActPosition::getIdentityAsDouble)
				.filter(i -> i > identity).min(Double::compare).map(n -> identity + (n - identity) / 2).orElse(identity + 1);
		return String.valueOf(next);
	}

	public EgaisRestsAct setExcisesProcessed(boolean excisesProcessed) {
		this.excisesProcessed = excisesProcessed;
		return this;
	}

	public boolean isExcisesProcessed() {
		return excisesProcessed;
	}

	public boolean needProcessExcises() {
		// Excises are processed only for archived acts that have no rejected ticket, no waybill
		// differences, and have not been processed before.
		return isInArchive() && !excisesProcessed && !hasRejectTickets() && !hasWayBillActWithDifferences();
	}

	@Override
	public boolean isHubSent() {
		return hubSent;
	}

	@Override
	public EgaisRestsAct setHubSent(boolean hubSent) {
		this.hubSent = hubSent;
		return this;
	}

	@Override
	public boolean needHubSend() {
		// Requires actType to be set; rejected acts are never sent to the hub.
		return isInArchive() && actType.isNeedHubSend() && !hubSent && !hasRejectTickets();
	}

	public boolean isErpSent() {
		return erpSent;
	}

	@Override
	public EgaisRestsAct setErpSent(boolean erpSent) {
		this.erpSent = erpSent;
		return this;
	}

	@Override
	public boolean isEmpty() {
		return getPositions().isEmpty();
	}

	private boolean isSyncComplete() {
		return excisesRestRequestStatus == ExcisesRestRequestStatus.COMPLETED;
	}

	private boolean isSyncError() {
		return excisesRestRequestStatus == ExcisesRestRequestStatus.ERROR;
	}

	private boolean isSyncProgress() {
		return excisesRestRequestStatus == ExcisesRestRequestStatus.REQUESTED;
	}

	public String getIcon() {
		// Checked in the order error, requested, completed; a null status gives no icon.
		if (isSyncError()) {
			return String.valueOf(Character.toChars(0xF015A));
		}
		if (isSyncProgress()) {
			return String.valueOf(Character.toChars(0xF0FE4));
		}
		if (isSyncComplete()) {
			return String.valueOf(Character.toChars(0xF0134));
		}
		return null;
	}

	public boolean isSyncEnabled() {
		// Sync is allowed only with positions and when no request is pending, meaning the status
		// is null, COMPLETED or ERROR.
		return !getPositions().isEmpty() && (excisesRestRequestStatus == null
				|| excisesRestRequestStatus == ExcisesRestRequestStatus.COMPLETED
				|| excisesRestRequestStatus == ExcisesRestRequestStatus.ERROR);
	}

	public ExcisesRestRequestStatus getExcisesRestRequestStatus() {
		return excisesRestRequestStatus;
	}

	public EgaisRestsAct setChangeOwnerShip(WbChangeOwnershipType changeOwnerShip) {
		this.changeOwnerShip = changeOwnerShip;
		return this;
	}

	public EgaisRestsAct setExcisesRestRequestStatus(ExcisesRestRequestStatus excisesRestRequestStatus) {
		this.excisesRestRequestStatus = excisesRestRequestStatus;
		return this;
	}

	@Override
	public String getUniqueId() {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			// A null id is formatted as "null" by %d; date and actType must be set.
			String stringToEncrypt = String.format("%d_%s_%s_%s", id, number,
					date.format(Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter()), actType.getType());
			messageDigest.update(stringToEncrypt.getBytes());
			return BytesUtils.toString(messageDigest.digest(), null, null, null);
		} catch (NoSuchAlgorithmException e) {
			// Falls back to the plain id string when the MD5 algorithm is unavailable.
			return getStringId();
		}
	}
}
