/*
 * Converts terminal results into operator-facing text: a fixed table of four result codes supplies
 * a fallback message only when the terminal sent a blank one, and slip print data is split into
 * one list of lines per slip.
 */
package ru.vallera.pos.bank.smartsale.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.bank.datastruct.AuthorizationData;

public class ResultMapper {

	private static final Map<Long, String> messagesForResultCodes = new HashMap<>();
	/**
	 * CRLF is tried before lone LF so "A\r\nB" splits into "A","B" without a stray carriage
	 * return.
	 */
	private static final Pattern SLIP_ITEM_SEPARATOR = Pattern.compile("\r\n|\n\r|\n");

	static {
		messagesForResultCodes.put(0l, "Неопределенный статус. Транзакция не выполнена");
		messagesForResultCodes.put(16l, "Отказано. Транзакция проведена, но ее одобрение не получено");
		messagesForResultCodes.put(34l, "Нет соединения");
		messagesForResultCodes.put(53l, "Операция прервана");
	}

	public static void setAuthorizationDataMessage(AuthorizationData ad){
		ad.setMessage(getAuthorizationDataMessage(ad.getMessage(), ad.getResultCode()));
	}

	/**
	 * Генерация сообщения для отображения на пользовательском интерфейсе.
	 */
	public static String getAuthorizationDataMessage(String message, Long status) {
		// A non-blank terminal message always wins; a blank message with status 34 becomes the
		// connection text, while null or an unmapped status returns the blank message unchanged.
		if (StringUtils.isBlank(message) && status != null && messagesForResultCodes.containsKey(status)){
			return messagesForResultCodes.get(status);
		}
		return message;
	}

	public static List<List<String>> generateBankSlip(FieldCollection result) {
		List<List<String>> slip = new ArrayList<>();

		if (result.getPrintData() != null) {
			for (PrintData printData : result.getPrintData()) {
				// Only first and second slip tags produce slips; other print data is skipped, and
				// null print data yields an empty list.
				if (printData.getTag() == PrintData.PrintDataTags.FIRST_SLIP_TAG ||
						printData.getTag() == PrintData.PrintDataTags.SECOND_SLIP_TAG) {
					List<String> slipItem = new ArrayList<>();
					// Pattern.split drops trailing empty strings, so final line breaks add no
					// blank lines.
					Collections.addAll(slipItem, SLIP_ITEM_SEPARATOR.split(printData.getValue()));
					slip.add(slipItem);
				}
			}
		}

		return slip;
	}
}
