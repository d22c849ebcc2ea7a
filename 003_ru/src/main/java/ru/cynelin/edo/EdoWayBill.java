/*
 * Holds one incoming waybill: header data, positions keyed by their number, and three flags that
 * give its processing state. Status, title, sum, errors and hub sending are derived from those
 * flags and positions rather than stored. EdoMapper fills it from invoice XML. docFlowId also
 * serves as the unique id returned for the expirable and hub-sending interfaces.
 */
package ru.cynelin.edo;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.utils.formatters.Pattern;

public class EdoWayBill implements Serializable, ExpirableDocument, HubSendingDocument {
	private static final long serialVersionUID = -3851266301767259508L;

	private static final DateTimeFormatter DATE_TIME_FORMATTER = Pattern.DDMMYYYY_dots.formatter();

	private String number;
	private LocalDateTime date;
	private String shipperName;
	private String docFlowId;
	private String docId;

	private boolean accepted;
	private boolean rejected;
	private boolean confirmed;

	/**
	 * Sorted by key length and then by text, so numeric keys order numerically: "2" comes before
	 * "10", whereas plain string order would put "10" first. The map is final and getPositions
	 * returns it directly, so callers fill it in place.
	 */
	private final Map<String, EdoWayBillPosition> positions = new TreeMap<>(Comparator.comparingInt(String::length).thenComparing(String::compareTo));
	private String shipperInn;
	private String shipperKpp;
	private String shipperId;
	private String ownId;
	private String sellerTitle;
	private boolean hubSent;
	private boolean erpSent;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public LocalDateTime getDate() {
		return date;
	}

	/**
	 * True only for an untouched waybill that has at least one position error.
	 */
	public boolean hasFailedResult() {
		return isNotProcessed() && hasErrors();
	}

	public String getDescription() {
		return null;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public String getShipperName() {
		return shipperName;
	}

	public void setShipperName(final String shipperName) {
		this.shipperName = shipperName;
	}

	public Map<String, EdoWayBillPosition> getPositions() {
		return positions;
	}

	public EdoWayBill setDocFlowId(final String docFlowId) {
		this.docFlowId = docFlowId;
		return this;
	}

	public String getDocFlowId() {
		return docFlowId;
	}

	public String getDocId() {
		return docId;
	}

	public EdoWayBill setDocId(String docId) {
		this.docId = docId;
		return this;
	}

	public boolean hasChangedPositions() {
		return positions.values().stream().anyMatch(EdoWayBillPosition::hasDifferences);
	}

	@Override
	public LocalDate getDocumentDate() {
		return date.toLocalDate();
	}

	@Override
	public boolean isInArchive() {
		return confirmed;
	}

	/**
	 * States come from the three flags. None set means not processed; accepted or rejected without
	 * confirmed means in process; confirmed means archived.
	 */
	public boolean isNotProcessed() {
		return !accepted && !rejected && !confirmed;
	}

	public boolean isInProcess() {
		return (accepted || rejected) && !confirmed;
	}

	/**
	 * Needs date to be set, because the date is formatted with the dots pattern.
	 */
	public String getTitle() {
		return VikiLang.getString("Acceptance.WayBill.Description",
				getNumber(),
				getDate().format(DATE_TIME_FORMATTER)
		);
	}

	/**
	 * Adds the cost of every position as a double; an empty waybill sums to 0.0.
	 */
	public double getSum() {
		return positions.values().stream().mapToDouble(pos -> pos.getCost().doubleValue()).sum();
	}

	public EdoWayBill setAccepted(boolean accepted) {
		this.accepted = accepted;
		return this;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public EdoWayBill setRejected(boolean rejected) {
		this.rejected = rejected;
		return this;
	}

	/**
	 * Empty for an untouched waybill. Otherwise it is the accepted text when accepted, and the
	 * declined text in every other processed case.
	 */
	public String getStatus() {
		return isNotProcessed() ? "" : (accepted ? "Документ принят" : "Документ отклонен");
	}

	public boolean hasBlockBarcodes() {
		return positions.values().stream().anyMatch(EdoWayBillPosition::isBlock);
	}

	/**
	 * Any processed state without accepted counts here, so confirmed set alone with accepted false
	 * reports rejected.
	 */
	public boolean isRejected() {
		return !isNotProcessed() && !accepted;
	}

	/**
	 * True when some position is neither a box nor a block.
	 */
	public boolean hasNonTobacco() {
		return positions.values().stream().anyMatch(pos -> !pos.isBox() && !pos.isBlock());
	}

	public String getIcon() {
		return isRejected() ? String.valueOf(Character.toChars(984338)) : null;
	}

	public String getShipperInn() {
		return shipperInn;
	}

	public void setShipperInn(String shipperInn) {
		this.shipperInn = shipperInn;
	}

	public String getShipperKpp() {
		return shipperKpp;
	}

	public void setShipperKpp(String shipperKpp) {
		this.shipperKpp = shipperKpp;
	}

	/**
	 * Only positions that have errors appear, keyed by product name.
	 */
	public Map<String, Set<EdoWayBillError>> getErrors() {
		return positions.values().stream()
				.filter(p -> !p.getErrors().isEmpty())
				.collect(Collectors.toMap(EdoWayBillPosition::getProductName, EdoWayBillPosition::getErrors));
	}

	/**
	 * Each entry becomes the name, a colon, a newline and its error descriptions one per line,
	 * with entries joined by newlines, e.g. "Milk:\nA\nB".
	 */
	public String getErrorMessage() {
		final Map<String, Set<EdoWayBillError>> errors = getErrors();
		return errors.keySet().stream()
				.map(name -> name + ":\n" + errors.get(name).stream().map(EdoWayBillError::getDescription).collect(Collectors.joining("\n")))
				.collect(Collectors.joining("\n"));
	}

	public boolean hasErrors() {
		return !getErrors().isEmpty();
	}

	public void setShipperId(String shipperId) {
		this.shipperId = shipperId;
	}

	public String getShipperId() {
		return shipperId;
	}

	public void setOwnId(String ownId) {
		this.ownId = ownId;
	}

	public String getOwnId() {
		return ownId;
	}

	public void setSellerTitle(String sellerTitle) {
		this.sellerTitle = sellerTitle;
	}

	public String getSellerTitle() {
		return sellerTitle;
	}

	@Override
	public String toString() {
		return new StringJoiner(", ", EdoWayBill.class.getSimpleName() + "[", "]")
				.add("docFlowId='" + docFlowId + "'")
				.add("docId='" + docId + "'")
				.add("number='" + number + "'")
				.add("date=" + date)
				.add("shipperName='" + shipperName + "'")
				.add("accepted=" + accepted)
				.add("rejected=" + rejected)
				.add("confirmed=" + confirmed)
				.add("shipperInn='" + shipperInn + "'")
				.add("shipperKpp='" + shipperKpp + "'")
				.add("shipperId='" + shipperId + "'")
				.add("ownId='" + ownId + "'")
				.add("sellerTitle='" + sellerTitle + "'")
				.add("positions=" + positions)
				.add("hubSent=" + hubSent)
				.toString();
	}

	@Override
	public boolean isHubSent() {
		return hubSent;
	}

	@Override
	public EdoWayBill setHubSent(boolean hubSent) {
		this.hubSent = hubSent;
		return this;
	}

	/**
	 * Only accepted waybills are sent, and only until hubSent is set.
	 */
	@Override
	public boolean needHubSend() {
		return accepted && !hubSent;
	}

	@Override
	public String getUniqueId() {
		return docFlowId;
	}

	public boolean isErpSent() {
		return erpSent;
	}

	@Override
	public EdoWayBill setErpSent(boolean erpSent) {
		this.erpSent = erpSent;
		return this;
	}

	@Override
	public boolean isEmpty() {
		return positions.isEmpty();
	}
}
