/*
 * Renders each display event as text lines and sends them to the screen row by row. Each event
 * handler picks the template named after itself from a TemplateProcessor built over
 * textCD-templates.xml. It fills that template from eventProperties at the width the subclass
 * reports and passes the resulting lines to printScreen. weightPosition instead builds its two
 * lines directly from the weight and cost. printScreen calls clearText(), writes line i at row i,
 * column 0, through the subclass's displayTextAt, and logs the same lines inside a frame of
 * asterisks.
 */
package ru.vallera.pos.customerdisplay.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.customerdisplay.JuristicPerson;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.customerdisplay.templates.TemplateProcessor;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;

/**
 * Subclasses supply the positioned text writer and the line width, and the event handling is done
 * here.
 */
public abstract class TextCustomerDisplayPluginAbstract extends CustomerDisplayPluginAbstract{

	private final Logger log = LoggerFactory.getLogger(TextCustomerDisplayPluginAbstract.class); 
	
	/**
	 * One processor per plugin instance, shared by every template-based handler.
	 */
	private TemplateProcessor templateProcessor = new TemplateProcessor("textCD-templates.xml");
	private static final char BORDER_CHAR = '*';
	
	/**
	 * Called by printScreen with the list index as row, starting at 0, and column 0 for every
	 * line.
	 */
	protected abstract void displayTextAt(int row, int column, String text) throws CustomerDisplayPluginException;
	/**
	 * Width in characters used for template layout, for the weight line and for the log frame;
	 * below 20 the weight line drops its unit.
	 */
	protected abstract int getMaxCharPerLine();
	
	
	@Override
	public void addPositionStart(PositionEntity position,
			PurchaseEntity purchase, HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		
		// The template name equals the handler name and the lines are laid out for
		// getMaxCharPerLine() columns; the other template-based handlers follow the same pattern
		// with their own names.
		List<String> text = templateProcessor.processTemplate(
				"addPositionStart", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPositionEnd(PositionEntity position, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate( "addPositionEnd", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void weightPosition(String productName, Long cost, WeightInfo weight)
			throws CustomerDisplayException {

		// The weight string is padded on the left to at least 6 characters, so e.g. a 5-character
		// weight gets one leading space.
		String info = StringUtils.leftPad(CurrencyUtil.convertLongToStringWithPrecision(weight.getWeight(), 0.001), 6, ' ');
		String measureString = " кг ";
		// Below 20 columns the unit text is omitted, giving its 4 characters to the sum field.
		if (getMaxCharPerLine() < 20) {
			measureString = "";
		}

		// The position sum is computed by CurrencyUtil from the unit cost and the weight, then
		// converted and formatted as money.
		String sum = CurrencyUtil.formatSum(CurrencyUtil.convertMoney(CurrencyUtil.getPositionSum(cost, Long.valueOf(weight.getWeight())).longValue()));
		// The sum field fills the rest of the line: at width 20, with a 6-character weight and "
		// кг ", it is padded to 10, so " = 12.50" becomes "   = 12.50" and the line is exactly 20
		// wide.
		info += measureString + StringUtils.leftPad(" = " + sum, getMaxCharPerLine() - info.length() - measureString.length(), ' ');
		// The product name is cut to the width and then padded with spaces, so a name line
		// occupies exactly one row.
		String name = StringUtils.substring(productName, 0, getMaxCharPerLine());
		name = StringUtils.rightPad(name, getMaxCharPerLine(), ' ');
		// Name goes on row 0, weight and sum on row 1.
		List<String> text = Arrays.asList(name, info);
		printScreen(text);

	}

	@Override
	public void addPositionReturnStart(PositionEntity position,
			Integer reason,
			String position2,  // не используется
			PurchaseEntity checkNum,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPositionReturnStart", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPositionReturnEnd(PositionEntity position,
			Integer reason,
			String position2,  // не используется
			PurchaseEntity checkNum,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPositionReturnEnd", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPositionReturnByPos(PositionEntity position,
			Integer reason,
			String position2,  // не используется
			PurchaseEntity checkNum,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPositionReturnByPos", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void deletePosition(PositionEntity position,
			PurchaseEntity purchase, //чек, с которого удаляем 
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"deletePosition", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void deletePositionReturn(PositionEntity position, Integer baseProductId, String baseCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties)
					throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"deletePositionReturn", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPaymentStart(PaymentEntity payment, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPaymentStart", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPaymentEnd(PaymentEntity payment,	PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPaymentEnd", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPaymentReturnStart(PaymentEntity payment,
			Integer paymentType, String position2, PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPaymentReturnStart", eventProperties, getMaxCharPerLine());
		printScreen(text);

	}

	@Override
	public void addPaymentReturnEnd(PaymentEntity payment,
			PurchaseEntity purchase, Integer paymentType, PurchaseEntity purchase2,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPaymentReturnEnd", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void productInformation(ProductEntity product,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"productInformation", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addProductNotification(ProductEntity product, Integer informationId, String description, HashMap<String, Object> eventProperties)					throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addProductNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void addPaymentNotification(PaymentEntity payment,
			Boolean printOnCheck, String description,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"addPaymentNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);

	}

	@Override
	public void discountNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"discountNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);

	}

	@Override
	public void checkTotalNotification(Long changeSum,PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"checkTotalNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);

	}

	@Override
	public void checkTotalReturnNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"checkTotalReturnNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void checkCanceledNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"checkCanceledNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void checkDeferredNotification(PurchaseEntity purchase,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"checkDeferredNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void welcomeNotification(JuristicPerson juristicPerson,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"welcomeNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}

	@Override
	public void serviceNotification(JuristicPerson juristicPerson,
			HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"serviceNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}


	@Override
	public void textNotification(HashMap<String, Object> eventProperties)
			throws CustomerDisplayException {
		List<String> text = templateProcessor.processTemplate(
				"textNotification", eventProperties, getMaxCharPerLine());
		printScreen(text);
	}
	
	/**
	 * Функция вывода обработанных строк на экран
	 */
	private synchronized void printScreen(List<String> textList) throws CustomerDisplayPluginException {
		log.info("Screen updated:");
		// The frame is width + 2 asterisks, matching the BORDER_CHAR added on each side of every
		// logged line.
		log.info(StringUtils.repeat(String.valueOf(BORDER_CHAR),	getMaxCharPerLine() + 2));
		
		// clearText() is called before any line is written; with an empty list nothing else is
		// sent and only the frame is logged.
		clearText();
		
		for (int i = 0; i < textList.size(); i++) {
			String s = textList.get(i);
			// The list index is used directly as the row number, and every line starts at column
			// 0.
			displayTextAt( i, 0, s);
			log.info(BORDER_CHAR + s + BORDER_CHAR);
		}
		
		log.info(StringUtils.repeat(String.valueOf(BORDER_CHAR), getMaxCharPerLine() + 2));
		log.info("");
	}
	
	
	 
	
}
