package ru.vallera.pos.egais;

import static ru.cynelin.utils.time.DateConverters.toLocalDateTime;
import static ru.cynelin.utils.time.DateConverters.toXMLGregorianCalendar;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.documents.*;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.RestsActEntity;
import ru.vallera.pos.egais.waybill.WayBillActEntity;

/**
 * Turns the till's documents into the EGAIS documents sent to the UTM, and the documents received
 * from the UTM (or kept in the database) into the till's documents.
 */
final class DocumentConverters {

	private static final Logger log = LoggerFactory.getLogger(DocumentConverters.class);
	private static final String VERSION = "1.0";

	private DocumentConverters() {
	}

	private static Documents documents(String ownerId, Function<DocBody, Object> filler) {
		Documents documents = new Documents();
		documents.setVersion(VERSION);
		Documents.Owner owner = new Documents.Owner();
		owner.setFSRARID(ownerId);
		documents.setOwner(owner);
		DocBody body = new DocBody();
		filler.apply(body);
		documents.setDocument(body);
		return documents;
	}

	private static QueryParameters query(String... nameValues) {
		QueryParameters query = new QueryParameters();
		if (nameValues.length > 0) {
			QueryParameters.Parameters parameters = new QueryParameters.Parameters();
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				Parameter parameter = new Parameter();
				parameter.setName(nameValues[i]);
				parameter.setValue(nameValues[i + 1]);
				parameters.getParameter().add(parameter);
			}
			query.getParameters().add(parameters);
		}
		return query;
	}

	private static XMLGregorianCalendar xmlDate(LocalDateTime date) {
		return toXMLGregorianCalendar(date != null ? date : LocalDateTime.now());
	}

	// ---- requests

	static Documents generateExciseForm1Request(String ownerId, String form1Number) {
		QueryFormF1F2 query = new QueryFormF1F2();
		query.setFormRegId(form1Number);
		return documents(ownerId, b -> { b.setQueryForm1(query); return b; });
	}

	static Documents generateExciseRestsRequest(String ownerId, String informF2RegId) {
		return documents(ownerId, b -> { b.setQueryRestBCode(query("ФОРМА2", informF2RegId)); return b; });
	}

	static Documents generateRestsRequest(String ownerId, RestsType restsType) {
		return documents(ownerId, b -> {
			if (restsType == RestsType.SALESROOM) {
				b.setQueryRestsShopV2(query());
			} else {
				b.setQueryRests(query());
			}
			return b;
		});
	}

	static Documents toInfoVersionTTN(String ownerId, FormatType format) {
		InfoVersionTTN info = new InfoVersionTTN();
		info.setClientId(ownerId);
		info.setWBTypeUsed(format);
		return documents(ownerId, b -> { b.setInfoVersionTTN(info); return b; });
	}

	static Documents makeNotAnswerWayBillsRequest(String ownerId, boolean testCircuit) {
		return documents(ownerId, b -> { b.setQueryNATTN(query("КОД", ownerId)); return b; });
	}

	static Documents makeWayBillRequest(String ownerId, boolean testCircuit, String form2RegId) {
		return documents(ownerId, b -> { b.setQueryResendDoc(query("WBREGID", form2RegId)); return b; });
	}

	// ---- waybill acts

	static Documents convertToWayBillAct(EgaisWayBillAct act) {
		boolean withDifferences = act.getPositions().values().stream().anyMatch(p -> p.getRealQuantity() != null);
		WayBillActTypeV3.Header header = new WayBillActTypeV3.Header();
		header.setIsAccept(act.getConclusion() == Conclusion.REJECTED ? AcceptType3.REJECTED
				: withDifferences ? AcceptType3.DIFFERENCES : AcceptType3.ACCEPTED);
		header.setACTNUMBER(act.getNumber());
		header.setActDate(xmlDate(act.getDate()));
		header.setWBRegId(act.getWayBillRegId());
		header.setNote(act.getNote());
		WayBillActTypeV3.Content content = new WayBillActTypeV3.Content();
		if (act.getConclusion() != Conclusion.REJECTED) {
			for (EgaisWayBillActPosition pos : act.getPositions().values()) {
				if (!withDifferences && pos.getExciseBarcodes().isEmpty()) continue;
				PositionType8 position = new PositionType8();
				position.setIdentity(pos.getIdentity());
				position.setInformF2RegId(pos.getInformBRegId());
				position.setRealQuantity(pos.getRealQuantity() != null ? pos.getRealQuantity() : BigDecimal.valueOf(pos.getTTNExciseBarcodes().size()));
				if (!pos.getExciseBarcodes().isEmpty()) {
					AMCforDocType marks = new AMCforDocType();
					marks.getAmc().addAll(pos.getExciseBarcodes());
					position.setMarkInfo(marks);
				}
				content.getPosition().add(position);
			}
		}
		WayBillActTypeV3 wayBillAct = new WayBillActTypeV3();
		wayBillAct.setHeader(header);
		wayBillAct.setContent(content);
		return documents(act.getOwnerRegId(), b -> { b.setWayBillActV3(wayBillAct); return b; });
	}

	/** An act received from the UTM (the other side's answer on our outgoing waybill). */
	static EgaisWayBillAct convertToWayBillAct(WayBillActTypeV2 v2, WayBillActTypeV3 v3, DocId url) {
		if (v2 == null && v3 == null) return null;
		EgaisWayBillAct act = new EgaisWayBillAct(v3 != null ? 3 : 2, url);
		if (v3 != null) {
			act.setNumber(v3.getHeader().getACTNUMBER());
			act.setDate(toLocalDateTime(v3.getHeader().getActDate()));
			act.setWayBillRegId(v3.getHeader().getWBRegId());
			act.setNote(v3.getHeader().getNote());
			act.setConclusion(v3.getHeader().getIsAccept() == AcceptType3.REJECTED ? Conclusion.REJECTED : Conclusion.ACCEPTED);
			for (PositionType8 p : v3.getContent() != null ? v3.getContent().getPosition() : List.<PositionType8>of()) {
				act.getPositions().put(p.getIdentity(), actPosition(p.getIdentity(), p.getInformF2RegId(), p.getRealQuantity()));
			}
		} else {
			act.setNumber(v2.getHeader().getACTNUMBER());
			act.setDate(toLocalDateTime(v2.getHeader().getActDate()));
			act.setWayBillRegId(v2.getHeader().getWBRegId());
			act.setNote(v2.getHeader().getNote());
			act.setConclusion(v2.getHeader().getIsAccept() == AcceptType2.REJECTED ? Conclusion.REJECTED : Conclusion.ACCEPTED);
			for (PositionType6 p : v2.getContent() != null ? v2.getContent().getPosition() : List.<PositionType6>of()) {
				act.getPositions().put(p.getIdentity(), actPosition(p.getIdentity(), p.getInformF2RegId(), p.getRealQuantity()));
			}
		}
		return act;
	}

	private static EgaisWayBillActPosition actPosition(String identity, String informBRegId, BigDecimal realQuantity) {
		EgaisWayBillActPosition position = new EgaisWayBillActPosition();
		position.setIdentity(identity);
		position.setInformBRegId(informBRegId);
		position.setRealQuantity(realQuantity);
		return position;
	}

	/** A stored act of ours. */
	static EgaisWayBillAct convertToWayBillAct(WayBillActEntity entity) {
		EgaisWayBillAct act = new EgaisWayBillAct(entity.getVersion(), entity.getUrl() != null ? new DocId(entity.getUrl()) : null);
		act.setId(entity.getId());
		act.setNumber(entity.getNumber());
		act.setDate(entity.getDate() != null ? entity.getDate().toLocalDateTime() : null);
		act.setConclusion(entity.getConclusion());
		act.setNote(entity.getNote());
		act.setWayBillNumber(entity.getWayBillNumber());
		act.setWayBillRegId(entity.getWayBillRegId());
		act.setReplyId(entity.getReplyId());
		act.setRepealReplyId(entity.getRepealReplyId());
		act.setActType(entity.getActType());
		act.setForceInArchive(entity.isForceInArchive());
		act.setExcisesProcessed(entity.isExcisesProcessed());
		act.setHubSent(entity.isHubSent());
		entity.getPositions().forEach(p -> act.getPositions().put(p.getIdentity(), p));
		return act;
	}

	static Documents convertToRepealWayBillAct(String ownerId, EgaisWayBill wayBill) {
		RequestRepealWB request = new RequestRepealWB();
		request.setClientId(ownerId);
		request.setRequestNumber(StringUtils.right(wayBill.getNumber() + "-R", 50));
		request.setRequestDate(xmlDate(LocalDateTime.now()));
		request.setWBRegId(wayBill.getWBRegId());
		return documents(ownerId, b -> { b.setRequestRepealWB(request); return b; });
	}

	static Documents toConfirmTicket(String ownerId, EgaisRestsAct act) {
		ConfirmTicketType ticket = new ConfirmTicketType();
		ticket.getHeader().setIsConfirm(ConclusionType3.ACCEPTED);
		ticket.getHeader().setTicketNumber(act.getNumber());
		ticket.getHeader().setTicketDate(toXMLGregorianCalendar(LocalDate.now().atStartOfDay()));
		ticket.getHeader().setWBRegId(act.getFormBRegId());
		ticket.getHeader().setNote("Согласны с актом расхождений");
		return documents(ownerId, b -> { b.setWayBillTicket(ticket); return b; });
	}

	static EgaisTicket convertToTicket(TicketType ticketType, DocId url) {
		if (ticketType == null) return null;
		EgaisTicket ticket = new EgaisTicket(url);
		ticket.setIdentity(ticketType.getIdentity());
		ticket.setDate(ticketType.getTicketDate() != null ? toLocalDateTime(ticketType.getTicketDate()) : LocalDateTime.now());
		ticket.setTransportId(ticketType.getTransportId());
		ticket.setWbRegId(ticketType.getRegID());
		ticket.setDocType(StringUtils.defaultString(ticketType.getDocType()));
		if (ticketType.getResult() != null) {
			ticket.setConclusion(ticketType.getResult().getConclusion() == ConclusionType.REJECTED ? Conclusion.REJECTED : Conclusion.ACCEPTED);
			ticket.setComments(ticketType.getResult().getComments());
		} else if (ticketType.getOperationResult() != null) {
			ticket.setConclusion(ticketType.getOperationResult().getOperationResult() == ConclusionType.REJECTED ? Conclusion.REJECTED : Conclusion.ACCEPTED);
			ticket.setComments(ticketType.getOperationResult().getOperationComment());
			ticket.setOperationName(ticketType.getOperationResult().getOperationName());
			ticket.setConfirmTicket("Confirm".equalsIgnoreCase(ticketType.getOperationResult().getOperationName()));
		}
		return ticket;
	}

	static EgaisRestsAct convertToRestsAct(RestsActEntity entity) {
		try {
			return entity.toRestsAct();
		} catch (Exception e) {
			log.error("Can't read stored rests act {}", entity, e);
			return null;
		}
	}

	// ---- rests acts

	private static InformF2TypeItem informF2(EgaisRestsActPosition pos) {
		InformF2TypeItem item = new InformF2TypeItem();
		item.setF2RegId(pos.getInformF2RegId());
		return item;
	}

	private static InformF1Type informF1(EgaisRestsActPosition pos) {
		InformF1Type item = new InformF1Type();
		item.setRegId(pos.getInformF1RegId());
		return item;
	}

	private static Collection<EgaisRestsActPosition> positions(EgaisRestsAct act) {
		return act.getPositions().values();
	}

	static Documents toWriteOffAct(String ownerId, EgaisRestsAct act) {
		ActWriteOffTypeV3 doc = new ActWriteOffTypeV3();
		ActWriteOffTypeV3.Header header = new ActWriteOffTypeV3.Header();
		header.setActNumber(act.getNumber());
		header.setActDate(xmlDate(act.getDate()));
		header.setTypeWriteOff(TypeWriteOff.fromValue(act.getReason()));
		header.setNote(act.getNote());
		ActWriteOffTypeV3.Content content = new ActWriteOffTypeV3.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			ActWriteOffPositionType3 position = new ActWriteOffPositionType3();
			position.setIdentity(pos.getIdentity());
			position.setQuantity(pos.getQuantity());
			position.setSumSale(pos.getSumSale());
			InformF1F22 inform = new InformF1F22();
			inform.setInformF2(informF2(pos));
			position.setInformF1F2(inform);
			if (!pos.getExciseBarcodes().isEmpty()) {
				MarkCodeInfoType2 marks = new MarkCodeInfoType2();
				marks.getMarkCode().addAll(pos.getExciseBarcodes());
				position.setMarkCodeInfo(marks);
			}
			content.getPosition().add(position);
		}
		doc.setHeader(header);
		doc.setContent(content);
		return documents(ownerId, b -> { b.setActWriteOffV3(doc); return b; });
	}

	static Documents toWriteOffShopAct(String ownerId, EgaisRestsAct act) {
		ActWriteOffTypeV2 doc = new ActWriteOffTypeV2();
		ActWriteOffTypeV2.Header header = new ActWriteOffTypeV2.Header();
		header.setActNumber(act.getNumber());
		header.setActDate(xmlDate(act.getDate()));
		header.setTypeWriteOff(TypeWriteOff.fromValue(act.getReason()));
		header.setNote(act.getNote());
		ActWriteOffTypeV2.Content content = new ActWriteOffTypeV2.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			ActWriteOffPositionType2 position = new ActWriteOffPositionType2();
			position.setIdentity(pos.getIdentity());
			position.setQuantity(pos.getQuantity());
			InformF1F2 inform = new InformF1F2();
			inform.setInformF2(informF2(pos));
			position.setInformF1F2(inform);
			content.getPosition().add(position);
		}
		doc.setHeader(header);
		doc.setContent(content);
		return documents(ownerId, b -> { b.setActWriteOffShopV2(doc); return b; });
	}

	private static ProductInfoV2 product(EgaisRestsActPosition pos) {
		ProductInfoV2 product = new ProductInfoV2();
		product.setUnitType(pos.getUnitType() != null && pos.getUnitType().name().equals("UNPACKED") ? WbUnitType3.UNPACKED : WbUnitType3.PACKED);
		product.setType(ProductType2.fromValue(StringUtils.defaultIfBlank(pos.getProductType(), ProductType2.АП.value())));
		product.setFullName(pos.getFullName());
		product.setShortName(pos.getShortName());
		product.setAlcCode(pos.getAlcCode());
		product.setCapacity(pos.getCapacity());
		product.setAlcVolume(pos.getAlcVolume());
		product.setProductVCode(pos.getProductVCode());
		product.setProducer(orgInfo(pos.getProducer()));
		return product;
	}

	private static OrgInfoV2 orgInfo(EgaisProducer producer) {
		if (producer == null) return null;
		OrgInfoV2 info = new OrgInfoV2();
		info.setUL(ul(producer));
		return info;
	}

	private static ULType ul(EgaisProducer producer) {
		ULType ul = new ULType();
		ul.setClientRegId(producer.getClientRegId());
		ul.setFullName(producer.getFullName());
		ul.setShortName(StringUtils.left(StringUtils.defaultIfBlank(producer.getShortName(), producer.getFullName()), 64));
		ul.setINN(producer.getInn());
		ul.setKPP(producer.getKpp());
		OrgAddressTypeULFL address = new OrgAddressTypeULFL();
		address.setCountry(StringUtils.defaultIfBlank(producer.getCountry(), "643"));
		address.setRegionCode(producer.getRegionCode());
		address.setDescription(producer.getAddress());
		ul.setAddress(address);
		return ul;
	}

	private static ActChargeOnTypeV2 chargeOn(EgaisRestsAct act) {
		ActChargeOnTypeV2 doc = new ActChargeOnTypeV2();
		ActChargeOnTypeV2.Header header = new ActChargeOnTypeV2.Header();
		header.setNumber(act.getNumber());
		header.setActDate(xmlDate(act.getDate()));
		header.setTypeChargeOn(TypeChargeOn.fromValue(act.getReason()));
		header.setActWriteOff(act.getWriteOffRegId());
		header.setNote(act.getNote());
		ActChargeOnTypeV2.Content content = new ActChargeOnTypeV2.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			ActChargeOnPositionType2 position = new ActChargeOnPositionType2();
			position.setIdentity(pos.getIdentity());
			position.setProduct(product(pos));
			position.setQuantity(pos.getQuantity());
			if (!pos.getExciseBarcodes().isEmpty()) {
				MarkCodeInfoType marks = new MarkCodeInfoType();
				marks.getMarkCode().addAll(pos.getExciseBarcodes());
				position.setMarkCodeInfo(marks);
			}
			content.getPosition().add(position);
		}
		doc.setHeader(header);
		doc.setContent(content);
		return doc;
	}

	static Documents toChargeOnAct(String ownerId, EgaisRestsAct act) {
		return documents(ownerId, b -> { b.setActChargeOnV2(chargeOn(act)); return b; });
	}

	static Documents toChargeOnShopAct(String ownerId, EgaisRestsAct act) {
		return documents(ownerId, b -> { b.setActChargeOnShopV2(chargeOn(act)); return b; });
	}

	static Documents toMoveToShopAct(String ownerId, EgaisRestsAct act) {
		TransferToShopType doc = new TransferToShopType();
		doc.getHeader().setTransferNumber(act.getNumber());
		doc.getHeader().setTransferDate(xmlDate(act.getDate()));
		doc.getHeader().setNote(act.getNote());
		for (EgaisRestsActPosition pos : positions(act)) {
			TransferToShopPositionType position = new TransferToShopPositionType();
			position.setIdentity(pos.getIdentity());
			position.setProductCode(pos.getAlcCode());
			position.setQuantity(pos.getQuantity());
			position.setInformF2(informF2(pos));
			doc.getContent().getPosition().add(position);
		}
		return documents(ownerId, b -> { b.setTransferToShop(doc); return b; });
	}

	static Documents toMoveFromShopAct(String ownerId, EgaisRestsAct act) {
		TransferFromShopType doc = new TransferFromShopType();
		TransferFromShopType.Header header = new TransferFromShopType.Header();
		header.setTransferNumber(act.getNumber());
		header.setTransferDate(xmlDate(act.getDate()));
		header.setNote(act.getNote());
		TransferFromShopType.Content content = new TransferFromShopType.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			TransferFromShopPositionType position = new TransferFromShopPositionType();
			position.setIdentity(pos.getIdentity());
			position.setProductCode(pos.getAlcCode());
			position.setQuantity(pos.getQuantity());
			position.setInformF2(informF2(pos));
			content.getPosition().add(position);
		}
		doc.setHeader(header);
		doc.setContent(content);
		return documents(ownerId, b -> { b.setTransferFromShop(doc); return b; });
	}

	private static ActFixBarCode fixBarcodes(EgaisRestsAct act) {
		ActFixBarCode doc = new ActFixBarCode();
		ActFixBarCode.Header header = new ActFixBarCode.Header();
		header.setNumber(act.getNumber());
		header.setActDate(xmlDate(act.getDate()));
		header.setNote(act.getNote());
		ActFixBarCode.Content content = new ActFixBarCode.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			ActFixBarCodePositionType position = new ActFixBarCodePositionType();
			position.setIdentity(pos.getIdentity());
			position.setInform2RegId(pos.getInformF2RegId());
			AMCforDocType marks = new AMCforDocType();
			marks.getAmc().addAll(pos.getExciseBarcodes());
			position.getMarkInfo().add(marks);
			content.getPosition().add(position);
		}
		doc.setHeader(header);
		doc.setContent(content);
		return doc;
	}

	static Documents toFixBarcodesAct(String ownerId, EgaisRestsAct act) {
		return documents(ownerId, b -> { b.setActFixBarCode(fixBarcodes(act)); return b; });
	}

	static Documents toUnFixBarcodesAct(String ownerId, EgaisRestsAct act) {
		return documents(ownerId, b -> { b.setActUnFixBarCode(fixBarcodes(act)); return b; });
	}

	/** An outgoing waybill (return to the shipper, invoice from us) from the owner to the act's consignee. */
	static Documents toWaybill(EgaisProducer owner, EgaisRestsAct act) {
		WayBillTypeV3.Header header = new WayBillTypeV3.Header();
		header.setNUMBER(act.getNumber());
		header.setDate(xmlDate(act.getDate()));
		header.setShippingDate(xmlDate(act.getDate()));
		header.setType(act.getActType() == ru.vallera.pos.egais.rests.EgaisActType.RETURN_TO_SHIPPER ? "WBReturnFromMe" : "WBInvoiceFromMe");
		OrgInfoRusV2 shipper = new OrgInfoRusV2();
		shipper.setUL(ul(owner));
		header.setShipper(shipper);
		header.setConsignee(orgInfo(act.getConsignee()));
		header.setNote(act.getNote());
		WayBillTypeV3.Content content = new WayBillTypeV3.Content();
		for (EgaisRestsActPosition pos : positions(act)) {
			PositionType7 position = new PositionType7();
			position.setIdentity(pos.getIdentity());
			position.setProduct(product(pos));
			position.setQuantity(pos.getQuantity());
			position.setPrice(pos.getPrice() != null ? pos.getPrice() : BigDecimal.ZERO);
			position.setFARegId(pos.getInformF1RegId());
			InformF2TypeItemBC form2 = new InformF2TypeItemBC();
			form2.setF2RegId(pos.getInformF2RegId());
			if (!pos.getExciseBarcodes().isEmpty()) {
				MarkInfoTypeBC markInfo = new MarkInfoTypeBC();
				BoxamcType box = new BoxamcType();
				AMCforDocType marks = new AMCforDocType();
				marks.getAmc().addAll(pos.getExciseBarcodes());
				box.setAmclist(marks);
				markInfo.getBoxpos().add(box);
				form2.setMarkInfo(markInfo);
			}
			position.setInformF2(form2);
			content.getPosition().add(position);
		}
		WayBillTypeV3 wayBill = new WayBillTypeV3();
		wayBill.setHeader(header);
		wayBill.setContent(content);
		return documents(owner.getClientRegId(), b -> { b.setWayBillV3(wayBill); return b; });
	}

	static List<String> marks(AMCforDocType amc) {
		return amc == null ? List.of() : amc.getAmc().stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
	}
}
