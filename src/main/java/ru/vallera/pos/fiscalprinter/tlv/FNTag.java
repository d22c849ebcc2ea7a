/*
 * Maps each known fiscal-storage tag number to a decoding rule and a label. The number comes from
 * the constant's own name, so TAG_1054 is tag 1054, and ofTag finds a constant by scanning all of
 * them. getValue turns a tag's raw bytes into a Java value according to the tag's Type: plain
 * numbers pass through an identity converter, while coded numbers are mapped to project enums.
 * Structure tags give null and are flagged by isComplex, so a caller parses their bytes as a
 * nested tag list.
 */
package ru.vallera.pos.fiscalprinter.tlv;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.function.Function;

import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

/**
 * Tags of fiscal documents (FFD) read from the fiscal storage, with how each value is decoded from
 * its TLV bytes (little-endian numbers, CP866 text, UNIX time in local time).
 */
public enum FNTag {
	TAG_1000(Type.STRING, "Наименование документа"),
	TAG_1008(Type.STRING, "Телефон или электронный адрес покупателя"),
	TAG_1009(Type.STRING, "Адрес расчетов"),
	TAG_1012(Type.TIME, "Дата, время"),
	TAG_1013(Type.STRING, "Заводской номер ККТ"),
	TAG_1018(Type.STRING, "ИНН пользователя"),
	TAG_1020(Type.NUMBER, "Сумма расчета, указанного в чеке (БСО)"),
	TAG_1021(Type.STRING, "Кассир"),
	TAG_1023(Type.QUANTITY, "Количество предмета расчета"),
	TAG_1030(Type.STRING, "Наименование предмета расчета"),
	TAG_1031(Type.NUMBER, "Сумма по чеку (БСО) наличными"),
	TAG_1037(Type.STRING, "Регистрационный номер ККТ"),
	TAG_1038(Type.NUMBER, "Номер смены"),
	TAG_1040(Type.NUMBER, "Номер ФД"),
	TAG_1041(Type.STRING, "Номер ФН"),
	TAG_1042(Type.NUMBER, "Номер чека за смену"),
	TAG_1043(Type.NUMBER, "Стоимость предмета расчета с учетом скидок и наценок"),
	TAG_1048(Type.STRING, "Наименование пользователя"),
	/**
	 * The code selects a CheckType by position: 1 gives the first constant; 0, or a code above the
	 * number of constants, throws ArrayIndexOutOfBoundsException.
	 */
	TAG_1054(Type.NUMBER, "Признак расчета", v -> CheckType.values()[v.intValue() - 1]),
	/**
	 * The first tax mode whose bit equals the value, or null when none matches.
	 */
	TAG_1055(Type.NUMBER, "Применяемая система налогообложения",
		v -> TaxMode.getAllModes().filter(t -> t.getBit() == v.intValue()).findFirst().orElse(null)),
	TAG_1057(Type.NUMBER, "Признак агента", v -> AgentType.valueId(v.intValue())),
	TAG_1059(Type.STLV, "Предмет расчета"),
	TAG_1060(Type.STRING, "Адрес сайта ФНС"),
	TAG_1077(Type.SIGN, "ФПД"),
	TAG_1079(Type.NUMBER, "Цена за единицу предмета расчета"),
	TAG_1081(Type.NUMBER, "Сумма по чеку (БСО) безналичными"),
	TAG_1085(Type.STRING, "Наименование дополнительного реквизита пользователя"),
	TAG_1086(Type.STRING, "Значение дополнительного реквизита пользователя"),
	TAG_1102(Type.NUMBER, "Сумма НДС чека по ставке 20%"),
	TAG_1103(Type.NUMBER, "Сумма НДС чека по ставке 10%"),
	TAG_1104(Type.NUMBER, "Сумма расчета по чеку с НДС по ставке 0%"),
	TAG_1105(Type.NUMBER, "Сумма расчета по чеку без НДС"),
	TAG_1106(Type.NUMBER, "Сумма НДС чека по расч. ставке 20/120"),
	TAG_1107(Type.NUMBER, "Сумма НДС чека по расч. ставке 10/110"),
	TAG_1162(Type.HEX, "Код товара"),
	/**
	 * Matched against each correction type's Mercury id; null when none matches.
	 */
	TAG_1173(Type.NUMBER, "Тип коррекции",
		v -> Arrays.stream(CorrectionType.values()).filter(t -> t.getMercuryId() == v.intValue()).findFirst().orElse(null)),
	TAG_1174(Type.STLV, "Основание для коррекции"),
	TAG_1177(Type.STRING, "Описание коррекции"),
	TAG_1178(Type.TIME, "Дата совершения корректируемого расчета"),
	TAG_1179(Type.STRING, "Номер предписания налогового органа"),
	TAG_1187(Type.STRING, "Место расчетов"),
	TAG_1199(Type.NUMBER, "Ставка НДС", v -> Tax.getByIndex(v.intValue())),
	TAG_1209(Type.NUMBER, "Номер версии ФФД"),
	TAG_1212(Type.NUMBER, "Признак предмета расчета", v -> GoodsAttribute.ofTag(v.intValue())),
	TAG_1214(Type.NUMBER, "Признак способа расчета", v -> SettlementType.OfType(v.intValue())),
	TAG_1215(Type.NUMBER, "Сумма по чеку (БСО) предоплатой"),
	TAG_1216(Type.NUMBER, "Сумма по чеку (БСО) постоплатой (в кредит)"),
	TAG_1217(Type.NUMBER, "Сумма по чеку (БСО) встречным предоставлением"),
	TAG_1227(Type.STRING, "Наименование покупателя (клиента)"),
	TAG_1228(Type.STRING, "ИНН покупателя (клиента)"),
	TAG_1229(Type.NUMBER, "Сумма акциза"),
	TAG_1230(Type.STRING, "Код страны происхождения товара"),
	TAG_1231(Type.STRING, "Номер таможенной декларации");

	private static final Charset CP866 = Charset.forName("CP866");

	/**
	 * Chooses the branch of getValue; the converter is used only for NUMBER.
	 */
	private enum Type {
		STRING, NUMBER, QUANTITY, TIME, SIGN, HEX, STLV
	}

	private final int tag;
	private final Type type;
	private final String description;
	private final Function<Long, Object> converter;

	FNTag(Type type, String description) {
		this(type, description, v -> v);
	}

	FNTag(Type type, String description, Function<Long, Object> converter) {
		// Drops the "TAG_" prefix and parses the rest, so a new constant must be named TAG_ plus
		// digits, or loading the enum fails with NumberFormatException.
		this.tag = Integer.parseInt(name().substring(4));
		this.type = type;
		this.description = description;
		this.converter = converter;
	}

	/**
	 * @throws IllegalArgumentException for a tag not listed here
	 */
	public static FNTag ofTag(int tag) {
		// A linear scan over values() on every call.
		return Arrays.stream(values()).filter(t -> t.tag == tag).findFirst()
			.orElseThrow(() -> new IllegalArgumentException("Unknown FN tag " + tag));
	}

	public int getTag() {
		return tag;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A structure of other tags; its value is read as a nested tag list.
	 */
	public boolean isComplex() {
		return type == Type.STLV;
	}

	/**
	 * The value of the tag's bytes: text, number (kopecks or a code, converted where the tag has a
	 * meaning), quantity in thousandths, time, fiscal sign digits or hex; null for a structure.
	 */
	public Object getValue(byte[] data) {
		switch (type) {
			case STRING:
				return new String(data, CP866);
			case NUMBER:
				// Every byte is read as a little-endian number, e.g. 0x10 0x27 gives 10000
				// (kopecks, so 100.00), and the result then passes through the tag's converter.
				return converter.apply(toLong(data, 0, data.length));
			case QUANTITY:
				// The first byte is the number of decimal places, and the rest is a little-endian
				// mantissa scaled to thousandths. For example, {2, 0x96, 0x00} gives 150 * 1000 /
				// 100 = 1500, which is 1.5. Integer division drops digits past three places, and a
				// first byte above 127 is negative, so pow throws ArithmeticException.
				return data.length == 0 ? 0L : BigInteger.valueOf(toLong(data, 1, data.length - 1)).multiply(BigInteger.TEN.pow(3))
					.divide(BigInteger.TEN.pow(data[0])).longValue();
			case TIME:
				// The seconds are turned into a wall-clock time at offset zero, and then only the
				// system zone is attached without shifting the time: 0 gives 1970-01-01 00:00 in
				// the local zone.
				return LocalDateTime.ofEpochSecond(toLong(data, 0, data.length), 0, ZoneOffset.UTC).atZone(ZoneId.systemDefault());
			// With signum 1, BigInteger reads the bytes as unsigned, so the sign is never
			// negative; fewer than four bytes are all used.
			case SIGN:
				// The fiscal sign is the last four bytes of the six, big-endian.
				return String.valueOf(new BigInteger(1, Arrays.copyOfRange(data, Math.max(0, data.length - 4), data.length)));
			case HEX:
				StringBuilder sb = new StringBuilder();
				for (byte b : data) {
					// A negative byte is formatted as unsigned, so -1 gives "FF".
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			default:
				// Only STLV reaches this branch; structures are decoded by the caller.
				return null;
		}
	}

	private static long toLong(byte[] data, int from, int length) {
		long result = 0;
		// Reading from the highest index down makes data[from] the least significant byte, e.g.
		// {0x01, 0x02} gives 0x0201 = 513. Only the first eight bytes count, and an eighth byte
		// above 0x7F makes the result negative.
		for (int i = Math.min(length, 8) - 1; i >= 0; i--) {
			// The mask stops bytes above 0x7F from being sign-extended into the higher bits.
			result = (result << 8) | (data[from + i] & 0xFF);
		}
		return result;
	}
}
