/*
 * Builds the till's view of incoming waybills in one pass inside the constructor. v2 and v3
 * waybill documents become EgaisWayBill objects. Then registration forms, stored acts, tickets and
 * ReplyNATTN replies are attached to them in that order, each step working on the shared list that
 * earlier steps filled. An act with no waybill can add a placeholder waybill, so that later
 * tickets and replies can attach to it. At the end each waybill is either set aside as expired or
 * kept under its key, and tickets that no waybill took are split by age.
 */
package ru.vallera.pos.egais;

import static ru.cynelin.utils.time.DateConverters.toLocalDateTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.documents.*;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.egais.waybill.WayBillActEntity;
import ru.vallera.pos.expirable.ExpireDocumentChecker;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;

/**
 * Joins incoming waybills with their registration forms (by head), the stored acts (by waybill reg
 * id), the tickets (by reply id or reg id) and the NATTN replies. All work is done in the constructor.
 */
class EgaisWayBillsMapper implements EgaisDocumentMapper<EgaisWayBill, WayBillActEntity> {

	/**
	 * Waybills that are not expired, keyed by WBRegId when isMapped reports true, otherwise by the
	 * text of the document address.
	 */
	private final Map<String, EgaisWayBill> wayBills = new HashMap<>();
	private final Set<EgaisWayBill> expired = new HashSet<>();
	/**
	 * Stored act entities that found no waybill and whose date the checker calls expired.
	 */
	private final Set<WayBillActEntity> expiredActs = new HashSet<>();
	private final Set<DocId> unmapped = new HashSet<>();
	private final Set<DocId> expiredUnmapped = new HashSet<>();
	/**
	 * The cut-off period is read from the settings once, when the mapper is built.
	 */
	private final ExpireDocumentChecker expireChecker =
			new ExpireDocumentChecker(SettingsManager.getSettings(EgaisSettings.class).getCutOffPeriod());

	EgaisWayBillsMapper(List<WayBillActEntity> acts, List<DocWithURL<Documents>> docs, StartCatalogService catalog) {
		// Documents carrying neither a v3 nor a v2 waybill become null in toWayBill and are
		// dropped here.
		List<EgaisWayBill> all = DocFilters.filterDocsAsStream(docs, DocFilters.WAY_BILLS)
				.map(EgaisWayBillsMapper::toWayBill).filter(Objects::nonNull).collect(Collectors.toList());

		DocFilters.filterDocsAsStream(docs, DocFilters.FORM_REGINFO)
				.filter(d -> d.getDoc().getDocument().getTTNInformF2Reg() != null)
				.forEach(d -> {
					WayBillInformF2RegType form = d.getDoc().getDocument().getTTNInformF2Reg();
					// The head is built from the form header, using the form's position count and
					// version 2. Only the first not-yet-mapped waybill with an equal head is
					// taken, and a form that matches none is ignored.
					EgaisHead head = head(form.getHeader().getConsignee(), form.getHeader().getShipper(), form.getHeader().getWBDate(),
							form.getHeader().getWBNUMBER(), form.getContent().getPosition().size(), 2);
					all.stream().filter(wb -> !wb.isMapped() && wb.getHead().equals(head)).findFirst().ifPresent(wb -> {
						wb.setWBRegId(form.getHeader().getWBRegId());
						wb.getLinkedUrls().add(d.getDocId());
						// Only form positions whose identity already exists in the waybill get
						// their form B reg id; the others are skipped.
						form.getContent().getPosition().stream()
								.filter(p -> wb.getPositions().containsKey(p.getIdentity()))
								.forEach(p -> wb.setPositionInformBregId(p.getIdentity(), p.getInformF2RegId()));
					});
				});

		// The merge function keeps the first waybill when two share a reg id, instead of throwing
		// IllegalStateException.
		Map<String, EgaisWayBill> byRegId = all.stream().filter(EgaisWayBill::isMapped)
				.collect(Collectors.toMap(EgaisWayBill::getWBRegId, wb -> wb, (a, b) -> a));
		for (WayBillActEntity entity : acts) {
			EgaisWayBillAct act = DocumentConverters.convertToWayBillAct(entity);
			EgaisWayBill wayBill = byRegId.get(act.getWayBillRegId());
			// The placeholder has version 1, no document address, no organisations, a position
			// count of 0 and the act's date. Putting it into byRegId lets a later act with the
			// same reg id reuse it rather than create a second one.
			if (wayBill == null && act.getActType() != null) {
				// A request (QueryResendDoc, QueryNATTN) waits for its answer as a placeholder.
				wayBill = new EgaisWayBill(1, null, new FullEgaisHead(new EgaisHead(null, null, act.getDate().toLocalDate(), null, 0, 1), null))
						.setWBRegId(act.getWayBillRegId()).setDate(act.getDate());
				byRegId.put(act.getWayBillRegId(), wayBill);
				all.add(wayBill);
			}
			if (wayBill != null) {
				wayBill.setWayBillAct(act);
				wayBill.setExcisesProcessed(act.isExcisesProcessed());
				wayBill.setHubSent(act.isHubSent());
			} else if (act.getDate() != null && expireChecker.isExpired(new EgaisTicketDate(act.getDate().toLocalDate()))) {
				expiredActs.add(entity);
			}
		}

		// Null doc types are passed to isWaybillTicket as an empty string. The result is copied
		// into a new ArrayList so that the confirm tickets below can be appended to it.
		List<EgaisTicket> tickets = new ArrayList<>(DocFilters.<EgaisTicket, TicketType>filterDocs(docs, DocBody::getTicket,
				t -> t != null && EgaisTicket.isWaybillTicket(StringUtils.defaultString(t.getDocType())),
				DocumentConverters::convertToTicket, DocFilters.TICKETS));
		DocFilters.filterDocsAsStream(docs, DocFilters.WAY_BILL_TICKETS)
				.filter(d -> d.getDoc().getDocument().getWayBillTicket() != null)
				.forEach(d -> tickets.add(confirmTicket(d)));
		for (EgaisTicket ticket : tickets) {
			// Each ticket goes to the first waybill in the list for which belongs is true. Its
			// address is linked there, so it is counted as mapped below.
			all.stream().filter(wb -> belongs(wb, ticket)).findFirst().ifPresent(wb -> {
				wb.getTickets().add(ticket);
				wb.getLinkedUrls().add(ticket.getUrl());
			});
		}

		DocFilters.filterDocsAsStream(docs, DocFilters.REPLY_NATTN)
				.filter(d -> d.getDoc().getDocument().getReplyNoAnswerTTN() != null)
				.forEach(d -> all.stream().filter(EgaisWayBill::isRequestNATTN).filter(wb -> !wb.hasReplayNATTN()).findFirst()
						.ifPresent(wb -> {
							wb.setReplyNATTN(new EgaisReplyNATTN(d.getDocId(), d.getDoc().getDocument().getReplyNoAnswerTTN()));
							wb.getLinkedUrls().add(d.getDocId());
						}));

		for (EgaisWayBill wb : all) {
			if (expireChecker.isExpired(wb)) {
				expired.add(wb);
			} else {
				// Expired waybills are never put in the map, so getDocuments never holds them.
				wayBills.put(wb.isMapped() ? wb.getWBRegId() : wb.getUrl().getUrl(), wb);
			}
		}
		// Addresses are gathered from every waybill, including the expired ones, so a ticket
		// linked to an expired waybill is not reported as unmapped. Only tickets are sorted into
		// the unmapped sets.
		Set<DocId> mapped = all.stream().flatMap(wb -> wb.getAllUrls().stream()).collect(Collectors.toSet());
		EgaisDocumentMapper.filterExpiredUnmapped(expireChecker.isExpired(), tickets.stream(), mapped, expiredUnmapped, unmapped);
	}

	private static boolean belongs(EgaisWayBill wb, EgaisTicket ticket) {
		EgaisWayBillAct act = wb.getWayBillAct();
		// `&&` binds tighter than `||`. A ticket therefore matches when its transport id equals
		// the act's reply id or repeal reply id, or when the waybill is mapped and the reg ids are
		// equal under the null-safe StringUtils.equals.
		return ticket.getTransportId() != null && act != null
				&& (ticket.getTransportId().equals(act.getReplyId()) || ticket.getTransportId().equals(act.getRepealReplyId()))
				|| wb.isMapped() && StringUtils.equals(ticket.getWbRegId(), wb.getWBRegId());
	}

	private static EgaisTicket confirmTicket(DocWithURL<Documents> doc) {
		ConfirmTicketType.Header header = doc.getDoc().getDocument().getWayBillTicket().getHeader();
		EgaisTicket ticket = new EgaisTicket(doc.getDocId());
		ticket.setDocType("WayBillTicket");
		ticket.setWbRegId(header.getWBRegId());
		ticket.setComments(header.getNote());
		// A ticket without a date gets the current time.
		ticket.setDate(header.getTicketDate() != null ? toLocalDateTime(header.getTicketDate()) : java.time.LocalDateTime.now());
		// Only REJECTED gives a rejected, non-confirm ticket; any other value, null included,
		// counts as accepted.
		ticket.setConclusion(header.getIsConfirm() == ConclusionType3.REJECTED ? Conclusion.REJECTED : Conclusion.ACCEPTED);
		ticket.setConfirmTicket(header.getIsConfirm() != ConclusionType3.REJECTED);
		return ticket;
	}

	private static String regId(Object org) {
		ULType ul = org instanceof OrgInfoV2 ? ((OrgInfoV2) org).getUL() : org instanceof OrgInfoRusV2 ? ((OrgInfoRusV2) org).getUL() : null;
		FLType fl = org instanceof OrgInfoV2 ? ((OrgInfoV2) org).getFL() : org instanceof OrgInfoRusV2 ? ((OrgInfoRusV2) org).getFL() : null;
		// The UL reg id is preferred over the FL one. Other types, or an organisation with neither
		// UL nor FL, give an empty string.
		return ul != null ? ul.getClientRegId() : fl != null ? fl.getClientRegId() : "";
	}

	private static EgaisHead head(Object consignee, Object shipper, javax.xml.datatype.XMLGregorianCalendar date, String number, int count, int version) {
		// A null number becomes an empty string, so it still takes part in head equality.
		return new EgaisHead(regId(consignee), regId(shipper), toLocalDateTime(date).toLocalDate(), StringUtils.defaultString(number), count, version);
	}

	private static EgaisProducer producer(Object org) {
		ULType ul = org instanceof OrgInfoV2 ? ((OrgInfoV2) org).getUL() : org instanceof OrgInfoRusV2 ? ((OrgInfoRusV2) org).getUL() : null;
		// Without a UL part, the producer carries only the reg id from regId.
		if (ul == null) return new EgaisProducer().setClientRegId(regId(org));
		return new EgaisProducer().setType(EgaisProducerType.forName("UL")).setClientRegId(ul.getClientRegId()).setFullName(ul.getFullName())
				.setShortName(ul.getShortName()).setInn(ul.getINN()).setKpp(ul.getKPP())
				.setCountry(ul.getAddress() != null ? ul.getAddress().getCountry() : null)
				.setRegionCode(ul.getAddress() != null ? ul.getAddress().getRegionCode() : null)
				.setAddress(ul.getAddress() != null ? ul.getAddress().getDescription() : null);
	}

	private static EgaisWayBillPosition position(String identity, ProductInfoV2 product, BigDecimal quantity, BigDecimal price) {
		EgaisWayBillPosition pos = new EgaisWayBillPosition();
		pos.setIdentity(identity);
		pos.setQuantity(quantity);
		// The real quantity starts equal to the declared quantity, and a missing price becomes
		// zero.
		pos.setRealQuantity(quantity);
		pos.setPrice(price != null ? price : BigDecimal.ZERO);
		if (product != null) {
			pos.setProductFullName(product.getFullName());
			pos.setProductShortName(product.getShortName());
			pos.setProductAlcCode(product.getAlcCode());
			pos.setProductVCode(product.getProductVCode());
			pos.setCapacity(product.getCapacity());
			pos.setAlcVolume(product.getAlcVolume());
			// A position counts as a keg when the product's unit type is UNPACKED.
			pos.setKeg(product.getUnitType() == WbUnitType3.UNPACKED);
			if (product.getProducer() != null) pos.setProducer(producer(product.getProducer()));
		}
		return pos;
	}

	private static EgaisWayBill toWayBill(DocWithURL<Documents> doc) {
		DocBody body = doc.getDoc().getDocument();
		EgaisWayBill wb;
		// When a document carries both versions, the v3 waybill wins.
		if (body.getWayBillV3() != null) {
			WayBillTypeV3 v3 = body.getWayBillV3();
			wb = new EgaisWayBill(3, doc.getDocId(), new FullEgaisHead(head(v3.getHeader().getConsignee(), v3.getHeader().getShipper(),
					v3.getHeader().getDate(), v3.getHeader().getNUMBER(), v3.getContent().getPosition().size(), 3), v3.getIdentity()));
			wb.setNumber(v3.getHeader().getNUMBER());
			wb.setDate(toLocalDateTime(v3.getHeader().getDate()));
			wb.setShipper(producer(v3.getHeader().getShipper())).setConsignee(producer(v3.getHeader().getConsignee()));
			for (PositionType7 p : v3.getContent().getPosition()) {
				EgaisWayBillPosition pos = position(p.getIdentity(), p.getProduct(), p.getQuantity(), p.getPrice());
				pos.setInformARegId(p.getFARegId());
				if (p.getInformF2() != null && p.getInformF2().getMarkInfo() != null) {
					// Each box of the v3 mark info becomes an EgaisWayBillPositionBox holding its
					// list of marks.
					p.getInformF2().getMarkInfo().getBoxpos().forEach(box ->
							pos.getBoxes().add(new EgaisWayBillPositionBox(box.getBoxnumber(), DocumentConverters.marks(box.getAmclist()))));
				}
				// Positions are keyed by identity, so a later position with the same identity
				// replaces the earlier one.
				wb.getPositions().put(pos.getIdentity(), pos);
			}
		} else if (body.getWayBillV2() != null) {
			WayBillTypeV2 v2 = body.getWayBillV2();
			wb = new EgaisWayBill(2, doc.getDocId(), new FullEgaisHead(head(v2.getHeader().getConsignee(), v2.getHeader().getShipper(),
					v2.getHeader().getDate(), v2.getHeader().getNUMBER(), v2.getContent().getPosition().size(), 2), v2.getIdentity()));
			wb.setNumber(v2.getHeader().getNUMBER());
			wb.setDate(toLocalDateTime(v2.getHeader().getDate()));
			wb.setShipper(producer(v2.getHeader().getShipper())).setConsignee(producer(v2.getHeader().getConsignee()));
			for (PositionType5 p : v2.getContent().getPosition()) {
				EgaisWayBillPosition pos = position(p.getIdentity(), p.getProduct(), p.getQuantity(), p.getPrice());
				if (p.getInformF1() != null) pos.setInformARegId(p.getInformF1().getRegId());
				wb.getPositions().put(pos.getIdentity(), pos);
			}
		} else {
			return null;
		}
		return wb;
	}

	/** Only a date, to ask the expiry checker about an act that lost its waybill. */
	private static final class EgaisTicketDate implements ru.vallera.pos.expirable.ExpirableDocument {
		private final java.time.LocalDate date;

		EgaisTicketDate(java.time.LocalDate date) {
			this.date = date;
		}

		@Override
		public java.time.LocalDate getDocumentDate() {
			return date;
		}

		@Override
		public boolean isInArchive() {
			// Reports the document as archived; the expiry check receives only the act's date.
			return true;
		}
	}

	@Override
	public Map<String, EgaisWayBill> getDocuments() {
		// The getters return the collections filled in the constructor, not copies.
		return wayBills;
	}

	@Override
	public Set<EgaisWayBill> getExpiredDocuments() {
		return expired;
	}

	@Override
	public Set<DocId> getUnmappedDocuments() {
		return unmapped;
	}

	@Override
	public Set<DocId> getExpiredUnmappedDocuments() {
		return expiredUnmapped;
	}

	@Override
	public Set<WayBillActEntity> getExpiredUnmappedActs() {
		return expiredActs;
	}
}
