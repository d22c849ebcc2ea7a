/*
 * Parses a scanned marking code into its GTIN, serial, crypto tail and maximum retail price, and
 * re-encodes it as a dollar-separated hex form and a Base64 byte form. The string constructor
 * keeps 13- or 8-digit EAN codes that start with 240000 whole. Any other code goes through
 * transformBarcode to unwrap bracketed identifiers, has its separator characters dropped, and is
 * tried against the fur, shoes, block and pack patterns in that order. parse then fills the GTIN,
 * serial and tail and passes the price characters to one of two decoders. The set methods switch
 * the box, block, shoes and furs flags and goodsType together, and these drive isValid, equals and
 * the formatters.
 */
package ru.cynelin.edo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.CharSetUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.start.catalog.GoodsType;
import ru.cynelin.utils.barcodes.BarcodeUtils;
import ru.cynelin.utils.validators.BarcodeValidator;
import ru.cynelin.utils.validators.Validators;

public class ParsedExciseBarcode {
	private static final Logger log = LoggerFactory.getLogger(ParsedExciseBarcode.class);
	/**
	 * A GTIN whose digits, after leading zeros are stripped, begin with this counts as simple
	 * shoes marking in isShoesSimpleMarkingExcise.
	 */
	private static final String SIMPLE_MARKING_GTIN_PREFIX = "2";
	private static final String APPLICATION_PREFIX = "01";
	private static final String APPLICATION_ID = "21";
	private static final String BLOCK_SUFFIX = "8005";
	private static final String BLOCK_MRP_SUFFIX = "93";
	/**
	 * EAN-13 or EAN-8 codes with this prefix are kept whole by isMarkedEanBarcode and the
	 * constructor rather than parsed as marking codes.
	 */
	private static final String EAN_CODES_PREFIX = "240000";
	private static final Pattern BRACKETS_PATTERN = Pattern.compile("(\\([0-9]+\\))");
	/**
	 * Two digits, a 14-digit GTIN, two digits, a 13-character serial, an optional tail starting
	 * with 240 or 91, then anything; block codes fit this too, which the constructor checks for
	 * afterwards.
	 */
	private static final Pattern SHOES_PATTERN = Pattern.compile("(\\d{2})(\\d{14})(\\d{2})(\\S{13})(240\\S{5}|91\\S{6})?(.*)");
	/**
	 * Group 2 is the GTIN, 4 the 7-character serial, 6 the 8005 price element, 8 the four
	 * characters after 93 and 9 the rest; the price element and the 93 part may each be missing.
	 */
	private static final Pattern BLOCK_PATTERN = Pattern.compile("(01)(\\d{14})(21)(\\S{7})((8005\\S{6}))?(93(\\S{4})?(.*))?");
	/**
	 * A bare 14-digit GTIN, a 7-character serial, then two optional four-character parts (price,
	 * then tail) and any rest.
	 */
	private static final Pattern PACK_PATTERN = Pattern.compile("(\\d{14})(\\S{7})(\\S{4})?(\\S{4})?(.*)");
	private static final Pattern FURS_PATTERN = Pattern.compile("([A-Z]{2})-(\\d{6})-([A-Z0-9]{10})");
	
	/**
	 * Exactly 80 characters; a character's index is its digit value in parseBoxMRP.
	 */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?";
	/**
	 * Zero-width split after every two characters, so "ABCDE" becomes AB, CD, E; used to cut hex
	 * strings into byte pairs.
	 */
	private static final Pattern VIKI_PRINT_SPLIT_PATTERN = Pattern.compile("(?<=\\G.{2})");

	/**
	 * Read when each instance is created; decides whether getMaxRetailPrice exposes the parsed
	 * price.
	 */
	private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

	private String barcode;
	/** The code as it was scanned, before brackets and separators were handled */
	private String originalBarcode;
	/**
	 * Left is the GTIN as a number, right the serial; both stay null for fur codes.
	 */
	private Pair<Long, String> gtin = Pair.of(null, null);
	/**
	 * GTIN without leading zeros, or empty when its length or check digit failed; an empty value
	 * makes a DataMatrix code invalid.
	 */
	private String ean = "";
	@Nullable
	private String cryptoTail;
	@Nullable
	private String serial;
	@Nullable
	private BigDecimal maxRetailPrice;
	private boolean box;
	private boolean block;
	private boolean shoes;
	// Маркировка мехов
	private boolean furs;
	/**
	 * Raw price characters as scanned, kept so both formatters can append them after the serial.
	 */
	private String mrpPart;
	private MarkCodeType markCodeType;
	/**
	 * The code up to and including the serial for DataMatrix codes, the whole code otherwise.
	 */
	private String checkString;
	
	private GoodsType goodsType;

	/**
	 * Demo that parses a sample code containing group separators and prints the parsed fields and
	 * both encoded forms.
	 */
	public static void main(String[] args){
		String barcode = "010290002280707721jWmuv,MXHcJS2\u001d91EE06\u001d92HEVsE8+ktRM9FFzBigaMxSz4x0xj3Qw0gJTWVJJHEBo=";
		ParsedExciseBarcode kiz = ParsedExciseBarcode.of(barcode);
		System.out.println("Barcode: " + barcode);
		System.out.println("Parsed: " + kiz);
		System.out.println("GTIN: " + StringUtils.leftPad(kiz.getEan(), 14, "0"));
		System.out.println("Parsed valid: " + kiz.isValid());
		System.out.println("For Kabinet: " + kiz.formatExciseForKabinet(kiz.getGoodsType(), true));
		System.out.println("For VikiPrint: " + kiz.formatExciseForVikiPrint(kiz.getGoodsType(), true));
	}
	
	public GoodsType getGoodsType(){
		return goodsType;
	}
	
	/**
	 * Returns null for null input, so callers must check the result.
	 */
	public static ParsedExciseBarcode of(String barcode) {
		return barcode != null ? new ParsedExciseBarcode(barcode) : null;
	}

	/**
	 * Rebuilds a code from hex: characters 4 to 15 are the GTIN in hex, written as 14 decimal
	 * digits between the 01 and 21 identifiers, and each hex pair after the first 16 characters
	 * becomes one character of serial and tail. If that gives no valid code, the 01 and the 21
	 * after the GTIN are cut out and the bare GTIN plus serial is parsed again against the pack
	 * pattern. Any exception yields null.
	 */
	public static ParsedExciseBarcode ofHexFormat(String hexData) {
		try{
			if (isMarkedEanBarcode(hexData)) {
				return of(hexData);
			} else if (StringUtils.length(hexData) < 20) {
				return null;
			}
			StringBuilder sb = new StringBuilder(APPLICATION_PREFIX);

			// Example: hex 0000000000FF gives 255, padded to 00000000000255.
			long e = Long.parseUnsignedLong(StringUtils.substring(hexData, 4, 16), 16);
			sb.append(StringUtils.leftPad(String.valueOf(e), 14, '0')).append(APPLICATION_ID);
			// skip(8) drops the 16 characters already used, a 4-character header and the
			// 12-character GTIN.
			Stream.of(VIKI_PRINT_SPLIT_PATTERN.split(hexData))
					.skip(8)
					.forEach(s -> sb.append((char) Integer.parseInt(s,16)));
			String barcode = StringUtils.trim(sb.toString());
			
			ParsedExciseBarcode result = of(barcode);
			
			if (result.isValid()) {
				return result;
			}
			
			barcode = StringUtils.removeStart(barcode, APPLICATION_PREFIX);
			// Removes characters 14 and 15, the 21 that followed the GTIN.
			barcode = StringUtils.substring(barcode, 0, 14) + StringUtils.substring(barcode, 16);
			
			result = of(barcode);
			
			return result;
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Same as the full constructor with furs set to false.
	 */
	public ParsedExciseBarcode(String barcode, String ean, @Nullable String serial,
							   @Nullable String cryptoTail, @Nullable BigDecimal maxRetailPrice,
							   boolean box, boolean block, boolean shoes) {
		this(barcode, ean, serial, cryptoTail, maxRetailPrice, box, block, shoes, false);
	}

	/**
	 * Builds a code from parts already split; for non-fur codes ean must be all digits, since it
	 * is parsed into the GTIN. goodsType is left null here, so getCrptGroup returns null for such
	 * instances.
	 */
	public ParsedExciseBarcode(String barcode, String ean, @Nullable String serial,
			@Nullable String cryptoTail, @Nullable BigDecimal maxRetailPrice,
			boolean box, boolean block, boolean shoes, boolean furs) {
		this.barcode = barcode;
		this.originalBarcode = barcode;
		this.ean = ean;
		this.serial = serial;
		if (!furs) {
			this.gtin = Pair.of(Long.parseLong(this.ean), this.serial);
		}
		this.cryptoTail = cryptoTail;
		this.maxRetailPrice = maxRetailPrice;
		this.box = box;
		this.block = block;
		this.shoes = shoes;
		this.furs = furs;

		this.checkString = this.barcode;

		// The furs flag wins over the EAN checks; any code that is not a valid EAN-8, EAN-13 or
		// UPC-12 is taken as DataMatrix.
		if (this.furs) {
			this.markCodeType = MarkCodeType.FURS;
		} else if (Validators.isEAN8correct(barcode)) {
			this.markCodeType = MarkCodeType.EAN8;
		} else if (Validators.isEAN13correct(barcode) || Validators.isUPC12correct(barcode)) {
			this.markCodeType = MarkCodeType.EAN13;
		} else {
			this.markCodeType = MarkCodeType.DataMatrix;
			// Cuts the code after the first occurrence of the serial, dropping the crypto tail.
			this.checkString = StringUtils.substringBefore(this.barcode, this.serial) + this.serial;
		}
	}

	/**
	 * Checks run in the order marked EAN, fur, shoes, block, pack; a code matching none gets
	 * UNKNOWN and stays invalid.
	 */
	private ParsedExciseBarcode(@NotNull String barcode) {
		this.originalBarcode = barcode;
		// Marked EAN codes carry no serial, so the right of the GTIN pair stays null and goodsType
		// is not set.
		if (isMarkedEanBarcode(barcode)) {
			this.barcode = barcode;
			this.ean = barcode;
			this.gtin = Pair.of(Long.parseLong(this.ean), this.serial);
			if (Validators.isEAN8correct(barcode)) {
				this.markCodeType = MarkCodeType.EAN8;
			} else if (Validators.isEAN13correct(barcode) || Validators.isUPC12correct(barcode)) {
				this.markCodeType = MarkCodeType.EAN13;
			}
			this.checkString = this.barcode;
			return;
		}
		this.barcode = transformBarcode(barcode);
		// Group separators and line breaks are removed only for matching; this.barcode keeps them.
		String tmpBarcode = CharSetUtils.delete(this.barcode, new String[]{"\u001d\n\r"});

		Matcher fursMatcher = FURS_PATTERN.matcher(tmpBarcode);
		if (fursMatcher.matches()) {
			this.markCodeType = MarkCodeType.FURS;
			// The serial of a fur code is the scanned text, not the transformed one.
			this.serial = barcode;
			this.checkString = this.barcode;
			setFurs();
			return;
		}

		Matcher shoesMatcher = SHOES_PATTERN.matcher(tmpBarcode);
		Matcher blockMatcher = BLOCK_PATTERN.matcher(tmpBarcode);
		Matcher packMatcher = PACK_PATTERN.matcher(tmpBarcode);

		if (shoesMatcher.matches()) {
			setShoes();
			parse(tmpBarcode, shoesMatcher, 2, 5, 5);
			// A block code also fits the shoes pattern, because its 7-character serial followed by
			// 8005 lands in the 13-character shoes serial. So when characters 7 to 10 of that
			// serial are 8005 and the block pattern matches, the code is reclassified and parsed
			// again as a block.
			if (StringUtils.equalsIgnoreCase(serial.substring(7, 11), BLOCK_SUFFIX) && blockMatcher.matches()) {
				setBlock();
				parse(tmpBarcode, blockMatcher, 2, 5, 8);
			}
		} else if (blockMatcher.matches()) {
			setBlock();
			parse(tmpBarcode, blockMatcher, 2, 5, 8);
		} else if (packMatcher.matches()) {
			setBox();
			parse(tmpBarcode, packMatcher, 1, 3, 4);
		} else {
			this.markCodeType = MarkCodeType.UNKNOWN;
			checkString = this.barcode;
			return;
		}
		this.markCodeType = MarkCodeType.DataMatrix;
		// Example: for a pack starting 04600266011725-A9Hpdr, the check string is those 21
		// characters, the GTIN and serial.
		this.checkString = StringUtils.substringBefore(tmpBarcode, serial) + serial;

		String tBarcode = checkString;
		// When the rest after the serial starts with 91, directly or after a w, this.barcode is
		// rebuilt with a group separator before the 91 and before the first 92. A leading w or a
		// missing separator before 91 becomes one, and a trailing w before 92 is replaced by one
		// or one is appended.
		String tmp = StringUtils.substringAfter(tmpBarcode, checkString);
		if (StringUtils.startsWithAny(tmp, "91", "w91")){
			String tmp1 = StringUtils.substringBefore(tmp, "92");
			String tmp2 = "92" + StringUtils.substringAfter(tmp, "92");
			if (StringUtils.startsWith(tmp1, "91")) {
				tmp1 = "\u001d" + tmp1;
			}else{
				tmp1 = "\u001d" + StringUtils.substring(tmp1, 1);
			}
			if (StringUtils.endsWith(tmp1, "w")) {
				tmp1 = StringUtils.substring(tmp1, 0, StringUtils.length(tmp1) - 1) + "\u001d";
			}else{
				tmp1 = tmp1 + "\u001d";
			}
			tBarcode += tmp1;
			tBarcode += tmp2;
			this.barcode = tBarcode;
		}
	}

	/**
	 * True only for a valid EAN-13 or EAN-8 starting with 240000; blank input gives false.
	 */
	public static boolean isMarkedEanBarcode(String barcode) {
		if (StringUtils.isBlank(barcode)) {
			return false;
		}
		return (Validators.isEAN13correct(barcode) || Validators.isEAN8correct(barcode)) && StringUtils.startsWith(barcode, EAN_CODES_PREFIX);
	}

	/**
	 * eanGroup holds the 14-digit GTIN, the serial is the group just before mrpGroup, and
	 * tailGroup is the crypto tail. A bad length or check digit only logs and clears ean, so the
	 * code later reads as invalid instead of failing here.
	 */
	private void parse(String barcode, Matcher matcher, int eanGroup, int mrpGroup, int tailGroup) {
		String ean = matcher.group(eanGroup);
		// Example: 04600266011725 becomes 4600266011725, 13 digits.
		this.ean = StringUtils.stripStart(ean, "0");
	
		int eanLength = StringUtils.length(this.ean);

		if(eanLength != 13 && eanLength != 12 && eanLength != 8) {
			log.warn("Ошибка парсинга КиЗ {}. В штрих-коде {} длина ЕАN {} != 8, 12 или 13", barcode, this.ean, eanLength);
			this.ean = "";
		}

		if (!BarcodeValidator.validate(this.ean, eanLength)) {
			int expected = BarcodeUtils.calcEANCheckSum(StringUtils.substring(this.ean, 0, eanLength - 1), eanLength);
			String actual = StringUtils.substring(this.ean, eanLength - 1);
			log.warn("Ошибка парсинга КиЗ {}. В штрих-коде {} неверный контрольный разряд. Должен быть {}, а он {}", barcode, this.ean, expected, actual);
			this.ean = "";
		}

		this.serial = matcher.group(mrpGroup - 1);
		// Uses the local unstripped group, not the field, so the GTIN number survives a cleared
		// ean.
		this.gtin = Pair.of(Long.parseLong(ean), serial);
		// Each of the three patterns passed in has more groups than tailGroup - 1, so this branch
		// runs for all of them.
		if (matcher.groupCount() > tailGroup - 1) {
			this.cryptoTail = StringUtils.trimToNull(matcher.group(tailGroup));
			if (this.box) {
				this.mrpPart = StringUtils.substring(matcher.group(mrpGroup), 0, 4);
				parseBoxMRP(this.mrpPart);
			} else {
				// Example: ...8005012345 93... gives 012345, which parseBlockMRP turns into
				// 123.45. Without a 93, everything after 8005 is taken; without an 8005 the result
				// is empty and no price is set.
				this.mrpPart = StringUtils.substringBetween(barcode, BLOCK_SUFFIX, BLOCK_MRP_SUFFIX);
				if (this.mrpPart == null) {
					this.mrpPart = StringUtils.substringAfter(barcode, BLOCK_SUFFIX);
				}
				parseBlockMRP(this.mrpPart);
			}
		}
	}

	private void setBox() {
		shoes = false;
		block = false;
		box = true;
		
		goodsType = GoodsType.TOBACCO;
	}

	private void setBlock() {
		shoes = false;
		box = false;
		block = true;
		furs = false;
		
		goodsType = GoodsType.TOBACCO;
	}

	private void setShoes() {
		box = false;
		block = false;
		shoes = true;
		furs = false;
		
		goodsType = GoodsType.SHOES;
	}

	private void setFurs() {
		box = false;
		block = false;
		shoes = false;
		furs = true;
		
		goodsType = GoodsType.FURS;
	}

	/**
	 * Reads four characters as base-80 digits, most significant first, giving kopecks. Example:
	 * AAbA gives 27 * 80 = 2160 kopecks, that is 21.60.
	 */
	private void parseBoxMRP(String mrpData) {
		if (StringUtils.isBlank(mrpData)) {
			return;
		}
		int x = 0;
		int r = 3;
		// Base-80 decoding over ALPHABET, result in kopecks
		for(char c : mrpData.toCharArray()) {
			x += Math.pow(80, r--) * ALPHABET.indexOf((int) c);
		}
		maxRetailPrice = BigDecimal.valueOf(x).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
	}

	/**
	 * Reads the price as a whole number of kopecks, so 012345 gives 123.45; non-digit text leaves
	 * the price null instead of failing the parse.
	 */
	private void parseBlockMRP(String mrpData) {
		try {
			if (StringUtils.isNotBlank(mrpData)) {
				maxRetailPrice = BigDecimal.valueOf(Long.parseLong(mrpData)).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
			}
		} catch (Exception ignore) {
			maxRetailPrice = null;
		}
	}

	/**
	 * Removes the brackets around application identifiers. count starts at the number of 01 and 21
	 * identifiers already written without brackets, minus one for each bracketed (8005) and (93),
	 * and bracket pairs are unwrapped from the left until count reaches 2. Example:
	 * (01)04600266011725(21)-A9Hpdr(8005)012345(93)abcd starts at -2, so all four pairs are
	 * unwrapped.
	 */
	public static String transformBarcode(String excise) {
		if (excise == null) {
			return null;
		}

		Matcher matcher = BRACKETS_PATTERN.matcher(excise);
		StringBuffer sb = new StringBuffer();

		int count = 0;
		if (StringUtils.startsWith(excise, APPLICATION_PREFIX)) {
			count++;
			if (APPLICATION_ID.equals(StringUtils.substring(excise, 16, 18))) {
				count++;
			}
		}
		if (APPLICATION_ID.equals(StringUtils.substring(excise, 18, 20))) {
			count++;
		}
		if (StringUtils.contains(excise, "(8005)")) {
			count--;
		}
		if (StringUtils.contains(excise, "(93)")) {
			count--;
		}
		// find runs before the count check, so the match found once count reaches 2 is left
		// unreplaced and appendTail copies it unchanged.
		while (matcher.find() && count < 2) {
			String group = matcher.group(1);
			// The replacement holds only digits, so appendReplacement finds no group references in
			// it.
			matcher.appendReplacement(sb, group.substring(1, group.length()-1));
			count++;
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Two distinct instances are equal only if both are valid. Price and crypto tail are compared
	 * only when both sides have one, so a code scanned without its tail equals the same code with
	 * it.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ParsedExciseBarcode that = (ParsedExciseBarcode) o;
		if (!isValid() || !that.isValid()) {
			return false;
		}
		return Objects.equals(ean, that.ean) &&
				StringUtils.equals(serial, that.serial) &&
				box == that.box &&
				block == that.block &&
				shoes == that.shoes &&
				(maxRetailPrice == null || that.maxRetailPrice == null || maxRetailPrice.equals(that.maxRetailPrice)) &&
				(cryptoTail == null || that.cryptoTail == null || cryptoTail.equals(that.cryptoTail));
	}

	public String getBarcode() {
		return barcode;
	}

	public String getOriginalBarcode() {
		return originalBarcode;
	}

	/**
	 * The GTIN carries the GS1 prefix of Belarus (481).
	 */
	public boolean isBelarus() {
		return StringUtils.startsWith(ean, "481");
	}

	public Pair<Long, String> getGtin() {
		return gtin;
	}

	@Nullable
	public String getEan() {
		return ean;
	}

	@Nullable
	public String getCryptoTail() {
		return cryptoTail;
	}

	/**
	 * The GTIN as 14 digits with leading zeros, or null when none was parsed (fur codes).
	 */
	@Nullable
	public String getProductCode() {
		return gtin.getLeft() != null ? StringUtils.leftPad(String.valueOf(gtin.getLeft()), 14, '0') : null;
	}

	/**
	 * The marking group the code's pattern shows (tobacco, shoes, furs); null for any other code.
	 */
	@Nullable
	public CRPTProductGroup getCrptGroup() {
		if (goodsType == null) {
			return null;
		}
		switch (goodsType) {
			case TOBACCO:
				return CRPTProductGroup.tobacco;
			case SHOES:
				return CRPTProductGroup.shoes;
			case FURS:
				return CRPTProductGroup.furs;
			default:
				return null;
		}
	}

	public boolean isBeer() {
		CRPTProductGroup group = getCrptGroup();
		return group != null && group.isBeer();
	}

	public boolean isTobacco() {
		return box || block;
	}

	public boolean isBox() {
		return box;
	}

	public boolean isBlock() {
		return block;
	}

	public boolean isShoes() {
		return shoes;
	}

	public boolean isFurs() {
		return furs;
	}

	/**
	 * EAN codes are always valid here, fur codes need the furs flag, and DataMatrix codes need a
	 * goods flag plus a non-empty ean, which parse clears on a bad length or check digit.
	 */
	public boolean isValid() {
		if (markCodeType == null) {
			return false;
		}
		switch (markCodeType) {
			case EAN8:
			case EAN13:
				return true;
			case FURS:
				return furs;
			case DataMatrix:
				return (box||block||shoes) && StringUtils.isNoneBlank(ean);
			default:
				return false;
		}
	}

	@Nullable
	public BigDecimal getMaxRetailPrice() {
		// Returns null whenever the setting is off, even if a price was parsed.
		return edoSettings.isUseMaxRetailPrice() ? maxRetailPrice : null;
	}

	@Nullable
	public String getSerial() {
		return serial;
	}

	/**
	 * goodsType falls back to the parsed one. The mark code and then the GTIN as 12 upper-case hex
	 * digits are written as two-character pairs, each preceded by $, followed by the serial and
	 * price characters unchanged. Example: GTIN 255 gives $00$00$00$00$00$FF. Returns null when no
	 * GTIN number exists, as for fur codes.
	 */
	public String formatExciseForVikiPrint(GoodsType goodsType, boolean optionInfoActivated) {
		
		goodsType = (goodsType == null) ? this.goodsType : goodsType;
		
		if (getGtin() != null && getGtin().getLeft() != null) {
			StringBuilder builder = new StringBuilder();
			for (String s : VIKI_PRINT_SPLIT_PATTERN.split(goodsType.getMarkCode(optionInfoActivated))) {
				builder.append('$').append(s);
			}
			String hexGtin = StringUtils.leftPad(Long.toHexString(getGtin().getLeft()), 12, '0').toUpperCase();
			for (String s : VIKI_PRINT_SPLIT_PATTERN.split(hexGtin)) {
				builder.append('$').append(s);
			}
			if (getGtin().getRight() != null) {
				builder.append(getGtin().getRight());
			}
			if (mrpPart != null) {
				builder.append(mrpPart);
			}
			return builder.toString();
		}
		return null;
	}
	
	/**
	 * Builds a hex string and returns its bytes in Base64. The string is the mark code, then
	 * either 12 zeros and each barcode character as two hex digits for furs, or the GTIN as 12 hex
	 * digits and the serial plus price characters as two hex digits each. Unlike the dollar form,
	 * a null goodsType gives null with no fallback.
	 */
	public String formatExciseForKabinet(GoodsType goodsType, boolean optionInfoActivated){
		if(goodsType == null) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder(goodsType.getMarkCode(optionInfoActivated));
		
		if (goodsType == GoodsType.FURS) {
			builder.append(StringUtils.repeat('0', 12));
			for (char c:barcode.toCharArray()){
				builder.append(String.format("%02x", (int) c));
			}
		} else if (getGtin() != null) {
			builder.append(StringUtils.leftPad(Long.toHexString(getGtin().getLeft()), 12, '0').toUpperCase());
			
			if (getGtin().getRight() != null){
				String serialAndMRP = getGtin().getRight() + StringUtils.defaultIfBlank(mrpPart, "");
				for(char c : serialAndMRP.toCharArray()){
					// Example: serial A1 becomes 4131.
					builder.append(String.format("%02x", (int) c));
				}
			}
		}
		
		String productCode = builder.toString();

		// Each pair of hex digits becomes one byte, so the buffer is half the string length.
		ByteBuffer byteBuffer = ByteBuffer.allocate(productCode.length() / 2);
		
		Stream.of(VIKI_PRINT_SPLIT_PATTERN.split(productCode))
				.map(c -> (byte) Integer.parseInt(c,16))
				.forEach(byteBuffer::put);
		
		return Base64.getEncoder().encodeToString(byteBuffer.array());
	}

	@Override
	public String toString() {
		return "ParsedExciseBarcode {" + "\r\n\t" +
				"barcode='" + StringUtils.defaultIfBlank(barcode, "null") + "'" + "\r\n\t" +
				"markCodeType='" + markCodeType + "'" + "\r\n\t" +
				"checkString='" + StringUtils.defaultIfBlank(checkString, "null") + "'" + "\r\n\t" +
				"gtin='" + ObjectUtils.defaultIfNull(pairToString(gtin), "null") + "'" + "\r\n\t" +
				"serial='" + StringUtils.defaultIfBlank(serial, "null") + "'" + "\r\n\t" +
				"ean='" + StringUtils.defaultIfBlank(ean, "null") + "'" + "\r\n\t" +
				"cryptoTail='" + StringUtils.defaultIfBlank(cryptoTail, "null") + "'" + "\r\n\t" +
				"maxRetailPrice='" + (maxRetailPrice != null ? maxRetailPrice.setScale(2, RoundingMode.HALF_UP).toString() : "null") + "'" + "\r\n\t" +
				"box='" + box + "'" + "\r\n\t" +
				"block='" + block + "'" + "\r\n\t" +
				"shoes='" + shoes + "'" + "\r\n\t" +
				"furs='" + furs + "'" + "\r\n" +
				"}";
	}

	/**
	 * Null keys or values print as null, so a pair without a serial prints as {GTIN:null}.
	 */
	private String pairToString(Pair<?, ?> pair) {
		return Optional.ofNullable(pair).map(p -> new StringBuilder("{").append(ObjectUtils.defaultIfNull(p.getKey(), "null")).append(":").append(ObjectUtils.defaultIfNull(p.getValue(), "null")).append("}").toString()).orElse("null");
	}

	public MarkCodeType getMarkCodeType() {
		return markCodeType;
	}

	/**
	 * Only DataMatrix shoes codes whose ean, with leading zeros stripped, starts with 2.
	 */
	public boolean isShoesSimpleMarkingExcise() {
		return markCodeType == MarkCodeType.DataMatrix && shoes && StringUtils.startsWith(ean, SIMPLE_MARKING_GTIN_PREFIX);
	}

    /**
     * The code up to the serial for DataMatrix, otherwise the whole code, as set in the
     * constructors.
     */
    public String getCheckString() {
        return checkString;
    }

}
