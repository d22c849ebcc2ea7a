/*
 * Assembles an EGAIS waybill in version 2 or 3 layout, plus the matching form B registration
 * notice. The constructor fills number, ids, sender, date and a list of PositionBuilder objects;
 * the setters override them. build() produces the waybill with consignee and shipper
 * organisations, and buildForm2() produces the notice from the same number, date, sender and
 * positions. Both documents agree only if they are built from the same builder with no changes in
 * between. The receiving organisation's id is always OWNERID, which getTo also returns.
 */
package ru.vallera.pos.egais.remote;

import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.substring;
import static ru.vallera.pos.egais.remote.BuilderUtils.EGAIS_BUILDER_FACTORY;
import static ru.vallera.pos.egais.remote.BuilderUtils.getRandom;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;

import ru.vallera.pos.egais.documents.DocBody;
import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.OrgAddressTypeULFL;
import ru.vallera.pos.egais.documents.OrgInfoRusV2;
import ru.vallera.pos.egais.documents.OrgInfoV2;
import ru.vallera.pos.egais.documents.ULType;
import ru.vallera.pos.egais.documents.WayBillInformF2RegType;
import ru.vallera.pos.egais.documents.WayBillTypeV2;
import ru.vallera.pos.egais.documents.WayBillTypeV3;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

/**
 * Строитель ЕГАИС накладной
 */
public class WayBillBuilder implements DocBuilder {

	private static final long serialVersionUID = 1L;
	/**
	 * Client registration id of the receiving organisation in both build() and buildForm2().
	 */
	private static final String OWNERID = "030000219498";

	/** Версия документа */
	private int version;

	/** Номер накладной */
	private String number;

	/**
	 * Set only in the constructor and read only through getDocId; no setter changes it.
	 */
	private long docId;

	/** Регистрационный номер документа, полученного в ЕГАИС */
	private String identity;

	/** Ссылка на ТТН (Регистрационный номер НТТН, полученного в ЕГАИС) */
	private String form2RegId;

	/** Ссылка на ТТН (Регистрационный номер партии, полученного в ЕГАИС) */
	private long  form2Identity;

	/** ID отправителя */
	private String from;

	/** Название отправителя */
	private String fromName;

	/** Дата */
	private ZonedDateTime date;

	/** Продукция */
	private List<PositionBuilder> positions;

	private List<PositionBuilder> initPositions () {
		final List<PositionBuilder> result = new ArrayList<>();
		// As in RestsBuilder, the bound is recomputed on each pass; its first value is at least 1,
		// so at least one position is created.
		for (int i = 0; i < RandomUtils.nextInt(0, 10) + 1; i++) {
			result.add(PositionBuilder.make());
		}
		return result;
	}

	/**
	 * RandomUtils.nextInt has an exclusive upper bound, so nextInt(0, 99999) + 1 gives docId and
	 * form2Identity values from 1 to 99999. The date is the construction time, and the version
	 * defaults to 3.
	 */
	private WayBillBuilder() {
		this.version = 3;
		this.number = getRandom("НАКЛ", 15);
		this.docId = RandomUtils.nextInt(0, 99999) + 1;
		this.identity = getRandom("ID", 15);
		this.form2RegId = getRandom("TTN", 15);
		this.form2Identity = RandomUtils.nextInt(0, 99999) + 1;
		this.from = getRandom(12);
		this.fromName = BuilderUtils.getRandom(50);
		this.date = ZonedDateTime.now();
		this.positions = initPositions();
	}

	public static WayBillBuilder make() {
		return new WayBillBuilder();
	}

	/**
	 * @param version номер версии документа (2 или 3)
	 */
	public WayBillBuilder version(int version) {
		// No range check is made. build() uses the V2 layout only for exactly 2 and the V3 layout
		// for every other value.
		this.version = version;
		return this;
	}

	public WayBillBuilder number(String number) {
		this.number = number;
		return this;
	}

	public WayBillBuilder identity(String identity) {
		this.identity = identity;
		return this;
	}

	public WayBillBuilder from(String from) {
		this.from = from;
		return this;
	}

	public WayBillBuilder fromName(String fromName) {
		this.fromName = fromName;
		return this;
	}

	public WayBillBuilder date(ZonedDateTime date) {
		this.date = date;
		return this;
	}

	public WayBillBuilder with(List<PositionBuilder> positions) {
		// Clears first, so the constructor's positions are replaced; only the elements are copied,
		// not the passed list itself.
		this.positions.clear();
		this.positions.addAll(positions);
		return this;
	}

	public WayBillBuilder with(PositionBuilder... position) {
		this.positions.clear();
		if (position.length > 0) {
			Collections.addAll(positions, position);
		}
		return this;
	}

	/**
	 * @return документ накладной
	 */
	@Override
	public Documents build() {
		final DocBody wbBody = EGAIS_BUILDER_FACTORY.createDocBody();
		final OrgInfoRusV2 shipper = EGAIS_BUILDER_FACTORY.createOrgInfoRusV2();
		final OrgInfoV2 consignee = EGAIS_BUILDER_FACTORY.createOrgInfoV2();
		final ULType org = EGAIS_BUILDER_FACTORY.createULType();
		org.setClientRegId(OWNERID);
		// INN and KPP are fetched anew on every build(), so two builds of one builder carry
		// different values for both organisations.
		org.setINN(BuilderUtils.getRandomInn());
		org.setKPP(BuilderUtils.getRandom(9));

		final OrgAddressTypeULFL address = EGAIS_BUILDER_FACTORY.createOrgAddressTypeULFL();
		// The region code is the first two characters of the consignee INN, which must therefore
		// have at least two characters or substring throws.
		address.setRegionCode(org.getINN().substring(0, 2));
		address.setCountry("643");
		org.setAddress(address);
		consignee.setUL(org);

		final ULType shipperOrg = EGAIS_BUILDER_FACTORY.createULType();
		shipperOrg.setClientRegId(from);
		shipperOrg.setFullName(fromName);
		// substring clamps, so a 50-character sender name gives a 20-character short name, and a
		// shorter name is used whole.
		shipperOrg.setShortName(substring(fromName, 0, 20));
		shipperOrg.setINN(BuilderUtils.getRandomInn());
		shipperOrg.setKPP(BuilderUtils.getRandom(9));
		// The shipper reuses the consignee's address instance, so its region code comes from the
		// consignee INN, not its own.
		shipperOrg.setAddress(address);
		shipper.setUL(shipperOrg);

		// Both branches fill the same header fields. They differ only in the types created and in
		// which PositionBuilder method converts each position.
		if (version == 2) {
			final WayBillTypeV2.Content content = EGAIS_BUILDER_FACTORY.createWayBillTypeV2Content();
			final WayBillTypeV2.Header header = EGAIS_BUILDER_FACTORY.createWayBillTypeV2Header();
			header.setNUMBER(number);
			header.setDate(DateConverters.toXMLGregorianCalendar(date));
			header.setConsignee(consignee);
			header.setShipper(shipper);
			content.getPosition().addAll(positions.stream().map(PositionBuilder::buildWayBillPositionV2).collect(toList()));
			final WayBillTypeV2 wayBill = EGAIS_BUILDER_FACTORY.createWayBillTypeV2();
			wayBill.setContent(content);
			wayBill.setHeader(header);
			wayBill.setIdentity(identity);
			wbBody.setWayBillV2(wayBill);
		} else {
			final WayBillTypeV3.Content content = EGAIS_BUILDER_FACTORY.createWayBillTypeV3Content();
			final WayBillTypeV3.Header header = EGAIS_BUILDER_FACTORY.createWayBillTypeV3Header();
			header.setNUMBER(number);
			header.setDate(DateConverters.toXMLGregorianCalendar(date));
			header.setConsignee(consignee);
			header.setShipper(shipper);
			content.getPosition().addAll(positions.stream().map(PositionBuilder::buildWayBillPositionV3).collect(toList()));
			final WayBillTypeV3 wayBill = EGAIS_BUILDER_FACTORY.createWayBillTypeV3();
			wayBill.setContent(content);
			wayBill.setHeader(header);
			wayBill.setIdentity(identity);
			wbBody.setWayBillV3(wayBill);
		}
		final Documents wbDoc = EGAIS_BUILDER_FACTORY.createDocuments();
		wbDoc.setDocument(wbBody);
		return wbDoc;
	}

	/**
	 * @return TTN Document для Формы B
	 */
	public Documents buildForm2() {
		// In the notice, shipper and consignee carry only their registration ids. form2RegId
		// becomes WBRegId, and form2Identity is written as a decimal string, so 4711 becomes
		// "4711".
		final Documents formBDoc = EGAIS_BUILDER_FACTORY.createDocuments();
		final DocBody formBBody = EGAIS_BUILDER_FACTORY.createDocBody();
		final WayBillInformF2RegType form = EGAIS_BUILDER_FACTORY.createWayBillInformF2RegType();
		final WayBillInformF2RegType.Content content = EGAIS_BUILDER_FACTORY.createWayBillInformF2RegTypeContent();
		content.getPosition().addAll(positions.stream().map(PositionBuilder::buildForm2Position).collect(toList()));

		final WayBillInformF2RegType.Header header = EGAIS_BUILDER_FACTORY.createWayBillInformF2RegTypeHeader();
		final OrgInfoRusV2 shipper = EGAIS_BUILDER_FACTORY.createOrgInfoRusV2();
		final ULType shipperUL = EGAIS_BUILDER_FACTORY.createULType();
		shipperUL.setClientRegId(from);
		shipper.setUL(shipperUL);

		final OrgInfoRusV2 consignee = EGAIS_BUILDER_FACTORY.createOrgInfoRusV2();
		final ULType consigneeUL = EGAIS_BUILDER_FACTORY.createULType();
		consigneeUL.setClientRegId(OWNERID);
		consignee.setUL(consigneeUL);

		header.setConsignee(consignee);
		header.setShipper(shipper);
		header.setWBDate(DateConverters.toXMLGregorianCalendar(date));
		header.setWBRegId(form2RegId);
		header.setIdentity(String.valueOf(form2Identity));
		header.setWBNUMBER(number);
		form.setContent(content);
		form.setHeader(header);
		formBBody.setTTNInformF2Reg(form);
		formBDoc.setDocument(formBBody);
		return formBDoc;
	}

	public int getVersion() {
		return version;
	}

	public String getIdentity() {
		return identity;
	}

	public String getForm2RegId() {
		return form2RegId;
	}

	public long getForm2Identity() {
		return form2Identity;
	}

	public List<PositionBuilder> getPositions() {
		// Returns the live list rather than a copy, so changes made through it show up in later
		// build() and buildForm2() calls.
		return positions;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return OWNERID;
	}

	public String getNumber() {
		return number;
	}

	public String getFromName() {
		return fromName;
	}

	public ZonedDateTime getDate() {
		return date;
	}

	public long getDocId() {
		return docId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("WayBillBuilder{");
		sb.append("number='").append(number).append('\'');
		sb.append(", docId=").append(docId);
		sb.append(", identity='").append(identity).append('\'');
		sb.append(", form2RegId='").append(form2RegId).append('\'');
		sb.append(", form2Identity=").append(form2Identity);
		sb.append(", from='").append(from).append('\'');
		sb.append(", fromName='").append(fromName).append('\'');
		sb.append(", date=").append(date.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
		sb.append(", positions=").append(positions);
		sb.append('}');
		return sb.toString();
	}
}
