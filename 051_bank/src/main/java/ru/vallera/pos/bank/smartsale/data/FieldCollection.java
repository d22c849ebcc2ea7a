/*
 * Decodes and encodes a tag-length-value message in which each field is a one-byte number, a
 * two-byte little-endian length and the field's text. The byte-array constructor walks the buffer
 * and fills typed fields by number. toArray writes a fixed subset of fields back in ascending
 * number order, and toAuthorizationData maps response fields into an AuthorizationData.
 * Certificate blocks from fields 86 and 91 share one map keyed by their label. getOperationType
 * derives a connector action from commandMode2 and commandMode, and stores a default commandMode
 * of 1 when none is set.
 */
package ru.vallera.pos.bank.smartsale.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.BankUtils;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.utils.time.Now;

public class FieldCollection {
	private static final Logger log = LoggerFactory.getLogger(FieldCollection.class);

	/**
	 * Used only to decode incoming field bytes in the constructor; the write path relies on
	 * String.getBytes() instead.
	 */
	private static final Charset CHARSET = Charset.forName("cp1251");

	/**
	 * Keys are the label captured before each block ("CA", "CC" or "PK"); a later block with the
	 * same label replaces the earlier one.
	 */
	private final HashMap<String, String> certificates = new HashMap<>();
	/**
	 * Reluctant quantifiers make each find() stop at the first END line, so the loop in the
	 * constructor collects several blocks. DOTALL lets the block span line breaks.
	 */
	private static final Pattern CERTIFICATE_PATTERN = Pattern.compile(".*?(CA|CC):(-----BEGIN CERTIFICATE-----.+?-----END CERTIFICATE-----).*?", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Looser variant used for field 86: accepts CA or PK labels, allows any text between the label
	 * and the block, and matches either CERTIFICATE or PK armour lines.
	 */
	private static final Pattern GAZPROM_CERTIFICATE_PATTERN = Pattern.compile(".*?(CA|PK):.*?(-----BEGIN (?:CERTIFICATE|PK)-----.+?-----END (?:CERTIFICATE|PK)-----)", Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Raw bytes of fields 70 and 69, kept next to the decoded strings so binary content survives
	 * without charset conversion. The setters store the caller's array itself, not a copy.
	 */
	private byte[] tcpParamsbytes;
	private byte[] tcpParams69bytes;

	public FieldCollection setTcpParamsbytes(byte[] tcpParamsBytes) {
		this.tcpParamsbytes = tcpParamsBytes;
		return this;
	}

	public FieldCollection setTcpParams69bytes(byte[] tcpParams69bytes) {
		this.tcpParams69bytes = tcpParams69bytes;
		return this;
	}

	public FieldCollection() {}

	/**
	 * Fields may arrive in any order; a repeated number overwrites the earlier value, except print
	 * rows and certificates, which accumulate. A non-numeric value in a numeric field throws
	 * NumberFormatException and aborts the whole parse, while a bad date is only logged and leaves
	 * its field null.
	 */
	public FieldCollection(byte[] data, int offset, int length) {
		int ptr = 0;
		// Bytes actually available after offset, capped at the requested length. For example, data
		// of 10 bytes with offset 2 and length 20 gives a limit of 8.
		int limit = Math.min(data.length - offset, length);
		while (ptr < Math.min(data.length, length)) {

			// field number, then little-endian 2-byte length, then field data
			if (ptr + 3 > limit) {
				throw new IllegalArgumentException("Truncated field header at position " + ptr);
			}
			byte fieldNum = data[offset + ptr++];
			// The low byte comes first; masking with 0xff prevents sign extension of negative
			// bytes. For example, 0x2C then 0x01 gives 44 + 256 = 300.
			int len = data[offset + ptr++] & 0x00ff;
			len |= (data[offset + ptr++] << 8) & 0xff00;
			if (len > limit - ptr) {
				throw new IllegalArgumentException("Field " + fieldNum + " length " + len + " exceeds available data at position " + ptr);
			}
			byte[] dest = new byte[len];
			System.arraycopy(data, offset + ptr, dest, 0, len);
			String fieldData = new String(dest, CHARSET);

			ptr += len;

			// fieldNum is a signed byte, so numbers above 127 read as negative and reach the
			// default branch.
			switch (fieldNum) {
				case 0 -> {
					amount = Long.parseLong(fieldData);
				}
				case 1 -> {
					additionalAmount = Long.parseLong(fieldData);
				}
				case 4 -> {
					currencyCode = Long.parseLong(fieldData);
				}
				case 6 -> {
					try {
						hostDateTime = DATE_TIME_FORMAT.parse(fieldData);
					} catch (ParseException e) {
						log.error("Error on parse host date time", e);
					}
				}
				case 10 -> {
					PAN = CSStringUtils.removeNonPrintableChars(fieldData);
				}
				case 11 -> {
					try {
						cardExpiryDate = MONTH_FORMAT.parse(fieldData);
					} catch (ParseException e) {
						log.error("Error on parse card expiration date", e);
					}
				}
				case 13 -> {
					authCode = CSStringUtils.removeNonPrintableChars(fieldData);
				}
				case 14 -> {
					refNumber = fieldData;
				}
				case 15 -> {
					responseCodeHost = CSStringUtils.removeNonPrintableChars(fieldData);
				}
				case 19 -> {
					textResponse = CSStringUtils.removeNonPrintableChars(fieldData);
				}
				case 21 -> {
					try {
						cashDateTime = DATE_TIME_FORMAT.parse(fieldData);
					} catch (ParseException e) {
						log.error("Error on parse cash date time", e);
					}
				}
				case 23 -> {
					hostTransId = Long.parseLong(fieldData);
				}
				case 25 -> {
					operationCode = Long.parseLong(fieldData);
				}
				case 26 -> {
					cashTransId = Long.parseLong(fieldData);
				}
				case 27 -> {
					// Goes through the setter so that the 1..15 character rule applies;
					// out-of-range ids become null.
					setTerminalId(CSStringUtils.removeNonPrintableChars(fieldData));
				}
				case 28 -> {
					merchantId = CSStringUtils.removeNonPrintableChars(fieldData);
				}
				case 39 -> {
					status = Long.parseLong(fieldData);
				}

				case 64 -> {
					// Byte.parseByte throws for values outside -128..127.
					commandMode = Byte.parseByte(fieldData);
				}
				case 65 -> {
					commandMode2 = Long.parseLong(fieldData);
				}
				case 67 -> {
					commandExecutionStatus = Long.parseLong(fieldData);
				}
				case 69 -> {
					tcpParams69 = fieldData;
					tcpParams69bytes = dest;
				}
				case 70 -> {
					tcpParams = fieldData;
					tcpParamsbytes = dest;
				}
				case 86 -> {
					// Each match is stored under its label, so one field can supply both a CA
					// certificate and a PK key.
					Matcher matcher = GAZPROM_CERTIFICATE_PATTERN.matcher(fieldData);
					while (matcher.find()) {
						certificates.put(matcher.group(1), matcher.group(2));
					}
				}
				case 90 -> {
					// Rows are separated by '~' and items by '^'. Only rows with exactly three
					// items are kept, for example "T^Name^Value". Because split drops trailing
					// empty strings, "T^Name^" yields two items and is skipped.
					String[] rows = fieldData.split("~");
					for (String row : rows) {
						String[] rowItems = row.split("\\^");
						if (rowItems.length == 3) {
							PrintData pd = new PrintData();
							pd.setTag(PrintData.PrintDataTags.getPrintDataTagsByTag(rowItems[0]));
							pd.setName(rowItems[1]);
							pd.setValue(rowItems[2]);
							printData.add(pd);
						}
					}
				}
				case 91 -> {
					Matcher matcher = CERTIFICATE_PATTERN.matcher(fieldData);
					while (matcher.find()) {
						certificates.put(matcher.group(1), matcher.group(2));
					}
				}
				default -> {
					// The pointer has already moved past the data, so unknown fields are skipped
					// and parsing continues.
					log.debug("Not yet supported field ({}) with data:\n{}", fieldNum, fieldData);
				}
			}
		}
	}

	/**
	 * Encodes with String.getBytes(), the platform default charset, then writes the bytes as one
	 * field.
	 */
	private void writeField(int position, String field, ByteArrayOutputStream out) throws IOException {
		if (field != null) {
			writeField(position, field.getBytes(), out);
		}
	}

	/**
	 * Layout mirrors the constructor: the number as one byte, then the length low byte first and
	 * high byte second. Only two length bytes are written, so lengths above 65535 lose their upper
	 * bits. A null field writes nothing, so absent fields simply do not appear in the output.
	 */
	private void writeField(int position, byte[] field, ByteArrayOutputStream out) throws IOException {
		if (field != null) {
			out.write((byte) position);
			out.write((byte) field.length);
			out.write((byte) (field.length >> 8));
			out.write(field);
		}
	}

	/**
	 * Numbers are sent as plain decimal text without padding, such as 150 as "150".
	 */
	private void writeField(int position, Long field, ByteArrayOutputStream out) throws IOException {
		if (field != null) {
			writeField(position, Long.toString(field), out);
		}
	}

	private void writeField(int position, Byte field, ByteArrayOutputStream out) throws IOException {
		if (field != null) {
			writeField(position, Byte.toString(field), out);
		}
	}

	/**
	 * Dates are formatted as text with the given pattern; a null date writes nothing.
	 */
	private void writeField(int position, Date field, DateFormat dateFormat, ByteArrayOutputStream out) throws IOException {
		if (field != null) {
			writeField(position, dateFormat.format(field), out);
		}
	}

	/**
	 * DATE_TIME_FORMAT is 14 digits without separators (year, month, day, hour, minute, second).
	 * MONTH_FORMAT is a two-digit year followed by the month. Both are shared by parsing and
	 * toArray.
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("yyMM");

	/**
	 * Fields 64 and 65; together they select the connector action returned by getOperationType.
	 */
	private Byte commandMode;
	private Long commandMode2;
	private Long commandExecutionStatus;

	private String tcpParams;
	private String tcpParams69;

	private Long amount;
	private Long additionalAmount;
	private Long currencyCode;
	private Date hostDateTime;
	private Byte cardEntryMode;
	private String PAN;
	private Date cardExpiryDate;
	private String authCode;
	private String refNumber;
	private String responseCodeHost;
	private Date cashDateTime;
	private Long hostTransId;
	private Long operationCode;
	private Long cashTransId;
	private String terminalId;
	private String merchantId;
	private Long status;
	private List<PrintData> printData = new ArrayList<>();
	private String textResponse;
	private Long qrCodeDuration;

	/**
	 * Only these three operation codes count as known; toAuthorizationData falls back to the
	 * request's code for any other value, including null.
	 */
	private static final Map<Long, BankOperationType> operationTypeMap = new HashMap<>();

	static {
		operationTypeMap.put(BankConstants.SALE, BankOperationType.SALE);
		operationTypeMap.put(BankConstants.REFUND, BankOperationType.REFUND);
		operationTypeMap.put(BankConstants.REVERSAL, BankOperationType.REVERSAL);
	}

	/**
	 * Fields parsed from a response but absent here, such as the host date, response code, text
	 * response, host transaction id, merchant id, print rows and certificates, are not re-sent.
	 */
	public byte[] toArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeField(0, amount, out);
		writeField(1, additionalAmount, out);
		writeField(4, currencyCode, out);
		writeField(8, cardEntryMode, out);
		writeField(10, PAN, out);
		writeField(11, cardExpiryDate, MONTH_FORMAT, out);
		writeField(13, authCode, out);
		// Left-padded with zeros to 12 characters, so "12345" becomes "000000012345". leftPad does
		// not shorten longer values.
		writeField(14, refNumber == null ? null : StringUtils.leftPad(refNumber, 12, '0'), out);
		writeField(21, cashDateTime, DATE_TIME_FORMAT, out);
		writeField(25, operationCode, out);
		writeField(26, cashTransId, out);
		writeField(27, terminalId, out);
		writeField(39, status, out);
		writeField(57, qrCodeDuration, out);

		writeField(64, commandMode, out);
		if (commandMode2 != null) {
			// Zero-padded to five digits, so 7 is sent as "00007".
			writeField(65, new DecimalFormat("00000").format(commandMode2), out);
		}
		writeField(67, commandExecutionStatus, out);

		// The text form is written first, then the raw bytes; each is written only when non-null.
		writeField(69, tcpParams69, out);
		writeField(69, tcpParams69bytes, out);

		writeField(70, tcpParams, out);
		writeField(70, tcpParamsbytes, out);

		writeField(71, caption, out);

		// Raw QR bytes go out as field 86, the same number that incoming data uses for
		// certificates.
		writeField(86, qrCodeData, out);

		out.flush();
		return out.toByteArray();
	}

	/**
	 * The date is taken from Now.date() at call time, not from the parsed host date, and the PAN
	 * is masked before it is stored on the card.
	 */
	public AuthorizationData toAuthorizationData(Long requestOperationCode) {
		AuthorizationData result = new AuthorizationData();
		result.setAmount(amount);
		result.setDate(Now.date());
		if (PAN != null) {
			BankCard card = new BankCard();
			card.setCardNumber(BankUtils.maskCardNumber(PAN));
			result.setCard(card);
		}
		result.setAuthCode(authCode);
		result.setRefNumber(refNumber);
		result.setResponseCode(responseCodeHost);
		result.setMessage(textResponse);
		result.setHostTransId(hostTransId);
		// HashMap.containsKey(null) is false, so a missing response code also falls back to
		// requestOperationCode. If the request code is also unknown, the operation type resolved
		// below is null.
		result.setOperationCode(operationTypeMap.containsKey(operationCode) ? operationCode : requestOperationCode);
		result.setCashTransId(cashTransId);
		result.setTerminalId(terminalId);
		result.setMerchantId(merchantId);
		result.setResultCode(status);
		// Success means exactly status 1; a null status or any other value gives false.
		result.setStatus(status != null && status == 1L);
		result.setOperationType(operationTypeMap.getOrDefault(operationCode, operationTypeMap.get(requestOperationCode)));

		return result;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getClass().getSimpleName()).append('\n');
		if (amount != null) {
			result.append("[0] amount=").append(amount).append('\n');
		}
		if (additionalAmount != null) {
			result.append("[1] additionalAmount=").append(additionalAmount).append('\n');
		}
		if (currencyCode != null) {
			result.append("[4] currencyCode=").append(currencyCode).append('\n');
		}
		if (hostDateTime != null) {
			result.append("[6] hostDateTime=").append(hostDateTime).append('\n');
		}
		if (cardEntryMode != null) {
			result.append("[8] cardEntryMode=").append(cardEntryMode).append('\n');
		}
		if (PAN != null) {
			result.append("[10] PAN=").append(BankUtils.maskCardNumber(PAN)).append('\n');
		}
		if (cardExpiryDate != null) {
			result.append("[11] cardExpiryDate=").append(cardExpiryDate).append('\n');
		}
		if (authCode != null) {
			result.append("[13] authCode=").append(authCode).append('\n');
		}
		if (refNumber != null) {
			result.append("[14] refNumber=").append(refNumber).append('\n');
		}
		if (responseCodeHost != null) {
			result.append("[15] responseCodeHost=").append(responseCodeHost).append('\n');
		}
		if (textResponse != null) {
			result.append("[19] textResponse=").append(textResponse).append('\n');
		}
		if (cashDateTime != null) {
			result.append("[21] cashDateTime=").append(cashDateTime).append('\n');
		}
		if (hostTransId != null) {
			result.append("[23] hostTransId=").append(hostTransId).append('\n');
		}
		if (operationCode != null) {
			result.append("[25] operationCode=").append(operationCode).append('\n');
		}
		if (cashTransId != null) {
			result.append("[26] cashTransId=").append(cashTransId).append('\n');
		}
		if (terminalId != null) {
			result.append("[27] terminalId=").append(terminalId).append('\n');
		}
		if (merchantId != null) {
			result.append("[28] merchantId=").append(merchantId).append('\n');
		}
		if (status != null) {
			result.append("[39] status=").append(status).append('\n');
		}
		if (printData != null) {
			for (PrintData row : printData) {
				result.append("[90] printData=").append(row.getTag()).append(' ').append(row.getName()).append(' ').append(row.getValue()).append('\n');
			}
		}

		if (commandMode != null) {
			result.append("[64] commandMode=").append(commandMode).append('\n');
		}
		if (commandMode2 != null) {
			result.append("[65] commandMode2=").append(commandMode2).append('\n');
		}
		if (commandExecutionStatus != null) {
			result.append("[67] commandExecutionStatus=").append(commandExecutionStatus).append('\n');
		}
		if (tcpParams69 != null) {
			result.append("[69] tcpParams69=").append(tcpParams69).append('\n');
		}
		if (tcpParams69bytes != null) {
			result.append("[69] tcpParams69bytes(").append(tcpParams69bytes.length).append(")=").append(Arrays.toString(tcpParams69bytes)).append('\n');
		}
		if (tcpParamsbytes != null) {
			result.append("[70] tcpParamsBytes(").append(tcpParamsbytes.length).append(")=").append(BytesUtils.toString(tcpParamsbytes)).append('\n');
		}
		if (tcpParams != null) {
			result.append("[70] tcpParams=").append(tcpParams).append('\n');
		}
		if (!certificates.isEmpty()) {
			result.append("[91] certificates=").append(certificates).append('\n');
		}
		return result.toString();
	}

	/**
	 * Each getter returns null when no block with that label was parsed; a "PK" entry can come
	 * only from field 86.
	 */
	public String getCACertificate() {
		return this.certificates.get("CA");
	}

	public String getCCCertificate() {
		return this.certificates.get("CC");
	}

	public String getPrivateKey() {
		return this.certificates.get("PK");
	}

	public FieldCollection setAmount(Long amount) {
		this.amount = amount;
		return this;
	}

	public FieldCollection setCurrencyCode(Long currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}

	public FieldCollection setCardEntryMode(Byte cardEntryMode) {
		this.cardEntryMode = cardEntryMode;
		return this;
	}

	public FieldCollection setAuthCode(String authCode) {
		this.authCode = authCode;
		return this;
	}

	public FieldCollection setRefNumber(String refNumber) {
		this.refNumber = refNumber;
		return this;
	}

	public FieldCollection setCashDateTime(Date cashDateTime) {
		this.cashDateTime = cashDateTime;
		return this;
	}

	public Long getOperationCode() {
		return operationCode;
	}

	public FieldCollection setOperationCode(Long operationCode) {
		this.operationCode = operationCode;
		return this;
	}

	public FieldCollection setCashTransId(Long cashTransId) {
		this.cashTransId = cashTransId;
		return this;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public FieldCollection setTerminalId(String terminalId) {
		this.terminalId = validateTerminalId(terminalId);
		return this;
	}

	private String validateTerminalId(String terminalId) {
		// StringUtils.length treats null as 0, so null, empty and ids of 16 or more characters all
		// become null.
		int length = StringUtils.length(terminalId);
		return length > 0 && length < 16 ? terminalId : null;
	}

	/**
	 * Returns the live list. After setPrintData it is an immutable single-element list, so adding
	 * to it throws UnsupportedOperationException.
	 */
	List<PrintData> getPrintData() {
		return printData;
	}

	public void setAdditionalAmount(Long additionalAmount) {
		this.additionalAmount = additionalAmount;
	}

	public Long getCommandExecutionStatus() {
		return commandExecutionStatus;
	}

	public FieldCollection setCommandMode(Byte commandMode) {
		this.commandMode = commandMode;
		return this;
	}

	public FieldCollection setCommandMode2(Long commandMode2) {
		this.commandMode2 = commandMode2;
		return this;
	}

	public FieldCollection setCommandExecutionStatus(Long commandExecutionStatus) {
		this.commandExecutionStatus = commandExecutionStatus;
		return this;
	}

	public String getTcpParams() {
		return tcpParams;
	}

	public byte[] getTcpParamsbytes() {
		return tcpParamsbytes;
	}

	public byte[] getTcpParams69bytes() {
		return tcpParams69bytes;
	}

	/**
	 * Calls getOperationType, which may set commandMode to its default as a side effect.
	 */
	public boolean isConnectOperation() {
		return getOperationType() == OperationType.CONNECT;
	}

	public boolean isDisconnectOperation() {
		return getOperationType() == OperationType.DISCONNECT;
	}

	/**
	 * A null commandMode2 means no connector action. Checks run in order: server connection (its
	 * direction taken from commandMode), then SSL socket (commandMode ignored), then send/read
	 * data. Any other combination returns null.
	 */
	public OperationType getOperationType() {
		if (commandMode2 == null) {
			return null;
		}

		if (commandMode == null) {
			// The default is stored in the field, not just used locally, so a later toArray also
			// sends field 64 with value 1.
			commandMode = (byte) 1;
		}

		if (commandMode2 == BankConstants.COMMAND_MODE_2_SERVER_CONNECTION) {
			if (commandMode == BankConstants.COMMAND_MODE_TO_HOST) {  // close connection
				return OperationType.DISCONNECT;
			} else if (commandMode == BankConstants.COMMAND_MODE_TO_TERMINAL) { // open connection
				return OperationType.CONNECT;
			}
		}

		if(commandMode2 == BankConstants.COMMAND_MODE_2_SERVER_CONNECTION_SSL) {
			return OperationType.OPEN_SSL_SOCKET;
		}

		if (commandMode2 == BankConstants.COMMAND_MODE_2_SEND_DATA) {
			if (commandMode == BankConstants.COMMAND_MODE_TO_HOST) {  // Terminal -> host

				return OperationType.SEND_DATA;

			} else if (commandMode == BankConstants.COMMAND_MODE_TO_TERMINAL) { // Host -> terminal
				return OperationType.READ_DATA;
			}
		}
		return null;
	}

	/**
	 * True only for the user-command operation code when a connector action can also be derived
	 * from the command mode fields.
	 */
	public boolean isConnectorOperation() {
		return getOperationCode()!=null &&
				getOperationCode() == BankConstants.EXECUTE_USER_COMMAND
				&& getOperationType() != null;
	}

	public Long getStatus() {
		return status;
	}

	public String getTextResponse() {
		return textResponse;
	}

	/**
	 * Takes a primitive, so status can be set but cannot be cleared back to null through this
	 * setter.
	 */
	public FieldCollection setStatus(long status) {
		this.status = status;
		return this;
	}

	/**
	 * Replaces any parsed rows with one entry tagged FIRST_SLIP_TAG and named "slip".
	 */
	public FieldCollection setPrintData(String printData) {
		PrintData data = new PrintData();
		data.setTag(PrintData.PrintDataTags.FIRST_SLIP_TAG);
		data.setName("slip");
		data.setValue(printData);
		this.printData = Collections.singletonList(data);
		return this;
	}

	private String caption;
	private byte [] qrCodeData;

	/**
	 * Sent as field 57 by toArray; like the other numbers it is written as plain decimal text.
	 */
	public FieldCollection setQrCodeDuration(Long qrCodeDuration) {
		this.qrCodeDuration = qrCodeDuration;
		return this;
	}

	public FieldCollection setQrCodeData(byte[] qrCodeData) {
		this.qrCodeData = qrCodeData;
		return this;
	}
}
