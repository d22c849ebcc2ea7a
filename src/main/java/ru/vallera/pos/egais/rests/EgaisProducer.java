package ru.vallera.pos.egais.rests;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductSpiritsProducerEntity;

/**
 * An organization of EGAIS: the producer or importer of a product, the shipper or the consignee of a
 * waybill.
 */
public class EgaisProducer {

	private static final String[][] LEGAL_FORMS = {
			{ "ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ", "ООО" },
			{ "ПУБЛИЧНОЕ АКЦИОНЕРНОЕ ОБЩЕСТВО", "ПАО" },
			{ "ОТКРЫТОЕ АКЦИОНЕРНОЕ ОБЩЕСТВО", "ОАО" },
			{ "ЗАКРЫТОЕ АКЦИОНЕРНОЕ ОБЩЕСТВО", "ЗАО" },
			{ "АКЦИОНЕРНОЕ ОБЩЕСТВО", "АО" },
			{ "ИНДИВИДУАЛЬНЫЙ ПРЕДПРИНИМАТЕЛЬ", "ИП" } };

	private EgaisProducerType type;
	private String clientRegId;
	private String inn;
	private String kpp;
	private String fullName;
	private String shortName;
	private String country;
	private String regionCode;
	private String address;

	/**
	 * A producer of the rests tables; null for null.
	 */
	public static EgaisProducer of(ProducerEntity entity) {
		return entity == null ? null : new EgaisProducer()
				.setType(EgaisProducerType.forName(entity.getType()))
				.setClientRegId(entity.getClientRegId())
				.setInn(entity.getInn())
				.setKpp(entity.getKpp())
				.setFullName(entity.getFullName())
				.setShortName(entity.getShortName())
				.setCountry(entity.getCountry())
				.setRegionCode(entity.getRegionCode())
				.setAddress(entity.getAddress());
	}

	/**
	 * A producer of the catalog's alcohol product; null for null.
	 */
	public static EgaisProducer of(ProductSpiritsProducerEntity entity) {
		return entity == null ? null : new EgaisProducer()
				.setType(entity.getType())
				.setClientRegId(entity.getClientRegId())
				.setInn(entity.getInn())
				.setKpp(entity.getKpp())
				.setFullName(entity.getFullName())
				.setShortName(entity.getShortName())
				.setCountry(entity.getCountry())
				.setRegionCode(entity.getRegionCode())
				.setAddress(entity.getAddress());
	}

	/**
	 * The name with its legal form shortened (ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ "Вино" gives
	 * ООО "Вино") and runs of spaces made one; an empty string for null.
	 */
	public static String getReadableName(String name) {
		String result = StringUtils.normalizeSpace(StringUtils.defaultString(name));
		for (String[] form : LEGAL_FORMS) {
			if (StringUtils.startsWithIgnoreCase(result, form[0])) {
				return form[1] + result.substring(form[0].length());
			}
		}
		return result;
	}

	/**
	 * The organization as the Excel exports show it: readable name, INN/KPP and reg id.
	 */
	public String toExportString() {
		return getReadableName(fullName) + (StringUtils.isNotEmpty(inn) ? " ИНН " + inn : "")
				+ (StringUtils.isNotEmpty(kpp) ? " КПП " + kpp : "") + " (" + clientRegId + ")";
	}

	public EgaisProducerType getType() {
		return type;
	}

	public EgaisProducer setType(EgaisProducerType type) {
		this.type = type;
		return this;
	}

	public String getClientRegId() {
		return clientRegId;
	}

	public EgaisProducer setClientRegId(String clientRegId) {
		this.clientRegId = clientRegId;
		return this;
	}

	public String getInn() {
		return inn;
	}

	public EgaisProducer setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getKpp() {
		return kpp;
	}

	public EgaisProducer setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public EgaisProducer setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getShortName() {
		return shortName;
	}

	public EgaisProducer setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public EgaisProducer setCountry(String country) {
		this.country = country;
		return this;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public EgaisProducer setRegionCode(String regionCode) {
		this.regionCode = regionCode;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public EgaisProducer setAddress(String address) {
		this.address = address;
		return this;
	}

	@Override
	public String toString() {
		return "EgaisProducer{" + type + ", " + clientRegId + ", " + fullName + '}';
	}
}
