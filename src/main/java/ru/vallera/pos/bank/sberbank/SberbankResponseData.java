package ru.vallera.pos.bank.sberbank;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.filebased.ResponseData;

/**
 * The response file ("e") of the pinpad program, one value a line:
 * <ol>
 * <li>result code and message, "code,message" (code 0 is success; without a message the text of
 * the code is taken)</li>
 * <li>card number</li>
 * <li>card expiry date, MM/YY</li>
 * <li>authorization code</li>
 * <li>operation number in the terminal</li>
 * <li>card type</li>
 * <li>Sberbank card flag</li>
 * <li>terminal number</li>
 * <li>date and time of the operation</li>
 * <li>reference number (RRN)</li>
 * <li>card number hash</li>
 * </ol>
 * Missing lines leave their values empty.
 */
public class SberbankResponseData implements ResponseData {

	private static final Logger log = LoggerFactory.getLogger(SberbankResponseData.class);

	private String responseCode;
	private String message;
	private String cardNumber;
	private String expiryDate;
	private String authCode;
	private String cardType;
	private String terminalId;
	private String refNumber;
	private String cardHash;

	@Override
	public ResponseData parseResponseFile(List<String> lines) {
		SberbankResponseData data = new SberbankResponseData();
		String first = line(lines, 0);
		data.responseCode = StringUtils.trimToNull(StringUtils.substringBefore(first, ","));
		data.message = StringUtils.trimToNull(StringUtils.substringAfter(first, ","));
		if (data.message == null && data.responseCode != null) {
			try {
				data.message = StringUtils.trimToNull(new ErrorHandler().getErrorMessageByCode(data.responseCode));
			} catch (NumberFormatException e) {
				data.message = data.responseCode;
			}
		}
		data.cardNumber = line(lines, 1);
		data.expiryDate = line(lines, 2);
		data.authCode = line(lines, 3);
		data.cardType = line(lines, 5);
		data.terminalId = line(lines, 7);
		data.refNumber = line(lines, 9);
		data.cardHash = line(lines, 10);
		return data;
	}

	private static String line(List<String> lines, int i) {
		return i < lines.size() ? StringUtils.trimToNull(lines.get(i)) : null;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getResponseCode() {
		return responseCode;
	}

	@Override
	public String getAuthCode() {
		return authCode;
	}

	@Override
	public String getTerminalId() {
		return terminalId;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	@Override
	public BankCard getBankCard() {
		if (cardNumber == null) {
			return null;
		}
		BankCard card = new BankCard();
		card.setCardNumber(cardNumber);
		card.setCardNumberHash(cardHash);
		card.setCardType(cardType);
		if (expiryDate != null) {
			try {
				card.setExpiryDate(new SimpleDateFormat("MM/yy").parse(expiryDate));
			} catch (ParseException e) {
				log.warn("Wrong card expiry date {}", expiryDate);
			}
		}
		return card;
	}

	@Override
	public boolean isSuccessful() {
		return "0".equals(responseCode);
	}

	@Override
	public ResponseData logResponseFile() {
		log.info("Response: code={}, message={}, authCode={}, terminalId={}, refNumber={}", responseCode, message, authCode, terminalId, refNumber);
		return this;
	}

	@Override
	public String getRefNumber() {
		return refNumber;
	}
}
