/*
 * Holds every document kind an envelope can carry, each as a nullable field bound to its own child
 * element. A received body has only the fields whose elements appeared, so a reader finds the kind
 * by testing getters for non-null. Nothing here stops several fields from being set, and on output
 * each set field becomes an element in propOrder sequence. Because several fields share one Java
 * type, the element name, not the class, tells those kinds apart.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DocBody (http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01): the one document of an envelope, under the element that names its kind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocBody", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", propOrder = {"wayBillV2", "wayBillV3", "wayBillAct", "wayBillActV2", "wayBillActV3", "tTNInformBReg", "tTNInformF2Reg", "ticket", "replyRestsV2", "replyRestsShopV2", "replyRestBCode", "replyForm1", "replyForm2", "replyNoAnswerTTN", "replyHistForm2", "replyParentHistForm2", "replyClientV2", "replyAPV2", "replyBarcode", "actWriteOffV3", "actWriteOffShopV2", "actChargeOnV2", "actChargeOnShopV2", "transferFromShop", "transferToShop", "requestRepealWB", "wayBillTicket", "actFixBarCode", "actUnFixBarCode", "actInventoryInformF2Reg", "infoVersionTTN", "confirmRepealWB", "requestRepealAWO", "queryRests", "queryRestsShopV2", "queryRestBCode", "queryNATTN", "queryResendDoc", "queryForm1", "queryBarcode"})
public class DocBody {

	// Two waybill formats use two elements. Code handling an incoming waybill has to test both,
	// since only the one that arrived is non-null.
	@XmlElement(name = "WayBill_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillTypeV2 wayBillV2;

	@XmlElement(name = "WayBill_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillTypeV3 wayBillV3;

	// Three act versions each have their own element and type, so a second-version act leaves
	// wayBillAct and wayBillActV3 null.
	@XmlElement(name = "WayBillAct", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillActType wayBillAct;

	@XmlElement(name = "WayBillAct_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillActTypeV2 wayBillActV2;

	@XmlElement(name = "WayBillAct_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillActTypeV3 wayBillActV3;

	// The propOrder entry must spell the field name exactly, tTNInformBReg with its lowercase t. A
	// mismatch, or a field left out of propOrder, makes JAXB reject the class when the context is
	// built.
	@XmlElement(name = "TTNInformBReg", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillInformBRegType tTNInformBReg;

	@XmlElement(name = "TTNInformF2Reg", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected WayBillInformF2RegType tTNInformF2Reg;

	@XmlElement(name = "Ticket", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected TicketType ticket;

	// ReplyRests_v2 and ReplyRestsShop_v2 arrive in separate elements with separate types, so each
	// has its own getter to test.
	@XmlElement(name = "ReplyRests_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyRestsV2 replyRestsV2;

	@XmlElement(name = "ReplyRestsShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyRestsShopV2 replyRestsShopV2;

	@XmlElement(name = "ReplyRestBCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyRestBCode replyRestBCode;

	@XmlElement(name = "ReplyForm1", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyForm1 replyForm1;

	@XmlElement(name = "ReplyForm2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyForm2 replyForm2;

	// The element name ReplyNoAnswerTTN differs from the type NoAnswerTTN. Binding goes by the
	// annotation's name string, so the class may be renamed but the string may not.
	@XmlElement(name = "ReplyNoAnswerTTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected NoAnswerTTN replyNoAnswerTTN;

	@XmlElement(name = "ReplyHistForm2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyHistForm2 replyHistForm2;

	@XmlElement(name = "ReplyParentHistForm2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyParentHistForm2 replyParentHistForm2;

	@XmlElement(name = "ReplyClient_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyClientV2 replyClientV2;

	@XmlElement(name = "ReplyAP_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyAPV2 replyAPV2;

	@XmlElement(name = "ReplyBarcode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ReplyBarcode replyBarcode;

	// The write-off and shop write-off elements use different type versions, ActWriteOffTypeV3 and
	// ActWriteOffTypeV2, so these setters cannot place a V2 act under ActWriteOff_v3.
	@XmlElement(name = "ActWriteOff_v3", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActWriteOffTypeV3 actWriteOffV3;

	@XmlElement(name = "ActWriteOffShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActWriteOffTypeV2 actWriteOffShopV2;

	// Both charge-on elements share ActChargeOnTypeV2, so the setter alone decides which element
	// is written. The same object passed to the other setter goes out as the other kind.
	@XmlElement(name = "ActChargeOn_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActChargeOnTypeV2 actChargeOnV2;

	@XmlElement(name = "ActChargeOnShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActChargeOnTypeV2 actChargeOnShopV2;

	@XmlElement(name = "TransferFromShop", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected TransferFromShopType transferFromShop;

	@XmlElement(name = "TransferToShop", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected TransferToShopType transferToShop;
	@XmlElement(name = "RequestRepealWB", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected RequestRepealWB requestRepealWB;
	// Here too the element name and Java type differ: WayBillTicket holds a ConfirmTicketType.
	@XmlElement(name = "WayBillTicket", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ConfirmTicketType wayBillTicket;
	// ActFixBarCode and ActUnFixBarCode share one type, so fixing and unfixing are told apart only
	// by the element name and by which setter was used.
	@XmlElement(name = "ActFixBarCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActFixBarCode actFixBarCode;

	@XmlElement(name = "ActUnFixBarCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActFixBarCode actUnFixBarCode;

	@XmlElement(name = "ActInventoryInformF2Reg", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ActInventoryInformF2Reg actInventoryInformF2Reg;

	@XmlElement(name = "InfoVersionTTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected InfoVersionTTN infoVersionTTN;

	@XmlElement(name = "ConfirmRepealWB", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected ConfirmRepealWB confirmRepealWB;

	@XmlElement(name = "RequestRepealAWO", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected RequestRepealAWO requestRepealAWO;

	// Five query elements share QueryParameters, so the same parameters object passed to a
	// different setter becomes a different query.
	@XmlElement(name = "QueryRests", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryParameters queryRests;

	@XmlElement(name = "QueryRestsShop_v2", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryParameters queryRestsShopV2;

	@XmlElement(name = "QueryRestBCode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryParameters queryRestBCode;

	@XmlElement(name = "QueryNATTN", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryParameters queryNATTN;

	@XmlElement(name = "QueryResendDoc", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryParameters queryResendDoc;

	// QueryForm1 uses QueryFormF1F2 rather than QueryParameters, so its content is shaped
	// differently from the other queries.
	@XmlElement(name = "QueryForm1", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryFormF1F2 queryForm1;

	@XmlElement(name = "QueryBarcode", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
	protected QueryBarcode queryBarcode;

	// Each getter returns the field itself, which is null when its element was absent; no getter
	// here builds a default.
	public WayBillTypeV2 getWayBillV2() {
		return wayBillV2;
	}

	// Setters only assign. Setting one kind does not clear another, so a DocBody reused for a
	// second document keeps the first document's field, and both are written.
	public void setWayBillV2(WayBillTypeV2 value) {
		this.wayBillV2 = value;
	}

	public WayBillTypeV3 getWayBillV3() {
		return wayBillV3;
	}

	public void setWayBillV3(WayBillTypeV3 value) {
		this.wayBillV3 = value;
	}

	public WayBillActType getWayBillAct() {
		return wayBillAct;
	}

	public void setWayBillAct(WayBillActType value) {
		this.wayBillAct = value;
	}

	public WayBillActTypeV2 getWayBillActV2() {
		return wayBillActV2;
	}

	public void setWayBillActV2(WayBillActTypeV2 value) {
		this.wayBillActV2 = value;
	}

	public WayBillActTypeV3 getWayBillActV3() {
		return wayBillActV3;
	}

	public void setWayBillActV3(WayBillActTypeV3 value) {
		this.wayBillActV3 = value;
	}

	// The getter name follows the element, getTTNInformBReg, while the field starts with a
	// lowercase t. With field access, only the field name and its annotation matter for XML.
	public WayBillInformBRegType getTTNInformBReg() {
		return tTNInformBReg;
	}

	public void setTTNInformBReg(WayBillInformBRegType value) {
		this.tTNInformBReg = value;
	}

	public WayBillInformF2RegType getTTNInformF2Reg() {
		return tTNInformF2Reg;
	}

	public void setTTNInformF2Reg(WayBillInformF2RegType value) {
		this.tTNInformF2Reg = value;
	}

	public TicketType getTicket() {
		return ticket;
	}

	public void setTicket(TicketType value) {
		this.ticket = value;
	}

	public ReplyRestsV2 getReplyRestsV2() {
		return replyRestsV2;
	}

	public void setReplyRestsV2(ReplyRestsV2 value) {
		this.replyRestsV2 = value;
	}

	public ReplyRestsShopV2 getReplyRestsShopV2() {
		return replyRestsShopV2;
	}

	public void setReplyRestsShopV2(ReplyRestsShopV2 value) {
		this.replyRestsShopV2 = value;
	}

	public ReplyRestBCode getReplyRestBCode() {
		return replyRestBCode;
	}

	public void setReplyRestBCode(ReplyRestBCode value) {
		this.replyRestBCode = value;
	}

	public ReplyForm1 getReplyForm1() {
		return replyForm1;
	}

	public void setReplyForm1(ReplyForm1 value) {
		this.replyForm1 = value;
	}

	public ReplyForm2 getReplyForm2() {
		return replyForm2;
	}

	public void setReplyForm2(ReplyForm2 value) {
		this.replyForm2 = value;
	}

	// Returns the NoAnswerTTN bound to ReplyNoAnswerTTN; the getter name follows the element, not
	// the type.
	public NoAnswerTTN getReplyNoAnswerTTN() {
		return replyNoAnswerTTN;
	}

	public void setReplyNoAnswerTTN(NoAnswerTTN value) {
		this.replyNoAnswerTTN = value;
	}

	public ReplyHistForm2 getReplyHistForm2() {
		return replyHistForm2;
	}

	public void setReplyHistForm2(ReplyHistForm2 value) {
		this.replyHistForm2 = value;
	}

	public ReplyParentHistForm2 getReplyParentHistForm2() {
		return replyParentHistForm2;
	}

	public void setReplyParentHistForm2(ReplyParentHistForm2 value) {
		this.replyParentHistForm2 = value;
	}

	public ReplyClientV2 getReplyClientV2() {
		return replyClientV2;
	}

	public void setReplyClientV2(ReplyClientV2 value) {
		this.replyClientV2 = value;
	}

	public ReplyAPV2 getReplyAPV2() {
		return replyAPV2;
	}

	public void setReplyAPV2(ReplyAPV2 value) {
		this.replyAPV2 = value;
	}

	public ReplyBarcode getReplyBarcode() {
		return replyBarcode;
	}

	public void setReplyBarcode(ReplyBarcode value) {
		this.replyBarcode = value;
	}

	public ActWriteOffTypeV3 getActWriteOffV3() {
		return actWriteOffV3;
	}

	public void setActWriteOffV3(ActWriteOffTypeV3 value) {
		this.actWriteOffV3 = value;
	}

	// Returns a V2 write-off type, although the getter above returns V3, so callers of the two
	// getters need different handling.
	public ActWriteOffTypeV2 getActWriteOffShopV2() {
		return actWriteOffShopV2;
	}

	public void setActWriteOffShopV2(ActWriteOffTypeV2 value) {
		this.actWriteOffShopV2 = value;
	}

	public ActChargeOnTypeV2 getActChargeOnV2() {
		return actChargeOnV2;
	}

	public void setActChargeOnV2(ActChargeOnTypeV2 value) {
		this.actChargeOnV2 = value;
	}

	// Has the same return type as getActChargeOnV2; which of the two getters is non-null is the
	// only sign of which element arrived.
	public ActChargeOnTypeV2 getActChargeOnShopV2() {
		return actChargeOnShopV2;
	}

	public void setActChargeOnShopV2(ActChargeOnTypeV2 value) {
		this.actChargeOnShopV2 = value;
	}

	public TransferFromShopType getTransferFromShop() {
		return transferFromShop;
	}

	public void setTransferFromShop(TransferFromShopType value) {
		this.transferFromShop = value;
	}

	public ActFixBarCode getActFixBarCode() {
		return actFixBarCode;
	}

	public void setActFixBarCode(ActFixBarCode value) {
		this.actFixBarCode = value;
	}

	// Has the same type as getActFixBarCode; the unfix case is known only from this getter being
	// non-null.
	public ActFixBarCode getActUnFixBarCode() {
		return actUnFixBarCode;
	}

	public void setActUnFixBarCode(ActFixBarCode value) {
		this.actUnFixBarCode = value;
	}

	public ActInventoryInformF2Reg getActInventoryInformF2Reg() {
		return actInventoryInformF2Reg;
	}

	public void setActInventoryInformF2Reg(ActInventoryInformF2Reg value) {
		this.actInventoryInformF2Reg = value;
	}

	public InfoVersionTTN getInfoVersionTTN() {
		return infoVersionTTN;
	}

	public void setInfoVersionTTN(InfoVersionTTN value) {
		this.infoVersionTTN = value;
	}

	public ConfirmRepealWB getConfirmRepealWB() {
		return confirmRepealWB;
	}

	public void setConfirmRepealWB(ConfirmRepealWB value) {
		this.confirmRepealWB = value;
	}

	public RequestRepealAWO getRequestRepealAWO() {
		return requestRepealAWO;
	}

	public void setRequestRepealAWO(RequestRepealAWO value) {
		this.requestRepealAWO = value;
	}

	// All five query getters return QueryParameters, so a caller learns the query kind from which
	// getter is non-null.
	public QueryParameters getQueryRests() {
		return queryRests;
	}

	public void setQueryRests(QueryParameters value) {
		this.queryRests = value;
	}

	// Shop rests query: the same QueryParameters type as getQueryRests, told apart only by its
	// element.
	public QueryParameters getQueryRestsShopV2() {
		return queryRestsShopV2;
	}

	public void setQueryRestsShopV2(QueryParameters value) {
		this.queryRestsShopV2 = value;
	}

	public QueryParameters getQueryRestBCode() {
		return queryRestBCode;
	}

	public void setQueryRestBCode(QueryParameters value) {
		this.queryRestBCode = value;
	}

	public QueryParameters getQueryNATTN() {
		return queryNATTN;
	}

	public void setQueryNATTN(QueryParameters value) {
		this.queryNATTN = value;
	}

	public QueryParameters getQueryResendDoc() {
		return queryResendDoc;
	}

	public void setQueryResendDoc(QueryParameters value) {
		this.queryResendDoc = value;
	}

	public QueryFormF1F2 getQueryForm1() {
		return queryForm1;
	}

	public void setQueryForm1(QueryFormF1F2 value) {
		this.queryForm1 = value;
	}

	public QueryBarcode getQueryBarcode() {
		return queryBarcode;
	}

	public void setQueryBarcode(QueryBarcode value) {
		this.queryBarcode = value;
	}
	// Sets the TransferToShop element, which goes out in its propOrder position after
	// TransferFromShop no matter when this is called.
	public void setTransferToShop(TransferToShopType value) {
		this.transferToShop = value;
	}

	// RequestRepealWB is written after TransferToShop and before WayBillTicket, following
	// propOrder rather than call order.
	public void setRequestRepealWB(RequestRepealWB value) {
		this.requestRepealWB = value;
	}

	// Returns the ConfirmTicketType bound to WayBillTicket, or null when that element is absent.
	public ConfirmTicketType getWayBillTicket() {
		return wayBillTicket;
	}

	// Replaces any ticket set earlier. A ConfirmTicketType built with new already has an empty
	// Header, so callers fill it through getHeader().
	public void setWayBillTicket(ConfirmTicketType value) {
		this.wayBillTicket = value;
	}
}
